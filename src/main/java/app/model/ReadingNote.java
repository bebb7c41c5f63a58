/*
 * Reading note data holder with public fields and getters for four of them. No constructor is
 * declared, so Java supplies the empty one; lida is a boxed Boolean and stays null until set.
 */
package app.model;

public class ReadingNote {

    public String livro;
    public Boolean lida;
    public int cap;
    public String nota;
    public String subtitle;
    public String verses;
    public String title;
    public int ver;
    
    public Boolean getLida() {
        return lida;
    }

    public String getNota() {
        return nota;
    }

    public String getTitle() {
        return title;
    }

    public String getVerses() {
        return verses;
    }

}
