/*
 * Adapts many unrelated callbacks to one single-argument function type. Each instance keeps a
 * target and an integer kind, and invoke switches on kind to cast target and argument to the types
 * that branch needs. Most branches return Unit; kinds 9 and 17 return a Boolean, kind 23 a String,
 * and kinds 5, 10, 20, 25 and 26 return whatever their call or cast yields. Pairing a kind with
 * the wrong target or argument type fails with ClassCastException only when invoke runs.
 */
package app.async.dispatch

import activity.ActivityHolder
import activity.ActivityListener
import android.hardware.camera2.CaptureResult
import b0.j0_2
import b0.x_2
import buffering.EventBuffer
import app.capture.a4_2
import app.capture.x3_2
import app.capture.y3_2
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import completion.CompletionSignal
import completion.CompletionSource
import contacts.ContactEntry
import contacts.ContactsChannel
import control.ControlAction
import events.EventTask
import app.analysis.c0_2
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import media.MediaSource
import o0.d1_2
import o0.l0_2
import org.json.JSONArray
import org.json.JSONObject
import player.PlaybackController
import plugin.PendingResult
import plugin.PermissionReply
import preview.PreviewView
import progress.ProgressMath
import session.SessionManager
import streaming.EventQueue
import tasks.PostedTask
import videoeditor.PluginCallback
import videoeditor.VideoEditorPlugin
import app.util.c3_2
import app.util.d2_2

/**
 * Single-argument callback whose behaviour is chosen by [kind]; [target] is the object the callback acts on.
 */
class ActionDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : (Any?) -> Any? {

    /**
     * Only the signal is kept and source is not stored; kind 12 then completes the signal with
     * null whatever the argument is.
     */
    constructor(signal: CompletionSignal, source: CompletionSource) : this(signal, 12)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(argument: Any?): Any? = when (kind) {
        0 -> {
            (target as ProgressSink).invoke((argument as Float).toDouble())
            Unit
        }
        1 -> {
            (target as ProgressHandler).invoke((argument as Float).toDouble())
            Unit
        }
        2 -> {
            (target as wf.q_2).R(Unit)
            Unit
        }
        3 -> {
            (target as a4_2).b.R(Unit)
            Unit
        }
        4 -> {
            val state = target as x3_2
            state.e.n(y3_2(argument as c0.d_2))
            Unit
        }
        5 -> FlutterCallkitIncomingPlugin.Companion.c(target as CallkitEventCallback, argument as WeakReference<*>)
        6 -> {
            val controller = target as PlaybackController
            // True pauses the active player if there is one; false calls resume.
            if (argument as Boolean) controller.activePlayer?.pause() else controller.resume()
            Unit
        }
        7 -> {
            ((target as EventBuffer).pending as ArrayDeque<Any?>).addLast(argument)
            Unit
        }
        8 -> {
            ((target as EventQueue).items as ArrayDeque<Any?>).addLast(argument)
            Unit
        }
        9 -> {
            // An empty map matches any result, since all over no entries is true; an allowed list
            // of [1, 2] matches when the result holds 2 for that key.
            val expected = target as Map<*, *>
            val metadata = argument as c0.r_2
            // Every key must have one of its allowed values in the capture result.
            expected.entries.all { (key, value) ->
                (value as List<*>).contains(metadata.x[key as CaptureResult.Key<*>])
            }
        }
        10 -> (target as c0_2).m
        11 -> {
            (target as PluginCallback).invoke(ProgressMath.toFraction(argument as Double?) * 0.8 + 0.2)
            Unit
        }
        12 -> {
            (target as CompletionSignal).complete(null)
            Unit
        }
        13 -> {
            val channel = target as ContactsChannel
            val iterable = argument as List<ContactEntry>
            val array = JSONArray()
            for (entry in iterable) {
                val obj = JSONObject()
                obj.put("type", entry.kind.value)
                obj.put("contactId", entry.contactId)
                array.put(obj)
            }
            val data = array.toString()
            // Two contacts give a two-element array and an empty list gives "[]". The string is
            // built before posting, and the PostedTask carrying it runs on the channel's main
            // handler thread.
            channel.mainHandler.post(PostedTask(26, channel, data))
            Unit
        }
        14 -> {
            val holder = target as ActivityHolder
            val listener = argument as ActivityListener
            // The !! throws NullPointerException if the holder has no activity.
            listener.onActivity(holder.activity!!)
            Unit
        }
        15 -> {
            val request = target as PermissionReply
            val iterable = argument as List<*>
            val list = ArrayList<String>()
            for (item in iterable) {
                // Both location permissions map to "location", so it can appear twice; permissions
                // not listed here are dropped.
                if (item as String == "android.permission.ACCESS_FINE_LOCATION") list += "LOCATION".lowercase()
                else if (item == "android.permission.ACCESS_COARSE_LOCATION") list += "LOCATION".lowercase()
                else if (item == "android.permission.CAMERA") list += "CAMERA".lowercase()
                else if (item == "android.permission.WRITE_EXTERNAL_STORAGE") list += "STORAGE".lowercase()
                else if (item == "android.permission.RECORD_AUDIO") list += "RECORD_AUDIO".lowercase()
            }
            val reply = request.reply
            val error = Result.success(list).exceptionOrNull()
            if (error != null) {
                reply.reply(MediaSource.wrapError(error))
            } else {
                // The whole list is sent as the single element of an outer list.
                reply.reply(listOf(list))
            }
            Unit
        }
        16 -> {
            (target as Ref.BooleanRef).element = (argument as List<*>).isEmpty()
            Unit
        }
        17 -> (argument as l0_2).a.equals(target as f1.d_2)
        18 -> {
            (target as MethodChannel.Result).success(argument as String?)
            Unit
        }
        19 -> {
            // A null error calls a(null); a CancellationException calls b(), and any other error
            // calls c(error).
            val completer = target as androidx.concurrent.futures.k_2<Any?>
            val error = argument as Throwable?
            if (error != null) {
                if (error is CancellationException) completer.b() else completer.c(error)
            } else {
                completer.a(null)
            }
            Unit
        }
        20 -> (target as PendingResult).resolve()
        21 -> {
            val plugin = target as VideoEditorPlugin
            val map = argument as Map<*, *>
            plugin.mainHandler.post(EventTask(16, plugin, map))
            Unit
        }
        22 -> {
            val manager = target as SessionManager
            // Only PAUSE_RESUME acts. The toggle runs only when a session exists, has a recorder
            // and has its running flag set.
            if (argument as ControlAction == ControlAction.PAUSE_RESUME) {
                val session = manager.activeSession
                if (session != null && session.recorder != null && session.running.get()) session.togglePause()
            }
            Unit
        }
        // The identity check prints a placeholder for a collection that contains itself, so its
        // string form does not recurse forever.
        23 -> if (argument === (target as AbstractCollection<*>)) "(this Collection)" else argument.toString()
        24 -> {
            (target as d2_2).j = null
            Unit
        }
        25 -> target as f0.c_2
        26 -> {
            val holder = target as c3_2
            val config = argument as b0.s_2
            val graphs: j0_2 = holder.a
            // The check of graphs.d and the c call happen under one lock on graphs.c. The check
            // throws IllegalStateException when d is true, and the call's result is what invoke
            // returns.
            synchronized(graphs.c) {
                check(!graphs.d)
                graphs.c(config, x_2("CameraGraph-" + x_2.b.b()))
            }
        }
        27 -> {
            for (item in target as List<d1_2>) {
                item.b()
            }
            Unit
        }
        else -> {
            val view = target as PreviewView
            view.updateSize()
            view.redraw()
            Unit
        }
    }
}
