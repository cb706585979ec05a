/*
 * Text span that starts the intent it was given, from the context it was given, when its text is
 * tapped.
 */
package org.solvonex.recognizer;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

public class IntentSpan extends ClickableSpan {
	private Context context;
	private Intent intent;

	public IntentSpan(Context c, Intent i) {
		context = c;
		intent = i;
	}

	public void onClick(View v) {
		context.startActivity(intent);
	}

}
