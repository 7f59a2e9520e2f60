/*
 * Acts as a single callable object whose kind, fixed at construction, picks one of seventeen
 * unrelated handlers: kinds 0 to 15, plus a default for any other value. Each handler casts
 * receiver and argument to the types its kind expects, and treats the invoked value as a result,
 * an error or a progress value. A mismatch between kind and constructor arguments surfaces as a
 * ClassCastException at invoke time. Kind 10 returns the value it computes and kind 4 returns
 * null; every other branch returns Unit.
 */
package app.async.dispatch

import android.content.ContentResolver
import android.location.Location
import android.os.Handler
import android.provider.ContactsContract
import android.webkit.JsPromptResult
import delivery.ErrorPostRunnable
import editor.ErrorCallback
import editor.ProgressSink
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import thumbnail.ThumbnailConfig
import timeline.Coroutine

/** Callback whose behaviour is selected by [kind]; each kind forwards a result to a different receiver. */
class ResultCallback(val kind: Int, val receiver: Any?, val argument: Any?) : lf.l_2 {
    override fun invoke(obj: Any?): Any? {
        when (kind) {
            15 -> {
                val owner = receiver as y.c3_2
                val job = argument as wf.p1_2
                // Removes the job from owner.x while holding owner.k, so the removal is serialized
                // with other users of that lock.
                synchronized(owner.k) { owner.x.remove(job) }
            }

            14 -> {
                val list = receiver as List<wf.q_2>
                val owner = argument as y.v1_2
                val throwable = obj as Throwable?
                if (throwable != null) {
                    // A non-null throwable is passed to e0 on every entry; otherwise each entry
                    // gets R(Unit). The whole list is then removed from owner.f under owner.d.
                    list.forEach { it.e0(throwable) }
                } else {
                    list.forEach { it.R(Unit) }
                }
                synchronized(owner.d) { owner.f.removeAll(list) }
            }

            13 -> {
                val handlerContext = receiver as xf.d_2
                val runnable = argument as o3.h_2
                handlerContext.z.removeCallbacks(runnable)
            }

            12 -> {
                val handler = receiver as Handler
                val callback = argument as ErrorCallback
                val throwable = obj as Throwable
                // The cast requires a non-null Throwable, and posting makes the callback run on
                // the handler's thread.
                handler.post(ErrorPostRunnable(callback, throwable, 0))
            }

            11 -> {
                val progressSink = receiver as ProgressSink
                val config = argument as ThumbnailConfig
                val progress = obj as Double
                progressSink.sendProgress(
                    config.thumbnailId,
                    progress
                )
            }

            10 -> {
                val map = receiver as HashMap<*, *>
                val target = argument as o0.f0_2
                val key = obj as i0.z2_2
                val pair = map[key] as u0.d_2?
                if (pair != null) {
                    // A missing key throws IllegalStateException; otherwise the value computed by
                    // q is returned instead of Unit.
                    return key.q(target, pair.a, pair.b)
                } else {
                    throw IllegalStateException("Required value was null.")
                }
            }

            9 -> {
                val owner = receiver as u.h_2
                val task = argument as u.g_2
                owner.b.d(task)
            }

            8 -> {
                val shareHandler = receiver as td.a_2
                val result = argument as MethodChannel.Result
                val throwable = (obj as Result<*>).exceptionOrNull()
                // A successful Result is ignored. On failure, the flag is set and x is cleared
                // before the error is reported as "Share failed".
                if (throwable != null) {
                    val state = shareHandler.y
                    state.y.set(true)
                    state.x = null
                    result.error("Share failed", throwable.message, throwable)
                }
            }

            7 -> {
                val completer = receiver as androidx.concurrent.futures.k_2
                val job = argument as wf.q_2
                val throwable = obj as Throwable?
                if (throwable != null) {
                    // CancellationException goes to b(), other throwables to c(), and success
                    // passes job.E() to a().
                    if (throwable is CancellationException) {
                        completer.b()
                    } else {
                        completer.c(throwable)
                    }
                } else {
                    completer.a(job.E())
                }
            }

            6 -> {
                val deferred = receiver as wf.f0_2
                val continuation = argument as wf.q_2
                val throwable = obj as Throwable?
                if (throwable != null) {
                    // Cancellation is routed to s() separately from other errors, which go to
                    // e0(); success passes deferred.e() to R().
                    if (throwable is CancellationException) {
                        continuation.s(throwable)
                    } else {
                        continuation.e0(throwable)
                    }
                } else {
                    continuation.R(deferred.e())
                }
            }

            5 -> {
                val dispatcher = receiver as ActionDispatcher
                val list = argument as ArrayList<Any?>
                val items = obj as List<Any?>
                // The same list accumulates across calls, so the dispatcher always sees every
                // batch so far; batches [a] then [b] dispatch [a], then [a, b].
                list.addAll(items)
                dispatcher.invoke(list)
            }

            4 -> {
                val jsPromptResult = argument as JsPromptResult
                val result = obj as je.c2_2
                if (result.d) {
                    // When d is set, c must be non-null or the !! throws; otherwise a null string
                    // cancels the prompt instead of confirming it.
                    b6.b_2.o(result.c!!)
                } else {
                    val string = result.b as String?
                    if (string != null) {
                        jsPromptResult.confirm(string)
                    } else {
                        jsPromptResult.cancel()
                    }
                }
                return null
            }

            3 -> {
                val contentResolver = receiver as ContentResolver
                val readOnlyIds = argument as LinkedHashSet<Any?>
                val ids = obj as List<String>
                // Any failure during the query is swallowed by runCatching, and readOnlyIds grows
                // only on success.
                runCatching {
                    val uri = ContactsContract.Data.CONTENT_URI
                    // One "?" placeholder per id keeps the ids as bound arguments; three ids
                    // produce "_id IN (?,?,?) AND is_read_only = 1".
                    contentResolver.query(uri, arrayOf("_id"),
                        "_id IN (${ids.joinToString(",") { "?" }}) AND is_read_only = 1",
                        ids.toTypedArray(), null)
                        ?.use { cursor ->
                            xe.w_2.s(
                                if (cursor.moveToFirst()) {
                                    // Reads "_id" from each row starting at the first; an empty
                                    // cursor gives an empty list, and a null cursor falls through
                                    // to emptyList().
                                    buildList<Any?> {
                                        do { add(u7.c_2.d(cursor, "_id")) } while (cursor.moveToNext())
                                    }
                                } else { emptyList() }
                            )
                        } ?: emptyList()
                }.onSuccess { readOnlyIds.addAll(it) }
            }

            2 -> {
                val firstRef = receiver as kotlin.jvm.internal.t_2
                val secondRef = argument as kotlin.jvm.internal.t_2
                val coroutine = obj as Coroutine
                // Copies the coroutine's two values into the two holders supplied at construction.
                firstRef.x = coroutine.first
                secondRef.x = coroutine.second
            }

            1 -> {
                val cleaner = receiver as TempFileCleaner
                val callback = argument as ErrorCallback
                val throwable = obj as Throwable
                // The cleaner runs before the callback, so any work it does finishes before the
                // caller is notified.
                cleaner.b()
                callback.invoke(throwable)
            }

            0 -> {
                val cleaner = receiver as TempFileCleaner
                val callback = argument as ErrorCallback
                // Same order as kind 1, but forwards a ByteArray result instead of a throwable.
                val bitmap = obj as ByteArray
                cleaner.b()
                callback.invoke(bitmap)
            }

            else -> {
                // Used for every kind not matched above; a null location is reported as
                // success(null).
                val result = receiver as MethodChannel.Result
                val impl = argument as zc.f_2
                val location = obj as Location?
                result.success(if (location != null) impl.f(location) else null)
            }
        }
        return Unit
    }
}
