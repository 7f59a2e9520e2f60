/*
 * ContactsPlugin routes calls on the "contacts" channel to BaseHandler subclasses, chosen by
 * method name. The handlers are created when the plugin attaches to the engine, and all share one
 * cached thread pool and the application context. The permission handler is also kept in its own
 * field, so activity attach and detach can set or clear its ActivityPluginBinding. Detaching from
 * the engine removes the channel handler and shuts the pool down.
 */
package plugin;

import android.content.Context;

import app.plugin2.AppSettingsHandler;
import app.plugin2.ContactsPermissionHandler;

import contacts2.DeleteContactHandler;
import contacts2.DeleteContactsHandler;
import contacts2.GetContactHandler;
import contacts2.GetContactsHandler;
import contacts2.UpdateContactHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Owns the "contacts" channel and hands each method to its handler, which runs on the executor. */
public final class ContactsPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
   /**
    * Keyed by exact method name; a name that is not in the map is answered with notImplemented.
    */
   private final Map<String, BaseHandler> handlers = new HashMap<>();
   private ExecutorService executor;
   private ContactsPermissionHandler permissionHandler;
   private MethodChannel channel;

   @Override
   public void onAttachedToEngine(FlutterPluginBinding binding) {
      Context context = binding.getApplicationContext();
      // A new cached pool for each engine attach; it creates threads as calls need them and reuses
      // idle ones.
      executor = Executors.newCachedThreadPool();
      permissionHandler = new ContactsPermissionHandler(context, executor);
      handlers.put("getContacts", new GetContactsHandler(context, executor));
      handlers.put("getContact", new GetContactHandler(context, executor));
      handlers.put("updateContact", new UpdateContactHandler(context, executor));
      handlers.put("deleteContact", new DeleteContactHandler(context, executor));
      handlers.put("deleteContacts", new DeleteContactsHandler(context, executor));
      // The same instance serves permissionStatus, so the activity binding set on it is the one
      // that call uses.
      handlers.put("permissionStatus", permissionHandler);
      handlers.put("openAppSettings", new AppSettingsHandler(context, executor));
      channel = new MethodChannel(binding.getBinaryMessenger(), "contacts");
      channel.setMethodCallHandler(this);
   }

   @Override
   public void onDetachedFromEngine(FlutterPluginBinding binding) {
      channel.setMethodCallHandler(null);
      // shutdown lets tasks already submitted finish but rejects new ones.
      executor.shutdown();
   }

   @Override
   public void onAttachedToActivity(ActivityPluginBinding binding) {
      permissionHandler.activityBinding = binding;
   }

   @Override
   public void onDetachedFromActivity() {
      permissionHandler.activityBinding = null;
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      // The lookup runs on the calling thread; the handler's own onMethodCall then hands the work
      // to the executor.
      BaseHandler handler = handlers.get(call.method);
      if (handler == null) {
         result.notImplemented();
      } else {
         handler.onMethodCall(call, result);
      }
   }
}
