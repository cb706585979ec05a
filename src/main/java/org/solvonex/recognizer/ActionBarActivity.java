package org.solvonex.recognizer;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for screens with an action bar whose home (up) button closes the screen.
 */
public class ActionBarActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
