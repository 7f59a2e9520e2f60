/*
 * Forwards audio routing changes from the platform to the audio background executor, handing the
 * owning resource holder and the reported routing to a kind-6 TaskRunnable.
 */
package app.tasks2;

import android.media.AudioRouting;

import app.media.ResourceHolder;
import app.playback.session.TaskRunnable;

import audio.AudioExecutors;

public final class RoutingChangeListener implements AudioRouting.OnRoutingChangedListener {
    public final ResourceHolder owner;

    public RoutingChangeListener(ResourceHolder resourceHolder) {
        owner = resourceHolder;
    }

    @Override
    public final void onRoutingChanged(AudioRouting audioRouting) {
        final ResourceHolder resourceHolder = this.owner;

        // Once the holder's routingChangedListener field is null, routing changes are dropped here
        // and nothing is queued.
        if ((RoutingChangeListener) resourceHolder.routingChangedListener == null) {
            return;
        }

        AudioExecutors.background().execute(new TaskRunnable(6, resourceHolder, audioRouting));
    }
}
