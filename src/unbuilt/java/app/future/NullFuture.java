/*
 * Concrete FutureBase subclass that declares no members of its own.
 */
package app.future;

public final class NullFuture extends FutureBase {}
