package org.solvonex.recognizer;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Speaks text with the platform text-to-speech engine in the locale of its SpeechCapable owner.
 * start() binds the engine; the owner's speak button is shown only when the engine came up, the
 * owner wants speech and the locale's voice data are available.
 */
public class TtsSpeaker implements TextToSpeech.OnInitListener {

    private static final String TAG = TtsSpeaker.class.getSimpleName();

    private final Activity activity;
    private final SpeechCapable speechCapable;
    private TextToSpeech tts;
    private int utteranceCount;

    public TtsSpeaker(Activity activity, SpeechCapable speechCapable) {
        this.activity = activity;
        this.speechCapable = speechCapable;
    }

    /**
     * Binds the engine once; calling it again while an engine is held does nothing.
     */
    public void start() {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(activity, this);
    }

    @Override
    public void onInit(int status) {
        // The engine may have been released while it was binding.
        if (tts == null) {
            return;
        }
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "TTS init failed: " + status);
            // Dropped, so the next start() tries again.
            tts.shutdown();
            tts = null;
            speechCapable.hideSpeakButton();
            return;
        }
        if (speechCapable.isSpeakEnabled() && isAvailable(tts.setLanguage(speechCapable.getLocale()))) {
            speechCapable.showSpeakButton();
        } else {
            speechCapable.hideSpeakButton();
        }
    }

    private static boolean isAvailable(int languageResult) {
        return languageResult == TextToSpeech.LANG_AVAILABLE
                || languageResult == TextToSpeech.LANG_COUNTRY_AVAILABLE
                || languageResult == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
    }

    public void speak(String text) {
        if (tts == null) {
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, nextUtteranceId());
    }

    public void silence(long ms) {
        if (tts == null) {
            return;
        }
        tts.playSilentUtterance(ms, TextToSpeech.QUEUE_ADD, nextUtteranceId());
    }

    public void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    private String nextUtteranceId() {
        return TAG + (utteranceCount++);
    }
}
