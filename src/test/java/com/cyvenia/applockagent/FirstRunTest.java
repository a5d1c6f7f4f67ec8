/*
 * Robolectric tests for PreAuth's first run. With nothing configured, a tap on the lock circle
 * opens a menu of lock types, and each type's popup or the pattern screen takes the secret twice.
 * A valid recovery email then opens MainActivity. The helpers at the top act as a user would
 * (launch, choose a menu item, type, press) and read results from the preferences, the latest
 * toast and the latest popup window. LockScreenTest reuses launch, prefs, string, popup, submit
 * and drawPattern.
 */
package com.cyvenia.applockagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * setup runs create, start and resume, and visible attaches the window so popups can show. The
     * intent's action is handed to PreAuth, and the ad test varies it.
     */
    static PreAuth launch(String action) {
        return Robolectric.buildActivity(PreAuth.class, new Intent(action)).setup().visible().get();
    }

    /**
     * Same file name and mode as MainActivity, so the tests see what PreAuth and the settings
     * screen store.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Always the most recent popup window, so a call made after a click that replaced the popup
     * sees the new one.
     */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    // Types each text into the latest popup's field, then taps its button.
    static void submit(int fieldId, int buttonId, String... texts) {
        // Each text is one submission, and popup() is looked up again each time, so a confirmation
        // goes into the popup that the first submission put up.
        for (String text : texts) {
            ((EditText) popup().findViewById(fieldId)).setText(text);
            popup().findViewById(buttonId).performClick();
        }
        // Runs the main looper's posted work, such as the next popup or a toast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Taps the lock-type menu's item with this title.
    private static void choose(int titleId) {
        // The menu popup's content view is the list itself, and each child is a TextView item.
        ViewGroup menu = (ViewGroup) popup();
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            if (item.getText().toString().equals(string(titleId))) {
                item.performClick();
                return;
            }
        }
        // Fails the test when the title is missing, instead of silently tapping nothing.
        throw new AssertionError("no menu item " + string(titleId));
    }

    @Test
    public void menuOffersPatternPasswordAndPinOnFirstFocusAndEveryTap() {
        PreAuth activity = launch(Intent.ACTION_MAIN);
        // Gaining focus alone shows the menu here, without a tap.
        activity.onWindowFocusChanged(true);
        ViewGroup menu = (ViewGroup) popup();
        assertEquals(3, menu.getChildCount());
        int[] titles = {R.string.pattern, R.string.password, R.string.pin};
        for (int i = 0; i < 3; i++) {
            TextView item = (TextView) menu.getChildAt(i);
            assertEquals(string(titles[i]), item.getText().toString());
            assertNotNull(item.getCompoundDrawables()[0]);
        }
        // A second focus gain keeps the same popup, while a tap on the circle opens a fresh menu.
        activity.onWindowFocusChanged(true);
        assertSame(menu, popup());
        activity.findViewById(R.id.lock_circle).performClick();
        assertNotSame(menu, popup());
    }

    @Test
    public void passwordTypedTwiceIsSaved() {
        launch(Intent.ACTION_MAIN).lockCircle.performClick();
        choose(R.string.password);
        // The first text is the entry and the second its confirmation.
        submit(R.id.enter_password, R.id.submit_password, "secret", "secret");
        assertEquals("password", prefs().getString(Utils.KEY_LOCK_TYPE, null));
        assertEquals("secret", prefs().getString(Utils.KEY_PASSWORD, null));
        assertTrue(prefs().getBoolean(Utils.KEY_CONFIGURED, false));
        // After the lock is saved, the next popup asks for the recovery email.
        assertNotNull(popup().findViewById(R.id.enter_email));
    }

    // Each try, its texts typed into the chosen lock's popups in turn, must end with its message.
    private static void assertRefused(int lockTitle, int fieldId, int buttonId, String[][] tries, int[] messages) {
        // One activity serves all tries, since a refused entry leaves it unconfigured; each round
        // reopens the menu from the circle.
        PreAuth activity = launch(Intent.ACTION_MAIN);
        for (int i = 0; i < tries.length; i++) {
            activity.lockCircle.performClick();
            choose(lockTitle);
            submit(fieldId, buttonId, tries[i]);
            assertEquals(string(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void passwordEmptyOrUnconfirmedIsRefused() {
        // Traced: {""} is refused at once with empty_password; {"secret",""} accepts the entry and
        // then refuses the empty confirmation with the same message; {"secret","other"} gets
        // no_confirm_password.
        assertRefused(R.string.password, R.id.enter_password, R.id.submit_password,
                new String[][] {{""}, {"secret", ""}, {"secret", "other"}},
                new int[] {R.string.empty_password, R.string.empty_password, R.string.no_confirm_password});
        assertNull(prefs().getString(Utils.KEY_PASSWORD, null));
    }

    @Test
    public void pinTypedTwiceIsSaved() {
        launch(Intent.ACTION_MAIN).lockCircle.performClick();
        choose(R.string.pin);
        submit(R.id.enter_pin, R.id.submit_pin, "1234", "1234");
        assertEquals("pin", prefs().getString(Utils.KEY_LOCK_TYPE, null));
        assertEquals("1234", prefs().getString(Utils.KEY_PIN, null));
        assertNotNull(popup().findViewById(R.id.enter_email));
    }

    @Test
    public void pinEmptyShortOrUnconfirmedIsRefused() {
        // A three-digit PIN counts as empty, both as the entry "123" and as the confirmation of
        // "1234". Only the mismatch "4321" gets no_confirm_pin.
        assertRefused(R.string.pin, R.id.enter_pin, R.id.submit_pin,
                new String[][] {{""}, {"123"}, {"1234", "123"}, {"1234", "4321"}},
                new int[] {R.string.empty_pin, R.string.empty_pin, R.string.empty_pin, R.string.no_confirm_pin});
        assertNull(prefs().getString(Utils.KEY_PIN, null));
    }

    // Draws the pattern on the pattern screen that PreAuth started, once per entry, and hands the result back.
    static void drawPattern(PreAuth activity, String action, String... patterns) {
        // PreAuth only asks for the pattern screen, so the test takes that intent and builds the
        // activity itself.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, started).setup().get();
        // The content's first child is the stub's vertical layout: status text at 0, dot rows at 1
        // to 3, Done at 4.
        ViewGroup rows = (ViewGroup) screen.findViewById(android.R.id.content);
        rows = (ViewGroup) rows.getChildAt(0);
        for (String pattern : patterns) {
            for (char dot : pattern.toCharArray()) {
                // Dots are numbered 1 to 9 row by row. For '7', n is 6, which gives row child
                // 1+6/3=3 and column 6%3=0, the first dot of the last row.
                int n = dot - '1';
                ((ViewGroup) rows.getChildAt(1 + n / 3)).getChildAt(n % 3).performClick();
            }
            rows.getChildAt(4).performClick();
        }
        // Delivers the screen's result code and intent to PreAuth as the system would when the
        // screen finishes.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void patternDrawnTwiceSetsThePatternLock() {
        PreAuth activity = launch(Intent.ACTION_MAIN);
        activity.lockCircle.performClick();
        choose(R.string.pattern);
        // Drawn twice because the create action needs a confirmation; "1478" runs down the left
        // column, then to the bottom middle.
        drawPattern(activity, LockPatternActivity.ACTION_CREATE_PATTERN, "1478", "1478");
        assertEquals("pattern", prefs().getString(Utils.KEY_LOCK_TYPE, null));
        assertTrue(prefs().getBoolean(Utils.KEY_CONFIGURED, false));
        assertNotNull(popup().findViewById(R.id.enter_email));
        // The pattern saved by the pattern screen opens the lock.
        PreAuth lock = launch(Intent.ACTION_MAIN);
        // The second launch finds the lock configured and shows the unlock button instead of the
        // menu.
        lock.findViewById(R.id.unlock).performClick();
        drawPattern(lock, LockPatternActivity.ACTION_COMPARE_PATTERN, "1478");
        assertNotNull(popup().findViewById(R.id.enter_email));
    }

    @Test
    public void recoveryEmailIsCheckedSavedThenMainScreenOpens() {
        PreAuth activity = launch(Intent.ACTION_MAIN);
        activity.lockCircle.performClick();
        choose(R.string.pin);
        submit(R.id.enter_pin, R.id.submit_pin, "1234", "1234");
        EditText email = (EditText) popup().findViewById(R.id.enter_email);
        EditText confirm = (EditText) popup().findViewById(R.id.confirm_email);
        email.setText("me@example.com");
        confirm.setText("you@example.com");
        popup().findViewById(R.id.submit_email).performClick();
        // Addresses that differ give re_email and clear both fields.
        assertEquals(string(R.string.re_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", email.getText().toString());
        assertEquals("", confirm.getText().toString());
        email.setText("not an address");
        confirm.setText("not an address");
        popup().findViewById(R.id.submit_email).performClick();
        // Matching but malformed addresses give email_not_valid, and nothing is stored.
        assertEquals(string(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString(Utils.KEY_EMAIL, null));
        email.setText("me@example.com");
        confirm.setText("me@example.com");
        popup().findViewById(R.id.submit_email).performClick();
        assertEquals("me@example.com", prefs().getString(Utils.KEY_EMAIL, null));
        // Only a matching, valid address is stored, after which PreAuth starts MainActivity and
        // finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleIsAppNameUpperCasedInTheAppFont() {
        TextView title = (TextView) launch(Intent.ACTION_MAIN).findViewById(R.id.title);
        // The title is a view.TitleText that shows the app name in capitals with a typeface set.
        assertTrue(title instanceof view.TitleText);
        assertEquals(string(R.string.app_name).toUpperCase(), title.getText().toString());
        assertNotNull(title.getTypeface());
    }
}
