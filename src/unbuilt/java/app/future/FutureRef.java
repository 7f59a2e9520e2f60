/*
 * Interface that extends CameraQuery and declares no members of its own.
 */
package app.future;

public interface FutureRef extends CameraQuery {}
