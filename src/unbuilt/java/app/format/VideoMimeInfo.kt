/*
 * Pairs a video MIME type with an optional profile object, with value equality over both fields
 * and a text form that always reports the profile as -1.
 */
package app.format

import o0.i1_2

/**
 * A video [mimeType] together with an optional [compatibleVideoProfile]. The profile itself is
 * always unspecified (-1).
 */
class VideoMimeInfo(
    val mimeType: String,
    /**
     * The video profile paired with [mimeType]; may be null.
     */
    val compatibleVideoProfile: i1_2?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoMimeInfo) return false
        return mimeType == other.mimeType &&
            compatibleVideoProfile == other.compatibleVideoProfile
    }

    /**
     * The fixed -1 term is the same for every instance, so hashes still depend only on the two
     * fields that equals compares, and equal objects keep equal hashes.
     */
    override fun hashCode(): Int {
        var result = mimeType.hashCode()
        result = 31 * result + -1
        result = 31 * result + (compatibleVideoProfile?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VideoMimeInfo(mimeType=" + mimeType + ", profile=-1, compatibleVideoProfile=" +
            compatibleVideoProfile + ")"
    }
}
