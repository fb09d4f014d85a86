/*
 * Serves an audiobook library to a car media browser and plays its chapters through the static
 * HomeActivity.mp ABPlayer. On creation a media session is built, and buildTopLevelMenu loads the
 * signed-in user's library from local storage, asking the server once when nothing usable is
 * stored, then turns each book into a playable MediaItem under the single root id TAG. A play
 * request from the car looks up the book's stored bookmark. playChapter then attaches a cached,
 * local or streamed chapter file and starts it once prepared, and updatePlaybackState publishes
 * state and metadata to the session. Progress, pause, book switches and completion write bookmarks
 * locally and to the server, and completion moves on to a following chapter. The
 * sourceAttachedWithPlayer flag is shared by the session callbacks and the focus listener and
 * gates play, pause and stop until a chapter has a data source.
 */
package com.lorderel.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.lorderel.app.bas.AudioService;
import com.lorderel.app.localdata.BookmarkData;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.ChapterModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.RentalBook;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.LibraryBookParser;
import com.lorderel.app.util.AutoUtil;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileProviderMapper;
import com.lorderel.app.util.FileUtility;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;

/**
 * Acts as the player's completion, progress and time-offset listener once playChapter's onPrepared
 * registers it, so these callbacks follow the chapter that was prepared last.
 */
public class ABAutoService extends MediaBrowserServiceCompat implements ABPlayer.OnProgressListener, ABPlayer.OnCompletionListener, ABPlayer.OnTimeOffsetChangeListener {

    /**
     * Doubles as the browser root id: onGetRoot returns it, onLoadChildren compares against it and
     * notifyChildrenChanged refreshes it, so all three stay in step through this one constant.
     */
    private static final String TAG = "ABAutoService";

    private MediaSessionCompat mediaSessionCompat;
    private MediaSessionCallback mediaSessionCallback;
    /**
     * The MD5 generator is passed to FileProviderMapper both when building browse items and when
     * publishing metadata, with the same library model, so both calls ask for the cover art the
     * same way.
     */
    private FileNameGenerator fileNameGenerator;

    //-- data
    private List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
    /**
     * Parsed library, null until the first successful parse. getLibraryModel and onPlayFromSearch
     * do nothing while it is null. The mediaItems list above holds the root's children and is
     * cleared and refilled on each rebuild.
     */
    private List<LibraryModel> libraryModels;

    //-- private data
    private LibraryModel currentLibraryModel;
    /**
     * Zero-based index into currentLibraryModel.chapters. Track numbers shown in metadata and sent
     * in track URLs are this value plus one.
     */
    private int currentSongIndex;
    /**
     * Together with lastMillis this records the last bookmark handed to storage. setBookmark drops
     * a call whose index and millisecond string both match it.
     */
    private int lastSongIndex;
    private String lastMillis;
    private User user;

    /**
     * Set whenever a data source is given to the player. Cleared on completion, on stop and when
     * attaching a chapter throws. Play, pause, stop and focus handling all check it first.
     */
    private boolean sourceAttachedWithPlayer = false;

    /**
     * Set after the first server response so buildTopLevelMenu parses whatever is stored instead
     * of fetching again; this ends the fetch-and-rebuild cycle after one round.
     */
    private boolean libraryFetchedFromServer = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The user must exist before buildTopLevelMenu reads user.email below.
        user = new User(this);
        fileNameGenerator = new Md5FileNameGenerator();
        mediaSessionCallback = new MediaSessionCallback();
        // The session is created before its token is published, so a browser that connects after
        // setSessionToken finds a session carrying the activity and the callback.
        mediaSessionCompat = new MediaSessionCompat(this, TAG, null, AutoUtil.getMediaCompatIntent(this));
        mediaSessionCompat.setSessionActivity(createPendingIntent());
        setSessionToken(mediaSessionCompat.getSessionToken());
        mediaSessionCompat.setCallback(mediaSessionCallback);
        // Loading is asynchronous: the root may first be served empty, and items appear later
        // through notifyChildrenChanged.
        buildTopLevelMenu();

        // AudioService is started here only when the app reports itself in the foreground.
        if (ABNApplication.isAppForeground()) {
            startService(new Intent(this, AudioService.class));
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot clientPackageName="+clientPackageName+", clientUid="+clientUid);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!AutoUtil.isValidCaller(clientPackageName, clientUid)) {
          // If you return null, then the media browser will not be able to connect and
          // no further calls will be made to other media browsing methods.
          return null;
        }

        // Hints for the browser: browsable items are drawn as a grid, playable items as a list.
        Bundle extras = new Bundle();
        extras.putBoolean(AutoUtil.CONTENT_STYLE_SUPPORTED, true);
        extras.putInt(AutoUtil.CONTENT_STYLE_BROWSABLE_HINT, AutoUtil.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        extras.putInt(AutoUtil.CONTENT_STYLE_PLAYABLE_HINT, AutoUtil.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        // TAG is the root id, and onLoadChildren returns the book list only for this id.
        return new BrowserRoot(TAG, extras);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
                               @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren parentMediaId="+parentMediaId);
        // The root request is answered at once with the current list, which may still be empty
        // while loading runs. An empty email counts as not signed in and takes precedence over the
        // empty-library message.
        if (TAG.equals(parentMediaId)) {
            result.sendResult(mediaItems);
            if (TextUtils.isEmpty(user.email)) {
                showNotSignedError();
            } else if (this.mediaItems.isEmpty()) {
                showEmptyMessageError();
            }
            // Browsing alone leaves other apps' audio alone; focus is taken once a chapter plays.
            if (sourceAttachedWithPlayer && HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
                requestAudioFocus();
            }
        } else {
            // Any other parent id gets an empty list together with the not-signed-in error state.
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            showNotSignedError();
            result.sendResult(mediaItems);
        }
    }

    @Override
    public void onCustomAction(@NonNull String action, Bundle extras, @NonNull final Result<Bundle> result) {
        Log.d(TAG, "onCustomAction action="+action+", extras="+extras+", result="+result);
    }

    @Override
    public void onDestroy() {
        // Focus is abandoned with the same listener instance that requestAudioFocus registered,
        // which AudioManager needs to match the request.
        if (mediaSessionCompat != null) {
            mediaSessionCompat.release();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        super.onDestroy();
    }

    /**
     * While the player is playing the car offers pause; otherwise it offers play.
     * Play-from-media-id is offered in both cases so a book can always be picked from the list.
     */
    private long getAvailableActions() {
        long actions = 0;
        if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
            actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackStateCompat.ACTION_PLAY;
        }
        return actions;
    }

    /**
     * The stored library JSON for user.email is read first. Example: on a first run nothing is
     * stored, so jsonStr is null and fetchLibraryFromServer runs; its response sets
     * libraryFetchedFromServer and calls back here, and this time the stored text is parsed even
     * if it is short.
     */
    private void buildTopLevelMenu() {
        new UserLibraryData(new UserLibraryData.UserLibraryGetListener() {
            @Override
            public void onUserLibraryGet(String jsonStr) {
                // Stored text shorter than 100 characters is treated as not a usable library
                // unless the server has already been asked in this service's life.
                if (libraryFetchedFromServer || (jsonStr != null && jsonStr.length() >= 100)) {
                    LibraryBookParser parser = new LibraryBookParser();
                    // When parsing fails, libraryModels and mediaItems keep their previous
                    // contents and browsers are not notified.
                    if (parser.parse(jsonStr)) {
                        libraryModels = parser.getLibraryModels();
                        DownloadedBooksProcessor.updateDownloadStatus(user, libraryModels, new DownloadedBooksProcessor.ProcessorListener() {
                            @Override
                            public void onProcess(List<LibraryModel> models) {
                                // Cleared before refilling so a rebuild replaces the list instead
                                // of appending duplicates.
                                mediaItems.clear();
                                if (ABNApplication.getContext() == null) {
                                    ABNApplication.setContext(getApplicationContext());
                                }
                                ArrayList<LibraryModel> downloadingModels = new ArrayList<>();
                                // Each model lands in exactly one status: downloaded, then
                                // downloading, then not downloaded. Not-downloaded books are
                                // listed only while connected, so offline the car sees only books
                                // with local or in-progress audio.
                                for (LibraryModel model : models) {
                                    if (model.isDownloading && !model.isBookDownloaded) {
                                        downloadingModels.add(model);
                                    }
                                    if (model.isBookDownloaded) {
                                        mediaItems.add(createPlayableMediaItem(model, MediaDescriptionCompat.STATUS_DOWNLOADED));
                                    } else if (model.isDownloading) {
                                        mediaItems.add(createPlayableMediaItem(model, MediaDescriptionCompat.STATUS_DOWNLOADING));
                                    } else {
                                        if (NetworkChangeReceiver.isConnected()) {
                                            mediaItems.add(createPlayableMediaItem(model, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED));
                                        }
                                    }
                                }
                                // Tells connected browsers to request the root's children again,
                                // which sends the refilled list.
                                notifyChildrenChanged(TAG);
                                // Books still marked as downloading but not finished are handed to
                                // ABDownloadService so their downloads continue.
                                if (downloadingModels.size() > 0) {
                                    startService(ABDownloadService.getAddLibraryIntent(ABAutoService.this, downloadingModels));
                                }
                            }
                        });
                    }
                } else {
                    fetchLibraryFromServer();
                }
            }
        }).getMyLibrary(user.email);
    }

    private MediaBrowserCompat.MediaItem createPlayableMediaItem(LibraryModel libraryModel, long downloadState) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

        // The library model id becomes the media id. onPlayFromMediaId later passes it back
        // through getLibraryModel to find the book.
        builder.setMediaId(libraryModel.id);
        builder.setTitle(libraryModel.book.title);
        builder.setSubtitle(libraryModel.book.author);

        Uri coverImageMobileUri = FileProviderMapper.getCoverArtUri(this, fileNameGenerator, libraryModel);
        builder.setIconUri(coverImageMobileUri);
        Log.d(TAG, "createPlayableMediaItem title="+libraryModel.book.title+", author="+libraryModel.book.author+", uri="+coverImageMobileUri.toString());

        // Gives the named projection package read access to the FileProvider cover URI so it can
        // load the image from this app.
        grantUriPermission("com.google.android.projection.gearhead", coverImageMobileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Bundle extras = new Bundle();
        extras.putInt(AutoUtil.CONTENT_STYLE_BROWSABLE_HINT, AutoUtil.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        // Carries the download status chosen by the caller, so the browser can mark the book as
        // downloaded, downloading or not downloaded.
        extras.putLong("android.media.extra.DOWNLOAD_STATUS", downloadState);
        builder.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    private void getBookmarkDetailAndPlay(final String id) {
        // trackId in the stored bookmark is one-based and timeBookmarked is in milliseconds.
        // Example: trackId "3" and timeBookmarked "45000" give index 2 and start 44900, resuming
        // 100 ms before the mark. When the id matches no book, currentLibraryModel becomes null
        // and playChapter returns without playing.
        new BookmarkData(new BookmarkData.BookmarkGetListener() {
            @Override
            public void onBookmarkGet(BookmarkModel bookmarkModel) {
                String timeBookmarked = bookmarkModel.timeBookmarked;
                int currSongIndex = ViewUtil.parseInt(bookmarkModel.trackId) - 1;
                int startPosition = ViewUtil.parseInt(timeBookmarked) - 100;
                currentLibraryModel = getLibraryModel(id);
                playChapter(currSongIndex, startPosition);
            }
        }).getBookmark(user.email, id);
    }

    /**
     * Compares ids ignoring case and returns the first match. It returns null when the library is
     * not loaded, the id is empty or nothing matches.
     */
    private LibraryModel getLibraryModel(String id) {
        if (libraryModels != null) {
            if (!TextUtils.isEmpty(id)) {
                for (LibraryModel model : libraryModels) {
                    if (model.id.equalsIgnoreCase(id)) {
                        return model;
                    }
                }
            }
        }
        return null;
    }

    private void playChapter(final int songIndex, final int position) {
        // Needs currentLibraryModel set first, as getBookmarkDetailAndPlay does. An index outside
        // the chapter list returns before any state changes, so the previous chapter keeps
        // playing.
        if (currentLibraryModel == null) {
            return;
        }
        if (songIndex < 0 || songIndex >= currentLibraryModel.chapters.size()) {
            return;
        }
        currentSongIndex = songIndex;
        ChapterModel currentChapter = currentLibraryModel.chapters.get(currentSongIndex);
        String audioBasePath = currentLibraryModel.getAudioBasePath();
        try {
            if (HomeActivity.mp == null) {
                HomeActivity.mp  = ABPlayer.inisiateABPlayer();
            }
            // Reset clears the previous source before a new one is set.
            HomeActivity.mp.reset();
            File audioFile;
            // A valid zip at the chapter path means the chapter is stored as an archive. The file
            // that is played is then an extracted copy in the cache dir, named with the book's ean
            // followed by the chapter index, for example the ean then 4.mp3 for index 4.
            if ((new ZipFile(audioBasePath + currentLibraryModel.chapters.get(currentSongIndex).chapter + ".zip")).isValidZipFile()) {
                File audioFileOnCache = new File(getCacheDir().getAbsolutePath() + "/" + currentLibraryModel.book.ean + currentSongIndex + ".mp3");
                if (audioFileOnCache.exists()) {
                    HomeActivity.mp.setDataSource(getCacheDir().getAbsolutePath() + "/" + currentLibraryModel.book.ean + currentSongIndex + ".mp3");
                    sourceAttachedWithPlayer = true;

                    //check the file after this of not exists :: call the Asyntask of unzip content
                    File nextAudioFileOnCache = new File(getCacheDir().getAbsolutePath() + "/" + currentLibraryModel.book.ean + (currentSongIndex + 1) + ".mp3");
                    // When the current chapter is cached but the next is not, extraction of the
                    // chapters after this one starts in the background.
                    if (!nextAudioFileOnCache.exists()) {
                        new UnzipTask(getCacheDir().getAbsolutePath(), currentLibraryModel, currentSongIndex).execute("");
                    }
                } else {
                    // When the current chapter is not cached, UnzipTask is started for the
                    // chapters after this one, and because audioFile does not exist the stream
                    // branch below attaches this chapter.
                    new UnzipTask(getCacheDir().getAbsolutePath(), currentLibraryModel, currentSongIndex).execute("");
                }
                audioFile = audioFileOnCache;
            } else {
                // For a chapter that is not an archive, the plain mp3 download path is used
                // directly.
                audioFile = new File(audioBasePath +  currentLibraryModel.chapters.get(currentSongIndex).chapter + ".mp3");
                HomeActivity.mp.setDataSource(audioBasePath + currentLibraryModel.chapters.get(currentSongIndex).chapter + ".mp3");
                sourceAttachedWithPlayer = true;
            }
            // Covers both an archived chapter not yet in cache and an mp3 not yet downloaded. In
            // either case this chapter plays from its server URL instead.
            if (!audioFile.exists()) {
                HomeActivity.mp.setDataURL(createTrackURL(currentSongIndex));
                sourceAttachedWithPlayer = true;
            }
            // Listeners are registered in onPrepared, so seekTo and start run only on a prepared
            // source and the service hears progress and completion only for a chapter that
            // actually started.
            HomeActivity.mp.setOnPreparedListener(new ABPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(ABPlayer player) {
                    HomeActivity.mp.setOnCompletionListener(ABAutoService.this);
                    HomeActivity.mp.setOnProgressListener(ABAutoService.this);
                    HomeActivity.mp.setOnTimeOffsetChangeListener(ABAutoService.this);
                    HomeActivity.mp.seekTo(position);
                    HomeActivity.mp.start();
                    updatePlaybackState();
                }
            });
            // A stream is already preparing since setDataURL; only a local file is prepared here.
            if (audioFile.exists())
                HomeActivity.mp.prepare();
        } catch (Exception e){
            e.printStackTrace();
            // Nothing playable is attached, so play requests stay ignored and the car shows why.
            sourceAttachedWithPlayer = false;
            mediaSessionCompat.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, "Unable to play this chapter")
                    .build());
        }
    }

    /**
     * Returns null when no book is selected. Otherwise it builds a GET URL from the download query
     * params plus device id and auth token, with an empty token sent when none is stored.
     */
    private String createTrackURL(int songIndex) {
        if (currentLibraryModel == null) {
            return null;
        }
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        songIndex = songIndex + 1;
        String trackId;
        // Pads the one-based track number to three digits. Example: index 0 gives "001", index 11
        // gives "012", and index 120 gives "121" unchanged.
        if (songIndex < 10) {
            trackId = "00" + songIndex;
        } else if (songIndex < 100) {
            trackId = "0" + songIndex;
        } else trackId = Integer.toString(songIndex);
        List<NameValue> params = HTTPRequest.getDownloadQueryParams(currentLibraryModel.id , currentLibraryModel.book_id, trackId);
        params.add(new NameValue("device_id", android_id));
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        return "https://media.listenly.example/index.php?" + URLConnector.toGetURLString(params);
    }

    /**
     * Bounds-checked read of the chapter at currentSongIndex, returning null when no book is
     * selected or the index is out of range.
     */
    private ChapterModel getCurrentChapter() {
        if (currentLibraryModel != null && currentSongIndex >= 0 && currentSongIndex < currentLibraryModel.chapters.size()) {
            return currentLibraryModel.chapters.get(currentSongIndex);
        }
        return null;
    }

    //-----------------------------------------------------------
    //--  ABPlayer.OnProgressListener
    //-----------------------------------------------------------

    @Override
    public void onProgressUpdate(ABPlayer player) {
        // Bookmarks whenever the whole-second position is a multiple of 30. Example: 60500 ms
        // gives 60, so it saves; 61000 ms gives 61, so it does not. Further updates within the
        // same second reach setBookmark, which drops only an exact repeat of the millisecond
        // string and index.
        if ( ((HomeActivity.mp.getCurrentPosition() / 1000) % 30 ) == 0) {
            bookmarkCurrentPosition();
        }
    }

    //-----------------------------------------------------------
    //--  ABPlayer.OnCompletionListener
    //-----------------------------------------------------------

    @Override
    public void onCompletion(ABPlayer player) {
        // The flag is cleared first, so play presses between chapters are ignored until
        // playChapter attaches the next one, which then starts at position 0.
        sourceAttachedWithPlayer = false;
        // When no following chapter qualifies, playback simply ends and only the log records it.
        int nextTrackIndex = getNextDownloadedTrackIndex(currentSongIndex);
        if (nextTrackIndex != -1) {
            playChapter(nextTrackIndex, 0);
        } else {
            Log.e(TAG, "ABPlayer.onCompletion mediaPlayer="+player);
        }
    }

    //-----------------------------------------------------------
    //--  ABPlayer.OnTimeOffsetChangeListener
    //-----------------------------------------------------------

    @Override
    public boolean onTimeOffsetChange(ABPlayer player, int timeOffset) {
        // Returns true when the move would pass the ends of the book: moving forward on the last
        // chapter, or moving back from chapter 0.
        if (currentLibraryModel == null) {
            return false;
        }
        int chapterIndex = currentSongIndex;
        int availableChapters = currentLibraryModel.chapters.size();
        boolean isLimitReached = false;
        if (timeOffset > 0) { //forward
            isLimitReached = (chapterIndex == availableChapters-1);
        } else { //rewind
            // A rewind moves currentSongIndex back by two, with a floor of -1. Example: index 3
            // becomes 1 and returns false; index 0 becomes -2, is raised to -1 and returns true. A
            // forward move leaves the index unchanged.
            currentSongIndex -= 2;
            if (currentSongIndex < -1) {
                currentSongIndex = -1;
            }
            isLimitReached = (chapterIndex == 0  && currentSongIndex < 0);
        }
        return isLimitReached;
    }

    /**
     * Turns the car's transport commands into calls on HomeActivity.mp. Each command that changes
     * playback ends in updatePlaybackState so the car shows the new state.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPrepare() {
            Log.d(TAG, "MediaSessionCallback.onPrepare");
        }

        @Override
        public void onPlay() {
            Log.d(TAG, "MediaSessionCallback.onPlay");
            // With no data source on the player, play and pause requests are ignored. The flag is
            // cleared on completion, a failed attach or a stop until the next chapter is attached.
            if (!sourceAttachedWithPlayer) {
                return;
            }
            // Starts only when not already playing, so a repeated play press does not republish
            // state or request focus again.
            if (HomeActivity.mp != null && !HomeActivity.mp.isPlaying()) {
                HomeActivity.mp.start();
                updatePlaybackState();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "MediaSessionCallback.onPlayFromMediaId mediaId="+mediaId+", extras="+extras);
            // The position in the book being left is saved before the new book's bookmark is
            // fetched and played.
            if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
                bookmarkCurrentPosition();
            }
            getBookmarkDetailAndPlay(mediaId);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (libraryModels == null || query == null) {
                return;
            }
            // Plays the first book in library order whose title or author contains the query,
            // ignoring case. When nothing matches, nothing happens and the current playback
            // continues.
            for (LibraryModel model : libraryModels) {
                RentalBook book = model.book;
                if (book != null) {
                    if (book.title.toLowerCase().contains(query.toLowerCase()) || book.author.toLowerCase().contains(query.toLowerCase())) {
                        getBookmarkDetailAndPlay(model.id);
                        Log.d(TAG, "MediaSessionCallback.onPlayFromSearch");
                        return;
                    }
                }
            }
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "MediaSessionCallback.onSkipToNext");
            // The car's skip buttons map to forwardOrRewind inside the player instead of a direct
            // change of chapter index here.
            onFastForward();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "MediaSessionCallback.onSkipToPrevious");
            onRewind();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSessionCallback.onPause");
            if (!sourceAttachedWithPlayer) {
                return;
            }
            if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
                // Pausing before bookmarking means the saved position is where playback actually
                // halted.
                HomeActivity.mp.pause();

                bookmarkCurrentPosition();

                updatePlaybackState();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSessionCallback.onStop");
            if (!sourceAttachedWithPlayer) {
                return;
            }
            // Acts only while playing. A stop request on a paused player is ignored and the source
            // stays attached.
            if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
                HomeActivity.mp.pause();
                HomeActivity.mp.stop();
                // A stopped player must be prepared again, so play waits for a new chapter.
                sourceAttachedWithPlayer = false;
            }
        }

        @Override
        public void onFastForward() {
            Log.d(TAG, "MediaSessionCallback.onFastForward");
            // Publishes state right after the move so the car's progress bar reflects the new
            // position.
            HomeActivity.mp.forwardOrRewind(true);
            updatePlaybackState();
        }

        @Override
        public void onRewind() {
            Log.d(TAG, "MediaSessionCallback.onRewind");
            HomeActivity.mp.forwardOrRewind(false);
            updatePlaybackState();
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.d(TAG, "MediaSessionCallback.onCommand command=" + command);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.d(TAG, "MediaSessionCallback.onCustomAction action=" + action);
            // The first two action names match the custom actions added in updatePlaybackState.
            // "Play" and "Pause" go through onPlay and onPause with their flag checks, and any
            // other action is only logged.
            if ("ACTION_FORWARD_30".equalsIgnoreCase(action)) {
                onFastForward();
            } else if ("ACTION_REWIND_30".equalsIgnoreCase(action)) {
                onRewind();
            } else if ("Play".equalsIgnoreCase(action)) {
                onPlay();
            } else if ("Pause".equalsIgnoreCase(action)) {
                onPause();
            }
        }
    }

    private void updatePlaybackState() {
        // Expects currentLibraryModel to be set. Example: index 2 in a 12-chapter book gives track
        // 3 and the title shown as the book title followed by (3/12).
        int currentTrackNumber = currentSongIndex + 1;
        int totalTracks = currentLibraryModel.chapters.size();
        int duration = HomeActivity.mp != null ? HomeActivity.mp.getDuration() : 0;
        int progress = HomeActivity.mp != null ? HomeActivity.mp.getCurrentPosition() : 0;

        // Playing versus paused is read from the player at this moment. A null player reports
        // paused with duration and position 0.
        int currentState = HomeActivity.mp != null &&  HomeActivity.mp.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        String playActionText = HomeActivity.mp != null &&  HomeActivity.mp.isPlaying() ?
                "Pause" : "Play";

        // The custom rewind and forward buttons are added around the standard actions so they
        // appear beside play or pause in the car's controls.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(currentState, progress, 1.0f/*playbackspeed*/)
                .addCustomAction("ACTION_REWIND_30", "Rewind", R.drawable.ic_auto_rewind_full)
                .setActions(getAvailableActions())
                .addCustomAction("ACTION_FORWARD_30", "Forward", R.drawable.ic_auto_forward_full)
                .build();
        mediaSessionCompat.setPlaybackState(playbackState);

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentLibraryModel.book.author)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentLibraryModel.book.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentLibraryModel.book.title + " ("+currentTrackNumber+"/"+totalTracks+")")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentSongIndex+1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, currentLibraryModel.chapters.size())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, FileProviderMapper
                        .getCoverArtUri(this, fileNameGenerator, currentLibraryModel)
                        .toString())
                .build();

        mediaSessionCompat.setMetadata(metadata);

        // The callback is set again, focus is requested and the session is made active each time
        // state is published. Starting a chapter therefore always claims audio focus.
        mediaSessionCompat.setCallback(mediaSessionCallback);

        requestAudioFocus();

        mediaSessionCompat.setActive(true);
    }

    private void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream. Later changes arrive at audioFocusListener.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        // Remembers that this listener paused playback, so regaining focus resumes only then and
        // does not undo a pause the user made.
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
                Log.d(TAG, "onAudioFocusChange focusChange="+focusChange);
            }
            if (HomeActivity.mp == null) {
                return;
            }
            // The loss codes are negative (-1 loss, -2 transient, -3 transient with ducking) and
            // gain is 1, so all losses, including duckable ones, pause here. Only a positive
            // change can resume.
            if (focusChange <= 0) {
                // Pause playback
                if (sourceAttachedWithPlayer && HomeActivity.mp.isPlaying()) {
                    HomeActivity.mp.pause();
                    pausedByTelephony = true;

                    // Mirrors the pause into the static HomeActivity.isPausedByTelephony, and
                    // clears it again on resume.
                    HomeActivity.isPausedByTelephony = true;
                }

            } else {
                // Resume playback
                if (sourceAttachedWithPlayer && !HomeActivity.mp.isPlaying() && pausedByTelephony) {
                    HomeActivity.mp.start();
                    pausedByTelephony = false;

                    HomeActivity.isPausedByTelephony = false;
                }
            }
        }
    };

    /**
     * Puts the session into an error state whose message asks the user to sign in on the phone and
     * reconnect.
     */
    private void showNotSignedError() {
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, "You are not signed into the app. Please sign into your Listenly app on your phone, then reconnect with Android Auto.")
                .build();
        mediaSessionCompat.setPlaybackState(playbackState);
    }

    /**
     * Reports an empty library through an error state, using the not-available-in-region code with
     * a library-empty message.
     */
    private void showEmptyMessageError() {
        PlaybackStateCompat errorState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_NOT_AVAILABLE_IN_REGION, "Your Library is Currently Empty")
                .build();

        mediaSessionCompat.setPlaybackState(errorState);
    }

    /**
     * Tapping the session in the car opens HomeActivity. Request code 1 with FLAG_UPDATE_CURRENT
     * reuses one PendingIntent, and FLAG_IMMUTABLE stops receivers from filling in the intent.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(this, HomeActivity.class);
        return PendingIntent.getActivity(this,
                                                1,
                                                intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Returns -1 without a book, for a negative index or when already on the last chapter.
     * Example: five chapters, current index 1, offline, chapter 2 not downloaded and chapter 3
     * downloaded gives 3. Online, 2 is returned at once because it can be streamed.
     */
    private int getNextDownloadedTrackIndex(int curTrackIndex) {
        if (currentLibraryModel == null || curTrackIndex < 0 || curTrackIndex >= currentLibraryModel.chapters.size()-1) {
            return -1;
        }
        int nextTrackIndex = curTrackIndex;
        do {
            nextTrackIndex++;
            if (nextTrackIndex > currentLibraryModel.chapters.size()-1) {
                return -1;
            }
        } while (!isTrackDownloaded(nextTrackIndex) && !NetworkChangeReceiver.isConnected());
        return nextTrackIndex;
    }

    private int getPrevDownloadedTrackIndex(int curTrackIndex) {
        // Returns the nearest earlier chapter that is downloaded, or -1 when none is, when the
        // index is 0 or out of range. Example: from index 4 with chapters 1 and 2 downloaded gives
        // 2.
        if (currentLibraryModel == null || curTrackIndex <= 0 || curTrackIndex >= currentLibraryModel.chapters.size()) {
            return -1;
        }
        int prevTrackIndex = -1;
        for (int i=curTrackIndex-1; i>=0; i--) {
            if (isTrackDownloaded(i)) {
                prevTrackIndex = i;
                break;
            }
        }
        return prevTrackIndex;
    }

    /**
     * A chapter counts as downloaded when either its mp3 or its zip exists at the paths BookUtil
     * gives for the book's ean and chapter id.
     */
    private boolean isTrackDownloaded(int index) {
        if (currentLibraryModel == null || index < 0 || index >= currentLibraryModel.chapters.size()) {
            return false;
        }
        String chapterId = currentLibraryModel.chapters.get(index).chapter;
        File destinationMobileFile = BookUtil.getMP3DownloadFile(currentLibraryModel.book.ean, chapterId);
        File destinationDRMFile = BookUtil.getZipDownloadFile(currentLibraryModel.book.ean, chapterId);
        return destinationMobileFile.exists() || destinationDRMFile.exists();
    }

    private void bookmarkCurrentPosition() {
        // Saves the player's position in milliseconds, as a string, for the current chapter index.
        String timeInMillisec = String.valueOf(HomeActivity.mp.getCurrentPosition());
        setBookmark(timeInMillisec, currentSongIndex);
    }

    /**
     * Calls for the URL API for updating the bookmark time to db and server
     **/
    public void setBookmark(final String timeInMillisec, final int songIndex) {
        // Ignored without a selected book or with an index outside its chapters, so the chapter
        // lookups below cannot go out of range.
        if (currentLibraryModel == null || songIndex < 0 || songIndex >= currentLibraryModel.chapters.size()) {
            return;
        }
        // Example: two saves at "60000" on index 2 in a row write once; "60001" on index 2 or
        // "60000" on index 3 writes again.
        if (timeInMillisec.equalsIgnoreCase(lastMillis) && songIndex == lastSongIndex) {
            return;
        }
        // Recorded before the write starts, so a repeat arriving while the write is in flight is
        // already dropped.
        lastMillis = timeInMillisec;
        lastSongIndex = songIndex;

        // The bookmark is stored locally first. Only the completion callback decides whether to
        // contact the server.
        new BookmarkData(new BookmarkData.BookmarkInsertedOrUpdateListener() {
            @Override
            public void onBookmarkInsertedOrUpdated(long status) {
                if (!NetworkChangeReceiver.isConnected()) { //Not connected, Add bookmark request to queue
                    // Offline, no request is sent. Only the creation time is recorded, in whole
                    // seconds since the epoch, for example 1700000000123 ms stored as 1700000000.
                    int timeReqCreatedInSec = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                    BookmarkModel.setTimeCreated(ABAutoService.this, timeReqCreatedInSec);
                } else {
                    String url = "https://www.listenly.example/index.php?";
                    String params = URLConnector.toGetURLString(HTTPRequest.getSetBookmarkParams());
                    url = url + params;
                    String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    List<NameValue> jsonParams = new ArrayList<>();
                    // The body carries the position, rental id, email, chapter id, device id and
                    // auth token, with an empty token when none is stored.
                    jsonParams.add(new NameValue("marked", timeInMillisec));
                    jsonParams.add(new NameValue("rental_id", currentLibraryModel.id));
                    jsonParams.add(new NameValue("email", user.email));
                    jsonParams.add(new NameValue("track_id", currentLibraryModel.chapters.get(songIndex).chapter));
                    jsonParams.add(new NameValue("device_id", android_id));
                    jsonParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
                    URLConnector urlConnector = new URLConnector(ABAutoService.this, null);
                    // The server response and a cancel or timeout are only logged. No retry is
                    // made here.
                    urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SET_BOOKMARK, url, "post", true, jsonParams, new URLConnector.URLListener() {
                        @Override
                        public void onResponse(HTTPRequest.RequestCode reqCode, String result) {
                            Log.d(TAG, "onResponse reqCode="+reqCode+", response="+result);
                        }

                        @Override
                        public void onCancel(boolean isTimeoutError) {
                            Log.e(TAG, "onCancel canceled="+ isTimeoutError);
                        }
                    });
                }
            }
        }).insertOrUpdateBookmark(user.email, currentLibraryModel.id, currentLibraryModel.chapters.get(songIndex).chapter, timeInMillisec);
    }

    /**
     * Posts auth token and device id to the my-books request. A response is stored for user.email
     * and the menu is rebuilt. A cancel does nothing, so the menu stays as it was.
     */
    private void fetchLibraryFromServer() {
        String url = "https://www.listenly.example/index.php?"
                .concat(URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS)));
        final List<NameValue> params = new ArrayList<>();
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        params.add(new NameValue("device_id", android_id));
        URLConnector urlConnector = new URLConnector(this, null);
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS, url, "post", true, params, new URLConnector.URLListener() {
            @Override
            public void onResponse(HTTPRequest.RequestCode reqCode, String result) {
                // The flag is set before the rebuild so that rebuild parses the stored response
                // instead of fetching again.
                libraryFetchedFromServer = true;
                new UserLibraryData().insertOrUpdateUserLibrary(user.email, result);
                buildTopLevelMenu();
            }

            @Override
            public void onCancel(boolean isTimeoutError) {
            }
        });
    }

    /**
     * Static and holding its own path, model and index, so the service can move to another chapter
     * while extraction runs without changing what this task works on.
     */
    static class UnzipTask extends AsyncTask<String, Void, String> {

        private String cachePath;
        private LibraryModel libraryModel;
        private int currentSongIndex;
        private FileUtility fileUtility;

        public UnzipTask(String path, LibraryModel libraryModel, int currentSongIndex) {
            this.cachePath = path;
            this.libraryModel = libraryModel;
            this.currentSongIndex = currentSongIndex;
            fileUtility = new FileUtility();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Prepares the five chapters after the one given at construction, at indices
            // currentSongIndex+1 through currentSongIndex+5.
            for (int index = 0 ; index < 5; index++) {
                // Example: with currentSongIndex 2 and index 0 the chapter index is 3. Entry
                // "004.mp3" is extracted to a temporary 3.mp3 in the cache, copied to the ean
                // followed by 3.mp3, and the temporary file is deleted.
                File audioFileOnCache = new File(cachePath + "/" + (currentSongIndex + index + 1) + ".mp3");
                File destinationAudioFile = new File( cachePath + "/" + libraryModel.book.ean + (currentSongIndex + index + 1) + ".mp3");

                //check the file after this of not exists :: unzip it into the cache
                if (!destinationAudioFile.exists()) {
                    ZipFile zipFile;
                    String audioBasePath = libraryModel.getAudioBasePath();
                    try {
                        // Past the last chapter the list lookup throws. The catch is inside the
                        // loop, so that index is logged and skipped and the remaining indices are
                        // still tried.
                        zipFile = new ZipFile(audioBasePath + libraryModel.chapters.get(currentSongIndex + index + 1).chapter + ".zip");
                        // The password is set only for an encrypted archive. A plain zip is
                        // extracted without one.
                        if (zipFile.isEncrypted()) {
                            zipFile.setPassword(Config.DRM_ZIP_PASSWORD);
                        }
                        zipFile.extractFile(String.format("%03d", currentSongIndex + index + 2) + ".mp3", cachePath + "/", null, (currentSongIndex + index + 1) + ".mp3");
                        fileUtility.copy(audioFileOnCache, destinationAudioFile);
                        audioFileOnCache.delete();
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
            return "file unzipped to cache";
        }
    }
}
