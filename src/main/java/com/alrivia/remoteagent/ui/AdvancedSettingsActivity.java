/*
 * Lets the user pick which codecs are enabled, set their preference order and edit the STUN
 * server, then writes both to the shared profile. Two in-memory lists, available and enabled, back
 * two list views through adapters; the add and remove buttons move the checked entry from one list
 * to the other, the up and down buttons reorder the enabled list, and each change is followed by
 * notifying the adapters. Save joins the enabled entries with ';' and restarts the SIP client only
 * when the STUN text differs from the stored value. onCreate must assign the profile and both list
 * views before it builds the lists.
 */
package com.alrivia.remoteagent.ui;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.model.CodecType;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.sip.SipClient;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio/codec controls.
 *
 * <p>The audio path is one fixed path: Android system default
 * microphone/speaker, 8000 Hz, mono, G.711 with 20 ms frames.
 *
 * <p>The codec order is editable and the STUN server can be changed here.
 */
public class AdvancedSettingsActivity extends BaseActivity {

    /**
     * Loaded once in onCreate; read when the lists and the STUN field are filled, and written only
     * by save().
     */
    private AgentProfile profile;

    /** Codec ids not currently enabled. */
    private final List<String> available = new ArrayList<>();
    /** Enabled codecs in preference order. */
    private final List<String> enabled = new ArrayList<>();

    private ListView lvAvailable;
    private ListView lvEnabled;
    private TextInputEditText etStun;
    /**
     * Both adapters wrap the final lists directly, so edits are made to the lists in place and
     * then announced with notifyDataSetChanged.
     */
    private ArrayAdapter<String> availableAdapter;
    private ArrayAdapter<String> enabledAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        // setupToolbar sets the title from app_name; the setTitle call after it replaces that with
        // the screen name.
        setupToolbar(R.string.app_name, true);
        setTitle("Advanced");

        profile = AgentProfile.get(this);

        lvAvailable = findViewById(R.id.lvAvailable);
        lvEnabled = findViewById(R.id.lvEnabled);
        etStun = findViewById(R.id.etStun);

        // Must run after profile, lvAvailable and lvEnabled are assigned, since it reads the first
        // and sets adapters on the others.
        initCodecLists();

        etStun.setText(profile.getStunServer());

        findViewById(R.id.btnAddCodec).setOnClickListener(v ->
                moveSelected(lvAvailable, available, enabled));
        findViewById(R.id.btnRemoveCodec).setOnClickListener(v ->
                moveSelected(lvEnabled, enabled, available));
        findViewById(R.id.btnCodecUp).setOnClickListener(v -> moveCodec(true));
        findViewById(R.id.btnCodecDown).setOnClickListener(v -> moveCodec(false));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // Device diagnostics are read-only.
        ((TextView) findViewById(R.id.txtAudioInfo)).setText(audioDeviceSummary());
    }

    private void initCodecLists() {
        // Universe of codecs known to this build, in a stable display order.
        List<String> all = new ArrayList<>();
        for (CodecType c : CodecType.values()) {
            all.add(c.profileEntry());
        }
        // Current enabled order as stored in the profile.
        String saved = profile.getAudioCodecs();
        if (saved != null) {
            // Stored entries are split on ';'; the trailing ';' written by save() leaves an empty
            // last piece, which is skipped. Unknown entries are dropped and repeats are kept once
            // at their first position, so "X;Y;X;" with X and Y both known gives [X, Y].
            for (String p : saved.split(";")) {
                String entry = p.trim();
                if (!entry.isEmpty() && all.contains(entry) && !enabled.contains(entry)) {
                    enabled.add(entry);
                }
            }
        }
        // A null, empty or all-unknown stored value still leaves one codec enabled, so the enabled
        // list never starts empty.
        if (enabled.isEmpty()) {
            enabled.add(CodecType.PCMU.profileEntry());
        }
        // Every known codec not enabled goes to available, in CodecType declaration order, so the
        // two lists together hold each codec exactly once.
        for (String entry : all) {
            if (!enabled.contains(entry)) {
                available.add(entry);
            }
        }
        availableAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, available);
        enabledAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, enabled);
        lvAvailable.setAdapter(availableAdapter);
        lvEnabled.setAdapter(enabledAdapter);
    }

    /** Move the selected item of {@code from} into {@code to}. */
    private void moveSelected(ListView src, List<String> from, List<String> to) {
        // With no checked row, or a checked position past the end of the list, only a toast is
        // shown and nothing moves.
        int pos = src.getCheckedItemPosition();
        if (pos == ListView.INVALID_POSITION || pos < 0 || pos >= from.size()) {
            Toast.makeText(this, "Select an item first", Toast.LENGTH_SHORT).show();
            return;
        }
        // The moved entry is appended to the end of the destination; both adapters are notified
        // because either list can be the source.
        to.add(from.remove(pos));
        availableAdapter.notifyDataSetChanged();
        enabledAdapter.notifyDataSetChanged();
    }

    /** Reorder the selected enabled codec up/down by one slot. */
    private void moveCodec(boolean up) {
        int pos = lvEnabled.getCheckedItemPosition();
        if (pos == ListView.INVALID_POSITION || pos < 0 || pos >= enabled.size()) {
            Toast.makeText(this, "Select an enabled codec first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Moving the first entry up or the last entry down is silently ignored.
        int target = up ? pos - 1 : pos + 1;
        if (target < 0 || target >= enabled.size()) {
            return;
        }
        String moved = enabled.remove(pos);
        enabled.add(target, moved);
        enabledAdapter.notifyDataSetChanged();
        // Re-checking the entry at its new slot lets repeated presses keep moving the same codec.
        lvEnabled.setItemChecked(target, true);
    }

    private void save() {
        // The remove button can empty the enabled list, so save() refuses until at least one codec
        // is enabled.
        if (enabled.isEmpty()) {
            Toast.makeText(this, "At least one codec must be enabled", Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder out = new StringBuilder();
        for (String c : enabled) {
            // Each entry gets a trailing ';', so [X, Y] is stored as "X;Y;".
            out.append(c).append(';');
        }
        profile.setAudioCodecs(out.toString());
        String newStun = etStun.getText() == null ? "" : etStun.getText().toString().trim();
        // Compared before setStunServer overwrites the stored value; the trimmed field text is
        // compared with the stored text as it stands.
        boolean stunChanged = !newStun.equals(profile.getStunServer());
        profile.setStunServer(newStun);
        if (stunChanged) {
            // Restart the SIP client so the new STUN server is used.
            SipClient.getInstance(this).restart();
        }
        Toast.makeText(this, "Applied", Toast.LENGTH_SHORT).show();
        finish();
    }

    /** Android-default audio summary shown as read-only diagnostics. */
    private String audioDeviceSummary() {
        // If the service is unavailable, only the fixed first line is shown.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        StringBuilder sb = new StringBuilder();
        sb.append("Audio (fixed): Android system default, 8000 Hz mono G.711 (20 ms frames)");
        if (am != null) {
            AudioDeviceInfo[] outs =
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            AudioDeviceInfo[] ins =
                    am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            // Reports the first device in each returned array, or "default" when the array is
            // empty or that device has no product name.
            sb.append("\nCurrent output: ").append(outs.length > 0 && outs[0].getProductName() != null
                    ? outs[0].getProductName() : "default");
            sb.append("\nCurrent input: ").append(ins.length > 0 && ins[0].getProductName() != null
                    ? ins[0].getProductName() : "default");
        }
        return sb.toString();
    }
}
