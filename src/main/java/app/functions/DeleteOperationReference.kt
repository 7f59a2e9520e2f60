/*
 * Turns a Website row into a delete operation, built by ContactOperations from the row's id and
 * the "website" tag.
 */
package app.functions

import app.util.ContactOperations
import contacts.Website

/** Function reference to `Website.toDeleteOperation()`. */
class DeleteOperationReference : (Any?) -> Any? {
    /**
     * Any row that is not a Website fails the cast and throws.
     */
    override fun invoke(row: Any?): Any? =
        ContactOperations.buildOperation(
            ContactOperations.newDeleteBuilder((row as Website).id, "website"),
        )

    companion object {
        val DELETE_OPERATION = DeleteOperationReference()
    }
}
