/*
 * Base class for the store tests. It holds the activity under test in home and reads the screen
 * through the fragment in container_fl, or through the dialog when one is showing. It acts as a
 * user would, tapping visible texts or view ids and typing into the header's search field. Every
 * UI step ends in AppHost.await, so work queued by the step finishes before the next step reads
 * the screen. The static helpers post forms over HTTPS to the stub server to create accounts, sign
 * them in and inspect their libraries without the screen.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.adapter.BrowseColumnAdapter;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.User;
import com.lorderel.app.server.parser.UserParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store tests' common steps: what a user sees and taps, and an account on the server. */
abstract class StoreTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * Every account from signUp shares this password, so signedIn and signInHere can sign in with
     * it.
     */
    static final String PASSWORD = "secret-pass1";

    /**
     * Each test assigns this from AppHost.start(); the helpers read it and fail if it is unset.
     */
    Activity home;

    /**
     * The current screen is whichever fragment fills container_fl; this is null when there is
     * none.
     */
    Fragment shown() {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T awaitShown(Class<T> type) {
        // Requiring the resumed state keeps a fragment that is still coming in from being
        // returned.
        AppHost.await(type.getSimpleName(), () -> type.isInstance(shown()) && shown().isResumed());
        return (T) shown();
    }

    List<String> texts() {
        // Only the screen fragment's views are read, even while a dialog is showing.
        return AppHost.visibleTexts(shown().getView());
    }

    /** Waits until the screen (or, with a dialog showing, the dialog) shows a text containing this one. */
    View awaitText(String text) {
        // The one-slot array lets the lambda hand out the view it found.
        View[] found = new View[1];
        try {
            // root() is called again on every poll, so a dialog that appears during the wait
            // becomes the place searched.
            AppHost.await(text, () -> (found[0] = find(root(), text)) != null);
        } catch (AssertionError e) {
            // Rethrows with the visible texts, so a failure shows what was on screen.
            throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(root()), e);
        }
        return found[0];
    }

    /** Taps the view that shows this text, as a finger would: the row or button holding it. */
    void tap(String text) {
        View view = awaitText(text);
        // Climbs from the text to its nearest clickable ancestor; a text inside a list row, for
        // example, reaches the row. One of the ancestors must be clickable.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.await("after tapping " + text, () -> true);
    }

    void tap(int id) {
        // When a dialog is showing, the id is looked up in the dialog.
        View view = root().findViewById(id);
        // Fails when the id is missing or the view is hidden.
        assertTrue("tappable " + view, view != null && view.isShown());
        view.performClick();
        AppHost.await("after a tap", () -> true);
    }

    void awaitBrowseRows() {
        // Ready once at least one row has been laid out.
        AppHost.await("browse rows", () -> ((ViewGroup) home.findViewById(R.id.browse_rv)).getChildCount() > 0);
    }

    /** Scrolls the storefront to a row and taps its "See all". */
    void seeAll(String row) {
        awaitBrowseRows();
        RecyclerView rows = home.findViewById(R.id.browse_rv);
        BrowseColumnAdapter adapter = (BrowseColumnAdapter) rows.getAdapter();
        int position = 0;
        // Titles must match exactly, and there is no bound, so the row must exist.
        while (!((BrowseMain) adapter.getItem(position)).title.equals(row)) {
            position++;
        }
        // Scrolling makes the row's view holder bound; before that,
        // findViewHolderForAdapterPosition returns null for a row not laid out.
        rows.scrollToPosition(position);
        // The lambda needs this effectively final copy of position.
        int at = position;
        AppHost.await("row " + row, () -> rows.findViewHolderForAdapterPosition(at) != null);
        rows.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.see_all_tv).performClick();
        AppHost.await("after See all", () -> true);
    }

    /** The titles of the books the shown list holds, as far as it has loaded. */
    List<String> listed() {
        // Reads the adapter, so loaded items beyond the visible rows count too.
        ListView list = shown().getView().findViewById(R.id.browse_detail_lv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((BrowseBookModel) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** Flings a list to its end, as a finger would, and lets it come to rest. */
    static void scrollToEnd(ListView list) {
        // The smooth scroll is animated; two seconds of main-looper time let it finish and run the
        // list's scroll callbacks.
        list.smoothScrollToPosition(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Types into the header's search field and waits out its pause before searching. */
    void type(String text) {
        EditText field = shown().getView().findViewById(R.id.hdr_search_et);
        field.setText(text);
        // The 400 ms idle covers the field's pause before it searches. A shorter idle would leave
        // the search pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.await("after typing " + text, () -> true);
    }

    /** The keyboard's search action on the header's field. */
    void submit(String text) {
        EditText field = shown().getView().findViewById(R.id.hdr_search_et);
        field.setText(text);
        // Fires the search action as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.await("after searching", () -> true);
    }

    /** Starts the app and opens a book's page as a user finds it: searching its title, then its row. */
    void openBook(String title) {
        home = AppHost.start();
        awaitBrowseRows();
        // The header's right icon opens the search screen from the storefront.
        tap(R.id.hdr_right_iv);
        awaitShown(BrowseSearchFragment.class);
        submit(title);
        awaitShown(BrowseDetailFragment.class);
        // tap takes the first visible text that contains the title, so a title inside a longer one
        // could match first.
        tap(title);
        awaitShown(BrowseBookDescFragment.class);
        awaitText(title);
    }

    /** Signs in on the app's own Sign in screen. */
    void signInHere(String email) {
        awaitShown(SignInFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a person's typing time
        ((EditText) shown().getView().findViewById(R.id.email_signin_et)).setText(email);
        ((EditText) shown().getView().findViewById(R.id.password_et)).setText(PASSWORD);
        // The button is found by id, so it is tapped whether or not a dialog covers the screen.
        tap(R.id.signin_btn);
    }

    /** The titles in the signed-in account's library, as the server holds it. */
    static List<String> library() {
        // Reads the persisted account's token, so the test must have signed in first.
        String token = new User(RuntimeEnvironment.getApplication()).authToken;
        List<String> titles = new ArrayList<>();
        try {
            // Each entry in response.rentalsList holds a book object whose title is collected.
            JSONArray rentals = new JSONObject(post("page=mybooks&auth_token=" + token)).getJSONObject("response")
                    .getJSONArray("rentalsList");
            for (int i = 0; i < rentals.length(); i++) {
                titles.add(rentals.getJSONObject(i).getJSONObject("book").getString("title"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return titles;
    }

    /** The latest dialog's texts, once one is showing. */
    List<String> dialogTexts() {
        // Waits for a showing dialog and returns the texts of its whole window.
        AppHost.await("a dialog", () -> dialog() != null);
        return AppHost.visibleTexts(dialog().getWindow().getDecorView());
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closed dialogs and progress dialogs are ignored, so a loading spinner is not taken as
        // the answer.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    private View root() {
        // A showing dialog takes precedence over the screen underneath.
        return dialog() != null ? dialog().getWindow().getDecorView() : shown().getView();
    }

    private static View find(View view, String text) {
        // Hidden views are skipped along with all their children.
        if (!view.isShown()) {
            return null;
        }
        // The match is by substring: "Genre:" finds "Genre: Cozy Mystery".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // The search is depth-first and returns the first match in child order.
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

    /** A fresh account made by the server's sign-up request; returns its email. */
    static String signUp() {
        // A random email keeps each test's account unique on the shared server.
        String email = "reader-" + UUID.randomUUID() + "@example.com";
        post("page=signup&first_name=Ann&last_name=Reader&email=" + email + "&password=" + PASSWORD);
        return email;
    }

    /** Signs a fresh account in and stores it as the Sign in screen does, before the app starts. */
    static String signedIn() {
        String email = signUp();
        UserParser parser = new UserParser();
        // The account details are parsed and persisted as the Sign in screen would, so the app
        // starts already signed in.
        assertTrue(parser.parse(post("page=account_details&email=" + email + "&password=" + PASSWORD)));
        parser.getUser().persist(RuntimeEnvironment.getApplication());
        return email;
    }

    static String post(String form) {
        // Makes sure the stub server is running before the connection opens.
        StubServer.start();
        try {
            HttpsURLConnection c = (HttpsURLConnection) new java.net.URL("https://www.bookshop.example/index.php").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // Only the at sign is percent-encoded; the rest of the form is sent as written, so
                // callers must pass values that hold no reserved form characters.
                out.write(form.replace("@", URLEncoder.encode("@", StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Network errors are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
