/*
 * Accepts file-scheme Uris whose first path segment exists and is not android_asset, and resolves
 * them to a File built from the Uri path.
 */
package uri

import android.content.ContentResolver
import android.net.Uri
import java.io.File

class FileUriFetcher : UriFetcher {

    override fun canHandle(data: Any): Boolean {

        data as Uri

        return data.scheme == ContentResolver.SCHEME_FILE
                && data.pathSegments.firstOrNull().let { it != null && it != "android_asset" }
    }

    override fun resolve(data: Any): Any? {

        data as Uri

        // A wrong scheme or a null path is reported through invalidUri and yields null.
        return if (data.scheme == ContentResolver.SCHEME_FILE) {
            data.path?.let(::File) ?: run {
                data.invalidUri("Uri path is null: ")
                null
            }
        } else {
            data.invalidUri("Uri lacks 'file' scheme: ")
            null
        }
    }
}
