/*
 * A player screen for one library book. It plays the book's chapters in order, either from
 * downloaded mp3 files, from zip files unpacked into the cache directory, or from a streamed
 * server URL. It also keeps a resume bookmark both in local storage and on the server, and manages
 * manual bookmarks, the sleep timer, skip lengths and the playback rate. onCreateView reads the
 * LibraryModel argument, resets or keeps the shared static state on HomeActivity, and fetches the
 * bookmark; the bookmark then flows through onResponse or loadLocalBookmark into
 * resumePlaybackIfRequired. A play request first asks ManageUserBookData whether the chapter is on
 * disk, then goes to playSong, to a download whose finished DownloadResult event calls
 * onPlayClicked, or to initStreamingPlayerAndPlay. The fields currentSongIndex, timeBookmarked and
 * bookmarkedSongIndex are shared by all of these paths and must stay consistent with each other.
 */
package com.lorderel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.lorderel.app.adapter.ManualBookmarkAdapter;
import com.lorderel.app.adapter.PlayerTrackAdapter;
import com.lorderel.app.dialog.BookDetailDialog;
import com.lorderel.app.dialog.ThreeOptionsDialog;
import com.lorderel.app.localdata.BaseData;
import com.lorderel.app.localdata.BookmarkData;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.ManualBookmarkData;
import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.EventMessage;
import com.lorderel.app.model.ForwardReverseModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.ManualBookmarkModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ManualBookmarkParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;
import com.lorderel.app.util.PlayerUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for button clicks, server responses, track-list play requests,
 * player completion, seek-bar drags and sleep-timer ticks. Each of these callbacks reads and
 * updates the same playback fields declared below.
 */
public class PlayerFragment extends BaseFragment implements View.OnClickListener, URLConnector.URLListener, PlayerTrackAdapter.PlayClickListener, ABPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, HomeActivity.ElapsedTimeListener {

    public static final String TAG = "PlayerFragment";
    /**
     * mUpdateTimeTask reposts itself after this delay, so the time labels and the progress bar
     * refresh about four times a second while local playback runs.
     */
    private final int PROGRESS_UPDATE_DURATION_MILLIS = 250;
    public NotificationManager notificationManager;
    /**
     * The streaming play-button handler compares IC_PLAY with playIcResId to decide whether the
     * tap means play or pause.
     */
    private final int IC_PLAY = R.drawable.play_button_new;
    private final int IC_PAUSE = R.drawable.pause;
    /**
     * This text is shown in a toast when a stream reports an error or its URL cannot be set.
     */
    private final String UnableToPlay = "Unable to play. Please try again.";
    /**
     * This flag is read from the "fromNotification" argument. When it is true, onCreateView keeps
     * the current HomeActivity.mp state instead of resetting it and fetching the bookmark.
     */
    private boolean fromNotification = false;
    /**
     * This is captured in onCreateView before any change is made. Only when it is true together
     * with fromNotification does the screen restore the chapter index from the arguments and call
     * setPlayerforNotification.
     */
    private boolean isAlreadyPlaying = false;

    private ImageView playIv, thumbIv, backwardIv, forwardIv, skipPrevIv, skipNextIv;
    private TextView currentTrackTv, playerStatusTv, durationTv, reverseTv, forwordTv, playBackRateTv;
    private SeekBar songProgressBar;
    private TextView sleepBtn;

    /**
     * playSong seeks to timeBookmarked only while this is false and then sets it to true, so the
     * stored position is applied once. Every path that loads a new bookmark sets it back to false.
     */
    private boolean isBookmarkRead = false;
    /**
     * This is true while a foreground unzip was chosen in playSong. The background prefetch loop
     * in UnzipWithoutLoader checks it before each chapter and stops when it is set.
     */
    private boolean isWithLoaderClicked = false;

    /**
     * This handler runs mUpdateTimeTask on the main thread. removeCallbacksAndMessages(null) on it
     * is how every path stops progress polling.
     */
    private Handler mHandler = new Handler();
    private LibraryModel libraryModel;
    private User user;
    private ImageLoader imageLoader;

    /**
     * currentSongIndex is a zero-based index into libraryModel.chapters, while the bookmark's
     * track id is one-based. lastSongIndex, together with lastMillis, lets setBookmark skip a
     * write that repeats the previous one.
     */
    private int currentSongIndex = 0, lastSongIndex;
    private Dialog dialogForUnzip;
    private FileUtility fileUtility;
    private LinearLayout bottomLoaderLl;
    /**
     * This is set to true when the track list is pushed and reset in onStart. When the view is
     * re-created on return from the list, onCreateView therefore skips the reset-and-fetch branch
     * and leaves playback running.
     */
    private boolean fromTrackList = false;
    /**
     * This always ends in "/" so that a chapter name plus ".zip" or ".mp3" can be appended
     * directly to form a file path.
     */
    private String audioBasePath;
    private TrackListFragment trackListFragment;
    /**
     * This records which drawable setPlayIcon last showed. The streaming onPrepared listener
     * starts playback only when it holds the pause drawable.
     */
    private int playIcResId;

    private LinearLayout settingsBtn, bookmarkBtn, playbackRateBtn, trackListBtn, bookDetailBtn;
    /**
     * This is read from the "PlaybackResume" argument and consumed once by
     * resumePlaybackIfRequired, which clears it before simulating a play tap.
     */
    private boolean playbackResume = false;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * This is static so that a download result can reach it. onMessageEvent starts playback only
     * for the chapter whose mp3 equals this file, and then clears it so that a repeated event does
     * not play the chapter again.
     */
    public static File fileToBePlay;

    public PlayerFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_player, container, false);

        Bundle bundle = getArguments();
        // getArguments() is dereferenced without a check, so this fragment must always be created
        // with an arguments bundle, even though the LibraryModel inside it may be missing.
        libraryModel = (LibraryModel) bundle.getSerializable("LibraryModel");
        // Without a book or the HomeActivity.audioService, the bare layout is returned with no
        // listeners wired. Every later step in this method dereferences both.
        if (libraryModel == null || HomeActivity.audioService == null) {
            Toast.makeText(getContext(), "Invalid media library or audio service!", Toast.LENGTH_SHORT).show();
            return container_view;
        }

        // Audio focus is requested on every view creation, before any playback state is touched.
        HomeActivity.audioService.requestAudioFocus();
        fromNotification = bundle.getBoolean("fromNotification", false);
        playbackResume = bundle.getBoolean("PlaybackResume", false);
        imageLoader = ImageLoader.getInstance();
        user = new User(getContext());
        notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The track list is built once per view and given this fragment as its listener. Its
        // adapter is also what starts chapter downloads from several places in this class.
        trackListFragment = TrackListFragment.newInstance(getContext().getApplicationContext(), libraryModel, this);

        reverseTv = container_view.findViewById(R.id.reverse_tv);
        forwordTv = container_view.findViewById(R.id.fastword_tv);
        playBackRateTv = container_view.findViewById(R.id.playback_rate_tv);

        settingsBtn = container_view.findViewById(R.id.settings_btn);

        sleepBtn = container_view.findViewById(R.id.sleep_btn);
        playbackRateBtn = container_view.findViewById(R.id.playback_rate_btn);
        bookmarkBtn = container_view.findViewById(R.id.manual_bookmark_btn);
        bookDetailBtn = container_view.findViewById(R.id.book_detail_btn);
        trackListBtn = container_view.findViewById(R.id.track_list_btn);
        playIv = container_view.findViewById(R.id.play_iv);
        backwardIv = container_view.findViewById(R.id.backward_iv);
        forwardIv = container_view.findViewById(R.id.forward_iv);
        thumbIv = container_view.findViewById(R.id.player_thumb_iv);
        skipPrevIv = container_view.findViewById(R.id.skip_prev_iv);
        skipNextIv = container_view.findViewById(R.id.skip_next_iv);
        currentTrackTv = container_view.findViewById(R.id.playing_track_tv);
        playerStatusTv = container_view.findViewById(R.id.play_status_tv);
        durationTv = container_view.findViewById(R.id.duration_tv);
        songProgressBar = container_view.findViewById(R.id.songProgressBar);
        bottomLoaderLl = container_view.findViewById(R.id.player_bottom_loader_ll);

        // This dialog is shown and hidden only through displayLoader, around the foreground unzip
        // in UnzipWithLoader.
        dialogForUnzip = new ProgressDialog(getContext());
        dialogForUnzip.setCanceledOnTouchOutside(false);

        //set Listener
        settingsBtn.setOnClickListener(this);
        playbackRateBtn.setOnClickListener(this);
        bookmarkBtn.setOnClickListener(this);
        sleepBtn.setOnClickListener(this);
        bookDetailBtn.setOnClickListener(this);
        trackListBtn.setOnClickListener(this);
        playIv.setOnClickListener(this);
        backwardIv.setOnClickListener(this);
        forwardIv.setOnClickListener(this);
        skipPrevIv.setOnClickListener(this);
        skipNextIv.setOnClickListener(this);

        //Init Data
        audioBasePath = BookUtil.getDownloadFile(libraryModel.book.ean) + "/";
        fileUtility = new FileUtility();

        // There are three entry cases. Coming from a notification, the current HomeActivity.mp is
        // kept, the service leaves the foreground state and polling resumes. Coming fresh, the
        // player is reset, polling and notifications are cleared and the bookmark is fetched.
        // Coming back from the track list, nothing is reset.
        if (fromNotification) {
            if (null != HomeActivity.mp) {
                HomeActivity.audioService.stopForeground(false);
                isAlreadyPlaying = HomeActivity.mp.isPlaying();
                mHandler.postDelayed(mUpdateTimeTask, PROGRESS_UPDATE_DURATION_MILLIS);
            } else {
                isAlreadyPlaying = false;
            }
        } else if (!fromTrackList) {
            mHandler.removeCallbacksAndMessages(null);
            if (null != HomeActivity.mp) {
                HomeActivity.mp.reset();
                HomeActivity.mp.init();
                HomeActivity.mp.setRate(User.getPlayRate(getContext()));
                playBackRateTv.setText(User.getPlayRateXFormat(getContext()));
            }
            HomeActivity.isSourceAttached = false;
            notificationManager.cancelAll();
            getBookMark();
        }
        // The jacket image is loaded into the large thumbnail here. The playback-rate label is
        // then rebuilt from the saved rate, so it is correct whichever branch above ran.
        imageLoader.displayImage(HTTPRequest.getJacketUrl(libraryModel.book.ean, true), thumbIv, UnivImgCfg.getFullImgDp());
        float rate = User.getPlayRate(getContext());
        playBackRateTv.setText(rate == 1.0F ? "1.0X" : rate + "X");
        setSpeedButtonVisibility(View.VISIBLE);
        updateSleepText();
        setForwardBackwardImage();

        //set actionBar info
        getABNActionBar(container_view).setTitle(libraryModel.book.title).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back pops this fragment and then posts EventMessage(true) on the EventBus.
                popFragment();
                EventBus.getDefault().post(new EventMessage(true));
            }
        });

        // The seek bar reports drags to onStartTrackingTouch and onStopTrackingTouch in this
        // class.
        songProgressBar.setOnSeekBarChangeListener(this);
        if (HomeActivity.mp != null) {

            // A non-empty data URL means a stream is already attached. In that case the streaming
            // handlers are reinstalled through initStreamingPlayerAndPlay; otherwise this fragment
            // becomes the completion and play/pause listener for local files.
            final String url = HomeActivity.mp.getDataURL();
            if (!TextUtils.isEmpty(url)) {
                // Without the PlaybackResume argument, resuming is true, so no new URL is set and
                // the stream keeps its position. With the argument, the chapter stream is
                // requested again from the start.
                initStreamingPlayerAndPlay(currentSongIndex, !playbackResume);
            } else {
                HomeActivity.mp.setOnCompletionListener(this);
                HomeActivity.mp.setOnPlayPauseListener(new ABPlayer.OnPlayPauseListener() {
                    @Override
                    public void onPlayStateChange(ABPlayer player) {
                        setPlayIcon(!player.isPlaying());
                    }
                });
                // After a resume request or a return from the track list with a source already
                // attached, the icon is synced to the current play state straight away instead of
                // waiting for the next play/pause callback.
                if (HomeActivity.isSourceAttached && (playbackResume || fromTrackList))
                    setPlayIcon(!HomeActivity.mp.isPlaying());
            }
            // This listener returns whether a time jump would move beyond the book, and it adjusts
            // currentSongIndex for backward jumps.
            HomeActivity.mp.setOnTimeOffsetChangeListener(new ABPlayer.OnTimeOffsetChangeListener() {
                @Override
                public boolean onTimeOffsetChange(ABPlayer player, int timeOffset) {
                    int oldPos = currentSongIndex;
                    boolean atEnd = false;
                    // For a forward offset, only the last chapter counts as the end. For a
                    // backward offset, the index drops by two and is clamped at -1; for example, 3
                    // becomes 1, while 0 becomes -1 and reports the end because oldPos was 0.
                    if (timeOffset > 0) {
                        if (currentSongIndex == libraryModel.chapters.size() - 1)
                            atEnd = true;
                    } else {
                        currentSongIndex -= 2;
                        if (currentSongIndex < -1)
                            currentSongIndex = -1;
                        if (oldPos == 0 && currentSongIndex < 0)
                            atEnd = true;
                    }
                    return atEnd;
                }
            });
        }

        // Only a notification launch with audio already playing restores the chapter index passed
        // in the arguments and restarts the progress display.
        if (fromNotification && isAlreadyPlaying) {
            currentSongIndex = bundle.getInt("currentSongIndex");
            setPlayerforNotification();
        }
        return container_view;
    }

    @Override
    public void onStart() {
        super.onStart();
        fromTrackList = false;
        if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
            mHandler.postDelayed(mUpdateTimeTask, PROGRESS_UPDATE_DURATION_MILLIS);
        }
        EventBus.getDefault().register(this);
        showRemainingSleepTime();
    }

    /**
     * Detaches the source and shows the first chapter at zero. The progress bar is zeroed both
     * immediately and again 500 ms later.
     */
    private void resetPlayingStatus() {
        HomeActivity.isSourceAttached = false;
        songProgressBar.setProgress(0);
        songProgressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                songProgressBar.setProgress(0);
            }
        }, 500);

        // With no chapters, the duration stays 0. Otherwise the first chapter's duration is
        // multiplied by 1000 before it is passed on.
        int duration = 0;
        if (libraryModel.chapters != null && !libraryModel.chapters.isEmpty()) {
            duration = libraryModel.chapters.get(0).duration * 1000;
        }
        setPlayingStatus(0, duration, 0);
    }

    /**
     * Fills the three status labels. The first shows position and duration; the second subtracts
     * the position from the chapter's accruedDuration times 1000; the third shows the one-based
     * track number. An out-of-range index makes the accrued total 0.
     */
    private void setPlayingStatus(int currentPosInMilliSec, int currentTrackDurationInSec, int currentTrackIndex) {

        int totalDurationInMilli = 0;
        if (libraryModel.chapters != null && currentTrackIndex >= 0 && currentTrackIndex < libraryModel.chapters.size()) {
            totalDurationInMilli = libraryModel.chapters.get(currentTrackIndex).accruedDuration * 1000;
        }

        durationTv.setText(String.format("%s / %s", PlayerUtil.getPlayerTime(currentPosInMilliSec), PlayerUtil.getPlayerTime(currentTrackDurationInSec)));
        // For example, with accruedDuration 600 and a position of 120000 ms, the remaining time is
        // formatted from 480000 ms.
        currentTrackTv.setText(String.format("Total Time Remaining: %s", PlayerUtil.getPlayerTime(totalDurationInMilli - currentPosInMilliSec)));
        // A negative index, such as -1 from the backward time-offset clamp, blanks the track
        // label. For index 2 of 10 chapters the label reads "Track 3 / 10".
        if (currentTrackIndex < 0)
            playerStatusTv.setText("");
        else
            playerStatusTv.setText("Track " + (currentTrackIndex + 1) + " / " + libraryModel.chapters.size());
    }

    // returns true if playback resumed
    // return false otherwise
    private boolean resumePlaybackIfRequired() {
        // The flag is cleared before the tap is simulated, so the resume happens only once even if
        // the bookmark load runs again. The click goes through whichever play-button listener is
        // currently installed.
        if (playbackResume) {
            playbackResume = false;
            playIv.performClick();
            return true;
        } else {
            // When no resume was requested, the screen shows zero against the bookmarked time for
            // the restored chapter, without starting playback.
            setPlayingStatus(0, ViewUtil.parseInt(timeBookmarked), currentSongIndex);
            return false;
        }
    }

    /**
     * Called only when reopening from a notification while audio was playing. It marks the source
     * attached, calls start on HomeActivity.mp and restarts percentage-based progress polling.
     */
    public void setPlayerforNotification() {
        HomeActivity.isSourceAttached = true;
        HomeActivity.mp.start();
        setPlayIcon(false);
        songProgressBar.setMax(100);
        updateProgressBar();
    }

    /**
     * true shows the play drawable, which means playback is paused; false shows pause. The choice
     * is remembered in playIcResId.
     */
    private void setPlayIcon(boolean playIcon) {
        if (playIcon) {
            playIcResId = R.drawable.play_button_new;
        } else {
            playIcResId = R.drawable.pause;
        }
        playIv.setImageResource(playIcResId);
    }

    /**
     * Plays a chapter from local storage. A zip is unpacked into the cache first; when that needs
     * the foreground loader, this method returns early and is called again by
     * UnzipWithLoader.onPostExecute. Any exception is only printed, which leaves the player reset
     * and detached.
     */
    public void playSong(final int indexToBePlay) {
        try {
            HomeActivity.playingRentalId = libraryModel.id;
            HomeActivity.playingBookId = libraryModel.book_id;
            // The status uses currentSongIndex, while the files use indexToBePlay. Every caller in
            // this class passes currentSongIndex or sets it to the same value first.
            setPlayingStatus(0, libraryModel.chapters.get(currentSongIndex).duration * 1000, currentSongIndex);
            // The player is reset and polling is stopped before the new source is chosen, so
            // mUpdateTimeTask never reads position or duration from the previous chapter.
            HomeActivity.mp.reset();
            HomeActivity.isSourceAttached = false;
            mHandler.removeCallbacksAndMessages(null);

            File mp3 = null;

            // The zip is looked up at audioBasePath plus the chapter name, for example "<download
            // dir>/003.zip" for a chapter named "003".
            String zipPath = audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".zip";
            //check Unzip
            ZipFile zFile = new ZipFile(zipPath);
            if (zFile.isValidZipFile()) {
                //check into cache directory
                mp3 = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + indexToBePlay + ".mp3");
                // The cached mp3 is named by the book's ean followed by the zero-based index. If
                // it exists it is used directly, and the background prefetch starts whenever the
                // next chapter is not cached yet.
                if (mp3.exists()) {
                    HomeActivity.mp.setDataSource(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + indexToBePlay + ".mp3");
                    if (!new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + (currentSongIndex + 1) + ".mp3").exists()) {
                        isWithLoaderClicked = false;
                        new UnzipWithoutLoader().execute("");
                    }
                } else {
                    // With no cached mp3, the foreground unzip is started and the prefetch loop is
                    // told to stop. Because mp3 still does not exist, the block below is skipped
                    // until the unzip calls playSong again.
                    isWithLoaderClicked = true;
                    new UnzipWithLoader().execute("");
                }
            } else {
                // When the path is not a valid zip, a plain mp3 with the chapter's name is
                // expected in the same download directory.
                mp3 = new File(audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".mp3");
                HomeActivity.mp.setDataSource(audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".mp3");
            }

            // Only an existing file gets a prepared-listener, a prepare call and polling. A
            // missing plain mp3 leaves the source detached with nothing started.
            if (mp3.exists()) {
                HomeActivity.isSourceAttached = true;
                // Playback starts only once preparation completes. At that point the saved rate is
                // applied, the track is highlighted in the list, and the media session is
                // refreshed after the jacket image loads.
                HomeActivity.mp.setOnPreparedListener(new ABPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final ABPlayer player) {
                        HomeActivity.mp.start();
                        HomeActivity.mp.setRate(User.getPlayRate(getContext()));
                        setHighlightPlayingTrack(indexToBePlay);
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                            }
                        });
                    }
                });
                HomeActivity.mp.prepare();
                // The bookmark position is applied once per loaded bookmark. For example,
                // timeBookmarked "45000" seeks to 45000 ms on the first chapter played, and later
                // chapters start from 0.
                if (isBookmarkRead == false) {
                    isBookmarkRead = true;
                    HomeActivity.mp.seekTo(ViewUtil.parseInt(timeBookmarked));
                }
                setPlayIcon(false);
                songProgressBar.setProgress(0);
                songProgressBar.setMax(100);
                notificationManager.cancelAll();
                updateProgressBar();
            }
        }catch (final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first poll runs after 100 ms. Each later poll reschedules itself every
     * PROGRESS_UPDATE_DURATION_MILLIS.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    // Poll for updating Play time status
    private Runnable mUpdateTimeTask = new Runnable() {
        // Each poll updates the labels and the percentage bar, and decides whether to save a
        // bookmark. The early return and any exception both end the chain without reposting, so
        // polling must be restarted through updateProgressBar.
        public void run() {
            try {
                long totalDuration = HomeActivity.mp.getDuration();
                int currentDuration = HomeActivity.mp.getCurrentPosition();

                setPlayingStatus(currentDuration, (int) totalDuration, currentSongIndex);
                // Updating progress bar
                int progress = PlayerUtil.getProgressPercentage(currentDuration, (int) totalDuration);

                // Display the progress
                songProgressBar.setProgress(progress);

                // Once the source is detached, for example by resetPlayingStatus or
                // sleepAtTrackEndIfRequired, the labels are updated one last time and polling
                // stops.
                if (!HomeActivity.isSourceAttached) {
                    return;
                }

                // Determine if we need to record the bookmark
                if (bookmarkedSongIndex != currentSongIndex) {
                    // On a chapter change, the start of the new chapter is saved as "0" and the
                    // next save threshold becomes 30000 ms.
                    bookmarkedSongIndex = currentSongIndex;
                    setBookmark("0", bookmarkedSongIndex);
                    bookmarkedDuration = 30000;
                }

                // Bookmark every 30 seconds of play time
                if (currentDuration > bookmarkedDuration) {
                    // The threshold moves 30 s ahead of each save. For example, a poll at 30250 ms
                    // saves "30250" and the next save waits until the position passes 60250 ms.
                    bookmarkedDuration = currentDuration + 30000;
                    setBookmark(String.valueOf(currentDuration), currentSongIndex);
                }

                // Run again after PROGRESS_UPDATE_DURATION_MILLIS milliseconds
                mHandler.postDelayed(this, PROGRESS_UPDATE_DURATION_MILLIS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The bookmarked position in milliseconds, kept as a string. It is parsed with
     * ViewUtil.parseInt before use.
     */
    private String timeBookmarked;
    /**
     * The bookmarked one-based track number as a string. Its parsed value minus one becomes
     * currentSongIndex.
     */
    private String trackBookmarked;
    /**
     * The playback position in milliseconds that mUpdateTimeTask must pass before it saves the
     * next periodic bookmark.
     */
    private long bookmarkedDuration;
    /**
     * The chapter index the saved bookmark belongs to. A mismatch with currentSongIndex makes the
     * poll save "0" for the new chapter, and the streaming onPrepared seeks only when the two
     * match.
     */
    private int bookmarkedSongIndex;

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Polling stays stopped while the user drags. The bar's percentage is converted back to
        // milliseconds of the current duration before seeking, and polling restarts afterwards.
        mHandler.removeCallbacks(mUpdateTimeTask);
        long totalDuration = HomeActivity.mp.getDuration();
        int currentPosition = PlayerUtil.progressToTimer(seekBar.getProgress(), (int) totalDuration);

        // forward or backward to certain seconds
        HomeActivity.mp.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    /**
     * On Song Playing completed
     */
    @Override
    public void onCompletion(ABPlayer abPlayer) {

        // Completions that arrive with no attached source, or after the fragment has lost its
        // context, are ignored.
        if (!HomeActivity.isSourceAttached || getContext() == null)
            return;

        // Any chapter but the last advances to the next one, unless the track-end sleep option
        // consumes this completion.
        if (currentSongIndex < (libraryModel.chapters.size() - 1)) {
            if (sleepAtTrackEndIfRequired())
                return;

            final String chapter = libraryModel.chapters.get(currentSongIndex + 1).chapter;
            // The download check is asynchronous. When its result arrives, currentSongIndex may
            // have been changed by other actions, and the next index is computed at that moment.
            ManageUserBookData manage_chapters = new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                @Override
                public void onChapterDownloaded(Map<String, Boolean> chapterList) {

                    File mp3DownloadFile = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapter);
                    File zipDownloadFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapter);

                    int nextChapterIndex = currentSongIndex + 1;

                    // The && binds first, so this reads as (neither file exists) or (no entry) or
                    // (entry false). Checking for null first avoids unboxing a missing map value.
                    if (!mp3DownloadFile.exists() && !zipDownloadFile.exists() || chapterList.get(chapter) == null || !chapterList.get(chapter)) {
                        if (nextChapterIndex < libraryModel.chapters.size()) {
                            // A missing chapter is downloaded, and fileToBePlay is set so that the
                            // DownloadResult event plays it when it reaches 100 percent.
                            trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(nextChapterIndex), String.valueOf(nextChapterIndex), false, true);
                            fileToBePlay = mp3DownloadFile;
                        }
                    } else {
                        // The pre-increment moves currentSongIndex to the next chapter before
                        // playSong reads it.
                        playSong(++currentSongIndex);
                    }
                }
            });

            manage_chapters.isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapter);

        } else {

            // After the last chapter, notifications are cleared and the screen returns to chapter
            // 0 in a detached, stopped state.
            notificationManager.cancelAll();
            // no more tracks, go back to the first one
            currentSongIndex = 0;
            mHandler.removeCallbacksAndMessages(null);
            resetPlayingStatus();
        }
    }

    /**
     * This is set by showSettingsDialog. showForRevDialog saves through it, so that picker can
     * only be opened from the settings dialog.
     */
    private ForwardReverseModel forwardReverseModel = null;

    /**
     * Shows the current skip lengths, read from the static ForwardReverseModel fields after
     * retrieve. Tapping a row closes this dialog and opens the picker for that direction.
     */
    private void showSettingsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());


        View view = getLayoutInflater().inflate(R.layout.forwar_reverse_duration_dialog, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        forwardReverseModel = ForwardReverseModel.retrieve(getContext());
        TextView forwardTv = view.findViewById(R.id.forward_tv);
        forwardTv.setText(ForwardReverseModel.forward + "s");

        TextView reverseTv = view.findViewById(R.id.reverse_tv);
        reverseTv.setText(ForwardReverseModel.reverse + "s");


        view.findViewById(R.id.forward_tr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showForRevDialog(true);
            }
        });
        view.findViewById(R.id.reverse_tr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                showForRevDialog(false);
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Offers the durations in Constants.forwardReverseDurationArr with nothing preselected. A
     * chosen entry updates the static forward or reverse value, refreshes the skip buttons and
     * saves.
     */
    private void showForRevDialog(final boolean isForward) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Choose the number of seconds you want to skip " + (isForward ? "forward" : "backward"));
        builder.setSingleChoiceItems(Constants.forwardReverseDurationArr, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only entries before the last one change the value. Choosing the last entry just
                // closes the picker.
                if (which < Constants.forwardReverseDurationArr.length - 1) {
                    if (isForward) {
                        ForwardReverseModel.forward = ForwardReverseModel.extractDuration(Constants.forwardReverseDurationArr[which]);
                    } else {
                        ForwardReverseModel.reverse = ForwardReverseModel.extractDuration(Constants.forwardReverseDurationArr[which]);
                    }
                    setForwardBackwardImage();
                    forwardReverseModel.save(getContext());
                }
            }
        });
        builder.create().show();
    }

    private void showSetPlaybackRateDialog() {
        showBottomSheetDialog();
    }

    /**
     * Returns the saved rate unchanged. The bottom sheet uses it for its label and to place the
     * seek bar.
     */
    private float getSelectedFloatPlayingSpeed() {
        return User.getPlayRate(getContext());
    }

    /**
     * Maps the saved rate to the preset box index: 0.7→0, 1.0→1, 1.2→2, 1.5→3, 1.7→4, 2.0→5. The
     * comparison is exact float equality, so any other rate, such as 1.3, returns 6, meaning no
     * preset.
     */
    private int getSelectedPlayingSpeed() {
        float rate = User.getPlayRate(getContext());
        if (rate == 2.00f) {
            return 5;
        } else if (rate == 1.7f) {
            return 4;
        } else if (rate == 1.50f) {
            return 3;
        } else if (rate == 1.2f) {
            return 2;
        } else if (rate == 0.7f) {
            return 0;
        } else if (rate == 1.00f) {
            return 1;
        } else {
            return 6;
        }
    }


    /**
     * The checked item comes from HomeActivity.sleepSelection, so the dialog reopens with the
     * current choice marked.
     */
    private void showSleepDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setTitle("Sleep Timer");

        builder.setSingleChoiceItems(Constants.sleepTimerArr, HomeActivity.sleepSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Items 0 to 4 set a timer of 15, 30, 60, 90 or 120 minutes. Item 5 arms a stop at
                // the end of the track. Item 6 clears everything and sets the selection to -1, so
                // nothing is checked next time.
                switch (which) {
                    case 0:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 15;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 1:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 30;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 2:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 60;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 3:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 90;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 4:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 120;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 5:
                        HomeActivity.isEndTrackSleepEnabled = true;
                        HomeActivity.sleepSelection = which;
                        break;
                    case 6:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 0;
                        HomeActivity.sleepSelection = -1;
                        break;

                    default:
                        break;
                }
                // The timer is applied with this fragment passed in; it implements
                // ElapsedTimeListener, and the button text is updated afterwards.
                HomeActivity.setSleepTimer(PlayerFragment.this);
                updateSleepText();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * There are 24 rates from 0.7 to 3.0 in steps of 0.1, so index i holds 0.7 + 0.1·i.
     * getRatePosition searches these strings and getRateAt parses them.
     */
    String[] playbackRates = {"0.7",
            "0.8",
            "0.9",
            "1.0",
            "1.1",
            "1.2",
            "1.3",
            "1.4",
            "1.5",
            "1.6",
            "1.7",
            "1.8",
            "1.9",
            "2.0",
            "2.1",
            "2.2",
            "2.3",
            "2.4",
            "2.5",
            "2.6",
            "2.7",
            "2.8",
            "2.9",
            "3.0"
    };

    /**
     * This is the rate being previewed in the bottom sheet. Save stores it; cancelling the sheet
     * replaces it with the stored rate.
     */
    Float rate = 1.0f;

    /**
     * The speed sheet previews live. Moving the bar or tapping a preset applies the rate to
     * HomeActivity.mp at once, but only Save persists it. Any cancel puts the stored rate back on
     * the player and the label.
     */
    private void showBottomSheetDialog() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext());
        bottomSheetDialog.setContentView(R.layout.player_speed_bottom_sheet_dialog);


        AppCompatButton saveBtn = bottomSheetDialog.findViewById(R.id.saveBtn);
        AppCompatButton cancelBtn = bottomSheetDialog.findViewById(R.id.cancelBtn);

        // Six preset boxes are collected in order. setListenerForSpeedBox and setSpeedBoxBackgound
        // both work on this list.
        SeekBar speedBar = bottomSheetDialog.findViewById(R.id.speedProgressBar);
        TextView speedViewTv = bottomSheetDialog.findViewById(R.id.speedViewTv);

        TextView s07tv = bottomSheetDialog.findViewById(R.id.first07Tv);
        TextView s10tv = bottomSheetDialog.findViewById(R.id.second10Tv);
        TextView s12tv = bottomSheetDialog.findViewById(R.id.third12Tv);
        TextView s15tv = bottomSheetDialog.findViewById(R.id.fourth15Tv);
        TextView s17tv = bottomSheetDialog.findViewById(R.id.fifth17Tv);
        TextView s20tv = bottomSheetDialog.findViewById(R.id.sixth20Tv);

        ArrayList<TextView> list = new ArrayList<>();
        list.add(s07tv);
        list.add(s10tv);
        list.add(s12tv);
        list.add(s15tv);
        list.add(s17tv);
        list.add(s20tv);



        setListenerForSpeedBox(list, speedBar);


        speedViewTv.setText(getSelectedFloatPlayingSpeed() + "x");


        // Progress is set before the max changes from its default of 100. Every position returned
        // by getRatePosition is 23 or less, so it survives the later setMax.
        speedBar.setProgress( getRatePosition(getSelectedFloatPlayingSpeed()));

        // Bar positions are indexes into playbackRates, 0 to 23, e.g. rate 1.5 is position 8.
        speedBar.setMax(23);

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each bar change immediately updates the sheet label, the screen's rate label and
                // the player's rate.
                rate = getRateAt(progress);
                speedViewTv.setText(rate + "x");
                playBackRateTv.setText(rate +"x");
                HomeActivity.mp.setRate(rate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // A preset box is highlighted only when the saved rate equals one of the six presets.
        if (getSelectedPlayingSpeed() != 6) {
            switch (getSelectedPlayingSpeed()) {
                case 0:
                    setSpeedBoxBackgound(list, s07tv);
                    break;
                case 1:
                    setSpeedBoxBackgound(list, s10tv);
                    break;
                case 2:
                    setSpeedBoxBackgound(list, s12tv);
                    break;
                case 3:
                    setSpeedBoxBackgound(list, s15tv);
                    break;
                case 4:
                    setSpeedBoxBackgound(list, s17tv);
                    break;
                case 5:
                    setSpeedBoxBackgound(list, s20tv);
                    break;
                case 6:
                    setSpeedBoxBackgound(list, speedViewTv);
                    break;
                default:
                    setSpeedBoxBackgound(list, s07tv);
                    break;
            }
        }
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() posts its cancel callback instead of running it inline, so setPlayRate
                // below has already stored the new rate when onCancel reads it back.
                bottomSheetDialog.cancel();

                //save here
                User.setPlayRate(getContext(), rate);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.cancel();
            }
        });

        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // For Cancel, an outside tap or Back, this restores the stored rate, undoing the
                // live preview.
                rate = User.getPlayRate(getContext());
                HomeActivity.mp.setRate(rate);
                playBackRateTv.setText(rate+"x");
            }
        });


        bottomSheetDialog.show();
    }

    /**
     * Finds the bar position whose text equals the float's string form. For example, 1.5f is "1.5"
     * at index 8. A rate with no matching entry, such as 1.25, falls back to position 1, which is
     * 0.8.
     */
    private int getRatePosition(float val) {

        int position = 1;

        for (int i = 0; i < playbackRates.length; i++) {
            if (playbackRates[i].equals(val + ""))
                position = i;
        }
        return position;

    }

    /**
     * position is an index into playbackRates. The bar's max of 23 keeps it within the
     * 24 entries.
     */
    private float getRateAt(int position) {
        return Float.parseFloat(playbackRates[position]);
    }

    /**
     * Each preset box sets the pending rate from its own text, moves the bar and sets the screen
     * label from Constants.PLAY_BACK_RATES at the same index. That array must list the presets in
     * the same order as the boxes.
     */
    private void setListenerForSpeedBox(final ArrayList<TextView> list, final SeekBar seekBar) {

        for (int i = 0; i < list.size(); i++) {
            final int finalI = i;
            list.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSpeedBoxBackgound(list, list.get(finalI));
                    switch (list.get(finalI).getText().toString()){
                        case "0.7x" : rate = 0.7f; break;
                        case "1.0x" : rate = 1.0f; break;
                        case "1.2x" : rate = 1.2f; break;
                        case "1.5x" : rate = 1.5f; break;
                        case "1.7x" : rate = 1.7f; break;
                        case "2.0x" : rate = 2.0f; break;
                        default: rate = 1.0f; break;
                    }
                    // Moving the bar fires its change listener, which applies the rate to the
                    // player. If the bar is already at that position, no change event fires and
                    // the player keeps its current rate.
                    seekBar.setProgress(getRatePosition(rate));
                    playBackRateTv.setText(Constants.PLAY_BACK_RATES[finalI]);
                }
            });
        }
    }

    /**
     * Boxes are matched by their text, not by identity. The box whose text equals the given view's
     * text turns red with white text, and every other box gets a grey border with black text.
     */
    private void setSpeedBoxBackgound(ArrayList<TextView> list, TextView view) {

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getText().toString().equals(view.getText().toString())) {
                view.setBackground(getResources().getDrawable(R.drawable.red_btn_normal));
                view.setTextColor(getResources().getColor(R.color.white));
            } else {
                list.get(i).setBackground(getResources().getDrawable(R.drawable.grey_border));
                list.get(i).setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Selection 5 shows the track-end label, 0 to 4 show the minutes, and anything else shows the
     * Timer string. showRemainingSleepTime then replaces this text with HomeActivity's own sleep
     * text.
     */
    private void updateSleepText() {
        int selection = HomeActivity.sleepSelection;
        if (selection >= 0 && selection < Constants.sleepTimerArr.length) {
            if (selection == 5) {
                sleepBtn.setText(Constants.sleepTimerArr[selection]);
            } else {
                sleepBtn.setText(HomeActivity.sleepdurationInMin + " min");
            }
        } else {
            sleepBtn.setText(R.string.Timer);
        }
        showRemainingSleepTime();
    }

    /**
     * Item 0 saves a quick manual bookmark at the current position, item 1 opens a form to
     * describe one, and item 2 lists the saved ones.
     */
    private void showBookmarkDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Bookmark");
        builder.setItems(Constants.bookmarkArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0: {

                        // The description is the chapter name, a dash and the formatted position,
                        // for example "003-" plus the formatted time. The index is used when the
                        // chapter list is too short.
                        final long currentPosition = HomeActivity.mp.getCurrentPosition();
                        String desc = PlayerUtil.milliSecondsToTimer(currentPosition);
                        if (libraryModel != null && libraryModel.chapters != null && libraryModel.chapters.size() > currentSongIndex) {
                            desc = libraryModel.chapters.get(currentSongIndex).chapter + "-" + desc;
                        } else {
                            desc = currentSongIndex + "-" + desc;
                        }
                        setManualBookmark(String.valueOf(currentPosition), currentSongIndex, desc);
                    }
                    break;
                    case 1: {
                        final long currentPosition = HomeActivity.mp.getCurrentPosition();
                        showDialogToBookmark(String.valueOf(currentPosition), currentSongIndex);
                    }
                    break;
                    case 2:
                        getManualBookmark();
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private ManualBookmarkAdapter manualBookmarkAdapter;
    /**
     * This holds the bookmark whose delete request is in flight. onResponse removes it from the
     * adapter when the server reports success.
     */
    private ManualBookmarkModel tmpManualBookmarkModel;
    /**
     * This is the open bookmark list. It is closed when deleting removes its last entry.
     */
    private Dialog bookmarkDialog;

    /**
     * Lists manual bookmarks with delete buttons. Tapping one loads it as the resume bookmark and
     * plays its chapter, or offers a download or stream if the chapter is not on disk.
     */
    private void showSavedManualBookmarkDialog(final List<ManualBookmarkModel> bookmarkModels) {

        if (getContext() == null) {
            return;
        }

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = getActivity().getLayoutInflater().inflate(R.layout.listview_dialog, null);

        TextView emptyTv = view.findViewById(R.id.empty_list_tv);
        final ListView lv = view.findViewById(R.id.dialog_list_lv);
        if (bookmarkModels.size() < 1) {
            lv.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            emptyTv.setVisibility(View.GONE);
        }
        manualBookmarkAdapter = new ManualBookmarkAdapter(getContext());
        manualBookmarkAdapter.setList(bookmarkModels);
        manualBookmarkAdapter.setDeleteListener(new ManualBookmarkAdapter.BookmarkDeleteListener() {
            @Override
            public void onDelete(ManualBookmarkModel manualBookmarkModel) {
                tmpManualBookmarkModel = manualBookmarkModel;
                deleteBookmark(manualBookmarkModel.id);
            }
        });
        lv.setAdapter(manualBookmarkAdapter);

        TextView cancelTv = view.findViewById(R.id.cancel_tv);
        cancelTv.setText(R.string.Close);
        cancelTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The bookmark's one-based track_id becomes the zero-based chapter index. The seek
                // flag is reset so that playSong applies the marked time.
                isBookmarkRead = false;

                ManualBookmarkModel tmpModel = bookmarkModels.get(position);
                trackBookmarked = tmpModel.track_id;
                timeBookmarked = tmpModel.marked;
                currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;

                // The list is disabled while the asynchronous download check runs, which prevents
                // a second pick from overwriting the fields in the meantime.
                lv.setEnabled(false);
                final String chapname = libraryModel.chapters.get(currentSongIndex).chapter;
                ManageUserBookData manage_chapters = new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                    @Override
                    public void onChapterDownloaded(Map<String, Boolean> chapterList) {
                        final File mp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapname);
                        final File zipFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapname);
                        if (!mp3File.exists() && !zipFile.exists() || chapterList.get(chapname) == false) {
                            showDownloadOrStreamDialog(mp3File, currentSongIndex);
                        } else {
                            HomeActivity.mp.start();
                            updateProgressBar();
                            playSong(currentSongIndex);
                            setPlayIcon(false);
                        }
                        // The list dialog closes and the list is re-enabled once the check
                        // finishes, whichever branch was taken.
                        dialog.dismiss();
                        lv.setEnabled(true);
                    }
                });
                manage_chapters.isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapname);


            }
        });

        dialog.setContentView(view);
        dialog.show();
        bookmarkDialog = dialog;

    }

    /**
     * The form pauses playback and polling while it is open, but only if a source is attached and
     * playing. Cancel calls start unconditionally.
     */
    private void showDialogToBookmark(final String timeInMillisec, final int songIndex) {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View view = getActivity().getLayoutInflater().inflate(R.layout.add_bookmark_dialog, null);

        final TextView trackTv = view.findViewById(R.id.bookmark_track_tv);
        final TextView durationTv = view.findViewById(R.id.bookmark_duration_tv);
        final EditText descEt = view.findViewById(R.id.bookmark_desc_et);
        Button addBtn = view.findViewById(R.id.bookmark_add_btn);
        Button cancelBtn = view.findViewById(R.id.bookmark_cancel_btn);

        descEt.post(new Runnable() {
            @Override
            public void run() {
                Config.showKeyboard(descEt.getContext());
            }
        });
        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Config.hideKeyboard(getContext(), v);
                final String duration = durationTv.getText().toString();
                // A duration starting with "0:00" is rejected. This is also what the form shows
                // when no source is attached, so the form cannot save without playback.
                if (duration.startsWith("0:00")) {
                    Toast.makeText(getContext(), "Not valid bookmark!", Toast.LENGTH_LONG).show();
                    return;
                }

                final String desc = descEt.getText().toString();

                // Descriptions must be 1 to 128 characters. Otherwise the field shows an error and
                // the form stays open.
                if (desc.length() < 1 || desc.length() > 128) {
                    descEt.setError("Invalid");
                    return;
                }

                // save bookmark
                setManualBookmark(timeInMillisec, songIndex, desc);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HomeActivity.mp.start();
                updateProgressBar();
                dialog.dismiss();
            }
        });

        if (HomeActivity.isSourceAttached) {
            trackTv.setText("Track " + libraryModel.chapters.get(songIndex).chapter);
            durationTv.setText(PlayerUtil.milliSecondsToTimer(ViewUtil.parseLong(timeInMillisec)));

            if (HomeActivity.mp.isPlaying()) {
                mHandler.removeCallbacksAndMessages(null);
                HomeActivity.mp.pause();
            }
        } else {
            trackTv.setText("Track -");
            durationTv.setText("0:00");
        }
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Loads the resume bookmark from local storage into the playback fields.
     */
    private void loadLocalBookmark() {
        final BookmarkData bookmarkData = new BookmarkData(new BookmarkData.BookmarkGetListener() {
            @Override
            public void onBookmarkGet(BookmarkModel bookmarkModel) {
                trackBookmarked = bookmarkModel.trackId;
                timeBookmarked = bookmarkModel.timeBookmarked;
                isBookmarkRead = false;
                currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                // The threshold starts 100 ms before the saved time. After a resume seek, the
                // first poll is past it and rewrites the bookmark, after which the next save is 30
                // s later.
                bookmarkedDuration = ViewUtil.parseLong(timeBookmarked) - 100;
                Log.i(TAG, "Server not connected so using local bookmark");
                resumePlaybackIfRequired();
            }
        });
        bookmarkData.getBookmark(user.email, libraryModel.id);
    }

    /**
     * Offline, the bookmark is stored locally and playback resumes at once. Online, it is sent to
     * the server, and playback resumes in onResponse under REQ_CODE_SET_MANUAL_BOOKMARK.
     */
    private void setManualBookmark(final String timeInMillis, final int songIndex, final String description) {

        if (!NetworkChangeReceiver.isConnected()) {
            final ManualBookmarkData bookmarkData = new ManualBookmarkData();
            bookmarkData.insertManualBookmark(libraryModel.book_id, libraryModel.chapters.get(songIndex).chapter, timeInMillis, "", description, user.authToken != null ? user.authToken : "");

            HomeActivity.mp.start();
            updateProgressBar();
            return;
        }

        final List<NameValue> nameValues = HTTPRequest.getManualBookmark();
        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValues.add(new NameValue("action", "set_manual_bookmark"));
        nameValues.add(new NameValue("rental_id", libraryModel.id));
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        nameValues.add(new NameValue("description", description));
        nameValues.add(new NameValue("track_id", libraryModel.chapters.get(songIndex).chapter));
        nameValues.add(new NameValue("marked", timeInMillis));

        final URLConnector urlConnector = new URLConnector(this, DialogUtil.createProgressDialog(getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SET_MANUAL_BOOKMARK, "https://www.shop-host.example/index.php", "get", false, nameValues, this);
    }

    private String lastMillis;

    /**
     * Saves the resume position, first locally and then, if the device is online, to the server.
     * Calls after the fragment is finished, with an out-of-range index, or repeating the last time
     * and chapter, do nothing.
     */
    public void setBookmark(final String timeInMillisec, final int songIndex) {
        if (isFinished()) {
            return;
        }
        if (songIndex < 0 || songIndex >= libraryModel.chapters.size()) {
            return;
        }

        // Duplicates are detected only against the previous call. The same time on a new chapter,
        // or an alternating pair of values, is still written.
        if (timeInMillisec.equalsIgnoreCase(lastMillis) && songIndex == lastSongIndex)
            return;

        lastMillis = timeInMillisec;
        lastSongIndex = songIndex;

        final BookmarkData bookmarkData = new BookmarkData(new BookmarkData.BookmarkInsertedOrUpdateListener() {
            @Override
            public void onBookmarkInsertedOrUpdated(long id) {
                if (getContext() == null)
                    return;

                // Posting the updated LibraryModel on the EventBus tells subscribers that the
                // resume point changed.
                libraryModel.currentBookmarkTime = System.currentTimeMillis();
                EventBus.getDefault().post(libraryModel);
                if (!NetworkChangeReceiver.isConnected()) {
                    // An offline save records its time in seconds. getTimeCreated is later
                    // compared with the server's created_time to choose the newer bookmark.
                    BookmarkModel.setTimeCreated(getContext(), (int) (Calendar.getInstance().getTimeInMillis() / 1000));
                    return;
                }
                final String requestBody = URLConnector.toGetURLString(HTTPRequest.getSetBookmarkParams());
                final String url = "https://www.shop-host.example/index.php?" + requestBody;
                final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                final List<NameValue> nameValues = new ArrayList<>();

                nameValues.add(new NameValue("marked", timeInMillisec));
                nameValues.add(new NameValue("rental_id", libraryModel.id));
                nameValues.add(new NameValue("email", user.email));
                nameValues.add(new NameValue("track_id", libraryModel.chapters.get(songIndex).chapter));
                nameValues.add(new NameValue("device_id", deviceId));
                nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

                final URLConnector urlConnector = new URLConnector(PlayerFragment.this, DialogUtil.createProgressDialog(getContext(), 0));
                urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SET_BOOKMARK, url, "post", true, nameValues, PlayerFragment.this);
            }
        });
        // The local write runs first. The server upload happens only inside its completion
        // callback, so it starts only after a successful local save.
        bookmarkData.insertOrUpdateBookmark(user.email, libraryModel.id, libraryModel.chapters.get(songIndex).chapter, timeInMillisec);
    }

    /**
     * Offline, this goes straight to the local bookmark. Online, the reply is handled under
     * REQ_CODE_GET_BOOKMARK in onResponse.
     */
    private void getBookMark() {

        if (!NetworkChangeReceiver.isConnected()) {
            loadLocalBookmark();
            return;
        }

        final String requestBody = URLConnector.toGetURLString(HTTPRequest.getBookmarkParams());
        final String url = "https://www.shop-host.example/index.php?" + requestBody;
        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final List<NameValue> nameValues = new ArrayList<>();
        nameValues.add(new NameValue("rental_id", libraryModel.id));
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("email", user.email));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        final URLConnector urlConnector = new URLConnector(this, DialogUtil.createProgressDialog(getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_BOOKMARK, url, "post", false, nameValues, this);
    }

    private void setRating(final String rate) {
        final List<NameValue> nameValues = HTTPRequest.getRateBookParams();
        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValues.add(new NameValue("rating", rate));
        nameValues.add(new NameValue("id", libraryModel.book_id));
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        final URLConnector urlConnector = new URLConnector(this, DialogUtil.createProgressDialog(getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_RATE_BOOK, "https://www.shop-host.example/index.php", "get", false, nameValues, this);
    }

    /**
     * Offline, only the locally stored manual bookmarks are listed. Online, the server list is
     * fetched and merged with the local ones in onResponse.
     */
    private void getManualBookmark() {

        if (!NetworkChangeReceiver.isConnected()) {
            final ManualBookmarkData bookmarkData = new ManualBookmarkData(new ManualBookmarkData.ManualBookmarkGetListener() {
                @Override
                public void onManualBookmarkGet(List<ManualBookmarkModel> manualBookmarkModelList) {
                    showSavedManualBookmarkDialog(manualBookmarkModelList);
                }
            });
            bookmarkData.getManualBookmarkList(user.authToken != null ? user.authToken : "", libraryModel.book_id);
            return;
        }

        final List<NameValue> nameValues = HTTPRequest.getManualBookmark();
        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValues.add(new NameValue("action", "get_manual_bookmarks"));
        nameValues.add(new NameValue("rental_id", libraryModel.id));
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        final URLConnector urlConnector = new URLConnector(this, DialogUtil.createProgressDialog(getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_MANUAL_BOOKMARK, "https://www.shop-host.example/index.php", "get", false, nameValues, this);
    }

    private void deleteBookmark(final String id) {
        final List<NameValue> nameValues = HTTPRequest.getManualBookmark();
        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValues.add(new NameValue("action", "delete_manual_bookmark"));
        nameValues.add(new NameValue("bookmark_id", id));
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        final URLConnector urlConnector = new URLConnector(this, DialogUtil.createProgressDialog(getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_DELETE_BOOKMARK, "https://www.shop-host.example/index.php", "get", false, nameValues, this);
    }

    @Override
    public void onCancel(final boolean cancelBySystem) {

    }


    /**
     * Handles all server replies by request code. Every error branch joins the parser's error
     * strings into a single message shown in an OK dialog.
     */
    @Override
    public void onResponse(final HTTPRequest.RequestCode requestCode, final String response) {
        String msg = "";
        switch (requestCode) {
            // A successful manual-bookmark save restarts the player, paused by the bookmark form,
            // along with its icon and polling.
            case REQ_CODE_SET_MANUAL_BOOKMARK:

                HomeActivity.mp.start();
                setPlayIcon(false);
                updateProgressBar();

                break;
            case REQ_CODE_GET_MANUAL_BOOKMARK:
                final ManualBookmarkParser manualBookmarkParser = new ManualBookmarkParser();
                if (manualBookmarkParser.parse(response)) {
                    final ManualBookmarkData bookmarkData = new ManualBookmarkData(new ManualBookmarkData.ManualBookmarkGetListener() {
                        @Override
                        public void onManualBookmarkGet(final List<ManualBookmarkModel> manualBookmarkModelList) {
                            // Server bookmarks come first and locally stored ones are appended
                            // after them, then the combined list is shown.
                            final List<ManualBookmarkModel> bookmarks = manualBookmarkParser.getManualBookmarkModelList();
                            bookmarks.addAll(manualBookmarkModelList);
                            showSavedManualBookmarkDialog(bookmarks);
                        }
                    });
                    bookmarkData.getManualBookmarkList(user.authToken != null ? user.authToken : "", libraryModel.book_id);
                } else {
                    for (String string : manualBookmarkParser.getErrors()) {
                        msg += string;
                    }
                    DialogUtil.showOkDialog(getContext(), R.string.browse, msg.trim());
                }
                break;
            case REQ_CODE_DELETE_BOOKMARK:
                final BaseParser bdParser = new BaseParser();
                if (bdParser.parse(response)) {
                    if (!isAdded()) {
                        return;
                    }
                    // The bookmark list closes when removing the deleted entry makes the adapter
                    // return 0.
                    if (manualBookmarkAdapter != null && manualBookmarkAdapter.removeBookmark(tmpManualBookmarkModel) == 0) {
                        // close dialog
                        if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
                            bookmarkDialog.dismiss();
                        }
                    }
                } else {
                    for (String string : bdParser.getErrors()) {
                        msg += string;
                    }
                    DialogUtil.showOkDialog(getContext(), R.string.change_pwd_error, msg.trim());
                }
                break;
            case REQ_CODE_RATE_BOOK:
                final BaseParser rbParser = new BaseParser();
                if (!rbParser.parse(response)) {
                    for (String string : rbParser.getErrors()) {
                        msg += string;
                    }
                    DialogUtil.showOkDialog(getContext(), R.string.change_pwd_error, msg.trim());
                }
                break;
            // The reply's response.bookmark object supplies track_id, marked and created_time. A
            // literal "null" value becomes track "1" or time "0", and a missing object falls back
            // to the local bookmark.
            case REQ_CODE_GET_BOOKMARK:
                if (response == null || isFinished()) {
                    return;
                }
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    final JSONObject resJson = jsonObject.optJSONObject("response");
                    final JSONObject bookmarkJson = resJson == null ? null : resJson.optJSONObject("bookmark");

                    if (bookmarkJson != null) {
                        trackBookmarked = bookmarkJson.optString("track_id");
                        timeBookmarked = bookmarkJson.optString("marked");
                        final int serverTime = bookmarkJson.optInt("created_time", 0);

                        if ("null".equalsIgnoreCase(trackBookmarked))
                            trackBookmarked = "1";
                        if ("null".equalsIgnoreCase(timeBookmarked))
                            timeBookmarked = "0";

                        // use whichever bookmark was saved later
                        if (BookmarkModel.getTimeCreated(getContext()) > serverTime) {

                            final BookmarkData bookmarkData = new BookmarkData(new BookmarkData.BookmarkGetListener() {
                                @Override
                                public void onBookmarkGet(BookmarkModel bookmarkModel) {
                                    timeBookmarked = bookmarkModel.timeBookmarked;
                                    trackBookmarked = bookmarkModel.trackId;
                                    currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                    bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                    // The threshold is set 30 s past the bookmark, for example
                                    // "120000" gives 150000. The next periodic save after resuming
                                    // therefore waits about half a minute.
                                    bookmarkedDuration = ViewUtil.parseLong(timeBookmarked) + 30000;
                                    Log.i(TAG, "Found local bookmark accurate.");
                                    resumePlaybackIfRequired();
                                }
                            });
                            bookmarkData.getBookmark(user.email, libraryModel.id);
                        } else {
                            currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                            bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                            bookmarkedDuration = ViewUtil.parseLong(timeBookmarked) + 30000;
                            final BookmarkData bookmarkData = new BookmarkData();
                            // The server's bookmark is copied into local storage so that an
                            // offline start later resumes from it.
                            bookmarkData.insertOrUpdateBookmark(user.email, libraryModel.id, trackBookmarked, timeBookmarked);
                            Log.i(TAG, "Found server bookmark accurate.");
                            resumePlaybackIfRequired();
                        }
                    } else {
                        trackBookmarked = "1";
                        timeBookmarked = "0";
                        loadLocalBookmark();
                    }

                    // This is set before the asynchronous local-bookmark callbacks run. Those
                    // callbacks do not set it again themselves.
                    isBookmarkRead = false;

                } catch (JSONException je) {
                    je.printStackTrace();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_btn:
                showSettingsDialog();
                break;

            case R.id.sleep_btn:
                showSleepDialog();
                break;

            case R.id.playback_rate_btn:
                showSetPlaybackRateDialog();
                break;

            case R.id.manual_bookmark_btn:
                showBookmarkDialog();
                break;

            case R.id.book_detail_btn:
                BookDetailDialog dialog = new BookDetailDialog(getContext());
                dialog.show();
                dialog.setDetails(libraryModel.book);
                break;
            // Opening the track list marks fromTrackList, so the re-created view does not reset
            // playback. The playing row is highlighted, or none is highlighted when paused.
            case R.id.track_list_btn:

                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).pushFragment(trackListFragment, "TrackListFragment");
                    fromTrackList = true;
                    setHighlightPlayingTrack(HomeActivity.mp.isPlaying() ? currentSongIndex : -1);
                }
                break;

            case R.id.play_iv:
                // The button is disabled for the whole tap so that repeated taps cannot start
                // parallel download checks. It is re-enabled after the toggle or when the check
                // finishes.
                playIv.setEnabled(false);
                if (HomeActivity.isSourceAttached) {
                    if (HomeActivity.mp.isPlaying()) {
                        // Pausing stops polling and saves the current position before the pause
                        // call. Both branches refresh the media session once the jacket image has
                        // loaded.
                        mHandler.removeCallbacksAndMessages(null);
                        long currentPos = HomeActivity.mp.getCurrentPosition();
                        setBookmark(String.valueOf(currentPos), currentSongIndex);
                        HomeActivity.mp.pause();
                        setPlayIcon(true);

                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                            }
                        });
                    } else {
                        HomeActivity.mp.start();
                        updateProgressBar();
                        setPlayIcon(false);

                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                            }
                        });
                    }
                    playIv.setEnabled(true);
                } else {
                    // With no attached source, the button first checks whether the current chapter
                    // is downloaded. It then plays the file or offers a download or a stream.
                    if (currentSongIndex < 0 || currentSongIndex >= libraryModel.chapters.size()) {
                        return;
                    }
                    final String chapname = libraryModel.chapters.get(currentSongIndex).chapter;
                    final ManageUserBookData manage_chapters = new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                        @Override
                        public void onChapterDownloaded(Map<String, Boolean> chapterList) {
                            File mp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapname);
                            File zipFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapname);
                            if (!mp3File.exists() && !zipFile.exists() || chapterList.get(chapname) == false) {
                                showDownloadOrStreamDialog(mp3File, currentSongIndex);
                            } else {
                                playSong(currentSongIndex);
                            }
                            playIv.setEnabled(true);
                        }
                    });
                    manage_chapters.isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapname);
                }
                break;

            // These handlers serve local playback. initStreamingPlayerAndPlay installs its own
            // listeners on the same four buttons.
            case R.id.backward_iv:
                HomeActivity.mp.forwardOrRewind(false);
                break;

            case R.id.forward_iv:
                HomeActivity.mp.forwardOrRewind(true);
                break;

            case R.id.skip_prev_iv:
                HomeActivity.mp.skipNextOrPrevious(false);
                break;

            case R.id.skip_next_iv:
                HomeActivity.mp.skipNextOrPrevious(true);
                break;

            default:
                break;
        }
    }

    /**
     * Called by the track list, by the redownload dialog and when an awaited download finishes. A
     * pending resume request wins; otherwise the chapter starts from time 0.
     */
    @Override
    public void onPlayClicked(int position) {
        dismissLoadingDialog();
        this.currentSongIndex = position;
        if (!resumePlaybackIfRequired()) {
            timeBookmarked = "0";
            playSong(position);
        }
    }

    /**
     * Extracts the current chapter's mp3 from its zip into the cache while a blocking loader is
     * shown, then calls playSong, which now finds the cached file. The index is read when the task
     * runs, not when it was started.
     */
    private class UnzipWithLoader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            if (currentSongIndex < 0 || currentSongIndex >= libraryModel.chapters.size()) {
                return "";
            }
            final String zip_file = audioBasePath + libraryModel.chapters.get(currentSongIndex).chapter + ".zip";
            try {
                ZipFile zFile = new ZipFile(zip_file);

                if (zFile.isEncrypted()) {
                    zFile.setPassword(Config.DRM_ZIP_PASSWORD);
                }

                // The zip entry is the one-based track number padded to three digits. For index 4,
                // "005.mp3" is extracted to the cache as "4.mp3", then copied to ean + "4.mp3",
                // and the temporary file is deleted.
                zFile.extractFile(String.format("%03d", (currentSongIndex + 1)) + ".mp3", getContext().getCacheDir().getAbsolutePath() + "/", null, currentSongIndex + ".mp3");
                // move the extracted file to its book-specific cache name
                File extractedMp3 = new File(getContext().getCacheDir().getAbsolutePath() + "/" + currentSongIndex + ".mp3");
                File cachedMp3 = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + currentSongIndex + ".mp3");
                fileUtility.copy(extractedMp3, cachedMp3);
                extractedMp3.delete();

            } catch (Exception e) {
                Log.e(TAG, "Unzip exception", e);
            }


            return ("file unzipped to cache");
        }

        @Override
        protected void onPostExecute(final String s) {
            bottomLoaderLl.setVisibility(View.GONE);
            displayLoader(false);
            playSong(currentSongIndex);
        }

        @Override
        protected void onPreExecute() {
            bottomLoaderLl.setVisibility(View.GONE);
            displayLoader(true);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Prefetches up to five following chapters into the cache in the background, so later chapters
     * start without the loader. For index 2 it covers indexes 3 to 7, from entries "004.mp3" to
     * "008.mp3".
     */
    private class UnzipWithoutLoader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // The loop ends early when a foreground unzip starts, when the fragment finishes, or
            // at the last chapter. Chapters already cached are skipped without opening their zip.
            for (int i = 0; i < 5 && !isWithLoaderClicked; i++) {
                if (isFinished()) {
                    return "Operation stopped";
                }
                // stop once past the last chapter
                if ((currentSongIndex + i + 1) < libraryModel.chapters.size()) {
                    File mp3File_cache = new File(getContext().getCacheDir().getAbsolutePath() + "/" + (currentSongIndex + i + 1) + ".mp3");
                    File mp3File_final = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + (currentSongIndex + i + 1) + ".mp3");
                    if (!mp3File_final.exists()) {

                        String zip_file = audioBasePath + libraryModel.chapters.get(currentSongIndex + i + 1).chapter + ".zip";
                        try {
                            ZipFile zFile = new ZipFile(zip_file);
                            if (zFile.isEncrypted()) {
                                zFile.setPassword(Config.DRM_ZIP_PASSWORD);
                            }
                            zFile.extractFile(String.format("%03d", (currentSongIndex + i + 2)) + ".mp3", getContext().getCacheDir().getAbsolutePath() + "/", null, (currentSongIndex + i + 1) + ".mp3");

                            fileUtility.copy(mp3File_cache, mp3File_final);
                            mp3File_cache.delete();
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                } else {
                    break;
                }
            }
            return ("file unzipped to cache");
        }

        @Override
        protected void onPostExecute(final String s) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Shows or hides the unzip dialog on the UI thread. Nothing happens once the fragment or its
     * activity is finishing.
     */
    public void displayLoader(final boolean displayLoader) {
        if (isFinished()) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialogForUnzip) {
                    if (displayLoader && !dialogForUnzip.isShowing()) {
                        dialogForUnzip.show();
                    } else if (!displayLoader) {
                        dialogForUnzip.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Polling stops whenever the screen is paused. onStart restarts it if audio is still playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so currentSongIndex, the bookmark fields and fromTrackList
        // survive when the view is re-created. onCreate, with the receiver registration below,
        // runs once per instance, so the receiver is registered with the application, which
        // outlives a re-created activity.
        setRetainInstance(true);
        getActivity().getApplicationContext().registerReceiver(bookmarkReceiver, new IntentFilter("updateBookmark"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        try {
            // Unregistering from the application context matches the registration in onCreate. A
            // receiver that was never registered throws IllegalArgumentException, which is logged
            // and ignored.
            getActivity().getApplicationContext().unregisterReceiver(bookmarkReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onDestroy bookmarkReceiver was not registered.");
        }
    }

    /**
     * Drag positions are applied only in onStopTrackingTouch, so every intermediate change is
     * ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * The sleep timer pushes its formatted remaining time here for the sleep button.
     */
    @Override
    public void onTimeChanged(String formatedTimeMS) {
        sleepBtn.setText(formatedTimeMS);
    }

    /**
     * When the sleep timer ends, the icon shows play and the current position is saved as the
     * resume bookmark.
     */
    @Override
    public void onTimeUp() {
        setPlayIcon(true);
        long currentPos = HomeActivity.mp.getCurrentPosition();
        setBookmark(String.valueOf(currentPos), currentSongIndex);
    }

    /**
     * Shows the static skip lengths in seconds next to the seek buttons and picks the matching
     * forward and backward images.
     */
    private void setForwardBackwardImage() {
        reverseTv.setText("" + ForwardReverseModel.reverse);
        forwordTv.setText("" + ForwardReverseModel.forward);
        forwardIv.setImageResource(ForwardReverseModel.getForwardImageRes());
        backwardIv.setImageResource(ForwardReverseModel.getBackwardImageRes());
    }

    /**
     * Option 0 plays the chapter as it is. Option 1 downloads it again and sets fileToBePlay so
     * that playback starts when the download completes. Cancel does nothing.
     */
    @Override
    public void showRedownloadOrPlayDialog(final File downloadedMp3File, final int chapterIndex) {
        if (isFinished()) {
            return;
        }
        final ThreeOptionsDialog dialog = new ThreeOptionsDialog(getContext());
        dialog.setText(R.string.Select_the_option, R.string.Play, R.string.Redownload_Play, R.string.cancel);
        dialog.setOnItemSelectionListener(new ThreeOptionsDialog.OnItemSelectionListener() {
            @Override
            public void onItemSelected(int itemNumber) {
                if (itemNumber == 0) {
                    onPlayClicked(chapterIndex);
                    setSpeedButtonVisibility(View.VISIBLE);
                } else if (itemNumber == 1) {
                    trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex), String.valueOf(chapterIndex), false, true);
                    PlayerFragment.fileToBePlay = downloadedMp3File;
                    setSpeedButtonVisibility(View.VISIBLE);
                }
            }
        });
        dialog.show();
    }

    public void showDownloadOrStreamDialog(final int chapterIndex) {
        final String chapter = libraryModel.chapters.get(chapterIndex).chapter;
        final File downloadedMp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapter);
        showDownloadOrStreamDialog(downloadedMp3File, chapterIndex);
    }

    /**
     * DRM books are downloaded without asking, because there is no stream option for them. Other
     * books get a choice between downloading, with a loading dialog until the DownloadResult event
     * arrives, and streaming immediately.
     */
    @Override
    public void showDownloadOrStreamDialog(final File downloadedMp3File, final int chapterIndex) {
        if (libraryModel.book.isDRM()) { // no stream option only download
            trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex), String.valueOf(chapterIndex), false, false);
            PlayerFragment.fileToBePlay = downloadedMp3File;
            setSpeedButtonVisibility(View.VISIBLE);
            return;
        }

        if (isFinished()) {
            return;
        }

        final ThreeOptionsDialog dialog = new ThreeOptionsDialog(getContext());
        dialog.setText(R.string.Select_the_option, R.string.download, R.string.Stream, R.string.cancel);
        dialog.setOnItemSelectionListener(new ThreeOptionsDialog.OnItemSelectionListener() {
            @Override
            public void onItemSelected(int itemNumber) {
                if (itemNumber == 0) {
                    showLoadingDialog();
                    trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex), String.valueOf(chapterIndex), false, false);
                    PlayerFragment.fileToBePlay = downloadedMp3File;
                    setSpeedButtonVisibility(View.VISIBLE);
                } else if (itemNumber == 1) {
                    initStreamingPlayerAndPlay(chapterIndex, false);
                    setSpeedButtonVisibility(View.VISIBLE);
                }
            }
        });
        dialog.show();
    }

    /**
     * This is the progress dialog shown while a stream is being prepared. The streaming onPrepared
     * and onError listeners close it.
     */
    private Dialog dialog;

    /**
     * Streams one chapter by building a media URL and installing streaming listeners on the player
     * and buttons. An index past the last chapter instead ends the book, which is how the
     * completion listener stops after the final track.
     */
    private void initStreamingPlayerAndPlay(final int index, final boolean resuming) {
        if (libraryModel == null || libraryModel.chapters == null || index >= libraryModel.chapters.size() || isFinished()) {
            // At the end of the book, the progress listener is removed and this fragment becomes
            // the play button's listener again, replacing the streaming handler.
            if (HomeActivity.mp != null && index >= libraryModel.chapters.size()) {
                HomeActivity.mp.setOnProgressListener(null);
            }
            notificationManager.cancelAll();
            // no more tracks, go back to the first one
            currentSongIndex = 0;
            mHandler.removeCallbacksAndMessages(null);
            playIv.setOnClickListener(this);
            resetPlayingStatus();
            return;
        }
        this.currentSongIndex = index;
        dialog = DialogUtil.createProgressDialog(getContext(), 0);
        dialog.setCancelable(false);
        setHighlightPlayingTrack(currentSongIndex);

        final String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The one-based track id is zero-padded to three digits. Index 0 gives "001", 9 gives
        // "010" and 99 gives "100".
        final String track_id = index + 1 < 10 ? ("00" + (index + 1)) : (index + 1 < 100 ? ("0" + (index + 1)) : String.valueOf(index + 1));

        final List<NameValue> nameValues = HTTPRequest.getDownloadQueryParams(libraryModel.id, libraryModel.book_id, track_id);
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        final String requestBody = URLConnector.toGetURLString(nameValues);
        final String mediaURL = "https://media.shop-host.example/index.php?" + requestBody;

        // A fresh start pauses whatever is playing before the new URL is loaded. A resume leaves
        // the current stream running.
        if (!resuming) {
            if (null != HomeActivity.mp && HomeActivity.mp.isPlaying()) {
                HomeActivity.mp.pause();
            }
        }

        setPlayIcon(false);

        setPlayingStatus(0, libraryModel.chapters.get(currentSongIndex).duration * 1000, currentSongIndex);

        // While streaming, the play button decides between play and pause from the icon, not from
        // the player's state. Pausing clears notifications and saves the bookmark.
        playIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (IC_PLAY == playIcResId) {
                    try {
                        HomeActivity.mp.play();
                        setPlayIcon(false);
                        // load image
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    setPlayIcon(true);
                    HomeActivity.mp.pause();
                    updateBookmark();

                    imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                        }
                    });
                }
            }
        });

        backwardIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.mp.forwardOrRewind(false);
            }
        });
        forwardIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.mp.forwardOrRewind(true);
            }
        });
        skipPrevIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.mp.skipNextOrPrevious(false);
            }
        });
        skipNextIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.mp.skipNextOrPrevious(true);
            }
        });

        // The seek bar is disabled while streaming. Its max and progress are driven in
        // milliseconds by the progress listener below.
        songProgressBar.setEnabled(false);
        // The rate is read once here. onPrepared applies this same value later, even if the saved
        // rate changes in between.
        final float rate = User.getPlayRate(getContext());
        HomeActivity.mp.setRate(rate);
        if (!resuming) {
            HomeActivity.mp.seekTo(0);
        }

        HomeActivity.mp.setOnCompletionListener(new ABPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ABPlayer abPlayer) {
                // Completion reports at position 0 are ignored. Otherwise the next chapter is
                // streamed, unless the track-end sleep option stops playback.
                if(abPlayer.getCurrentPosition() == 0) return;

                if (sleepAtTrackEndIfRequired())
                    return;

                setPlayIcon(true);
                initStreamingPlayerAndPlay(currentSongIndex + 1, false);
            }
        });

        HomeActivity.mp.setOnErrorListener(new ABPlayer.OnErrorListener() {
            @Override
            public void onError(ABPlayer abPlayer) {
                if (isFinished())
                    return;
                // Errors reported at position 0 are ignored. Other errors close the preparing
                // dialog, show a toast and switch the icon to play.
                if (abPlayer.getCurrentPosition() == 0) return;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(getContext(), UnableToPlay, Toast.LENGTH_SHORT).show();
                setPlayIcon(true);
            }
        });

        HomeActivity.mp.setOnProgressListener(new ABPlayer.OnProgressListener() {
            @Override
            public void onProgressUpdate(ABPlayer abPlayer) {
                int currentPosition = HomeActivity.mp.getCurrentPosition();
                int duration = HomeActivity.mp.getDuration();

                // bookmark on every 30th second of the track
                if ((currentPosition / 1000) % 30 == 0)
                    setBookmark(Integer.toString(currentPosition), currentSongIndex);

                songProgressBar.setMax(duration);
                songProgressBar.setProgress(currentPosition);

                setPlayingStatus(currentPosition, duration, currentSongIndex);
            }
        });

        HomeActivity.mp.setOnPreparedListener(new ABPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ABPlayer abPlayer) {

                // The icon switches to pause only when the preparing dialog was still showing. The
                // check below then allows playback to start.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    setPlayIcon(false);
                }

                // start only while the pause icon shows, i.e. playback was requested
                if (R.drawable.pause == playIcResId) {
                    try {
                        final int currentPosition = ViewUtil.parseInt(timeBookmarked);

                        // The bookmark time is used only when it is non-zero and belongs to this
                        // chapter. Otherwise the chapter starts from 0.
                        if (currentPosition != 0 && currentSongIndex == bookmarkedSongIndex) {
                            abPlayer.seekTo(currentPosition);
                            abPlayer.play();
                        } else {
                            abPlayer.seekTo(0);
                            abPlayer.start();
                        }

                        HomeActivity.mp.setRate(rate);

                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1), BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        // Only a fresh start loads the URL and shows the preparing dialog. A resume keeps the
        // current stream and only reinstalls the listeners.
        if (!resuming) {
            try {
                HomeActivity.mp.setDataURL(mediaURL);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), UnableToPlay, Toast.LENGTH_SHORT).show();
                setPlayIcon(true);
            }
        }
    }

    /**
     * Saves the current position of the current chapter as the resume bookmark.
     */
    private void updateBookmark() {
        String currentPos = Integer.toString(HomeActivity.mp.getCurrentPosition());
        setBookmark(currentPos, currentSongIndex);
    }

    /**
     * The rate button is hidden regardless of the requested visibility when
     * ABPlayer.isPlaybackParamsSupported() returns false.
     */
    private void setSpeedButtonVisibility(int visibility) {
        if (!ABPlayer.isPlaybackParamsSupported()) {
            visibility = View.GONE;
        }
        playbackRateBtn.setVisibility(visibility);
    }

    private Handler highlightHandler = new Handler();

    /**
     * The track-list highlight is applied 250 ms later on its own handler, so removing callbacks
     * from mHandler does not cancel it.
     */
    private void setHighlightPlayingTrack(int trackIndex) {
        if (null == trackListFragment || null == playIv) {
            return;
        }
        highlightHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackListFragment.getAdapter().setPlayingIndex(trackIndex);
            }
        }, 250);
    }

    /**
     * Handles "updateBookmark" broadcasts. It syncs the icon to the player, saves the bookmark
     * when paused and, when the "handlePlayPause" extra is set, toggles playback by tapping the
     * play button.
     */
    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null == HomeActivity.mp || null == HomeActivity.audioService) {
                return;
            }

            final boolean isPlaying = HomeActivity.mp.isPlaying();
            setPlayIcon(!isPlaying);

            if (HomeActivity.isSourceAttached && !isPlaying) {
                updateBookmark();
            }

            final boolean handlePlayPause;
            if (null == intent) {
                handlePlayPause = false;
            } else {
                handlePlayPause = intent.getBooleanExtra("handlePlayPause", false);
            }

            Log.d(TAG, "onReceive playing=" + isPlaying + ", handlePlayPause=" + handlePlayPause);

            // performClick goes through whichever play-button listener is installed, local or
            // streaming. The notification is then updated from the state read before the toggle.
            if (handlePlayPause) {
                if (HomeActivity.isSourceAttached) {
                    playIv.performClick();
                    if (!HomeActivity.mp.isPlaying()) {
                        updateBookmark();
                    }
                }
                HomeActivity.audioService.updateNotification(!isPlaying);
            }
        }
    };

    /**
     * Download results arrive on the main thread. Only results for this book at 100 percent
     * progress are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult result) {
        if (libraryModel == null)
            return;

        if (!result.getLibraryBookId().equals(libraryModel.book_id) || result.getProgress() != 100)
            return;

        dismissLoadingDialog();

        File mp3FileToPlay = BookUtil.getMP3DownloadFile(libraryModel.book.ean, result.getChapter());
        // Playback starts only for the chapter this screen was waiting for. Clearing fileToBePlay
        // first means a repeated event does not start it again.
        if (fileToBePlay != null && fileToBePlay.equals(mp3FileToPlay)) {
            fileToBePlay = null;
            onPlayClicked(result.getChapterIndex());
        }
    }

    /**
     * Unregistering from the EventBus matches the registration in onStart. The sleep countdown
     * refresh also stops while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        stopUpdatingRemainingTime();
    }

    /**
     * This handler is created lazily on the first countdown and drives the one-second refresh of
     * the sleep text.
     */
    private Handler remainingTimeHandler;

    private void stopUpdatingRemainingTime() {
        if (remainingTimeHandler != null) {
            remainingTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pending refreshes are cancelled before posting, so only one chain runs at a time. The chain
     * continues every second while the text is neither "Timer" nor "Track End", which is while a
     * minute timer counts down.
     */
    private void showRemainingSleepTime() {
        stopUpdatingRemainingTime();
        String text = HomeActivity.getSleepButtonText();
        if (sleepBtn != null) {
            sleepBtn.setText(text);
        } else {
            stopUpdatingRemainingTime();
        }
        if (!text.equalsIgnoreCase("Timer") && !text.equalsIgnoreCase("Track End")) {
            if (remainingTimeHandler == null) {
                remainingTimeHandler = new Handler();
            }
            remainingTimeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRemainingSleepTime();
                }
            }, 1000);
        }
    }

    // returns true if will sleep at the end on track
    private boolean sleepAtTrackEndIfRequired() {
        // The track-end sleep option is one-shot. It clears itself and the dialog selection,
        // detaches the source and stops at the chapter boundary. It returns true so that the
        // caller does not advance.
        if (HomeActivity.isEndTrackSleepEnabled) {
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

            HomeActivity.isEndTrackSleepEnabled = false;
            HomeActivity.sleepSelection = -1;

            HomeActivity.isSourceAttached = false;
            // The bookmark is saved as time "0" on the next chapter, so a later start resumes at
            // its beginning. After the last chapter the index is out of range and setBookmark
            // ignores it.
            setBookmark("0", ++currentSongIndex);
            setPlayIcon(true);
            return true;
        }
        return false;
    }
}
