/*
 * Lets ArrayAdapter create or reuse each gallery cell, then runs UiUtils.prepareView on it before
 * returning it.
 */
package org.solvonex.recognizer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.solvonex.recognizer.uitl.UiUtils;

/**
 * Adapter for the on-stroke candidates gallery. The item layout's root is the TextView.
 */
public class CandidatesAdapter extends ArrayAdapter<String> {

    public CandidatesAdapter(Context context, int layout, String[] candidates) {
        super(context, layout, candidates);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast throws ClassCastException if the layout's root view is not a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        UiUtils.prepareView(view);
        return view;
    }
}
