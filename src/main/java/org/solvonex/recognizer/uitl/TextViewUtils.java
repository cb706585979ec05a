package org.solvonex.recognizer.uitl;

import android.widget.TextView;

/**
 * Set-up for text views showing Japanese text.
 */
public final class TextViewUtils {

    private TextViewUtils() {
    }

    /** Sets the Japanese text locale; the text size is left as the layout gives it. */
    public static void setupTextView(TextView view) {
        UiUtils.prepareView(view);
    }
}
