/*
 * Deletes a batch of contacts by removing their raw contacts. The String entries of the "ids"
 * argument are collected and split into groups, and each group is deleted with a contact_id IN
 * selection. An empty id list answers success at once, and any exception during the deletes
 * answers an error instead.
 */
package contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import plugin.BaseHandler;

import app.functions.FieldValueExtractor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import text.StringUtils;

public final class DeleteContactsHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) {
      // A missing "ids" throws NullPointerException. Entries that are not Strings are skipped.
      Iterable ids = Objects.requireNonNull(call.argument("ids"));
      ArrayList<String> contactIds = new ArrayList<>();

      for (Object next : ids) {
         String id = next instanceof String ? (String)next : null;
         if (id != null) {
            contactIds.add(id);
         }
      }

      // This also covers a list whose entries were all non-Strings: it answers success without
      // using the resolver.
      if (contactIds.isEmpty()) {
         this.sendSuccess(result, null);
         return;
      }

      ContentResolver contentResolver = context.getContentResolver();
      try {
         if (!contactIds.isEmpty()) {
            // Delete in chunks of at most 900 ids
            for (List<String> chunk : CollectionsKt.chunked(contactIds, 900)) {
               // The chunk's ids are also passed as selection arguments next to the clause, and
               // joinToString with limit -1 joins every element. For example, 2000 ids lead to
               // three deletes with groups of 900, 900 and 200.
               String selection = "contact_id IN (" + CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", (Function1) new FieldValueExtractor(28)) + ")";
               contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, selection,
                     chunk.toArray(new String[0]));
            }
         }
         this.sendSuccess(result, null);
      } catch (Exception e) {
         // Groups deleted before the failure stay deleted, and the message is the fixed prefix
         // followed by the exception's message.
         this.sendError(StringUtils.concat("Failed to delete contacts: ", e.getMessage()), "flutter_contacts_error", null, result);
      }
   }

   public DeleteContactsHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
