package contacts2;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import plugin.BaseHandler;

import app.functions.FieldValueExtractor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import text.StringUtils;

public final class DeleteContactsHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) {
      // getClass() throws NullPointerException when "ids" is absent. Entries that are not Strings
      // are skipped.
      Object idsArgument = call.argument("ids");
      idsArgument.getClass();
      Iterable ids = (Iterable)idsArgument;
      ArrayList contactIds = new ArrayList<>();
      Iterator iterator = ids.iterator();

      while(iterator.hasNext()) {
         Object next = iterator.next();
         String id = next instanceof String ? (String)next : null;
         if (id != null) {
            contactIds.add(id);
         }
      }

      // When there is nothing usable to delete, success is reported without touching the provider.
      if (contactIds.isEmpty()) {
         this.sendSuccess(result, null);
         return;
      }

      ContentResolver contentResolver = context.getContentResolver();
      try {
         if (!contactIds.isEmpty()) {
            // Delete in chunks of at most 900 ids
            ArrayList chunks = new ArrayList<>(CollectionsKt.chunked(contactIds, 900));
            int size = chunks.size();
            for (int index = 0; index < size; index++) {
               Collection chunk = (List)chunks.get(index);
               // The chunk is passed as selection arguments, and their count must match the
               // placeholders in selection. 900 stays under SQLite's default limit of 999 bound
               // parameters. For example, 2000 ids are deleted as 900, 900 and 200.
               String selection = "contact_id IN (" + CollectionsKt.joinToString(chunk, ",", "", "", -1, "...", (Function1) new FieldValueExtractor(28)) + ")";
               contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, selection,
                     (String[])chunk.toArray(new String[0]));
            }
         }
         this.sendSuccess(result, null);
      } catch (Exception e) {
         this.sendError(StringUtils.concat("Failed to delete contacts: ", e.getMessage()), "flutter_contacts_error", null, result);
      }
   }

   public DeleteContactsHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
