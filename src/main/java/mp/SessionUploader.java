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

/**
 * Background job that merges one finished session into the stored backlog and posts the whole
 * backlog, gzipped, in a single request.
 */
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
        // Recorded so the file is deleted after a successful upload only if it existed beforehand.
        final boolean exists = new File(this.sessionDir, "session-data.file").exists();
        final byte[] byteArray;
        try {
            JSONArray loadSessionFile;
            if (exists) {
                loadSessionFile = ChannelUtils.loadSessionFile(new File(this.sessionDir, "session-data.file"));
            }
            else {
                loadSessionFile = new JSONArray();
            }
            // Appended at the end, so the backlog stays oldest first, matching the trim in
            // loadSessionFile.
            loadSessionFile.put(loadSessionFile.length(), this.sessionData);
            byteArray = ChannelUtils.compress(loadSessionFile.toString());
        }
        catch (JSONException | IOException ex) {
            // A JSON or compression failure drops this session and leaves the stored file
            // untouched.
            return;
        }
        // When offline, the merged backlog replaces the file for a later flush.
        if (!ChannelUtils.isNetworkConnected(this.appContext)) {
            ChannelUtils.saveSessionFile(byteArray, this.sessionDir);
            return;
        }
        final BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(basicHttpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setStaleCheckingEnabled(basicHttpParams, false);
        HttpConnectionParams.setSocketBufferSize(basicHttpParams, 8192);
        // Timeouts are in milliseconds: 10 s to connect and 5 s for socket reads.
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 5000);
        HttpClientParams.setRedirecting(basicHttpParams, true);
        final DefaultHttpClient defaultHttpClient = new DefaultHttpClient(basicHttpParams);
        final Uri.Builder buildUpon = Uri.parse("https://analytics.example/").buildUpon();
        buildUpon.appendPath("api");
        buildUpon.appendPath("v1");
        buildUpon.appendPath("in-app");
        buildUpon.appendPath("android.json");
        final String string2 = buildUpon.build().toString();
        final HttpPost httpPost = new HttpPost(string2);
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Content-Encoding", "gzip");
        httpPost.setEntity(new ByteArrayEntity(byteArray));
        try {
            final int statusCode = defaultHttpClient.execute(httpPost).getStatusLine().getStatusCode();
            // Any reply other than 200 stores the merged backlog, as a network failure does.
            if (statusCode == 200 && exists) {
                new File(this.sessionDir, "session-data.file").delete();
            }
            else if (statusCode != 200) {
                ChannelUtils.saveSessionFile(byteArray, this.sessionDir);
            }
        }
        catch (IOException ex) {
            // A network failure stores the merged backlog, including this session, for the next
            // attempt.
            ChannelUtils.saveSessionFile(byteArray, this.sessionDir);
        }
        finally {
            // Closes the client's connection, whose reply body is not read.
            defaultHttpClient.getConnectionManager().shutdown();
        }
    }
}
