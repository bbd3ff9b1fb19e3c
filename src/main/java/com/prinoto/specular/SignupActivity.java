/*
 * Runs the sign-up screen: it asks the server for the sign-up settings, fills the language and age
 * spinners from the reply, checks the form locally and, once the user accepts the terms dialog,
 * sends the account request. The Proceed button stays disabled until the settings call reports
 * sign-up as enabled, so mAvailableLangs, mAvailableAges and mBioMaxLength are always filled
 * before any validation or sign-up code reads them. Network callbacks are re-posted through
 * mHandler so every dialog and view change runs on the main thread. Each outcome ends in an alert:
 * sign-up disabled, success, user already exists, or a generic failure.
 */
package com.prinoto.specular;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.Utils;
import com.prinoto.api.APIClient;
import com.prinoto.api.APIClientCallback;
import com.prinoto.api.APIError;
import com.prinoto.api.APIErrorID;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.RemoteLogger;
import com.prinoto.api.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Response;

public class SignupActivity extends AppCompatActivity {

   static private String TAG="BS_signup_activity";

    private final APIClient mApiClient = APIClient.getInstance();
    /**
     * Maps a language display name back to its server code (the reverse of the server's
     * code-to-name map), so signup() can turn the spinner's selected text into a code.
     */
    private TreeMap<String, String> mAvailableLangs;
    /**
     * Maps an age-group display name back to its server key, in the same way as mAvailableLangs.
     */
    private TreeMap<String, String> mAvailableAges;
    /**
     * Boxed and null until the settings reply arrives; validateBio() unboxes it, which only
     * happens after the reply has enabled the Proceed button.
     */
    private Integer mBioMaxLength;


    private RadioGroup mAccountTypeRadioGroup;
    private RadioButton mAccountTypeSightedRadioButton;
    private RadioButton mAccountTypeVIPRadioButton;
    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;
    private Spinner mLanguageSpinner;
    private Spinner mAgeSpinner;
    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextView mRepeatPasswordTextView;
    private EditText mBioEditText;
    private Button mProceedButton;

    private Toolbar mToolbar;

    /**
     * Bound to the main looper, so any Runnable posted here from an API callback can safely touch
     * views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        mAccountTypeRadioGroup = (RadioGroup)findViewById(R.id.signup_account_type_radio_group);
        mAccountTypeSightedRadioButton=(RadioButton)findViewById(R.id.signup_account_type_sighted);
        mAccountTypeVIPRadioButton=(RadioButton)findViewById(R.id.signup_account_type_visually_impaired);
        mFirstNameTextView=(TextView)findViewById(R.id.signup_firstname);
        mLastNameTextView=(TextView)findViewById(R.id.signup_lastname);
        mLanguageSpinner =(Spinner)findViewById(R.id.signup_language_spinner);
        mAgeSpinner=(Spinner)findViewById(R.id.signup_age_spinner);
        mEmailTextView=(TextView)findViewById(R.id.signup_email);
        mPasswordTextView=(TextView)findViewById(R.id.signup_password);
        mRepeatPasswordTextView=(TextView)findViewById(R.id.signup_repeat_password);
        mBioEditText=(EditText)findViewById(R.id.signup_bio);
        mProceedButton=(Button) findViewById(R.id.signup_proceed_button);
        mToolbar=(Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(mToolbar);
        // Shows the Up arrow in the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Check if the user is using the screen reader: if yes, automatically enable
        *  "Visually Impaired Account type
        */
        if (Utils.isScreenReaderRunning(this)){
            // The account type defaults to visually impaired whenever a screen reader is active at
            // launch; the user can still change it before submitting.
            mAccountTypeVIPRadioButton.setChecked(true);
            mAccountTypeSightedRadioButton.setChecked(false);
        }
        else{
            mAccountTypeVIPRadioButton.setChecked(false);
            mAccountTypeSightedRadioButton.setChecked(true);
        }

        /* The proceed button is greyed out (and disabled) by default. It gets enabled by
         * the following method if signup is enabled
         */
        mProceedButton.setEnabled(false);
        mProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProceedButton();
            }
        });

        // The spinners, the keyboard-advance handlers and the Proceed button all depend on this
        // reply.
        loadSignupSettings();
    }

    /**
     * Get signup settings from the server:
     * - available languages
     * - available age groups
     * - bio's max length
     * If the signup is disabled server-side (or the request fails), a "signup disabled"
     * popup is shown.
     *
     */
    private void loadSignupSettings(){
        // Shown until the request finishes; both the success and the failure paths dismiss it.
        final ProgressDialog loadingProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        loadingProgressDialog.setIndeterminate(true);
        loadingProgressDialog.setMessage(getString(R.string.signup_activity_please_wait));
        loadingProgressDialog.show();

        mApiClient.GET("/signup", new APIClientCallback() {
            @Override
            public void onSuccess(final JsonObject responseObject, Response response) {

                super.onSuccess(responseObject, response);
                // The reply is processed on the main thread because it enables the button and sets
                // spinner adapters.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        loadingProgressDialog.dismiss();

                        // A missing or false "enabled" flag leaves the button disabled, and the
                        // only way out is the alert, which closes the activity.
                        if(responseObject.get("enabled").getAsBoolean()) {
                            mProceedButton.setEnabled(true);    // At this point proceed button can be enabled
                            // Parse available languages (code -> name)
                            Gson gson = new Gson();
                            // The server sends languages as code -> display name; TreeMap keeps
                            // them sorted by code.
                            TreeMap<String, String> availableLangs = gson.fromJson(responseObject.getAsJsonObject("availableLangs"), new TypeToken<TreeMap<String, String>>(){}.getType());
                            mAvailableLangs = Utils.reverseTreeMap(availableLangs);

                            // Built with the device language first, followed by the rest in code
                            // order. For example, with a default locale of "it" and server codes
                            // {de, en, it}, the list reads Italian, German, English.
                            List<String> languagesList = new ArrayList<String>();

                            // Add the preferred locale as first element
                            String preferredLangCode=java.util.Locale.getDefault().getLanguage();
                            Log.d(TAG, "Preferred lang:"+preferredLangCode);
                            // If the device language is not offered, nothing is moved to the front
                            // and the mismatch is reported to the remote log.
                            if (availableLangs.containsKey(preferredLangCode))
                                languagesList.add(availableLangs.get(preferredLangCode));
                            else
                                RemoteLogger.log("Default locale ("+preferredLangCode+") not found in available languages");

                            // Add the remaining available languages
                            for (Map.Entry<String, String> entry : availableLangs.entrySet()) {
                                // Skips the preferred code so it is not listed twice.
                                if (!entry.getKey().equals(preferredLangCode))
                                    languagesList.add(entry.getValue());
                            }
                            // Age labels are listed in the sorted order of their keys, not the
                            // order the server sent them in.
                            TreeMap<String, String> availableAges = gson.fromJson(responseObject.getAsJsonObject("ageRanges"), new TypeToken<TreeMap<String, String>>(){}.getType());
                            List<String> agesList = new ArrayList<String>();
                            for (Map.Entry<String, String> entry : availableAges.entrySet()) {
                                agesList.add(entry.getValue());
                            }

                            mAvailableAges = Utils.reverseTreeMap(availableAges);
                            // Stored for validateBio(), which formats it into its error message.
                            mBioMaxLength = responseObject.get("bioMaxLength").getAsInt();

                            setupLanguageAndAgeSpinners(languagesList, agesList);

                            // After a short delay, enable all event handlers
                            // to trigger the appropriate actions
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Attached one second after the adapters are set, so the
                                    // selection the spinners make when they are first filled does
                                    // not set off the automatic jump from spinner to spinner.
                                    setupEventHandlers();
                                }
                            },1000);
                        } else
                            showSignUpDisabledAlert();
                    }
                });                    }

            @Override
            public void onFailure(APIError error, Exception exception) {
                super.onFailure(error, exception);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingProgressDialog.dismiss();
                        // Any request failure gets the same alert as a server that has sign-up
                        // disabled, so the user cannot reach the form without settings.
                        showSignUpDisabledAlert();
                    }
                });
            }
        }, false);


    }


    /**
     * Assign event handlers for languages and ages spinners.
     * The goal is to move the input from spinner to spinner automatically,
     * minimizing the number of actions requested to the user.
     */
    private void setupEventHandlers() {
        // Chains the form: "Next" on the last name opens the language dropdown, picking a language
        // opens the age dropdown, and picking an age brings the keyboard back on the email field.
        mLastNameTextView.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only IME_ACTION_NEXT moves on to the spinner; returning true for every
                        // action also stops the default handling of other actions such as "done".
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            hideSoftKeyBoard();
                            v.clearFocus();
                            mLanguageSpinner.requestFocus();
                            mLanguageSpinner.performClick();
                        }
                        return true;
                    }
                });

        mLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Opening the age dropdown straight away means a single tap per spinner is enough.
                mAgeSpinner.requestFocus();
                mAgeSpinner.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED brings the keyboard back, which hideSoftKeyBoard() closed when focus
                // moved to the spinners.
                imm.toggleSoftInputFromWindow(mEmailTextView.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                mEmailTextView.requestFocus();
                mEmailTextView.performClick();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Show an dialog with a message saying that signup is disabled
     * The dialog has a "back" button that takes
     * to the previous activity
     */
    void showSignUpDisabledAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.signup_disabled_alert_title)
                .setMessage(R.string.signup_disabled_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.signup_disabled_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Closes the sign-up screen, because the form cannot be used without server
                // settings.
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Fill up language and ages spinners
     * @param languages a list of languages -- the first element in the list is the default device language
     * @param ages a sorted list of ages
     */
    void setupLanguageAndAgeSpinners(List<String> languages, List<String> ages){

       // LANGUAGES SPINNER
        ArrayAdapter<String> langsArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, languages);
        // The closed spinner uses the compact item layout and the open dropdown uses the taller
        // one.
        langsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLanguageSpinner.setAdapter(langsArrayAdapter);

        // AGES SPINNER
        ArrayAdapter<String> agesArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ages);
        agesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAgeSpinner.setAdapter(agesArrayAdapter);
    }

    /**
     * Check that all fields in the form are valid
     */
    void onProceedButton(){

        // Hide keyboard
        hideSoftKeyBoard();

        // Every validator is called so that each invalid field shows its own error at once, rather
        // than stopping at the first failure.
        boolean proceed=true;
        // Check that all fields are filled
        if (!validateFirstName()) proceed=false;
        if (!validateLastName()) proceed=false;
        // Because of ||, the repeat check only runs when the password itself is valid, so a
        // mismatch error never hides a too-short or no-digit error.
        if (!validatePassword()||!validateRepeatPassword()) proceed=false;
        if (!validateEmail()) proceed=false;
        if (!validateBio()) proceed=false;

        if (!proceed) {
            Toast.makeText(getBaseContext(), R.string.signup_impossible_to_proceed_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // If user is OK with the form, then show the terms of use
            // When accepted, the code will call the signup() method
            TermsDialogFragment dialogFragment= new TermsDialogFragment();
            // signup() runs only from onAccepted; cancelling leaves the form filled so the user
            // can try again.
            dialogFragment.setListener(new TermsDialogFragment.Listener() {
                @Override
                public void onCanceled() {
                    Toast.makeText(getBaseContext(), R.string.signup_accept_terms_required, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAccepted() {
                    signup();
                }
            });
            dialogFragment.show(getFragmentManager(), "TermsDialogFragment");
        }
    }


    /**
     * Sign up with the current values (assuming they have been validated)
     */
    void signup(){

        UserType type;
        // Any checked id other than the sighted button, including none, is sent as visually
        // impaired.
        if (mAccountTypeRadioGroup.getCheckedRadioButtonId() == R.id.signup_account_type_sighted)
            type=UserType.SIGHTED;
        else
            type=UserType.VISUALLY_IMPAIRED;

        // The spinner holds display names; the reversed map turns the selected name back into the
        // server's language code.
        String language=mAvailableLangs.get(mLanguageSpinner.getSelectedItem());
        Log.d(TAG,"LANGUAGE:"+language);
        String ageGroup=mAvailableAges.get(mAgeSpinner.getSelectedItem());
        Log.d(TAG,"AGE:"+ageGroup);

        HashMap<String, String> settings = new HashMap<String, String>();
        // Records whether a screen reader is running at submit time, as "1" or "0", separately
        // from the account type the user chose.
        settings.put("usesScreenreader", Utils.isScreenReaderRunning(this)?"1":"0");

        final ProgressDialog loadingProgressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        loadingProgressDialog.setIndeterminate(true);
        loadingProgressDialog.setMessage(getString(R.string.signup_activity_please_wait));
        loadingProgressDialog.show();

        // Fields are sent as typed, without trimming; the callbacks below post every UI change to
        // the main thread.
        PrinoTo.getInstance().auth.signup(mFirstNameTextView.getText().toString(), mLastNameTextView.getText().toString(), type, mEmailTextView.getText().toString(),mPasswordTextView.getText().toString(), language, mBioEditText.getText().toString(), ageGroup, settings, new com.prinoto.api.Callback() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSuccesfullRegistrationAlert();
                    }
                });

            }
            @Override
            public void onFailure(final APIError error) {
                super.onFailure(error);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null error, or any error other than "user already exists", falls
                        // through to the generic failure alert.
                        if (error!=null && error.id== APIErrorID.APIErrorUserAlreadyExists)
                            showUserExistsAlert();
                        else
                            showRegistrationFailedAlert();
                    }
                });


            }

            @Override
            public void onCompletion() {
                super.onCompletion();
                // Runs for both success and failure, so the progress dialog is dismissed on either
                // path.
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        loadingProgressDialog.dismiss();
                    }
                });
            }
        });

    }

    /***** Input validation methods ***************/

    private boolean validateFirstName() {
        boolean ret=true;

        // Only checks for an empty field; the error marker set here is not cleared by a later
        // valid entry.
        if (mFirstNameTextView.getText().length() == 0) {
            mFirstNameTextView.setError(getString(R.string.signup_invalid_firstname));
            ret=false;
        }
        return ret;
    }

    private boolean validateLastName() {
        boolean ret=true;

        if (mLastNameTextView.getText().length() == 0) {
            mLastNameTextView.setError(getString(R.string.signup_invalid_lastname));
            ret=false;
        }
        return ret;
    }

    private boolean validateEmail() {
        boolean ret=true;

        String s = mEmailTextView.getText().toString();
        // Checks the address against Android's Patterns.EMAIL_ADDRESS and clears the error marker
        // once the address is valid.
        if ((s.length() == 0) || !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
            ret=false;
            mEmailTextView.setError(getString(R.string.signup_invalid_email));
        } else
            mEmailTextView.setError(null);

        return ret;
    }

    private boolean validatePassword() {
        boolean ret=false;

        String password = mPasswordTextView.getText().toString();
        // Rules: at least 6 characters and at least one digit. For example, "abc12" fails as too
        // short and "abcdef" fails for having no digit, while "abcde1" passes.
        if (password.length()<6)
            mPasswordTextView.setError(getString(R.string.signup_password_too_short_error));
        else {
            if (!password.matches(".*\\d+.*"))
                mPasswordTextView.setError(getString(R.string.signup_password_no_digit_error));
            else {
                mPasswordTextView.setError(null);
                ret = true;
            }
        }

        return ret;
    }

    private boolean validateRepeatPassword() {
        boolean ret=true;

        String password = mPasswordTextView.getText().toString();
        String repeatPassword = mRepeatPasswordTextView.getText().toString();
        // A mismatch is marked on the password field, not on the repeat field.
        if (!password.equals(repeatPassword)){
            ret=false;
            mPasswordTextView.setError(getString(R.string.signup_password_mismatch));
        }

        return ret;
    }

    private boolean validateBio(){
        boolean ret=true;

        // Equal to the limit is allowed: with a limit of 200, 200 characters pass and 201 fail.
        if (mBioEditText.getText().toString().length()>mBioMaxLength){
            ret = false;
            mBioEditText.setError(getString(R.string.signup_bio_too_long, mBioMaxLength));
        }

        return ret;
    }


    /***** Alerts ************************************/

    void showSuccesfullRegistrationAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.signup_completed_alert_title)
                .setMessage(R.string.signup_completed_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.signup_completed_alert_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // After a successful registration the screen closes and returns to the previous
                // activity.
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    void showRegistrationFailedAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.signup_error_alert_title);

        // A null listener makes OK just dismiss the dialog, leaving the form filled so the user
        // can try again.
        alertDialogBuilder.setPositiveButton(R.string.signup_error_alert_ok, null);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    void showUserExistsAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.signup_user_exists_alert_title)
                .setMessage(R.string.signup_user_exists_alert_body);

        alertDialogBuilder.setPositiveButton(R.string.signup_user_exists_alert_ok, null);

        // Opens the password recovery web page in the browser through an ACTION_VIEW intent.
        alertDialogBuilder.setNeutralButton(R.string.signup_user_exists_alert_forgot_password, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-service.example/auth/password-recovery/"));
                startActivity(browserIntent);
            }
        });
        // Starts the login screen on top of this one without finishing it.
        alertDialogBuilder.setNegativeButton(R.string.signup_user_exists_alert_login, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent i = new Intent(SignupActivity.this, LoginActivity.class);
                startActivity(i);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Hide the onscreen keyboard
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) SignupActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        // The window token comes from the focused view, so the call is skipped when nothing has
        // focus or the keyboard is not taking input.
        if(imm.isAcceptingText() && (getCurrentFocus()!=null)) {
            imm.hideSoftInputFromWindow(SignupActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
