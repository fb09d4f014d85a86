/*
 * Provides small file-system helpers. deleteRecursive is static and passes straight to
 * BookUtil.deleteAllFiles. copy is an instance method that streams one file into another in 8 KB
 * chunks.
 */
package com.lorderel.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility {

    /**
     * Deletes a file or a whole folder tree; a missing path is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        BookUtil.deleteAllFiles(fileOrDirectory);
    }

    /**
     * Copies source over destination, creating destination's folder if needed. The source stays.
     */
    public void copy(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        // exists is checked first because mkdirs also returns false for a folder that is already
        // there.
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create dir " + parent.getAbsolutePath());
        InputStream in = new FileInputStream(source);
        try {
            // An existing destination is truncated and overwritten. Opening it inside the outer
            // try means the source is still closed if this open fails.
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
