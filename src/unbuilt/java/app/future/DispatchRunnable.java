/*
 * Runs one of many deferred actions, chosen by kind, on two untyped slots, target and payload,
 * which each case casts to the types it expects, so a kind paired with objects of the wrong types
 * fails with ClassCastException. Actions include delivering finished futures to callbacks,
 * continuations and completers, dispatching location events, handling a failed API connection,
 * writing preferences, settling task results and listeners, and attaching a service binder. The
 * no-argument constructor fixes kind 5 and the two-argument one kind 3; the others accept any
 * kind, and any kind outside 0 to 12 takes the default binder branch.
 */
package app.future;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.ProgressBar;

import app.analysis.CoroutineUtils;
import app.plugin.ResultSink;

import com.google.android.gms.common.api.GoogleApiActivity;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import font.FontCallback;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run and in toString; it is final, so one instance always performs the
     * same action.
     */
    public final int kind;
    /**
     * Both slots are public and mutable, so a kind 5 instance can be filled in after construction.
     */
    public Object target;
    public Object payload;

    /**
     * Kind 5 starts with null target and payload, which must be set to a Context and a List of at
     * least two ids before run.
     */
    public DispatchRunnable() {
        this.kind = 5;
    }

    /**
     * Kind 3 stores the lifecycle, which must be non-null, as payload and the failed connection as
     * target.
     */
    public DispatchRunnable(apiclient.ResolutionLifecycle resolutionLifecycle, apiclient.FailedConnection failedConnection) {
        this.kind = 3;
        Objects.requireNonNull(resolutionLifecycle);
        this.payload = resolutionLifecycle;
        this.target = failedConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0: payload is a ResultCallback and target a Future; a FutureCore that exposes a
            // failure directly reports it without reading the value.
            case 0:
                ResultCallback callback = (ResultCallback) this.payload;
                Future future = (Future) this.target;
                if (future instanceof FutureCore) {
                    Throwable failure = ((FutureCore) future).tryGetFailure();
                    if (failure != null) {
                        callback.onFailure(failure);
                        return;
                    }
                }
                Object value;
                // The done check and getDone sit inside the try, so anything they throw reaches
                // onFailure, with an ExecutionException unwrapped to its cause first.
                try {
                    CoroutineUtils.checkState(future.isDone(), "Future was expected to be done: %s", future);
                    value = CoroutineUtils.getDone(future);
                } catch (ExecutionException e1) {
                    callback.onFailure(e1.getCause());
                    return;
                } catch (Throwable th4) {
                    callback.onFailure(th4);
                    return;
                }
                // onSuccess is outside the try, so an exception thrown by the callback itself
                // propagates instead of being reported back through onFailure.
                callback.onSuccess(value);
                return;
            // Kind 1: target is a CameraQuery future and payload a suspended continuation; a
            // cancelled future cancels the continuation with no cause, and otherwise its value
            // resumes it.
            case 1:
                Future future2 = (CameraQuery) this.target;
                boolean cancelled = future2.isCancelled();
                coroutines.SuspendedContinuation continuation = (coroutines.SuspendedContinuation) this.payload;
                if (cancelled) {
                    continuation.cancel(null);
                } else {
                    try {
                        // keeps the checked ExecutionException catch valid
                        if (false) {
                            throw (ExecutionException) null;
                        }
                        continuation.resumeWith(androidx.concurrent.futures.j_2.getUninterruptibly(future2));
                    } catch (ExecutionException e2) {
                        // A failed future resumes the continuation with a ResultFailure holding
                        // the unwrapped cause rather than the ExecutionException; the getClass
                        // call throws if that cause is null.
                        Throwable cause2 = e2.getCause();
                        cause2.getClass();
                        continuation.resumeWith(new outcome.ResultFailure(cause2));
                    }
                }
                return;
            // Kind 2: target is a ListenerBox and payload a LocationEvent; once the box's entry is
            // null, the event is dropped.
            case 2:
                apiclient.ListenerBox listenerBox = (apiclient.ListenerBox) this.target;
                events.LocationEvent locationEvent = (events.LocationEvent) this.payload;
                apiclient.ListenerEntry entry = listenerBox.entry;
                if (entry != null) {
                    Object listener = entry.listener;
                    // Event kind 7 carries a LocationResult and 8 a LocationAvailability for the
                    // listener; any other kind completes the PendingRequest carried in the event's
                    // data.
                    switch (locationEvent.kind) {
                        case 7:
                            ((location.LocationReceiver) listener).onLocationResult((LocationResult) locationEvent.data);
                            break;
                        case 8:
                            ((location.LocationReceiver) listener).onLocationAvailability((LocationAvailability) locationEvent.data);
                            break;
                        default:
                            location.LocationReceiver receiver = (location.LocationReceiver) listener;
                            ((requests.PendingRequest) locationEvent.data).completer.complete();
                            break;
                    }
                }
                return;
            // Kind 3: nothing happens unless the lifecycle is started, so a failure that arrives
            // while stopped is not shown here.
            case 3:
                apiclient.ResolutionLifecycle lifecycle = (apiclient.ResolutionLifecycle) this.payload;
                if (lifecycle.started) {
                    apiclient.FailedConnection failedConnection = (apiclient.FailedConnection) this.target;
                    availability.ConnectionResult connectionResult = failedConnection.result;
                    // A nonzero error code with a resolution PendingIntent goes to the else
                    // branch, which launches GoogleApiActivity; every other combination is left to
                    // the error resolver.
                    if (connectionResult.errorCode == 0 || connectionResult.resolution == null) {
                        Activity activity = lifecycle.getActivity();
                        int errorCode = connectionResult.errorCode;
                        availability.ErrorResolver errorResolver = lifecycle.errorResolver;
                        // When the resolver finds a resolution for this code, it shows its error
                        // dialog, hosted by the lifecycle's fragment.
                        if (errorResolver.getResolution(activity, null, errorCode) != null) {
                            Activity activityA = lifecycle.getActivity();
                            apiclient.LifecycleHost host = (apiclient.LifecycleHost) lifecycle.fragment;
                            int code = connectionResult.errorCode;
                            errorResolver.showErrorDialog(activityA, host, code, lifecycle);
                        } else if (connectionResult.errorCode == 18) {
                            Activity activity2 = lifecycle.getActivity();
                            ProgressBar progressBar = new ProgressBar(activity2, null, android.R.attr.progressBarStyleLarge);
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(0);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                            builder.setView(progressBar);
                            builder.setMessage(internal.ErrorStrings.getErrorMessage(activity2, 18));
                            builder.setPositiveButton("", null);
                            AlertDialog alert = builder.create();
                            availability.ErrorResolver.showDialog(activity2, alert, "GooglePlayServicesUpdatingDialog", lifecycle);
                            Context applicationContext = lifecycle.getActivity().getApplicationContext();
                            apiclient.DialogDismisser dialogDismisser = new apiclient.DialogDismisser(this, alert);
                            IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
                            intentFilter.addDataScheme("package");
                            apiclient.PackageAddedReceiver packageAddedReceiver = new apiclient.PackageAddedReceiver(dialogDismisser);
                            androidx.lifecycle.f0_2.u(applicationContext, packageAddedReceiver, intentFilter, 2);
                            // The receiver keeps the application context so that it can be
                            // unregistered later.
                            packageAddedReceiver.context = applicationContext;
                            // If isUpdateInProgress already returns false, the dialog is dismissed
                            // at once and the receiver is unregistered under its own lock;
                            // clearing context afterwards makes a later unregister attempt skip
                            // the call.
                            if (!availability.InstantAppChecker.isUpdateInProgress(applicationContext)) {
                                dialogDismisser.dismiss();
                                synchronized (packageAddedReceiver) {
                                    Context receiverContext = packageAddedReceiver.context;
                                    if (receiverContext != null) {
                                        receiverContext.unregisterReceiver(packageAddedReceiver);
                                    }
                                    packageAddedReceiver.context = null;
                                }
                            }
                        } else {
                            // Any other code clears the pending failure before handing the result
                            // and the failing client id to the manager.
                            int clientId = failedConnection.clientId;
                            lifecycle.pendingFailure.set(null);
                            lifecycle.manager.handleFailure(connectionResult, clientId);
                        }
                    } else {
                        // The resolution intent, the failing client id and notify_manager set to
                        // false travel as extras, and the host starts the activity with request
                        // code 1.
                        Activity activity3 = lifecycle.getActivity();
                        PendingIntent targetPendingIntent = connectionResult.resolution;
                        internal.Checks.checkNotNull(targetPendingIntent);
                        apiclient.LifecycleHost host2 = (apiclient.LifecycleHost) lifecycle.fragment;
                        int failingClientId = failedConnection.clientId;
                        int activityConstant = GoogleApiActivity.y;
                        Intent intent = new Intent(activity3, (Class<?>) GoogleApiActivity.class);
                        intent.putExtra("pending_intent", targetPendingIntent);
                        intent.putExtra("failing_client_id", failingClientId);
                        intent.putExtra("notify_manager", false);
                        host2.startActivityForResult(intent, 1);
                    }
                }
                return;
            // Kind 4: passes the Typeface payload to the FontRequestResult's callback only when a
            // callback is set.
            case 4:
                fontrequest.FontRequestResult fontRequestResult = (fontrequest.FontRequestResult) this.target;
                Typeface typeface = (Typeface) this.payload;
                FontCallback fontCallback = fontRequestResult.callback;
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved(typeface);
                }
                return;
            // Kind 5: target is a Context and payload a List whose elements 0 and 1 are the
            // registration and client callback ids, written to the TSBackgroundFetch preferences.
            case 5:
                SharedPreferences sharedPreferences = ((Context) this.target).getSharedPreferences("TSBackgroundFetch", 0);
                List list = (List) this.payload;
                Object registrationId = list.get(0);
                Object clientId = list.get(1);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Each id is stored as a long whether it arrives as a Long or an Integer, so
                // Integer 42 is stored as 42L; an id of any other class leaves its key untouched,
                // and a list shorter than two throws before anything is written.
                if (registrationId.getClass() == Long.class) {
                    editor.putLong("registrationCallbackId", ((Long) registrationId).longValue());
                } else if (registrationId.getClass() == Integer.class) {
                    editor.putLong("registrationCallbackId", ((Integer) registrationId).longValue());
                }
                if (clientId.getClass() == Long.class) {
                    editor.putLong("clientCallbackId", ((Long) clientId).longValue());
                } else if (clientId.getClass() == Integer.class) {
                    editor.putLong("clientCallbackId", ((Integer) clientId).longValue());
                }
                // Both keys go into one edit, and apply writes it without blocking the calling
                // thread.
                editor.apply();
                return;
            // Kind 6: hands the target ArrayList to the ResultSink held by the CallbackHolder
            // payload.
            case 6:
                ((ResultSink) ((futures.CallbackHolder) this.payload).sink).onResults((ArrayList) this.target);
                return;
            // Kind 7: target is a CameraQuery and payload a FutureTask; the target's result, or
            // for an ExecutionException its cause, is passed to the task's completer when one is
            // set.
            case 7:
                try {
                    futures.ListenableCallback listenableCallback = (futures.FutureTask) this.payload;
                    Object result = futures.FutureResults.getResult((CameraQuery) this.target);
                    androidx.concurrent.futures.k_2 completer = listenableCallback.completer;
                    if (completer != null) {
                        completer.a(result);
                    }
                } catch (CancellationException th) {
                    ((futures.FutureTask) this.payload).cancel(false);
                } catch (ExecutionException th2) {
                    futures.ListenableCallback listenableCallback = (futures.FutureTask) this.payload;
                    Throwable cause = th2.getCause();
                    androidx.concurrent.futures.k_2 completer = listenableCallback.completer;
                    if (completer != null) {
                        completer.c(cause);
                    }
                } finally {
                    ((futures.FutureTask) this.payload).inputFuture = null;
                }
                return;
            // Kind 8: removes the LifecycleTracker payload from the target Application's activity
            // lifecycle callbacks.
            case 8:
                ((Application) this.target).unregisterActivityLifecycleCallbacks((tracking.LifecycleTracker) this.payload);
                return;
            // Kind 9: target is the finished task and payload the runner; a cancelled task makes
            // the runner's result cancelled without calling the continuation.
            case 9:
                tasks.PendingTask task = (tasks.PendingTask) this.target;
                boolean canceled = task.isCanceled();
                tasks.ContinuationRunner runner = (tasks.ContinuationRunner) this.payload;
                if (canceled) {
                    runner.result.setCanceled();
                    return;
                }
                Object continuationResult;
                try {
                    continuationResult = runner.continuation.then(task);
                } catch (tasks.TaskException e3) {
                    if (e3.getCause() instanceof Exception) {
                        Exception cause3 = (Exception) e3.getCause();
                        runner.result.setException(cause3);
                        return;
                    }
                    runner.result.setException(e3);
                    return;
                } catch (Exception e4) {
                    runner.result.setException(e4);
                    return;
                }
                runner.result.setResult(continuationResult);
                return;
            // Kind 10: the listener is read and called while holding registration.lock, and a null
            // listener means nothing is called.
            case 10:
                tasks.TaskListenerRegistration registration = (tasks.TaskListenerRegistration) this.payload;
                synchronized (registration.lock) {
                    tasks.CompleteListener completeListener = (tasks.CompleteListener) registration.listener;
                    if (completeListener != null) {
                        completeListener.onComplete((tasks.PendingTask) this.target);
                    }
                }
                return;
            // Kind 11 follows kind 10 but passes the target task's getResult to a SuccessListener.
            case 11:
                tasks.TaskListenerRegistration registration2 = (tasks.TaskListenerRegistration) this.payload;
                synchronized (registration2.lock) {
                    tasks.SuccessListener successListener = (tasks.SuccessListener) registration2.listener;
                    if (successListener != null) {
                        successListener.onSuccess(((tasks.PendingTask) this.target).getResult());
                    }
                }
                return;
            // Kind 12: calls the Callable payload and stores its value in the target TaskSource;
            // an Exception is stored as is, and any other Throwable is wrapped in a
            // RuntimeException first, so nothing escapes run.
            case 12:
                tasks.TaskSource taskSource = (tasks.TaskSource) this.target;
                try {
                    taskSource.setResult(((Callable) this.payload).call());
                } catch (Exception e5) {
                    taskSource.setException(e5);
                } catch (Throwable th6) {
                    taskSource.setException(new RuntimeException(th6));
                }
                return;
            // Any other kind: payload is an IBinder and target a ServiceConnectionState, updated
            // while synchronized on that state; a null binder fails the connection.
            default:
                IBinder iBinder = (IBinder) this.payload;
                ipc.ServiceConnectionState connectionState = (ipc.ServiceConnectionState) this.target;
                synchronized (connectionState) {
                    if (iBinder == null) {
                        connectionState.fail("Null service connection");
                    } else {
                        try {
                            // A RemoteException from building the proxy fails the connection and
                            // returns before state is set to 2 or the ServiceTask is queued.
                            connectionState.messenger = new binder.BinderProxy(iBinder);
                        } catch (RemoteException e6) {
                            connectionState.fail(e6.getMessage());
                            return;
                        }
                        // State 2 is set before the ServiceTask with argument 1 is queued on the
                        // client's executor, and both happen under the state's lock.
                        connectionState.state = 2;
                        ((ScheduledExecutorService) connectionState.client.executor).execute(new ipc.ServiceTask(connectionState, 1));
                    }
                }
                return;
        }
    }

    @Override
    public String toString() {
        // Kind 0 renders the simple class name together with the callback; every other kind falls
        // back to Object.toString.
        switch (this.kind) {
            case 0:
                strings.ToStringHelper toStringHelper = new strings.ToStringHelper(DispatchRunnable.class.getSimpleName(), 11);
                ResultCallback callback = (ResultCallback) this.payload;
                // The callback goes into a new node that is linked after the helper's current tail
                // and then becomes the tail, so it appears in the rendered text.
                binder.BinderProxy valueHolder = new binder.BinderProxy(7);
                ((binder.BinderProxy) toStringHelper.tail).next = valueHolder;
                toStringHelper.tail = valueHolder;
                valueHolder.value = callback;
                return toStringHelper.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Run casts target and payload per kind, so the objects passed here must match what that
     * branch expects.
     */
    public DispatchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    // The flag only selects this overload, which takes payload before target.
    public DispatchRunnable(int kind, Object payload, Object target, boolean payloadFirst) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }
}
