/*
 * Builds actions from their saved bundles and computes the string hash used for request signatures
 * and stored payments.
 */
package mp.lib;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mp.lib.model.Action;
import mp.lib.model.HttpRequest;
import mp.lib.model.Service2;

public final class ActionFactory {
    /**
     * Rebuilds an action from the bundle its toBundle wrote. HttpRequest is the only kind of
     * action, so every bundle becomes one. A null bundle gives null.
     */
    public static Action createAction(Context context, Service2 service, Bundle b) {
        return b == null ? null : new HttpRequest(context, b);
    }

    /**
     * Request signature: the MD5 digest of the UTF-8 bytes, as 32 lowercase hex digits.
     */
    public static String hash(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // The input is encoded as UTF-8 first, so the same text hashes the same way on every
            // device.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" and not as
                // "ffffffff". %02x pads small values, so 10 prints as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is treated as an unchecked error
            // rather than made the caller's problem.
            throw new IllegalStateException(e);
        }
    }
}
