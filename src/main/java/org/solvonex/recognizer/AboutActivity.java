/*
 * Sets the about layout and title, then fills the byline from a format string and shows the fixed
 * about text.
 */
package org.solvonex.recognizer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Name, version and a short text about the app.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.about_title);
        TextView byText = findViewById(R.id.aboutByText);
        // The about_name_version format takes two arguments: the app name first, the version name
        // second.
        byText.setText(getString(R.string.about_name_version, getString(R.string.app_name),
                RecognizerApplication.getVersionName()));
        TextView aboutText = findViewById(R.id.aboutText);
        aboutText.setText(R.string.about_text);
    }
}
