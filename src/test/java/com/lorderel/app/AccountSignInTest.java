/*
 * Drives the app through its account screens under Robolectric, as a user would, against the
 * server that StubServer starts. The shared steps build on one another: AppHost.start launches the
 * app, tab and click move between screens, type fills fields of the fragment in container_fl, and
 * signIn, submit or dialogMessage act and then wait for the answer. Accounts are made or checked
 * directly on the server with server and register, beside the app, so each test starts with a
 * fresh email and can check the server's state apart from the UI. The process rule lets a test's
 * pending requests finish before the next test begins.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorderel.app.dialog.OkDialog;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in and its continuations, sign up, forgotten password, sign out, delete account. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

    /**
     * Each test ends as a process would: the rule drains the app's background tasks before the
     * next test starts.
     */
    @Rule
    public final TestRule process = AppHost.process();

    /**
     * The password that register and signedIn share, so an account made with register can then
     * sign in through the app.
     */
    static final String PASSWORD = "secret123";

    // ---- steps shared by the account tests ----

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** The replacement server's answer to a request made beside the app: test setup and checks. */
    static JSONObject server(String... pairs) {
        // Started on each call, so setup requests work even before AppHost.start has run.
        StubServer.start();
        try {
            // Builds a form body: server("page", "signup", "email", "a@b") sends
            // "json=1&page=signup&email=a%40b". Only the values are encoded, and the pairs must
            // come as name, then value.
            StringBuilder body = new StringBuilder("json=1");
            for (int i = 0; i < pairs.length; i += 2) {
                body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            // Writing to getOutputStream makes this a POST; the reply is read whole and parsed as
            // one JSON object.
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.shop.example/index.php").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure surfaces as an unchecked IllegalStateException, so callers need no
            // throws clause. This includes an odd count of pairs, where the last name has no value
            // and the array index runs out.
            throw new IllegalStateException(e);
        }
    }

    static String register() {
        String email = newEmail();
        // Creates the account on the server only; the app stores no user until a test signs in
        // through it.
        server("page", "signup", "email", email, "password", PASSWORD, "first_name", "Ann", "last_name", "Reader");
        return email;
    }

    static Fragment shown(Activity home) {
        // The screen is whichever fragment the support fragment manager holds in container_fl; it
        // is null before any fragment is added.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    /** Waits for the screen, then lets a second pass on it, as a user takes before acting. */
    static void await(Activity home, Class<?> screen) {
        // Passes as soon as the shown fragment is an instance of screen, subclasses included.
        AppHost.await(screen.getSimpleName(), () -> screen.isInstance(shown(home)));
        // One more second of main-looper time runs delayed posts the new screen made on arrival,
        // so the next step acts on a settled screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * index counts the tab bar's children from zero; AppStartTest shows 0 as Browse, 1 as My
     * Library and 2 as My Account.
     */
    static void tab(Activity home, int index) {
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(index).performClick();
        // Waits for any resumed fragment, not a particular class, so callers that need one screen
        // follow this with await.
        AppHost.await("tab " + index, () -> shown(home) != null && shown(home).isResumed());
    }

    /** Clicks the shown view with this text, or the nearest clickable view around it. */
    static void click(Activity home, String text) {
        // Searches only the activity's own window; a dialog has a window of its own, so its texts
        // are not found here.
        View view = find(home.getWindow().getDecorView(), text);
        // On a miss, the failure message lists every visible text, which shows what screen was up.
        assertTrue(text + " in " + AppHost.visibleTexts(home.getWindow().getDecorView()), view != null);
        // A label inside a clickable row is often not clickable itself, so the climb reaches the
        // row, as a tap on the label would.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // With a condition that already holds, await makes exactly one pass: the main looper idles
        // and service intents are delivered once, so the click's immediate effects have run.
        AppHost.await("after " + text, () -> true);
    }

    /**
     * Walks depth first in child order and returns the first match, so when a text repeats, the
     * copy earliest in the layout wins.
     */
    private static View find(View view, String text) {
        // A hidden or gone view hides its whole subtree, matching what a user could see.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the text as a CharSequence, so styled text matches by its
        // characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static EditText field(Activity home, int id) {
        // Looks only inside the shown fragment's view, so a field with the same id elsewhere in
        // the window is not found; the fragment must already have a view.
        return shown(home).getView().findViewById(id);
    }

    static void type(Activity home, int id, String text) {
        // Sets the text directly; no key events are sent.
        field(home, id).setText(text);
    }

    static boolean texts(Activity home, String text) {
        // Must match one view's whole text, not a substring: "Signed in as a@b" has to be the full
        // text of a single TextView.
        return AppHost.visibleTexts(home.getWindow().getDecorView()).contains(text);
    }

    /** Waits for the app's ok dialog and returns its message. */
    static String dialogMessage(Dialog before) {
        // before is compared by identity, so callers take it before acting. The message_tv check
        // passes over dialogs that lack that view, such as a progress dialog.
        AppHost.await("a dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.message_tv) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_tv)).getText().toString();
    }

    /** Submits with the button and returns the message of the dialog that answers. */
    static String submit(Activity home, int button) {
        // Taken before the click, so whatever dialog the click opens counts as new.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(button).performClick();
        return dialogMessage(before);
    }

    /** Fills the sign-in screen, which must be shown, and taps Sign In. */
    static void signIn(Activity home, String email, String password) {
        // Waits for the sign-in screen so its fields exist, but not for the answer; callers wait
        // for whatever should follow.
        await(home, SignInFragment.class);
        type(home, R.id.email_signin_et, email);
        type(home, R.id.password_et, password);
        home.findViewById(R.id.signin_btn).performClick();
    }

    /** Signs in through the Account tab's sign-in row. */
    static Activity signedIn(String email) {
        Activity home = AppHost.start();
        // Tab 2 is My Account, which offers a Sign In row while no user is stored.
        tab(home, 2);
        click(home, "Sign In");
        signIn(home, email, PASSWORD);
        // The account screen shows this exact text once signing in has stored the user.
        AppHost.await("signed in", () -> texts(home, "Signed in as " + email));
        return home;
    }

    /**
     * retype is separate from PASSWORD so a test can make the two password fields disagree; the
     * form is filled but not submitted.
     */
    private static Activity signUpForm(String email, String retype) {
        Activity home = AppHost.start();
        tab(home, 2);
        click(home, "Sign Up");
        await(home, SignUpFragment.class);
        type(home, R.id.first_name_et, "Ann");
        type(home, R.id.last_name_et, "Reader");
        type(home, R.id.email_signup_et, email);
        type(home, R.id.password_signup_et, PASSWORD);
        type(home, R.id.retype_pwd_signup_et, retype);
        return home;
    }

    // ---- tests ----

    @Test
    public void signUpSignsTheNewUserIn() {
        String email = newEmail();
        Activity home = signUpForm(email, PASSWORD);
        // No dialog is awaited here: success shows up as the account screen naming the new email.
        home.findViewById(R.id.sign_up_btn).performClick();
        AppHost.await("signed in", () -> texts(home, "Signed in as " + email));
        assertTrue(shown(home) instanceof MyAccountFragment);
    }

    @Test
    public void signUpMarksAMismatchedRetypeAndSendsNothing() {
        String email = newEmail();
        Activity home = signUpForm(email, PASSWORD + "x");
        // The mismatch must be flagged on the password field itself, with no request started.
        assertRefusedHere(home, R.id.sign_up_btn, R.id.password_signup_et);
        // An err when signing in with these credentials shows the server never received the
        // account.
        assertTrue(server("page", "account_details", "email", email, "password", PASSWORD).has("err"));
    }

    @Test
    public void signUpShowsTheServersRefusalOfATakenEmail() {
        // register takes the email on the server first, so the app's sign up meets a taken address
        // and shows the server's refusal as it comes.
        Activity home = signUpForm(register(), PASSWORD);
        assertEquals("An account already uses this email address.", submit(home, R.id.sign_up_btn));
    }

    /** Clicks the button and checks that the field is marked and that no request (with its progress dialog) began. */
    static void assertRefusedHere(Activity home, int button, int field) {
        // The screen and the latest dialog are recorded before the click so both can be compared
        // by identity afterwards.
        Fragment screen = shown(home);
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(button).performClick();
        // One pass of the main looper lets the click's local checks run.
        AppHost.await("the check", () -> true);
        assertTrue(field(home, field).getError() != null);
        // An unchanged latest dialog means no progress dialog opened, so no request began; the
        // same fragment means the screen did not move on.
        assertTrue(ShadowDialog.getLatestDialog() == before && shown(home) == screen);
    }

    private static String openBook(Activity home) {
        // Waits for the browse list's first row, whose title is read and then tapped as a user
        // would.
        AppHost.await("browse rows", () -> home.findViewById(R.id.title_tv) != null);
        String title = ((TextView) home.findViewById(R.id.title_tv)).getText().toString();
        // click finds the first visible view with that text, which is this row's title.
        click(home, title);
        await(home, BrowseBookDescFragment.class);
        AppHost.await("the book page", () -> texts(home, title));
        return title;
    }

    @Test
    public void signInFromABookPageReturnsToThatBook() {
        String email = register();
        Activity home = AppHost.start();
        String title = openBook(home);
        // Adding to the wishlist while signed out leads to the sign-in screen, which signIn waits
        // for.
        home.findViewById(R.id.browse_desc_add_wishlist_btn).performClick();
        signIn(home, email, PASSWORD);
        AppHost.await("the book page again", () -> shown(home) instanceof BrowseBookDescFragment && texts(home, title));
        // A non-empty User read from the app's storage shows that signing in stored the user.
        assertTrue(texts(home, "Browse") && !new User(home).isEmpty());
    }

    @Test
    public void signInFromMyLibraryReturnsToTheLibrary() {
        String email = register();
        Activity home = AppHost.start();
        // Tab 1 is My Library, which offers Sign In while no user is stored.
        tab(home, 1);
        click(home, "Sign In");
        signIn(home, email, PASSWORD);
        await(home, MyLibraryFragment.class);
        assertTrue(texts(home, "Manage"));
    }

    @Test
    public void signInFromCheckoutReturnsToCheckout() throws Exception {
        String email = register();
        Activity home = AppHost.start();
        Bundle args = new Bundle();
        // The book is taken from the server's own answer for book 1001, the first entry of
        // booksList, so the model carries what the app would have received.
        JSONObject book = server("page", "book_details", "id", "1001").getJSONObject("response").getJSONArray("booksList").getJSONObject(0);
        // Checkout is opened directly through showFragment with the book under "BrowseBook",
        // without going through the browse screens.
        args.putSerializable("BrowseBook", new BrowseBookModel(book));
        ((HomeActivity) home).showFragment("BillingInfoFragment", args);
        // Opening checkout while signed out leads to the sign-in screen, which signIn waits for.
        signIn(home, email, PASSWORD);
        await(home, BillingInfoFragment.class);
        // The server's title for book 1001 must be back on the checkout screen.
        assertTrue(texts(home, "The Lantern Street Murders"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        String email = register();
        Activity home = AppHost.start();
        tab(home, 2);
        click(home, "Sign In");
        // Taken before signIn so the error dialog counts as new even if an earlier dialog exists.
        Dialog before = ShadowDialog.getLatestDialog();
        signIn(home, email, PASSWORD + "x");
        assertEquals("The email address or password is incorrect.", dialogMessage(before));
        // The app stays on the sign-in screen and stores no user.
        assertTrue(shown(home) instanceof SignInFragment && new User(home).isEmpty());
    }

    @Test
    public void signInRefusesAShortPasswordWithoutAsking() {
        Activity home = AppHost.start();
        tab(home, 2);
        click(home, "Sign In");
        await(home, SignInFragment.class);
        type(home, R.id.email_signin_et, newEmail());
        // The password is eleven characters as typed but seven without the spaces. Since refusal
        // is expected, the surrounding spaces must not count toward the length.
        type(home, R.id.password_et, "  abc1234  ");
        assertRefusedHere(home, R.id.signin_btn, R.id.password_et);
    }

    private static Activity forgotPassword(String email) {
        Activity home = AppHost.start();
        tab(home, 2);
        click(home, "Sign In");
        await(home, SignInFragment.class);
        // The forgot-password button sits on the sign-in screen, so the helper goes through it.
        home.findViewById(R.id.forgot_pwd_btn).performClick();
        await(home, ForgotPasswordFragment.class);
        // Filled but not submitted, so each test chooses between submit and the refusal check.
        type(home, R.id.email_forgot_pwd_et, email);
        return home;
    }

    @Test
    public void forgotPasswordSendsTheResetAndReturnsToTheAccount() {
        Activity home = forgotPassword(register());
        // After the reset message the app goes to the account screen, which await then checks.
        assertEquals("Password reset instructions have been sent to your email.", submit(home, R.id.submit_btn));
        await(home, MyAccountFragment.class);
    }

    @Test
    public void forgotPasswordShowsTheServersAnswerForAnUnknownEmail() {
        Activity home = forgotPassword(newEmail());
        assertEquals("No account uses that email address.", submit(home, R.id.submit_btn));
        // For an unknown email the form stays shown, so the address can be corrected.
        assertTrue(shown(home) instanceof ForgotPasswordFragment);
    }

    @Test
    public void forgotPasswordRefusesAnInvalidEmail() {
        // The address has no @, so the local check refuses it.
        Activity home = forgotPassword("reader.mail.example");
        assertRefusedHere(home, R.id.submit_btn, R.id.email_forgot_pwd_et);
    }

    @Test
    public void signOutClearsTheSessionHereAndOnTheServer() {
        Activity home = signedIn(register());
        // The token is kept so the server can be asked directly after signing out.
        String token = new User(home).authToken;
        // Before signing out, the server accepts the token: account_details answers with response.
        assertTrue(server("page", "account_details", "auth_token", token).has("response"));
        click(home, "Sign Out");
        await(home, SignInFragment.class);
        assertTrue(new User(home).isEmpty());
        // After signing out, the same token gets err, so the session ended on the server and not
        // only in the app.
        assertTrue(server("page", "account_details", "auth_token", token).has("err"));
    }

    @Test
    public void aShortReplyWithoutAFinalNewlineIsAnAnswerNotACancel() {
        Activity home = signedIn(register());
        // The URL's query is built from the base parameters before auth_token is added, so the
        // token is only among the parameters handed to executeAsync.
        List<NameValue> params = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_LOGOUT);
        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(params);
        params.add(new NameValue("auth_token", new User(home).authToken));
        List<String> heard = new ArrayList<>();
        // Sends the sign-out request outside any screen and records each callback: the trimmed
        // result from onResponse, or "cancel" from onCancel.
        new URLConnector(home, null).executeAsync(HTTPRequest.RequestCode.REQ_CODE_LOGOUT, url, "post", true, params,
                new URLConnector.URLListener() {
                    @Override
                    public void onResponse(HTTPRequest.RequestCode code, String result) {
                        heard.add(result.trim());
                    }

                    @Override
                    public void onCancel(boolean success) {
                        heard.add("cancel");
                    }
                });
        // Returns at the first callback.
        AppHost.await("the answer", () -> !heard.isEmpty());
        // The list must hold just the JSON answer; a cancel in its place, or beside it, fails.
        assertEquals(List.of("{\"response\":\"You have signed out.\"}"), heard);
    }

    @Test
    public void deleteAccountAfterTheWarningClosesItOnTheServer() {
        String email = register();
        Activity home = signedIn(email);
        // Delete Account opens a warning dialog, which is the latest dialog right after the click;
        // its delete_account_ll row confirms.
        click(home, "Delete Account");
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.delete_account_ll).performClick();
        // The app's OkDialog is the sign that the deletion finished.
        AppHost.await("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof OkDialog);
        assertTrue(new User(home).isEmpty());
        // Signing in with the old credentials now fails on the server, so the account was closed
        // there as well as on the device.
        assertTrue(server("page", "account_details", "email", email, "password", PASSWORD).has("err"));
    }
}
