/*
 * Drives the settings screens under Robolectric and checks what they store. Each test builds a
 * screen with open(), fills in views with type() or clicks them, and presses its button. It then
 * reads the result back from AgentProfile, GreetingFileList, ThemeManager, or a local server or
 * STUN responder. Harness.reset runs before and after every test, and the profile is fetched after
 * the first reset.
 */
package com.alrivia.remoteagent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.alrivia.remoteagent.Harness;
import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.sip.SipClient;
import com.alrivia.remoteagent.util.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import callcentre.CallCentreServer;

/** The settings screens: SIP account, general, advanced, theme and greeting files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Read after each save to see what the screen stored.
     */
    private AgentProfile profile;

    @Before
    public void setUp() {
        Harness.reset();
        profile = AgentProfile.get(Harness.app());
    }

    @After
    public void tearDown() {
        Harness.reset();
    }

    /**
     * Runs the activity through setup(): create, start and resume. This lets its views be found
     * and clicked at once.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Searches the view tree depth first and returns the first EditText, or null. This finds the
     * rename dialog's input without knowing its id.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The ViewGroup check sits in the loop condition, so a leaf view that is not an EditText
        // skips the loop and gives null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    public void sipAccountIsSavedAndTheClientRegistersWithIt() throws Exception {
        // Try-with-resources closes the server even when an assertion fails.
        try (CallCentreServer server = Harness.server(0)) {
            SipSettingsActivity a = open(SipSettingsActivity.class);
            assertEquals("SIP Account", a.getSupportActionBar().getTitle().toString());
            type(a, R.id.etUser, Harness.USER);
            type(a, R.id.etPassword, Harness.PASSWORD);
            type(a, R.id.etDomain, "127.0.0.1:" + server.port());
            // "5o62" contains a letter o, so it is not a number. The save is refused with a toast,
            // the screen stays open and the user is not stored.
            type(a, R.id.etSipPort, "5o62");
            a.findViewById(R.id.btnSave).performClick();
            assertEquals("The SIP port must be a number", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            assertEquals("", profile.getSipUser());

            // With a numeric port the same save succeeds and finishes the screen.
            type(a, R.id.etSipPort, String.valueOf(Harness.AGENT_SIP_PORT));
            a.findViewById(R.id.btnSave).performClick();
            assertTrue(a.isFinishing());
            // A domain was entered, so the stored proxy type is the domain type.
            assertEquals(AgentProfile.PROXY_TYPE_DOMAIN, profile.getProxyType());
            assertEquals(Harness.AGENT_SIP_PORT, profile.getSipPort());
            // A REGISTER reaching the server within 5 s shows the client uses the saved account.
            assertTrue(server.awaitRegistered(true, 5000));
        }
    }

    @Test
    public void generalSettingsAreSavedAndReadBack() {
        GeneralSettingsActivity a = open(GeneralSettingsActivity.class);
        assertEquals("General", a.getSupportActionBar().getTitle().toString());
        // Each click flips a switch. Auto-answer ends up on and the ringtone off.
        a.findViewById(R.id.swAutoAnswer).performClick();
        a.findViewById(R.id.swRingtone).performClick();
        type(a, R.id.etPresetNotes, "Left voicemail;Call later");
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(profile.isAutoAnswer());
        assertFalse(profile.isRingtoneEnabled());
        // Show-message-percent was never touched, so true here is its value after the reset.
        assertTrue(profile.isShowMsgPercent());
        assertEquals("Left voicemail;Call later", profile.getPresetNotes());

        // A fresh screen must show the stored values in its switches.
        GeneralSettingsActivity again = open(GeneralSettingsActivity.class);
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.swAutoAnswer)).isChecked());
        assertFalse(((android.widget.Checkable) again.findViewById(R.id.swRingtone)).isChecked());
    }

    @Test
    public void codecOrderIsSavedAndAStunChangeRestartsTheClient() throws Exception {
        // The client is started first so there is a running client for the STUN change to restart.
        try (Harness.StunResponder stun = new Harness.StunResponder()) {
            SipClient.getInstance(Harness.app()).start();
            AdvancedSettingsActivity a = open(AdvancedSettingsActivity.class);
            ListView enabled = a.findViewById(R.id.lvEnabled);
            // Checking row 1 and pressing Up moves it to row 0. The saved list then starts with
            // aLaw, and each entry ends with ";".
            enabled.setItemChecked(1, true);
            a.findViewById(R.id.btnCodecUp).performClick();
            type(a, R.id.etStun, stun.address());
            a.findViewById(R.id.btnSave).performClick();
            // Codec order and STUN address are both saved by the one Save press.
            assertEquals("G711 aLaw/8000/1;G711 uLaw/8000/1;", profile.getAudioCodecs());
            assertEquals(stun.address(), profile.getStunServer());
            // A request reaching the responder within 3 s shows the client used the new STUN
            // address, and it is running afterwards.
            assertTrue(Harness.await(() -> stun.requests > 0, 3000));
            assertTrue(SipClient.getInstance(Harness.app()).isRunning());
        }
    }

    @Test
    public void themeChoiceIsStoredAndApplied() {
        ThemeActivity a = open(ThemeActivity.class);
        // With nothing stored, the System option is the one checked.
        assertTrue(((android.widget.Checkable) a.findViewById(R.id.rbSystem)).isChecked());
        a.findViewById(R.id.rbDark).performClick();
        assertEquals(ThemeManager.THEME_DARK, ThemeManager.getMode(Harness.app()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is process-wide static state, so it is set back to System for
        // later tests.
        ThemeManager.setMode(Harness.app(), ThemeManager.THEME_SYSTEM);
    }

    @Test
    public void greetingIsAddedFromThePickerRenamedAndRemoved() {
        GreetingFilesActivity a = open(GreetingFilesActivity.class);
        ListView list = a.findViewById(R.id.lvGreetings);
        a.findViewById(R.id.btnAddGreeting).performClick();
        // Add opens the document picker for audio files. The test answers it as the picker would,
        // with RESULT_OK and a content URI.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        Uri picked = Uri.parse("content://docs/greetings/hello.wav");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        GreetingFileList greetings = GreetingFileList.get(Harness.app());
        // The description is the picked URI's last segment, and the path is the whole URI string.
        assertEquals("hello.wav", greetings.get(0).description);
        assertEquals(picked.toString(), greetings.get(0).path);
        assertEquals(1, list.getCount());

        // With no row checked, Rename only shows a toast.
        a.findViewById(R.id.btnRenameGreeting).performClick();
        assertEquals("Select a greeting first", ShadowToast.getTextOfLatestToast());
        list.setItemChecked(0, true);
        a.findViewById(R.id.btnRenameGreeting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by searching its view tree.
        editText(dialog.getWindow().getDecorView()).setText("Welcome");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 1 s, so the test still passes if the rename is stored after the click
        // returns.
        assertTrue(Harness.await(() -> "Welcome".equals(greetings.get(0).description), 1000));
        assertEquals("Welcome", list.getItemAtPosition(0));

        list.setItemChecked(0, true);
        a.findViewById(R.id.btnRemoveGreeting).performClick();
        // Removing the only greeting empties both the list and its stored JSON, which becomes
        // "[]".
        assertEquals(0, greetings.getCount());
        assertEquals("[]", profile.getGreetingListJson());

        // Removing a greeting before the selected one keeps the selection on its greeting.
        greetings.add("One", "/greetings/one.wav");
        greetings.add("Two", "/greetings/two.wav");
        greetings.add("Three", "/greetings/three.wav");
        // Index 1 is "Two". Removing index 0 moves "Two" to index 0, and the selection must follow
        // it rather than stay at 1, where it would point to "Three".
        greetings.setSelectedIndex(1);
        greetings.remove(0);
        assertEquals("/greetings/two.wav", greetings.getSelectedPath());
    }
}
