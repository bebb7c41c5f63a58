/*
 * Large per-verse display bundle that carries text, chapter and book strings alongside rendering
 * state such as font size, typeface, colours, visibility flags, a layout reference and pre-built
 * Spanned text. Every field is public and mutable, and the full constructor only copies its 37
 * arguments into the fields, so all formatting or HTML conversion must happen before construction.
 * Several values are boxed types and may be null, while the int and boolean fields default to 0 or
 * false with the empty constructor.
 */
package app.model;

import android.graphics.Typeface;
import android.text.Spanned;
import android.widget.LinearLayout;

public class VerseData {


    public String capitulo;
    public String versiculo;
    public String livro;
    public String texto;
    public String rver;
    public String textoadd;
    public Float fonte;
    /**
     * Holds an Android Typeface object directly, so this bundle carries the font itself rather
     * than a font name.
     */
    public Typeface tyfontes;
    public Integer modo;
    public String cores;
    public String anotacoes;
    public String titulo;
    public Boolean copyright;
    public Boolean readchapter;
    public Integer cap;
    public String linguaBan;
    public String readkey;
    public String readtotalkey;
    public Boolean read;
    public Boolean nvt;
    public String noti;
    public String note;
    public Integer notc;
    public int visibilidade;
    public int audiobar;
    /**
     * Keeps a reference to a live LinearLayout view, which ties the instance to the view's
     * lifetime.
     */
    public LinearLayout tup;
    public boolean personagens;
    public boolean ofertas;
    public boolean estudos;
    public String aponote;
    public Boolean publicidade;
    public Boolean audiocopy;
    public int corAccent;

    /**
     * Despite the getter-like names, these two are plain int fields holding values passed in by
     * the caller.
     */
    public int getBookmarkBack;
    public int getTextColor;

    /**
     * Both Spanned fields are expected to be prepared by the caller; nothing here builds them from
     * texto or noti.
     */
    public Spanned textoHTML;
    public Spanned notiHTML;


    public VerseData() {
    }

    /**
     * versiculo comes before capitulo in the argument list, the reverse of the field order. The
     * primitive publicidade and audiocopy arguments are autoboxed into Boolean fields.
     */
    public VerseData(String versiculo, String capitulo, String livro, String texto, String rver,
                     String textoadd, Float fonte, Typeface tyfontes, Integer modo, String cores,
                     String anotacoes, String titulo, Boolean copyright, Boolean readchapter, Integer cap,
                     String linguaBan, String readkey, String readtotalkey, Boolean read, Boolean nvt,
                     String noti, String note, Integer notc, int visibilidade, int audiobar, LinearLayout tup,
                     boolean personagens, boolean ofertas, boolean estudos, String aponote, boolean publicidade,
                     boolean audiocopy, int corAccent, int getBookmarkBack, int getTextColor, Spanned textoHTML,
                     Spanned notiHTML) {

        this.capitulo = capitulo;
        this.versiculo = versiculo;
        this.livro = livro;
        this.texto = texto;
        this.rver = rver;
        this.textoadd = textoadd;
        this.fonte = fonte;
        this.tyfontes = tyfontes;
        this.modo = modo;
        this.cores = cores;
        this.anotacoes = anotacoes;
        this.titulo = titulo;
        this.copyright = copyright;
        this.readchapter = readchapter;
        this.cap = cap;
        this.linguaBan = linguaBan;
        this.readkey = readkey;
        this.readtotalkey = readtotalkey;
        this.read = read;
        this.nvt = nvt;
        this.noti = noti;
        this.note = note;
        this.notc = notc;
        this.visibilidade = visibilidade;
        this.audiobar = audiobar;
        this.tup = tup;
        this.personagens = personagens;
        this.ofertas = ofertas;
        this.estudos = estudos;
        this.aponote = aponote;
        this.publicidade = publicidade;
        this.audiocopy = audiocopy;
        this.corAccent = corAccent;
        this.getBookmarkBack = getBookmarkBack;
        this.getTextColor = getTextColor;
        this.textoHTML = textoHTML;
        this.notiHTML = notiHTML;
    }


}
