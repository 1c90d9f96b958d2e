/*
 * Shows three switches and a notes field filled from the agent profile, and writes all four back
 * only when Save is pressed, then closes; leaving the screen any other way discards the edits.
 */
package com.alrivia.remoteagent.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

/** Agent behaviour preferences. */
public class GeneralSettingsActivity extends BaseActivity {

    private AgentProfile profile;
    private MaterialSwitch swAutoAnswer;
    private MaterialSwitch swRingtone;
    private MaterialSwitch swMsgPercent;
    private TextInputEditText etPresetNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        setupToolbar(R.string.app_name, true);
        setTitle("General");

        // The profile must be loaded before the controls below are filled from it.
        profile = AgentProfile.get(this);
        swAutoAnswer = findViewById(R.id.swAutoAnswer);
        swRingtone = findViewById(R.id.swRingtone);
        swMsgPercent = findViewById(R.id.swMsgPercent);
        etPresetNotes = findViewById(R.id.etPresetNotes);

        swAutoAnswer.setChecked(profile.isAutoAnswer());
        swRingtone.setChecked(profile.isRingtoneEnabled());
        swMsgPercent.setChecked(profile.isShowMsgPercent());
        etPresetNotes.setText(profile.getPresetNotes());

        // All four values are written together; a null notes text is saved as an empty string.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            profile.setAutoAnswer(swAutoAnswer.isChecked());
            profile.setRingtoneEnabled(swRingtone.isChecked());
            profile.setShowMsgPercent(swMsgPercent.isChecked());
            profile.setPresetNotes(etPresetNotes.getText() == null
                    ? "" : etPresetNotes.getText().toString());
            // The toast is shown before finish() so it is still visible after the screen closes.
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
