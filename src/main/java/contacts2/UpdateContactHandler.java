/*
 * Applies an edited contact, sent as a map, to the contacts provider. The map becomes a
 * ContactRecord that must carry an id and metadata listing the properties it was fetched with.
 * Those properties drive a fresh read of the stored contact, a read-only check, and the building
 * of update operations for one raw contact. The operations are applied in batches, and then the
 * new photo is written to that raw contact or, when the edit has no photo, the stored photo is
 * cleared.
 */
package contacts2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import app.analysis.CoroutineUtils;

import contacts.PhotoData;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import logging.Logger2;

import model.ContactMetadata;
import model.ContactRecord;

import ops.RawContactWriter;

import plugin.BaseHandler;

import app.functions.ContactQuery;
import app.functions.RawContactQuery;

import streams.CloseUtils;

import text.StringUtils;

import app.util.AppUtils;

import operations.ContactsWriter;

public final class UpdateContactHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) throws OperationApplicationException,
         RemoteException, IOException {
      ContactRecord contact = CoroutineUtils.contactFromMap(Objects.requireNonNull(call.argument("contact")));
      String contactId = contact.id;
      // Without an id the call ends with an error before the resolver is used.
      if (contactId == null) {
         this.sendError("Contact ID is required for update", "flutter_contacts_error", null, result);
         return;
      }

      ContactMetadata metadata = contact.metadata;
      if (metadata == null) {
         Logger2.reject("Contact must have metadata. Contact must be fetched using getContact() or getAllContacts() before updating.");
         return;
      }

      Set properties = metadata.properties;
      if (properties.isEmpty()) {
         Logger2.reject("Contact metadata contains no properties. Contact must be fetched with at least one property before updating.");
         return;
      }

      ContentResolver contentResolver = context.getContentResolver();
      List rawContactIds = RawContactQuery.rawContactIds(contentResolver, contactId, null);
      // A contact with no raw contacts ends the call with an error before anything is read or
      // written.
      if (rawContactIds.isEmpty()) {
         this.sendError("No raw contacts found for contact: ".concat(contactId), "flutter_contacts_error", null, result);
         return;
      }

      // The stored contact is read with the same property set the edit was fetched with, limited
      // to the raw contact ids just found.
      ContactRecord existing = ContactQuery.queryContact(contentResolver, contactId, properties, null, rawContactIds, false);
      if (existing == null) {
         this.sendError("Contact not found: ".concat(contactId), "flutter_contacts_error", null, result);
         return;
      }

      // The stored and edited records are passed as one pair. Any property this returns blocks the
      // whole update, and at this point no operation has been built or applied.
      Set readOnly = ContactsWriter.readOnlyProperties(contentResolver, CollectionsKt.listOf(new Pair(existing, contact)), properties);
      if (!readOnly.isEmpty()) {
         String message = StringUtils.concat("Contact ", contactId, " has read-only properties that cannot be updated");
         // The error lists the blocked properties under the "properties" key with the code
         // "read_only_contact".
         Map details = Collections.singletonMap("properties", CollectionsKt.toList(readOnly));
         this.sendError(message, "read_only_contact", details, result);
         return;
      }

      // The callback lets the resolution check each raw contact id with
      // RawContactQuery.isReadOnly. The chosen id is the target of both the update operations and
      // the photo write.
      long rawContactId = RawContactQuery.resolveRawContactId(contentResolver, existing, contactId, rawContactIds, rawId -> RawContactQuery.isReadOnly(contentResolver, rawId));
      ArrayList<ContentProviderOperation> operations = RawContactWriter.buildUpdateOperations(contentResolver, existing, contact, properties, rawContactId);
      if (!operations.isEmpty()) {
         // Apply the operations in batches of at most 200
         for (List<ContentProviderOperation> batch : CollectionsKt.chunked(operations, 200)) {
            // Each batch is applied on its own. For example, 450 operations lead to three calls of
            // 200, 200 and 50. If a later batch throws, the earlier batches stay applied and the
            // exception propagates out of handleCall.
            contentResolver.applyBatch("com.android.contacts", new ArrayList<>(batch));
         }
      }

      // Prefer the full-size photo, fall back to the other one
      PhotoData photo = contact.photo;
      byte[] photoBytes;
      // Example: a photo whose fullSize is null but which has a thumbnail yields the thumbnail. A
      // null photo yields null and leads to the clearing branch.
      if (photo == null || (photoBytes = photo.fullSize) == null) {
         photoBytes = photo != null ? photo.thumbnail : null;
      }

      if (photoBytes != null) {
         // The display_photo path under the chosen raw contact's URI is opened in "rw" mode. If
         // the resolver returns null, the write is skipped and the call falls through to the final
         // success.
         AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(Uri.withAppendedPath(
               ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo"), "rw");
         if (descriptor != null) {
            try {
               FileOutputStream stream = descriptor.createOutputStream();
               try {
                  stream.write(photoBytes);
               } catch (Throwable e) {
                  // If the write fails, the stream is closed with the error attached and the error
                  // is rethrown, so the outer catch then closes the descriptor as well.
                  CloseUtils.closeFinally(stream, e);
                  throw e;
               }
               stream.close();
            } catch (Throwable e) {
               CloseUtils.closeFinally(descriptor, e);
               throw e;
            }
            descriptor.close();
            // Returning here keeps the final sendSuccess from answering the same result a second
            // time.
            this.sendSuccess(result, null);
            return;
         }
      } else {
         // No new photo: remove the photo the contact had
         PhotoData existingPhoto = existing.photo;
         // Photos are cleared only when the stored contact had a thumbnail or a full-size image.
         // contactId must parse as a long, or Long.parseLong throws.
         if ((existingPhoto != null ? existingPhoto.thumbnail : null) != null
               || (existingPhoto != null ? existingPhoto.fullSize : null) != null) {
            AppUtils.clearContactPhotos(contentResolver, Long.parseLong(contactId), rawContactIds);
         }
      }

      this.sendSuccess(result, null);
   }

   public UpdateContactHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
