package com.alrivia.remoteagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrivia.remoteagent.profile.AgentProfile;
import com.alrivia.remoteagent.service.SipService;
import com.alrivia.remoteagent.ui.CallActivity;
import com.alrivia.remoteagent.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import callcentre.CallCentreServer;

/**
 * Runs the app here, under Robolectric, its host: the stand-in call centre from stubs/ (its
 * commands read from standard input), then the app as Android starts it (AgentApp from the
 * manifest, the launcher activity, SipService as MainActivity starts it, the call screen as the
 * service opens it), printing what the main screen, the call screen and the status notification
 * show as they change. Started by the README's run command; its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("run.port", 5060);
        long seconds = Long.getLong("run.seconds", 300);
        String user = System.getProperty("run.user", Harness.USER);
        String password = System.getProperty("run.password", Harness.PASSWORD);
        Thread callCentre = new Thread(() -> CallCentreServer.main(new String[]{
                "--port", String.valueOf(port), "--user", user, "--password", password}), "callcentre");
        callCentre.setDaemon(true);
        callCentre.start();

        // The saved account points at the stand-in on this machine.
        AgentProfile profile = AgentProfile.get(Harness.app());
        profile.setSipUser(user);
        profile.setSipPassword(password);
        profile.setSipDomain("127.0.0.1:" + port);

        Intent launch = Harness.app().getPackageManager()
                .getLaunchIntentForPackage(Harness.app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ServiceController<SipService> service = null;
        ActivityController<CallActivity> call = null;
        NotificationManager nm = Harness.app().getSystemService(NotificationManager.class);
        String shown = "";
        int startId = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end && callCentre.isAlive() && !main.isFinishing()) {
            ShadowApplication shadowApp = shadowOf(Harness.app());
            for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(SipService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
            }
            if (shadowApp.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
                if (!CallActivity.class.getName().equals(i.getComponent().getClassName())) {
                    System.out.println("[app] opens " + i.getComponent().getShortClassName());
                } else if (call == null || call.get().isFinishing()) {
                    call = Robolectric.buildActivity(CallActivity.class, i).setup();
                } else {
                    call.newIntent(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Notification status = shadowOf(nm).getNotification(1);
            String now = "[main] " + text(main, R.id.txtSipAccount) + " | " + text(main, R.id.txtAccountStatus)
                    + " | agent " + text(main, R.id.txtUserStatus)
                    + "\n[notification] " + (status == null ? "-" : status.extras.getString(Notification.EXTRA_TEXT))
                    + (call == null ? "" : "\n[call] " + text(call.get(), R.id.txtCallStatus) + " "
                    + text(call.get(), R.id.txtDuration) + " | " + text(call.get(), R.id.etFirst) + " "
                    + text(call.get(), R.id.etLast) + " " + text(call.get(), R.id.etPhone));
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(100);
        }
        // As when Android stops the app's service: offline status and unregister.
        if (service != null) service.destroy();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
