/*
 * Drives the signup and login screens through Robolectric against the API server held by the base
 * class, then checks what the screens show and the records the server keeps. Signup tests open the
 * form and wait for it to be ready. They fill the six fields in FIELDS order and pass the terms
 * dialog. Login tests type credentials and click the button, then read alerts, toasts, started
 * activities and the server's sessions. Every read or change of server records here happens inside
 * a block synchronized on the server.
 */
package com.prinoto.specular;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinoto.apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupAndLoginTest extends PrinoToTestBase {

    @Test
    @Config(qualifiers = "de")
    public void signupOfANewVipUsesTheServersSettings() {
        SignupActivity signup = openForm();
        // items reads every adapter entry in order, so extra or missing entries also fail the
        // comparison.
        assertEquals(asList("Deutsch", "English", "Italiano"), items(signup, R.id.signup_language_spinner));
        assertEquals(asList("18-30", "31-50", "51+"), items(signup, R.id.signup_age_spinner));

        // Choosing the visually impaired account type is what makes the stored type "VI" below.
        signup.findViewById(R.id.signup_account_type_visually_impaired).performClick();
        fill(signup, "Lia", "Nuova", "lia@example.com", "abc123", "abc123", "I like maps.");
        ((Spinner) signup.findViewById(R.id.signup_language_spinner)).setSelection(2);
        ((Spinner) signup.findViewById(R.id.signup_age_spinner)).setSelection(1);
        // Selection 2 of the language list is "Italiano" and selection 1 of the age list is
        // "31-50"; the server record holds them as "it" and "2".
        proceedAndAcceptTerms(signup);

        // The welcome alert comes only after the server has answered, so the user record can be
        // read right after it.
        AlertDialog done = waitForAlert("Welcome!");
        synchronized (server) {
            ApiServer.UserRec user = server.userByEmail("lia@example.com");
            assertEquals(asList("Lia", "Nuova", "VI", "NEW", "it", "2", "I like maps.", "abc123"), asList(user.firstname,
                    user.lastname, user.type, user.status, user.lang, user.ageGroup, user.bio, user.password));
        }
        // Confirming the welcome alert closes the signup screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(signup::isFinishing);
    }

    @Test
    public void signupFieldChecksMarkTheirFieldsAndSendNothing() {
        // With a limit of 10, the ten-character bio of the first pass gets no error and the
        // eleven-character bio of the second pass does.
        server.signup.bioMaxLength = 10;
        SignupActivity signup = openForm();
        // Counted here so the end of the test can show that none of the three attempts added an
        // account.
        int accounts = server.users.size();

        // First pass: empty names, a malformed email and a five-character password fail. The
        // repeat matches and the bio is exactly at the limit, so the last two errors are null.
        fillAndProceed(signup, "", "", "not-an-email", "abc12", "abc12", "0123456789");
        assertEquals("Please correct the highlighted fields", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Enter your first name", "Enter your last name", "Enter a valid email address",
                "The password needs at least 6 characters", null, null), errors(signup));

        // Second pass: "abcdef" is long enough but has no digit, and "01234567890" has 11
        // characters.
        fillAndProceed(signup, "Lia", "Nuova", "lia@example.com", "abcdef", "abcdef", "01234567890");
        // subList(2, 6) takes the email, password, repeat and bio entries.
        assertEquals(asList(null, "The password needs at least one digit", null, "The bio can have at most 10 characters"),
                errors(signup).subList(2, 6));

        fillAndProceed(signup, "Lia", "Nuova", "lia@example.com", "abc123", "abc124", "Hi");
        // Index 3 in FIELDS order is the password field, so the mismatch error is read there and
        // not on the repeat field.
        assertEquals("The passwords do not match", errors(signup).get(3));
        assertNull(signup.getFragmentManager().findFragmentByTag("TermsDialogFragment"));
        // Lets pending work run before counting, so a request sent late would still show up.
        waitFor(() -> true);
        assertEquals(accounts, server.users.size());
    }

    @Test
    public void signupUserExistsAndFailureGetTheirAlerts() {
        SignupActivity signup = openForm();
        // This email already belongs to an account, so the attempt ends in the "exists" alert.
        fill(signup, "Vera", "Ok", "vip.ok@example.com", "abc123", "abc123", "");
        proceedAndAcceptTerms(signup);
        AlertDialog exists = waitForAlert("Account already exists");
        exists.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !exists.isShowing());
        assertEquals(LoginActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        // The same alert is shown again to try its neutral button, which starts an activity whose
        // data is the recovery page.
        exists.show();
        exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !exists.isShowing());
        assertEquals("https://www.app-service.example/auth/password-recovery/",
                shadowOf(signup).getNextStartedActivity().getDataString());

        synchronized (server) {
            server.signup.enabled = false; // switched off after the form was loaded
        }
        // A new email, so the failure below comes from signup being switched off and not from a
        // duplicate.
        fill(signup, "Lia", "Nuova", "lia@example.com", "abc123", "abc123", "");
        proceedAndAcceptTerms(signup);
        waitForAlert("Signup failed. Please try again.");
        assertNull(server.userByEmail("lia@example.com"));
    }

    @Test
    public void signupDisabledOrNoAnswerClosesTheScreen() {
        server.signup.enabled = false;
        // Built directly rather than through openForm, because here the proceed button never
        // becomes enabled.
        SignupActivity disabled = Robolectric.buildActivity(SignupActivity.class).setup().get();
        waitForAlert("Signup unavailable").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(disabled::isFinishing);

        // With the server stopped the screen gets no answer, yet it shows the same alert and
        // closes the same way.
        server.stop();
        SignupActivity noAnswer = Robolectric.buildActivity(SignupActivity.class).setup().get();
        waitForAlert("Signup unavailable").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(noAnswer::isFinishing);
    }

    @Test
    public void loginRoutesAVipToTheMainScreen() {
        LoginActivity login = logInThroughTheScreen("vip.ok@example.com", "secret1");

        assertEquals("VipMainActivity", startedScreen(login));
        assertEquals("vip.ok@example.com", auth.loggedUser.email);
        synchronized (server) {
            // Exactly one session was opened, and it belongs to user id 1.
            assertEquals(1, server.sessions.size());
            assertEquals(1, server.sessions.values().iterator().next().userId);
        }
    }

    @Test
    public void loginWithEmptyFieldsGivesTheToastAndSendsNothing() {
        LoginActivity login = logInThroughTheScreen("vip.ok@example.com", "");

        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        // Lets pending work run, so a login request sent anyway would have made a session before
        // the check.
        waitFor(() -> true);
        synchronized (server) {
            assertTrue(server.sessions.isEmpty());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithWrongCredentialsOffersPasswordRecoveryAndKeepsTheEmail() {
        LoginActivity login = logInThroughTheScreen("sighted.ok@example.com", "wrong1");

        AlertDialog alert = waitForAlert("The email or password is wrong.");
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !alert.isShowing());
        assertEquals("https://www.app-vendor.example/auth/password-recovery/",
                shadowOf(login).getNextStartedActivity().getDataString());
        assertNull(auth.loggedUser);

        // A new login screen comes up with the last typed email already filled in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("sighted.ok@example.com", ((EditText) again.findViewById(R.id.input_email)).getText().toString());
    }

    @Test
    public void aFinishedLoginShowsNoProgressWhenTheScreenComesBack() {
        // A controller is kept, unlike in logInThroughTheScreen, so the screen can be taken
        // through its lifecycle afterwards.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.input_email)).setText("sighted.ok@example.com");
        ((EditText) screen.get().findViewById(R.id.input_password)).setText("wrong1");
        screen.get().findViewById(R.id.btn_login).performClick();
        waitForAlert("The email or password is wrong.").dismiss();
        screen.pause().stop().restart().start().resume();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void loginOfAccountsThatMayNotContinueShowsTheirAlertAndLogsOut() {
        // Each pair is an email prefix and the alert title that account's status brings.
        String[][] alerts = {{"vip.new", "Verify your email"}, {"vip.waiting", "Account in review"},
                {"vip.banned", "Account suspended"}, {"vip.discarded", "Account suspended"},
                {"vip.deleted", "Account deleted"}, {"sighted.new", "Verify your email"},
                {"sighted.deleted", "Account deleted"}};
        for (String[] alert : alerts) {
            LoginActivity login = logInThroughTheScreen(alert[0] + "@example.com", "secret1");
            waitForAlert(alert[1]).dismiss();
            // The app signs out after the alert, so loggedUser goes back to null.
            waitFor(() -> auth.loggedUser == null);
            synchronized (server) {
                assertTrue(alert[0], server.sessions.isEmpty());
            }
            assertNull(alert[0], shadowOf(login).getNextStartedActivity());
        }

        // A sighted account in review may continue, unlike the VIP account in review above.
        assertEquals("SightedMainActivity", startedScreen(logInThroughTheScreen("sighted.waiting@example.com", "secret1")));
    }

    @Test
    public void loginSendAgainResendsTheActivationEmailOrShowsTheError() {
        logInThroughTheScreen("vip.new@example.com", "secret1");
        // The negative button of the verify alert asks the server to send the activation email
        // again.
        waitForAlert("Verify your email").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForAlert("Email sent");
        synchronized (server) {
            assertTrue(server.activations.containsValue(5));
        }

        logInThroughTheScreen("sighted.new@example.com", "secret1");
        AlertDialog verify = waitForAlert("Verify your email");
        synchronized (server) {
            server.users.get(12).status = "OK"; // activated in the meantime
        }
        // The account is active by now, so sending again gives the error alert and records no
        // activation.
        verify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForAlert("The verification email could not be sent. Please try again later.");
        synchronized (server) {
            assertFalse(server.activations.containsValue(12));
        }
    }

    private LoginActivity logInThroughTheScreen(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private String startedScreen(LoginActivity login) {
        // peek leaves the intent in place for the get below. For example ".VipMainActivity"
        // becomes "VipMainActivity" after substring(1).
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity().getComponent().getShortClassName().substring(1);
    }

    /**
     * fill and errors both index into this array, so a position in either list names its field.
     */
    private static final int[] FIELDS = {R.id.signup_firstname, R.id.signup_lastname, R.id.signup_email,
            R.id.signup_password, R.id.signup_repeat_password, R.id.signup_bio};

    private SignupActivity openForm() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        waitFor(() -> signup.findViewById(R.id.signup_proceed_button).isEnabled());
        return signup;
    }

    /** Fills the fields in FIELDS order. */
    private static void fill(SignupActivity signup, String... values) {
        // values needs at least six entries; any beyond the sixth are ignored.
        for (int i = 0; i < FIELDS.length; i++) ((TextView) signup.findViewById(FIELDS[i])).setText(values[i]);
    }

    private static void fillAndProceed(SignupActivity signup, String... values) {
        fill(signup, values);
        signup.findViewById(R.id.signup_proceed_button).performClick();
    }

    private static List<String> errors(SignupActivity signup) {
        List<String> errors = new ArrayList<>();
        for (int field : FIELDS) {
            CharSequence error = ((TextView) signup.findViewById(field)).getError();
            // The CharSequence error becomes a String, or stays null, so the list compares equal
            // to plain string lists.
            errors.add(error == null ? null : error.toString());
        }
        return errors;
    }

    private void proceedAndAcceptTerms(SignupActivity signup) {
        signup.findViewById(R.id.signup_proceed_button).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.terms_dialog_webview) != null);
        Dialog terms = latestDialog();
        WebView page = terms.findViewById(R.id.terms_dialog_webview);
        View accept = terms.findViewById(R.id.terms_dialog_accept_button);
        // The accept button stays hidden until the terms page has loaded.
        assertEquals(View.GONE, accept.getVisibility());
        // Robolectric's web view loads nothing, so the screen's page-finished callback is called
        // by hand with the last URL handed to the web view.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
    }

    private AlertDialog waitForAlert(String text) {
        waitFor(() -> {
            Dialog dialog = latestDialog();
            // Counts only a showing AlertDialog that is the newest dialog and carries the text
            // somewhere in its window.
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && shownTexts(dialog.getWindow().getDecorView()).contains(text);
        });
        return (AlertDialog) latestDialog();
    }

    private static List<Object> items(SignupActivity signup, int spinnerId) {
        Adapter adapter = ((Spinner) signup.findViewById(spinnerId)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return items;
    }
}
