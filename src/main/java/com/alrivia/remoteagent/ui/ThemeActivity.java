/*
 * Shows the saved theme mode as a checked radio button and writes the agent's new choice back
 * through ThemeManager.setMode as soon as another button is checked; a stored mode other than
 * light or dark shows as the system button.
 */
package com.alrivia.remoteagent.ui;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.util.ThemeManager;

/** Theme choice: follow the system, light or dark. A choice applies at once. */
public class ThemeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        setupToolbar(R.string.app_name, true);
        setTitle("Theme");

        RadioGroup group = findViewById(R.id.radioGroupTheme);
        int mode = ThemeManager.getMode(this);
        // The saved button is checked before the listener is attached, so restoring the choice
        // does not call setMode again.
        group.check(mode == ThemeManager.THEME_LIGHT ? R.id.rbLight
                : mode == ThemeManager.THEME_DARK ? R.id.rbDark : R.id.rbSystem);
        group.setOnCheckedChangeListener((g, checkedId) -> ThemeManager.setMode(this,
                checkedId == R.id.rbLight ? ThemeManager.THEME_LIGHT
                        : checkedId == R.id.rbDark ? ThemeManager.THEME_DARK
                        : ThemeManager.THEME_SYSTEM));
    }
}
