/*
 * Card row data holder; NearbyPlacesTask fills it with a place name, its vicinity and an image
 * resource id.
 */
package app.model;

public class PersonItem {
    public String name, age, igreja, endereco;
    public int photoId;

    /**
     * photoId is the third argument, placed between age and igreja.
     */
    public PersonItem(String name, String age, int photoId,String igreja, String endereco) {
        super();
        this.name = name;
        this.age = age;
        this.photoId = photoId;
        this.igreja = igreja;
        this.endereco = endereco;
    }
}
