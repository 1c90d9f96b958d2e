/*
 * Launches MainActivity with the package's launcher intent against a local CallCentreServer, waits
 * until the account shows Online, then checks what the screen shows and the agent-status MESSAGE
 * bodies the server receives. It also covers the Busy button and the Exit path. Setup must run in
 * order: server, saved account, activity, service, and then the wait for Online.
 */
package com.alrivia.remoteagent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.alrivia.remoteagent.AgentApp;
import com.alrivia.remoteagent.Harness;
import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import callcentre.CallCentreServer;

/** The start: launcher intent, main screen, SipService, agent status and Exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CallCentreServer server;
    private MainActivity main;
    /**
     * Kept so the Exit test can destroy the service itself; Robolectric only records a stop
     * request and does not destroy the service.
     */
    private ServiceController<SipService> service;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        server = Harness.server(0);
        // The account is built from the running server's address, so the server has to exist
        // before this call.
        Harness.saveAccount(server, Harness.PASSWORD);
        // This is the same intent a launcher would send.
        Intent launch = Harness.app().getPackageManager()
                .getLaunchIntentForPackage(Harness.app().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Robolectric records a startService call but does not run the service; the returned
        // controller drives SipService from here on.
        service = Harness.startRequestedService();
        // Each test starts only after the status text reads Online, and setup fails after 5 s if
        // it never does.
        assertTrue(Harness.await(() -> text(R.id.txtAccountStatus).equals("Online"), 5000));
    }

    @After
    public void tearDown() {
        Harness.reset();
        // Closes the server after the reset.
        server.close();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startsFromTheLauncherAndComesOnline() {
        assertTrue(Harness.app() instanceof AgentApp);
        // The port is whatever the server bound, since it was started with port 0.
        assertEquals("1001@127.0.0.1:" + server.port(), text(R.id.txtSipAccount));
        assertEquals("Available", text(R.id.txtUserStatus));
        // Available is reported to the server as AGENTSTS=1.
        assertEquals("AGENTSTS=1", server.awaitMessage("AGENTSTS=", 3000));
        // The status notification (id 1) follows the registration.
        NotificationManager nm = Harness.app().getSystemService(NotificationManager.class);
        // If no notification with id 1 was posted, this line fails with a NullPointerException
        // instead of an assertion message.
        assertEquals("Online", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void busySendsAgentStatusTwo() {
        // Busy is reported as AGENTSTS=2 and also updates the status text.
        main.findViewById(R.id.btnBusy).performClick();
        assertEquals("AGENTSTS=2", server.awaitMessage("AGENTSTS=2", 3000));
        assertEquals("Busy", text(R.id.txtUserStatus));
    }

    @Test
    public void exitStopsTheServiceWhichGoesOfflineAndUnregisters() {
        // Exit only requests a stop, so the next line checks that SipService was the service whose
        // stop was requested.
        main.findViewById(R.id.btnExit).performClick();
        assertEquals(SipService.class.getName(),
                shadowOf(Harness.app()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service runs its teardown, which is expected to send AGENTSTS=0 and
        // unregister.
        service.destroy();
        assertEquals("AGENTSTS=0", server.awaitMessage("AGENTSTS=0", 3000));
        assertTrue(server.awaitRegistered(false, 3000));
        // Exit also finishes the activity.
        assertTrue(main.isFinishing());
    }
}
