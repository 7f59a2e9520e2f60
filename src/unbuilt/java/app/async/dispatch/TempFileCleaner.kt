/*
 * Holds three untyped references and a kind, and performs one of two unrelated jobs when b() is
 * called. For kind 0, each holder's element must be a Collection<String> at call time, or the cast
 * throws before any file is deleted. The reversed and transition entries are each deleted only if
 * they exist and their name passes the check against the matching prefix. Errors are swallowed per
 * entry, so one bad path does not stop the rest. Any other kind reads values from a session and
 * passes them to the request builder.
 */
package app.async.dispatch

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import app.analysis.CoroutineUtils

/**
 * Kind 0 deletes the temporary transcoded, reversed and transition files;
 * any other kind builds a camera capture request with the session's operating mode.
 */
class TempFileCleaner(val firstList: Any?, val secondList: Any?, val thirdList: Any?, val kind: Int) : lf.a_2 {
    override fun b(): Any? {
        when (kind) {
            0 -> {
                val transcodedRef = firstList as Ref.ObjectRef<Any?>
                val reversedRef = secondList as Ref.ObjectRef<Any?>
                val transitionRef = thirdList as Ref.ObjectRef<Any?>
                // The transcoded list is passed whole, with no per-entry existence or name check
                // here.
                CoroutineUtils.deleteFiles(transcodedRef.element as Collection<String>)
                val dirs = reversedRef.element as Collection<String>
                for (dirPath in dirs) {
                    try {
                        val dir = File(dirPath)
                        if (dir.exists() && uf.p_2.h(dir.name, "reversed_", false)) {
                            // File.delete returns false rather than throwing when it cannot
                            // delete; that result is ignored.
                            dir.delete()
                        }
                    } catch (e: Exception) {
                    }
                }
                val dirs2 = transitionRef.element as Collection<String>
                for (dirPath in dirs2) {
                    try {
                        val dir = File(dirPath)
                        if (dir.exists() && uf.p_2.h(dir.name, "transition_", false)) {
                            dir.delete()
                        }
                    } catch (e: Exception) {
                    }
                }
                return Unit
            }

            else -> {
                val session = firstList as t.i0_2
                val requestBuilder = secondList as y.i
                val config = thirdList as t.d0_2
                val dispatch =
                    if ((session.e.value as o0.t2_2).c()) session.f.value as o0.u2_2 else null
                // A null dispatch or a null h yields mode 0, and every mode is passed through
                // unchanged.
                val operatingMode = when (val mode = dispatch?.h ?: 0) {
                    0, 1 -> mode
                    else -> {
                        if (mode == 0 || mode == 1) {
                            Log.e("CXCP", "Custom operating mode $mode conflicts with standard modes")
                            throw IllegalStateException("kotlin.Unit")
                        }
                        mode
                    }
                }
                // The two trailing maps come from session.c and session.d; the boolean is fixed at
                // false and the fifth argument at null.
                return requestBuilder.a(
                    operatingMode,
                    dispatch,
                    false,
                    config,
                    null,
                    session.c.value as Map<*, *>,
                    session.d.value as Map<*, *>,
                )
            }
        }
    }
}
