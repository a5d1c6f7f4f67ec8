/*
 * Gates the app behind a lock: on later launches it checks the saved pattern, PIN or password, and
 * on first run it lets the user pick a lock type and enter the secret twice to confirm it. The
 * configured preference decides in onCreate which of the two screens is built. Every successful
 * check or setup ends in continueAfterAuth, which asks for a recovery email until one is saved and
 * then opens MainActivity. All popups share the popup field and the popupShowing flag, which
 * onBackPressed reads to close whatever is open. Failed unlocks go through onWrongAttempt, and the
 * forgot-password link runs PasswordRecoveryTask, which posts a generated password and, if the
 * server confirms, stores it as the new lock.
 */
package com.cyvenia.applockagent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.Settings;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import quickaction.ActionItem;
import quickaction.QuickAction;

public class PreAuth extends Activity {

    /**
     * The popup most recently shown. Each new popup overwrites this field, so a dismiss call in
     * any listener acts on whichever popup was created last, not necessarily the one that listener
     * was built with.
     */
    PopupWindow popup;
    /**
     * popupShowing is set true whenever a popup is shown and false on dismiss or after a submit,
     * and onBackPressed reads it. configured is loaded once in onCreate and decides both the
     * screen layout and whether onWindowFocusChanged opens the chooser on its own.
     */
    boolean popupShowing = false, configured;
    /**
     * Holds the first entry of a two-step PIN or password setup until the second entry is compared
     * with it. Both are reset to null each time a setup popup is built from the chooser.
     */
    String pin = null, password = null;
    /**
     * Kept so anonymous listeners can pass the activity where `this` would mean the listener
     * itself.
     */
    PreAuth activity;
    SharedPreferences prefs;
    /**
     * One editor is shared by every save path. Each path puts all of its values and then calls
     * apply, so the lock type, the secret and the configured flag are written together.
     */
    SharedPreferences.Editor prefsEditor;
    ImageButton lockCircle;
    /**
     * Request codes for pattern creation and pattern comparison. onActivityResult tells the two
     * results apart by them, so they only need to differ from each other.
     */
    int patternSetupRequest = 897, patternUnlockRequest = 8797;
    /**
     * Ids given to the chooser's action items and matched against the type passed to onItemClick.
     * They must stay distinct.
     */
    int typePassword = 0, typePattern = 1, typePin = 2;
    private ActionItem passwordOption, patternOption, pinOption;
    /**
     * Counts failed unlocks for this activity instance only, so it starts again from zero whenever
     * the activity is recreated.
     */
    private int wrongAttempts = 0;
    /**
     * Makes the chooser open automatically only on the first focus gain, not every time focus
     * comes back, for example after a popup or the pattern screen closes.
     */
    boolean firstFocus = true;

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        // Every setting used here (configured flag, lock type, PIN, password, email, recovery URL)
        // lives in this one private preferences file.
        prefs = getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String action = getIntent().getAction();
        Utils.log();

        // Ad SDK setup runs only when the launching intent carries ACTION_VIEW. A null action or
        // any other action skips it, and the rest of onCreate does not depend on it.
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                // The mcid resource holds several ids joined by the "¿" separator. Index 2 goes to
                // MobileCore and indices 0 and 1 go to StartApp, so the string must split into at
                // least three parts or the indexing throws.
                String[] ids = getString(R.string.mcid).split("¿");

                MobileCore.init(this, ids[2], MobileCore.LOG_TYPE.DEBUG,
                        MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);

                StartAppSDK.init(this, ids[0], ids[1], false);
            }

        }

        configured = prefs.getBoolean(Utils.KEY_CONFIGURED, false);

        // Configured path: builds the unlock screen for the lock type that was saved at setup.
        if (configured) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.preauth_access);
            StartAppAd.showSlider(this);

            // Shows the sticky ad only once its unit reports ready. Events from other units, and
            // other event types, are ignored.
            MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
                public void onAdUnitEvent(MobileCore.AD_UNITS adUnit,
                                          EVENT_TYPE eventType) {

                    Utils.log();
                    if (adUnit == MobileCore.AD_UNITS.STICKEEZ) {
                        if (eventType == EVENT_TYPE.AD_UNIT_READY) {
                            MobileCore.showStickee(activity);

                        }
                    }

                }
            });

            Button unlock = (Button) findViewById(R.id.unlock);
            Button dismiss = (Button) findViewById(R.id.dismiss);
            // Read once and captured by the unlock listener. The setup paths and the recovery task
            // write exactly "pattern", "pin" or "password". Any other value makes the unlock
            // button do nothing.
            final String unlockType = prefs.getString(Utils.KEY_LOCK_TYPE, Utils.DEFAULT_LOCK_TYPE);
            TextView forgotPass = (TextView) findViewById(R.id.forgot_password);

            unlock.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Pattern checking is left to LockPatternActivity. Its verdict arrives in
                    // onActivityResult under patternUnlockRequest.
                    if (unlockType.equals("pattern")) {
                        Intent patternUnlockIntent = new Intent(
                                LockPatternActivity.ACTION_COMPARE_PATTERN, null, activity, LockPatternActivity.class);

                        startActivityForResult(patternUnlockIntent,
                                patternUnlockRequest);

                    } else if (unlockType.equals("pin")) {

                        Utils.log();
                        LayoutInflater pinLayoutInflater = getLayoutInflater();
                        View pinLayout = pinLayoutInflater.inflate(
                                R.layout.inflate_pin_layout,
                                (ViewGroup) findViewById(R.id.input_pin_root));
                        // The popup is focusable so its field can take keyboard input. A
                        // background drawable is set because PopupWindow closes on outside touches
                        // only when it has one.
                        popup = new PopupWindow(pinLayout, LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, true);
                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        popup.setOutsideTouchable(true);
                        popup.showAtLocation(pinLayout, Gravity.CENTER, 0, 0);
                        popupShowing = true;
                        // Keeps popupShowing accurate when the popup is closed by an outside touch
                        // or the back key rather than by the submit button.
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                popupShowing = false;

                            }
                        });

                        final EditText enterPin = (EditText) pinLayout
                                .findViewById(R.id.enter_pin);
                        Button submitPin = (Button) pinLayout
                                .findViewById(R.id.submit_pin);
                        enterPin.requestFocus();
                        final InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Raises the soft keyboard right after the field is given focus, so the
                        // user can type at once.
                        idim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // The stored PIN is read when the popup opens and compared with the input
                        // as an exact string. A successful unlock hides the keyboard and moves on.
                        // A mismatch shows a message, closes the popup and counts a wrong attempt,
                        // so the user must press unlock again to retry.
                        final String confirmText = prefs.getString(Utils.KEY_PIN, "");
                        submitPin.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (confirmText.equals(enterPin.getText()
                                        .toString())) {
                                    Utils.log();
                                    popup.dismiss();
                                    idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    continueAfterAuth();
                                } else {
                                    Utils.showMessage(activity, getString(R.string.no_confirm_pin));
                                    popup.dismiss();
                                    idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    onWrongAttempt();

                                }
                                popupShowing = false;
                            }
                        });
                    } else if (unlockType.equals("password")) {

                        LayoutInflater passwordLayoutInflater = getLayoutInflater();
                        View passwordLayout = passwordLayoutInflater
                                .inflate(
                                        R.layout.inflate_password_layout,
                                        (ViewGroup) findViewById(R.id.input_password_root));
                        popup = new PopupWindow(passwordLayout,
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, true);
                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        popup.setOutsideTouchable(true);
                        popup.showAtLocation(passwordLayout, Gravity.CENTER, 0,
                                0);
                        popupShowing = true;
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                popupShowing = false;

                            }
                        });

                        final EditText enterPassword = (EditText) passwordLayout
                                .findViewById(R.id.enter_password);
                        Button submitPassword = (Button) passwordLayout
                                .findViewById(R.id.submit_password);
                        enterPassword.requestFocus();
                        final InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        idim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Same flow as the PIN check, against the stored password. That value may
                        // also be one set by PasswordRecoveryTask.
                        final String confirmText = prefs.getString(Utils.KEY_PASSWORD, "");
                        submitPassword.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (confirmText.equals(enterPassword.getText()
                                        .toString())) {
                                    Utils.log();
                                    popup.dismiss();
                                    idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    continueAfterAuth();
                                } else {
                                    Utils.showMessage(activity, getString(R.string.no_confirm_password));
                                    popup.dismiss();
                                    idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    onWrongAttempt();

                                }
                                popupShowing = false;
                            }
                        });
                    }
                }

            });

            // Leaves without unlocking. MainActivity is never started on this path.
            dismiss.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });

            forgotPass.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Utils.emailSent is set by PasswordRecoveryTask after a successful request.
                    // While it is true, further requests are refused with a wait message instead
                    // of sending another email.
                    if (Utils.emailSent) {
                        Utils.showMessage(activity, getString(R.string.email_sent_wait));
                    } else {

                        LayoutInflater emailLayoutInflater = getLayoutInflater();
                        View emailLayout = emailLayoutInflater
                                .inflate(
                                        R.layout.inflate_email_recovery,
                                        (ViewGroup) findViewById(R.id.recovery_root));
                        popup = new PopupWindow(emailLayout,
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, true);
                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        popup.setOutsideTouchable(true);
                        popup.showAtLocation(emailLayout, Gravity.CENTER, 0, 0);
                        popupShowing = true;
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                popupShowing = false;

                            }
                        });

                        Button confirmRecovery = (Button) emailLayout
                                .findViewById(R.id.button1);

                        confirmRecovery.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The task is started before the popup closes. Its onPreExecute
                                // shows a progress dialog over the screen while the request runs.
                                new PasswordRecoveryTask().execute();
                                popup.dismiss();
                                popupShowing = false;

                            }
                        });
                    }
                }

            });

            ImageView tape = (ImageView) findViewById(R.id.police_tape);

            // The police tape image stays visible unless the preference is off. The default comes
            // from Utils.DEFAULT_POLICE_TAPE.
            boolean pTapeEnabled = prefs.getBoolean(Utils.KEY_POLICE_TAPE, Utils.DEFAULT_POLICE_TAPE);
            if (!pTapeEnabled) {
                tape.setVisibility(View.GONE);
            }

        } else {
            // First-run path: a chooser of the three lock types, anchored on the lock circle.
            setContentView(R.layout.preauth_first);

            lockCircle = (ImageButton) findViewById(R.id.lock_circle);

            passwordOption = new ActionItem(typePassword, getString(R.string.password), getResources()
                    .getDrawable(R.drawable.ic_action_a4z));
            pinOption = new ActionItem(typePin, getString(R.string.pin), getResources()
                    .getDrawable(R.drawable.ic_action_keyboard));
            patternOption = new ActionItem(typePattern, getString(R.string.pattern),
                    getResources().getDrawable(R.drawable.ic_action_pattern));

            final QuickAction menu = new QuickAction(this);

            // Items are added in the order pattern, password, PIN. onItemClick branches on each
            // item's type id, not its position, so reordering these lines does not change
            // behaviour.
            menu.addActionItem(patternOption);
            menu.addActionItem(passwordOption);
            menu.addActionItem(pinOption);

            lockCircle.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.show(v);


                }
            });

            menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                @Override
                public void onItemClick(int position, int type) {
                    // Password setup: the first popup collects the password and a second popup
                    // with the same layout asks for it again.
                    if (type == typePassword) {

                        LayoutInflater passwordLayoutInflater = getLayoutInflater();
                        View passwordLayout = passwordLayoutInflater
                                .inflate(
                                        R.layout.inflate_password_layout,
                                        (ViewGroup) findViewById(R.id.input_password_root));
                        popup = new PopupWindow(passwordLayout,
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, true);
                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        popup.setOutsideTouchable(true);
                        popup.showAtLocation(passwordLayout, Gravity.CENTER, 0,
                                0);
                        popupShowing = true;

                        final EditText enterPassword = (EditText) passwordLayout
                                .findViewById(R.id.enter_password);
                        Button submitPassword = (Button) passwordLayout
                                .findViewById(R.id.submit_password);
                        enterPassword.requestFocus();

                        // The confirmation hint appears only when a first entry is already held in
                        // password.
                        if (password != null) {
                            enterPassword.setHint(getString(R.string.confirm_password));
                        }

                        final InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        idim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        // Closing the popup in any way also hides the keyboard that was raised for
                        // it.
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                popupShowing = false;
                                idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                            }
                        });

                        // Tapping the field raises the keyboard again in case it was hidden while
                        // the popup stayed open.
                        enterPassword.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                idim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                            }
                        });

                        submitPassword.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String getPassword = enterPassword.getText()
                                        .toString();

                                // An empty first entry closes the popup and shows the
                                // empty-password message. Setup then restarts from the chooser.
                                if (!getPassword.isEmpty()) {

                                    // First entry: it is held in password, and this popup is
                                    // swapped for a fresh confirmation popup. For example, "abc"
                                    // then "abc" saves the password, while "abc" then "abd" shows
                                    // the mismatch message and the user must pick password from
                                    // the chooser again.
                                    if (password == null) {
                                        password = getPassword;
                                        popup.dismiss();

                                        LayoutInflater passwordLayoutInflater = getLayoutInflater();
                                        View passwordLayout = passwordLayoutInflater
                                                .inflate(
                                                        R.layout.inflate_password_layout,
                                                        (ViewGroup) findViewById(R.id.input_password_root));
                                        popup = new PopupWindow(
                                                passwordLayout,
                                                LayoutParams.MATCH_PARENT,
                                                LayoutParams.WRAP_CONTENT, true);
                                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                                        popup.setBackgroundDrawable(new BitmapDrawable());
                                        popup.setOutsideTouchable(true);
                                        popup.showAtLocation(passwordLayout,
                                                Gravity.CENTER, 0, 0);
                                        popupShowing = true;

                                        final EditText reEnterPassword = (EditText) passwordLayout
                                                .findViewById(R.id.enter_password);
                                        Button submit2Password = (Button) passwordLayout
                                                .findViewById(R.id.submit_password);
                                        reEnterPassword.requestFocus();

                                        if (password != null) {
                                            reEnterPassword.setHint(getString(R.string.confirm_password));
                                        }

                                        final InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        idim.toggleSoftInput(
                                                InputMethodManager.SHOW_IMPLICIT,
                                                0);
                                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                            @Override
                                            public void onDismiss() {
                                                popupShowing = false;
                                                idim.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                                            }
                                        });

                                        reEnterPassword
                                                .setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        idim.toggleSoftInput(
                                                                InputMethodManager.SHOW_IMPLICIT,
                                                                0);

                                                    }
                                                });

                                        submit2Password
                                                .setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {

                                                        // The second entry is checked for emptiness first,
                                                        // then compared exactly with the held first entry.
                                                        String getPassword = reEnterPassword
                                                                .getText()
                                                                .toString();

                                                        if (getPassword.isEmpty()) {
                                                            popup.dismiss();
                                                            Utils.showMessage(activity, getString(R.string.empty_password));
                                                        } else if (getPassword
                                                                .equals(password)) {

                                                            // The password, the lock type and the configured
                                                            // flag are saved together, so the next launch builds
                                                            // the unlock screen and takes its password branch.
                                                            prefsEditor.putString(Utils.KEY_PASSWORD,
                                                                    getPassword);
                                                            prefsEditor.putString(Utils.KEY_LOCK_TYPE, "password");
                                                            prefsEditor.putBoolean(Utils.KEY_CONFIGURED, true);
                                                            prefsEditor.apply();
                                                            popup.dismiss();
                                                            continueAfterAuth();


                                                        } else {
                                                            popup.dismiss();
                                                            Utils.showMessage(activity, getString(R.string.no_confirm_password));
                                                        }
                                                        popupShowing = false;
                                                    }
                                                });
                                        // Shown right after the confirmation popup opens, telling
                                        // the user to type the password again.
                                        Utils.showMessage(activity, getString(R.string.confirm_password));

                                    } else if (getPassword.equals(password)) {
                                        prefsEditor.putString(Utils.KEY_PASSWORD, getPassword);
                                        prefsEditor.putString(Utils.KEY_LOCK_TYPE, "password");
                                        prefsEditor.putBoolean(Utils.KEY_CONFIGURED, true);
                                        prefsEditor.apply();
                                        popup.dismiss();
                                        continueAfterAuth();
                                    } else {
                                        popup.dismiss();
                                        Utils.showMessage(activity, getString(R.string.no_confirm_password));
                                    }
                                } else {
                                    popup.dismiss();
                                    Utils.showMessage(activity, getString(R.string.empty_password));
                                }
                                popupShowing = false;
                            }
                        });
                        // Runs as soon as the listener is registered. The submit listener reads
                        // password only when clicked, so a freshly opened popup starts on the
                        // first-entry path.
                        password = null;
                    }

                    else if (type == typePin) {

                        LayoutInflater pinLayoutInflater = getLayoutInflater();
                        View pinLayout = pinLayoutInflater.inflate(
                                R.layout.inflate_pin_layout,
                                (ViewGroup) findViewById(R.id.input_pin_root));
                        popup = new PopupWindow(pinLayout, LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, true);
                        popup.setAnimationStyle(android.R.style.Animation_Dialog);
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        popup.setOutsideTouchable(true);
                        popup.showAtLocation(pinLayout, Gravity.CENTER, 0, 0);
                        popupShowing = true;
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                            @Override
                            public void onDismiss() {
                                popupShowing = false;

                            }
                        });

                        final EditText enterPin = (EditText) pinLayout
                                .findViewById(R.id.enter_pin);
                        Button submitPin = (Button) pinLayout
                                .findViewById(R.id.submit_pin);
                        enterPin.requestFocus();

                        if (pin != null) {
                            enterPin.setHint(getString(R.string.confirm_pin));
                        }

                        InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        idim.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        submitPin.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String getPin = enterPin.getText().toString();

                                // A PIN must be non-empty and exactly four characters. For
                                // example, "123" or "12345" shows the empty-PIN message and closes
                                // the popup.
                                if (!getPin.isEmpty()) {

                                    if (getPin.length() == 4) {

                                        // First valid entry: it is held in pin and a confirmation
                                        // popup is opened. For example, "1234" then "1234" saves
                                        // the PIN, while "1234" then "4321" shows the mismatch
                                        // message.
                                        if (pin == null) {
                                            pin = getPin;
                                            popup.dismiss();

                                            LayoutInflater pinLayoutInflater = getLayoutInflater();
                                            View pinLayout = pinLayoutInflater
                                                    .inflate(
                                                            R.layout.inflate_pin_layout,
                                                            (ViewGroup) findViewById(R.id.input_pin_root));
                                            popup = new PopupWindow(
                                                    pinLayout,
                                                    LayoutParams.MATCH_PARENT,
                                                    LayoutParams.WRAP_CONTENT,
                                                    true);
                                            popup.setAnimationStyle(android.R.style.Animation_Dialog);
                                            popup.setBackgroundDrawable(new BitmapDrawable());
                                            popup.setOutsideTouchable(true);
                                            popup.showAtLocation(pinLayout,
                                                    Gravity.CENTER, 0, 0);
                                            popupShowing = true;
                                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                                                @Override
                                                public void onDismiss() {
                                                    popupShowing = false;

                                                }
                                            });

                                            final EditText reEnterPin = (EditText) pinLayout
                                                    .findViewById(R.id.enter_pin);
                                            Button submit2Pin = (Button) pinLayout
                                                    .findViewById(R.id.submit_pin);
                                            reEnterPin.requestFocus();

                                            if (pin != null) {
                                                reEnterPin.setHint(getString(R.string.confirm_pin));
                                            }

                                            InputMethodManager idim = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            idim.toggleSoftInput(
                                                    InputMethodManager.SHOW_IMPLICIT,
                                                    0);

                                            submit2Pin
                                                    .setOnClickListener(new OnClickListener() {

                                                        @Override
                                                        public void onClick(View v) {

                                                            String getPin = reEnterPin
                                                                    .getText()
                                                                    .toString();

                                                            // The confirmation entry must meet the same
                                                            // four-character rule. A wrong length reports the
                                                            // empty-PIN message rather than a mismatch.
                                                            if (getPin.isEmpty() || getPin.length() != 4) {
                                                                popup.dismiss();
                                                                Utils.showMessage(activity, getString(R.string.empty_pin));
                                                            } else if (getPin
                                                                    .equals(pin)) {

                                                                // The PIN, the lock type and the configured flag are
                                                                // saved together, like the password path.
                                                                prefsEditor.putString(Utils.KEY_PIN,
                                                                        getPin);
                                                                prefsEditor.putString(Utils.KEY_LOCK_TYPE, "pin");
                                                                prefsEditor.putBoolean(Utils.KEY_CONFIGURED, true);
                                                                prefsEditor.apply();
                                                                popup.dismiss();
                                                                continueAfterAuth();


                                                            } else {
                                                                popup.dismiss();
                                                                Utils.showMessage(activity, getString(R.string.no_confirm_pin));

                                                            }
                                                            popupShowing = false;
                                                        }
                                                    });

                                            // Shown right after the confirmation popup opens,
                                            // prompting the user to re-enter the PIN.
                                            Utils.showMessage(activity, getString(R.string.confirm_pin));

                                        } else if (getPin.equals(pin)) {
                                            prefsEditor.putString(Utils.KEY_PIN, getPin);
                                            prefsEditor.putString(Utils.KEY_LOCK_TYPE, "pin");
                                            prefsEditor.putBoolean(Utils.KEY_CONFIGURED, true);
                                            prefsEditor.apply();
                                            popup.dismiss();
                                            continueAfterAuth();
                                        } else {
                                            popup.dismiss();
                                            Utils.showMessage(activity, getString(R.string.no_confirm_pin));
                                        }
                                    } else {
                                        popup.dismiss();
                                        Utils.showMessage(activity, getString(R.string.empty_pin));
                                    }
                                } else {
                                    popup.dismiss();
                                    Utils.showMessage(activity, getString(R.string.empty_pin));
                                }
                                popupShowing = false;
                            }
                        });
                        // Same reset as on the password path: a freshly opened PIN popup treats
                        // its first submit as the first entry.
                        pin = null;
                    } else if (type == typePattern) {

                        // The pattern library saves the drawn pattern itself. That is why
                        // onActivityResult only stores the lock type and the configured flag.
                        Settings.enableAutoSavePattern(activity);

                        Intent intent = new Intent(
                                LockPatternActivity.ACTION_CREATE_PATTERN, null, activity,
                                LockPatternActivity.class);
                        // The outcome is handled in onActivityResult under patternSetupRequest.
                        startActivityForResult(intent, patternSetupRequest);

                    }
                }
            });
        }
    }

    /**
     * On first run, opens the lock-type chooser by clicking the lock circle once the window has
     * focus, so the menu's anchor view is attached when the menu is shown. lockCircle is only
     * assigned on the unconfigured path, and the configured check keeps it from being used when it
     * is null.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!configured && hasFocus && firstFocus) {
            lockCircle.performClick();
            firstFocus = false;
        }

    }

    /**
     * Shared exit for every successful unlock or setup. With no stored email it shows the email
     * popup, and saving a valid email calls this method again. With an email present it opens
     * MainActivity and finishes.
     */
    final void continueAfterAuth() {//show email intro here

        // Only a missing key counts as empty. The save path below never stores an empty string,
        // because it requires a non-empty address that matches the pattern.
        boolean emailEmpty = prefs.getString(Utils.KEY_EMAIL, null) == null;

        Utils.log();
        if (emailEmpty) {
            LayoutInflater emailLayoutInflater = getLayoutInflater();
            View emailLayout = emailLayoutInflater
                    .inflate(R.layout.inflate_email_layout,
                            (ViewGroup) findViewById(R.id.input_email_root));
            popup = new PopupWindow(emailLayout, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, true);
            popup.setAnimationStyle(android.R.style.Animation_Dialog);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);

            popup.showAtLocation(emailLayout, Gravity.CENTER, 0, 0);

            popupShowing = true;

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    popupShowing = false;

                }
            });

            final EditText enterEmail = (EditText) emailLayout
                    .findViewById(R.id.enter_email);
            final EditText confirmEmail = (EditText) emailLayout.findViewById(R.id.confirm_email);
            Button submitEmail = (Button) emailLayout
                    .findViewById(R.id.submit_email);
            enterEmail.requestFocus();

            submitEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String getEmail = enterEmail.getText().toString();
                    String getConfirmEmail = confirmEmail.getText().toString();

                    if (getEmail.equals(getConfirmEmail)) {

                        // The address must be non-empty and match Android's EMAIL_ADDRESS pattern.
                        // An invalid address leaves the popup open so the user can correct it.
                        if (!TextUtils.isEmpty(getEmail)
                                && android.util.Patterns.EMAIL_ADDRESS
                                .matcher(getEmail).matches()) {
                            Utils.log();
                            prefsEditor.putString(Utils.KEY_EMAIL, getEmail);
                            prefsEditor.apply();

                            popup.dismiss();
                            popupShowing = false;
                            // The email is now stored, so this call takes the else branch and
                            // opens MainActivity.
                            continueAfterAuth();

                        } else {
                            Utils.log();
                            Utils.showMessage(activity, getString(R.string.email_not_valid));
                        }


                    } else {
                        Utils.log();
                        Utils.showMessage(activity, getString(R.string.re_email));
                        enterEmail.setText("");
                        confirmEmail.setText("");
                        enterEmail.requestFocus();
                    }

                }
            });
        } else {
            startActivity(new Intent(activity, MainActivity.class));
            // Finishing removes this screen, so backing out of MainActivity does not return to the
            // lock prompt.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from pattern creation marks the app configured. A cancelled setup
        // leaves the chooser screen in place.
        if (requestCode == patternSetupRequest) {
            if (resultCode == RESULT_OK) {
                Utils.log();
                prefsEditor.putString(Utils.KEY_LOCK_TYPE, "pattern");
                prefsEditor.putBoolean(Utils.KEY_CONFIGURED, true);
                prefsEditor.apply();
                continueAfterAuth();
            }
        }

        else if (requestCode == patternUnlockRequest) {
            if (resultCode == RESULT_OK) {
                continueAfterAuth();

            } else if (resultCode == RESULT_CANCELED) {
                // A plain cancel keeps this screen open. Only when LockPatternActivity reports
                // that the back key caused the cancel does this activity close too.
                if (LockPatternActivity.backPressed) {
                    onBackPressed();
                }

            } else if (resultCode == 2) {
                // the entered pattern did not match
                onWrongAttempt();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes any open popup before finishing. The null check covers the flag being set while
        // no popup was ever created.
        if (popupShowing) {
            if (popup != null)
                popup.dismiss();
        }
        finish();
        super.onBackPressed();
    }

    final void onWrongAttempt() {
        wrongAttempts++;
        boolean takePicEnabled = prefs.getBoolean(
                Utils.KEY_TAKE_PIC, false);

        // A picture is triggered on every third failure (attempts 3, 6, 9 and so on) and only if
        // KEY_TAKE_PIC is enabled, which defaults to false. The counter still advances while the
        // feature is off.
        if (wrongAttempts % 3 == 0) {
            if (takePicEnabled) {
                startActivity(new Intent(activity, TakePic.class));

            }
        }
    }

    /**
     * Runs the password-recovery request off the UI thread. onPreExecute creates the dialog and
     * the new password, doInBackground sends them, and onPostExecute applies the result on the UI
     * thread.
     */
    final class PasswordRecoveryTask extends AsyncTask<Object, Object, Object> {
        /**
         * d is the progress dialog shown while the request runs. newPass is created in
         * onPreExecute, before doInBackground reads it.
         */
        ProgressDialog d;
        String newPass;

        @Override
        protected final Object doInBackground(Object... params) {
            return sendPasswordEmail();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String response = (String) result;
            super.onPostExecute(response);
            d.dismiss();
            // Only a first response line equal to "true", ignoring case, counts as success. A null
            // line from an empty body, or the "false" default, shows the failure message. On
            // success the lock switches to password whatever type was set before, and emailSent
            // blocks repeat requests.
            if ("true".equalsIgnoreCase(response)) {
                Utils.log();
                prefsEditor.putString(Utils.KEY_LOCK_TYPE, "password");
                prefsEditor.putString(Utils.KEY_PASSWORD, newPass);
                prefsEditor.apply();
                ProcessControl.refresh(activity);
                Utils.emailSent = true;

            } else {
                Utils.log();
                Utils.showMessage(activity, getString(R.string.email_not_sent));
            }
        }

        @Override
        public final void onPreExecute() {
            d = new ProgressDialog(activity);
            d.setIndeterminate(true);
            d.setMessage("Loading...");
            d.show();
            // The new password is the absolute value of a random int written as decimal digits.
            // For example, a draw of -48213 gives "48213".
            newPass = String.valueOf(Math.abs(new SecureRandom().nextInt()));
        }

        /**
         * Posts the stored email and a message containing newPass as form fields. The target is
         * the URL saved under KEY_RECOVERY_URL, or a built-in default. It returns the first line
         * of the reply.
         */
        private String sendPasswordEmail() {

            String recipient = prefs.getString(Utils.KEY_EMAIL, null);

            // Stays "false" when the request or the read throws, which onPostExecute treats as
            // failure.
            String msg = "false";

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("email", recipient));
            nameValuePairs.add(new BasicNameValuePair("newPassword", "Your new password is " + newPass));

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(prefs.getString(Utils.KEY_RECOVERY_URL,
                        "https://recovery.example/passrecovery.php"));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                InputStream is = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is));
                // Only the first line of the reply is read, and onPostExecute looks for "true" in
                // it.
                msg = reader.readLine();
                reader.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the request succeeded, releasing the client's connections
                // before the result is returned.
                httpClient.getConnectionManager().shutdown();
            }

            return msg;
        }
    }

}
