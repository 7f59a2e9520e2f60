/*
 * Holds the kinds of the same one-argument function that cast rows to library types.
 */
package app.functions

import android.content.ContentValues
import b0.x1_2
import app.analysis.z2_2
import je.a3_2
import je.n2_2
import je.u2_2

/** One-argument functions; [kind] selects which one runs. */
internal class FieldValueExtractor(private val kind: Int) : (Any?) -> Any? {

    override fun invoke(row: Any?): Any? {
        return when (kind) {
            // Kind 15 ignores its row apart from the cast and returns a value read from another
            // class.
            15 -> { row as Void?; f1.h_2.b }
            18 -> { row as we.l_2?; null }
            // Kinds 19 to 21 read a member of another class, then return null, just as kind 18
            // does.
            19 -> { row as we.l_2?; n2_2.h; null }
            20 -> { row as we.l_2?; u2_2.c; null }
            21 -> { row as we.l_2?; a3_2.A; null }
            23 -> (row as z2_2).i
            // Any other kind returns the row when it is a wf.v_2, and null otherwise.
            24 -> { row as x1_2?; null }
            else -> (row as af.f_2?) as? wf.v_2
        }
    }
}
