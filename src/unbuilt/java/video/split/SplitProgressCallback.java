/*
 * Maps a phase's 0..1 progress onto one half of the overall range before forwarding it. Mode 0
 * turns 0.4 into 0.2, and any other mode turns 0.4 into 0.7.
 */
package video.split;

import functions.Callback;
import callback.ErrorCallback;
import core.Unit;

public final class SplitProgressCallback implements Callback {
    public final int mode;
    public final ErrorCallback target;
    public SplitProgressCallback(ErrorCallback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object progressObj) {
        // Unboxing a null progress value throws NullPointerException.
        Double progress = (Double)progressObj;
        switch(this.mode) {
            case 0:
                Double halfProgress = progress * 0.5;
                this.target.invoke(halfProgress);
                return Unit.INSTANCE;
            default:
                Double secondHalfProgress = progress * 0.5 + 0.5;
                this.target.invoke(secondHalfProgress);
                return Unit.INSTANCE;
        }
    }
}
