/*
 * Sits in a FutureState's value while it follows another future; run copies that future's value
 * only if the owner still holds this setter.
 */
package app.future;

public final class ValueSetter implements Runnable {
    public final FutureState owner;
    public final CameraQuery future;

    public ValueSetter(FutureState owner, CameraQuery future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public final void run() {
        if (this.owner.value == this) {
            Object value = FutureState.getFutureValue(this.future);
            FutureState currentOwner = this.owner;
            // The compare-and-set stores the value only if the owner still holds this setter, so a
            // competing completion is kept and the owner is completed just once.
            if (FutureCore.helper.compareAndSetValue(currentOwner, this, value)) {
                FutureState.complete(this.owner, false);
            }
        }
    }
}
