/*
 * Fills the form from AgentProfile and, on Save, writes every field back and restarts SipClient so
 * it registers with the new values. The proxy type is derived from the proxy field rather than
 * chosen by the user.
 */
package com.alrivia.remoteagent.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.sip.SipClient;
import com.google.android.material.textfield.TextInputEditText;

/** SIP account: user, password, domain, outbound proxy and local SIP port. */
public class SipSettingsActivity extends BaseActivity {

    private AgentProfile profile;
    private TextInputEditText etUser;
    private TextInputEditText etPassword;
    private TextInputEditText etDomain;
    private TextInputEditText etProxy;
    private TextInputEditText etSipPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip);
        setupToolbar(R.string.app_name, true);
        setTitle("SIP Account");

        profile = AgentProfile.get(this);
        etUser = findViewById(R.id.etUser);
        etPassword = findViewById(R.id.etPassword);
        etDomain = findViewById(R.id.etDomain);
        etProxy = findViewById(R.id.etProxy);
        etSipPort = findViewById(R.id.etSipPort);

        etUser.setText(profile.getSipUser());
        etPassword.setText(profile.getSipPassword());
        etDomain.setText(profile.getSipDomain());
        etProxy.setText(profile.getSipProxy());
        etSipPort.setText(String.valueOf(profile.getSipPort()));

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        int port;
        try {
            // The port is parsed before any setter runs, so a non-numeric port stops the save with
            // the profile left untouched.
            port = Integer.parseInt(text(etSipPort).trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "The SIP port must be a number", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the proxy is trimmed, so a proxy of just spaces counts as empty and selects the
        // domain type.
        String proxy = text(etProxy).trim();
        // User, password and domain are stored exactly as typed, including any surrounding spaces.
        profile.setSipUser(text(etUser));
        profile.setSipPassword(text(etPassword));
        profile.setSipDomain(text(etDomain));
        profile.setSipProxy(proxy);
        // SipClient uses the proxy only when the type says it is an outbound proxy.
        profile.setProxyType(proxy.isEmpty()
                ? AgentProfile.PROXY_TYPE_DOMAIN : AgentProfile.PROXY_TYPE_PROXY);
        profile.setSipPort(port);
        // Registers again with the new account.
        SipClient.getInstance(this).restart();
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    private static String text(TextInputEditText e) {
        // getText can return null; that case is treated as empty text.
        return e.getText() == null ? "" : e.getText().toString();
    }
}
