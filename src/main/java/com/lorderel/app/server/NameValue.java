/*
 * A mutable name/value request parameter plus the helper that serializes a list of them.
 * toURLParams produces either a query string or a form body. Names are written as they are, and
 * only values are URL-encoded.
 */
package com.lorderel.app.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * One request parameter. Pairs are held by reference in the parameter lists, so setValue on a
 * pair that is already in a list changes what that list sends. Name and value may be null.
 */
public class NameValue {
    String name;
    String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Unencoded and for display only; a null value shows as "null", unlike toURLParams.
        return name + "=" + value;
    }

    /**
     * Joins the pairs as name=value with "&", each value URL-encoded as UTF-8 and a null value sent
     * as "". With forGet the result starts with "?" (for appending to a URL); without it, it is the
     * bare form body. A null or empty list gives "".
     */
    static String toURLParams(boolean forGet, List<NameValue> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValue param : params) {
                // For [("a","x y"), ("b", null)], forGet true gives "?a=x+y&b=" and false gives
                // "a=x+y&b=". Names are not encoded, so a name with "&" or "=" splits the string.
                sb.append(sb.length() == 0 ? (forGet ? "?" : "") : "&");
                try {
                    sb.append(param.name).append("=")
                            .append(URLEncoder.encode(param.value != null ? param.value : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
