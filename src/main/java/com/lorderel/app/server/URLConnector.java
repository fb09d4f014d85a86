/*
 * Runs HTTPS requests off the main thread and passes the response text, or a JSON error object, to
 * a listener. A caller builds a connector from a fragment, activity or context, plus an optional
 * loader, and then calls executeAsync. That creates an inner AsyncTask which shows the loader,
 * opens the connection, sends URL-encoded or multipart form data and reads the body line by line.
 * On completion it hides the loader and calls the listener. A failed attempt marks its task so
 * onPostExecute can start a clone through retry, and the attempt count lives on the outer object.
 * cancelRequest only flags the current task, which then reports onCancel.
 */
package com.lorderel.app.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorderel.app.BaseActivity;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.NetworkChangeReceiver;
import com.lorderel.app.widget.Utils;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLConnector {
    public static final String OFFLINE_MSG = "You are offline!";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_MULTIPART_POST = "MULTIPART-POST";
    private final String TAG = "URLConnector";
    /**
     * Both maxRetryCount and execCount start from this value. While maxRetryCount stays 1, retry
     * never starts another attempt; only the fourth constructor can set a larger count.
     */
    private final int MAX_RETRY = 1;
    private final int TIMEOUT = 15 * 1000;//in milliseconds

    private int connTimeout = TIMEOUT;
    private int maxRetryCount = MAX_RETRY;
    /**
     * Number of attempts made for the current request, counting from 1. retry and onPostExecute
     * compare it with maxRetryCount.
     */
    private int execCount = MAX_RETRY;
    /**
     * Holds the latest task. Each retry replaces it, so cancelRequest reaches the attempt that is
     * running now.
     */
    private URLTask urlTask;
    private Fragment fragment;
    private Activity activity;
    private Dialog dialog = null;
    private Context context;
    private View loaderView;

    /**
     * The context comes from the fragment, so a fragment that is not attached yet gives a null
     * context. The loader is then never shown or hidden.
     */
    public URLConnector(Fragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.dialog = dialog;
        maxRetryCount = 1;
        connTimeout = TIMEOUT;
    }

    public URLConnector(Activity activity, Dialog dialog) {
        this.activity = activity;
        // The application context is stored. The activity itself is kept only so the loader code
        // can skip finished activities.
        this.context = activity.getApplicationContext();
        this.dialog = dialog;
        maxRetryCount = 1;
        connTimeout = TIMEOUT;
    }

    public URLConnector(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        maxRetryCount = 1;
        connTimeout = TIMEOUT;
    }

    /**
     * No loader is set here, so one appears only after setLoader. maxRetryCount counts total
     * attempts: 3 means the first try plus up to two retries.
     */
    public URLConnector(Context context, int maxRetryCount, int connTimeout) {
        this.context = context;
        this.maxRetryCount = maxRetryCount;
        this.connTimeout = connTimeout;
    }

    /**
     * Joins name=value pairs with "&", URL-encoding only the values as UTF-8. A null or empty list
     * gives "". For example, [("q","a b"),("p","1")] gives "q=a+b&p=1".
     */
    public static String toGetURLString(List<NameValue> nameValues) {
        StringBuilder sb = new StringBuilder();
        if (nameValues != null && nameValues.size() > 0) {
            for (int i = 0; i < nameValues.size(); i++) {
                NameValue nameValue = nameValues.get(i);
                try {
                    if (i != 0)
                        sb.append("&");
                    sb.append(nameValue.getName()).append("=")
                            .append(URLEncoder.encode(nameValue.getValue(), "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * When a view is set, the loader code uses it and ignores any dialog.
     */
    public void setLoader(View view) {
        this.loaderView = view;
    }

    public void setLoader(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Before any request there is no task yet, so a placeholder task with an empty URL is made
     * just to reach its loader logic. executeAsync later replaces it.
     */
    public void displayLoader(boolean runInBackground, boolean display) {
        if (urlTask == null) {
            urlTask = new URLTask(HTTPRequest.RequestCode.REQ_CODE_DOWNLOAD, METHOD_POST, "", runInBackground, null, null);
        }
        urlTask.displayLoader(runInBackground, display);
    }

    /**
     * This only flags the task. Work in progress stops at the next cancel check in doInBackground,
     * or when the multipart upload is cancelled.
     */
    public void cancelRequest() {
        if (urlTask != null) {
            urlTask.cancel();
        }
    }

    /**
     * Called only from onPostExecute after a failed attempt. It starts a clone of the failed task
     * and stores it as the current task.
     */
    private void retry() {
        if (execCount < maxRetryCount) {
            execCount++;
            urlTask = urlTask.cloneURLTask();
            Utils.executeParallel(urlTask);
        }
    }

    public void executeAsync(HTTPRequest.RequestCode requestCode, String url, String method, boolean runInBackground,
                             List<NameValue> nameValues, URLListener completionListener) {
        // Resetting the count gives each new request the full number of attempts.
        execCount = 1;
        urlTask = new URLTask(requestCode, url, method, runInBackground, nameValues, completionListener);
        Utils.executeParallel(urlTask);
    }


    private class URLTask extends AsyncTask<String, String, String> {
        HTTPRequest.RequestCode requestCode;
        String url = null;
        String method = null;
        boolean runInBg = false;
        List<NameValue> nameValues = null;
        URLListener listener = null;
        MultipartUtility multipartConn = null;
        String oriUrl;
        private boolean canceled = false;
        private boolean exception = false;

        /**
         * Any method other than the two POST forms gets its parameters added to the URL; the POST
         * forms send them in the body.
         */
        public URLTask(HTTPRequest.RequestCode requestCode, String url, String method, boolean runInBg,
                       List<NameValue> nameValues, URLListener listener) {
            this.requestCode = requestCode;
            this.oriUrl = url;
            if (METHOD_POST.equalsIgnoreCase(method) || METHOD_MULTIPART_POST.equalsIgnoreCase(method)) {
                this.url = url;
            } else {
                this.url = url + NameValue.toURLParams(true, nameValues);
            }
            this.method = method;
            this.runInBg = runInBg;
            this.nameValues = nameValues;
            this.listener = listener;
            canceled = false;
            exception = false;
        }

        /**
         * The clone is built from oriUrl rather than url, so GET parameters are not appended a
         * second time.
         */
        public URLTask cloneURLTask() {
            return new URLTask(this.requestCode, this.oriUrl, this.method, this.runInBg, this.nameValues, this.listener);
        }

        /**
         * The flag is checked in the multipart write loop, after sending and in the read loop.
         * multipartConn.cancel also stops an upload already under way.
         */
        public void cancel() {
            canceled = true;
            if (multipartConn != null)
                multipartConn.cancel();
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Request url=" + url + ", method=" + method + ", runInBg=" + runInBg
                    + ", nameValues=" + nameValues + ", listener=" + listener);
            displayLoader(runInBg, true);
        }

        @Override
        protected String doInBackground(String... params) {
            exception = false;
            String output = null;
            // The offline result leaves exception false, so it goes straight to the listener and
            // is never retried.
            if (!NetworkChangeReceiver.isConnected()) {
                return getJSONError(OFFLINE_MSG);
            }
            try {
                // The cast needs an https URL. An http URL throws ClassCastException, which the
                // outer catch reports as offline.
                HttpsURLConnection httpConn = (HttpsURLConnection) new URL(url).openConnection();
                //For Android <5.1
                bypassTrustManager(httpConn);

                httpConn.setConnectTimeout(connTimeout);
                httpConn.setReadTimeout(connTimeout);

                // POST writes the form parameters as the body. Other non-multipart methods send
                // nothing and go straight to reading the response.
                if (METHOD_POST.equalsIgnoreCase(method)) {
                    httpConn.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(httpConn.getOutputStream());
                    out.write(NameValue.toURLParams(false, nameValues));
                    out.flush();
                } else if (METHOD_MULTIPART_POST.equalsIgnoreCase(method)) {
                    multipartConn = new MultipartUtility(httpConn);
                    for (NameValue nameValue : nameValues) {
                        if (canceled) break;
                        // A value whose name ends in "_pic" and is longer than five characters is
                        // treated as a file path and uploaded as a file part. Every other entry is
                        // sent as a text field.
                        if (nameValue.name.endsWith("_pic") && nameValue.value != null && nameValue.value.length() > 5) {
                            multipartConn.addFilePart(nameValue.name, new File(nameValue.value));
                        } else {
                            multipartConn.addFormField(nameValue.name, nameValue.value);
                        }
                    }
                    multipartConn.finish();
                }

                // A cancelled request returns without setting exception, so it is never retried;
                // the "-1" progress makes onProgressUpdate call onCancel. The connection is closed.
                if (canceled) {
                    httpConn.disconnect();
                    publishProgress("-1");
                    return getJSONError("Operation cancelled!");
                }

                int contentLength = httpConn.getContentLength();
                // HttpURLConnection throws IOException here for error statuses such as 404. The
                // outer catch then reports that as offline and the attempt may be retried.
                InputStream streamRes = httpConn.getInputStream();
                if (null == streamRes) {
                    exception = true;
                    output = getJSONError("Unexpected response received!");
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(streamRes));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    int prevPer = -1;
                    int percentage = 0;
                    try {
                        while ((line = reader.readLine()) != null) {
                            if (canceled) {
                                publishProgress("-1");
                                return getJSONError("Operation cancelled!");
                            }
                            // readLine drops line endings, so each line gets "\n" back.
                            sb.append(line + "\n");
                            // a negative length means unknown, which must not be reported as a cancel
                            if (contentLength > 0) {
                                // For example, 50 characters read of a 200-byte response gives 25. The
                                // newline added after a last line that had none can pass the length,
                                // which must not be reported as a cancel either.
                                percentage = Math.min((sb.length() * 100) / contentLength, 100);
                                if (prevPer != percentage) {
                                    publishProgress(Integer.toString(percentage));
                                    prevPer = percentage;
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        exception = true;
                        // A read failure marks the attempt as failed so it can be retried, and
                        // clears the receiving-data flag.
                        NetworkChangeReceiver.setReceivingData(false);
                        return getJSONError(OFFLINE_MSG);
                    } finally {
                        try {
                            streamRes.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    output = sb.toString();
                    NetworkChangeReceiver.setReceivingData(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exception = true;
                NetworkChangeReceiver.setReceivingData(false);
                return getJSONError(OFFLINE_MSG);
            }
            return output;
        }

        @Override
        protected void onPostExecute(String result) {
            // The loader is hidden before the listener runs, for successes and failures alike.
            displayLoader(this.runInBg, false);
            if (listener != null) {
                // A failure reaches the listener only on the last attempt. With maxRetryCount 3,
                // the first two failures call retry silently and the third delivers the error. A
                // cancelled task also lands here with exception false, so onResponse gets the
                // cancel error after onCancel.
                if (!exception) {
                    listener.onResponse(this.requestCode, result);
                } else if (exception && execCount >= maxRetryCount) {
                    listener.onResponse(this.requestCode, result);
                }
            }
            logFullResponse(result);
            // The retry starts after the listener and the log, and only while attempts remain.
            if (exception)
                retry();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // a value outside 0..100 signals a cancelled request
            if (listener != null && values != null && values.length > 0) {
                // parseInt gives 0 for text that is not a number. Only the "-1" from the cancel
                // paths triggers onCancel; percentages are not passed on.
                int percentage = parseInt(values[0]);
                if (percentage < 0 || percentage > 100) {
                    listener.onCancel(true);
                }
            }
        }

        /**
         * Returns {"err":[...]}, the same shape for offline, cancelled and unexpected results, so
         * listeners can tell errors apart by the "err" key.
         */
        private String getJSONError(String... msgs) {
            JSONObject jObj = new JSONObject();
            JSONArray jArr = new JSONArray();
            try {
                if (msgs != null) {
                    for (String msg : msgs)
                        jArr.put(msg);
                }
                jObj.put("err", jArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObj.toString();
        }

        /**
         * Returns 0 on failure, which onProgressUpdate treats as ordinary progress.
         */
        private int parseInt(String out) {
            try {
                return Integer.parseInt(out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }


        /**
         * Logs in 4000-character pieces so long responses are not cut off. For example, 9000
         * characters give three pieces: 0–4000, 4000–8000 and 8000–9000.
         */
        public void logFullResponse(String response) {
            if (response != null && response.length() > 4000) {
                int chunkCount = (int) Math.ceil(response.length() / 4000.0);
                for (int i = 1; i <= chunkCount; i++) {
                    int max = 4000 * i;
                    if (i != chunkCount) {
                        Log.i(TAG, "Response= " + response.substring((i - 1) * 4000, max));
                    } else {
                        Log.i(TAG, "Response= " + response.substring((i - 1) * 4000, response.length()));
                    }
                }
            } else {
                Log.i(TAG, "Response= " + response);
            }
        }

        public void displayLoader(boolean runInBg, boolean display) {
            // Background requests, or a missing context, never touch the loader. A finished
            // BaseFragment or BaseActivity is skipped so a view or dialog is not used after its
            // screen has closed.
            if (!runInBg && context != null) {
                if (fragment != null && fragment instanceof BaseFragment && ((BaseFragment) fragment).isFinished()) {
                    return;
                }
                if (activity != null && activity instanceof BaseActivity && ((BaseActivity) activity).isFinished()) {
                    return;
                }
                if (loaderView != null) {
                    loaderView.setVisibility(display ? View.VISIBLE : View.GONE);
                } else if (dialog != null) {
                    // The dialog is shown only if it is not already showing, but it is dismissed
                    // on any hide call.
                    if (display && !dialog.isShowing()) {
                        dialog.show();
                    } else if (!display) {
                        dialog.dismiss();
                    }
                }
            }
        }

        private void bypassTrustManager(HttpsURLConnection httpConn) {
            // Only below API 22 is the connection's existing socket factory wrapped in
            // MySSLSocketFactory. If wrapping fails, the exception is printed and the connection
            // keeps its current factory.
            if (Build.VERSION.SDK_INT < 22) {
                try {
                    httpConn.setSSLSocketFactory(new MySSLSocketFactory(httpConn.getSSLSocketFactory()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onResponse receives either the body or an error JSON. onCancel(true) is called when a
     * cancelled task publishes its "-1" progress.
     */
    public interface URLListener {
        void onResponse(HTTPRequest.RequestCode code, String result);

        void onCancel(boolean success);
    }


    /**
     * Installs the security provider through Google Play services when needed. It then creates and
     * initialises a TLSv1.3 context on Android 10 and later, or TLSv1.2 before that. The context
     * is local and is not stored, and any exception is printed and swallowed.
     */
    public static void enableTLS(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
            SSLContext sslContext;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                sslContext = SSLContext.getInstance("TLSv1.3");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } else {
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
