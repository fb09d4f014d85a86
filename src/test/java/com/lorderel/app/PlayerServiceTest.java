/*
 * Checks that playback answers the routes outside the player screen: the notification's actions
 * and content intent, media keys through the media session and through RemoteReceiver, a Bluetooth
 * disconnect, and audio focus changes. Each test starts from PlayerControlsTest.playingBook and
 * then waits for the notification to show a Pause action, because the session and the notification
 * come up after playback begins. The helpers reach the static HomeActivity.mp and
 * HomeActivity.audioService, and the focus tests call the listener of the app's latest focus
 * request. Every step waits for the state the previous one should have made, so the order of steps
 * matters.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.lorderel.app.PlayerTest.click;
import static com.lorderel.app.PlayerTest.playing;
import static com.lorderel.app.PlayerTest.shown;
import static com.lorderel.app.PlayerTest.text;
import static com.lorderel.app.PlayerTest.view;
import static com.lorderel.app.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback notification, media buttons, Bluetooth and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Rule
    public final TestRule process = AppHost.process();

    /** The free book playing, once its media session and notification are up. */
    private static Activity playingBook() {
        Activity home = PlayerControlsTest.playingBook();
        // A Pause action in the middle means the notification reflects playing, and the media
        // session that sessionKey reaches already exists.
        notification("Pause");
        return home;
    }

    private static Notification notification(String playOrPause) {
        // waitFor polls because the notification is posted or updated after the player changes
        // state.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts under id 101, and actions[1] is the play/pause toggle, between Previous
        // and Next.
        waitFor("notification with " + playOrPause, () -> shadowOf(manager).getNotification(101) != null
                && playOrPause.equals(shadowOf(manager).getNotification(101).actions[1].title.toString()));
        return shadowOf(manager).getNotification(101);
    }

    /**
     * A key of a headset or other media device, as the system hands it to the app's active media
     * session: its press and release, then the time in which a second press would be a double tap.
     */
    private static void sessionKey(int keyCode) throws RemoteException {
        // Reflection reaches the compat session held by the app's audio service, then the
        // framework session's callback binder. That binder is the entry point the system calls
        // with media buttons.
        MediaSessionCompat session = ReflectionHelpers.getField(HomeActivity.audioService, "mMediaSession");
        ISessionCallback system = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // DOWN and UP are both sent, as a real key press delivers them.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            system.onMediaButton("com.android.systemui", 0, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, null);
        }
        // One second of idle lets the double-tap window pass, so the press counts as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.await("media key", () -> true);
    }

    /** A key of a headset or other media device, as the system hands it to the app's receiver when no session takes it. */
    private static void mediaKey(int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit component means only RemoteReceiver gets the broadcast, and only the DOWN
        // event is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, RemoteReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        AppHost.await("media key", () -> true);
    }

    private static AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The listener is read again on each call because the app may make a new focus request
        // when playback resumes.
        return shadowOf(audio).getLastAudioFocusRequest().listener;
    }

    @Test
    public void notificationControlsPlaybackAndReopensThePlayer() throws Exception {
        Activity home = playingBook();
        Notification shown = notification("Pause");
        // EXTRA_TEXT holds the track number and the book's title.
        assertEquals("Track 1 - Welcome to Listening: A Sampler", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Previous", shown.actions[0].title.toString());
        assertEquals("Next", shown.actions[2].title.toString());
        // Sending the PendingIntent works like a tap on the Next action.
        shown.actions[2].actionIntent.send();
        waitFor("track 2", () -> text(home, R.id.play_status_tv).equals("Track 2 / 2"));
        notification("Pause").actions[1].actionIntent.send();
        playing(false);
        notification("Play").actions[1].actionIntent.send();
        playing(true);

        // hdr_left_iv leaves the player for the library while playback continues.
        view(home, R.id.hdr_left_iv).performClick();
        AppHost.await("library", () -> shown(home) instanceof MyLibraryFragment);
        // Robolectric only records the activity start that contentIntent makes, so the test takes
        // the recorded intent and hands it to onNewIntent itself.
        notification("Pause").contentIntent.send();
        int before = HomeActivity.mp.getCurrentPosition();
        ((HomeActivity) home).onNewIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor("player again", () -> shown(home) instanceof PlayerFragment && text(home, R.id.play_status_tv).equals("Track 2 / 2"));
        assertTrue(HomeActivity.mp.isPlaying());
        // The position must not go back: reopening shows the running track instead of restarting
        // it.
        assertTrue(HomeActivity.mp.getCurrentPosition() >= before);
    }

    @Test
    public void headsetButtonsAndBluetoothControlPlayback() throws RemoteException {
        Activity home = playingBook();
        sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing(false);
        sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        playing(true);
        sessionKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("track 2", () -> text(home, R.id.play_status_tv).equals("Track 2 / 2"));
        // PREVIOUS goes through the receiver rather than the session, which covers the second
        // route for keys.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor("track 1", () -> text(home, R.id.play_status_tv).equals("Track 1 / 2"));
        // A Bluetooth disconnect must pause playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        playing(false);
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        playingBook();
        // A transient loss pauses, and the matching gain resumes, because the pause came from the
        // loss.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(HomeActivity.mp.isPlaying());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(HomeActivity.mp.isPlaying());
    }

    @Test
    public void afterAFocusLossTheKeyPlaysAndAPauseByTheUserStays() throws RemoteException {
        playingBook();
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // After a focus loss the play/pause key resumes playback, and the next press is a pause
        // made by the user.
        sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing(true);
        sessionKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playing(false);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The gain must not override that user pause.
        assertFalse(HomeActivity.mp.isPlaying());
    }

    @Test
    public void focusReturnDoesNotResumeWhatTheUserPaused() {
        Activity home = playingBook();
        // The user pauses first, so the later loss and gain must leave playback paused.
        click(home, R.id.play_iv);
        playing(false);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(HomeActivity.mp.isPlaying());
    }
}
