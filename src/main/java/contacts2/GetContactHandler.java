/*
 * Fetches one contact by id and answers with it as a map. The handler reads the id, an optional
 * list of property names, an optional account given by name and type, optional raw contact ids and
 * a lookup flag, then passes them all to ContactQuery.queryContact. A found contact is sent
 * through toMap, and a null result answers a "not found" error that carries the id.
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import model.ContactRecord;

import plugin.BaseHandler;

import app.functions.ContactQuery;

import text.StringUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class GetContactHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) {
      // A missing "id" throws NullPointerException here, before any query runs.
      String contactId = Objects.requireNonNull(call.argument("id"));
      // Properties are handled as in GetContactsHandler: an absent list means an empty set, and
      // non-String entries are dropped.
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

      // Duplicate property names collapse into one entry of the set.
      Set fields = propertyNames != null ? CollectionsKt.toSet(propertyNames) : SetsKt.emptySet();
      Map account = call.argument("account");
      Object nameValue = account != null ? account.get("name") : null;
      String accountName = nameValue instanceof String ? (String)nameValue : null;
      Object typeValue = account != null ? account.get("type") : null;
      String accountType = typeValue instanceof String ? (String)typeValue : null;
      // The account applies only when name and type are both non-empty Strings. For example, name
      // "a" with type "" gives null, and so does a missing "account" map.
      AccountRecord accountRecord = accountName != null && accountName.length() != 0 && accountType != null && accountType.length() != 0
            ? new AccountRecord(accountType, accountName) : null;

      List rawIds = call.argument("rawContactIds");
      ArrayList rawContactIds;
      if (rawIds != null) {
         rawContactIds = new ArrayList<>();
         for (Object rawId : rawIds) {
            // Only Long entries are kept and any other entry is dropped. A missing list passes
            // null to the query rather than an empty list.
            Long value = rawId instanceof Long ? (Long)rawId : null;
            if (value != null) {
               rawContactIds.add(value);
            }
         }
      } else {
         rawContactIds = null;
      }

      Boolean lookup = call.argument("lookup");
      // A missing or null "lookup" counts as false.
      boolean useLookup = Boolean.TRUE.equals(lookup);
      ContentResolver contentResolver = context.getContentResolver();
      ContactRecord contact = ContactQuery.queryContact(contentResolver, contactId, fields, accountRecord, rawContactIds, useLookup);
      if (contact != null) {
         this.sendSuccess(result, contact.toMap());
         return;
      }

      this.sendError(StringUtils.concat("Contact with ID ", contactId, " not found"), "flutter_contacts_error", null, result);
   }

   public GetContactHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
