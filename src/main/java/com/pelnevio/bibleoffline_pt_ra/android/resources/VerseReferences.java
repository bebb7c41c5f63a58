package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Cross references of a chapter, read from the asset "verse_references.txt": one line a verse,
 * "book@chapter@verse@col3@col4@...@col9", where each column 3..9 holds the references for one
 * group of versions. No asset means no references.
 */
public class VerseReferences {

    /** The given column of every line that starts with prefix ("01O@3@"), in file order. */
    public static ArrayList<String> load(Context context, String prefix, String column) {
        ArrayList<String> result = new ArrayList<>();
        int index = Integer.parseInt(column);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("verse_references.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    String[] fields = line.split("@", -1);
                    result.add(index < fields.length ? fields[index] : "");
                }
            }
        } catch (IOException e) {
            // no references for this app
        }
        return result;
    }
}
