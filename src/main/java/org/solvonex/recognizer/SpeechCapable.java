package org.solvonex.recognizer;

import java.util.Locale;

/**
 * A screen that can speak text through a TtsSpeaker. The speaker shows the speak button once
 * speech is ready in getLocale() and isSpeakEnabled() holds, and hides it otherwise.
 */
public interface SpeechCapable {

    void showSpeakButton();

    void hideSpeakButton();

    boolean isSpeakEnabled();

    Locale getLocale();
}
