/*
 * Converts between a book's cover URL and a content URI that carries it. getCoverArtUri builds the
 * URI from the book's ean through HTTPRequest.getJacketUrl and the given FileNameGenerator.
 * getFileUrl reads the URL back out, so ABNDataProvider can find the cached cover from the URI
 * alone.
 */
package com.lorderel.app.util;

import android.content.Context;
import android.net.Uri;

import com.lorderel.app.localdata.ABNDataProvider;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.server.HTTPRequest;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Maps a book's cover to a content URI of ABNDataProvider, which other apps (the car host) can
 * open, and back to the cover URL that the image loader caches. The URI is
 * content://&lt;provider&gt;/cover/&lt;cache file name&gt;.jpg?url=&lt;cover URL&gt;.
 */
public class FileProviderMapper {
    private static final String URL_PARAM = "url";

    public static Uri getCoverArtUri(Context context, FileNameGenerator fileNameGenerator, LibraryModel libraryModel) {
        // Every cover URI is derived from the book's ean alone.
        String url = HTTPRequest.getJacketUrl(libraryModel.book.ean);
        return new Uri.Builder()
                .scheme("content")
                .authority(ABNDataProvider.PROVIDER_NAME)
                .appendPath("cover")
                .appendPath(fileNameGenerator.generate(url) + ".jpg")
                .appendQueryParameter(URL_PARAM, url)
                .build();
    }

    /**
     * The cover URL held by a URI from getCoverArtUri, or null for any other URI.
     */
    public static String getFileUrl(Uri uri) {
        return uri.getQueryParameter(URL_PARAM);
    }
}
