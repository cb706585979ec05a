package org.solvonex.recognizer;

import android.text.ClipboardManager;

import androidx.fragment.app.ListFragment;

/**
 * Base of the candidates list: the candidates shown and the clipboard the copy/append actions use.
 * Subclasses fill both when their activity is created.
 */
public abstract class HkrCandidatesFragment extends ListFragment {

    protected String[] candidates;

    @SuppressWarnings("deprecation")
    protected ClipboardManager clipboard;
}
