package com.pelnevio.bibleoffline_pt_ra.android.resources;

/**
 * Immutable verse record. chapter, verse and endVerse are boxed and may be null, and the getters
 * return them unchanged.
 */
public class VerseInfo {
    private final int index;
    private final Integer chapter;
    private final Integer verse;
    private final Integer endVerse;
    private final String reference;
    private final String bookName;
    private final String text;
    private final String abbreviation;

    /**
     * The parameter order differs from the field order, so check argument positions carefully at
     * call sites.
     */
    public VerseInfo(final String bookName, final String text, final String abbreviation, final Integer chapter, final Integer verse,
                     final Integer endVerse, final int index, final String reference) {

        this.bookName = bookName;
        this.text = text;
        this.chapter = chapter;
        this.verse = verse;
        this.endVerse = endVerse;
        this.abbreviation = abbreviation;
        this.index = index;
        this.reference = reference;
    }
    public Integer getVerse() {
        return verse;
    }

    public int getIndex() {
        return index;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public Integer getChapter() {
        return chapter;
    }

    public String getText() {
        return text;
    }

    public String getReference() {
        return reference;
    }

    public String getBookName() {
        return bookName;
    }

    public Integer getEndVerse() {
        return endVerse;
    }
}
