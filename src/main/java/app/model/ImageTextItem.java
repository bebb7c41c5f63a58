/*
 * Data holder pairing an image id with text, a flag and a url.
 */
package app.model;

public class ImageTextItem {
    public int imageId;
    public String txt;
    public boolean transId;
    public String url;

    /**
     * transId is a boxed Boolean unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public ImageTextItem(int imageId, String txt, Boolean transId, String url) {
        super();
        this.imageId = imageId;
        this.txt = txt;
        this.transId = transId;
        this.url = url;
    }
}
