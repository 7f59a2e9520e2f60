/*
 * Deletes one contact by id: the "id" argument is appended to the Contacts content URI, the
 * content resolver deletes that URI, and the call answers success with null. A missing "id" makes
 * Objects.requireNonNull throw.
 */
package contacts2;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;
import java.util.concurrent.ExecutorService;

import plugin.BaseHandler;

public final class DeleteContactHandler extends BaseHandler {
   @Override
   public final void handleCall(MethodCall call, MethodChannel.Result result) {
      String contactId = Objects.requireNonNull(call.argument("id"));
      // The returned row count is ignored, so an id that matches no contact still answers success.
      context.getContentResolver().delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId), null, null);
      this.sendSuccess(result, null);
   }

   public DeleteContactHandler(Context context, ExecutorService service) {
      super(context, service);
   }
}
