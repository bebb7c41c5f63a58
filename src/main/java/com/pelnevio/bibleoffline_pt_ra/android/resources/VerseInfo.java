/*
 * Bundles one verse's book name, text, abbreviation, book, chapter and verse numbers, a colour
 * value and a type string. All of them are fixed at construction and read back through plain
 * getters.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

/**
 * Immutable verse record. book, chapter and verse are boxed and may be null, and the getters
 * return them unchanged.
 */
public class VerseInfo {
    /**
     * color is a primitive int, so unlike the location fields it can never be null.
     */
    private final int color;
    private final Integer book;
    private final Integer chapter;
    private final Integer verse;
    private final String type;
    private final String bookName;
    private final String text;
    private final String abbreviation;

    /**
     * The parameter order differs from the field order. The three Integer location arguments sit
     * next to each other, so swapping book, chapter or verse still compiles and must be checked at
     * call sites.
     */
    public VerseInfo(final String bookName, final String text, final String abbreviation, final Integer book, final Integer chapter,
                     final Integer verse, final int color, final String type) {

        this.bookName = bookName;
        this.text = text;
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        this.abbreviation = abbreviation;
        this.color = color;
        this.type = type;
    }
    public Integer getChapter() {
        return chapter;
    }

    public int getColor() {
        return color;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public Integer getBook() {
        return book;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getBookName() {
        return bookName;
    }

    public Integer getVerse() {
        return verse;
    }
}
