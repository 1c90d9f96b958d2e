/*
 * Drives one agent call screen: it binds the contact form and call controls, reacts to SipClient
 * listener callbacks, and sends the filled-in contact as a result message. Contact data comes from
 * the launching intent and is merged with a pending AgentCommandQueue item or a PhoneList entry in
 * loadIntentData. populateFields then copies it into the form and resets the per-contact flags.
 * updateCallUi is the central refresh: it re-reads the active call, enables buttons, starts or
 * stops the duration and quality pollers on the main-thread handler, picks a default disposition
 * and tries auto-answer. Saving builds a ContactInfo from the form, sends it and keeps it as the
 * current contact, while flags such as userChangedDisposition, resultSent and greetingPlaying are
 * shared between click handlers, callbacks and pollers.
 */
package com.alrivia.remoteagent.ui;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.call.PhoneList;
import com.alrivia.remoteagent.call.PresetCallDisposition;
import com.alrivia.remoteagent.command.AgentCommandQueue;
import com.alrivia.remoteagent.command.CommandParser;
import com.alrivia.remoteagent.model.CallQuality;
import com.alrivia.remoteagent.model.CodecType;
import com.alrivia.remoteagent.model.ContactInfo;
import com.alrivia.remoteagent.model.GreetingInfo;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.sip.RtpStream;
import com.alrivia.remoteagent.sip.SipCall;
import com.alrivia.remoteagent.sip.SipClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Main single-call screen: call controls, contact editing and call result.
 */
public class CallActivity extends BaseActivity implements SipClient.Listener {

    /**
     * Intent extra keys read by loadIntentData: a serializable ContactInfo, the caller number
     * string and a boolean asking for the call to be answered automatically.
     */
    public static final String EXTRA_CONTACT = "extra_contact";
    public static final String EXTRA_CALLER = "extra_caller";
    public static final String EXTRA_AUTO_ANSWER = "extra_auto_answer";

    /**
     * Request code passed to requestPermissions for the microphone; onRequestPermissionsResult
     * ignores results carrying any other code.
     */
    private static final int REQ_RECORD_AUDIO = 200;

    private SipClient sipClient;
    private AgentProfile profile;
    private PresetCallDisposition dispositions;
    private GreetingFileList greetingList;
    /**
     * The call this screen shows; refreshed from sipClient.getActiveCall() in onCreate,
     * onNewIntent, onStart and each updateCallUi, and replaced by listener callbacks.
     */
    private SipCall call;
    /**
     * Contact being edited; replaced by loadIntentData and by every saveResult, so a later save
     * starts from the last saved record rather than from the intent's values.
     */
    private ContactInfo contact = new ContactInfo();
    /**
     * Number from EXTRA_CALLER, or empty when the extra is absent; loadIntentData never leaves it
     * null.
     */
    private String callerNumber = "";

    // ----- header views -----
    private TextView txtCallStatus;
    private TextView txtDuration;
    private CallQualityIndicatorView qualityIndicator;
    private CodecInfoView codecInfoView;
    private TextView txtQualityDesc;

    // ----- contact fields -----
    private TextInputEditText etFirst, etLast, etPhone, etEmail, etCompany, etJob;
    private TextInputEditText etAddress, etCity, etState, etCountry, etZip;
    private TextInputEditText etWebsite, etFax, etOther, etNotes;
    private MaterialAutoCompleteTextView actDisposition, actGreeting;

    // ----- controls -----
    private MaterialButton btnAnswer, btnEnd, btnMute, btnSpeaker, btnSave;
    private MaterialButton btnPlayGreeting, btnDnc;

    /**
     * Main-looper handler that runs the duration, quality and greeting-progress pollers, so their
     * view updates happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable durationRunnable;
    private Runnable qualityRunnable;
    /**
     * Zero means "not started yet". populateFields clears it for each loaded contact; it is set on
     * answer, on auto-answer, or on the first connected UI update, and only while still zero.
     */
    private long callStartEpoch;

    private boolean muted;
    private boolean speakerOn;
    private boolean dirty;
    /**
     * True once a result message was sent successfully; autoSaveOnce skips sending while it is
     * set, and populateFields clears it for each new contact.
     */
    private boolean resultSent;
    /**
     * Set when the agent picks or types a disposition, or presses Do Not Call; while set,
     * autoDisposition and onEnd leave the disposition text alone.
     */
    private boolean userChangedDisposition;
    /**
     * Raised around programmatic setText calls so the disposition TextWatcher does not take them
     * for user edits.
     */
    private boolean suppressDispositionWatcher;
    /**
     * Copied from EXTRA_AUTO_ANSWER and cleared once maybeAutoAnswer answers a call; the profile's
     * auto-answer setting works independently of it.
     */
    private boolean autoAnswerRequested;
    /**
     * Marks that the outstanding permission request came from auto-answer, so a grant resumes
     * maybeAutoAnswer instead of onAnswer.
     */
    private boolean autoAnswerPending;
    /**
     * Set on the first microphone request and never cleared; once set, maybeAutoAnswer returns
     * without prompting, so repeated UI refreshes cannot reopen the permission dialog.
     */
    private boolean permissionRequested;

    // ----- Contact edit section -----
    private View layoutContactFields;
    private TextView txtContactToggle;
    private boolean contactExpanded = false;
    private android.view.View btnToggleContact;

    // ----- Greeting progress -----
    private TextView txtGreetingProgress;
    /**
     * Pending progress poller; null whenever none is scheduled, which lets stopGreetingProgress be
     * called repeatedly.
     */
    private Runnable greetingProgressRunnable;
    /**
     * True between a successful playGreeting and the point where playback is stopped by the agent
     * or found finished.
     */
    private boolean greetingPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: loadIntentData must run before populateFields, which reads contact,
        // and bindViews must precede the adapter and listener setup that use the views. If an
        // active call has no contact yet, the loaded one is attached to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        setupToolbar(R.string.app_name, true);
        setTitle("Agent Call");

        profile = AgentProfile.get(this);
        sipClient = SipClient.getInstance(this);
        sipClient.addListener(this);
        dispositions = PresetCallDisposition.get(this);
        greetingList = GreetingFileList.get(this);

        bindViews();
        setupAdapters();
        setupListeners();

        loadIntentData();
        populateFields();

        call = sipClient.getActiveCall();
        if (call != null && call.contact == null) {
            call.contact = contact;
        }
        updateCallUi();

        setContactExpanded(call == null); // Collapse the contact editor when a call is already in progress.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-reads the new intent and repopulates the form; populateFields also resets resultSent
        // and userChangedDisposition, so autoDisposition and autoSaveOnce treat the new contact as
        // unsaved.
        super.onNewIntent(intent);
        // Required because loadIntentData reads getIntent(); without it the extras of the first
        // intent would be loaded again.
        setIntent(intent);
        loadIntentData();
        populateFields();

        call = sipClient.getActiveCall();   // Keep the existing call as the main active call.
        updateCallUi();

        setContactExpanded(call == null);
    }

    @Override
    protected void onStart() {
        // Catches up on state that changed while the screen was stopped, since onStop halted the
        // pollers, and retries auto-answer for a call that may be waiting.
        super.onStart();
        call = sipClient.getActiveCall();
        updateCallUi();
        maybeAutoAnswer();

        /* Continue updating the greeting progress indicator when returning
         * to this activity from the background. */
        if (greetingPlaying) {
            startGreetingProgress();
        }
    }

    @Override
    protected void onStop() {
        // Pollers stop while the screen is invisible; greetingPlaying stays set so onStart can
        // resume the progress display.
        super.onStop();
        stopDurationUpdates();
        stopQualityUpdates();
        stopGreetingProgress();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the shared SipClient so its callbacks stop reaching this instance.
        super.onDestroy();
        sipClient.removeListener(this);
        stopDurationUpdates();
        stopQualityUpdates();
    }

    @Override
    public void onBackPressed() {
        /* When a call is active, keep the call alive and push the app to the
         * background instead of finishing the activity. */
        SipCall current = sipClient.getActiveCall();
        // Any state other than DISCONNECTED counts as live, including a still-ringing incoming
        // call.
        if (current != null && current.state != SipCall.State.DISCONNECTED) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    // ----------------------------------------------------------------- binding

    private void bindViews() {
        // Must run before setupAdapters and setupListeners, which dereference every one of these
        // fields.
        txtCallStatus = findViewById(R.id.txtCallStatus);
        txtDuration = findViewById(R.id.txtDuration);
        qualityIndicator = findViewById(R.id.qualityIndicator);
        codecInfoView = findViewById(R.id.codecInfo);
        txtQualityDesc = findViewById(R.id.txtQualityDesc);
        txtGreetingProgress = findViewById(R.id.txtGreetingProgress);

        txtContactToggle = findViewById(R.id.txtContactToggle);
        layoutContactFields = findViewById(R.id.layoutContactFields);
        btnToggleContact = findViewById(R.id.btnToggleContact);

        etFirst = findViewById(R.id.etFirst);
        etLast = findViewById(R.id.etLast);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        etCompany = findViewById(R.id.etCompany);
        etJob = findViewById(R.id.etJob);
        etAddress = findViewById(R.id.etAddress);
        etCity = findViewById(R.id.etCity);
        etState = findViewById(R.id.etState);
        etCountry = findViewById(R.id.etCountry);
        etZip = findViewById(R.id.etZip);
        etWebsite = findViewById(R.id.etWebsite);
        etFax = findViewById(R.id.etFax);
        etOther = findViewById(R.id.etOther);
        etNotes = findViewById(R.id.etNotes);

        actDisposition = findViewById(R.id.actDisposition);
        actGreeting = findViewById(R.id.actGreeting);

        btnAnswer = findViewById(R.id.btnAnswer);
        btnEnd = findViewById(R.id.btnEnd);
        btnMute = findViewById(R.id.btnMute);
        btnSpeaker = findViewById(R.id.btnSpeaker);
        btnSave = findViewById(R.id.btnSave);
        btnPlayGreeting = findViewById(R.id.btnPlayGreeting);
        btnDnc = findViewById(R.id.btnDnc);
    }

    private void setupAdapters() {
        // The disposition dropdown lists each preset's field text in preset order, so a dropdown
        // position equals the preset index.
        List<String> dispList = new ArrayList<>();
        for (int i = 0; i < dispositions.getCount(); i++) {
            dispList.add(dispositions.get(i).field);
        }
        ArrayAdapter<String> dispAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, dispList);
        actDisposition.setAdapter(dispAdapter);

        List<String> greetNames = new ArrayList<>();
        int count = greetingList.getCount();
        for (int i = 0; i < count; i++) {
            greetNames.add(greetingList.get(i).description);
        }
        // The placeholder has no greeting behind it; with an empty list getCount() is 0, so the
        // item click listener's range check ignores it.
        if (greetNames.isEmpty()) greetNames.add("(no greeting files)");
        ArrayAdapter<String> greetAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, greetNames);
        actGreeting.setAdapter(greetAdapter);
        // Clamps the stored index into the adapter range: a stored 7 with 3 names shows index 2, a
        // negative one shows 0. The false argument sets the text without filtering the dropdown.
        int selectedIndex = Math.max(0, Math.min(greetingList.getSelectedIndex(), greetNames.size() - 1));
        actGreeting.setText(greetNames.get(selectedIndex), false);

    }

    private void setupListeners() {
        // One watcher shared by all 15 text fields marks the form dirty on any change, including
        // the setText calls in populateFields, which is why populateFields disables Save again at
        // its end.
        TextWatcher dirtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                markDirty();
            }
        };
        for (TextInputEditText e : new TextInputEditText[]{etFirst, etLast, etPhone,
                etEmail, etCompany, etJob, etAddress, etCity, etState, etCountry,
                etZip, etWebsite, etFax, etOther, etNotes}) {
            e.addTextChangedListener(dirtyWatcher);
        }

        actDisposition.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Typing counts as the agent's choice only when the change did not come from
                // setDispositionText.
                if (!suppressDispositionWatcher) {
                    userChangedDisposition = true;
                    markDirty();
                }
            }
        });
        // A dropdown pick sets the same flags as typing, so later state changes no longer
        // overwrite the disposition.
        actDisposition.setOnItemClickListener((parent, view, position, id) -> {
            userChangedDisposition = true;
            markDirty();
        });
        actGreeting.setOnItemClickListener((parent, view, position, id) -> {
            // Only real greeting entries are stored as the selection; the placeholder position is
            // ignored.
            if (position >= 0 && position < greetingList.getCount()) {
                greetingList.setSelectedIndex(position);
            }
        });

        btnAnswer.setOnClickListener(v -> onAnswer());
        btnEnd.setOnClickListener(v -> onEnd());
        btnMute.setOnClickListener(v -> toggleMute());
        btnSpeaker.setOnClickListener(v -> toggleSpeaker());

        btnPlayGreeting.setOnClickListener(v -> toggleGreeting());
        btnSave.setOnClickListener(v -> saveResult(false));
        btnDnc.setOnClickListener(v -> onDoNotCall());
        btnToggleContact.setOnClickListener(v ->
                setContactExpanded(!contactExpanded));

        findViewById(R.id.btnPresetNotes).setOnClickListener(v -> showPresetNotes());
        findViewById(R.id.btnCallback).setOnClickListener(v -> showCallbackDialog());
    }
    // --- Contact edit section expand/collapse ---
    private void setContactExpanded(boolean expanded) {
        // The flag is updated even when the views are missing, so the toggle button keeps flipping
        // between the two states consistently.
        contactExpanded = expanded;
        if (layoutContactFields != null) {
            layoutContactFields.setVisibility(
                    expanded ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (txtContactToggle != null) {
            txtContactToggle.setText(expanded ? "Hide" : "Show");
        }
    }
    // ----------------------------------------------------------------- data
    private void loadIntentData() {
        // Resolves the contact in stages: the intent's ContactInfo, then the head of
        // AgentCommandQueue, then a PhoneList lookup by caller number, and finally the bare caller
        // number. Without a ContactInfo extra the previous contact is kept as the starting point.
        Intent intent = getIntent();
        Object ext = intent.getSerializableExtra(EXTRA_CONTACT);
        if (ext instanceof ContactInfo) {
            contact = ((ContactInfo) ext).copy();
        }
        String caller = intent.getStringExtra(EXTRA_CALLER);
        callerNumber = (caller == null) ? "" : caller;
        autoAnswerRequested = intent.getBooleanExtra(EXTRA_AUTO_ANSWER, false);

        /* Fill in details from a pending AgentCommandQueue item or the phone
         * list, matched by UID or by the calling number. */
        ContactInfo queued = AgentCommandQueue.get().peek();
        // peek leaves the item in the queue; it is removed only when it matches this contact by
        // uid or by phone through queueMatches.
        if (queued != null) {
            boolean matchByUid = !contact.uid.isEmpty() && contact.uid.equals(queued.uid);
            boolean matchByPhone = !contact.phone.isEmpty() && queueMatches(queued, contact.phone);
            if (matchByUid || matchByPhone) {
                AgentCommandQueue.get().poll(); // Consume the pending queue item.
            }
        }
        // A contact with no uid, phone or names takes the queued item outright when it fits the
        // caller; the earlier check cannot have polled in this case because uid and phone are both
        // empty. An empty caller number also matches.
        if (contact.uid.isEmpty() && contact.phone.isEmpty() && contact.firstName.isEmpty()
                && contact.lastName.isEmpty() && queued != null && queueMatches(queued, callerNumber)) {
            AgentCommandQueue.get().poll();
            contact = queued;
        }
        // Still without a phone: a PhoneList entry for the caller replaces the contact, otherwise
        // the caller number is kept so the form and Do Not Call have it.
        if (contact.phone.isEmpty() && !callerNumber.isEmpty()) {
            ContactInfo localMatch = PhoneList.get().findByPhone(callerNumber);
            if (localMatch != null) contact = localMatch;
            else contact.phone = callerNumber;
        }
    }

    /**
     * Compares digits only. Returns true when either side is empty or has no digits; otherwise the
     * numbers match when equal or when one ends with the other, e.g. 0105550100 and 5550100 match,
     * while 5550100 and 5550199 do not.
     */
    private static boolean queueMatches(ContactInfo q, String phone) {
        if (phone == null || phone.isEmpty() || q.phone.isEmpty()) return true;
        String a = digitsOnly(phone);
        String b = digitsOnly(q.phone);
        if (a.isEmpty() || b.isEmpty()) return true;
        return a.equals(b) || a.endsWith(b) || b.endsWith(a);
    }

    /**
     * Keeps only characters Character.isDigit accepts, so "+1 (555) 010-0" becomes 15550100; null
     * gives an empty string.
     */
    private static String digitsOnly(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    private void populateFields() {
        // Each setText here fires the dirty watcher, so the resets of dirty and the Save button
        // further down must stay after these calls.
        etFirst.setText(contact.firstName);
        etLast.setText(contact.lastName);
        etPhone.setText(contact.phone);
        etEmail.setText(contact.email);
        etCompany.setText(contact.company);
        etJob.setText(contact.jobTitle);
        etAddress.setText(contact.streetAddr);
        etCity.setText(contact.city);
        etState.setText(contact.state);
        etCountry.setText(contact.country);
        etZip.setText(contact.zip);
        etWebsite.setText(contact.website);
        etFax.setText(contact.fax);
        etOther.setText(contact.others);
        etNotes.setText(contact.notes);

        String preset;
        // A stored callResult wins; otherwise the ringing preset for a transfer or distribute call
        // is shown.
        if (contact.callResult != null && !contact.callResult.isEmpty()) {
            preset = contact.callResult;
            setDispositionText(preset);
        } else {
            int idx = (contact.callType == ContactInfo.CALL_TRANSFER)
                    ? PresetCallDisposition.ST_CALL_TRANSFER_RINGING
                    : PresetCallDisposition.ST_CALL_DISTRIBUTE_RINGING;
            preset = dispositions.getField(idx);
            setDispositionText(preset);
        }

        dirty = false;
        resultSent = false;
        userChangedDisposition = false;
        // Zero so the next answer or first connected refresh stamps a fresh start time for this
        // contact.
        callStartEpoch = 0;
        muted = false;
        // Also unmutes the live call so the Mute label set below matches its audio state.
        sipClient.setMuted(sipClient.getActiveCall(), false);
        greetingPlaying = false;
        stopGreetingProgress();
        if (txtGreetingProgress != null) {
            txtGreetingProgress.setVisibility(android.view.View.GONE);
        }

        btnSave.setEnabled(false);
        btnMute.setText("Mute");
        btnPlayGreeting.setText("Play Msg");
        btnDnc.setEnabled(true);
    }

    // ----------------------------------------------------------- SipClient.Listener

    @Override
    public void onIncomingCall(SipCall newCall) {
        // View work is posted with runOnUiThread so it runs on the main thread whichever thread
        // delivers the callback.
        runOnUiThread(() -> {
            call = newCall;
            // Attaches this screen's contact when the incoming call carries none.
            if (call.contact == null) call.contact = contact;
            updateCallUi();
            maybeAutoAnswer();
        });
    }

    @Override
    public void onCallStateChanged(SipCall changed, String state, String reason) {
        // Adopts the changed call when none is shown, when it is the same object or has the same
        // call id, or when the shown call has already ended, so a new call replaces a finished
        // one; changes for other calls are ignored.
        runOnUiThread(() -> {
            SipCall current = call;
            if (current == null || changed == current
                    || changed.callId.equals(call.callId)
                    || call.state == SipCall.State.DISCONNECTED) {
                call = changed;

                updateCallUi();
                // On disconnect the contact editor is reopened and the result is sent, unless a
                // send already succeeded for this contact.
                if (call.state == SipCall.State.DISCONNECTED) {
                    setContactExpanded(true); // After the call ends, show the contact editor for the next action.
                    autoSaveOnce();
                }
            }
        });
    }

    /**
     * Registration and incoming text messages are not used by this screen.
     */
    @Override public void onRegistrationState(boolean registered, String reason) { }
    @Override public void onMessageReceived(String from, String body) { }

    // ----------------------------------------------------------- call actions

    private void onAnswer() {
        // Only an INCOMING active call can be answered. Without microphone permission it asks and
        // returns; a grant arrives in onRequestPermissionsResult, which calls back here and
        // rechecks the call.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.state != SipCall.State.INCOMING) return;
        if (!hasRecordPermission()) {
            // Setting this also stops maybeAutoAnswer from raising a second permission prompt.
            permissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            return;
        }
        sipClient.answer(current);
        call = current;
        callStartEpoch = System.currentTimeMillis();
        updateCallUi();
    }

    private void onEnd() {
        // With no live call, End just closes the screen. Otherwise, unless the agent chose a
        // disposition, it uses the finished preset for a connected call and the failed one for any
        // other state, then sends the result and hangs up.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.state == SipCall.State.DISCONNECTED) {
            finish();
            return;
        }

        if (!userChangedDisposition) {
            boolean transfer = (contact.callType == ContactInfo.CALL_TRANSFER);
            int code;
            if (current.state == SipCall.State.CONNECTED) {
                code = transfer
                        ? PresetCallDisposition.ST_CALL_TRANSFER_FINISHED
                        : PresetCallDisposition.ST_CALL_DISTRIBUTE_FINISHED;
            } else {
                code = transfer
                        ? PresetCallDisposition.ST_CALL_TRANSFER_FAILED
                        : PresetCallDisposition.ST_CALL_DISTRIBUTE_FAILED;
            }
            String text = dispositions.getField(code);
            if (text != null && !text.isEmpty()) setDispositionText(text);
        }
        // Sent before hangup, so buildContactFromFields can still read the duration of the active
        // call; if the send worked, the later disconnect callback finds resultSent set and does
        // not send again.
        saveResult(true);
        sipClient.hangup(current);
    }

    private void toggleMute() {
        // Does nothing until the call has an audio stream; muted is tracked locally and pushed to
        // SipClient on each toggle.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.audio == null) return;
        muted = !muted;
        sipClient.setMuted(current, muted);
        btnMute.setText(muted ? "Unmute" : "Mute");
    }

    private void toggleSpeaker() {
        // speakerOn is not reset by populateFields, so the speaker choice carries across contacts
        // on this screen.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.audio == null) return;
        speakerOn = !speakerOn;
        sipClient.setSpeakerphone(current, speakerOn);
        btnSpeaker.setText(speakerOn ? "Earpiece" : "Speaker");
    }

    private void toggleGreeting() {
        // Play/stop toggle for a connected call. To play, it reads the selected file fully into
        // memory and hands the bytes to playGreeting; each failure path shows a toast and leaves
        // greetingPlaying false.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.state != SipCall.State.CONNECTED) {
            Toast.makeText(this, "Greeting can only be played during a connected call",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (greetingPlaying) {
            sipClient.stopGreeting(current);
            stopGreetingProgress();
            greetingPlaying = false;
            btnPlayGreeting.setText("Play Msg");
            if (txtGreetingProgress != null) {
                txtGreetingProgress.setVisibility(android.view.View.GONE);
            }
            return;
        }
        int idx = greetingList.getSelectedIndex();
        GreetingInfo greeting = greetingList.get(idx);
        if (greeting == null || greeting.path.isEmpty()) {
            Toast.makeText(this, "No greeting file selected. Add one in Greeting Files settings.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        byte[] data = readGreetingBytes(greeting.path);
        if (data == null) {
            Toast.makeText(this, "Cannot read greeting file",
                    Toast.LENGTH_LONG).show();
            return;
        }
        boolean started = sipClient.playGreeting(current, data);
        if (started) {
            greetingPlaying = true;
            btnPlayGreeting.setText("Stop");
            startGreetingProgress();
        } else {
            Toast.makeText(this, "Greeting playback failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Poll the RtpStream to show greeting playback progress (0-100%),
     * provided by RtpStream.getGreetingProgress()
     */
    private void startGreetingProgress() {
        // Removes any earlier poller first so two never run at once.
        stopGreetingProgress();
        // With the percentage hidden no poller runs; the end of playback is then detected by the
        // two-second check in updateQualityUi instead.
        if (!profile.isShowMsgPercent()) {
            // 시스템 설정에서 msg % 끄기 모드면 표시 숨김
            if (txtGreetingProgress != null) {
                txtGreetingProgress.setVisibility(android.view.View.GONE);
            }
            return;
        }
        if (txtGreetingProgress != null) {
            txtGreetingProgress.setVisibility(android.view.View.VISIBLE);
            txtGreetingProgress.setText("Greeting: 0%");
        }
        greetingProgressRunnable = new Runnable() {
            @Override
            public void run() {
                SipCall cur = sipClient.getActiveCall();
                if (greetingPlaying && cur != null && cur.audio != null
                        && cur.audio.isGreetingPlaying()) {
                    // Progress is a fraction of the whole greeting, so 0.374 becomes 37.
                    int pct = Math.round(cur.audio.getGreetingProgress() * 100f);
                    if (txtGreetingProgress != null) {
                        txtGreetingProgress.setText("Greeting: " + pct + "%");
                    }
                    // Polls every 500 ms while audio is playing; the first run that finds playback
                    // or the call gone ends the chain through finishGreetingProgress.
                    handler.postDelayed(this, 500);
                } else {
                    finishGreetingProgress();
                }
            }
        };
        handler.post(greetingProgressRunnable);
    }
    private void finishGreetingProgress() {
        // Resets the play state and label; the "finished" text is hidden two seconds later unless
        // a new greeting started in the meantime.
        stopGreetingProgress();
        greetingPlaying = false;
        btnPlayGreeting.setText("Play Msg");
        if (txtGreetingProgress != null && profile.isShowMsgPercent()) {
            txtGreetingProgress.setText("Greeting finished");
            // This delayed hide is not stored, so stopGreetingProgress does not remove it; the
            // greetingPlaying check keeps it from hiding a newer greeting's progress.
            handler.postDelayed(() -> {
                if (!greetingPlaying && txtGreetingProgress != null) {
                    txtGreetingProgress.setVisibility(android.view.View.GONE);
                }
            }, 2000);
        }
    }
    private void stopGreetingProgress() {
        // Removes only the poller; audio playback is left untouched.
        if (greetingProgressRunnable != null) {
            handler.removeCallbacks(greetingProgressRunnable);
            greetingProgressRunnable = null;
        }
    }

    private void onDoNotCall() {
        // Uses the phone typed in the form, falling back to the loaded contact. After sending, the
        // Do Not Call disposition is recorded as the agent's own choice so automatic updates keep
        // it, and the button stays disabled until populateFields loads the next contact.
        String phone = textOf(etPhone);
        if (phone.isEmpty()) phone = contact.phone;
        if (phone.isEmpty()) {
            Toast.makeText(this, "No phone number available", Toast.LENGTH_SHORT).show();
            return;
        }
        sipClient.sendDoNotCall(phone);

        setDispositionText(dispositions.getField(PresetCallDisposition.ST_DONOTCALLNUMBER));
        userChangedDisposition = true;
        btnDnc.setEnabled(false);
        markDirty();
        Toast.makeText(this, "Do Not Call sent for " + phone, Toast.LENGTH_SHORT).show();
    }

    private void showPresetNotes() {
        // Preset notes are one string split on semicolons, so "Busy;Call later" offers two items;
        // blank items do nothing because appendNote ignores them.
        String presets = profile.getPresetNotes();
        if (presets == null || presets.trim().isEmpty()) {
            Toast.makeText(this,
                    "No preset notes configured",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = presets.split(";");
        new MaterialAlertDialogBuilder(this)
                .setTitle("Preset Notes")
                .setItems(items, (dialog, which) -> appendNote(items[which]))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void appendNote(String note) {
        // Trims the note and joins it to existing notes with one space; the setText also fires the
        // dirty watcher, and markDirty enables Save either way.
        if (note == null || note.trim().isEmpty()) return;
        String current = textOf(etNotes);
        String combined = current.isEmpty() ? note.trim() : current + " " + note.trim();
        etNotes.setText(combined);
        markDirty();
    }

    private void showCallbackDialog() {
        // Chains a date picker into a 24-hour time picker, both starting at the current moment.
        // The chosen time goes into cbScheduledTime as yyyy-MM-dd HH:mm and the moment of choosing
        // into cbSetTime on contact itself, which buildContactFromFields starts from, so both
        // reach the next save.
        final Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (view, y, m, d) -> {
            final Calendar picked = Calendar.getInstance();
            // Picker months are zero-based like Calendar's, so they pass straight through; seconds
            // are zeroed after the time is chosen.
            picked.set(y, m, d);
            new TimePickerDialog(this, (tp, h, mi) -> {
                picked.set(Calendar.HOUR_OF_DAY, h);
                picked.set(Calendar.MINUTE, mi);
                picked.set(Calendar.SECOND, 0);
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                String when = fmt.format(picked.getTime());
                contact.cbScheduledTime = when;
                contact.cbSetTime = fmt.format(new Date());
                // appendNote trims the leading space, so the note starts with "Call Back at:".
                appendNote(" Call Back at: " + when);
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ----------------------------------------------------------- saving results

    private void saveResult(boolean closingCall) {
        // Composes a result message from the form, sends it and adds the same record to PhoneList
        // whether or not the send worked; contact then becomes this record. On failure Save stays
        // enabled so the agent can retry, and closingCall suppresses toasts during hangup and
        // auto-save.
        ContactInfo info = buildContactFromFields();
        String message = CommandParser.composeResult(info, false);
        boolean sent = sipClient.sendMessage(message);
        PhoneList.get().add(info);
        contact = info;
        if (sent) {
            resultSent = true;
            dirty = false;
            btnSave.setEnabled(false);
            if (!closingCall) Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        } else {
            resultSent = false;
            btnSave.setEnabled(true);
            if (!closingCall) {
                Toast.makeText(this,
                        "Not sent: SIP service is not connected", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void autoSaveOnce() {
        // Runs on disconnect and skips when a send has already succeeded since the last
        // populateFields.
        if (call == null || resultSent) return;
        saveResult(true);
    }

    private ContactInfo buildContactFromFields() {
        // Starts from contact.copy() and overwrites each form-backed field with its trimmed text,
        // including the disposition as callResult.
        ContactInfo info = contact.copy();
        info.firstName = textOf(etFirst);
        info.lastName = textOf(etLast);
        info.phone = textOf(etPhone);
        info.email = textOf(etEmail);
        info.company = textOf(etCompany);
        info.jobTitle = textOf(etJob);
        info.streetAddr = textOf(etAddress);
        info.city = textOf(etCity);
        info.state = textOf(etState);
        info.country = textOf(etCountry);
        info.zip = textOf(etZip);
        info.website = textOf(etWebsite);
        info.fax = textOf(etFax);
        info.others = textOf(etOther);
        info.notes = textOf(etNotes);
        info.callResult = textOf(actDisposition);

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A start time already on the contact is kept; otherwise it is filled from callStartEpoch,
        // and zero means no start was recorded, so the field stays empty.
        if ((info.callStartTime == null || info.callStartTime.isEmpty()) && callStartEpoch > 0) {
            info.callStartTime = fmt.format(new Date(callStartEpoch));
        }
        SipCall current = sipClient.getActiveCall();
        if (current != null) {
            // The duration comes from the live call; with no active call the value taken from
            // contact stays.
            info.callDuration = formatDuration(current.durationSeconds());
        }
        return info;
    }

    // ----------------------------------------------------------- UI state

    private void updateCallUi() {
        // The active call from SipClient takes precedence; when it is gone the last known call
        // stays, so an ended call still shows its reason and final duration.
        SipCall current = sipClient.getActiveCall();
        if (current != null) call = current;

        if (call == null) {
            // With no call at all the screen waits for distribution; End stays enabled so it can
            // close the screen.
            txtCallStatus.setText("Call Distributing...");
            txtCallStatus.setTextColor(0xFFC62828);
            txtDuration.setText("00:00:00");
            btnAnswer.setEnabled(false);
            btnEnd.setEnabled(true);
            btnMute.setEnabled(false);
            btnSpeaker.setEnabled(false);
            btnPlayGreeting.setEnabled(false);
            qualityIndicator.setQualityLevel(0);
            codecInfoView.setNoCall();
            txtQualityDesc.setText("Call Quality: --");
            autoDisposition();
            return;
        }

        boolean connected = (call.state == SipCall.State.CONNECTED);
        String statusText = call.stateText();
        // A non-empty disconnect reason replaces the generic state text.
        if (call.state == SipCall.State.DISCONNECTED) {
            String reason = call.reason;
            if (reason != null && !reason.isEmpty()) {
                statusText = reason;
            }
        }
        txtCallStatus.setText(statusText);

        if (connected) {
            txtCallStatus.setTextColor(0xFF2E7D32);
        } else if (call.state == SipCall.State.DISCONNECTED) {
            txtCallStatus.setTextColor(0xFF666666);
        } else {
            txtCallStatus.setTextColor(0xFFC62828);
        }


        // Answer is offered only for an incoming call that has not been answered yet.
        btnAnswer.setEnabled(call.state == SipCall.State.INCOMING && !call.answered);
        btnEnd.setEnabled(call.state != SipCall.State.DISCONNECTED);
        btnMute.setEnabled(connected);
        btnSpeaker.setEnabled(connected);
        btnPlayGreeting.setEnabled(connected);

        if (connected) {
            // Only the first connected refresh stamps the start, preferring the call's own
            // connectedAt; later refreshes keep the value.
            if (callStartEpoch == 0) {
                callStartEpoch = (call.connectedAt > 0) ? call.connectedAt : System.currentTimeMillis();
            }
            // startDurationUpdates replaces its poller on every call, while startQualityUpdates
            // keeps an existing one.
            startDurationUpdates();
            startQualityUpdates();
        } else {
            stopDurationUpdates();
            stopQualityUpdates();
            // Leaving the connected state also ends any greeting progress display.
            if (greetingPlaying) finishGreetingProgress();
            if (call.state == SipCall.State.DISCONNECTED) {
                // An ended call keeps its final length and last quality readings; other
                // non-connected states reset them.
                txtDuration.setText(formatDuration(call.durationSeconds()));
            } else {
                txtDuration.setText("00:00:00");
                qualityIndicator.setQualityLevel(0);
                codecInfoView.setNoCall();
                txtQualityDesc.setText("Call Quality: --");
            }
        }
        autoDisposition();
        maybeAutoAnswer();
    }

    private void autoDisposition() {
        // Maps call state to a preset code unless the agent chose one: connected gives
        // in-progress; disconnected gives failed when the reason contains Failed, Declined,
        // Cancelled or Busy, and finished otherwise; any other state or no call gives ringing.
        // Each has a transfer and a distribute variant chosen by contact.callType.
        if (userChangedDisposition) return;
        boolean transfer = (contact.callType == ContactInfo.CALL_TRANSFER);

        int code;
        if (call == null) {
            code = transfer
                    ? PresetCallDisposition.ST_CALL_TRANSFER_RINGING
                    : PresetCallDisposition.ST_CALL_DISTRIBUTE_RINGING;
        } else {
            switch (call.state) {
                case CONNECTED:
                    code = transfer
                            ? PresetCallDisposition.ST_CALL_TRANSFER_INPROGRESS
                            : PresetCallDisposition.ST_CALL_DISTRIBUTE_INPROGRESS;
                    break;
                case DISCONNECTED: {
                    String reason = (call.reason == null) ? "" : call.reason;
                    // These substring checks are case-sensitive: a reason of "User Busy" counts as
                    // failed, "user busy" as finished.
                    boolean failed = reason.contains("Failed") || reason.contains("Declined")
                            || reason.contains("Cancelled") || reason.contains("Busy");
                    if (failed) {
                        code = transfer
                                ? PresetCallDisposition.ST_CALL_TRANSFER_FAILED
                                : PresetCallDisposition.ST_CALL_DISTRIBUTE_FAILED;
                    } else {
                        code = transfer
                                ? PresetCallDisposition.ST_CALL_TRANSFER_FINISHED
                                : PresetCallDisposition.ST_CALL_DISTRIBUTE_FINISHED;
                    }
                    break;
                }
                default:
                    code = transfer
                            ? PresetCallDisposition.ST_CALL_TRANSFER_RINGING
                            : PresetCallDisposition.ST_CALL_DISTRIBUTE_RINGING;
                    break;
            }
        }
        // The default (1 or 5) does not replace a stored result; a connected or ended call does.
        if ((code == PresetCallDisposition.ST_CALL_TRANSFER_RINGING
                || code == PresetCallDisposition.ST_CALL_DISTRIBUTE_RINGING)
                && contact.callResult != null && !contact.callResult.isEmpty()) return;
        // An empty preset text leaves the current disposition unchanged.
        String text = dispositions.getField(code);
        if (text != null && !text.isEmpty()) setDispositionText(text);
    }

    private void setDispositionText(String text) {
        // Writes without filtering the dropdown and with the watcher suppressed, so the change
        // neither sets userChangedDisposition nor marks the form dirty; null becomes empty text.
        suppressDispositionWatcher = true;
        actDisposition.setText(text == null ? "" : text, false);
        suppressDispositionWatcher = false;
    }

    // ----------------------------------------------------------- auto answer

    private void maybeAutoAnswer() {
        // Proceeds when the intent asked for it or the profile enables auto-answer, and only for
        // an unanswered incoming call. Missing permission triggers a single request marked as
        // pending; once permissionRequested is set, later refreshes return without prompting.
        if (!autoAnswerRequested && !profile.isAutoAnswer()) return;
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.state != SipCall.State.INCOMING || current.answered) return;
        if (!hasRecordPermission()) {
            if (!permissionRequested) {
                permissionRequested = true;
                autoAnswerPending = true;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            }
            return;
        }
        sipClient.answer(current);
        autoAnswerRequested = false;
        call = current;
        // Stamps the start here so the connected branch of updateCallUi keeps this value instead
        // of connectedAt.
        callStartEpoch = System.currentTimeMillis();
    }

    // ----------------------------------------------------------- updates

    private void markDirty() {
        // Every form edit, disposition choice and appended note lands here to enable Save.
        dirty = true;
        btnSave.setEnabled(true);
    }

    private void startDurationUpdates() {
        // Ticks once a second, writing the time only while the active call is connected, and keeps
        // rescheduling itself until stopDurationUpdates removes it.
        stopDurationUpdates();
        durationRunnable = new Runnable() {
            @Override
            public void run() {
                SipCall current = sipClient.getActiveCall();
                if (current != null && current.state == SipCall.State.CONNECTED) {
                    txtDuration.setText(formatDuration(current.durationSeconds()));
                }
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(durationRunnable);
    }

    private void stopDurationUpdates() {
        if (durationRunnable != null) {
            handler.removeCallbacks(durationRunnable);
            durationRunnable = null;
        }
    }

    private void startQualityUpdates() {
        // Not restarted when already running, so repeated connected refreshes leave a single
        // two-second loop.
        if (qualityRunnable != null) return;
        qualityRunnable = new Runnable() {
            @Override
            public void run() {
                updateQualityUi();
                handler.postDelayed(this, 2000);
            }
        };
        handler.post(qualityRunnable);
    }

    private void stopQualityUpdates() {
        if (qualityRunnable != null) {
            handler.removeCallbacks(qualityRunnable);
            qualityRunnable = null;
        }
    }

    private void updateQualityUi() {
        // Builds a fresh CallQuality from the RTP stats on each tick; missing stats read as zero
        // loss and jitter, and a missing local codec is shown as PCMU.
        SipCall current = sipClient.getActiveCall();
        if (current == null || current.state != SipCall.State.CONNECTED
                || current.audio == null) {
            return;
        }
        RtpStream.Stats stats = current.audio.getStats();
        float loss = (stats == null) ? 0f : stats.packetLossPercent;
        float jitter = (stats == null) ? 0f : stats.jitterMs;
        CodecType codec = (current.localCodec == null) ? CodecType.PCMU : current.localCodec;

        CallQuality quality = new CallQuality();
        // The bitrate is divided by 1000 with integer division, e.g. 64000 becomes 64.
        quality.update(5, loss, jitter, 0, codec.displayName, codec.bitrate / 1000);
        int bars = quality.getQualityLevel();
        qualityIndicator.setQualityLevel(bars);
        codecInfoView.setCodecInfo(codec.displayName, codec.bitrate / 1000, loss, jitter);
        txtQualityDesc.setText("Call Quality: " + quality.getQualityDescription());

        // Finish the greeting progress indicator once playback has ended.
        if (greetingPlaying && current.audio != null && !current.audio.isGreetingPlaying()) {
            finishGreetingProgress();
        }
    }

    private String formatDuration(long totalSeconds) {
        // Splits seconds into zero-padded hours, minutes and seconds, e.g. 3725 gives 01:02:05;
        // hours above 99 just widen the first field.
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    private static String textOf(TextView v) {
        // Null views and null text both read as an empty string; other text is trimmed.
        return (v == null || v.getText() == null) ? "" : v.getText().toString().trim();
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_RECORD_AUDIO) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (autoAnswerPending) {
                autoAnswerPending = false;
                maybeAutoAnswer();
            } else {
                onAnswer();
            }
        } else {
            autoAnswerPending = false;
            Toast.makeText(this, "Microphone permission is required for calls",
                    Toast.LENGTH_LONG).show();
        }
    }

    private byte[] readGreetingBytes(String pathOrUri) {
        // Strings containing :// are opened through the content resolver; anything else is a plain
        // file path that must exist. The whole file is buffered in memory in 8 KB chunks, and any
        // exception yields null, which toggleGreeting reports as unreadable.
        if (pathOrUri == null || pathOrUri.isEmpty()) return null;
        java.io.InputStream in = null;
        try {
            if (pathOrUri.contains("://")) {
                in = getContentResolver().openInputStream(Uri.parse(pathOrUri));
            } else {
                java.io.File f = new java.io.File(pathOrUri);
                if (f.exists()) in = new java.io.FileInputStream(f);
            }
            if (in == null) return null;
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int readLen;
            while ((readLen = in.read(buf)) > 0) bos.write(buf, 0, readLen);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Close errors are swallowed so they cannot replace the data or null already being
            // returned.
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
    }
}
