/*
 * Registers a recent-search suggestion provider under the AUTHORITY string in query-only mode;
 * NewBuscaActivity saves each query with these same two constants.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.pelnevio.bibleoffline_pt_kja.bibleoffline.busca.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
