package app.codec;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public int label;
    public lf.l_2 callback;
    /**
     * This holds the awaited result for execute to pick up when it is re-entered with this
     * continuation.
     */
    public Object result;
    public final Owner owner;

    public ResumeContinuation(Owner owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Mark the state machine as resumed before re-entering the suspend function.
        label |= Integer.MIN_VALUE;
        // The arguments are placeholders because execute takes its state from this continuation.
        return owner.execute(null, null, 0, null, this);
    }
}
