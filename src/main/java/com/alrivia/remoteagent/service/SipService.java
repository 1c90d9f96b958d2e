/*
 * Foreground service that keeps the shared SIP client running and turns its callbacks into
 * notifications, a repeating ring tone and launches of CallActivity. onCreate enters the
 * foreground with a status notification, takes a partial wake lock, registers as the client's
 * listener and then starts the client. Registration and call-state callbacks rewrite the status
 * notification and post or cancel a separate incoming-call notification, whose Answer and Decline
 * buttons send intents back to onStartCommand. Incoming SIP messages are either status queries,
 * answered with a status code, or contacts that are queued and shown as a distributed call.
 * onDestroy undoes what onCreate set up.
 */
package com.alrivia.remoteagent.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.call.PhoneList;
import com.alrivia.remoteagent.command.AgentCommandQueue;
import com.alrivia.remoteagent.command.CommandParser;
import com.alrivia.remoteagent.model.ContactInfo;
import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.sip.SipCall;
import com.alrivia.remoteagent.sip.SipClient;
import com.alrivia.remoteagent.ui.CallActivity;
import com.alrivia.remoteagent.ui.MainActivity;

public class SipService extends Service implements SipClient.Listener {
    private static final String TAG = "SipService";

    private static final String CHANNEL_STATUS = "agent_status";
    /**
     * Android ignores later changes to an existing channel's sound and vibration, so those
     * settings apply only to the channel created with this id.
     */
    private static final String CHANNEL_CALLS  = "incoming_calls_v2";
    /**
     * The foreground notification and every status update share this id, so each update replaces
     * the foreground notification in place.
     */
    private static final int NOTIF_ID_STATUS = 1;
    private static final int NOTIF_ID_CALL   = 2;

    /**
     * These actions reach onStartCommand through the PendingIntents built by servicePendingIntent
     * for the notification buttons.
     */
    public static final String ACTION_ANSWER = "com.alrivia.remoteagent.ACTION_ANSWER";
    public static final String ACTION_HANGUP = "com.alrivia.remoteagent.ACTION_HANGUP";

    private ToneGenerator toneGenerator;
    /**
     * Non-null only while the ring loop is scheduled; startRingtone checks it so that one loop
     * runs at a time.
     */
    private Runnable ringRunnable;
    /**
     * Bound to the main looper, so ring ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    private AgentProfile profile;
    private SipClient sipClient;

    public static void start(Context c) {
        try {
            // Any exception from starting the service is swallowed, so the caller gets no sign of
            // failure.
            ContextCompat.startForegroundService(c, new Intent(c, SipService.class));
        } catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, SipService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        profile = AgentProfile.get(this);
        sipClient = SipClient.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createChannels();
        // startForegroundService requires the service to call startForeground soon after creation,
        // so this happens before the client starts.
        startForegroundInternal("Connecting ...");
        acquireWakeLock();
        // The listener is added before start() so that callbacks raised while the client starts
        // are delivered here.
        sipClient.addListener(this);
        sipClient.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_ANSWER:
                    // The call is answered only when RECORD_AUDIO is granted; CallActivity opens
                    // either way, with auto-answer set, and gets the active call's remote user or
                    // "" when there is no call.
                    if (hasRecordPermission()) sipClient.answerActive();
                    launchCallActivity(null, sipClient.getActiveCall() == null ? "" : sipClient.getActiveCall().remoteUser, true);
                    break;
                case ACTION_HANGUP:
                    // Decline also stops the local ring tone and removes the call notification
                    // here instead of waiting for the disconnected callback.
                    sipClient.hangupActive();
                    stopRingtone();
                    if (notificationManager != null) notificationManager.cancel(NOTIF_ID_CALL);
                    break;
            }
        }
        // Runs on every start, including the null-intent restart that START_STICKY can trigger,
        // and refreshes the foreground notification with the current text.
        startForegroundInternal(currentStatusText());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        stopRingtone();
        releaseWakeLock();
        if (sipClient != null) {
            // The offline status is sent while the listener and client are still active, before
            // they are removed and stopped.
            sipClient.sendOfflineStatus();
            sipClient.removeListener(this);
            sipClient.stop();
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIF_ID_STATUS);
            notificationManager.cancel(NOTIF_ID_CALL);
        }
        super.onDestroy();
    }

    @Override
    public void onRegistrationState(boolean registered, String statusText) {
        SipCall current = sipClient == null ? null : sipClient.getActiveCall();
        // While a call is live, the call text from currentStatusText() wins over the registration
        // text, so a re-registration does not hide "In Call".
        if (current == null || current.state == SipCall.State.DISCONNECTED) {
            updateStatusNotification(statusText);
        } else {
            updateStatusNotification(currentStatusText());
        }
    }

    @Override
    public void onIncomingCall(SipCall call) {
        // The queue head is only peeked, not removed; when it is empty the caller is looked up by
        // number, and the contact may still be null, in which case the notification uses the
        // number.
        ContactInfo incoming = AgentCommandQueue.get().peek();
        if (incoming == null) incoming = PhoneList.get().findByPhone(call.remoteUser);
        showIncomingCallNotification(incoming, call.remoteUser);
        boolean autoAnswer = profile.isAutoAnswer();
        // The service does not answer on its own here; the auto-answer flag is only passed to
        // CallActivity.
        launchCallActivity(incoming, call.remoteUser, autoAnswer);
        startRingtone();
    }

    @Override
    public void onCallStateChanged(SipCall call, String state, String reason) {
        if (call == null) return;
        // Only CONNECTED and DISCONNECTED change anything; other states leave the ring tone and
        // notifications as they are.
        if (call.state == SipCall.State.CONNECTED) {
            stopRingtone();
            // The wake lock is not reference counted, so acquiring it again for each connected
            // call still needs only one release.
            acquireWakeLock();
            String t = call.remoteUser.isEmpty() ? "unknown" : call.remoteUser;
            updateStatusNotification("In Call - " + t);
            if (notificationManager != null) notificationManager.cancel(NOTIF_ID_CALL);
        } else if (call.state == SipCall.State.DISCONNECTED) {
            stopRingtone();
            if (notificationManager != null) notificationManager.cancel(NOTIF_ID_CALL);
            updateStatusNotification(currentStatusText());
        }
    }

    @Override
    public void onMessageReceived(String fromUser, String body) {
        CommandParser.ParsedCommand cmd = CommandParser.parse(fromUser, body);
        // Type 1 is a status query
        if (cmd.type == CommandParser.TYPE_STATUS_QUERY) {
            SipCall current = sipClient.getActiveCall();
            int target;
            // Example: with a live call the reply is 2 whatever was saved; with no call a saved 1
            // or 2 is sent as is, and anything else, including the default 0, becomes 1.
            if (current != null && current.state != SipCall.State.DISCONNECTED) {
                target = 2;
            } else {
                int persisted = profile.getUserStatus();
                target = (persisted == 1 || persisted == 2) ? persisted : 1;
            }
            SipClient.getInstance(this).sendStatus(target);
            return;
        }
        // A message that is neither a status query nor carries a contact is dropped.
        if (cmd.contact == null) return;
        // Adding to the phone list lets a later onIncomingCall find this contact by number, and
        // queuing it makes it the entry that onIncomingCall peeks.
        PhoneList.get().add(cmd.contact);
        AgentCommandQueue.get().add(cmd.contact);
        // The distributed notification expires after 60 seconds, and CallActivity opens without
        // auto-answer.
        showIncomingCallNotification(cmd.contact, cmd.contact.phone, true);
        launchCallActivity(cmd.contact, cmd.contact.phone, false);
        updateStatusNotification("Call distributing: " + cmd.contact.displayName());
    }

    private void createChannels() {
        if (notificationManager == null) return;
        // The status channel is low importance and shows no badge, while the call channel below is
        // high importance so it can raise heads-up and full-screen alerts.
        NotificationChannel status = new NotificationChannel(CHANNEL_STATUS, getString(R.string.notif_channel_status), NotificationManager.IMPORTANCE_LOW);
        status.setShowBadge(false);
        notificationManager.createNotificationChannel(status);
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, getString(R.string.notif_channel_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(null, null); // silent channel; ringing comes from startRingtone()
        calls.enableVibration(true);
        calls.setVibrationPattern(new long[]{0, 600, 400, 600});
        calls.setShowBadge(true);
        calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(calls);
        // Removes the channel with id "incoming_calls", leaving only the two channels created
        // above.
        notificationManager.deleteNotificationChannel("incoming_calls");
    }

    private android.app.PendingIntent mainPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP makes an existing MainActivity at the top of its task receive the intent
        // instead of a new copy being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return android.app.PendingIntent.getActivity(this, 0, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    private android.app.PendingIntent callPendingIntent(ContactInfo contact, String caller, boolean autoAnswer) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extras use the same keys as launchCallActivity, so a notification tap and a direct
        // launch hand CallActivity the same data.
        if (contact != null) intent.putExtra("extra_contact", contact);
        intent.putExtra("extra_caller", caller == null ? "" : caller);
        intent.putExtra("extra_auto_answer", autoAnswer);
        // Its own request code for each autoAnswer value, so the content and full-screen intents
        // don't update one PendingIntent into the other.
        return android.app.PendingIntent.getActivity(this, autoAnswer ? 2 : 1, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    private android.app.PendingIntent servicePendingIntent(String action) {
        Intent intent = new Intent(this, SipService.class);
        intent.setAction(action);
        // The action's hash gives Answer and Decline separate request codes, so each button keeps
        // its own PendingIntent.
        return android.app.PendingIntent.getService(this, action.hashCode(), intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildStatusNotification(String text) {
        // setOnlyAlertOnce keeps the frequent text updates on this ongoing notification from
        // alerting the user again.
        return new NotificationCompat.Builder(this, CHANNEL_STATUS)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(mainPendingIntent())
                .build();
    }

    private void startForegroundInternal(String text) {
        Notification notif = buildStatusNotification(text);
        try {
            // The microphone type is added on API 30 and later, and the phone-call type on API 34
            // and later; the three-argument startForeground exists only from API 29.
            int type = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (Build.VERSION.SDK_INT >= 34)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type != 0)
                startForeground(NOTIF_ID_STATUS, notif, type);
            else
                startForeground(NOTIF_ID_STATUS, notif);
        } catch (Exception e) {
            // If the typed call throws, it is retried with the phone-call type alone on API 34 and
            // later, or with no type before that; a second failure is swallowed.
            try {
                if (Build.VERSION.SDK_INT >= 34)
                    startForeground(NOTIF_ID_STATUS, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                else
                    startForeground(NOTIF_ID_STATUS, notif);
            } catch (Exception ignored) {}
        }
    }

    private void updateStatusNotification(String text) {
        if (notificationManager == null) return;
        // Posting under the foreground id replaces the foreground notification's text rather than
        // adding a second one.
        notificationManager.notify(NOTIF_ID_STATUS, buildStatusNotification(text));
    }

    private String currentStatusText() {
        // Call state takes precedence over registration: a connected call gives "In Call -
        // <user>", an incoming call "Incoming call", any other live state "Ringing ...", and only
        // without a live call does registration decide between Busy, Online and "Connecting ...".
        SipCall current = sipClient == null ? null : sipClient.getActiveCall();
        if (current != null && current.state != SipCall.State.DISCONNECTED) {
            if (current.state == SipCall.State.CONNECTED) {
                String t = current.remoteUser.isEmpty() ? "unknown" : current.remoteUser;
                return "In Call - " + t;
            }
            if (current.state == SipCall.State.INCOMING) return "Incoming call";
            return "Ringing ...";
        }
        if (sipClient != null && sipClient.isRegistered()) {
            return profile.getUserStatus() == 2 ? "Busy" : "Online";
        }
        return "Connecting ...";
    }

    // Single method used both for immediate and distributed call notifications
    private void showIncomingCallNotification(ContactInfo contact, String callerNumber) {
        // Calls from the SIP incoming-call path come here and get a notification that never times
        // out.
        showIncomingCallNotification(contact, callerNumber, false);
    }

    private void showIncomingCallNotification(ContactInfo contact, String callerNumber, boolean autoDistribute) {
        if (notificationManager == null) return;
        // Example: with no contact and caller "1001" the title reads "Incoming call: 1001"; with
        // no contact and no number it reads "Incoming call: Unknown caller".
        String name = contact != null && !contact.displayName().isEmpty()
                ? contact.displayName()
                : (callerNumber != null && !callerNumber.isEmpty() ? callerNumber : "Unknown caller");
        // The contact's own number is preferred over the SIP caller, so a distributed call shows
        // the number from the command.
        String phone = contact != null && !contact.phone.isEmpty() ? contact.phone : callerNumber;
        // The tap intent opens CallActivity without auto-answer and the full-screen intent opens
        // it with auto-answer; their request codes differ, so neither overwrites the other.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("Incoming call: " + name)
                .setContentText(phone == null ? "" : phone)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(callPendingIntent(contact, callerNumber, false))
                .setFullScreenIntent(callPendingIntent(contact, callerNumber, true), true)
                .addAction(0, "Answer", servicePendingIntent(ACTION_ANSWER))
                .addAction(0, "Decline", servicePendingIntent(ACTION_HANGUP));
        // A SIP call's notification stays until a call-state change or Decline cancels it.
        if (autoDistribute) builder.setTimeoutAfter(60000L);

        // Warn when POST_NOTIFICATIONS is not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted; incoming-call reminder will not be visible");
        }

        Log.i(TAG, "Post incoming call notification: " + name + " / " + phone + " (distribution=" + autoDistribute + ")");
        // All incoming-call notifications share one id, so a new call replaces the previous
        // notification.
        notificationManager.notify(NOTIF_ID_CALL, builder.build());
    }

    // Repeating ringtone timer
    private void startRingtone() {
        // With ringing disabled no loop starts at all; a loop that is already running is left
        // alone.
        if (!profile.isRingtoneEnabled() || ringRunnable != null) return;
        if (toneGenerator == null) {
            // Volume is 80 on ToneGenerator's 0 to 100 scale; if creation fails the loop still
            // runs but makes no sound.
            try { toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 80); }
            catch (Exception e) { toneGenerator = null; }
        }
        ringRunnable = new Runnable() {
            @Override public void run() {
                if (toneGenerator != null) {
                    try { toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 900); } catch (Exception ignored) { }
                }
                // Each tick plays a 900 ms beep and schedules the next one 2200 ms later, giving
                // 1300 ms of silence between beeps.
                handler.postDelayed(this, 2200);
            }
        };
        handler.post(ringRunnable);
    }

    private void stopRingtone() {
        // Clearing ringRunnable lets startRingtone begin again, and the released ToneGenerator is
        // recreated on the next ring.
        if (ringRunnable != null) { handler.removeCallbacks(ringRunnable); ringRunnable = null; }
        if (toneGenerator != null) {
            try { toneGenerator.stopTone(); toneGenerator.release(); } catch (Exception ignored) { }
            toneGenerator = null;
        }
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RemoteAgent:sip");
                    // Not reference counted, so repeated acquire() calls hold the lock once and
                    // one release() frees it.
                    wakeLock.setReferenceCounted(false);
                }
            }
            // acquire() without a timeout holds the lock until releaseWakeLock, which only
            // onDestroy calls.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
        } catch (Exception ignored) { }
    }

    private void releaseWakeLock() {
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) { }
    }

    private boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void launchCallActivity(ContactInfo contact, String callerNumber, boolean autoAnswer) {
        try {
            Intent intent = new Intent(this, CallActivity.class);
            // NEW_TASK is required when starting an activity from a Service context; any exception
            // from startActivity is ignored, leaving the notification as the only cue.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (contact != null) intent.putExtra("extra_contact", contact);
            intent.putExtra("extra_caller", callerNumber == null ? "" : callerNumber);
            intent.putExtra("extra_auto_answer", autoAnswer);
            startActivity(intent);
        } catch (Exception ignored) { }
    }
}
