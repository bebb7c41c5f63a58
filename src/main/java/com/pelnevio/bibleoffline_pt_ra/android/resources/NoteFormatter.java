package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Section titles for Bible versions whose database has no titles table. They come from the
 * string array "titulos", one entry per title shaped "livro@capitulo@versiculo@titulo[@texto]".
 */
public final class NoteFormatter {
    private NoteFormatter() {
    }

    /**
     * The entries that start with prefix ("livro@capitulo@") and have more than minFields fields
     * (minFields "3": book, chapter and verse plus at least the title).
     */
    public static String[] format(Context context, String prefix, String minFields) {
        List<String> result = new ArrayList<>();
        int id = context.getResources().getIdentifier("titulos", "array", context.getPackageName());
        if (id == 0) return new String[0];
        int min = Integer.parseInt(minFields);
        for (String entry : context.getResources().getStringArray(id)) {
            if (entry.startsWith(prefix) && entry.split("@").length > min) {
                result.add(entry);
            }
        }
        return result.toArray(new String[0]);
    }
}
