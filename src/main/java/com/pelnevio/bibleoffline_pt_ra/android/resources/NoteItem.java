package com.pelnevio.bibleoffline_pt_ra.android.resources;

/**
 * One note shown by NotesAdapter. Book, chapter and verse together form its preference key.
 */
public class NoteItem {

    public String title;
    public String text;
    public Integer book;
    public Integer chapter;
    public Integer verse;
    /** The key the note is stored under, when it differs from the one book, chapter and verse give. */
    public String key;

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }
}
