package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Unregisters itself from the application's activity callbacks once the host activity is
 * destroyed.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    public final Activity hostActivity;

    public ActivityLifecycleTracker(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        // getClass() throws NullPointerException on a null owner; the other callbacks use it the
        // same way as a null check.
        owner.getClass();
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Lifecycle destruction reuses the activity-callback path with the host activity, so both
        // routes unregister the same way.
        onActivityDestroyed(this.hostActivity);
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        owner.getClass();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        owner.getClass();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        activity.getClass();
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activity.getClass();
        // Destruction of any other activity is ignored, and so is a host without an application
        // context.
        if (this.hostActivity == activity && activity.getApplicationContext() != null) {
            Context applicationContext = activity.getApplicationContext();
            applicationContext.getClass();
            ((Application) applicationContext).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        activity.getClass();
        bundle.getClass();
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        activity.getClass();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        activity.getClass();
    }
}
