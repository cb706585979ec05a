package org.solvonex.recognizer.engine;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Map;

/**
 * Handwriting recognizer over the native zinnia library (libzinnia.so.0), called through JNA.
 * One instance holds one native recognizer (the model) and one character (the strokes drawn).
 */
public class ZinniaRecognizer {

    /** The part of the zinnia C API used here. size_t is mapped to NativeLong. */
    public interface Zinnia extends Library {
        Pointer zinnia_recognizer_new();
        int zinnia_recognizer_open(Pointer recognizer, String path);
        String zinnia_recognizer_strerror(Pointer recognizer);
        int zinnia_recognizer_close(Pointer recognizer);
        void zinnia_recognizer_destroy(Pointer recognizer);
        Pointer zinnia_recognizer_classify(Pointer recognizer, Pointer character, NativeLong nbest);

        Pointer zinnia_character_new();
        void zinnia_character_clear(Pointer character);
        void zinnia_character_set_width(Pointer character, NativeLong width);
        void zinnia_character_set_height(Pointer character, NativeLong height);
        int zinnia_character_add(Pointer character, NativeLong id, int x, int y);
        void zinnia_character_destroy(Pointer character);

        NativeLong zinnia_result_size(Pointer result);
        String zinnia_result_value(Pointer result, NativeLong i);
        void zinnia_result_destroy(Pointer result);
    }

    private static Zinnia lib;

    private Pointer recognizer;
    private Pointer character;
    private String name;

    /** Loads the library once (JNA also finds the versioned libzinnia.so.0). */
    private static synchronized Zinnia library() {
        if (lib == null) {
            lib = Native.load("zinnia", Zinnia.class, Map.of(Library.OPTION_STRING_ENCODING, "UTF-8"));
        }
        return lib;
    }

    /**
     * Opens the model file. Throws a RuntimeException with zinnia's message when the model is
     * missing or can't be read.
     */
    public synchronized void open(String path) {
        Zinnia z = library();
        dispose();
        recognizer = z.zinnia_recognizer_new();
        if (z.zinnia_recognizer_open(recognizer, path) == 0) {
            String error = z.zinnia_recognizer_strerror(recognizer);
            dispose();
            throw new RuntimeException("cannot open model " + path + ": " + error);
        }
        character = z.zinnia_character_new();
        name = new File(path).getName();
    }

    /** Starts a new character on a canvas of the given size. */
    public synchronized void startCharacter(int width, int height) {
        checkOpen();
        lib.zinnia_character_clear(character);
        lib.zinnia_character_set_width(character, new NativeLong(width));
        lib.zinnia_character_set_height(character, new NativeLong(height));
    }

    public synchronized void addPoint(int strokeId, int x, int y) {
        checkOpen();
        lib.zinnia_character_add(character, new NativeLong(strokeId), x, y);
    }

    /** @return up to nbest candidates, best first, or null when zinnia gives no result. */
    public synchronized String[] classify(int nbest) {
        checkOpen();
        Pointer result = lib.zinnia_recognizer_classify(recognizer, character, new NativeLong(nbest));
        if (result == null) {
            return null;
        }
        try {
            int size = lib.zinnia_result_size(result).intValue();
            String[] candidates = new String[size];
            for (int i = 0; i < size; i++) {
                candidates[i] = lib.zinnia_result_value(result, new NativeLong(i));
            }
            return candidates;
        } finally {
            lib.zinnia_result_destroy(result);
        }
    }

    /** Frees the native objects. Safe to call more than once. */
    public synchronized void dispose() {
        if (character != null) {
            lib.zinnia_character_destroy(character);
            character = null;
        }
        if (recognizer != null) {
            lib.zinnia_recognizer_close(recognizer);
            lib.zinnia_recognizer_destroy(recognizer);
            recognizer = null;
        }
    }

    /** @return the model file name, or null before open. */
    public String getName() {
        return name;
    }

    private void checkOpen() {
        if (recognizer == null || character == null) {
            throw new IllegalStateException("recognizer is not open");
        }
    }
}
