/*
 * Drives the plug-in through the Cordova host under Robolectric for the jobs that need only
 * Android services: initialize, enabling and disabling the ENABLED flag kept in Prefs, the
 * permission checks and requests, StarterService's start result and ViewUtils.move. Every test
 * gets a fresh host on which start has already run initialize, so one service stop and one start
 * are already queued in the application shadow when the test body begins. Overlay permission is
 * set through ShadowSettings and write-settings permission through the AppOpsManager shadow.
 * Answers are read back as the "S" or "F" page messages matched by the callback id that exec
 * returned.
 */
package com.ralbebex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.LinearLayout;
import com.ralbebex.host.CordovaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/** The plug-in's start and the jobs that need no device. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Callback ids count up per host from BLE1, which the initialize in start always takes.
     */
    private CordovaHost host;
    /**
     * Records started and stopped service intents in order; each getNext call pops one and returns
     * null when none is left.
     */
    private ShadowApplication app;

    @Before
    public void start() throws Exception {
        host = CordovaHost.start();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Runs before every test, so its StarterService stop and start stay queued until a test
        // reads or clears them.
        host.exec("initialize", "[]");
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's own uid and package; MODE_ERRORED is the
     * refused case that checkPermissionReportsBothFlags expects to read as false.
     */
    private void allowWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * A new Prefs opens the same named preferences file that the plug-in writes, so it sees the
     * plug-in's last applied value; a missing key reads as false.
     */
    private boolean enabledFlag() {
        return new Prefs(RuntimeEnvironment.getApplication()).getBool(Prefs.KEYS.ENABLED.toString());
    }

    @Test
    public void initializeAnswersAndStartsTheService() {
        // Only the status, the id and the start of the payload are matched.
        assertTrue(host.result("BLE1").startsWith("S01 BLE1 sOK"));
        // Initialize stops StarterService and then starts it, and both are read in queue order.
        assertEquals(StarterService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(StarterService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void enableMobMobWithBothPermissionsStoresTheFlagAndRestartsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        allowWriteSettings(true);
        // The notification is posted on the activity's manager, and the size check below expects
        // enable-mob-mob to have removed it.
        NotificationManager notifications = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        // Drops initialize's start so the next started service read below comes from
        // enable-mob-mob.
        app.clearStartedServices();
        String id = host.exec("perform", "[{\"action\":\"enable-mob-mob\"}]");
        assertTrue(host.result(id).startsWith("S01 " + id + " "));
        assertTrue(enabledFlag());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(StarterService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void enableMobMobWithoutOverlayFailsClearsTheFlagAndStopsTheService() {
        // The flag is set first so that the failure path can be shown to clear it.
        new Prefs(host.activity).setBool(Prefs.KEYS.ENABLED.toString(), true);
        ShadowSettings.setCanDrawOverlays(false);
        allowWriteSettings(true);
        app.clearStartedServices();
        // Called only to pop the one stop that initialize queued, so the stop read at the end
        // belongs to enable-mob-mob.
        app.getNextStoppedService();
        String id = host.exec("perform", "[{\"action\":\"enable-mob-mob\"}]");
        // The whole message is fixed here: F09, the id and a payload of just "s".
        assertEquals("F09 " + id + " s", host.result(id));
        assertFalse(enabledFlag());
        // A failed enable queues no start, only a stop.
        assertEquals(null, app.getNextStartedService());
        assertEquals(StarterService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void disableMobMobClearsTheFlag() {
        // Starts from a set flag so that the clearing can be seen.
        new Prefs(host.activity).setBool(Prefs.KEYS.ENABLED.toString(), true);
        String id = host.exec("perform", "[{\"action\":\"disable-mob-mob\"}]");
        assertTrue(host.result(id).startsWith("S01 " + id + " "));
        assertFalse(enabledFlag());
    }

    @Test
    public void checkPermissionReportsBothFlags() {
        ShadowSettings.setCanDrawOverlays(true);
        // The two permissions are given opposite values, so a swapped pair of flags in the answer
        // would fail.
        allowWriteSettings(false);
        String id = host.exec("perform", "[{\"action\":\"check-permission\"}]");
        String result = host.result(id);
        // The answer is passed as the failure message so that a mismatch shows it in full.
        assertTrue(result, result.contains("\"overtop\":true") && result.contains("\"systemwrite\":false"));
    }

    @Test
    public void requestsOpenThisPackagesSettingsScreens() {
        // Both requests must open this app's own settings page, so the intent data is a package:
        // URI with its package name.
        String package_ = "package:" + RuntimeEnvironment.getApplication().getPackageName();
        host.exec("perform", "[{\"action\":\"request-overtop\"}]");
        // The answer to request-overtop is not checked here, only the activity it starts.
        Intent overlay = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(package_, overlay.getDataString());
        String id = host.exec("perform", "[{\"action\":\"request-systemwrite\"}]");
        Intent write = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals(package_, write.getDataString());
        // Only the second request's answer is checked.
        assertTrue(host.result(id).startsWith("S01 " + id + " "));
    }

    @Test
    public void starterServiceRunsOnlyWhileTheFlagIsSet() {
        new Prefs(host.activity).setBool(Prefs.KEYS.ENABLED.toString(), true);
        // onStartCommand is called directly on the created service rather than through the
        // controller, so its return value can be compared.
        ServiceController<StarterService> kept = Robolectric.buildService(StarterService.class).create();
        assertEquals(Service.START_STICKY, kept.get().onStartCommand(new Intent(), 0, 1));
        assertFalse(shadowOf(kept.get()).isStoppedBySelf());

        // With the flag cleared, a second instance stops itself; its return value is not checked.
        new Prefs(host.activity).setBool(Prefs.KEYS.ENABLED.toString(), false);
        ServiceController<StarterService> stopped = Robolectric.buildService(StarterService.class).create();
        stopped.get().onStartCommand(new Intent(), 0, 1);
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
    }

    @Test
    public void moveSlidesTheViewByTheBoundedRandomOffset() {
        DisplaySize size = new DisplaySize(host.activity);
        // getHeight(true) is the display's longer side, and all the bounds below are derived from
        // it.
        int longSide = size.getHeight(true);
        LinearLayout view = new LinearLayout(host.activity);
        host.activity.setContentView(view);
        // Twenty rounds because the offset is random; each round checks both axes once.
        for (int i = 0; i < 20; i++) {
            // Next: between long/1.11 and long*1.11; otherwise between long/1.3 and long*1.3.
            ViewUtils.move(host.activity, view, false, "vertical", true);
            // Runs the work that move posted to the main thread before the translation is read.
            shadowOf(Looper.getMainLooper()).idle();
            float y = view.getTranslationY();
            // For a long side of 800: ceil(800/1.11) = 721 and floor(800*1.11) = 888, so y must
            // lie between -88 and 79.
            assertTrue("y=" + y, y <= longSide - Math.ceil(longSide / 1.11) && y >= longSide - Math.floor(longSide * 1.11));
            ViewUtils.move(host.activity, view, false, "horizontal", false);
            shadowOf(Looper.getMainLooper()).idle();
            float x = view.getTranslationX();
            // For a long side of 800: ceil(800/1.3) = 616 and floor(800*1.3) = 1040, so x must lie
            // between -240 and 184.
            assertTrue("x=" + x, x <= longSide - Math.ceil(longSide / 1.3) && x >= longSide - Math.floor(longSide * 1.3));
        }
        // Held on its side, the width is the long side, the same value as the upright height.
        assertEquals(size.getWidth(false), longSide);
    }
}
