/*
 * Uploads sessions in the background, started by ChannelUtils.flushSessions. It appends the
 * detached session to the backlog read from "session-data.file" and gzips the whole array. When
 * offline it stores that array; when online it POSTs it as gzipped JSON. A 200 reply deletes the
 * backlog file; anything else overwrites it with the merged array, so the next upload resends
 * every stored session.
 */
package mp;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionUploader implements Runnable
{
    private Context appContext;
    private File sessionDir;
    private JSONObject sessionData;
    
    SessionUploader(final File sessionDir, final JSONObject sessionData, final Context appContext) {
        this.sessionDir = sessionDir;
        this.sessionData = sessionData;
        this.appContext = appContext;
    }
    
    @Override
    public final void run() {
        // Whether a backlog existed is checked once, here, and later decides whether a successful
        // upload must delete the file.
        final boolean exists = new File(this.sessionDir, "session-data.file").exists();
        final byte[] gzipped;
        try {
            JSONArray sessions;
            if (exists) {
                sessions = ChannelUtils.loadSessionFile(new File(this.sessionDir, "session-data.file"));
            }
            else {
                sessions = new JSONArray();
            }
            // Appending at the end keeps sessions oldest first; with two stored sessions, this one
            // becomes index 2.
            sessions.put(sessions.length(), this.sessionData);
            gzipped = ChannelUtils.compress(sessions.toString());
        }
        catch (JSONException | IOException ex) {
            return;
        }
        if (!ChannelUtils.isNetworkConnected(this.appContext)) {
            ChannelUtils.saveSessionFile(gzipped, this.sessionDir);
            return;
        }
        final BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setStaleCheckingEnabled(basicHttpParams, false);
        HttpConnectionParams.setSocketBufferSize(basicHttpParams, 8192);
        // Connecting may take up to 10 seconds, and each read waits up to 5 seconds for data.
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 5000);
        HttpClientParams.setRedirecting(basicHttpParams, true);
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient(basicHttpParams);
        final Uri.Builder builder = Uri.parse("https://analytics.example/").buildUpon();
        builder.appendPath("api");
        builder.appendPath("v1");
        builder.appendPath("in-app");
        builder.appendPath("android.json");
        final String url = builder.build().toString();
        final HttpPost httpPost = new HttpPost(url);
        // The headers tell the server the body is JSON compressed with gzip, matching what
        // compress produced.
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Content-Encoding", "gzip");
        httpPost.setEntity(new ByteArrayEntity(gzipped));
        try {
            final int statusCode = defaultHttpClient.execute(httpPost).getStatusLine().getStatusCode();
            // Any reply other than 200 stores the merged backlog, as a network failure does.
            if (statusCode == 200 && exists) {
                // After a 200 the merged backlog has been sent, so the file is removed; with no
                // earlier file, nothing is written at all.
                new File(this.sessionDir, "session-data.file").delete();
            }
            else if (statusCode != 200) {
                ChannelUtils.saveSessionFile(gzipped, this.sessionDir);
            }
        }
        catch (IOException ex) {
            // Timeouts and connection errors surface as IOException, so they store the backlog
            // too.
            ChannelUtils.saveSessionFile(gzipped, this.sessionDir);
        }
        finally {
            // Closes the client's connection, whose reply body is not read.
            defaultHttpClient.getConnectionManager().shutdown();
        }
    }
}
