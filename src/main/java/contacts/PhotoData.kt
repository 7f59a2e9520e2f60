package contacts

/** A contact's photo: the thumbnail stored on its photo row and the full-size display photo. */
class PhotoData(
    @JvmField val thumbnail: ByteArray?,
    @JvmField val fullSize: ByteArray?,
)
