/*
 * Implements many unrelated callback interfaces in one class, choosing behaviour from the integer
 * [type] fixed at construction and casting [target] to whatever that behaviour needs. The
 * secondary constructors fix the type for particular argument shapes and discard their other
 * arguments. If the target or listener has the wrong type, a ClassCastException is thrown when the
 * method is called. The Flutter handler wakes the screen briefly on a "wakeDevice" call, while [f]
 * runs SQLite queries and cleanup inside transactions that commit only if every step succeeds.
 */
package app.wake

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import dev.tellme.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback implementation; [type] selects which behaviour runs against [target].
 */
class WakeDeviceHandler(val target: Any?, val type: Int) :
    CallbackToFutureAdapter.Resolver<Any?>, i3.o_2, l4.h_2, ta.b_2, j3.x_2, o0.s1_2, i0.m1_2,
    MethodChannel.MethodCallHandler {

    /**
     * Each constructor maps its argument shape to a fixed type code (28, 12 or 15) or passes one
     * through, and keeps only the value that becomes [target].
     */
    constructor(holder: b6.b_2, source: x5.d2_2) : this(holder, 28)

    constructor(event: o3.a_2, load: d4.w_2, data: a4.h_2, error: IOException, flag: Boolean) :
        this(data, 12)

    constructor(event: o3.a_2, value: Any?, type: Int) : this(value, type)

    constructor(event: o3.a_2, value: Any?, time: Long) : this(value, 15)

    /**
     * Multiplies before dividing so that precision below one second is kept, then passes the
     * scaled value to i3.p0.k with bounds 0 and j - 1. For example, timeUs 2,000,000 with e 44,100
     * gives 88,200.
     */
    override fun a(timeUs: Long): Long {
        val metadata = target as l4.v_2
        return i3.p0.k(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L)
    }

    /**
     * Hands over only the newest image and skips a null result when no image is ready; an
     * IllegalStateException from the reader is swallowed and logged only when e0.k_2.D() returns
     * true.
     */
    override fun b(reader: o0.t1_2) {
        val owner = target as t.q0_2
        try {
            val image = reader.acquireLatestImage()
            if (image != null) {
                owner.c.h(image)
            }
        } catch (e: IllegalStateException) {
            if (e0.k_2.D()) {
                Log.e("CXCP", "Failed to acquire latest image")
            }
        }
    }

    /**
     * Type 22 sends the time and buffer to l4.b_2.f; every other type sends them to l4.b_2.g, in
     * both cases with the same c value from the target.
     */
    override fun c(timeUs: Long, buffer: i3.a0_2) {
        when (type) {
            22 -> l4.b_2.f(timeUs, buffer, (target as s5.e0_2).c)
            else -> l4.b_2.g(timeUs, buffer, (target as s5.e0_2).c)
        }
    }

    /**
     * Holds the wrapper's b lock for both the null check and the call to c, so d cannot change
     * between them; when d is null the warning is logged and c still runs.
     */
    override fun d() {
        val wrapper = target as u0.h_2
        synchronized(wrapper.b) {
            if (wrapper.d == null) {
                e0.k_2.T("ScreenFlashWrapper", "apply: pendingListener is null!")
            }
            wrapper.c()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun f(): Any? {
        // Each branch calls setTransactionSuccessful only after all of its statements finish, so
        // an exception skips it and endTransaction in finally rolls the work back.
        return when (type) {
            18 -> {
                val store = target as sa.o_2
                // The builder and map are filled by the ae.j_2 row callback while the
                // dropped-event rows are read, not here.
                val builder = a3.c_2(13, false)
                builder.y_3 = null
                builder.z = ArrayList<Any?>()
                builder.A = null
                builder.B = ""
                val map = HashMap<Any?, Any?>()
                val database = store.b()
                database.beginTransaction()
                try {
                    val metrics = sa.o_2.m(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        ae.j_2(store, map, builder, 11)
                    ) as oa.a_2
                    database.setTransactionSuccessful()
                    metrics
                } finally {
                    database.endTransaction()
                }
            }
            19 -> {
                val store = target as sa.o_2
                // Events older than the retention window are selected. For example, a clock value
                // of 10,000 and A.d of 3,000 give a cutoff of 7,000, so only rows with
                // timestamp_ms below 7,000 count.
                val cutoff = store.y.a() - store.A.d
                val database = store.b()
                database.beginTransaction()
                try {
                    // The same argument array feeds both the count query and the delete, so inside
                    // one transaction the rows reported as too old are exactly the rows removed.
                    val args = arrayOf(cutoff.toString())
                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Each transport's count of stale events is recorded under
                            // MESSAGE_TOO_OLD before the rows are deleted, so the counts are not
                            // lost.
                            store.j(count.toLong(), oa.c_2.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    // Returns the number of deleted rows as the branch's result.
                    deleted
                } finally {
                    database.endTransaction()
                }
            }
            20 -> {
                val store = (target as ra.h_2).i as sa.o_2
                val database = store.b()
                database.beginTransaction()
                try {
                    // The dropped-event table is cleared and the upload time is stamped in the
                    // same transaction, so either both changes persist or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.y.a()
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }
            else -> {
                val uploader = target as a3.c_2
                val database = (uploader.z as sa.o_2).b()
                database.beginTransaction()
                // Lists each transport context that still has at least one event; DISTINCT stops a
                // context from repeating once per event.
                val contexts = try {
                    val rows = sa.o_2.m(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>()
                        ),
                        o3.d_2(26)
                    ) as List<la.u_2>
                    database.setTransactionSuccessful()
                    rows
                } finally {
                    database.endTransaction()
                }
                // The per-context calls run after the transaction has ended, so they work on the
                // committed list without holding the database transaction open.
                for (row in contexts) {
                    (uploader.A as q.q_2).C(row, 1, false)
                }
                null
            }
        }
    }

    /**
     * The returned string serves as the future's description: a fixed tag for types 0 and 9, and
     * for other types the surface text plus the uptime at which the fetch began.
     */
    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        return when (type) {
            0 -> {
                (target as AtomicReference<Any?>).set(completer)
                "mReleasedFuture"
            }
            9 -> {
                val repository = target as o0.p0
                // The completer is stored while holding repository.a, so readers that take the
                // same lock see it fully set.
                synchronized(repository.a) {
                    repository.e = completer
                    "CameraRepository-deinit"
                }
            }
            else -> {
                val surface = target as o0.y1_2
                // The completer is passed to work queued on the executor from y.x_2.g0(), so it is
                // completed later, not during this call.
                y.x_2.g0().execute(m3.r2_2(27, surface, completer))
                surface.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(listener: Any?) {
        // Each type forwards [target] to one method of the listener; types 15 and the default
        // branch only cast their values and call nothing.
        when (type) {
            2 -> {
                val metadata = target as f3.n0_2
                (listener as f3.y0_2).D(metadata)
            }
            3 -> {
                val attributes = target as f3.f_2
                (listener as f3.y0_2).x(attributes)
            }
            4 -> {
                val group = target as h3.c_2
                (listener as f3.y0_2).m(group)
            }
            5 -> {
                val owner = target as n3.x_2
                (listener as f3.y0_2).D(owner.x.Q)
            }
            6 -> {
                val value = target as f3.p0
                (listener as f3.y0_2).p(value)
            }
            7 -> {
                val items = target as List<Any?>
                (listener as f3.y0_2).s(items)
            }
            11 -> {
                val value = target as f3.u0_2
                (listener as o3.b_2).d(value)
            }
            12 -> {
                val data = target as a4.h_2
                (listener as o3.b_2).h(data)
            }
            13 -> {
                val value = target as f3.n1_2
                (listener as o3.b_2).c(value)
            }
            14 -> {
                val value = target as n3.d_2
                (listener as o3.b_2).i(value)
            }
            15 -> {
                listener as o3.b_2
            }
            else -> {
                target as b6.b_2
                listener as x5.f2_2
            }
        }
    }
}
