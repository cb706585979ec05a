/*
 * Builds a scrollable list with one row per pen colour, each with a swatch and a name. The row
 * whose colour equals initialColor is marked; a tap closes the dialog and passes the colour to the
 * listener.
 */
package org.solvonex.recognizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lets the user pick one of the pen colours (arrays pen_colors / pen_color_names). The current
 * colour is shown in bold; a click reports the colour and closes the dialog.
 */
public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorPicked(int color);
    }

    public ColorPickerDialog(Context context, final OnColorSelectedListener listener, int initialColor) {
        super(context);
        Resources res = context.getResources();
        String[] values = res.getStringArray(R.array.pen_colors);
        String[] names = res.getStringArray(R.array.pen_color_names);
        float density = res.getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0 the swatch is 64 px and the padding 24 px.
        int swatchSize = (int) (32 * density);
        int padding = (int) (12 * density);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Stops at the shorter of the two arrays, so extra values or names are left out.
        for (int i = 0; i < values.length && i < names.length; i++) {
            // Color.parseColor throws IllegalArgumentException if an array entry is not a colour
            // it can parse.
            final int color = Color.parseColor(values[i]);
            TextView item = new TextView(context);
            item.setText(names[i]);
            item.setTag(values[i]);
            item.setTextSize(18);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding * 2, padding, padding * 2, padding);
            item.setCompoundDrawablePadding(padding);
            ColorDrawable swatch = new ColorDrawable(color);
            // setCompoundDrawables draws with the drawable's own bounds, and a ColorDrawable
            // starts with empty bounds, so without this the swatch would not show.
            swatch.setBounds(0, 0, swatchSize, swatchSize);
            item.setCompoundDrawables(swatch, null, null, null);
            // The match is on the exact int, alpha included; if no entry matches, no row is
            // marked.
            if (color == initialColor) {
                item.setTypeface(null, Typeface.BOLD);
                item.setSelected(true);
            }
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog closes before the listener runs.
                    dismiss();
                    listener.onColorPicked(color);
                }
            });
            list.addView(item);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setView(scroll);
        // A null listener is enough: pressing the button only closes the dialog.
        setButton(BUTTON_NEGATIVE, res.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }
}
