/*
 * Places downloaded book files under the app's private files folder and moves files left in the
 * older external-storage folder there. The path helpers only build File objects or open a stream
 * under BASE_PATH, and they create no folders. moveFilesToAppArea runs FileMoverAsyncTask. That
 * task shows a progress dialog, counts the old files, copies and deletes each one in turn, then
 * gives moved and total counts to a FileMoverListener on the UI thread.
 */
package com.lorderel.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BookUtil {
	private static final String TAG = BookUtil.class.getSimpleName();
	public static final String OLD_BASE_PATH = Environment.getExternalStorageDirectory() + "/com.lorderel.app";
	/**
	 * This is computed once when the class loads, so ABNApplication must already hold its context
	 * before any BookUtil member is first used.
	 */
	public static final String BASE_PATH = ABNApplication.getContext().getFilesDir().getPath() + "/books";
    public static File getMP3DownloadFile(String foldername, String filename){
        // Folder "42" and name "ch1" give BASE_PATH/42/ch1.mp3, and the parent folder is not
        // created here.
        File file = new File(BASE_PATH+"/" + foldername +"/" + filename+".mp3");

        return file;
    }
    public static File getZipDownloadFile(String foldername, String filename){
        File file = new File(BASE_PATH+"/" + foldername +"/" + filename+".zip");
        return file;
    }
    public static OutputStream getDownloadStream(String foldername, String filename, String fileType) throws FileNotFoundException {
        String ext = ".mp3";
        // Only "application/zip", in any letter case, gets .zip. Every other type, such as
        // "audio/mpeg", gets .mp3, and a null fileType throws NullPointerException. The folder
        // must already exist, or FileOutputStream throws FileNotFoundException.
        if (fileType.equalsIgnoreCase("application/zip")) {
            ext = ".zip";
        }
        return new FileOutputStream(BASE_PATH + "/" + foldername +"/" + filename + ext);
    }

    public static File getDownloadFile(String path) {
        return new File(BASE_PATH + "/" + path);
    }
    public static File getDownloadFile() {
        return new File(BASE_PATH);
    }

    public static void deleteAllFiles(File fileOrDirectory) {
        // Children go first because File.delete removes a directory only when it is empty. Failed
        // deletions are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteAllFiles(child);

        fileOrDirectory.delete();
    }

    public static boolean isFilesMovedToAppArea() {
        File srcFile = new File(OLD_BASE_PATH);
        // This is also true when the old folder never existed, so a fresh install needs no move.
        return !srcFile.exists();
    }

    public static void moveFilesToAppArea(Context context, FileMoverListener listener) {
        new FileMoverAsyncTask(context, listener).execute();
    }

    public interface FileMoverListener {
        void onFileMoved(int movedFiles, int totalFiles);
    }

    private static class FileMoverAsyncTask extends AsyncTask<String, String, Void> {
        private Context context;
        private final File source;
        private final File destination;
        private FileMoverListener listener;
        private ProgressDialog progressDialog;
        private int movedCount = 0;
        private int totalCount = 0;

        public FileMoverAsyncTask(Context context, FileMoverListener listener) {
            this.context = context;
            this.listener = listener;
            this.source = new File(BookUtil.OLD_BASE_PATH);
            this.destination = new File(BookUtil.BASE_PATH);
            this.movedCount = 0;
            this.totalCount = 0;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the copy starts. The dialog cannot be cancelled, so
            // only onPostExecute closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            publishProgress("Optimizing LordeRel...");
            // Counting comes first so that each progress message can name the total.
            countAllFiles(source);
            try {
                moveFiles(source, destination);
                // Reached only when every file was copied. After a failure the old folder keeps
                // the files not yet moved, and movedCount then falls short of totalCount.
                deleteAllFiles(source);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "movedCount=" + movedCount + ", totalCount=" + totalCount);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The listener must not be null. It is called whether or not the move finished.
            listener.onFileMoved(movedCount, totalCount);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread and relies on the dialog created in onPreExecute.
            progressDialog.setMessage(values[0]);
        }

        private void countAllFiles(File fileOrDirectory) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    // Only regular files add to the count, so a tree of two folders with three
                    // files each gives 6.
                    if (child.isFile()) {
                        totalCount++;
                    }
                    countAllFiles(child);
                }
            }
        }

        private void moveFiles(File src, File dest) throws IOException
        {
            if (src.isDirectory())
            {
                // A folder that cannot be made stops the whole walk with an IOException.
                if (!dest.exists() && !dest.mkdirs()) {
                    throw new IOException("Cannot create dir " + dest.getAbsolutePath());
                }

                //Get a listing of all filename in the source dir:
                String files[] = src.list();

                //Create # of files objects used to walk tree, recursive call to moveFiles() method
                for (int i = 0; i < files.length; i++)
                {
                    File srcFile = new File(src, files[i]);
                    File destFile = new File(dest, files[i]);
                    moveFiles(srcFile, destFile);
                }
            }
            else
            {
                // With two files already moved out of 6, this shows "Optimizing track 3 of 6".
                publishProgress("Optimizing track " + (movedCount + 1) + " of " + totalCount);
                File destBaseDir = dest.getParentFile();
                if (null != destBaseDir && !destBaseDir.exists() && !destBaseDir.mkdirs()) {
                    throw new IOException("Cannot create dir " + destBaseDir.getAbsolutePath());
                }
                // Both streams close before src.delete. An IOException during the copy skips the
                // delete and the count, which leaves that source file in place.
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(dest))
                {
                    // Copy file from source to destination
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }
                }
                //noinspection ResultOfMethodCallIgnored
                src.delete();
                movedCount++;
            }
        }
    }
}
