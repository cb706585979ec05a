/*
 * Background loader that looks up stroke data by unicode number in whichever StrokeDataSource it
 * is given. It returns the data, or null when the character is unknown, paired with the animate
 * flag it was built with.
 */
package org.solvonex.kanjirecognizer.sod;

import android.content.Context;

import org.solvonex.recognizer.uitl.AsyncLoader;
import org.solvonex.recognizer.uitl.LoaderResult;
import org.solvonex.recognizer.uitl.Pair;

public class StrokeOrderLoader extends AsyncLoader<Pair<String, Boolean>> {

    private StrokeDataSource source;
    private String searchText;
    private boolean animate;

    public StrokeOrderLoader(Context context, StrokeDataSource source, String searchText, boolean animate) {
        super(context);
        this.source = source;
        this.searchText = searchText;
        this.animate = animate;
    }

    @Override
    public Pair<String, Boolean> loadData() {

        // searchText is treated as a unicode number, not as a kanji.
        String strokeData = source.getStrokeDataByUnicode(searchText);
        return new Pair<>(strokeData, animate);
    }

    /**
     * Nothing is released, because the result holds only a string and a flag.
     */
    @Override
    protected void releaseResult(LoaderResult<Pair<String, Boolean>> data) {

    }

    @Override
    protected boolean isActive(LoaderResult<Pair<String, Boolean>> data) {
        return false;
    }
}
