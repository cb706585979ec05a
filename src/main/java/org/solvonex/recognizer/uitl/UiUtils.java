package org.solvonex.recognizer.uitl;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

/**
 * Small helpers for screens and views.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /** @return true on tablets: the smallest screen width is at least 600dp. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Makes the view render its text with Japanese glyphs (kanji shared with Chinese differ). */
    public static void prepareView(TextView view) {
        view.setTextLocale(Locale.JAPANESE);
    }
}
