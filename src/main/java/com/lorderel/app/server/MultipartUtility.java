/*
 * Builds a multipart/form-data request body and streams it straight into an HttpURLConnection. The
 * order of calls matters: the constructor sets the headers and opens the output stream, then any
 * number of addFormField and addFilePart calls write parts, and finish closes the body exactly
 * once. cancel may come from another thread during a file copy. Afterwards the caller reads the
 * reply from the same connection.
 */
package com.lorderel.app.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data POST body over an opened connection. The caller reads the response
 * from the connection itself after finish().
 */
class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final OutputStream outputStream;
    /**
     * volatile because cancel is called from another thread while addFilePart's copy loop reads
     * it.
     */
    private volatile boolean canceled = false;

    MultipartUtility(HttpURLConnection conn) throws IOException {
        // The boundary is taken from the clock, so it changes per request; no part's content may
        // contain it, or the body would split there.
        boundary = "----LordeRel" + System.currentTimeMillis();
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so all headers and the method must already be set
        // above.
        outputStream = conn.getOutputStream();
    }

    void addFormField(String name, String value) throws IOException {
        // Each part is a delimiter line, its headers, a blank line, the value and CRLF; a null
        // value is sent as an empty field.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=UTF-8" + LINE_FEED + LINE_FEED
                + (value != null ? value : "") + LINE_FEED);
    }

    /**
     * Sends the file's bytes; a cancel stops the copy part-way and the body is then ended by
     * finish().
     */
    void addFilePart(String fieldName, File file) throws IOException {
        // Guessed from the file name's extension, for example "cover.jpg" gives image/jpeg; an
        // unknown extension falls back to application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_FEED
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // canceled is checked before each read, so a cancel takes effect within one 8 KB
            // chunk.
            while (!canceled && (len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // The CRLF ends the part's data before the next boundary line.
        write(LINE_FEED);
    }

    /**
     * Writes the closing boundary and closes the request body only; the response is left to the
     * caller.
     */
    void finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the whole body.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.flush();
        outputStream.close();
    }

    void cancel() {
        canceled = true;
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes("UTF-8"));
    }
}
