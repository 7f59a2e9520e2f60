/*
 * Singly linked node pairing a Runnable with the Executor to run it on; EMPTY is a shared node
 * whose runnable and executor are both null.
 */
package app.future;

import java.util.concurrent.Executor;

public final class ExecutionList {
    public static final ExecutionList EMPTY = new ExecutionList();
    public final Runnable runnable;
    public final Executor executor;
    public ExecutionList next;

    public ExecutionList() {
        this.runnable = null;
        this.executor = null;
    }

    public ExecutionList(Runnable runnable, Executor executor) {
        this.runnable = runnable;
        this.executor = executor;
    }
}
