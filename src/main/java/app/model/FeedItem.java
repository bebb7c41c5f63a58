/*
 * Feed entry data holder whose five public string fields can be read directly or through the
 * matching getters.
 */
package app.model;

public class FeedItem {
   public String caption, comment;
   public String imagem, link,tipo;

    public FeedItem() {
    }

    public String getCaption() {
        return caption;
    }

    public String getComment() {
        return comment;
    }

    public String getImagem() {
        return imagem;
    }

    public String getLink() {
        return link;
    }

    public String getTipo() {
        return tipo;
    }

    /**
     * Stores the five arguments as given, with no null or format checks; the empty constructor
     * leaves all five fields null.
     */
    public FeedItem(String caption, String comment, String imagem,String link,String tipo) {
        this.caption = caption;
        this.comment = comment;
        this.imagem = imagem;
        this.link = link;
        this.tipo = tipo;
    }
}
