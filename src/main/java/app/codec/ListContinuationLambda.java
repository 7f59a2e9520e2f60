package app.codec;

import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class ListContinuationLambda implements Function2 {
    public final Continuation continuation;

    public ListContinuationLambda(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // The first argument must be a List or the cast throws. The second argument is ignored.
        List values = (List) first;
        // The list becomes the successful result of the waiting continuation.
        continuation.resumeWith(values);
        return Unit.INSTANCE;
    }
}
