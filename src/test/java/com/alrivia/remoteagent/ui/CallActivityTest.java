/*
 * Drives CallActivity with a real SipService created against CallCentreServer. setUp grants the
 * microphone permission, saves the account and waits for the service's first AGENTSTS=1 report, so
 * each case starts only after the service has reported in. The call screen is built from the
 * activity Intent the service asked Android to start, found through Robolectric's record of
 * started activities. Cases click views, wait on the text shown, and check what the server
 * receives: ECSOWCALL= results, ECSOWDNC= requests, call states and recordings. Some cases build
 * the screen with no call, to check its idle state, preset notes and refusals.
 */
package com.alrivia.remoteagent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alrivia.remoteagent.Harness;
import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.call.PhoneList;
import com.alrivia.remoteagent.command.AgentCommandQueue;
import com.alrivia.remoteagent.model.ContactInfo;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.service.SipService;
import com.alrivia.remoteagent.sip.SipClient;
import com.alrivia.remoteagent.sip.WavUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import callcentre.CallCentreServer;

/** The call jobs through the call screen, with SipService running against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private CallCentreServer server;
    private ServiceController<SipService> service;
    private ActivityController<CallActivity> controller;
    private CallActivity screen;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // RECORD_AUDIO is the microphone permission that call audio needs, so it is granted before
        // the service starts.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = Harness.server(0);
        Harness.saveAccount(server, Harness.PASSWORD);
        service = Robolectric.buildService(SipService.class).create();
        assertEquals("AGENTSTS=1", server.awaitMessage("AGENTSTS=", 5000));
    }

    @After
    public void tearDown() {
        // The service is destroyed first, which takes the agent offline and unregisters, before
        // reset drops the singletons and the server closes.
        service.destroy();
        Harness.reset();
        server.close();
    }

    /** Opens the call screen the service asked for. */
    private void openRequestedScreen() {
        // A one-element array lets the lambda keep the Intent it finds, since a captured local
        // must be effectively final; each poll consumes one recorded start.
        Intent[] next = new Intent[1];
        assertTrue(Harness.await(() -> (next[0] = shadowOf(Harness.app()).getNextStartedActivity()) != null, 3000));
        // The next activity started must be the call screen; any other start fails here.
        assertEquals(CallActivity.class.getName(), next[0].getComponent().getClassName());
        controller = Robolectric.buildActivity(CallActivity.class, next[0]).setup();
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private CallCentreServer.Call incomingCall() {
        // The far end calls from 5550100, the number the screen then shows.
        CallCentreServer.Call far = server.call("5550100");
        openRequestedScreen();
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Incoming Call"), 3000));
        return far;
    }

    @Test
    public void distributedCallOpensTheScreenWithTheContact() {
        // The command body is a list of +|*N- fields; as the checks below read them back, 1, 2, 3,
        // 7 and 15 carry first name, last name, phone, company and the stored result.
        assertEquals(200, server.sendMessage("ECSOWACDCALL=+|*0-77+|*1-Ann+|*2-Lee+|*3-5551234+|*7-Acme+|*15-Left voicemail+|*", 3000));
        NotificationManager nm = Harness.app().getSystemService(NotificationManager.class);
        // Notification 2 is the incoming-call one; the same command also queues one entry and adds
        // the contact to PhoneList, where it can be found by phone.
        assertTrue(Harness.await(() -> shadowOf(nm).getNotification(2) != null, 3000));
        assertEquals(1, AgentCommandQueue.get().size());
        assertEquals("Ann", PhoneList.get().findByPhone("5551234").firstName);
        assertEquals("Incoming call: Ann Lee",
                shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        openRequestedScreen();
        assertEquals("Ann", text(R.id.etFirst));
        assertEquals("5551234", text(R.id.etPhone));
        assertEquals("Acme", text(R.id.etCompany));
        // The contact's stored result stays; the default does not replace it.
        assertEquals("Left voicemail", text(R.id.actDisposition));
        assertEquals("Call Distributing...", text(R.id.txtCallStatus));
        // Opening the screen takes the queued command, so the queue is empty again.
        assertEquals(0, AgentCommandQueue.get().size());
    }

    @Test
    public void incomingCallIsAnsweredOnTheScreenAndEndedByTheCallersBye() {
        CallCentreServer.Call far = incomingCall();
        assertEquals("5550100", text(R.id.etPhone));
        click(R.id.btnAnswer);
        assertTrue(far.awaitState("connected", 3000));
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Connected"), 3000));
        // Mute becomes usable only once the call is connected.
        assertTrue(screen.findViewById(R.id.btnMute).isEnabled());
        far.hangup();
        // The caller's BYE ends the call, and the screen then sends the result by itself, with no
        // Save click.
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Call Ended"), 3000));
        // The result is saved by itself when the call ends.
        String result = server.awaitMessage("ECSOWCALL=", 3000);
        // Field 3 is the caller's number, and field 15 the outcome for a distributed call that
        // connected.
        assertTrue(result, result.contains("+|*3-5550100+|*15-Call Distribute Successed"));
    }

    @Test
    public void incomingCallIsAnsweredFromTheNotification() throws Exception {
        CallCentreServer.Call far = server.call("5550101");
        NotificationManager nm = Harness.app().getSystemService(NotificationManager.class);
        assertTrue(Harness.await(() -> shadowOf(nm).getNotification(2) != null, 3000));
        Notification posted = shadowOf(nm).getNotification(2);
        // Tapping the notification opens the screen; only the full-screen intent answers by itself.
        assertFalse(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra(CallActivity.EXTRA_AUTO_ANSWER, true));
        assertTrue(shadowOf(posted.fullScreenIntent).getSavedIntent().getBooleanExtra(CallActivity.EXTRA_AUTO_ANSWER, false));
        // The first action answers; sending its PendingIntent only records a service start, so
        // that Intent is delivered to the running service by hand with start id 2, as Android
        // would do.
        Notification.Action answer = posted.actions[0];
        assertEquals("Answer", answer.title.toString());
        answer.actionIntent.send();
        service.withIntent(shadowOf(Harness.app()).getNextStartedService()).startCommand(0, 2);
        assertTrue(far.awaitState("connected", 3000));
    }

    @Test
    public void greetingPlaysIntoTheCallWithItsProgress() throws Exception {
        // Half a second of a 16 kHz tone, so the app resamples it to 8 kHz.
        short[] tone = new short[8000];
        // A 500 Hz tone at amplitude 8000: 8000 samples at 16 kHz.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 500 / 16000));
        File wav = File.createTempFile("greeting", ".wav");
        Files.write(wav.toPath(), wavBytes(tone, 16000));
        // Added to the greeting list before the call, so the screen has a greeting to play.
        GreetingFileList.get(Harness.app()).add("Hello", wav.getPath());
        CallCentreServer.Call far = incomingCall();
        click(R.id.btnAnswer);
        assertTrue(far.awaitState("connected", 3000));
        click(R.id.btnPlayGreeting);
        // While the greeting plays, the button offers Stop.
        assertEquals("Stop", text(R.id.btnPlayGreeting));
        Set<String> shown = new HashSet<>();
        // Up to 40 half-second steps of the main looper, 20 s of looper time, collecting each
        // progress label until it reads "Greeting finished".
        for (int i = 0; i < 40 && !text(R.id.txtGreetingProgress).equals("Greeting finished"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(text(R.id.txtGreetingProgress));
            Thread.sleep(50);
        }
        assertEquals("Greeting finished", text(R.id.txtGreetingProgress));
        // At least one label must show a percentage from 1 to 99: a nonzero digit and an optional
        // second digit.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("Greeting: [1-9][0-9]?%")));
        far.hangup();
        // The far end's recording is polled until it exists after the hang-up.
        assertTrue(Harness.await(() -> far.recording() != null, 3000));

        // The far end hears the greeting: the recording holds the resampled tone after G.711.
        short[] heard = WavUtil.parse(Files.readAllBytes(far.recording().toPath())).samples;
        // The expected signal goes through the same 16 kHz to 8 kHz resampling that the app
        // applies.
        short[] sent = WavUtil.resample(tone, 16000, 8000);
        int start = 0;
        while (start < heard.length && Math.abs(heard[start]) < 100) start++;
        int from = 0;
        while (Math.abs(sent[from]) < 100) from++;
        // The recording must be long enough to hold the rest of the sent tone.
        assertTrue(start + sent.length - from <= heard.length);
        for (int i = from; i < sent.length; i++) {
            // The tolerance of 300 leaves room for G.711 rounding, whose step grows with
            // amplitude.
            assertEquals("sample " + i, sent[i], heard[start + i - from], 300);
        }
    }

    private static byte[] wavBytes(short[] samples, int rate) {
        // A 44-byte little-endian PCM WAV header: RIFF size 36 + data bytes, a 16-byte fmt chunk,
        // format 1, one channel, the rate, byte rate rate × 2, block align 2, 16 bits, then the
        // data chunk; 8000 samples give 16000 data bytes and a RIFF size of 16036.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    @Test
    public void aNewContactsOutgoingCallSavesItsOwnStartTime() throws Exception {
        // A first call ends with a saved result whose start time is kept, to compare with the next
        // call's.
        CallCentreServer.Call first = incomingCall();
        click(R.id.btnAnswer);
        assertTrue(first.awaitState("connected", 3000));
        first.hangup();
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Call Ended"), 3000));
        String earlier = server.awaitMessage("ECSOWCALL=", 3000);
        // Waiting over a second means the next start time is later even at one-second resolution.
        Thread.sleep(1100);
        ContactInfo next = new ContactInfo();
        next.phone = "2000";
        // The same screen gets a new contact, phone 2000, through newIntent before the outgoing
        // call is placed.
        controller.newIntent(new Intent(Harness.app(), CallActivity.class).putExtra(CallActivity.EXTRA_CONTACT, next));
        assertTrue(SipClient.getInstance(Harness.app()).makeCall("2000"));
        CallCentreServer.Call second = server.awaitIncomingCall(3000);
        second.answer();
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Connected"), 3000));
        second.hangup();
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Call Ended"), 3000));
        String later = server.awaitMessage("ECSOWCALL=", 3000);
        assertTrue(later, later.startsWith("ECSOWCALL=+|*3-2000+|*15-"));
        // The later result's field 16 must sort after the earlier one, so the second call did not
        // reuse the first call's start time.
        assertTrue(startTime(later).compareTo(startTime(earlier)) > 0);
    }

    private static String startTime(String result) {
        // Field 16 lies between the +|*16- and +|*17- markers; the 6 skips the opening marker.
        return result.substring(result.indexOf("+|*16-") + 6, result.indexOf("+|*17-"));
    }

    @Test
    public void declinedCallGets603() {
        CallCentreServer.Call far = incomingCall();
        // Ending a call that has not been answered declines it: the far end gets 603 and the
        // screen shows Call Declined.
        click(R.id.btnEnd);
        assertTrue(far.awaitState("ended", 3000));
        assertEquals(603, far.finalStatus());
        assertTrue(Harness.await(() -> text(R.id.txtCallStatus).equals("Call Declined"), 3000));
    }

    @Test
    public void saveSendsTheResultAndDoNotCallNeedsANumber() {
        CallCentreServer.Call far = incomingCall();
        click(R.id.btnAnswer);
        assertTrue(far.awaitState("connected", 3000));
        ((TextView) screen.findViewById(R.id.etFirst)).setText("Ann");
        ((TextView) screen.findViewById(R.id.etCompany)).setText("Acme");
        click(R.id.btnSave);
        String result = server.awaitMessage("ECSOWCALL=", 3000);
        assertNotNull(result);
        // Fields appear in number order, and empty ones are left out: 1 first name, 3 phone, 7
        // company, 15 the outcome for answering a distributed call.
        assertTrue(result, result.startsWith("ECSOWCALL=+|*1-Ann+|*3-5550100+|*7-Acme+|*15-Answering Distributed Call"));
        // Save is disabled once the result has been sent.
        assertFalse(screen.findViewById(R.id.btnSave).isEnabled());

        ((TextView) screen.findViewById(R.id.etPhone)).setText("");
        // With the phone field cleared, Do Not Call still goes out for 5550100, so the number
        // comes from the call, not from the edited field.
        click(R.id.btnDnc);
        assertEquals("Do Not Call sent for 5550100", ShadowToast.getTextOfLatestToast());
        assertEquals("ECSOWDNC=5550100", server.awaitMessage("ECSOWDNC=", 3000));
    }

    @Test
    public void presetNotesAndACallbackTimeGoIntoTheSavedResult() {
        // Preset notes are stored as one ';'-separated setting, so list item 1 is "Call later".
        AgentProfile.get(Harness.app()).setPresetNotes("Left voicemail;Call later");
        // The screen is built directly with no call, since this case needs no SIP traffic.
        screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        click(R.id.btnPresetNotes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        click(R.id.btnCallback);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 0 is January.
        date.updateDate(2027, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker opens only after the date is confirmed, so it is waited for.
        assertTrue(Harness.await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 1000));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The callback time is added after the chosen note.
        assertTrue(Harness.await(() -> text(R.id.etNotes).equals("Call later Call Back at: 2027-01-15 09:30"), 1000));
        click(R.id.btnSave);
        String result = server.awaitMessage("ECSOWCALL=", 3000);
        // Field 14 holds the notes, 15 the outcome shown with no call, and 20 the callback time on
        // its own.
        assertTrue(result, result.contains("+|*14-Call later Call Back at: 2027-01-15 09:30+|*15-Call Distributing+|*20-2027-01-15 09:30+|*21-"));
    }

    @Test
    public void doNotCallWithNoNumberIsRefused() {
        screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        click(R.id.btnDnc);
        assertEquals("No phone number available", ShadowToast.getTextOfLatestToast());
        // Refused on the device: nothing reaches the server within 500 ms.
        assertNull(server.awaitMessage("ECSOWDNC=", 500));
    }

    @Test
    public void screenWithNoCallShowsCallDistributing() {
        screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals("Call Distributing...", text(R.id.txtCallStatus));
        assertEquals("Agent Call", screen.getSupportActionBar().getTitle().toString());
        // Answer stays disabled while there is no call to answer.
        assertFalse(screen.findViewById(R.id.btnAnswer).isEnabled());
    }
}
