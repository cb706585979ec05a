package org.solvonex.recognizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.solvonex.recognizer.uitl.UiUtils;

/**
 * List adapter for the candidates screen: one candidate per row, shown in the row layout's text
 * view with Japanese glyphs.
 */
public class CandidateAdapter extends ArrayAdapter<String> {

    private final int textViewId;

    public CandidateAdapter(Context context, int layout, int textViewId, String[] candidates) {
        super(context, layout, textViewId, candidates);
        this.textViewId = textViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        UiUtils.prepareView(view.findViewById(textViewId));
        return view;
    }
}
