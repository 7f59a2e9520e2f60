/*
 * Holds one media item's name, MIME type, URI, length, bytes and headers in final fields set once
 * by the constructor.
 */
package app.bridge;

import android.net.Uri;

import java.util.HashMap;

public final class ImmutableMediaInfo {
    public final Uri uri;
    public final long length;
    public final String name;
    public final String mimeType;
    public final byte[] data;
    public final HashMap headers;

    public ImmutableMediaInfo(String name, String mimeType, Uri uri, long length, byte[] data, HashMap headers) {
        this.uri = uri;
        this.length = length;
        this.name = name;
        this.mimeType = mimeType;
        // The array and map are stored as passed, so their contents can still change through other
        // references.
        this.data = data;
        this.headers = headers;
    }
}
