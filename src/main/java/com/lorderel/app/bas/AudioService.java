/*
 * Runs a bound and started Android service that owns the app's ABPlayer, publishes it through
 * HomeActivity.mp, and mirrors playback into a MediaSessionCompat and a media-style notification.
 * Media buttons, session transport callbacks and notification actions, which return through
 * onStartCommand, all lead to handlePlayPause, skipNextOrPrevious or an "updateBookmark"
 * broadcast. Losing audio focus pauses the player. Regaining focus resumes it only while
 * HomeActivity.isPausedByTelephony is still set, and handlePlayPause and initMediaSession clear
 * that flag. Bluetooth connection changes adjust the player's volume. createMediaSession runs in
 * onCreate, but the session has no callback, is not active and shows no notification until
 * initMediaSession is called with the current book.
 */
package com.lorderel.app.bas;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.ABPlayer;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.RemoteReceiver;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.util.AutoUtil;
import com.lorderel.app.util.ImageUtil;

public class AudioService extends Service {
    public static final String TAG = AudioService.class.getSimpleName();
    public static final String CHANNEL_ID = "abn-sp";
    public static final int NOTIFICATION_ID = 101;
    /**
     * PLAY, PAUSE, FORWARD and REWIND serve both as notification action labels and as the Intent
     * actions that onStartCommand matches, so renaming one changes both.
     */
    public static final String PLAY = "Play";
    public static final String PAUSE = "Pause";
    public static final String FORWARD = "Next";
    public static final String REWIND = "Previous";
    /**
     * Created in onCreate and set to null in onDestroy; the focus listener, skipNextOrPrevious and
     * the delayed notification runnable check it for null before use.
     */
    private ABPlayer mMediaPlayer;
    private IBinder mServiceBinder = new ServiceBinder();
    private MediaSessionCompat mMediaSession;
    /**
     * album, track and albumArt are cached by initMediaSession only to build the notification text
     * and large icon.
     */
    private String album;
    private String track;
    private Bitmap albumArt;
    private LibraryModel libraryModel;
    /**
     * Built together with the service object, so it posts to the looper of the thread that
     * constructed the service; initMediaSession uses it to delay the first notification.
     */
    private Handler handler = new Handler();

    /**
     * Receives session events once initMediaSession has called setCallback. onPlay and onPause
     * both call the same toggle, so the session's recorded state decides the direction, not which
     * callback fired.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            Log.d(TAG, "onMediaButtonEvent intentAction=" + intentAction);

            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                int keycode = event.getKeyCode();
                int action = event.getAction();
                int repeatCount = event.getRepeatCount();
                // Only the first ACTION_DOWN of a press counts here. Key-up events and
                // auto-repeats from a held button go to the default handling, so one press acts
                // only once.
                boolean isNewEvent = repeatCount == 0 && action == KeyEvent.ACTION_DOWN;

                if (!isNewEvent) {
                    //ignore
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                Log.d(TAG, "onMediaButtonEvent keycode=" + keycode);
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Log.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                        handlePlayPause();
                        return true;
                    // The dedicated pause, play and headset-hook keys do not toggle here. They
                    // only broadcast "updateBookmark" with handlePlayPause set to true, and
                    // whichever receiver handles that broadcast does the rest.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Log.d(TAG, "KEYCODE_MEDIA_PAUSE");
                        sendPlayerBroadcast(true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.d(TAG, "KEYCODE_MEDIA_PLAY");
                        sendPlayerBroadcast(true);
                        return true;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        Log.d(TAG, "KEYCODE_HEADSETHOOK");
                        sendPlayerBroadcast(true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.d(TAG, "KEYCODE_MEDIA_PREVIOUS");
                        skipNextOrPrevious(false);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.d(TAG, "KEYCODE_MEDIA_NEXT");
                        skipNextOrPrevious(true);
                        return true;
                }
            }

            // Intents that are not media-button intents, and key codes not listed above, fall
            // through to the default MediaSessionCompat handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
            handlePlayPause();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
            handlePlayPause();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious");
            skipNextOrPrevious(false);
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "onSkipToNext");

            skipNextOrPrevious(true);
        }

    };

    /**
     * Registered through requestAudioFocus and passed to abandonAudioFocus in onDestroy; it pauses
     * on any focus loss and may resume on gain.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        // Set only when this listener itself paused the player, so regaining focus never starts
        // playback that was already paused before the loss.
        private boolean pausedByTelephony = false;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_LOSS_TRANSIENT");
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_GAIN");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_LOSS");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            } else {
                Log.d(TAG, "onAudioFocusChange focusChange=" + focusChange);
            }
            if (mMediaPlayer == null)
                return;

            // AudioManager's loss codes are all negative and AUDIOFOCUS_GAIN is positive, so
            // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK also pauses instead of lowering the volume. Both
            // branches act only while HomeActivity.isSourceAttached is true.
            if (focusChange <= 0) {
                // focus lost, pause if we were playing so we can start again later
                if (HomeActivity.isSourceAttached && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    pausedByTelephony = true;
                    HomeActivity.isPausedByTelephony = true;
                    // The session shows the pause too, so the next play/pause press plays again.
                    PlaybackStateCompat state = mMediaSession.getController().getPlaybackState();
                    if (state != null)
                        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder(state).setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 0).build());
                }
            } else if (HomeActivity.isSourceAttached && !mMediaPlayer.isPlaying()) {
                // only start playing if we didn't receive user request to pause; a play or pause
                // by the user since the loss clears HomeActivity.isPausedByTelephony
                if (pausedByTelephony && HomeActivity.isPausedByTelephony) {
                    // Resuming needs both flags. The local one shows that this listener did the
                    // pause; the shared one is cleared by handlePlayPause and initMediaSession, so
                    // a user toggle or a new book after the loss blocks the automatic start.
                    mMediaPlayer.start();
                    pausedByTelephony = false;
                    HomeActivity.isPausedByTelephony = false;
                }
            }
        }

    };

    /**
     * Registered in onCreate and unregistered in onDestroy. It works through the static
     * HomeActivity.mp, and only while HomeActivity.audioService is set. Intermediate states such
     * as connecting match no case and are ignored.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive intent=" + intent);

            // Without this check a missing extra would read as the STATE_DISCONNECTED default, so
            // such intents are dropped instead.
            if (intent == null || !intent.hasExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE))
                return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

            switch (state) {
                case BluetoothAdapter.STATE_CONNECTED:
                    if (HomeActivity.mp == null || HomeActivity.audioService == null)
                        return;
                    HomeActivity.mp.changeVolume(true);
                    break;

                case BluetoothAdapter.STATE_DISCONNECTED:
                    if (HomeActivity.mp == null || HomeActivity.audioService == null)
                        return;

                    // On disconnect, a playing player triggers the same broadcast the pause key
                    // sends, and changeVolume(false) is applied afterwards.
                    if (HomeActivity.mp.isPlaying()) {
                        sendPlayerBroadcast(true);
                    }

                    HomeActivity.mp.changeVolume(false);
                    break;

            }
        }
    };

    /**
     * Returned from onBind, so a client bound in the same process can cast the binder and reach
     * this instance directly.
     */
    public class ServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, so binding alone creates the service if it is not running. The
     * returned connection reports readiness through the listener. Returns null for a null
     * activity.
     */
    public static AudioServiceConnection bindService(Activity activity, AudioServiceListener audioServiceListener) {
        if (activity == null)
            return null;

        AudioServiceConnection audioServiceConnection = new AudioServiceConnection(audioServiceListener);
        Intent i = new Intent(activity, AudioService.class);
        activity.bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return audioServiceConnection;
    }

    /**
     * Does nothing until ABNApplication reports that the app has started. Even a started service
     * stops once its clients unbind, because onUnbind calls stopSelf.
     */
    public static void startService(Activity activity) {
        if (!ABNApplication.isAppStarted())
            return;
        Intent intent = new Intent(activity, AudioService.class);
        activity.startService(intent);
    }

    /**
     * HomeActivity.mp is set before the Bluetooth receiver is registered, so a connection event
     * that arrives at once already sees the player. The session is created here because
     * onStartCommand and initMediaSession use it.
     */
    public void onCreate() {
        mMediaPlayer = ABPlayer.inisiateABPlayer();
        mMediaPlayer.initCurrentVolume((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        HomeActivity.mp = mMediaPlayer;
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        createMediaSession();
        Log.d(TAG, "onCreate complete");
    }

    /**
     * Setting the player to null makes pending callbacks, such as the delayed notification
     * runnable, skip their work. Audio focus is abandoned only when a session exists. cancelAll
     * removes every notification this app has posted.
     */
    public void onDestroy() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }
        unregisterReceiver(bluetoothReceiver);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        super.onDestroy();
        Log.d(TAG, "onDestroy complete");

    }

    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mServiceBinder;
    }

    // Called when the connection with the activity is finished
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called. stopSelf ends the service as soon as
        // every client has unbound, even if it was also started.
        Log.d(TAG, "onUnbind");
        stopSelf(); // destroy the service
        return false;
    }

    public ABPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Sends legacy media buttons to RemoteReceiver and uses AutoUtil's intent as the session's
     * media-button PendingIntent. The session stays inactive, with no callback, until
     * initMediaSession runs.
     */
    private void createMediaSession() {
        Log.d(TAG, "createMediaSession");
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), RemoteReceiver.class.getName());

        mMediaSession = new MediaSessionCompat(this, TAG, mediaButtonReceiver,
                AutoUtil.getMediaCompatIntent(this));
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * The track position last passed to initMediaSession; it goes out with the notification's open
     * intent as "currentSongIndex".
     */
    private int currentSongIndex = 0;

    /**
     * Prepares the session for a track in this order: clear the telephony-pause flag, set state
     * and metadata, install the callback, request focus, activate the session, cache the
     * notification fields and schedule the notification. The duration argument is only logged; the
     * metadata uses the player's own duration.
     */
    public void initMediaSession(LibraryModel libraryModel, String track, long duration, int pos, int tracks, Bitmap bmArt) {
        Log.d(TAG, "initMediaSession artist=" + libraryModel.book.author
                + ", album=" + libraryModel.book.title
                + ", track=" + track
                + ", duration=" + duration
                + ", pos=" + pos
                + ", tracks=" + tracks
                + ", albumArt=" + bmArt
        );
        HomeActivity.isPausedByTelephony = false;
        long durationTemp;
        long currentPos;
        // If reading the player fails, including when it is null, the duration falls back to 5 *
        // 60 * 1000 = 300000 ms and the position to 0.
        try {
            durationTemp = mMediaPlayer.getDuration();
            currentPos = mMediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            ex.printStackTrace();
            durationTemp = 5 * 60 * 1000;
            currentPos = 0;
        }
        // Speed 1 is passed even when the state is STATE_PAUSED; the state depends on whether the
        // player is playing at this moment.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(mMediaPlayer != null && mMediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, currentPos, 1)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .build());
        // METADATA_KEY_TRACK_NUMBER gets pos unchanged. Only the session's artwork passes through
        // ImageUtil.applyFastBlur; the notification's large icon uses bmArt as given.
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, libraryModel.book.author)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, libraryModel.book.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationTemp)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, pos)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, tracks)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ImageUtil.applyFastBlur(bmArt, 0.75f, 5))
                .build());
        mMediaSession.setCallback(mMediaSessionCallback);
        // Focus is requested on every call, and the session is made active whatever
        // requestAudioFocus returns.
        requestAudioFocus();
        mMediaSession.setActive(true);
        album = libraryModel.book.title;
        this.track = track;
        this.albumArt = bmArt;
        this.currentSongIndex = pos;
        this.libraryModel = libraryModel;
        // The first notification appears one second later and shows isPlaying as it is at that
        // moment; the null check skips it if onDestroy ran in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null)
                    updateNotification(mMediaPlayer.isPlaying());
            }
        }, 1000);
    }

    /**
     * Returns AudioManager's result code. The same listener field is later passed to
     * abandonAudioFocus in onDestroy.
     */
    public int requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Sends an implicit broadcast with action "updateBookmark" and a boolean extra
     * "handlePlayPause". Key and Bluetooth paths pass true and leave the player alone;
     * handlePlayPause passes false after it has already paused or played the player.
     */
    private void sendPlayerBroadcast(boolean handlePlayPause) {
        Intent intentSendUpdateBookMark = new Intent("updateBookmark");
        intentSendUpdateBookMark.putExtra("handlePlayPause", handlePlayPause);
        sendBroadcast(intentSendUpdateBookMark);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents that carry an action are handled; the notification's PendingIntents supply
        // them. Nothing happens before the session exists. PLAY and PAUSE both toggle, so the
        // button label does not matter. START_NOT_STICKY stops the system from recreating the
        // service with a null intent after killing it.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Log.d(TAG, "onStartCommand action=" + intent.getAction());
            if (mMediaSession == null) {
                return Service.START_NOT_STICKY;
            }
            if (FORWARD.equals(intent.getAction())) {
                skipNextOrPrevious(true);
            } else if (REWIND.equals(intent.getAction())) {
                skipNextOrPrevious(false);
            } else if (PLAY.equals(intent.getAction()) || PAUSE.equals(intent.getAction())) {
                handlePlayPause();
            }
        }
        return Service.START_NOT_STICKY;
    }

    private void skipNextOrPrevious(boolean isForward) {
        if (mMediaPlayer != null)
            mMediaPlayer.skipNextOrPrevious(isForward);
    }

    /**
     * Toggles from the session's recorded state, not from the player. For example, PLAYING becomes
     * PAUSED at speed 0, pauses the player only if it is really playing, broadcasts false and
     * redraws the notification. PAUSED, any other state, or no state at all becomes PLAYING at
     * speed 1 and calls play. The flag is cleared first so that a later focus gain does not
     * restart audio the user controlled.
     */
    private void handlePlayPause() {
        HomeActivity.isPausedByTelephony = false;
        long currentPos = 0;
        try {
            // If reading the position fails, the new state is built with position 0.
            currentPos = mMediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PlaybackStateCompat playbackState = mMediaSession.getController().getPlaybackState();
        if (playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, currentPos, 0)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .build());
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                sendPlayerBroadcast(false);
            }
            updateNotification(false);
        } else {
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, currentPos, 1)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                    .build());
            if (mMediaPlayer != null) {
                mMediaPlayer.play();
                sendPlayerBroadcast(false);
            }
            updateNotification(true);
        }
    }

    /**
     * Rebuilds and reposts the single notification under NOTIFICATION_ID, so each call replaces
     * the last one. Tapping it opens HomeActivity with the cached book, the track index and a flag
     * to show the player. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
     * refreshes its extras.
     */
    public void updateNotification(boolean isPlaying) {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("LibraryModel", libraryModel);
        intent.putExtra("fromNotification", true);
        intent.putExtra("currentSongIndex", currentSongIndex);
        intent.putExtra("showPlayerFragment", true);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String playText = isPlaying ? PAUSE : PLAY;
        // The middle action shows Pause while playing and Play otherwise.
        // setShowActionsInCompactView(0, 1, 2) keeps all three actions, in the order they were
        // added, in the compact view.
        int icon = isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play;
        // Create a new Notification
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_small_white)
                .setLargeIcon(albumArt)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(track + " - " + album)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mMediaSession.getSessionToken()))
                .addAction(new NotificationCompat.Action(R.drawable.baseline_skip_previous_24,
                        REWIND, createPendingIntent(REWIND, 1)))
                .addAction(new NotificationCompat.Action(icon,
                        playText, createPendingIntent(playText, 2)))
                .addAction(new NotificationCompat.Action(R.drawable.baseline_skip_next_24,
                        FORWARD, createPendingIntent(FORWARD, 3)))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is created on every call,
        // with sound disabled, before notify posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), importance);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        // Issue the notification
        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The returned PendingIntent restarts this service with the given action for onStartCommand.
     * pos is used only as the request code: 1, 2 and 3 keep the three buttons' intents separate.
     */
    private PendingIntent createPendingIntent(String action, int pos) {
        Intent intent = new Intent(getApplicationContext(), AudioService.class);
        intent.setAction(action);
        return PendingIntent.getService(getApplicationContext(), pos, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The contract AudioServiceConnection uses to report that the service's player can be reached
     * and that the connection has dropped.
     */
    public interface ServiceListener {
        void onPlayerReady(ABPlayer mediaPlayer, AudioService audioService);

        void onDisconnected();
    }

}
