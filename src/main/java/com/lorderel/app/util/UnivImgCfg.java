/*
 * Shares one set of image-loader display options for cover images.
 */
package com.lorderel.app.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Image loader display options shared by every cover image. Covers are cached on disk too,
 * because ABNDataProvider serves them to other apps from the disk cache.
 */
public class UnivImgCfg {
    /**
     * RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha; EXIF orientation is applied
     * when decoding.
     */
    private static final DisplayImageOptions FULL_IMG_DP = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Returns the same immutable options object on every call.
     */
    public static DisplayImageOptions getFullImgDp() {
        return FULL_IMG_DP;
    }
}
