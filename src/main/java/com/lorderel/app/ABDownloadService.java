/*
 * Downloads the chapter files of queued library books in an Android service, one library and one
 * chapter at a time. Start intents feed onStartCommand, which queues libraries and passes the
 * request to processRequest and processDownloadRequest. startNextDownload then picks a chapter in
 * DownloadProgress and runs a DownloadTask thread, which streams the file, posts DownloadResult
 * events on EventBus and reports the outcome back through a listener on the main looper. That
 * listener picks the next chapter or polls the next queued library. downloadQueue,
 * downloadProgress and downloadTask are changed only on the main thread and saved to a cache file
 * after each decision, so onCreate can rebuild the queue after the process restarts.
 */
package com.lorderel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.ChapterModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.BookUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

public class ABDownloadService extends Service {
    private static final String TAG = "ABDownloadService";

    /**
     * FIFO of libraries waiting to start; processDownloadRequest and the chapter listener poll
     * from its head, and it never holds the active library or a duplicate added through
     * addLibraryInQueue.
     */
    private Queue<LibraryModel> downloadQueue = new LinkedList<>();
    /**
     * Library and chapter being downloaded now; null means idle, which processDownloadRequest
     * treats as the signal to start a new library or stop the service.
     */
    private DownloadProgress downloadProgress = null;
    /**
     * Worker thread for the current chapter; replaced on every startNextDownload after the
     * previous one is cancelled and detached.
     */
    private DownloadTask downloadTask = null;

    private User user;
    private ContentResolver contentResolver;
    private String deviceId;

    /**
     * Builds a start request for one library; chapterIndex below zero means no specific chapter,
     * and redownload forces the chosen chapter to be fetched again even if a file of the right
     * size exists.
     */
    public static Intent getMainIntent(Context context, boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("redownload", redownload);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("libraryModel", libraryModel);
        return intent;
    }

    /**
     * Builds a request that removes the library from the queue, or cancels it if it is the active
     * one; the service then moves on to the next queued library or stops.
     */
    public static Intent getStopDownloadIntent(Context context, LibraryModel libraryModel) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("downloadStopped", true);
        intent.putExtra("libraryModel", libraryModel);
        return intent;
    }

    /**
     * Builds a request that only queues the given libraries; with no libraryModel extra,
     * processDownloadRequest starts the queue head if the service is idle.
     */
    public static Intent getAddLibraryIntent(Context context, ArrayList<LibraryModel> libraryModels) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("libraryModels", libraryModels);
        return intent;
    }

    /**
     * Carries no extras, so it is handled like a bare start: if nothing is active and the queue is
     * empty the service stops, if the service is idle it starts the queue head, and an active
     * download carries on unchanged.
     */
    public static Intent getStopIntent(Context context) {
        return new Intent(context, ABDownloadService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O a started service must enter the foreground, which needs a notification
        // channel, so the channel and notification are created here before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "abn_downloading_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);


            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Library Books")
                    .setContentText("Downloading...")
                    .build();

            startForeground(122432, notification);
        }

        this.user = new User(this);
        this.contentResolver = getContentResolver();
        // The device id is sent as the device_id query parameter on every chapter download URL
        // built by DownloadTask.
        this.deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Connectivity broadcasts drive resumeDownloadIfAny when the network comes back; the
        // receiver is unregistered in onDestroy.
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Pending libraries are restored only for a user that is not empty;
        // retrievePendingDownloads returns null when there is no cache file or it cannot be read.
        if (!user.isEmpty()) {
            ArrayList<LibraryModel> pendingDownloads = retrievePendingDownloads();
            if (pendingDownloads != null)
                this.downloadQueue.addAll(pendingDownloads);
        }

        Log.d(TAG, "onCreate deviceId=" + deviceId + ", downloadQueue=" + downloadQueue.size() + ", " + user);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent=" + intent + ", flags=" + flags + ", startId=" + startId);

        // Queueing runs before processRequest, so libraries added by the same intent can already
        // be polled if the service is idle.
        addLibrariesInQueue(intent);

        // A null intent yields no stop, no redownload, chapter -1 and no library, which lets
        // processDownloadRequest carry on with the queue or stop the service.
        processRequest(
                intent != null && intent.getBooleanExtra("downloadStopped", false),
                intent != null && intent.getBooleanExtra("redownload", false),
                intent != null ? intent.getIntExtra("chapterIndex", -1) : -1,
                intent != null ? (LibraryModel) intent.getSerializableExtra("libraryModel") : null
        );
        // The system will not recreate the service after killing it; the cache file written by
        // savePendingDownloads is what keeps the queue across restarts.
        return START_NOT_STICKY;
    }

    /**
     * Rejects null, the library that is downloading now, and any library already queued (compared
     * with equals), so one library never appears twice.
     */
    private void addLibraryInQueue(LibraryModel libraryModel) {
        if (libraryModel != null) {
            boolean isDownloading = isLibraryDownloading(libraryModel);
            boolean contains = downloadQueue.contains(libraryModel);
            if (!isDownloading && !contains) {
                downloadQueue.add(libraryModel);
                Log.d(TAG, "addLibraryInQueue added to QUEUE=" + libraryModel);
            } else {
                Log.w(TAG, "addLibraryInQueue not added to QUEUE downloading=" + isDownloading + ", contains=" + contains);
            }
        } else {
            Log.w(TAG, "addLibraryInQueue not added to QUEUE=" + libraryModel);
        }
    }

    private boolean isLibraryDownloading(LibraryModel libraryModel) {
        return downloadProgress != null && libraryModel.equals(downloadProgress.getDownloadLibrary());
    }

    @SuppressWarnings("unchecked")
    private void addLibrariesInQueue(Intent intent) {
        ArrayList<LibraryModel> libraryModels = intent != null ? (ArrayList<LibraryModel>) intent.getSerializableExtra("libraryModels") : null;
        if (libraryModels != null) {
            for (LibraryModel libraryModel : libraryModels) {
                addLibraryInQueue(libraryModel);
            }
        }
    }

    /**
     * A stop request cancels the task when it targets the active library, otherwise removes it
     * from the queue; in both cases processDownloadRequest is called with no library, so the queue
     * head starts or the service stops.
     */
    private void processRequest(boolean downloadStopped, boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Log.d(TAG, "processRequest downloadStopped=" + downloadStopped);
        if (downloadStopped) {
            if (downloadProgress != null && downloadProgress.getDownloadLibrary().equals(libraryModel)) {
                // Cancelling the task and clearing downloadProgress before processDownloadRequest
                // makes that call take its idle branch.
                clearExistingDownload();
                downloadProgress = null;
            } else {
                downloadQueue.remove(libraryModel);
            }
            processDownloadRequest(false, -1, null);
        } else {
            processDownloadRequest(redownload, chapterIndex, libraryModel);
        }
    }

    /**
     * Chooses among three cases: the requested library is already active, another library is
     * active, or nothing is active. Each case ends with savePendingDownloads so the cache file
     * matches the new state.
     */
    private void processDownloadRequest(boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Log.d(TAG, "processDownloadRequest redownload=" + redownload + ", chapterIndex=" + chapterIndex + ", libraryModel=" + libraryModel);

        if (downloadProgress != null) {
            if (downloadProgress.getDownloadLibrary().equals(libraryModel)) {
                // No chapter was requested, so the current chapter is used, and the check below
                // then leaves the running download alone.
                if (chapterIndex < 0)
                    chapterIndex = downloadProgress.getDownloadChapter().getChapterIndex();
                ChapterModel chapterToDownload = libraryModel.chapters.get(chapterIndex);
                // Only a different chapter restarts the task; asking again for the chapter in
                // progress leaves the running download alone.
                if (!downloadProgress.getDownloadChapter().getChapterModel().equals(chapterToDownload)) {
                    startNextDownload(chapterIndex, redownload);
                } else {
                    Log.d(TAG, "processDownloadRequest download in progress chapterIndex=" + chapterIndex + ", chapterToDownload=" + chapterToDownload);
                }
            } else {
                // another library is downloading: switch to the requested chapter or queue the requested library
                if (chapterIndex >= 0) {
                    // The interrupted library goes back into the queue before the switch, so its
                    // remaining chapters are fetched later; addLibraryInQueue still sees the old
                    // downloadProgress, so the library is not rejected as active.
                    addLibraryInQueue(downloadProgress.getDownloadLibrary());
                    downloadProgress = new DownloadProgress(deviceId, libraryModel);
                    startNextDownload(chapterIndex, redownload);
                } else {
                    addLibraryInQueue(libraryModel);
                    Log.d(TAG, "processDownloadRequest added in download queue " + chapterIndex + ", " + libraryModel);
                }
            }
        } else {
            // check for existing queue
            if (libraryModel == null && downloadQueue.size() > 0) {
                // With no library requested, the oldest queued library is taken.
                libraryModel = this.downloadQueue.poll();
            }
            if (libraryModel != null) {
                Log.d(TAG, "processDownloadRequest starting new download chapterIndex=" + chapterIndex + ", redownload=" + redownload);

                // An index outside the chapter list is reset to chapter 0, e.g. chapterIndex 7 for
                // a library of 5 chapters starts at 0.
                if (chapterIndex < 0 || chapterIndex >= libraryModel.chapters.size())
                    chapterIndex = 0;
                downloadProgress = new DownloadProgress(deviceId, libraryModel);
                // Marks the book as downloading in the status table before the first chapter
                // starts.
                updateBookDownloadStatus(true);
                startNextDownload(chapterIndex, redownload);
            } else {
                // Nothing to start: any leftover task is cancelled and the state is cleared before
                // stopSelf, so the cache file written below is deleted.
                clearExistingDownload();
                downloadQueue.clear();
                downloadProgress = null;
                stopSelf();
                Log.d(TAG, "processDownloadRequest NOTHING TO DOWNLOAD.");
            }
        }

        savePendingDownloads();
    }

    /**
     * Sets the cancel flag that the task's loops check, and removes the listener so that a result
     * the old thread posts later finds no listener and is dropped.
     */
    private void clearExistingDownload() {
        if (downloadTask != null) {
            downloadTask.setCancelled(true);
            downloadTask.setListener(null);
            downloadTask = null;
            Log.v(TAG, "clearExistingDownload");
        }
    }

    /**
     * Replaces the current task with a new one for the same DownloadProgress. The chapter chosen
     * starts at chapterIndex but may move past chapters that are downloaded or out of retries.
     */
    private void startNextDownload(final int chapterIndex, boolean redownload) {
        Log.v(TAG, "startNextDownload chapterIndex=" + chapterIndex);

        clearExistingDownload();
        downloadProgress.setNextChapterToDownload(chapterIndex, redownload);
        this.downloadTask = new DownloadTask(user, contentResolver, downloadProgress);
        downloadTask.setListener(new DownloadTask.DownloadListener() {
            @Override
            public void onDownload(boolean success, DownloadChapter downloadChapter) {
                // When the network is gone, the result is ignored and downloadProgress is kept, so
                // the connectivity receiver can restart this chapter through resumeDownloadIfAny.
                if (!isOnline(getApplicationContext())) // cancel on downloadComplete after network disconnection
                    return;

                // Searches from the index this task was started with and wraps around. A chapter
                // just completed is skipped as downloaded, and one that used up its retries is
                // skipped by canRetryDownload.
                int nextDownloadChapter = downloadProgress.nextDownloadChapter(chapterIndex);
                if (nextDownloadChapter >= 0) {
                    startNextDownload(nextDownloadChapter, false);
                } else {
                    // The first two status flags mirror each other: while downloading they are "n"
                    // and "y", when finished "y" and "n". The last flag is always "n". A chapter
                    // that failed its last attempt leaves the book downloading, so the library
                    // starts it again later.
                    boolean complete = true;
                    // Completion needs every chapter marked downloaded; a single chapter that
                    // failed keeps complete false.
                    for (DownloadChapter chapter : downloadProgress.downloadChapters)
                        complete = complete && chapter.isDownloaded();
                    if (complete)
                        updateBookDownloadStatus(false);

                    // try next from the queue
                    if (downloadQueue.size() > 0) {
                        // A new DownloadProgress rebuilds the chapter list for the polled library,
                        // so its chapters start with no retries used and none marked downloaded.
                        LibraryModel libraryModel = ABDownloadService.this.downloadQueue.poll();
                        downloadProgress = new DownloadProgress(deviceId, libraryModel);
                        startNextDownload(chapterIndex, false);
                    } else {
                        downloadProgress = null;
                        Log.i(TAG, "startNextDownload FINISHED DOWNLOADING.");
                        stopSelf();
                    }
                }
                // Runs after every chapter result, so the cache file holds the active library and
                // the queue as they are after this decision.
                savePendingDownloads();
            }
        });
        downloadTask.start();
    }

    /**
     * Writes the book's status row for the active library; callers must have set downloadProgress
     * first, and the row id passed to the listener is ignored.
     */
    private void updateBookDownloadStatus(boolean downloading) {
        LibraryModel libraryModel = downloadProgress.getDownloadLibrary();
        if (libraryModel != null) {
            new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                @Override
                public void onUserBookStatusChange(long rowId) {

                }
            }).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, downloading ? "n" : "y", downloading ? "y" : "n", "n");
        }
    }

    /**
     * Name of the serialized pending-library file kept in the app cache directory.
     */
    private final String cacheFileName = "pending_downloads";

    @Override
    public void onDestroy() {
        // Unregisters the receiver and cancels the task so that no connectivity event or finished
        // chapter acts on a destroyed service.
        unregisterReceiver(connectivityChangeReceiver);
        clearExistingDownload();
        downloadProgress = null;
        super.onDestroy();
        Log.d(TAG, "onDestroy downloadProgress=" + downloadProgress + ", downloadTask=" + downloadTask);
    }

    /**
     * Saves the active library first, then each queued one that is not null and not already in the
     * list, as one serialized ArrayList. An empty list deletes the file instead, so the next
     * onCreate restores nothing.
     */
    private void savePendingDownloads() {
        ArrayList<LibraryModel> arrayList = new ArrayList<>();
        if (downloadProgress != null)
            arrayList.add(downloadProgress.getDownloadLibrary());
        for (LibraryModel model : downloadQueue) {
            if (!arrayList.contains(model) && model != null)
                arrayList.add(model);
        }

        if (arrayList.size() > 0) {
            try {
                File file = new File(getCacheDir(), cacheFileName);
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(arrayList);
                oos.close();
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            deletePendingDownloads();
        }

        Log.d(TAG, "savePendingDownloads arrayList=" + arrayList.size() + ", downloadQueue=" + downloadQueue.size() + ", " + downloadProgress);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<LibraryModel> retrievePendingDownloads() {
        ArrayList<LibraryModel> pendingDownloads = null;
        try {
            File file = new File(getCacheDir(), cacheFileName);
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                pendingDownloads = (ArrayList<LibraryModel>) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "retrievePendingDownloads arrayList=" + (pendingDownloads != null ? pendingDownloads.size() : 0));
        return pendingDownloads;
    }

    /**
     * Called when nothing is pending, so a stale list is not restored by a later onCreate.
     */
    private void deletePendingDownloads() {
        File file = new File(getCacheDir(), cacheFileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Resumes only on broadcasts where the network is connected.
     */
    private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        private boolean stickyReceive = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline(context)) {
                Log.d(TAG, "onReceive isOnline=true, stickyReceive=" + stickyReceive);
                // A sticky connectivity broadcast is delivered right after registration, so the
                // first call only clears this flag and does not restart a download that onCreate
                // has not started.
                if (!stickyReceive)
                    resumeDownloadIfAny();
            } else {
                Log.d(TAG, "onReceive isOnline=false, stickyReceive=" + stickyReceive);
            }
            if (stickyReceive)
                stickyReceive = false;
        }
    };

    /**
     * Counts as online only when there is an active network and it reports connected; a null
     * context gives false.
     */
    public boolean isOnline(Context context) {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Restarts the current chapter of the active library after a reconnect, without forcing a
     * redownload. Nothing happens while idle or before any chapter has been chosen.
     */
    private void resumeDownloadIfAny() {
        Log.d(TAG, "resumeDownloadIfAny " + downloadProgress);

        if (downloadProgress != null) {
            int chapterIndex = downloadProgress.getDownloadChapter() != null ? downloadProgress.getDownloadChapter().getChapterIndex() : -1;
            LibraryModel libraryModel = downloadProgress.getDownloadLibrary();

            Log.d(TAG, "resumeDownloadIfAny chapterIndex=" + chapterIndex + ", " + libraryModel);

            if (libraryModel != null && chapterIndex >= 0)
                startNextDownload(chapterIndex, false);
        }
    }

    /**
     * Progress event posted on EventBus for the chapter being fetched, with ids taken from the
     * active library and chapter at the time it is built.
     */
    public static class DownloadResult {
        private String libraryId;
        private String libraryBookId;
        private int chapterIndex;
        private String chapterId;
        private String chapter;
        private boolean downloaded;
        private boolean downloading;
        private int progress;


        /**
         * Needs a DownloadProgress with both a library and a current chapter; chapterIndex and
         * progress stay 0 until setProgress is called.
         */
        public DownloadResult(DownloadProgress downloadProgress) {
            this.libraryId = downloadProgress.getDownloadLibrary().id;
            this.libraryBookId = downloadProgress.getDownloadLibrary().book_id;
            DownloadChapter downloadChapter = downloadProgress.getDownloadChapter();
            this.chapterId = downloadChapter.getChapterModel().chapterId;
            this.chapter = downloadChapter.getChapterModel().chapter;
            this.downloaded = downloadChapter.isDownloaded();
        }

        /**
         * Progress -1 signals a failed chapter and 100 a finished one. downloading is true only
         * for 0 to 99, e.g. 45 gives downloading true, while 100 and -1 both give false.
         */
        public DownloadResult setProgress(int chapterIndex, int progress, boolean isDone) {
            this.chapterIndex = chapterIndex;
            this.progress = progress;
            this.downloaded = isDone;
            this.downloading = progress >= 0 && progress < 100;
            return this;
        }

        public String getLibraryId() {
            return libraryId;
        }

        public String getLibraryBookId() {
            return libraryBookId;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public String getChapterId() {
            return chapterId;
        }

        public String getChapter() {
            return chapter;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public boolean isDownloading() {
            return downloading;
        }

        public int getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            return "DownloadResult{" +
                    "libraryId='" + libraryId + '\'' +
                    ", libraryBookId='" + libraryBookId + '\'' +
                    ", chapterIndex=" + chapterIndex +
                    ", chapterId='" + chapterId + '\'' +
                    ", chapter='" + chapter + '\'' +
                    ", downloaded=" + downloaded +
                    ", downloading=" + downloading +
                    ", progress=" + progress +
                    '}';
        }
    }

    /**
     * Chapter bookkeeping for one library: one DownloadChapter per entry of the model's chapter
     * list, with the current chapter chosen by setNextChapterToDownload.
     */
    public static class DownloadProgress {
        private String deviceId;
        private List<DownloadChapter> downloadChapters;
        public LibraryModel downloadLibrary;
        public DownloadChapter downloadChapter;

        /**
         * The DownloadChapter index matches the position in model.chapters; a null or empty
         * chapter list leaves downloadChapters empty.
         */
        public DownloadProgress(String deviceId, LibraryModel model) {
            this.deviceId = deviceId;
            this.downloadLibrary = model;
            this.downloadChapters = new ArrayList<>();
            if (model.chapters != null && model.chapters.size() > 0) {
                for (int index = 0; index < model.chapters.size(); index++) {
                    downloadChapters.add(new DownloadChapter(index, model.chapters.get(index)));
                }
            }
        }

        public LibraryModel getDownloadLibrary() {
            return downloadLibrary;
        }

        public DownloadChapter getDownloadChapter() {
            return downloadChapter;
        }

        private String getDeviceId() {
            return deviceId;
        }

        /**
         * Scans every chapter once, starting at startIndex and wrapping, and returns the first
         * that is not downloaded and still has retries left. E.g. with 4 chapters and startIndex 2
         * it checks 2, 3, 0, 1. An empty list skips the loop and returns -1, which also avoids the
         * modulo by zero.
         */
        private int nextDownloadChapter(int startIndex) { // returns next chapter from that startIndex
            for (int index = startIndex; index < downloadChapters.size() + startIndex; index++) {
                int nextCountIndex = index % downloadChapters.size();
                DownloadChapter nextChapterToDownload = downloadChapters.get(nextCountIndex);
                if (!nextChapterToDownload.isDownloaded() && nextChapterToDownload.canRetryDownload())
                    return nextCountIndex;
            }
            return -1; // searched indexes - no need for more download
        }

        /**
         * The preferred index is only where the search begins; the chapter picked may be a later
         * one, and redownload is set on whichever chapter is picked.
         */
        private void setNextChapterToDownload(int preferredIndex, boolean forceRedownload) {
            int chapterIndex = nextDownloadChapter(preferredIndex);
            // When no chapter qualifies, the previous current chapter is left as it is.
            if (chapterIndex == -1) // nothing to set for download
                return;
            this.downloadChapter = downloadChapters.get(chapterIndex);
            this.downloadChapter.setRedownload(forceRedownload);
            Log.d(TAG, "setNextChapterToDownload preferredIndex=" + preferredIndex + ", redownload=" + forceRedownload);
        }

        @Override
        public String toString() {
            return "DownloadProgress{" +
                    "downloadLibrary=" + downloadLibrary +
                    ", chapterModel=" + downloadChapter +
                    '}';
        }
    }

    /**
     * Download state of one chapter: whether its file is complete, whether a redownload is forced,
     * and how many retries it has used.
     */
    public static class DownloadChapter {
        private ChapterModel chapterModel;
        private int chapterIndex;
        private boolean downloaded;
        private boolean redownload;
        private int retryCount;

        /**
         * Marks the shared ChapterModel as downloading as soon as its library's progress object is
         * built.
         */
        public DownloadChapter(int chapterIndex, ChapterModel chapterModel) {
            this.chapterIndex = chapterIndex;
            this.chapterModel = chapterModel;
            this.chapterModel.isDownloading = true;
            this.downloaded = false;
            this.redownload = false;
            this.retryCount = 0;
        }

        public ChapterModel getChapterModel() {
            return chapterModel;
        }

        private void incrementRetryCount() {
            retryCount++;
        }

        /**
         * Two retries are allowed. With retryCount starting at 0, a chapter gets three attempts:
         * failures raise the count to 1 and then 2, and the third failure is final.
         */
        private boolean canRetryDownload() {
            return retryCount < 2;
        }

        /**
         * Complete only when bytes were read and their count equals the chapter size, e.g. 1048576
         * of 1048576; a size of 0 never counts as complete here.
         */
        private boolean isChapterDownloadedFully(long downloadedSize) {
            return downloadedSize > 0 && downloadedSize == chapterModel.getSize();
        }

        public boolean isRedownload() {
            return redownload;
        }

        public void setRedownload(boolean redownload) {
            this.redownload = redownload;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        /**
         * Keeps the ChapterModel's downloading flag the inverse of downloaded, so the model shows
         * the state without this object.
         */
        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            this.chapterModel.isDownloading = !downloaded;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public int getRetryCount() {
            return retryCount;
        }

        @Override
        public String toString() {
            return "DownloadChapter{" +
                    "chapterModel=" + chapterModel +
                    ", chapterIndex=" + chapterIndex +
                    ", downloaded=" + downloaded +
                    ", redownload=" + redownload +
                    ", retryCount=" + retryCount +
                    '}';
        }
    }

    /**
     * Worker thread that fetches the current chapter of its DownloadProgress, retrying with a
     * growing delay, and reports back through progress events and a listener run on the main
     * looper.
     */
    private static class DownloadTask extends Thread {
        private User user;
        private ContentResolver contentResolver;
        private DownloadProgress downloadProgress;
        private boolean cancelled;
        private DownloadListener listener;
        private int delay = 1500; // retry delay in ms, doubled after each retry

        public DownloadTask(User user, ContentResolver contentResolver, DownloadProgress downloadProgress) {
            this.user = user;
            this.contentResolver = contentResolver;
            this.downloadProgress = downloadProgress;
            this.cancelled = false;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Repeats downloadFile for as long as it asks for a retry and the task is not cancelled.
         * The waits between attempts are 1500 ms, then 3000 ms, and since delay belongs to this
         * task a new task starts again at 1500.
         */
        @Override
        public void run() {
            while (!cancelled && downloadFile()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The log below prints the doubled value, which is the wait before the next retry,
                // not the one just taken.
                delay *= 2;
                Log.d(TAG, "doInBackground RETRYING... after " + delay + " ms");
            }
        }

        /**
         * Returns true only when another attempt should follow. Success, final failure,
         * cancellation and an offline error all return false.
         */
        private boolean downloadFile() {
            InputStream input = null;
            long total = 0;
            OutputStream output = null;
            boolean retry = false;

            LibraryModel libraryModel = downloadProgress.getDownloadLibrary();
            DownloadChapter downloadChapter = downloadProgress.getDownloadChapter();
            // The chapter is marked not downloaded for the length of the attempt, which also sets
            // the model's downloading flag again.
            downloadChapter.setDownloaded(false);
            ChapterModel chapterModel = downloadChapter.getChapterModel();
            String downloadUrl = getDownloadUrl(libraryModel, chapterModel);
            String ean = libraryModel.book.ean;
            String audioFileName = chapterModel.chapter;

            Log.d(TAG, "downloadFile cancelled=" + cancelled + ", retryCount=" + downloadChapter.retryCount + ", ean=" + ean + ", audioFileName=" + audioFileName + ", chapterModel=" + downloadChapter + ", libraryModel=" + libraryModel);

            try {
                File mp3DownloadFile = BookUtil.getMP3DownloadFile(ean, audioFileName);
                File zipDownloadFile = BookUtil.getZipDownloadFile(ean, audioFileName);
                // The MP3 file is checked first; the zip file's length is used only when no MP3
                // exists.
                long existingFileLen = 0;
                if (mp3DownloadFile.exists()) {
                    existingFileLen = mp3DownloadFile.length();
                } else if (zipDownloadFile.exists()) {
                    existingFileLen = zipDownloadFile.length();
                }

                Log.i(TAG, "downloadFile isRedownload=" + downloadChapter.isRedownload() + ", size=" + chapterModel.getSize() + ", existingFileLen=" + existingFileLen);
                // Skip the download when it is not forced and the existing file already has the chapter size
                if (!downloadChapter.isRedownload() && existingFileLen == chapterModel.getSize()) {
                    setDownloadCompletedInDBAndNotify(ean, downloadChapter, libraryModel);
                    return false;
                }

                URL url = new URL(downloadUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                String contentType = connection.getContentType();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(connection.getInputStream());

                // The book's download directory is created if missing, before the output stream
                // for the chapter is opened.
                File downloadFile = BookUtil.getDownloadFile(ean);
                if (!downloadFile.exists())
                    downloadFile.mkdir();

                // Output stream to write file
                output = BookUtil.getDownloadStream(ean, audioFileName, contentType);

                // Chunks are read 4096 bytes at a time; cancellation is checked before each read,
                // so a cancelled task stops within one chunk.
                byte data[] = new byte[4096];
                int progress = -1;
                long time = 0;
                int prevProgress = -1;

                int count;
                while (!cancelled && (count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                    // Percentage of the expected chapter size, e.g. 524288 bytes of 1048576 gives
                    // 50.
                    progress = (int) (total * 100 / chapterModel.getSize());
                    // publishing the progress....
                    if (progress != prevProgress) { // check if only progress has changed
                        // The clock starts at 0, so the first change of percentage is published at
                        // once; later changes wait until a second has passed.
                        if (System.currentTimeMillis() - time >= 1000) { // 1 seconds throttle
                            time = System.currentTimeMillis();
                            prevProgress = progress;
                            notifyDownloadProgress(downloadChapter, progress);
                        }
                    }

                    // Garbage collection is requested on each chunk read while the percentage is a
                    // multiple of 50, such as 0 or 50.
                    if (progress % 50 == 0) {
                        System.gc();
                    }
                }

                // A cancelled attempt reports nothing, since another task has taken over or the
                // service is gone.
                if (!cancelled) {
                    Log.i(TAG, "downloadFile total=" + total + ", canRetryDownload=" + downloadChapter.canRetryDownload());
                    // A short read, e.g. the stream ending early, uses one retry if any remain;
                    // otherwise a -1 progress event and a failed result end this chapter.
                    if (!downloadChapter.isChapterDownloadedFully(total)) {
                        if (downloadChapter.canRetryDownload()) {
                            downloadChapter.incrementRetryCount();
                            retry = true;
                            Log.w(TAG, "downloadFile DOWNLOAD FAILED RETRYING...");
                        } else {
                            notifyDownloadProgress(downloadChapter, -1);
                            Log.e(TAG, "downloadFile DOWNLOAD FAILED AFTER retryCount=" + downloadChapter.getRetryCount());
                            notifyListener(false, downloadChapter);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Online, a failed connection or read (e.g. an error status) is a failed attempt.
                // Offline, the connectivity receiver restarts the chapter once the network returns.
                if (!cancelled && NetworkChangeReceiver.isConnected()) {
                    // Each failed attempt uses one retry; the last one posts -1 progress and a
                    // failed result so the service moves on.
                    retry = downloadChapter.canRetryDownload();
                    if (retry) {
                        downloadChapter.incrementRetryCount();
                    } else {
                        notifyDownloadProgress(downloadChapter, -1);
                        notifyListener(false, downloadChapter);
                    }
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Success is checked after the finally block, so the output is flushed and closed
            // before the chapter is recorded and the file checked.
            if (!cancelled && downloadChapter.isChapterDownloadedFully(total)) {
                Log.i(TAG, "downloadFile DOWNLOAD SUCCESS");
                setDownloadCompletedInDBAndNotify(ean, downloadChapter, libraryModel);
            }
            return retry;
        }

        /**
         * Query parameters come from HTTPRequest for the library, book and chapter, plus the
         * device id and the user's auth token, with an empty string when the token is null.
         */
        private String getDownloadUrl(LibraryModel libraryModel, ChapterModel chapterModel) {
            List<NameValue> list = HTTPRequest.getDownloadQueryParams(libraryModel.id, libraryModel.book_id, chapterModel.chapter);
            list.add(new NameValue("device_id", downloadProgress.getDeviceId()));
            list.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

            return "https://media.example/index.php?" + URLConnector.toGetURLString(list);
        }

        /**
         * Posted from the worker thread; the progress value follows the rules in
         * DownloadResult.setProgress.
         */
        private void notifyDownloadProgress(DownloadChapter downloadChapter, int progress) {
            if (downloadProgress != null) {
                DownloadResult downloadResult = new DownloadResult(downloadProgress)
                        .setProgress(downloadChapter.getChapterIndex(), progress, downloadChapter.isDownloaded());
                EventBus.getDefault().post(downloadResult);
                Log.d(TAG, "notifyDownloadProgress " + downloadResult);
            } else {
                Log.d(TAG, "notifyDownloadProgress progress=" + progress + ", isDownloaded=" + downloadChapter.isDownloaded());
            }
        }

        /**
         * The listener is read inside the posted Runnable, not when posting, so
         * clearExistingDownload can still drop a result that is already queued.
         */
        private void notifyListener(final boolean success, final DownloadChapter downloadChapter) {
            Log.d(TAG, "notifyListener success=" + success + ", chapterModel=" + downloadChapter);
            // The service's queue, progress and task are only changed on the main thread, where
            // clearExistingDownload also clears the listener.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onDownload(success, downloadChapter);
                }
            });
        }

        /**
         * The next chapter or queued library starts after a chapter has been recorded as
         * downloaded and its file exists, or after its last attempt has failed.
         */
        private void setDownloadCompletedInDBAndNotify(String ean, DownloadChapter downloadChapter, LibraryModel libraryModel) {
            ChapterModel chapterModel = downloadChapter.getChapterModel();

            Log.d(TAG, "setDownloadCompletedInDBAndNotify chapterModel=" + chapterModel + ", libraryModel=" + libraryModel);

            // Mark as downloaded only when a download file exists
            File mp3DownloadFile = BookUtil.getMP3DownloadFile(ean, chapterModel.chapter);
            File zipDownloadFile = BookUtil.getZipDownloadFile(ean, chapterModel.chapter);
            if (mp3DownloadFile.exists() || zipDownloadFile.exists()) {
                // Saves the chapter as downloaded ("y") in the user's saved-chapter data before
                // the in-memory flag changes.
                long chapterInsertResult = new ManageUserBookData((ManageUserBookData.ChapterInsertedOrUpdateListener) null).insertOrUpdateSavedChapter(contentResolver, user.id, libraryModel.id, libraryModel.book_id, chapterModel.chapter, "y");

                Log.d(TAG, "setDownloadCompletedInDBAndNotify chapterInsertResult=" + chapterInsertResult);

                // Setting downloaded before notifying lets the listener's nextDownloadChapter skip
                // this chapter and its completeness check count it.
                downloadChapter.setDownloaded(true);

                notifyDownloadProgress(downloadChapter, 100);
                notifyListener(true, downloadChapter);
            }
        }

        /**
         * Implemented by the service in startNextDownload and always called on the main looper
         * through notifyListener.
         */
        private interface DownloadListener {
            void onDownload(boolean success, DownloadChapter downloadChapter);
        }
    }
}
