/*
 * Mutable media description whose reference fields all start null and whose length starts at 0.
 */
package app.bridge;

import android.net.Uri;

import java.util.HashMap;

public final class MediaInfo {
    public Uri uri = null;
    public long length;
    public String name = null;
    public String mimeType = null;
    public byte[] data = null;
    public HashMap headers = null;
}
