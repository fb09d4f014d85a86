/*
 * Bitmap utilities. applyFastBlur scales the source into a mutable ARGB_8888 copy, then runs
 * boxBlur twice over the pixel array. The first pass goes along rows into a second buffer, and the
 * second goes along columns back into the first buffer. Both passes share one running-sum routine
 * that walks either direction through its step arguments.
 */
package com.lorderel.app.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

    /**
     * Returns a blurred copy of source, scaled by scale (e.g. 0.75) and box-blurred with the given
     * radius in pixels, once across and once down. A null source gives null; a radius below 1
     * only scales.
     */
    public static Bitmap applyFastBlur(Bitmap source, float scale, int radius) {
        if (source == null)
            return null;
        // Math.max keeps each side at least 1 px, which createScaledBitmap needs; for example 0.75
        // of 400x300 gives 300x225.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1)
            return bitmap;

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        // Horizontal pass: each row has width pixels 1 apart, and the rows start width apart.
        boxBlur(pixels, blurred, width, height, radius, 1, width);
        // Vertical pass reading the first result: each column has height pixels width apart, and
        // the columns start 1 apart.
        boxBlur(blurred, pixels, height, width, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with its radius neighbours on both sides along one direction, using a
     * running sum; edges repeat the border pixel. step moves along a line, lineStep to the next
     * line.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        // For example, radius 2 averages a window of 5 pixels.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Seeds the sum for the line's first pixel. Out-of-range indices clamp to the border,
            // so with radius 2 pixel 0 sums p0, p0, p0, p1, p2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha positive even when its top bit is set, where >> would
                // sign-extend it.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates; every average stays within 0..255, so the shifted
                // channels do not overlap.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window by one: it adds the pixel entering on the right and drops the
                // one leaving on the left, ready for pixel i + 1.
                int add = in[start + clamp(i + radius + 1, length) * step];
                int remove = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                b += (add & 0xff) - (remove & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
