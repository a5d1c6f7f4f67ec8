// Stand-in for the pattern library's screen: nine dots as buttons, tapped in order, and Done.
// ACTION_CREATE_PATTERN creates a pattern (drawn twice; RESULT_OK with the pattern in EXTRA_PATTERN,
// stored when auto-save is on), ACTION_COMPARE_PATTERN compares with the stored one (RESULT_OK, or 2
// when wrong). Back returns RESULT_CANCELED and sets backPressed.
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.create_pattern";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.compare_pattern";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.pattern";
    public static boolean backPressed;

    private final StringBuilder drawn = new StringBuilder();
    private final List<Button> dots = new ArrayList<Button>();
    private String first;
    private TextView status;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressed = false;
        prefs = getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(ACTION_CREATE_PATTERN.equals(getIntent().getAction()) ? "Draw a pattern" : "Draw your pattern");
        screen.addView(status);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                final Button dot = new Button(this);
                dot.setText(String.valueOf(row * 3 + col + 1));
                dot.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        drawn.append(dot.getText());
                        dot.setEnabled(false);
                    }
                });
                dots.add(dot);
                line.addView(dot);
            }
            screen.addView(line);
        }
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPatternDone();
            }
        });
        screen.addView(done);
        setContentView(screen);
    }

    private void onPatternDone() {
        String pattern = drawn.toString();
        // Any non-empty sequence of taps counts as a pattern in this stub, while the library
        // itself turns down a new pattern that joins fewer dots than its minimum setting.
        if (pattern.isEmpty()) {
            return;
        }
        drawn.setLength(0);
        for (Button dot : dots) {
            dot.setEnabled(true);
        }
        if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
            // A single wrong pattern ends the compare screen in this stub, while the library lets
            // the user retry up to a set number of tries before it reports failure.
            setResult(pattern.equals(prefs.getString(Settings.KEY_PATTERN, null)) ? RESULT_OK : 2);
            finish();
            return;
        }
        if (first == null) {
            first = pattern;
            status.setText("Draw the pattern again to confirm");
        } else if (first.equals(pattern)) {
            if (prefs.getBoolean(Settings.KEY_AUTO_SAVE, false)) {
                prefs.edit().putString(Settings.KEY_PATTERN, pattern).apply();
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern.toCharArray()));
            finish();
        } else {
            first = null;
            status.setText("The patterns differ: draw a pattern");
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
