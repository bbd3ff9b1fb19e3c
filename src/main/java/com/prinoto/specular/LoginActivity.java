/*
 * Runs the sign-in screen: it reads an email and password, calls mPrinoTo.auth.login, and then
 * sends the user to a main screen or shows an alert, based on the account that comes back.
 * performLogin first checks locally for empty fields and for a network, then passes a callback
 * whose results are posted to the main thread. On success, routeUser picks a screen from the
 * logged user's type and status. A progress dialog covers the request, and
 * isLoginProgressDialogVisible ties it to the pause and resume cycle. Sign-up, password recovery
 * and re-sending the activation email branch off from the buttons and alerts.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.Utils;
import com.prinoto.api.APIError;
import com.prinoto.api.APIErrorID;
import com.prinoto.api.Auth;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.Callback;
import com.prinoto.api.User;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "BS_LoginActivity";

    private EditText mEmailText;
    private EditText mPasswordText;
    private Button mLoginButton;
    private TextView mForgotPassword;
    private TextView mSignup;
    private Toolbar mToolbar;

    private ProgressDialog loginProgressDialog;
    /**
     * showLoginProgressDialog sets this to true, and the end of the login attempt sets it back to
     * false. onPause dismisses the dialog but leaves the flag as it is, and onResume uses the flag
     * to show a fresh dialog.
     */
    private boolean isLoginProgressDialogVisible;

    /**
     * Shared client taken from PrinoTo.getInstance(). Login, logout, resending the activation
     * email and the loggedUser that routing reads all go through its auth member.
     */
    private PrinoTo mPrinoTo = PrinoTo.getInstance();
    /**
     * Bound to the main looper, so API callbacks can post dialog and alert work that runs on the
     * UI thread whichever thread they arrive on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmailText = (EditText) findViewById(R.id.input_email);
        mPasswordText = (EditText)findViewById(R.id.input_password);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mForgotPassword = (TextView) findViewById(R.id.btn_forgot_password);
        mSignup = (TextView) findViewById(R.id.btn_create_account);
        mToolbar = (Toolbar) findViewById(R.id.Toolbar);

        // The toolbar has to become the action bar first, so that getSupportActionBar returns it
        // when the up arrow is enabled.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnLoginButtonClicked(v);
            }
        });

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true makes recoverPassword ask for confirmation first; the wrong-credentials
                // alert passes false instead.
                recoverPassword(true);
            }
        });

        mSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        mEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        mPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Starts a login on a hardware Enter key-down or on the keyboard's Done action.
                // Returning false reports the event as not consumed.
                if (((event!= null)&& (event.getKeyCode()== KeyEvent.KEYCODE_ENTER)&& (event.getAction()== KeyEvent.ACTION_DOWN))||
                        (actionId==EditorInfo.IME_ACTION_DONE)) {
                    performLogin();
                }

                return false;
            }
        });

        // Pre-populate the email field with the last email used (if any)
        SharedPreferences sharedPreferences = getSharedPreferences("PrinoTo", Context.MODE_PRIVATE);
        // The default is an empty string when no email has been saved, which leaves the field
        // blank.
        mEmailText.setText(sharedPreferences.getString("login_email", ""));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "Activity has been PAUSED");
        // Only the dialog window is closed here, so it does not outlive the paused activity's
        // window.
        dismissLoginProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLoginProgressDialogVisible) {
            showLoginProgressDialog();
        }
    }

    public void OnLoginButtonClicked(View target) {
        performLogin();
    }

    /**
     * Builds a new dialog on every call and replaces the reference to any earlier one, so onResume
     * shows a fresh instance rather than reusing the dismissed one.
     */
    private void showLoginProgressDialog() {
        loginProgressDialog = new ProgressDialog(LoginActivity.this,
                R.style.AppTheme_Dark_Dialog);
        loginProgressDialog.setIndeterminate(true);
        loginProgressDialog.setMessage(getString(R.string.login_login_in_progress));
        loginProgressDialog.show();
        isLoginProgressDialogVisible = true;
    }

    private void dismissLoginProgressDialog() {
        // Does nothing when no dialog has been created yet or it is already hidden, so every
        // failure path can call it without checks.
        if (loginProgressDialog != null && loginProgressDialog.isShowing())
            loginProgressDialog.dismiss();
    }

    public void performLogin() {
        hideSoftKeyBoard(); // User tapped the login button, the keyboard is in the way
        // The dialog appears before validation, so each early return below has to dismiss it and
        // clear the flag.
        showLoginProgressDialog();


        final String email = mEmailText.getText().toString().trim();
        final String password = mPasswordText.getText().toString().trim();
        // Capitalises only the first letter of the manufacturer, e.g. "acme" becomes "Acme".
        String manufacturer = Character.toUpperCase(Build.MANUFACTURER.charAt(0)) + Build.MANUFACTURER.substring(1);
        // Device description sent with the login; e.g. manufacturer "Acme", model "M1", SDK_INT 21
        // and release "5.0" give "Acme M1 - 21 (5.0)".
        String description = String.format("%s %s - %d (%s)",
                manufacturer,
                Build.MODEL,
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE
        );

        // Make sure the input data is not empty
        if (mEmailText.length() == 0 || mPasswordText.length()== 0) {
            showInvalidCredentialsAlert();
            dismissLoginProgressDialog();
            // Clearing the flag stops onResume from bringing the dialog back after this local
            // rejection.
            isLoginProgressDialogVisible = false;

            // Doing a local check to identify the error quickly and avoid hitting the API
            return;
        }

        // Is the app connected to the Internet?
        if (!Utils.isNetworkOn(getBaseContext())) {
            Toast.makeText(getBaseContext(), R.string.login_no_network, Toast.LENGTH_SHORT).show();
            dismissLoginProgressDialog();
            isLoginProgressDialogVisible = false;
            // Did not hit the API as the app is not connected to the Internet
            return;
        }

        // Both methods post to mHandler, so the UI work runs on the main thread. Each one clears
        // the dialog and the flag before doing anything else.
        Auth.LoginCallback cb = new Auth.LoginCallback() {
            @Override
            public void onFailure(final APIError error, final Exception exc) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoginProgressDialog();
                        isLoginProgressDialogVisible = false;
                        // Only a wrong-credentials error offers password recovery. A null error,
                        // any other id, or a failure that carries only an exception gets the
                        // generic toast.
                        if ((error != null) && (error.id == APIErrorID.APIErrorWrongCredentials)) {
                            showWrongCredentialsAlert();
                        }
                        else {
                            onLoginFailed();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(User loggedUser) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoginProgressDialog();
                        isLoginProgressDialogVisible = false;
                        // routeUser reads mPrinoTo.auth.loggedUser, not the loggedUser
                        // argument. If that field is null nothing happens and the user stays on
                        // this screen.
                        routeUser();
                    }
                });
            }
        };

        // The email is stored whether or not the login succeeds, so the next onCreate pre-fills
        // it.
        mPrinoTo.auth.login(email, password, description, cb);
        {
            SharedPreferences sharedPreferences = getSharedPreferences("PrinoTo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("login_email", email);
            // apply commits in memory at once and writes to disk in the background, without
            // blocking the UI thread.
            editor.apply();
        }
    }

    /**
     * Chooses the next screen from loggedUser's type and status; it does nothing when loggedUser
     * is null.
     */
    private void routeUser() {
        if (mPrinoTo.auth.loggedUser != null) {
            // Visually impaired accounts get in only with OK, SCREENING or READY. NEW, WAITING,
            // BANNED, DISCARDED and DELETED show an alert and log out, and an unlisted status is
            // only logged, leaving the user logged in on this screen.
            if (mPrinoTo.auth.loggedUser.isTypeVisuallyImpaired()) {
                switch (mPrinoTo.auth.loggedUser.status) {
                    case OK:
                    case SCREENING:
                    case READY:
                        Intent intent = new Intent(this, VipMainActivity.class);
                        startActivity(intent);
                        break;
                    case NEW:
                        showVerifyEmailAlert();
                        // Logging out drops the blocked account as loggedUser; null passes no
                        // callback, so nothing reports the logout's outcome.
                        mPrinoTo.auth.logout(null);
                        break;
                    case WAITING:
                        showInReviewAlert();
                        mPrinoTo.auth.logout(null);
                        break;
                    case BANNED:
                    case DISCARDED:
                        showAccountSuspendedAlert();
                        mPrinoTo.auth.logout(null);
                        break;
                    case DELETED:
                        showAccountDeletedAlert();
                        mPrinoTo.auth.logout(null);
                        break;
                    default:
                        Log.d(TAG, "User's status is: " + mPrinoTo.auth.loggedUser.status);
                        break;
                }
            }
            else {
                // Other accounts are stopped only when NEW or DELETED; any other status, WAITING
                // or BANNED included, reaches SightedMainActivity.
                switch (mPrinoTo.auth.loggedUser.status) {
                    case NEW:
                        showVerifyEmailAlert();
                        mPrinoTo.auth.logout(null);
                        return;
                    case DELETED:
                        showAccountDeletedAlert();
                        mPrinoTo.auth.logout(null);
                        return;
                    default:
                        break;
                }

                Intent intent = new Intent(this, SightedMainActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * The negative button re-sends the activation email, and the positive one only closes the
     * alert.
     */
    private void showVerifyEmailAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.login_verify_email_alert_title);
        alertDialogBuilder.setMessage(R.string.login_verify_email_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.login_verify_email_alert_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.login_verify_email_alert_send_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                reSendActivationEmail();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Reached only for visually impaired accounts in WAITING status.
     */
    private void showInReviewAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.login_user_account_in_review_VIP_alert_title);
        alertDialogBuilder.setMessage(R.string.login_user_account_in_review_VIP_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.login_user_account_in_review_VIP_alert_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Shared by the BANNED and DISCARDED cases of visually impaired accounts.
     */
    private void showAccountSuspendedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.login_user_account_suspended_VIP_alert_title);
        alertDialogBuilder.setMessage(R.string.login_user_account_suspended_VIP_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.login_user_account_suspended_VIP_alert_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    private void showAccountDeletedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.login_user_account_deleted_alert_title);
        alertDialogBuilder.setMessage(R.string.login_user_account_deleted_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.login_user_account_deleted_alert_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Shows a toast rather than a dialog for the local empty-field check.
     */
    private void showInvalidCredentialsAlert() {
        Toast.makeText(getBaseContext(), getString(R.string.login_invalid_credentials), Toast.LENGTH_LONG).show();
    }

    /**
     * Recover calls recoverPassword(false), because choosing that button already stands as
     * confirmation.
     */
    private void showWrongCredentialsAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.login_wrong_credentials_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.login_wrong_credentials_alert_ok, null);
        alertDialogBuilder.setNegativeButton(R.string.login_wrong_credentials_alert_recover, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                recoverPassword(false);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Used for every login failure other than a wrong-credentials error.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), getString(R.string.login_login_failed_toast), Toast.LENGTH_LONG).show();
    }

    /**
     * Hiding the keyboard needs the focused view's window token, so nothing happens when no view
     * has focus or the input method is not taking text.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm.isAcceptingText()) {
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Asks the API to resend the activation mail and reports success or failure in an alert posted
     * to the main thread.
     */
    private void reSendActivationEmail() {
    {
        mPrinoTo.auth.resendActivationEmail(new Callback() {
            @Override
            public void onFailure(final APIError apiError) {
                super.onFailure(apiError);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            // LoginActivity.this is needed here because inside the Runnable, this
                            // refers to the Runnable.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

                            alertDialogBuilder.setTitle(R.string.login_verify_email_error_alert_title);
                            alertDialogBuilder.setMessage(R.string.login_verify_email_error_alert_body);

                            alertDialogBuilder.setPositiveButton(R.string.login_verify_email_error_alert_ok, null);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                    }
                });
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

                            alertDialogBuilder.setTitle(R.string.login_verify_email_sent_alert_title);
                            alertDialogBuilder.setMessage(R.string.login_verify_email_sent_alert_body);

                            alertDialogBuilder.setPositiveButton(R.string.login_verify_email_sent_alert_ok, null);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                    }
                });
            }
        });

    }}

    /**
     * Leaves the app for the recovery web page through ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can handle it.
     */
    private void openPasswordRecoveryPage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/auth/password-recovery/"));
        startActivity(browserIntent);
    }

    /**
     * true, from the forgot-password link, asks first with Reset and Cancel; false, from the
     * wrong-credentials alert, opens the page at once.
     */
    private void recoverPassword(boolean withConfirmation) {
        if (withConfirmation) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(R.string.login_reset_password_alert_title);
            alertDialogBuilder.setMessage(R.string.login_reset_password_alert_body);

            alertDialogBuilder.setPositiveButton(R.string.login_reset_password_alert_button_reset, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    openPasswordRecoveryPage();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.login_reset_password_alert_button_cancel, null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        else {
            openPasswordRecoveryPage();
        }
    }

}
