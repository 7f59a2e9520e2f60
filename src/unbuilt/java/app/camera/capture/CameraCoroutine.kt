/*
 * Turns camera and thumbnail requests into suspend calls. Thumbnail generation picks a strategy
 * from the config and runs it on the IO dispatcher. It reports the outcome only through the
 * onSuccess or onError lambdas and does not throw. Rebinding disposes the controller's old
 * subscriptions, rebuilds its event streams and starts one recording per video capture, then
 * replies to the reply target.
 */
package app.camera.capture

import android.app.Activity
import androidx.lifecycle.f0_2
import app.async.dispatch.ActionDispatcher
import app.async.dispatch.ResultCallback
import app.codec.CameraController
import app.codec.FrameCallback
import app.codec.PermissionHelper
import app.events.EventStream
import app.media2.MediaTaskHolder
import app.messaging.ErrorWrapper
import app.recording.FileOutputBuilder
import app.video.PreparedRecording
import app.video.VideoRecorder
import camera.factory.ReplyTarget
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import thumbnail.ThumbnailConfig

class CameraCoroutine {
    /**
     * The strategy follows the input: timestamps [0, 1000] run ThumbnailCoroutine, while empty
     * timestamps with maxOutputFrames 8 run MetadataThumbnails for 8 frames. With neither, it
     * succeeds with an empty list and never touches the holder.
     */
    suspend fun generateThumbnails(
        config: ThumbnailConfig,
        holder: MediaTaskHolder,
        reporter: ResultCallback,
        onSuccess: (List<*>) -> Unit,
        onError: (Exception) -> Unit,
    ) {
        val outputFormat = config.outputFormat
        val extension = config.extension
        val inputPath = config.inputPath
        val timestamps = config.timestamps
        try {
            val thumbnails: List<*> = if (timestamps.isNotEmpty()) {
                // ThumbnailCoroutine is itself the suspend block, so withContext runs its whole
                // fallback chain on the IO dispatcher and returns its list.
                withContext(
                    Dispatchers.IO,
                    ThumbnailCoroutine(
                        inputPath,
                        timestamps,
                        holder,
                        config.outputWidth,
                        config.outputHeight,
                        extension,
                        outputFormat,
                        config.jpegQuality,
                        reporter,
                    ),
                )
            } else {
                val maxOutputFrames = config.maxOutputFrames
                if (maxOutputFrames == null) {
                    emptyList<Any?>()
                } else {
                    withContext(
                        Dispatchers.IO,
                        MetadataThumbnails(
                            inputPath,
                            holder,
                            maxOutputFrames,
                            config.outputHeight,
                            config.jpegQuality,
                            outputFormat,
                            extension,
                            config.outputWidth,
                            reporter,
                        ),
                    )
                }
            }
            // Because onSuccess sits inside the try, an exception thrown by onSuccess is also
            // caught and passed to onError.
            onSuccess(thumbnails)
        } catch (cause: Exception) {
            onError(cause)
        }
    }

    /**
     * filePaths is indexed by each video capture's position, so it needs a non-null entry for
     * every capture; targets only sets how many event streams are created.
     */
    suspend fun rebind(
        controller: CameraController,
        filePaths: List<String?>,
        replyTarget: ReplyTarget,
        targets: Map<*, *>,
    ) {
        // Starts false and is a Ref so it can be shared with the ActionDispatcher built below.
        val ignoreAudio = Ref.BooleanRef()
        if (controller.cameraState.enableAudioRecording) {
            if (!controller.cameraPermissions.hasPermission(
                    controller.activity!!,
                    listOf("android.permission.RECORD_AUDIO"),
                )
            ) {
                controller.cameraPermissions.requestPermissions(
                    controller.activity!!,
                    listOf("android.permission.RECORD_AUDIO"),
                    570,
                    ActionDispatcher(ignoreAudio, 16),
                )
            } else {
                ignoreAudio.element = false
            }
        }
        // Disposes the subscriptions from a previous rebind before the list is replaced; on the
        // first call the field is null and nothing is disposed.
        controller.eventDisposables?.forEach { it.dispose() }
        // One event stream per target
        controller.recordingEvents = buildList {
            for (i in 0 until targets.size) {
                add(EventStream())
            }
        }
        controller.cameraState.recordings = ArrayList()
        controller.eventDisposables = ArrayList()
        controller.cameraState.videoCaptures.values.forEachIndexed { index, videoCapture ->
            val listener = FrameCallback(controller, index)
            // The rotation is refreshed before the output is prepared. The change notice is sent
            // only when updateRotation reports a change.
            if (videoCapture.updateRotation(controller.orientationListener!!.currentRotation())) {
                videoCapture.notifyRotationChanged()
            }
            val recordings = controller.cameraState.recordings!!
            val recorder = videoCapture.output() as VideoRecorder
            val activity = controller.activity!!
            val file = File(filePaths[index]!!)
            val pendingRecording = PreparedRecording(activity, recorder, FileOutputBuilder(file).build())
            // Audio is added only when audio recording is enabled and ignoreAudio is still false
            // at this point.
            if (controller.cameraState.enableAudioRecording && !ignoreAudio.element) {
                pendingRecording.enableAudio(false)
            }
            val executor = f0_2.j(controller.activity!!)
            recordings.add(pendingRecording.start(executor, listener))
        }
        val reply = replyTarget.reply
        val error = Result.success(Unit).exceptionOrNull()
        if (error != null) {
            reply.reply(ErrorWrapper.wrapError(error))
        } else {
            // Success is reported as a one-element list holding null.
            reply.reply(listOf(null))
        }
    }

    /**
     * Forwards the given permissions unchanged with request code 550 and wraps callback and
     * results in a ResultCallback.
     */
    suspend fun requestAudioPermission(
        permissionHelper: PermissionHelper,
        activity: Activity,
        permissions: ArrayList<String>,
        callback: ActionDispatcher,
        results: ArrayList<*>,
    ) {
        permissionHelper.requestPermissions(activity, permissions, 550, ResultCallback(5, callback, results))
    }
}
