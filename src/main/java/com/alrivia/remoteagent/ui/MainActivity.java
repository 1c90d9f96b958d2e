/*
 * Shows the SIP account, the registration state and the agent's Available/Busy status, and opens
 * the other screens. The registration line starts from sipClient.isRegistered() with a null
 * reason, read as still connecting, and is then redrawn by onRegistrationState. That callback
 * hands the work to the main thread and always passes a non-null reason. The listener is added in
 * onCreate and removed in onDestroy, so callbacks reach only a live screen. The status toggle
 * saves to AgentProfile and sends the status through SipClient.
 */
package com.alrivia.remoteagent.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.service.SipService;
import com.alrivia.remoteagent.sip.SipCall;
import com.alrivia.remoteagent.sip.SipClient;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Launcher screen: account, registration and agent status, and the way to every other screen. It
 * starts SipService when created and follows SipClient's registration callbacks while it lives.
 */
public class MainActivity extends BaseActivity implements SipClient.Listener {

    private AgentProfile profile;
    private SipClient sipClient;
    private TextView txtSipAccount;
    private TextView txtAccountStatus;
    private TextView txtStatusDot;
    private TextView txtUserStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(R.string.app_name, false);

        profile = AgentProfile.get(this);
        sipClient = SipClient.getInstance(this);
        txtSipAccount = findViewById(R.id.txtSipAccount);
        txtAccountStatus = findViewById(R.id.txtAccountStatus);
        txtStatusDot = findViewById(R.id.txtStatusDot);
        txtUserStatus = findViewById(R.id.txtUserStatus);

        MaterialButtonToggleGroup toggle = findViewById(R.id.toggleUserStatus);
        // Status 2 means Busy; any other stored value checks Available, and the toggle listener
        // writes 1 for Available.
        toggle.check(profile.getUserStatus() == 2 ? R.id.btnBusy : R.id.btnAvailable);
        showUserStatus();
        // Only the newly checked button stores and sends its status; the unchecked one is ignored.
        toggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) return;
            int status = checkedId == R.id.btnBusy ? 2 : 1;
            profile.setUserStatus(status);
            sipClient.sendStatus(status);
            showUserStatus();
        });

        findViewById(R.id.btnSip).setOnClickListener(v -> open(SipSettingsActivity.class));
        findViewById(R.id.btnGeneral).setOnClickListener(v -> open(GeneralSettingsActivity.class));
        findViewById(R.id.btnAdvanced).setOnClickListener(v -> open(AdvancedSettingsActivity.class));
        findViewById(R.id.btnGreetings).setOnClickListener(v -> open(GreetingFilesActivity.class));
        findViewById(R.id.btnTheme).setOnClickListener(v -> open(ThemeActivity.class));
        findViewById(R.id.btnOpenCall).setOnClickListener(v -> open(CallActivity.class));
        findViewById(R.id.btnAbout).setOnClickListener(v -> showAbout());
        // Stopping the service sends the offline status and unregisters.
        findViewById(R.id.btnExit).setOnClickListener(v -> {
            SipService.stop(this);
            // finishAffinity also finishes the activities below this one in the task, not just
            // this screen.
            finishAffinity();
        });

        // The listener goes in before the service starts the client, so no early callback is lost.
        sipClient.addListener(this);
        SipService.start(this);
        // The null reason shows connecting while an account is set up but not yet registered;
        // after the first callback the reason is never null, so an unregistered client shows
        // offline.
        showRegistration(sipClient.isRegistered(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account may have been edited on the SIP screen.
        String user = profile.getSipUser();
        // A user that already holds "@" is shown as is; otherwise the domain is appended, e.g.
        // user "1001" with domain "pbx" shows "1001@pbx".
        txtSipAccount.setText(profile.isAccountConfigured()
                ? (user.contains("@") ? user : user + "@" + profile.getSipDomain())
                : "No SIP account configured");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the client no longer calls back into the destroyed screen.
        sipClient.removeListener(this);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void showUserStatus() {
        txtUserStatus.setText(profile.getUserStatus() == 2 ? R.string.busy : R.string.available);
    }

    /** A null reason means no callback has come yet: the client is still connecting. */
    private void showRegistration(boolean registered, String reason) {
        int text;
        int color;
        if (registered) {
            text = R.string.online;
            color = R.color.quality_excellent;
        } else if (reason == null && profile.isAccountConfigured()) {
            text = R.string.connecting;
            color = R.color.quality_fair;
        } else {
            text = R.string.offline;
            color = R.color.quality_bad;
        }
        String status = getString(text);
        // The reason is appended only when unregistered and non-empty, giving text such as the
        // offline string, " - ", then the reason.
        txtAccountStatus.setText(registered || reason == null || reason.isEmpty()
                ? status : status + " - " + reason);
        txtStatusDot.setTextColor(ContextCompat.getColor(this, color));
    }

    private void showAbout() {
        String version;
        try {
            // versionName of this app's own package; "?" is shown if the lookup fails.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.app_name)
                .setMessage("Version " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // Callbacks arrive on SipClient's threads.
    @Override
    public void onRegistrationState(boolean registered, String reason) {
        // Mapping null to "" marks the state as a real callback, so showRegistration never shows
        // connecting from here.
        runOnUiThread(() -> showRegistration(registered, reason == null ? "" : reason));
    }

    /**
     * This screen ignores call and message events.
     */
    @Override public void onIncomingCall(SipCall call) { }
    @Override public void onCallStateChanged(SipCall call, String state, String reason) { }
    @Override public void onMessageReceived(String from, String body) { }
}
