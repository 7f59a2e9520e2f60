/*
 * Runnable that hands a stored Throwable to an ErrorCallback when run. Both mode branches make the
 * same call, so the mode value does not change the result.
 */
package app.audio;

import callbacks.ErrorCallback;

public final class FailureDispatch implements Runnable {

   public final int mode;
   public final ErrorCallback callback;
   public final Throwable error;

   public FailureDispatch(ErrorCallback callback, Throwable error, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.error = error;
   }

   @Override
   public final void run() {
      switch(this.mode) {
      case 0:
         this.callback.invoke(this.error);
         return;
      default:
         this.callback.invoke(this.error);
      }
   }
}
