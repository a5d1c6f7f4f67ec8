/*
 * Settings screen with two checkboxes, each bound to a boolean in the same preferences file the
 * lock screen reads. Each box starts from the stored value, or from its default when nothing is
 * stored, and every toggle is written straight back.
 */
package com.cyvenia.applockagent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class MainActivity extends Activity {

    /**
     * Opened in onCreate before either bind call, and the listeners that bind attaches write
     * through it.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        bind(R.id.police_tape_check, Utils.KEY_POLICE_TAPE, Utils.DEFAULT_POLICE_TAPE);
        // Taking a picture stays off until the user ticks it, while the police tape defaults to
        // Utils.DEFAULT_POLICE_TAPE.
        bind(R.id.take_pic_check, Utils.KEY_TAKE_PIC, false);
    }

    private void bind(int checkBoxId, final String key, boolean defaultValue) {
        CheckBox checkBox = (CheckBox) findViewById(checkBoxId);
        // The state is set before the listener is attached, so restoring the stored value does not
        // write it back.
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply changes the in-memory preferences at once and writes the file in the
                // background.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
