/*
 * Content provider that saves recent search queries for search suggestions, registered under
 * AUTHORITY in query-only mode.
 */
package org.welnedor.android.taxi.util;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "org.welnedor.android.taxi.util.SuggestionProvider";

    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
