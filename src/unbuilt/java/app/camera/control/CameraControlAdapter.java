/*
 * It connects one CameraControlState to camera sessions through a CameraController. A non-null
 * session makes the control unbind, rebind with the current capture options, and take the session.
 * addCaptureRequestOptions merges new options under the control's lock and then pushes them
 * through whatever session is stored. reset fails the control's pending continuations and unbinds
 * it.
 */
package app.camera.control;

import app.util.AppUtils;
import camera.CameraController;
import camera.CameraSession;
import camera.CameraSessionListener;
import camera.CaptureOptionsSource;
import config.CaptureKey;
import config.OverridePriority;
import core.CameraException;
import deferred.CancellableContinuation;
import app.future.CameraQuery;
import results.FutureResults;
import state.CameraControlState;

import java.util.Set;

public final class CameraControlAdapter implements CameraSessionListener {
    public final CameraControlState cameraControl;
    public final CaptureOptionsSource captureOptions;
    public final CameraController controller;

    /**
     * This holds the last value passed to onSessionChanged, null included;
     * addCaptureRequestOptions passes it on as it is.
     */
    public CameraSession session;

    public CameraControlAdapter(
            CameraControlState control, CaptureOptionsSource options, CameraController controller) {
        this.cameraControl = control;
        this.captureOptions = options;
        this.controller = controller;
    }

    @Override
    public final void onSessionChanged(CameraSession session) {
        this.session = session;
        if (session != null) {
            // On every non-null session the control is unbound and then bound again, so it is
            // re-registered with the options current at that moment; a null session only clears
            // the field.
            controller.unbind(cameraControl);
            controller.bind(cameraControl, captureOptions.options);
            cameraControl.setSession(session, false);
        }
    }

    public final CameraQuery addCaptureRequestOptions(ConfigWrapper configuration) {
        CameraControlState control = cameraControl;
        // The lock is held only while inserting the keys and is released before setSession is
        // called.
        synchronized (control.optionsLock) {
            for (CaptureKey key : (Set<CaptureKey>) configuration.listOptions()) {
                control.requestOptions.bundle.insertOption(
                        key, OverridePriority.ALWAYS_OVERRIDE, configuration.retrieveOption(key));
            }
        }
        return FutureResults.of(AppUtils.createFuture(
                "addCaptureRequestOptions",
                cameraControl.setSession(session, true)));
    }

    @Override
    public final void reset() {
        CameraControlState control = cameraControl;
        // Fail whatever is still waiting on the control.
        synchronized (control.completerLock) {
            // Both continuations are guarded by completerLock, and each field is cleared before
            // completing, so a second reset finds nothing left to fail.
            CancellableContinuation pendingUpdate = control.pendingUpdate;
            if (pendingUpdate != null) {
                control.pendingUpdate = null;
                pendingUpdate.completeExceptionally(
                        new CameraException("The camera control has became inactive."));
            }
            CancellableContinuation pendingRequest = control.pendingRequest;
            if (pendingRequest != null) {
                control.pendingRequest = null;
                pendingRequest.completeExceptionally(
                        new CameraException("The camera control has became inactive."));
            }
        }
        // Unbinding happens after the lock is released.
        controller.unbind(cameraControl);
    }
}
