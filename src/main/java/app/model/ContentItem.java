/*
 * Plain data holder with public mutable fields and two constructors: an empty one that leaves
 * every field null, and one that assigns each of its ten arguments to the field of the same name.
 * The three map fields keep the caller's map objects, so later changes to a passed map show
 * through this object.
 */
package app.model;

import java.util.Map;

public class ContentItem {

    public Integer acap;
    public String alivro;
    public Integer aver;
    public String tipo;
    public Map<String,String> link;
    public Map<String,String> titulo;
    public Map<String,String> texto;
    public Integer aatimen;
    public Integer aatimep;
    public String key;

    public ContentItem() {}

    public ContentItem( Integer acap, String alivro, Integer aver, String tipo,
                       Map<String,String> link, Map<String,String> titulo, Map<String,String> texto,
                        Integer aatimen, Integer aatimep, String key) {

        this.acap = acap;
        this.alivro = alivro;
        this.aver = aver;
        this.tipo = tipo;
        this.link = link;
        this.titulo = titulo;
        this.texto = texto;
        this.aatimen = aatimen;
        this.aatimep = aatimep;
        this.key = key;

    }


}
