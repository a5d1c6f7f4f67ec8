/*
 * Robolectric tests for a configured PreAuth. They cover unlocking by password, PIN and pattern,
 * and photographing after wrong attempts. They also cover closing by dismiss or back, the settings
 * round trip through MainActivity, the ad path, and password recovery over HTTP. configure writes
 * a full configuration straight into the preferences, so each test starts past the first-run menu.
 */
package com.cyvenia.applockagent;

import static com.cyvenia.applockagent.FirstRunTest.drawPattern;
import static com.cyvenia.applockagent.FirstRunTest.launch;
import static com.cyvenia.applockagent.FirstRunTest.popup;
import static com.cyvenia.applockagent.FirstRunTest.prefs;
import static com.cyvenia.applockagent.FirstRunTest.string;
import static com.cyvenia.applockagent.FirstRunTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.Settings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import recovery.RecoveryServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private static final String EMAIL = "owner@example.com";

    private static void configure(String lockType) {
        // A password and a PIN are both stored whatever the type, so only lockType decides which
        // one the lock screen checks.
        prefs().edit().putBoolean(Utils.KEY_CONFIGURED, true).putString(Utils.KEY_LOCK_TYPE, lockType)
                .putString(Utils.KEY_PASSWORD, "secret").putString(Utils.KEY_PIN, "1234")
                .putString(Utils.KEY_EMAIL, EMAIL).apply();
    }

    private static void assertMainScreenOpened(PreAuth activity) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void forgetSentEmail() {
        // Utils.emailSent outlives a test in the same process, and clearing it stops a later
        // test's forgot-password tap from seeing an earlier send.
        Utils.emailSent = false;
    }

    private static void assertUnlocks(String lockType, int fieldId, int buttonId, String wrong, String right,
                                      int wrongMessage) {
        configure(lockType);
        PreAuth activity = launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.unlock).performClick();
        // A wrong entry shows the same message as a failed confirmation at setup and leaves the
        // lock screen open.
        submit(fieldId, buttonId, wrong);
        assertEquals(string(wrongMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.unlock).performClick();
        submit(fieldId, buttonId, right);
        assertMainScreenOpened(activity);
    }

    @Test
    public void rightPasswordOpensMainScreenWrongOneIsRefused() {
        assertUnlocks("password", R.id.enter_password, R.id.submit_password, "wrong", "secret",
                R.string.no_confirm_password);
    }

    @Test
    public void rightPinOpensMainScreenWrongOneIsRefused() {
        assertUnlocks("pin", R.id.enter_pin, R.id.submit_pin, "4321", "1234", R.string.no_confirm_pin);
    }

    @Test
    public void patternUnlocksWrongOneCountsBackClosesLockScreen() {
        // The pattern stub compares against this key in its own preferences, so "159", the
        // diagonal, becomes the right pattern.
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(Settings.KEY_PATTERN, "159").apply();
        // With pictures switched on, the third wrong pattern starts TakePic.
        prefs().edit().putBoolean(Utils.KEY_TAKE_PIC, true).apply();
        configure("pattern");
        PreAuth activity = launch(Intent.ACTION_MAIN);
        // "357" is the other diagonal and never matches.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.unlock).performClick();
            drawPattern(activity, LockPatternActivity.ACTION_COMPARE_PATTERN, "357");
        }
        assertEquals(TakePic.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.unlock).performClick();
        drawPattern(activity, LockPatternActivity.ACTION_COMPARE_PATTERN, "159");
        assertMainScreenOpened(activity);

        PreAuth other = launch(Intent.ACTION_MAIN);
        other.findViewById(R.id.unlock).performClick();
        // Back on the pattern screen returns RESULT_CANCELED with no data, and PreAuth finishes as
        // well.
        Intent started = shadowOf(other).getNextStartedActivityForResult().intent;
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, started).setup().get();
        screen.onBackPressed();
        shadowOf(other).receiveResult(started, shadowOf(screen).getResultCode(), null);
        assertTrue(other.isFinishing());
    }

    @Test
    public void everyThirdWrongAttemptPhotographsTheIntruderWhenSwitchedOn() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A fresh CameraInfo faces back, so camera 0 is back-facing and camera 1 front-facing, and
        // TakePic should pick 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        configure("pin");
        PreAuth activity = launch(Intent.ACTION_MAIN);
        for (int i = 1; i <= 3; i++) {
            activity.findViewById(R.id.unlock).performClick();
            submit(R.id.enter_pin, R.id.submit_pin, "0000");
        }
        // With take_pic at its default false, three wrong PINs start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) mainScreen().findViewById(R.id.take_pic_check)).setChecked(true);
        // The box ticked on the settings screen wrote take_pic through its listener, and this new
        // lock screen reads it.
        activity = launch(Intent.ACTION_MAIN);
        for (int i = 1; i <= 3; i++) {
            activity.findViewById(R.id.unlock).performClick();
            submit(R.id.enter_pin, R.id.submit_pin, "0000");
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Only the third wrong PIN starts TakePic; the first and second start nothing.
            assertEquals(i == 3, started != null);
            if (started != null) {
                assertEquals(TakePic.class.getName(), started.getComponent().getClassName());
                // By the end of setup, the picture callback has run, the activity is finishing,
                // and a .jpg is in its files directory.
                TakePic takePic = Robolectric.buildActivity(TakePic.class, started).setup().get();
                assertEquals(1, ShadowCamera.getLastOpenedCameraId());
                assertTrue(takePic.isFinishing());
                File[] photos = takePic.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"));
                // Exactly one file, because the first round took no photo.
                assertEquals(1, photos.length);
            }
        }
    }

    @Test
    public void dismissAndBackCloseTheLockScreen() {
        configure("password");
        PreAuth activity = launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.dismiss).performClick();
        assertTrue(activity.isFinishing());

        activity = launch(Intent.ACTION_MAIN);
        activity.findViewById(R.id.unlock).performClick();
        // Back first closes the shown unlock popup and also finishes the activity.
        assertTrue(activity.popup.isShowing());
        activity.onBackPressed();
        assertFalse(activity.popup.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policeTapeShowsUntilSwitchedOffOnMainScreen() {
        configure("password");
        assertEquals(View.VISIBLE, launch(Intent.ACTION_MAIN).findViewById(R.id.police_tape).getVisibility());
        ((CheckBox) mainScreen().findViewById(R.id.police_tape_check)).setChecked(false);
        // Unticking the box on MainActivity hides the tape from the next launch on; before that it
        // showed, as DEFAULT_POLICE_TAPE is true.
        assertEquals(View.GONE, launch(Intent.ACTION_MAIN).findViewById(R.id.police_tape).getVisibility());
    }

    @Test
    public void mainScreenShowsTheSavedSettings() {
        // Both values are the opposite of their defaults, so the boxes can show them only by
        // reading the preferences.
        prefs().edit().putBoolean(Utils.KEY_POLICE_TAPE, false).putBoolean(Utils.KEY_TAKE_PIC, true).apply();
        MainActivity main = mainScreen();
        assertFalse(((CheckBox) main.findViewById(R.id.police_tape_check)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.take_pic_check)).isChecked());
    }

    @Test
    public void viewActionStartsAdsAndShowsTheStickee() {
        configure("password");
        // The ACTION_VIEW path is checked through logs: the MobileCore stub only logs showStickee,
        // and any StartAppSDK log shows that SDK ran.
        launch(Intent.ACTION_VIEW);
        assertTrue(ShadowLog.getLogsForTag("MobileCore").stream()
                .anyMatch(log -> log.msg.startsWith("showStickee")));
        assertFalse(ShadowLog.getLogsForTag("StartAppSDK").isEmpty());
    }

    private static void forgotPassword(Activity activity) throws InterruptedException {
        // Confirms with the popup's button1, then waits up to 200 × 25 ms = 5 s for the latest
        // dialog to close. The main looper is idled each time so the request's result is handled.
        activity.findViewById(R.id.forgot_password).performClick();
        popup().findViewById(R.id.button1).performClick();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void forgottenPasswordIsReplacedByOneSentToTheEmail() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // Port 0 lets the system pick a free port, and the test reads the sent mail back from
        // outbox.
        HttpServer server = RecoveryServer.start(0, outbox);
        // This preference overrides PreAuth's default recovery URL and points the request at the
        // local server.
        prefs().edit().putString(Utils.KEY_RECOVERY_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/").apply();
        configure("pin");
        ActivityController<PreAuth> controller = Robolectric.buildActivity(PreAuth.class).setup().visible();
        try {
            forgotPassword(controller.get());
        } finally {
            // Stopped in finally so the port is freed even when the wait throws.
            server.stop(0);
        }
        String mail = new String(Files.readAllBytes(outbox.toPath()));
        String newPassword = prefs().getString(Utils.KEY_PASSWORD, null);
        // The mail must carry the stored address and the password that was saved, and saving it
        // switched the lock type to password.
        assertTrue(mail, mail.contains("To: " + EMAIL + "\nYour new password is " + newPassword + "\n"));
        assertEquals("password", prefs().getString(Utils.KEY_LOCK_TYPE, null));

        // The new password now unlocks, and with emailSent set, forgot-password only shows
        // email_sent_wait.
        PreAuth restarted = controller.get();
        restarted.findViewById(R.id.unlock).performClick();
        submit(R.id.enter_password, R.id.submit_password, newPassword);
        assertMainScreenOpened(restarted);
        restarted.findViewById(R.id.forgot_password).performClick();
        assertEquals(string(R.string.email_sent_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredRecoveryChangesNothing() throws Exception {
        int freePort;
        // The socket is closed before the request is made, so nothing listens on that port and the
        // request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        prefs().edit().putString(Utils.KEY_RECOVERY_URL, "http://127.0.0.1:" + freePort + "/").apply();
        configure("pin");
        forgotPassword(launch(Intent.ACTION_MAIN));
        // A failed request keeps the PIN lock and the old password, and leaves emailSent false.
        assertEquals("pin", prefs().getString(Utils.KEY_LOCK_TYPE, null));
        assertEquals("secret", prefs().getString(Utils.KEY_PASSWORD, null));
        assertFalse(Utils.emailSent);
    }
}
