package com.alrivia.remoteagent.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alrivia.remoteagent.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Shared toolbar setup: a {@link MaterialToolbar} with the {@code toolbar} id is
 * used as the action bar, with the screen title and optional back navigation.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void setupToolbar(int titleRes, boolean showBack) {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar view get no action bar setup and no back arrow.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set as the window title, not the toolbar's own, so a later setTitle() still shows.
            setTitle(titleRes);
            actionBar.setDisplayHomeAsUpEnabled(showBack);
        }
        if (showBack) {
            // Both the toolbar arrow and onSupportNavigateUp just finish this activity.
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
