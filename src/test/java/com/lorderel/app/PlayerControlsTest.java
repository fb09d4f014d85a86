/*
 * Drives the player of the free two-chapter book through its on-screen controls and checks the
 * media player's position, the status line and what gets saved. Every test starts from
 * playingBook, which claims and downloads the book for a fresh account and waits until track 1
 * plays; PlayerServiceTest reuses it. The helpers read the static HomeActivity.mp and the views of
 * the shown fragment, so they hold only while the player screen is on top. The expected positions
 * rest on ten-minute tracks, so a 50% drag lands at 300,000 ms.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorderel.app.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lorderel.app.PlayerTest.click;
import static com.lorderel.app.PlayerTest.downloaded;
import static com.lorderel.app.PlayerTest.listen;
import static com.lorderel.app.PlayerTest.localMark;
import static com.lorderel.app.PlayerTest.open;
import static com.lorderel.app.PlayerTest.own;
import static com.lorderel.app.PlayerTest.playing;
import static com.lorderel.app.PlayerTest.text;
import static com.lorderel.app.PlayerTest.view;
import static com.lorderel.app.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving through the book, skip intervals, speed, sleep timer, chapter ends. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    @Rule
    public final TestRule process = AppHost.process();

    /** The free two-chapter book, downloaded and playing from its first chapter. */
    static Activity playingBook() {
        // own must run first. It creates the account, sets PlayerTest.user and rental, and resets
        // the statics an earlier test left behind, which downloaded() and the saved-position
        // checks depend on.
        own("1031");
        // true opens the player through the row's Play/Resume button rather than a tap on the row.
        Activity home = open(downloaded(), true);
        playing(true);
        return home;
    }

    /**
     * Counts milliseconds from the start of the current track, not of the book, so after a chapter
     * change it starts again near 0.
     */
    private static int position() {
        return HomeActivity.mp.getCurrentPosition();
    }

    private static void onTrack(Activity home, int track) {
        // waitFor moves the main looper on 100 ms per poll, so the player and the status update
        // get their time. The playing state and the "Track n / 2" label must hold together.
        waitFor("track " + track, () -> HomeActivity.mp.isPlaying() && text(home, R.id.play_status_tv).equals("Track " + track + " / 2"));
    }

    /** Drags the progress bar to percent, as a finger does. */
    private static void drag(Activity home, int percent) {
        SeekBar bar = (SeekBar) view(home, R.id.songProgressBar);
        // Robolectric's shadow returns the listener the app registered, so the test can call it as
        // the framework would.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Calling start, then setProgress, then stop reproduces the order of a real touch, so code
        // that acts on either callback runs. With percent 50 on a ten-minute track this ends near
        // 300,000 ms.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(percent);
        listener.onStopTrackingTouch(bar);
        // The condition is always true, so this call serves only for whatever AppHost.await does
        // before it checks.
        AppHost.await("seek", () -> true);
    }

    @Test
    public void seeksSkipsSecondsAndChangesChapter() {
        Activity home = playingBook();
        drag(home, 50);
        // The 500 ms tolerance covers playback that keeps running between the drag and the read.
        assertEquals(300_000, position(), 500);
        click(home, R.id.forward_iv);
        // With the default interval this is 300,000 + 30,000 = 330,000 ms, and backward then takes
        // the same 30 s off again.
        assertEquals(330_000, position(), 500);
        click(home, R.id.backward_iv);
        assertEquals(300_000, position(), 500);
        click(home, R.id.skip_next_iv);
        onTrack(home, 2);
        // The next chapter starts from its beginning, so the position is well under 5 s.
        assertTrue(position() < 5_000);
        click(home, R.id.skip_prev_iv);
        onTrack(home, 1);
    }

    @Test
    public void skipIntervalIsChosenAndKept() {
        Activity home = playingBook();
        click(home, R.id.settings_btn);
        // forward_tr in the settings dialog opens an alert list; item 0 is the 10-second interval,
        // as the two checks below show.
        ShadowDialog.getLatestDialog().findViewById(R.id.forward_tr).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("10", text(home, R.id.fastword_tv));
        // The interval is stored under the "forward" key; if nothing were saved, getInt's default
        // of 0 would fail the check.
        assertEquals(10, home.getSharedPreferences("ForwardReverseModel", 0).getInt("forward", 0));
        int before = position();
        click(home, R.id.forward_iv);
        // The check is taken relative to before because playback goes on: before + 10,000 ms.
        assertEquals(before + 10_000, position(), 500);
    }

    @Test
    public void speedBoxIsAppliedSavedAndShownNextTime() {
        Activity home = playingBook();
        click(home, R.id.playback_rate_btn);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.third12Tv).performClick();
        // The label changes on the tap alone, before Save, so the rate is previewed while the
        // sheet is open.
        assertEquals("1.2x", text(home, R.id.playback_rate_tv));
        sheet.findViewById(R.id.saveBtn).performClick();
        listen(Duration.ofMillis(500));
        assertEquals(1.2f, User.getPlayRate(home), 0.001f);
        assertEquals("1.2x", text(home, R.id.playback_rate_tv));
        click(home, R.id.playback_rate_btn);
        TextView box = ShadowDialog.getLatestDialog().findViewById(R.id.third12Tv);
        // Reopening the sheet marks the saved rate's box with white text.
        assertEquals(Color.WHITE, box.getCurrentTextColor());
    }

    @Test
    public void cancelledSpeedFallsBackToTheSavedOne() {
        Activity home = playingBook();
        click(home, R.id.playback_rate_btn);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sixth20Tv).performClick();
        // 2.0x is only previewed here; Cancel must restore the saved 1.0x and leave the stored
        // rate untouched.
        assertEquals("2.0x", text(home, R.id.playback_rate_tv));
        sheet.findViewById(R.id.cancelBtn).performClick();
        listen(Duration.ofMillis(500));
        assertEquals("1.0x", text(home, R.id.playback_rate_tv));
        assertEquals(1.0f, User.getPlayRate(home), 0.001f);
    }

    @Test
    public void sleepTimerPausesAfterItsMinutes() {
        Activity home = playingBook();
        click(home, R.id.sleep_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 sets 15 minutes. The countdown may already read 14:xx when the label is read,
        // hence 1[45].
        assertTrue(text(home, R.id.sleep_btn), text(home, R.id.sleep_btn).matches("00:1[45]:\\d\\d"));
        // After 14 minutes playback still runs; one more minute reaches the timer's end.
        listen(Duration.ofMinutes(14));
        assertTrue(HomeActivity.mp.isPlaying());
        listen(Duration.ofMinutes(1));
        playing(false);
        // Ten-minute tracks: the pause falls in the second one.
        int paused = position();
        AppHost.await("position saved", () -> localMark().equals("002@" + paused));
        click(home, R.id.sleep_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
    }

    @Test
    public void nextChapterPlaysAtTheEndOfATrack() {
        Activity home = playingBook();
        // 99% of 600 s is 594 s, so about 6 s remain; 7 s of listening runs past the end.
        drag(home, 99);
        listen(Duration.ofSeconds(7));
        onTrack(home, 2);
    }

    @Test
    public void trackEndSleepStopsInsteadOfGoingOn() {
        Activity home = playingBook();
        click(home, R.id.sleep_btn);
        // Item 5 is the Track End choice, as the label check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("Track End", text(home, R.id.sleep_btn));
        drag(home, 99);
        listen(Duration.ofSeconds(7));
        playing(false);
        // Instead of playing track 2, the player stops there and saves position 0 of track 002.
        AppHost.await("next track saved", () -> localMark().equals("002@0"));
        assertEquals("Track 2 / 2", text(home, R.id.play_status_tv));
    }

    @Test
    public void lastTrackEndGoesBackToTheFirstTrack() {
        Activity home = playingBook();
        click(home, R.id.skip_next_iv);
        onTrack(home, 2);
        drag(home, 99);
        listen(Duration.ofSeconds(7));
        // After the last track the player moves back to track 1 but stays paused.
        waitFor("back on track 1", () -> text(home, R.id.play_status_tv).equals("Track 1 / 2"));
        assertFalse(HomeActivity.mp.isPlaying());
    }
}
