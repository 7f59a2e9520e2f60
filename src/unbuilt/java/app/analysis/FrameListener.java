/*
 * Callbacks that report a capture session's start, stop, failure and completion.
 */
package app.analysis;

public interface FrameListener
{
    void onStarted(CaptureSession session);
    void onStopped(CaptureSession session);
    
    void onFailed(CaptureSession session);
    void onCompleted(CaptureSession session);
}
