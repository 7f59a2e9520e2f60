/*
 * BaseHandler gives every contacts handler one threading pattern. onMethodCall moves the work onto
 * the shared executor. sendSuccess and sendError post the reply back through the main looper.
 * Subclasses implement handleCall and answer through those two methods.
 */
package plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

/**
 * Base of the contacts handlers: a call runs on the executor and replies on the main thread. Any
 * throwable from the handler becomes the error reply "flutter_contacts_error".
 */
public abstract class BaseHandler implements MethodChannel.MethodCallHandler {
   public final Context context;
   public final ExecutorService executor;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());

   public BaseHandler(Context context, ExecutorService executor) {
      this.context = context;
      this.executor = executor;
   }

   public abstract void handleCall(MethodCall call, MethodChannel.Result result) throws Exception;

   @Override
   public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
      executor.execute(() -> {
         try {
            handleCall(call, result);
         } catch (Throwable e) {
            // The reply message is "Failed to handle <method>: " followed by the exception
            // message. For example: "Failed to handle permissionStatus: Unknown permission type:
            // camera".
            sendError("Failed to handle " + call.method + ": " + e.getMessage(), "flutter_contacts_error", null, result);
         }
      });
   }

   public final void sendSuccess(MethodChannel.Result result, Object value) {
      mainHandler.post(() -> result.success(value));
   }

   public final void sendError(String message, String code, Object details, MethodChannel.Result result) {
      mainHandler.post(() -> result.error(code, message, details));
   }
}
