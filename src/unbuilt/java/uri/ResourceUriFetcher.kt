package uri

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import support.Errors

// Type 0 handles resource ids; any other type handles android.resource URIs.
class ResourceUriFetcher(
    val context: Context,
    val type: Int
) : UriFetcher {

    override fun canHandle(data: Any): Boolean {

        return when (type) {

            0 -> {

                val resId = (data as Number).toInt()

                try {
                    // A missing id throws NotFoundException, which means this fetcher cannot
                    // handle it.
                    context.resources.getResourceEntryName(resId) != null
                } catch (_: Resources.NotFoundException) {
                    false
                }
            }

            else -> {

                data as Uri

                data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE
                        && !data.authority.isNullOrBlank()
                        && data.pathSegments.count() == 2
            }
        }
    }

    override fun resolve(data: Any): Any? {

        return when (type) {

            0 -> {

                val resId = (data as Number).toInt()

                Uri.parse(
                    "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId"
                )
            }

            else -> {

                data as Uri

                val authority = data.authority ?: ""

                // An unknown package makes this call throw NameNotFoundException, which is not
                // caught here.
                val packageResources = context.packageManager.getResourcesForApplication(authority)

                val packagePathSegment = data.pathSegments[0]

                val id = packageResources.getIdentifier(
                    data.pathSegments[1],
                    packagePathSegment,
                    authority
                )

                // getIdentifier returns 0 when no such resource exists, so 0 goes to Errors.fail
                // and null.
                if (id != 0) {
                    Uri.parse(
                        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://$authority/$id"
                    )
                } else {
                    Errors.fail("Invalid android.resource URI: $data")
                    null
                }
            }
        }
    }
}
