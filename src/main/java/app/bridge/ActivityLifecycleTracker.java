/*
 * Listens both to a host's Jetpack lifecycle and to the application's activity callbacks, and its
 * one real action is to remove itself from the Application's callback list once the host activity
 * is destroyed. Destruction reaches that code by either path: onDestroy passes the stored host
 * activity to onActivityDestroyed, and the application callback passes the activity being
 * destroyed. Most other callbacks only null-check their arguments, while onPause, onStop and
 * onDestroy do not check owner.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Objects;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    /**
     * Compared by reference in onActivityDestroyed, so only this exact instance triggers
     * unregistering.
     */
    public final Activity hostActivity;

    public ActivityLifecycleTracker(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        // A null owner throws NullPointerException; the other callbacks check their arguments the
        // same way.
        Objects.requireNonNull(owner);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Ignores owner and passes hostActivity instead, so a null host makes the null check in
        // onActivityDestroyed throw.
        onActivityDestroyed(this.hostActivity);
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        Objects.requireNonNull(owner);
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Objects.requireNonNull(activity);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Objects.requireNonNull(activity);
        // A destroyed activity other than the host is ignored, and this object stays registered.
        if (this.hostActivity == activity && activity.getApplicationContext() != null) {
            Context applicationContext = activity.getApplicationContext();
            // The application context is cast to Application, which throws ClassCastException for
            // any other Context; once unregistered, later activity events no longer reach this
            // object.
            Objects.requireNonNull(applicationContext);
            ((Application) applicationContext).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Objects.requireNonNull(activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Objects.requireNonNull(activity);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Objects.requireNonNull(activity);
        // Unlike onActivityCreated, which accepts a null bundle, this callback requires a non-null
        // saved-state bundle.
        Objects.requireNonNull(bundle);
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Objects.requireNonNull(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Objects.requireNonNull(activity);
    }
}
