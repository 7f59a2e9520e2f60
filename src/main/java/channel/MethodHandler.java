/*
 * Adapts BaseHandler to the app-level handlers. Its handleCall override is final and forwards
 * every call to handle, and reply forwards to sendSuccess, so subclasses implement only handle and
 * answer through reply.
 */
package channel;

import android.content.Context;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;

import plugin.BaseHandler;

/** The app-level handlers' base: BaseHandler under the names that they use. */
public abstract class MethodHandler extends BaseHandler {
    public MethodHandler(Context context, ExecutorService executor) {
        super(context, executor);
    }

    public abstract void handle(MethodCall call, MethodChannel.Result result);

    @Override
    public final void handleCall(MethodCall call, MethodChannel.Result result) {
        handle(call, result);
    }

    public final void reply(MethodChannel.Result result, Object value) {
        sendSuccess(result, value);
    }
}
