package app.util

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.OperationApplicationException
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.RemoteException
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.datastore.preferences.protobuf.ByteString

import app.analysis.CaptureRequestError
import app.analysis.Checks
import app.analysis.ConfigRequest
import app.analysis.Failures
import app.av1.Av1Obu
import app.av1.Av1ObuReader
import app.av1.Av1ParseException
import app.av1.Av1SequenceInfo
import app.camera.SharedSurface
import app.camera.StreamConfig
import app.camera.StreamNode
import app.camera.StreamOwner
import app.camera.SurfaceUnavailableException
import app.capture.EncoderCodec
import app.collect.CompactList
import app.collect.ListFactory
import app.corruption.CorruptionHandler
import app.crop.CropOptions
import app.edit.EditComposition
import app.edit.EditedItem
import app.edit.EffectSet
import app.edit.ItemSequence
import app.encoding.EncoderDescriptor
import app.errors.Errors
import app.frames.FrameExtractRequest
import app.media.ClipRange
import app.media.ClipRangeBuilder
import app.media2.MediaTaskHolder
import app.prefs.PreferencesStoreDelegate
import app.render.OverlapPlan
import app.render.PlatformApi28
import app.sizing.MeasuredSize
import app.sizing.ViewSizeTarget
import app.store.PreferenceStore
import app.text.TextMatching
import app.widget.TooltipApi26
import app.widget.TooltipHandler

import com.google.common.util.concurrent.ListenableFuture

import io.flutter.plugin.common.MethodCall

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID

import kotlin.math.roundToLong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

abstract class AppUtils : androidx.concurrent.futures.l_2 {
    abstract fun getCodecName(): kotlin.String

    @Throws(IOException::class, IllegalAccessException::class)
    abstract fun createEncoder(
        mediaFormat: MediaFormat?,
        encoderName: kotlin.String?
    ): EncoderCodec

    /**
     * Returns false unless a subclass overrides it.
     */
    open fun canHandleFormat(videoEncoderInfo: EncoderDescriptor?): Boolean {
        return false
    }

    abstract fun getMediaFormat(encoderInfo: EncoderDescriptor?): MediaFormat?

    companion object {
        private const val TAG = "AppLocalesStorageHelper"
        // Both the reader and the writer use this name. Renaming it leaves existing records
        // unread.
        private const val LOCALE_RECORD_FILE =
            "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"

        @JvmStatic
        fun extractCodecConfig(encodedBuffer: ByteBuffer): ByteArray {
            var sequenceHeaderBuffer: ByteBuffer? = null
            var csdHeader: ByteBuffer? = null
            val otherNalUnits: ArrayList<ByteBuffer?> = ArrayList()
            // Output layout: a 4-byte header, then the first type-1 unit, then every type-5 unit
            // in stream order, each length-delimited. Units of other types are dropped and later
            // type-1 units are ignored. Type-5 units that come before the sequence header still
            // land after it.
            for (nalUnit in Av1ObuReader.split(encodedBuffer)) {
                nalUnit as Av1Obu
                if (nalUnit.type == 5) {
                    otherNalUnits.add(encodeLengthDelimited(nalUnit))
                } else if (nalUnit.type == 1 && sequenceHeaderBuffer == null) {
                    // The first sequence header is kept and described by a 4-byte header.
                    sequenceHeaderBuffer = encodeLengthDelimited(nalUnit)

                    val header: ByteBuffer = ByteBuffer.allocate(4)
                    csdHeader = header

                    // Marker and version byte.
                    header.put(0x81.toByte())

                    // A header that cannot be parsed is left null and rejected below.
                    var seqInfo: Av1SequenceInfo? = null
                    try {
                        seqInfo = Av1SequenceInfo(nalUnit)
                    } catch (e: Av1ParseException) {
                    }
                    Checks.checkNotNull(seqInfo, "No sequence header available.")

                    // Profile and level.
                    header.put((seqInfo!!.seqProfile shl 5 or seqInfo.seqLevelIdx).toByte())

                    // Tier, bit depth and chroma flags.
                    header.put(
                        ((if (seqInfo.seqTier > 0) 0x80 else 0)
                                or (if (seqInfo.highBitdepth) 0x40 else 0)
                                or (if (seqInfo.twelveBit) 0x20 else 0)
                                or (if (seqInfo.monochrome) 0x10 else 0)
                                or (if (seqInfo.chromaSubsamplingX) 0x08 else 0)
                                or (if (seqInfo.chromaSubsamplingY) 0x04 else 0)
                                or seqInfo.chromaSamplePosition)
                            .toByte()
                    )

                    // Initial presentation delay.
                    header.put(
                        ((if (seqInfo.initialPresentationDelayPresent) 0x10 else 0)
                                or if (seqInfo.initialPresentationDelayPresent) seqInfo.initialPresentationDelayMinus1 and 0x0F else 0)
                            .toByte()
                    )
                    // Rewinds to position 0 so the 4 written bytes are what gets concatenated.
                    header.flip()
                }
            }
            Checks.checkNotNull(sequenceHeaderBuffer, "No sequence header available.")
            val csd = arrayOf(
                csdHeader,
                ByteBuffers.concat(sequenceHeaderBuffer, ByteBuffers.concat(*otherNalUnits.toTypedArray()))
            )
            // csdHeader is assigned in the same branch as sequenceHeaderBuffer, so this passes
            // whenever the check above did.
            Checks.checkNotNull(csdHeader, "csdHeader is null.")
            return ByteBuffers.concat(*csd).array()
        }

        @JvmStatic
        @Throws(SurfaceUnavailableException::class)
        fun runWithRollback(surfaces: List<SharedSurface>) {
            // The do-while below indexes element 0 unconditionally, so an empty list must return
            // first.
            if (surfaces.isEmpty()) {
                return
            }
            var i = 0
            try {
                do {
                    surfaces[i].incrementUseCount()
                    i++
                } while (i < surfaces.size)
            } catch (e: SurfaceUnavailableException) {
                // Only the surfaces before the failing index are decremented. If the third of
                // three fails, indices 1 and 0 are released, then the original exception is
                // rethrown.
                i--
                while (i >= 0) {
                    surfaces[i].decrementUseCount()
                    i--
                }
                throw e
            }
        }

        @JvmStatic
        @Throws(CaptureRequestError::class)
        fun finalizeOutputFile(cameraFile: File, mediaTaskHolder: MediaTaskHolder): Uri? {
            var savedUri: Uri? = null
            try {
                val file = mediaTaskHolder.delegate as File?

                if (file != null) {
                    // A null delegate means there is no destination: the method returns null and
                    // the temp file is discarded.
                    savedUri = overwriteFile(cameraFile, file)
                }
            } catch (e: IOException) {
                // Only IOException is mapped here; a CaptureRequestError from overwriteFile passes
                // through unchanged, and the temp file is still deleted.
                throw CaptureRequestError(
                    1,
                    "Failed to write to OutputStream.",
                    null
                )
            } finally {
                // Runs on every path. After a successful rename the source path no longer exists,
                // so this delete does nothing.
                cameraFile.delete()
            }

            return savedUri
        }

        @JvmStatic
        @Throws(CaptureRequestError::class)
        fun createCameraFile(holder: MediaTaskHolder): File {
            val tempFile: File
            try {
                tempFile = holder.delegate as File?
                    ?: return File.createTempFile("CameraX", ".tmp")

                // Keep the extension of the expected output file.
                val original = tempFile.name
                // "photo.jpg" keeps ".jpg", "a.tar.gz" keeps only ".gz", and a name without a dot
                // gets no extension.
                val dot = original.lastIndexOf('.')
                val extension = if (dot >= 0) original.substring(dot) else ""

                // The temp file sits beside the destination, so the later renameTo stays within
                // one directory. Only a path is built here, whereas createTempFile above creates
                // the file.
                return File(tempFile.parent, "CameraX${UUID.randomUUID().toString()}$extension")
            } catch (e: IOException) {
                throw CaptureRequestError(
                    1,
                    "Failed to create temp file.",
                    e
                )
            }
        }

        @JvmStatic
        @Throws(CaptureRequestError::class)
        fun overwriteFile(source: File, destination: File): Uri {
            // File.renameTo can fail on some platforms when the target exists, so the destination
            // is removed first.
            if (destination.exists()) {
                destination.delete()
            }

            if (source.renameTo(destination)) {
                return Uri.fromFile(destination)
            }

            throw CaptureRequestError(
                1,
                "Failed to overwrite the file: ${destination.absolutePath}", null
            )
        }

        @JvmStatic
        @get:Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        val webViewFactoryHandler: InvocationHandler?
            get() {
                val webViewClass = WebView::class.java

                val platformClassLoader: ClassLoader?
                if (Build.VERSION.SDK_INT >= 28) {
                    platformClassLoader = PlatformApi28.getWebViewClassLoader()
                } else {
                    val factory: Any?
                    try {
                        val getFactory: Method = webViewClass.getDeclaredMethod("getFactory")
                        getFactory.isAccessible = true
                        factory = getFactory.invoke(null)
                    } catch (e: NoSuchMethodException) {
                        Failures.rethrow(e)
                        // Reached only if Failures.rethrow returns normally.
                        return null
                    } catch (e: InvocationTargetException) {
                        Failures.rethrow(e)
                        return null
                    } catch (e: IllegalAccessException) {
                        Failures.rethrow(e)
                        return null
                    }
                    platformClassLoader = factory!!.javaClass.classLoader
                }

                // initialize=false defers the glue class's static initializers until the method is
                // invoked.
                val glueClass: Class<*> = Class.forName(
                    "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                    false,
                    platformClassLoader
                )
                val createProviderMethod: Method = glueClass.getDeclaredMethod("createWebViewProviderFactory")
                return createProviderMethod.invoke(null) as InvocationHandler?
            }

        @JvmStatic
        fun encodeLengthDelimited(nalUnit: Av1Obu): ByteBuffer {
            // Allocate enough bytes including the identifier and size of the written varint.
            val output: ByteBuffer
            // The duplicate has its own position, so copying the payload leaves the source unit's
            // buffer position unchanged.
            val nalFormatData: ByteBuffer = nalUnit.payload.duplicate()
            var dataSize: Int = nalFormatData.remaining()
            // Capacity is one header byte, up to 8 varint bytes and the payload. The varintSize
            // check below keeps the varint within that room, and an Int size never needs more than
            // 5 varint bytes.
            output = ByteBuffer.allocate(nalFormatData.remaining() + 9)
            // The type is shifted left by 3 and bit 1 is set, so type 1 gives 0x0A and type 5
            // gives 0x2A.
            output.put(((nalUnit.type shl 3) or 2).toByte())

            // Write the payload size as a varint; empty payloads are rejected.
            Checks.checkArgument(dataSize > 0)
            var varintSize = 0
            // Counts 7-bit groups: a 300-byte payload needs 2 varint bytes, a 100-byte one needs
            // 1.
            do {
                varintSize++
                dataSize = dataSize shr 7
            } while (dataSize != 0)
            val varint: ByteBuffer = ByteBuffer.allocate(varintSize)
            Checks.checkState(varintSize < 8)
            dataSize = nalFormatData.remaining()
            // Writes the low 7 bits first and sets 0x80 on every byte except the last, so 300 is
            // written as 0xAC 0x02.
            for (i in 0 until varintSize) {
                var value: Int = (dataSize and 0x7F).toByte().toInt()
                dataSize = dataSize shr 7
                if (dataSize != 0) {
                    value = value or 0x80
                }
                varint.put(value.toByte())
            }
            varint.flip()
            output.put(varint)

            // Copy the payload to the output.
            output.put(nalFormatData)
            // The limit ends at the bytes written; capacity can be larger when the varint used
            // fewer than 8 bytes.
            output.flip()
            return output
        }

        @JvmStatic
        fun buildAppendingRequest(
            reference: String,
            optional: String?,
            config: StreamConfig
        ): ConfigRequest {
            val outputConfigIds = mutableListOf(reference)
            optional?.let { outputConfigIds.add(it) }
            return ConfigRequest(outputConfigIds, config)
        }

        @JvmStatic
        fun buildPairRequest(primary: StreamNode, secondary: StreamNode?): ConfigRequest {
            val extra = secondary?.stream?.id
            val config = (primary.owner as StreamOwner).outputConfig
            return buildAppendingRequest(primary.stream.id, extra, config)
        }

        @JvmStatic
        infix fun checkState(condition: kotlin.Boolean) {
            if (condition) return
            Errors.throwArgumentError()
        }

        @JvmStatic
        fun checkStateWithMessage(
            condition: kotlin.Boolean,
            message: kotlin.String
        ) {
            if (condition) return
            Errors.throwIllegalArgument(message)
        }

        @JvmStatic
        fun requireState(condition: kotlin.Boolean, message: kotlin.String) {
            if (condition) return
            Errors.throwIllegalState(message)
        }

        @JvmStatic
        fun checkRoundingExact(condition: kotlin.Boolean) {
            if (condition) return
            throw ArithmeticException("mode was UNNECESSARY, but rounding was necessary")
        }

        @JvmStatic
        fun checkFiniteFloat(tag: kotlin.String, value: kotlin.Float) {
            if (value.isNaN()) {
                Errors.throwIllegalArgument("$tag must not be NaN")
                return
            }
            if (value.isInfinite()) {
                Errors.throwIllegalArgument("$tag must not be infinite")
            }
        }

        @JvmStatic
        fun checkInRange(
            value: kotlin.Int,
            min: kotlin.Int,
            max: kotlin.Int,
            tag: kotlin.String
        ) {
            if (value < min) {
                val message = String.format(
                    Locale.US,
                    "%s is out of range of [%d, %d] (too low)",
                    tag,
                    min,
                    max
                )
                throw IllegalArgumentException(message)
            }
            if (value > max) {
                val message = String.format(
                    Locale.US,
                    "%s is out of range of [%d, %d] (too high)",
                    tag,
                    min,
                    max
                )
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun checkNotNull(value: kotlin.Any?, message: kotlin.String) {
            if (value != null) return
            Failures.throwNullPointer(message)
        }

        @JvmStatic
        fun checkNonNegative(value: kotlin.Long, name: kotlin.String) {
            if (value < 0L) {
                throw IllegalArgumentException("$name ($value) must be >= 0")
            }
        }

        @JvmStatic
        fun stripCmcdQuery(uri: Uri): Uri {
            // getQueryParameter throws UnsupportedOperationException on opaque URIs, so that case
            // is tested first. A URI without a CMCD key comes back as the same instance. A CMCD
            // key with an empty value yields "", not null, so it is still stripped.
            if (!uri.isHierarchical || uri.getQueryParameter("CMCD") == null) {
                return uri
            }
            val strippedUri = uri.buildUpon().clearQuery()
            val queryKeys = uri.queryParameterNames
            // Keys keep first-appearance order with all their values, so a=1&b=2&a=3 becomes
            // a=1&a=3&b=2. The match on CMCD is case-sensitive. clearQuery keeps the scheme, path
            // and fragment.
            for (queryKey in queryKeys) {
                if (queryKey == "CMCD") continue
                val queryValues = uri.getQueryParameters(queryKey)
                for (queryValue in queryValues) {
                    strippedUri.appendQueryParameter(queryKey, queryValue)
                }
            }
            val result = strippedUri.build()
            return result
        }

        @JvmStatic
        fun setTooltipText(view: View, tooltipText: kotlin.CharSequence?) {
            if (Build.VERSION.SDK_INT >= 26) {
                TooltipApi26.setTooltipText(view, tooltipText)
                return
            }
            val pendingHandler = TooltipHandler.pendingHandler
            // A queued tooltip for this view is dropped first so it cannot appear with the old
            // text.
            if (pendingHandler != null && pendingHandler.anchorView === view) {
                TooltipHandler.setPendingHandler(null)
            }
            if (TextUtils.isEmpty(tooltipText)) {
                val activeHandler = TooltipHandler.activeHandler
                if (activeHandler != null && activeHandler.anchorView === view) {
                    activeHandler.hide()
                }
                // Empty text also removes any long-click or hover listener the caller had set on
                // the view.
                view.setOnLongClickListener(null)
                view.isLongClickable = false
                view.setOnHoverListener(null)
            } else {
                TooltipHandler(view, tooltipText)
            }
        }

        @JvmStatic
        fun pairsToBundle(vararg pairs: Pair<String, Any?>): Bundle {
            val bundle = Bundle(pairs.size)
            for ((key, value) in pairs) {
                // Branch order matters: Bundle precedes Parcelable, CharSequence precedes
                // Serializable (String is both), and boxed primitives precede Serializable. A
                // later pair with the same key overwrites an earlier one.
                when (value) {
                    // A null value still creates the key, holding null.
                    null -> bundle.putString(key, null)
                    is kotlin.Boolean -> bundle.putBoolean(key, value)
                    is kotlin.Byte -> bundle.putByte(key, value)
                    is kotlin.Char -> bundle.putChar(key, value)
                    is kotlin.Double -> bundle.putDouble(key, value)
                    is kotlin.Float -> bundle.putFloat(key, value)
                    is kotlin.Int -> bundle.putInt(key, value)
                    is kotlin.Long -> bundle.putLong(key, value)
                    is kotlin.Short -> bundle.putShort(key, value)
                    is Bundle -> bundle.putBundle(key, value)
                    is CharSequence -> bundle.putCharSequence(key, value)
                    is Parcelable -> bundle.putParcelable(key, value)
                    is BooleanArray -> bundle.putBooleanArray(key, value)
                    is ByteArray -> bundle.putByteArray(key, value)
                    is CharArray -> bundle.putCharArray(key, value)
                    is DoubleArray -> bundle.putDoubleArray(key, value)
                    is FloatArray -> bundle.putFloatArray(key, value)
                    is IntArray -> bundle.putIntArray(key, value)
                    is LongArray -> bundle.putLongArray(key, value)
                    is ShortArray -> bundle.putShortArray(key, value)
                    is kotlin.Array<*> -> {
                        // componentType is non-null because value matched Array. The String test
                        // precedes the CharSequence test so String arrays go to putStringArray.
                        val componentType = value::class.java.componentType!!
                        if (Parcelable::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            val typedArray = value as kotlin.Array<Parcelable>
                            bundle.putParcelableArray(key, typedArray)
                        } else if (kotlin.String::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            val typedArray = value as kotlin.Array<kotlin.String>
                            bundle.putStringArray(key, typedArray)
                        } else if (CharSequence::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            val typedArray = value as kotlin.Array<CharSequence>
                            bundle.putCharSequenceArray(key, typedArray)
                        } else if (Serializable::class.java.isAssignableFrom(componentType)) {
                            // The whole array is stored as one Serializable value. An Array<Any>
                            // fails all four tests and throws below.
                            bundle.putSerializable(key, value as Serializable)
                        } else {
                            val componentTypeCanonicalName = componentType.canonicalName
                            throw IllegalArgumentException("Illegal value array type ${componentTypeCanonicalName} for key \"$key\"")
                        }
                    }

                    is Serializable -> bundle.putSerializable(key, value)
                    is IBinder -> bundle.putBinder(key, value)
                    is Size -> bundle.putSize(key, value)
                    is SizeF -> bundle.putSizeF(key, value)
                    else -> {
                        val valueType = value::class.java.canonicalName
                        throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                    }
                }
            }
            return bundle
        }

        @JvmStatic
        fun List<String>.isModelInList(): kotlin.Boolean {
            return any { TextMatching.matches(Build.MODEL.uppercase(), it, false) }
        }

        @JvmStatic
        suspend fun awaitCondition(deferred: Deferred<*>, timeout: kotlin.Long): kotlin.Boolean {
            // join returns on any completion, including failure or cancellation, so true only
            // means the deferred finished within timeout milliseconds. A non-positive timeout
            // gives false at once.
            return withTimeoutOrNull(timeout) { deferred.join() } != null
        }

        @JvmStatic
        fun String?.isNonBlank(): kotlin.Boolean =
            !this.isNullOrBlank()

        @OptIn(ExperimentalCoroutinesApi::class)
        @JvmStatic
        fun <T> createFuture(
            label: kotlin.String,
            deferred: CompletableDeferred<T>
        ): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { completer ->
            deferred.invokeOnCompletion { cause ->
                when (cause) {
                    // A null cause means normal completion, so getCompleted cannot throw here.
                    null -> completer.set(deferred.getCompleted())
                    is CancellationException -> completer.setCancelled()
                    else -> completer.setException(cause)
                }
            }
            // Becomes the future's debug label.
            label
        }

        @OptIn(ExperimentalCoroutinesApi::class)
        @JvmStatic
        fun <T> Deferred<T>.dispatchResult(destination: CompletableDeferred<T>) {
            invokeOnCompletion { cause ->
                if (cause == null) {
                    destination.complete(getCompleted())
                } else {
                    // A CancellationException cause cancels destination. If destination is already
                    // complete, this call has no effect.
                    destination.completeExceptionally(cause)
                }
            }
        }

        @JvmStatic
        fun createPreferencesStore(
            name: kotlin.String,
            corruptionHandler: CorruptionHandler? = null,
            produceMigrations: (Context) -> List<Any?> = { emptyList() },
        ): PreferencesStoreDelegate {
            // SupervisorJob keeps one failed child from cancelling the scope, which lives as long
            // as the delegate.
            val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            return PreferencesStoreDelegate(name, corruptionHandler, produceMigrations, scope)
        }

        @JvmStatic
        suspend fun <T> editPreferences(
            store: PreferenceStore<T>,
            transform: suspend (T) -> Unit
        ): T = store.updateData { current ->
            transform(current)
            current
        }

        @JvmStatic
        fun readAppLocales(context: Context): kotlin.String {
            val fis: FileInputStream
            try {
                fis = context.openFileInput(LOCALE_RECORD_FILE)
            } catch (e: FileNotFoundException) {
                Log.w(
                    TAG,
                    "Reading app Locales : Locales record file not found: " + LOCALE_RECORD_FILE
                )
                // A missing record yields "", the same value storeAppLocales treats as "no
                // locales".
                return ""
            }
            var appLocales = ""
            try {
                val parser = Xml.newPullParser()
                parser.setInput(fis, "UTF-8")
                val outerDepth = parser.depth
                while (true) {
                    val event = parser.next()
                    // Scans every start tag below the starting depth until the first "locales"
                    // tag. Text and nested end tags are skipped. The loop stops at the document
                    // end or at an end tag at the starting depth.
                    if ((event != XmlPullParser.END_DOCUMENT) &&
                        (event != XmlPullParser.END_TAG || (parser.depth > outerDepth))
                    ) {
                        if ((event == XmlPullParser.END_TAG) || (event == XmlPullParser.TEXT)) {
                            continue
                        }
                        val parserName = parser.name
                        if (parserName == "locales") {
                            appLocales = parser.getAttributeValue(null, "application_locales")
                            break
                        }
                    } else {
                        break
                    }
                }
            } catch (e: XmlPullParserException) {
                Log.w(
                    TAG,
                    "Reading app Locales : Unable to parse through file :" + LOCALE_RECORD_FILE
                )
            } catch (e: IOException) {
                Log.w(
                    TAG,
                    "Reading app Locales : Unable to parse through file :" + LOCALE_RECORD_FILE
                )
            } finally {
                try {
                    fis.close()
                } catch (ignored: IOException) {
                }
            }
            if (appLocales.isNotEmpty()) {
                Log.d(
                    TAG,
                    "Reading app Locales : Locales read from file: " + LOCALE_RECORD_FILE
                            + " , appLocales: " + appLocales
                )
                return appLocales
            }
            // An empty or unreadable record is deleted, so the next read does not parse it again.
            context.deleteFile(LOCALE_RECORD_FILE)
            return appLocales
        }

        /**
         * Stores the app locales in the application's internal directory, or deletes the
         * file from the internal directory when the locales are empty.
         */
        @JvmStatic
        fun storeAppLocales(context: Context, appLocales: kotlin.String) {
            // Empty input deletes the record instead of writing an empty attribute, matching
            // readAppLocales, which deletes empty records.
            if (appLocales.isEmpty()) {
                context.deleteFile(LOCALE_RECORD_FILE)
                return
            }
            val fos: FileOutputStream
            try {
                fos = context.openFileOutput(LOCALE_RECORD_FILE, Context.MODE_PRIVATE)
            } catch (e: FileNotFoundException) {
                Log.w(
                    TAG,
                    "Storing App Locales : FileNotFoundException: Cannot open file "
                            + LOCALE_RECORD_FILE + " for writing "
                )
                return
            }
            val serializer = Xml.newSerializer()
            try {
                serializer.setOutput(fos, null)
                serializer.startDocument("UTF-8", true)
                serializer.startTag(null, "locales")
                serializer.attribute(null, "application_locales", appLocales)
                serializer.endTag(null, "locales")
                serializer.endDocument()
                Log.d(
                    TAG, "Storing App Locales : app-locales: "
                            + appLocales + " persisted successfully."
                )
            } catch (e: Exception) {
                Log.w(TAG, "Storing App Locales : Failed to persist app-locales: $appLocales", e)
            } finally {
                try {
                    fos.close()
                } catch (ignored: IOException) {
                }
            }
        }

        @JvmStatic
        fun computeScaledSize(
            inputWidth: Long,
            inputHeight: Long,
            maxUnits: Long,
            ratioX: Float?,
            ratioY: Float?,
        ): OverlapPlan? {
            if (inputWidth <= 0L || inputHeight <= 0L) return null
            val factorX = ratioX?.takeIf { it > 0f }?.toDouble() ?: 1.0
            val factorY = ratioY?.takeIf { it > 0f }?.toDouble() ?: 1.0
            // With a 1920x1080 input, maxUnits 100 and ratios 16 and 9: 1920/16 = 120, 1080/9 =
            // 120, so the scale is 100 and the result is (100, 1600, 900). A null or non-positive
            // ratio counts as 1.
            val scaleFactor = minOf(maxUnits.toDouble(), minOf(inputWidth / factorX, inputHeight / factorY))
            if (scaleFactor <= 0.0) return null
            val scaledUnits = scaleFactor.roundToLong()
            val scaledXOffset = (factorX * scaleFactor).roundToLong()
            val scaledYOffset = (scaleFactor * factorY).roundToLong()
            // Rejects scales that round to 0 and offsets that rounding pushed past the input size.
            // A maxUnits of 0 or less also ends at null.
            if (scaledUnits <= 0L
                || (inputWidth - scaledXOffset) < 0L
                || (inputHeight - scaledYOffset) < 0L
            ) {
                return null
            }
            return OverlapPlan(scaledUnits, scaledXOffset, scaledYOffset)
        }

        @JvmStatic
        fun captureModeToString(flags: kotlin.Int): String =
            mutableListOf<kotlin.String>().apply {
                // Output order is fixed regardless of bit order, so 5 gives
                // "IMAGE_CAPTURE|PREVIEW" and 0 gives "". Other bits are ignored.
                if (flags and 4 != 0) add("IMAGE_CAPTURE")
                if (flags and 1 != 0) add("PREVIEW")
                if (flags and 2 != 0) add("VIDEO_CAPTURE")
            }.joinToString("|")

        @JvmStatic
        fun escapeBytes(input: ByteString): kotlin.String {
            val builder = StringBuilder(input.size())
            for (i in 0 until input.size()) {
                // Bytes are sign-extended, so 0x80..0xFF arrive negative, never fall in 32..126,
                // and take the octal branch.
                when (val value = input.a(i).toInt()) {
                    92 -> builder.append("\\\\")
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    else -> {
                        if (value in 32..126) {
                            builder.append(value.toChar())
                        } else {
                            builder.append('\\')
                            // Always three octal digits from the low 8 bits: 0xC8 gives \310, 0xFF
                            // gives \377 and 0 gives \000.
                            builder.append('0' + (0x3 and (value ushr 6)))
                            builder.append('0' + (0x7 and (value ushr 3)))
                            builder.append('0' + (0x7 and value))
                        }
                    }
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun updateMediaItem(
            timeline: EditComposition,
            start: kotlin.Long,
            end: kotlin.Long,
            duration: kotlin.Long,
            isDynamic: kotlin.Boolean,
            forceMp4: kotlin.Boolean,
        ): EditComposition {
            // Only the first item of the first sequence is used. The rebuilt composition holds
            // just that sequence with that single item, and empty lists throw.
            val audioSet = timeline.sequences[0] as ItemSequence
            val trackGroup = audioSet.items[0] as EditedItem
            val clipping = ClipRangeBuilder()
            // Clip bounds are in milliseconds while durationUs below is in microseconds.
            clipping.setStartMs(start)
            clipping.setEndMs(end)
            clipping.startsAtKeyFrame = isDynamic
            val config = ClipRange(clipping)
            val format = trackGroup.mediaItem
            val original = trackGroup.effects
            val formatBuilder = format.buildUpon()
            formatBuilder.clippingBuilder = config.buildUpon()
            val newFormat = formatBuilder.build()
            val selectedTrack = when (forceMp4) {
                // audioProcessors are kept and the second list is replaced with CompactList.EMPTY.
                true -> EffectSet(original.audioProcessors, CompactList.EMPTY)
                false -> original
            }
            val trackBuilder = trackGroup.buildUpon()
            trackBuilder.mediaItem = newFormat
            // duration must be positive; this is checked only after the clipping range has been
            // built.
            Checks.checkArgument(duration > 0L)
            trackBuilder.durationUs = duration
            trackBuilder.effects = selectedTrack
            val newTrack = EditedItem(trackBuilder)
            val timelineBuilder = timeline.buildUpon()
            timelineBuilder.setSequences(ListFactory.of(audioSet.withItems(ListFactory.of(newTrack))))
            val newTimeline = timelineBuilder.build()
            return newTimeline
        }

        @JvmStatic
        fun MethodCall.getBooleanArgument(name: kotlin.String, defaultValue: kotlin.Boolean): kotlin.Boolean {
            val params = arguments as? Map<*, *> ?: return defaultValue
            // Integers from the channel can arrive as Int or Long, so both count as booleans
            // (non-zero is true). A non-map argument, a missing key or any other type gives
            // defaultValue.
            return when (val value = params[name]) {
                is kotlin.Boolean -> value
                is Int -> value != 0
                is kotlin.Long -> value != 0L
                else -> defaultValue
            }
        }

        @JvmStatic
        fun parseCropOptions(raw: Map<String, Any?>): CropOptions {
            val offset = raw["offset"] as? Map<*, *>
            val size = raw["size"] as? Map<*, *>
            // Missing or wrongly typed entries become null, and any Number is widened to Double.
            // fit falls back to "cover" when it is absent or not a String.
            return CropOptions(
                (offset?.get("dx") as? Number)?.toDouble(),
                (offset?.get("dy") as? Number)?.toDouble(),
                (size?.get("width") as? Number)?.toDouble(),
                (size?.get("height") as? Number)?.toDouble(),
                raw["fit"] as? String ?: "cover"
            )
        }

        @JvmStatic
        fun parseFrameExtractRequest(call: MethodCall): FrameExtractRequest? {
            val id = call.argument<String>("id") ?: run {
                Errors.throwIllegalArgument("id is required")
                return null
            }
            val input = call.argument<String>("inputPath") ?: run {
                Errors.throwIllegalArgument("inputPath is required")
                return null
            }
            // id and inputPath are required. The defaults are "mp4", 50 samples per second and a
            // chunk size of 100. Fractional times are truncated by toLong.
            return FrameExtractRequest(
                id,
                input,
                call.argument<String>("extension") ?: "mp4",
                call.argument<Int>("samplesPerSecond") ?: 50,
                (call.argument<Number>("startTime"))?.toLong(),
                (call.argument<Number>("endTime"))?.toLong(),
                call.argument<Int>("chunkSize") ?: 100
            )
        }

        @JvmStatic
        fun resolveSize(holder: ViewSizeTarget, layoutValue: Int, viewValue: Int, padding: Int, horizontal: Boolean): Int {
            // The layout size minus padding wins: a width of 300 with 20 of padding gives 280.
            // MATCH_PARENT (-1) goes negative and falls through to the view's current size.
            val fromLayout = layoutValue - padding
            if (fromLayout > 0) return fromLayout
            val fromView = viewValue - padding
            if (fromView > 0) return fromView
            // For WRAP_CONTENT the display size is returned without subtracting padding.
            if (layoutValue == ViewGroup.LayoutParams.WRAP_CONTENT) {
                val dm: DisplayMetrics = holder.view.getContext().getResources().getDisplayMetrics()
                return if (horizontal) dm.widthPixels else dm.heightPixels
            }
            // -1 means unresolved; measureViewSize turns it into null.
            return -1
        }

        @JvmStatic
        fun measureViewSize(holder: ViewSizeTarget): MeasuredSize? {
            val view = holder.view
            val lp = view.getLayoutParams()
            // Missing layout params count as -1, which is not WRAP_CONTENT, so no display fallback
            // applies.
            val w = lp?.width ?: -1
            val h = lp?.height ?: -1
            val width = resolveSize(holder, w, view.getWidth(), view.getPaddingLeft() + view.getPaddingRight(), true)
            // Height is not resolved when width already failed.
            if (width <= 0) return null
            val height = resolveSize(holder, h, view.getHeight(), view.getPaddingTop() + view.getPaddingBottom(), false)
            if (height <= 0) return null
            return MeasuredSize(width, height)
        }

        @JvmStatic
        fun getIconResId(icon: Any): Int {
            if (Build.VERSION.SDK_INT >= 28) {
                return PlatformApi28.getIconResId(icon)
            }
            // Below API 28 the public method is found by reflection on the icon's class. A
            // reflection failure is logged and the sentinel below is returned, while other
            // exceptions such as a failed cast propagate.
            try {
                val getResId = icon.javaClass.getMethod("getResId")
                return getResId.invoke(icon) as Int
            } catch (e: IllegalAccessException) {
                Log.e("IconCompat", "Unable to get icon resource", e)
            } catch (e: InvocationTargetException) {
                Log.e("IconCompat", "Unable to get icon resource", e)
            } catch (e: NoSuchMethodException) {
                Log.e("IconCompat", "Unable to get icon resource", e)
            }
            return 0
        }

        @JvmStatic
        fun getIconResPackage(icon: Any): String? {
            if (Build.VERSION.SDK_INT >= 28) {
                return PlatformApi28.getIconResPackage(icon)
            }
            try {
                val getResPackage = icon.javaClass.getMethod("getResPackage")
                return getResPackage.invoke(icon) as String?
            } catch (e: IllegalAccessException) {
                Log.e("IconCompat", "Unable to get icon package", e)
            } catch (e: InvocationTargetException) {
                Log.e("IconCompat", "Unable to get icon package", e)
            } catch (e: NoSuchMethodException) {
                Log.e("IconCompat", "Unable to get icon package", e)
            }
            return null
        }

        @JvmStatic
        fun getIconType(icon: Any): Int {
            if (Build.VERSION.SDK_INT >= 28) {
                return PlatformApi28.getIconType(icon)
            }
            try {
                val getType = icon.javaClass.getMethod("getType")
                return getType.invoke(icon) as Int
            } catch (e: IllegalAccessException) {
                Log.e("IconCompat", "Unable to get icon type $icon", e)
            } catch (e: InvocationTargetException) {
                Log.e("IconCompat", "Unable to get icon type $icon", e)
            } catch (e: NoSuchMethodException) {
                Log.e("IconCompat", "Unable to get icon type $icon", e)
            }
            return -1
        }

        @JvmStatic
        fun getIconUri(icon: Any): Uri? {
            if (Build.VERSION.SDK_INT >= 28) {
                return PlatformApi28.getIconUri(icon)
            }
            try {
                val getUri = icon.javaClass.getMethod("getUri")
                return getUri.invoke(icon) as Uri?
            } catch (e: IllegalAccessException) {
                Log.e("IconCompat", "Unable to get icon uri", e)
            } catch (e: InvocationTargetException) {
                Log.e("IconCompat", "Unable to get icon uri", e)
            } catch (e: NoSuchMethodException) {
                Log.e("IconCompat", "Unable to get icon uri", e)
            }
            return null
        }

        @JvmStatic
        fun operatingModeToString(mode: Int): String = "OperatingMode(mode=$mode)"
    }

}
