package org.solvonex.recognizer;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries saved by RecognizeActivityBase, under the authority in
 * R.string.suggestions_authority.
 */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionsProvider() {
        setupSuggestions("org.solvonex.recognizer.SearchSuggestions", DATABASE_MODE_QUERIES);
    }
}
