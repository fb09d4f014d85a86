/*
 * Wraps one android MediaPlayer as a shared instance and keeps a resume position (mPauseTime)
 * through pause, stop, rate changes and source switches. A typical run is inisiateABPlayer,
 * setDataURL (which resets the native player and prepares asynchronously), the prepared callback,
 * then play or start, and finally release. Playback speed goes through PlaybackParams on API 23
 * and later. Two runnables on one Handler poll the native player every 333 ms to raise progress
 * and play-state callbacks. Seeks that run past either end of the track are turned into a signed
 * offset, which a time-offset listener can consume or start() applies later.
 */
package com.lorderel.app;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.lorderel.app.model.ForwardReverseModel;

import java.io.IOException;

public class ABPlayer {

    public static final String TAG = "ABPlayer";

    private MediaPlayer mNativeMediaPlayer;
    /**
     * Playback speed, reapplied on each start and play; 1.0 is normal speed.
     */
    private float mRate = 1.0f;
    /**
     * Holds the media volume as a percentage of the maximum once initCurrentVolume has run.
     */
    private float mPrevMediaVolume = 0.4f;
    private String mDataSource = null;
    private String mDataURL = null;
    private Handler mHandler;
    private Runnable mProgressRunnable;
    private Runnable mPlayPauseRunnable;
    /**
     * Position in milliseconds that start seeks to, and play seeks to when positive.
     */
    private int mPauseTime;
    /**
     * Signed milliseconds by which the last forward or rewind overran the track: positive past the
     * end, negative before the start, 0 when nothing is pending.
     */
    private int mLastIndexTimeOffset = 0;
    /**
     * Set while playback is meant to be running; isPlaying and both pollers check it before they
     * query the native player.
     */
    private boolean mPlayInProgress = false;
    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnProgressListener mOnProgressListener;
    private OnPlayPauseListener mOnPlayPauseListener;
    private OnErrorListener mOnErrorListener;
    private OnTimeOffsetChangeListener mOnTimeOffsetChangeListener;
    /**
     * Starts at -1 so the first poll differs from any real position and always reports.
     */
    private int mProgress = -1;
    private boolean mPlaying = false;
    /**
     * The single shared instance handed out by inisiateABPlayer and cleared by release.
     */
    private static ABPlayer abPlayer;

    /**
     * Returns the existing instance, or builds a new one when none exists, including after release
     * has cleared it.
     */
    public static ABPlayer inisiateABPlayer()
    {
        if(abPlayer!=null)
            return  abPlayer;
        abPlayer=new ABPlayer();
        return abPlayer;
    }

    private ABPlayer()
    {
       init();
    }

    public void init()
    {
        mNativeMediaPlayer = new MediaPlayer();
        // A Handler built with no Looper argument binds to the calling thread's Looper, so the
        // pollers run on the thread that created the player.
        mHandler = new Handler();
    }

    public boolean isPlaying()
    {
        // The flag is checked first, so after pause, stop or reset the native player is not asked.
        if (!mPlayInProgress) return false;
        Log.d(TAG, "isPlaying=" + mNativeMediaPlayer.isPlaying() );
        return mNativeMediaPlayer.isPlaying();
    }

    public void pause()
    {
        mPlayInProgress = false;
        // The position is read before pausing so the next start can seek back to it.
        mPauseTime = mNativeMediaPlayer.getCurrentPosition();
        mNativeMediaPlayer.pause();
        Log.d(TAG, "pause=" + mNativeMediaPlayer);
    }

    public void start()
    {
        // Already playing: there is no pause to resume, so the position stays where it is.
        if (isPlaying())
            return;
        mPlayInProgress = true;
        // Example with a 60000 ms track: an offset of -7000 resumes at 53000 (counted back from
        // the end), and an offset of 4000 resumes at 4000. The offset is then cleared so it
        // applies only once.
        if (mLastIndexTimeOffset != 0) {
            if (mLastIndexTimeOffset < 0) {
                mPauseTime = getDuration() + mLastIndexTimeOffset;
            } else {
                mPauseTime = mLastIndexTimeOffset;
            }
            resetLastIndexTimeOffset();
        }
        mNativeMediaPlayer.seekTo(mPauseTime);
        mNativeMediaPlayer.start();
        // Speed is set after start because setSpeedUsingPlaybackParams acts only while the native
        // player is playing.
        if (isPlaybackParamsSupported()) {
            setSpeedUsingPlaybackParams(mRate);
            Log.d(TAG, "PLAYBACK-PARAMS start=" + mNativeMediaPlayer + ", mRate=" + mRate);
        } else {
            Log.d(TAG, "start=" + mNativeMediaPlayer );
        }
    }

    public void stop()
    {
        mPlayInProgress = false;
        mNativeMediaPlayer.stop();
        // After a stop the next start begins from 0 unless seekTo or setRate sets the position
        // first.
        mPauseTime = 0;
        Log.d(TAG, "stop=" + mNativeMediaPlayer);
    }

    public synchronized void setDataSource(String dataSource)
    {
        // The saved position is dropped only when switching to a different source; the first
        // source and the same source keep it.
        if ( ! (mDataSource == null || mDataSource.equals(dataSource) ) ) {
            mPauseTime = 0;
        }
        mDataSource = dataSource;
        // Clearing the URL leaves at most one of the source and the URL recorded.
        mDataURL = null;

        try {
            mNativeMediaPlayer.setDataSource(dataSource);
            Log.d(TAG, "setDataSource dataSource=" + dataSource);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same position rule as setDataSource, but the comparison is with the last URL, read before
     * reset clears it.
     */
    public void setDataURL(String dataSource)
    {
        if ( ! (mDataURL == null || mDataURL.equals(dataSource) ) ) {
            mPauseTime = 0;
        }
        // stop() zeroes the saved position, so the one kept above is restored after it.
        int pauseTime = mPauseTime;

        try {
            stop(); // should stop the player before resetting the player state
            mPauseTime = pauseTime;
            // MediaPlayer accepts setDataSource only in its Idle state, which reset returns it to.
            reset();
            mNativeMediaPlayer.setDataSource(dataSource);
            // Returns at once; readiness arrives through the OnPreparedListener set with
            // setOnPreparedListener.
            mNativeMediaPlayer.prepareAsync();
            Log.d(TAG, "setDataURL dataSource=" + dataSource);
        } catch (IOException e) {
            e.printStackTrace();
            // The address is not recorded, and the caller's catch reports the failure.
            throw new IllegalStateException(e);
        }

        // Recorded only after the native calls succeed, since an IOException leaves by the throw
        // above.
        mDataSource = null;
        mDataURL = dataSource;
    }

    public String getDataURL()
    {
        Log.d(TAG, "getDataURL mDataURL=" + mDataURL);
        return mDataURL;
    }

    public int getDuration()
    {
        Log.d(TAG, "getDuration=" + mNativeMediaPlayer.getDuration());
        return mNativeMediaPlayer.getDuration();
    }

    public void prepare()
    {
        try {
            // A blocking prepare, unlike the prepareAsync used by setDataURL.
            mNativeMediaPlayer.prepare();
            Log.d(TAG, "prepare=" + mNativeMediaPlayer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void setRate(float rate)
    {
        mRate = rate;
        // The current position is captured so the next start resumes where the rate change
        // happened.
        mPauseTime = getCurrentPosition();
        if (isPlaybackParamsSupported()) {
            setSpeedUsingPlaybackParams(mRate);
            Log.d(TAG, "setRate SPEED-SET-PLAYBACK-PARAMS for rate=" + rate);
        } else {
            // Below API 23 the rate is only stored; it has no effect on playback.
            Log.w(TAG, "setRate NOT SUPPORTED rate=" + rate);
        }
    }

    /**
     * Unlike start, play ignores any pending time offset and seeks only when a position above 0 is
     * saved. The trailing setRate reapplies the speed and refreshes the saved position.
     */
    public void play()
    {
        mPlayInProgress = true;
        mNativeMediaPlayer.start();
        if (mPauseTime > 0) {
            mNativeMediaPlayer.seekTo(mPauseTime);
        }
        setRate(mRate);

        Log.d(TAG, "play=" + mNativeMediaPlayer);
    }

    public void reset()
    {
        // If the native reset throws IllegalStateException, the source and URL fields are left as
        // they were.
        mPlayInProgress = false;
        try {
            mNativeMediaPlayer.reset();
            mDataSource = null;
            mDataURL = null;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        Log.d(TAG, "reset=" + mNativeMediaPlayer);
    }

    public void release()
    {
        mPlayInProgress = false;
        // The polls and the shared instance end with the native player; the next
        // inisiateABPlayer makes a new one.
        mHandler.removeCallbacksAndMessages(null);
        abPlayer = null;
        mNativeMediaPlayer.release();
        Log.d(TAG, "release=" + mNativeMediaPlayer);
    }

    public int getCurrentPosition()
    {
        Log.d(TAG, "getCurrentPosition getTime=" + mNativeMediaPlayer.getCurrentPosition() );
        return mNativeMediaPlayer.getCurrentPosition();
    }

    public void initCurrentVolume(AudioManager audioManager) {
        // Get the current media volume.
        float mediaVolumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxMediaVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: volume 6 of a maximum 15 gives 6 * 100 / 15 = 40.0; float operands keep the
        // fraction.
        mPrevMediaVolume = (mediaVolumeLevel * 100) / maxMediaVolumeLevel;
    }

    public void seekTo(int time)
    {
        // Stored so a later start or play resumes from the sought position.
        mPauseTime = time;
        mNativeMediaPlayer.seekTo(mPauseTime);
        Log.d(TAG, "seekTo time=" + time);
    }

    public void setOnCompletionListener(OnCompletionListener completionListener) {
        Log.d(TAG, "setOnCompletionListener listener=" + completionListener);
        mOnCompletionListener = completionListener;
        if (completionListener == null) {
            mNativeMediaPlayer.setOnCompletionListener(null);
        }
        else {
            // The wrapper zeroes the saved position before notifying, so the next start begins at
            // 0; passing null removes the native listener.
            mNativeMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPauseTime = 0;

                    mOnCompletionListener.onCompletion(ABPlayer.this);
                }
            } );
        }
    }

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        Log.d(TAG, "setOnPreparedListener listener=" + preparedListener);
        mOnPreparedListener = preparedListener;
        if (preparedListener == null) {
            mNativeMediaPlayer.setOnPreparedListener(null);
        }
        else {
            mNativeMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mOnPreparedListener.onPrepared(ABPlayer.this);
                }
            });
        }
    }

    public void setOnProgressListener(OnProgressListener progressListener) {
        Log.d(TAG, "setOnProgressListener listener=" + progressListener);
        mOnProgressListener = progressListener;
        if (progressListener == null) {
            if (mProgressRunnable != null) {
                mHandler.removeCallbacks(mProgressRunnable);
            }
        }
        else {
            // Reports only while playback is flagged and the position moved since the last poll.
            // It always reschedules itself, so polling goes on until the listener is set to null
            // or release runs.
            mProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ABPlayer.this.mPlayInProgress && mProgress != mNativeMediaPlayer.getCurrentPosition()) {
                            mProgress = mNativeMediaPlayer.getCurrentPosition();
                            // Update progress.
                            mOnProgressListener.onProgressUpdate(ABPlayer.this);
                        }
                    } catch (IllegalStateException ex) {
                        // getCurrentPosition can throw IllegalStateException in some player
                        // states; catching it keeps the loop alive.
                        ex.printStackTrace();
                    }
                    loopProgressChecker();
                }
            };

            loopProgressChecker();
        }
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        Log.d(TAG, "setOnErrorListener listener=" + errorListener);
        mOnErrorListener = errorListener;
        if (errorListener == null) {
            mNativeMediaPlayer.setOnErrorListener(null);
        }
        else {
            mNativeMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mOnErrorListener.onError(ABPlayer.this);
                    // Returning false makes MediaPlayer also call its completion listener after
                    // the error.
                    return false;
                }
            } );
        }
    }

    public void setOnPlayPauseListener(OnPlayPauseListener playPauseListener) {
        Log.d(TAG, "setOnPlayPauseListener listener=" + playPauseListener);
        mOnPlayPauseListener = playPauseListener;
        if (playPauseListener == null) {
            if (mPlayPauseRunnable != null) {
                mHandler.removeCallbacks(mPlayPauseRunnable);
            }
        }
        else {
            mPlayPauseRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Compares the native play state with the last one reported and notifies
                        // only on a change.
                        if (ABPlayer.this.mPlayInProgress && mPlaying != mNativeMediaPlayer.isPlaying()) {
                            mPlaying = mNativeMediaPlayer.isPlaying();
                            // Notify play state change.
                            mOnPlayPauseListener.onPlayStateChange(ABPlayer.this);
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    loopPlayPauseChecker();
                }
            };
            loopPlayPauseChecker();
        }
    }

    public void setOnTimeOffsetChangeListener(OnTimeOffsetChangeListener timeOffsetChangeListener) {
        Log.d(TAG, "setOnTimeOffsetChangeListener listener=" + timeOffsetChangeListener);
        mOnTimeOffsetChangeListener = timeOffsetChangeListener;
    }

    private void loopProgressChecker() {
        if (mProgressRunnable != null) {
            // Removing first keeps at most one pending copy when the loop is restarted while
            // already scheduled.
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.postDelayed(mProgressRunnable, 333);
        }
    }

    private void loopPlayPauseChecker() {
        if (mPlayPauseRunnable != null) {
            mHandler.removeCallbacks(mPlayPauseRunnable);
            mHandler.postDelayed(mPlayPauseRunnable, 333);
        }
    }

    public static boolean isPlaybackParamsSupported() {
        // Build.VERSION_CODES.M is API level 23, the first with PlaybackParams.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        // android version >= 23
    }

    // android version >= 23
    private void setSpeedUsingPlaybackParams(float rate) {
        // Speed is set only while playing and once a source or URL is recorded.
        if (mNativeMediaPlayer != null && mNativeMediaPlayer.isPlaying() && (mDataSource != null || mDataURL != null)) {
            PlaybackParams params = new PlaybackParams();
            params.setSpeed(rate);
            if (mNativeMediaPlayer != null) {
                mNativeMediaPlayer.setPlaybackParams(params);
            }
        }
    }

    public void forwardOrRewind(boolean forward) {
        int duration = getDuration(); // milliseconds
        int pos = getCurrentPosition(); // milliseconds
        // The skip amounts are multiplied by 1000 to get milliseconds. Example with duration 60000
        // and forward 30: pos 50000 gives 80000, an offset of 20000, and a seek to 59900. With
        // reverse 10 and pos 3000: -7000 becomes the offset and the seek is also to duration -
        // 100.
        int newPos = pos + (forward ? (ForwardReverseModel.forward * 1000) : (ForwardReverseModel.reverse * -1000));
        if (newPos > duration) {
            mLastIndexTimeOffset = newPos - duration;
            notifyOffsetChangeListener(mLastIndexTimeOffset);
            newPos = duration - 100;
        } else if (newPos < 0) {
            mLastIndexTimeOffset = newPos;
            notifyOffsetChangeListener(mLastIndexTimeOffset);
            newPos = duration - 100;
        }
        seekTo(newPos);

        Log.d(TAG, "forwardOrRewind forward=" + forward + ", duration=" + duration + ", position=" + pos + ", newPos=" + newPos);
    }

    private void notifyOffsetChangeListener(int time) {
        if (mOnTimeOffsetChangeListener != null) {
            // A true result means the listener handled the overrun, so no offset is left for
            // start.
            if (mOnTimeOffsetChangeListener.onTimeOffsetChange(this, time)) {
                mLastIndexTimeOffset = 0;
            }
        }
    }

    public void resetLastIndexTimeOffset() {
        mLastIndexTimeOffset = 0;
    }

    public void skipNextOrPrevious(boolean forward) {
        int duration = getDuration(); // milliseconds
        int pos = getCurrentPosition(); // milliseconds

        if (forward) {
            // Integer.MAX_VALUE is sent as the next-item marker and cleared whatever the listener
            // returns; previous sends 0. Both paths then seek to the end of the current track.
            mLastIndexTimeOffset = Integer.MAX_VALUE;
            notifyOffsetChangeListener(mLastIndexTimeOffset);
            mLastIndexTimeOffset = 0;
        } else {
            mLastIndexTimeOffset = 0;
            notifyOffsetChangeListener(mLastIndexTimeOffset);
        }
        seekTo(duration);

        Log.d(TAG, "skipNextOrPrevious forward=" + forward + ", duration=" + duration + ", position=" + pos);
    }

    public void changeVolume(boolean changeMore) {
    }

    // Interface for ABAudioPlayer that can be used in different modules.
    public interface OnCompletionListener {
        void onCompletion(ABPlayer abPlayer);
    }

    public interface OnPreparedListener {
        void onPrepared(ABPlayer abPlayer);
    }

    public interface OnProgressListener {
        void onProgressUpdate(ABPlayer abPlayer);
    }

    public interface OnPlayPauseListener {
        void onPlayStateChange(ABPlayer abPlayer);
    }

    public interface OnErrorListener {
        void onError(ABPlayer abPlayer);
    }

    /**
     * Return true to consume the offset; false leaves it for the next start.
     */
    public interface OnTimeOffsetChangeListener {
        boolean onTimeOffsetChange(ABPlayer abPlayer, int timeOffset); // timeOffset in milliseconds
    }
}
