/*
 * Keeps one analytics session in static state and sends it off for upload. initSession builds a
 * new session: its "i" object holds device, app and build details, and its "l" array collects
 * events. logEventWithParams appends to "l", and setSessionField adds keys to "i". flushSessions
 * detaches the session and gives it to a SessionUploader thread. That thread uses loadSessionFile,
 * compress, isNetworkConnected and saveSessionFile to merge the session with a gzipped backlog in
 * the cache directory, then posts or stores it. Between flushSessions and the next initSession,
 * session is null, so any events logged then are dropped.
 */
package mp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import mp.lib.DeviceInfo;
import mp.lib.OperatorInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelUtils
{
    /**
     * Thirty-six symbols, letters then digits, indexed by codeCharAt: 0 gives 'A', 25 gives 'Z',
     * 26 gives '0' and 35 gives '9'.
     */
    private static char[] codeAlphabet;
    /**
     * Cache for getBuildCode. Null means both "not computed yet" and "no code", so a null result
     * is computed again on every call.
     */
    private static String buildCode;
    /**
     * The open session, with an "i" info object and an "l" event array. It is null before
     * initSession, after a JSON failure inside it, and after flushSessions.
     */
    private static JSONObject session;
    /**
     * Set true in the static initializer. initSession, logEventWithParams, setSessionField and
     * flushSessions return at once when it is false.
     */
    private static boolean enabled;
    
    static {
        ChannelUtils.enabled = true;
        ChannelUtils.codeAlphabet = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    }
    
    /**
     * Replaces any open session, so events not yet flushed are discarded.
     */
    public static void initSession(final Context context) {
        if (!ChannelUtils.enabled) {
            return;
        }
        try {
            (ChannelUtils.session = new JSONObject()).put("l", new JSONArray());
            final JSONObject session = ChannelUtils.session;
            final JSONObject jsonObject = new JSONObject();
            // getBuildCode can return null, and JSONObject.put with a null value removes the key,
            // so "src" is then absent rather than null.
            jsonObject.put("src", getBuildCode(context));
            jsonObject.put("v", "9.3");
            final String s = "0";
            // The constant "0" matches one to three digits, so "b" is "0" and "plugin" is stored
            // as an explicit JSON null.
            if (s.matches("[0-9]{1,3}")) {
                jsonObject.put("b", "0");
                jsonObject.put("plugin", JSONObject.NULL);
            }
            else {
                jsonObject.put("b", new String("0".substring(0, -1)));
                if (s.matches("[0-9]{1,3}-c")) {
                    jsonObject.put("plugin", "corona");
                }
                if (s.matches("[0-9]{1,3}-m")) {
                    jsonObject.put("plugin", "marmalade");
                }
                if (s.matches("[0-9]{1,3}-u")) {
                    jsonObject.put("plugin", "unity");
                }
                if (s.matches("[0-9]{1,3}-o")) {
                    jsonObject.put("plugin", "OpenIAB");
                }
            }
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("d", false);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("build_product", Build.PRODUCT);
            jsonObject.put("android", Build.VERSION.RELEASE);
            jsonObject.put("android id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObject.put("package", context.getPackageName());
            final String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // An app not installed through a store has no installer name; JSONObject.NULL keeps
            // the key present with a null value.
            if (installerPackageName == null) {
                jsonObject.put("installer", JSONObject.NULL);
            }
            else {
                jsonObject.put("installer", installerPackageName);
            }
            jsonObject.put("locale", context.getResources().getConfiguration().locale.toString());
            final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            int width;
            int height;
            // Display.getSize exists from API 13 on; older releases read the deprecated width and
            // height getters, both in pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                final Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);
                width = point.x;
                height = point.y;
            }
            else {
                final Display defaultDisplay = windowManager.getDefaultDisplay();
                width = defaultDisplay.getWidth();
                height = defaultDisplay.getHeight();
            }
            jsonObject.put("scw", width);
            jsonObject.put("sch", height);
            final OperatorInfo operator = DeviceInfo.getOperatorInfo(context);
            jsonObject.put("mcc", operator.getMcc());
            jsonObject.put("mnc", operator.getMnc());
            jsonObject.put("sim", DeviceInfo.getSimState(context));
            // Masks the size bits of screenLayout, so LARGE and XLARGE screens count as tablets
            // while SMALL and NORMAL do not.
            jsonObject.put("tablet", (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            // A null or empty number sets "msisdn" false and "phone number" to JSON null;
            // otherwise the number is read a second time for the value.
            final boolean empty = TextUtils.isEmpty(DeviceInfo.getPhoneNumber(context));
            boolean msisdn = false;
            if (!empty) {
                msisdn = true;
            }
            jsonObject.put("msisdn", msisdn);
            Object phoneNumber;
            if (msisdn) {
                phoneNumber = DeviceInfo.getPhoneNumber(context);
            }
            else {
                phoneNumber = JSONObject.NULL;
            }
            jsonObject.put("phone number", phoneNumber);
            jsonObject.put("user id", DeviceInfo.getUserId(context));
            jsonObject.put("network", DeviceInfo.getNetworkType(context));
            jsonObject.put("nfc", hasSystemFeature(context, PackageManager.FEATURE_NFC));
            jsonObject.put("telephony", hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY));
            jsonObject.put("brc", MpUtils.isPaymentBroadcastEnabled(context));
            session.put("i", jsonObject);
        }
        catch (JSONException ex) {
            // A JSON failure anywhere above clears the half-built session, so logging and flushing
            // do nothing until initSession succeeds.
            ChannelUtils.session = null;
        }
    }
    
    public static void logEvent(final String event) {
        logEventWithParams(event, new Hashtable());
    }
    
    /**
     * Appends {"p": params as an object, "ts": now in ms, "e": event} to the "l" array, so events
     * keep their call order. With no open session, or on a JSON error, the event is dropped
     * without notice.
     */
    public static void logEventWithParams(final String event, final Map params) {
        if (!ChannelUtils.enabled) {
            return;
        }
        if (ChannelUtils.session == null) {
            return;
        }
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("p", new JSONObject(params));
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("e", event);
            ChannelUtils.session.getJSONArray("l").put(jsonObject);
        }
        catch (JSONException ex) {
        }
    }
    
    public static void setSessionField(final String key, final Object value) {
        if (!ChannelUtils.enabled) {
            return;
        }
        try {
            // putOpt skips the call when the key or value is null and overwrites an existing key.
            // With no open session the NullPointerException is caught, so the call does nothing.
            ChannelUtils.session.getJSONObject("i").putOpt(key, value);
        }
        catch (JSONException ex) {
        }
        catch (NullPointerException ex2) {}
    }
    
    public static void flushSessions(final Context context) {
        if (!ChannelUtils.enabled) {
            return;
        }
        if (ChannelUtils.session == null) {
            return;
        }
        final File cacheDir = context.getCacheDir();
        final JSONObject session = ChannelUtils.session;
        // The static reference is cleared before the thread starts. The uploader alone then holds
        // the detached session, and later events are dropped until initSession runs again.
        ChannelUtils.session = null;
        new Thread(new SessionUploader(cacheDir, session, context)).start();
    }
    
    /**
     * Overwrites "session-data.file" in dir with data, which SessionUploader passes as the gzipped
     * merged array. An IOException is swallowed, so callers get no sign that nothing was stored.
     */
    static void saveSessionFile(final byte[] data, final File dir) {
        try (final FileOutputStream fileOutputStream = new FileOutputStream(new File(dir, "session-data.file"))) {
            fileOutputStream.write(data);
        }
        catch (IOException ex) {}
    }
    
    /**
     * Gzips the UTF-8 bytes of text. The character count only sets the buffer's initial capacity.
     */
    static byte[] compress(final String text) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(text.length());
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(text.getBytes("UTF8"));
        // Closing the gzip stream writes its trailer into the buffer; reading toByteArray before
        // this would give an incomplete stream.
        gzipOutputStream.close();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return byteArray;
    }
    
    /**
     * Reads the whole file, gunzips it and parses a JSON array. A missing or unreadable file,
     * non-gzip content, invalid JSON or empty text each return a new empty array.
     */
    static JSONArray loadSessionFile(final File file) {
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = fileInputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            final String json = decompress(byteArrayOutputStream.toByteArray());
            if (json.length() > 0) {
                JSONArray jsonArray = new JSONArray(json);
                // Past 100 stored sessions, the oldest one is dropped
                if (jsonArray.length() > 100) {
                    final JSONArray trimmed = new JSONArray();
                    // Copying from index 1 drops only the first entry: 101 stored sessions come
                    // back as 100, while 103 come back as 102.
                    for (int i = 1; i < jsonArray.length(); ++i) {
                        trimmed.put(trimmed.length(), jsonArray.get(i));
                    }
                    jsonArray = trimmed;
                }
                return jsonArray;
            }
        }
        catch (IOException ex) {}
        catch (JSONException ex) {}
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex) {}
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException ex) {}
            }
        }
        return new JSONArray();
    }
    
    /**
     * The channel the app came through: its installer's package name, or null when unknown.
     */
    public static String getChannelId(final Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
    
    public static boolean isNetworkConnected(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, as in airplane mode, gives false, and so does a network that is
        // present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Inverse of compress; reads the gzip stream in 64-byte chunks and decodes the whole as UTF-8.
     */
    private static String decompress(final byte[] buf) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(buf);
        final GZIPInputStream gzipInputStream = new GZIPInputStream(in);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[64];
        while (true) {
            final int read = gzipInputStream.read(chunk);
            if (read == -1) {
                break;
            }
            out.write(chunk, 0, read);
        }
        gzipInputStream.close();
        in.close();
        // Decoding only after all chunks are gathered keeps intact any multi-byte UTF-8 character
        // that spans two 64-byte reads.
        return out.toString("UTF8");
    }
    
    // Derives a three-character code from the timestamp of the APK's manifest entry
    public static String getBuildCode(final Context context) {
        // Only a non-null code is cached, so an APK without a matching timestamp repeats the zip
        // lookup on each call.
        if (ChannelUtils.buildCode == null) {
            try {
                final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                final GregorianCalendar gregorianCalendar = new GregorianCalendar();
                final ZipFile zipFile = new ZipFile(applicationInfo.sourceDir);
                // The entry's stored modification time is read below in the default time zone. A
                // missing entry makes getEntry return null, and the resulting exception lands in
                // the catch.
                final long time = zipFile.getEntry("AndroidManifest.xml").getTime();
                zipFile.close();
                gregorianCalendar.setTime(new Date(time));
                // Any other manifest year or month yields no code.
                if (gregorianCalendar.get(Calendar.YEAR) == 2002 && gregorianCalendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
                    // Uses second/2, day-1 and minute as indices. Second 20, day 3 and minute 5
                    // give 10, 2 and 5, so the code is "KCF"; minutes 36 to 59 map to '_'.
                    ChannelUtils.buildCode = new String(new char[] { codeCharAt(gregorianCalendar.get(Calendar.SECOND) / 2), codeCharAt(gregorianCalendar.get(Calendar.DAY_OF_MONTH) - 1), codeCharAt(gregorianCalendar.get(Calendar.MINUTE)) });
                }
                else {
                    ChannelUtils.buildCode = null;
                }
            }
            catch (Exception ex) {
                // Any failure, such as an unknown package, an unreadable APK or a missing manifest
                // entry, leaves no code.
                ChannelUtils.buildCode = null;
            }
        }
        return ChannelUtils.buildCode;
    }
    
    /**
     * Maps an index into codeAlphabet, returning '_' for anything outside 0 to 35, such as 36 or
     * -1.
     */
    private static char codeCharAt(final int index) {
        if (index < 0 || index >= ChannelUtils.codeAlphabet.length) {
            return '_';
        }
        return ChannelUtils.codeAlphabet[index];
    }
    
    private static boolean hasSystemFeature(final Context context, final String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }
}
