/*
 * Sorts indexes by the strings they point at: createIndexArray returns 0..n-1, and compare orders
 * two indexes by their strings' natural order, leaving the string array unchanged.
 */
package com.pelnevio.bibleoffline_pt_ra.android.resources;

import java.util.Comparator;

public class StringIndexComparator implements Comparator<Integer> {
    private final String string[];

    public StringIndexComparator(String string[]) {
        this.string = string;
    }

    @Override
    public int compare(Integer a, Integer b) {
        return string[a].compareTo(string[b]);
    }

    public Integer[] createIndexArray() {
        Integer[] indexes = new Integer[string.length];
        for (int i = 0; i < string.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }
}
