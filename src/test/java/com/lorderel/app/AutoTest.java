/*
 * Tests ABAutoService end to end, with a head unit and the system's media-session service played
 * in the test. Each test signs up on the server and stores the user, then starts the app.
 * carCanBind installs a proxied session-manager service and registers ABAutoService's binder. A
 * Car then connects a MediaBrowserCompat under a chosen package and uid, browses and sends
 * transport controls. Controller commands travel through the proxies built in session to the app's
 * session callback. The metadata the session publishes lands in the static shown, which Car.await
 * polls together with the playback state.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.lorderel.app.localdata.ABNDataProvider;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.BookUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Android Auto browses and plays the signed-in user's books and shows their covers. The
 * head unit is a media browser client that connects to the app's ABAutoService, as Android Auto
 * does; the host plays the system's part (binding, the caller's identity, the media session
 * service that hands a controller's commands to the app's session).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * The package ABAutoService lets connect; onlyAndroidAutoMayBrowse checks that another package
     * is refused.
     */
    private static final String AUTO = "com.google.android.projection.gearhead";
    /**
     * Used for every account that signedInWithFreeBooks creates.
     */
    private static final String PASSWORD = "secret-123";
    /** What the system shows of the app's session: its latest metadata. */
    private static MediaMetadata shown;

    /** A head unit: connects as the given package, identified by the system through its uid. */
    private static final class Car {
        /**
         * Reports pkg as its package name, so the browser service sees the car's package.
         */
        final Context context;
        final MediaBrowserCompat browser;
        /**
         * Replaced whole on each onChildrenLoaded, so it always holds the latest list.
         */
        final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        /**
         * Set by the first delivery; it lets browse(0) tell an empty answer from no answer yet.
         */
        private boolean loaded;

        Car(String pkg, int uid) {
            Application app = RuntimeEnvironment.getApplication();
            // The package manager maps the uid back to pkg, and setting the calling uid makes
            // binder calls appear to come from it, so the service can check who is calling.
            shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
            ShadowBinder.setCallingUid(uid);
            context = new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return pkg;
                }
            };
            // An array so the anonymous callbacks can set it. Either answer ends the wait, so the
            // constructor returns whether or not the service accepted.
            boolean[] answered = {false};
            browser = new MediaBrowserCompat(context, new ComponentName(app, ABAutoService.class),
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            answered[0] = true;
                        }

                        @Override
                        public void onConnectionFailed() {
                            answered[0] = true;
                        }
                    }, null);
            // connect is asynchronous; the wait runs the main looper until one of the callbacks
            // arrives.
            browser.connect();
            AppHost.await("the media browser service's answer", () -> answered[0]);
        }

        List<MediaBrowserCompat.MediaItem> browse(int count) {
            // Subscribes to the root the service gave on connecting, which exists only once
            // connected.
            browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                    items.clear();
                    items.addAll(children);
                    loaded = true;
                }
            });
            // Waits for a delivery with exactly count items; browse(2) keeps waiting while a first
            // delivery holds only one book.
            AppHost.await(count + " books in the car", () -> loaded && items.size() == count);
            return items;
        }

        MediaControllerCompat controller() {
            // Built fresh on each call from the session token, so it always reflects the current
            // session.
            return new MediaControllerCompat(context, browser.getSessionToken());
        }

        MediaControllerCompat.TransportControls controls() {
            return controller().getTransportControls();
        }

        void await(String title) {
            // Both must hold, the session's title and a playing state, so a title shown while
            // paused does not end the wait.
            AppHost.await(title, () -> shown != null && title.equals(shown.getString(MediaMetadata.METADATA_KEY_TITLE))
                    && controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /** The system's part: the car may bind the browser service, and its commands reach the app's session. */
    private static void carCanBind() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so metadata from an earlier test's session cannot satisfy this test's waits.
        shown = null;
        // The app's MediaSessionManager talks to mService. The proxy answers createSession with a
        // session record around the callback the app passes as the second argument; every other
        // call gets its return type's default.
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService",
                proxy(ISessionManager.class, (m, a) -> m.getName().equals("createSession") ? session((ISessionCallback) a[1]) : null));
        // Binding with the media browser service action returns the service's browser binder,
        // which every bind the car makes then receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABAutoService.class),
                AppHost.service(ABAutoService.class).onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /** A session record: keeps what the session shows and hands each controller command on as its callback. */
    private static ISession session(ISessionCallback callback) {
        // Maps a controller call to the callback the system would invoke: "sendCommand" becomes
        // "onCommand", and "play" becomes "onPlay".
        ISessionController controller = proxy(ISessionController.class, (m, a) -> {
            String name = m.getName().startsWith("send") ? "on" + m.getName().substring(4)
                    : "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
            for (Method target : ISessionCallback.class.getMethods()) {
                // The callback takes two more parameters than the call, the caller's pid and uid,
                // so a match must have exactly two more.
                if (target.getName().equals(name) && target.getParameterCount() == a.length + 2) {
                    // The first argument stays first, then come pid and uid, then the rest; a call
                    // (a, b, c) becomes (a, pid, uid, b, c).
                    Object[] args = new Object[a.length + 2];
                    args[0] = a[0];
                    args[1] = Binder.getCallingPid();
                    args[2] = Binder.getCallingUid();
                    System.arraycopy(a, 1, args, 3, a.length - 1);
                    return target.invoke(callback, args);
                }
            }
            // A call with no matching callback does nothing and returns the default.
            return null;
        });
        return proxy(ISession.class, (m, a) -> {
            if (m.getName().equals("setMetadata")) {
                // Keeps the latest metadata, which is what the system would display.
                shown = (MediaMetadata) a[0];
            }
            // getController always returns the one controller, so every MediaControllerCompat
            // reaches the same callback.
            return m.getName().equals("getController") ? controller : null;
        });
    }

    /**
     * Lets the handlers throw, e.g. from Method.invoke.
     */
    interface Call {
        Object answer(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Call call) {
        // One Binder per proxy, returned by asBinder and used for hashCode, gives the proxy a
        // stable identity.
        Binder binder = new Binder();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            } else if (m.getDeclaringClass() == Object.class) {
                // equals is identity, hashCode is the binder's, and toString is the interface
                // name.
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? binder.hashCode() : type.getName();
            }
            Object answer = call.answer(m, a);
            Class<?> r = m.getReturnType();
            // A null for a primitive return type would fail on unboxing, so it becomes that type's
            // default, read from a one-element array: false for boolean, 0 for int.
            return answer != null || !r.isPrimitive() || r == void.class ? answer : Array.get(Array.newInstance(r, 1), 0);
        });
    }

    /** A request to the shop server, as the app sends it. */
    private static JSONObject post(String params) throws Exception {
        // json=1 rides in the query and the form parameters in the body; the parameters are sent
        // as given, without encoding.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.bookstore.example/index.php?json=1").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(params.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws Exception {
        // Closes the stream after reading it whole.
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * A new account with free books claimed: the sign-up and sign-in requests, the user stored as
     * the app stores it after signing in, then the app's start.
     */
    private static Activity signedInWithFreeBooks(String... bookIds) throws Exception {
        // Runs before the requests so the server is up. start runs prepare again, which leaves the
        // stored user in place, since prepare touches no app storage.
        AppHost.prepare();
        String email = "car-" + UUID.randomUUID() + "@example.com";
        post("page=signup&email=" + email + "&password=" + PASSWORD + "&first_name=Ann&last_name=Lee");
        UserParser signIn = new UserParser();
        // The sign-in answer is parsed as the app parses it, and the assertion fails if parsing
        // does.
        assertTrue(signIn.parse(post("page=account_details&email=" + email + "&password=" + PASSWORD).toString()));
        // Stored the way the app stores a signed-in user, so the app starts signed in without
        // going through its screens.
        signIn.getUser().persist(RuntimeEnvironment.getApplication());
        for (String bookId : bookIds) {
            // Claims each book for the account with its auth token.
            post("page=new_rental&book_id=" + bookId + "&auth_token=" + signIn.getUser().authToken);
        }
        return AppHost.start();
    }

    @Test
    public void carListsTheSignedInUsersBooks() throws Exception {
        signedInWithFreeBooks("1031", "1032");
        carCanBind();
        List<MediaBrowserCompat.MediaItem> items = new Car(AUTO, 10_101).browse(2);
        MediaDescriptionCompat book = items.get(0).getDescription();
        assertEquals("Five Short Mysteries", book.getTitle().toString());
        assertEquals("Margaret Holloway", book.getSubtitle().toString());
        assertEquals("Welcome to Listening: A Sampler", items.get(1).getDescription().getTitle().toString());
        // The car can play each book directly.
        assertTrue(items.get(0).isPlayable());
        // Nothing was downloaded in this test, so the extras report it as not downloaded.
        assertEquals(MediaDescriptionCompat.STATUS_NOT_DOWNLOADED, book.getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
        // Covers are content URIs, which the next test opens through the app's provider.
        assertEquals("content", book.getIconUri().getScheme());
        // Browsing takes no audio focus, so other apps' audio plays on.
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    @Test
    public void carShowsEachCoverFromTheAppsProvider() throws Exception {
        signedInWithFreeBooks("1031");
        carCanBind();
        Car car = new Car(AUTO, 10_102);
        Uri cover = car.browse(1).get(0).getDescription().getIconUri();
        // The cover bytes taken straight from this book's jacket URL, to compare with the
        // provider's file.
        byte[] jacket = read(new URL(HTTPRequest.getJacketUrl("9780000001031")).openStream());
        ParcelFileDescriptor file = car.context.getContentResolver().openFileDescriptor(cover, "r");
        assertArrayEquals(jacket, read(new FileInputStream(file.getFileDescriptor())));
        // The same URI with its url parameter pointing at a jacket the server lacks; the provider
        // answers with FileNotFoundException.
        Uri missing = cover.buildUpon().clearQuery().appendQueryParameter("url", HTTPRequest.getJacketUrl("9789999999999")).build();
        assertThrows(FileNotFoundException.class, () -> car.context.getContentResolver().openFileDescriptor(missing, "r"));
    }

    @Test
    public void carPlaysSkipsPausesSearchesAndResumesFromTheBookmark() throws Exception {
        signedInWithFreeBooks("1031", "1032");
        carCanBind();
        Car car = new Car(AUTO, 10_103);
        String mysteries = car.browse(2).get(0).getMediaId();
        car.controls().playFromMediaId(mysteries, null);
        car.await("Five Short Mysteries (1/3)");
        // The first chapter is streamed, and its URL names chapter 001.
        assertTrue(HomeActivity.mp.getDataURL(), HomeActivity.mp.getDataURL().contains("&chapter=001&"));
        // Twenty seconds of playback pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Skipping to next moves 30 seconds ahead: 20 000 + 30 000 = 50 000 ms.
        car.controls().skipToNext();
        AppHost.await("30 s on", () -> HomeActivity.mp.getCurrentPosition() == 50_000);
        car.controls().pause();
        AppHost.await("paused", () -> car.controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        // The paused state reports the same position.
        assertEquals(50_000, car.controller().getPlaybackState().getPosition());
        // A search for "sampler" starts the second book.
        car.controls().playFromSearch("sampler", null);
        car.await("Welcome to Listening: A Sampler (1/2)");
        car.controls().playFromMediaId(mysteries, null);
        car.await("Five Short Mysteries (1/3)");
        // Back on the first book, playback resumes at 49 900 ms, 100 ms before where it paused.
        assertEquals(49_900, HomeActivity.mp.getCurrentPosition());
    }

    @Test
    public void downloadedChaptersPlayOneAfterAnotherFromTheirUnzippedFiles() throws Exception {
        Activity home = signedInWithFreeBooks("1032");
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(1).performClick();
        AppHost.await("the library", () -> home.findViewById(R.id.hide_archive_btn) != null);
        home.findViewById(R.id.hide_archive_btn).performClick();
        // The alert's item at index 1, then the ok button of the dialog that follows, lead to the
        // download awaited below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        File book = BookUtil.getDownloadFile("9780000001032");
        // The book's download folder must hold three entries.
        AppHost.await("the download", () -> book.exists() && book.list().length == 3);
        // The download counts as recorded once exactly one row in the user book status table has
        // is_downloaded set to 'y'.
        AppHost.await("the download recorded", () -> {
            try (Cursor c = home.getContentResolver().query(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, null,
                    "is_downloaded = ?", new String[]{"y"}, null)) {
                return c != null && c.getCount() == 1;
            }
        });
        carCanBind();
        Car car = new Car(AUTO, 10_104);
        MediaBrowserCompat.MediaItem item = car.browse(1).get(0);
        // The car now shows the book as downloaded.
        assertEquals(MediaDescriptionCompat.STATUS_DOWNLOADED, item.getDescription().getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS));
        car.controls().playFromMediaId(item.getMediaId(), null);
        car.await("Five Short Mysteries (1/3)");
        // The second chapter's unzipped file in the cache, which is complete at 3000 bytes.
        File second = new File(home.getCacheDir(), "97800000010321.mp3");
        // Waiting for the full length, not mere existence, so the next chapter is ready before the
        // first one ends.
        AppHost.await("chapter 2 unzipped", () -> second.length() == 3000);
        // Ten minutes pass the first chapter's end, which the media player shadow marks at 600 001
        // ms, so playback moves on to chapter 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        car.await("Five Short Mysteries (2/3)");
        // A null data URL means the chapter plays from its local file, not from a stream.
        assertNull(HomeActivity.mp.getDataURL());
    }

    @Test
    public void chapterThatCannotBeOpenedShowsAnError() throws Exception {
        signedInWithFreeBooks("1031");
        // The path the app reads the first chapter from once downloaded; a one-byte file makes the
        // chapter look downloaded.
        File damaged = BookUtil.getMP3DownloadFile("9780000001031", "001");
        damaged.getParentFile().mkdirs();
        Files.write(damaged.toPath(), new byte[] {1});
        // The audio device cannot read the file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(damaged.getPath()), new IOException("damaged"));
        try {
            carCanBind();
            Car car = new Car(AUTO, 10_108);
            car.controls().playFromMediaId(car.browse(1).get(0).getMediaId(), null);
            AppHost.await("the error", () -> car.controller().getPlaybackState() != null
                    && "Unable to play this chapter".equals(String.valueOf(car.controller().getPlaybackState().getErrorMessage())));
            assertEquals(PlaybackStateCompat.STATE_ERROR, car.controller().getPlaybackState().getState());
        } finally {
            // Removed even on failure, so later tests find no download of this book.
            damaged.delete();
        }
    }

    @Test
    public void onlyAndroidAutoMayBrowse() {
        AppHost.start();
        carCanBind();
        // Another package is refused; the constructor returns after the failure callback.
        assertFalse(new Car("com.example.player", 10_105).browser.isConnected());
        assertTrue(new Car(AUTO, 10_106).browser.isConnected());
    }

    @Test
    public void signedOutCarGetsTheSignInMessageAndNoBooks() {
        AppHost.start();
        carCanBind();
        Car car = new Car(AUTO, 10_107);
        // browse(0) passes once the empty list arrives.
        car.browse(0);
        PlaybackStateCompat state = car.controller().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        // Only the start of the error message is checked.
        assertTrue(String.valueOf(state.getErrorMessage()), String.valueOf(state.getErrorMessage()).startsWith("You are not signed into the app."));
    }
}
