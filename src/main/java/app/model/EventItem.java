/*
 * Event record with public fields, an empty constructor and a full one that copies its arguments
 * straight into the fields.
 */
package app.model;

public class EventItem {

    public String nome, uid, endereco,place_name,place_id, url_image, desc;
    public long dataini, datafim;
    public Integer freq;


    public EventItem() {

    }


    /**
     * The argument order differs from the field order: desc comes second and place_id follows
     * url_image, so callers must match this order. dataini and datafim are primitive longs and
     * stay 0 with the empty constructor.
     */
    public EventItem(String nome, String desc, String uid, String endereco, long dataini,
                     long datafim,String place_name, String url_image, String place_id, Integer freq) {

        this.nome = nome;
        this.desc = desc;
        this.uid = uid;
        this.endereco = endereco;
        this.dataini = dataini;
        this.datafim = datafim;
        this.place_name = place_name;
        this.place_id = place_id;
        this.url_image = url_image;
        this.freq = freq;

    }


}
