/*
 * Lists contacts. The call's properties, filter map, account and limit are read and passed to
 * ContactQuery.queryContacts, and each returned contact is turned into a map through toMap. The
 * answer is the list of those maps, in the order the query returned the contacts.
 */
package contacts2;

import accounts.AccountRecord;

import android.content.ContentResolver;
import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import model.ContactRecord;

import plugin.BaseHandler;

import app.functions.ContactQuery;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class GetContactsHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) {
      // Without "properties" the fields fall back to an empty set. Non-String entries are dropped, so a
      // list holding only such entries gives an empty propertyNames.
      List properties = call.argument("properties");
      ArrayList propertyNames;
      if (properties != null) {
         propertyNames = new ArrayList<>();
         for (Object property : properties) {
            String name = property instanceof String ? (String)property : null;
            if (name != null) {
               propertyNames.add(name);
            }
         }
      } else {
         propertyNames = null;
      }

      Set fields = propertyNames != null ? CollectionsKt.toSet(propertyNames) : SetsKt.emptySet();
      // The filter map is passed to the query as it is, null included, and its content is not
      // checked here.
      Map filter = call.argument("filter");
      Map account = call.argument("account");
      Object nameValue = account != null ? account.get("name") : null;
      String accountName = nameValue instanceof String ? (String)nameValue : null;
      Object typeValue = account != null ? account.get("type") : null;
      String accountType = typeValue instanceof String ? (String)typeValue : null;
      // Same rule as for a single contact: a non-empty name and type are both required, otherwise
      // no account is used.
      AccountRecord accountRecord = accountName != null && accountName.length() != 0 && accountType != null && accountType.length() != 0
            ? new AccountRecord(accountType, accountName) : null;

      // The limit is null when the argument is absent and is passed along unchanged.
      Integer limit = call.argument("limit");
      ContentResolver contentResolver = context.getContentResolver();
      List<ContactRecord> contacts = ContactQuery.queryContacts(contentResolver, fields, filter, accountRecord, limit);
      // collectionSizeOrDefault sizes the list to the number of contacts, so it never has to grow.
      ArrayList contactMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(contacts, 10));
      for (ContactRecord contact : contacts) {
         contactMaps.add(contact.toMap());
      }

      this.sendSuccess(result, contactMaps);
   }

   public GetContactsHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
