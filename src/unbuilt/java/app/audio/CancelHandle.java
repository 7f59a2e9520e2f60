/*
 * Cancels an audio job in one of two ways, chosen by mode. Mode 0 posts a DispatchTask built
 * around the stored object to the stored Handler. Any other mode sets an AtomicBoolean, then calls
 * cancel on whatever Cancellable the AtomicReference currently holds, and skips that call when the
 * reference is empty.
 */
package app.audio;

import android.os.Handler;

import cancel.Cancellable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.tasks.DispatchTask;

import x5.g2_2;

public final class CancelHandle implements Cancellable {

   public final int mode;
   public final Object handler;
   public final Object task;

   public CancelHandle(int mode, Object handler, Object task) {
      this.mode = mode;
      this.handler = handler;
      this.task = task;
   }

   @Override
   public final void cancel() {
      switch(this.mode) {
      case 0:
         ((Handler)this.handler).post(new DispatchTask((g2_2)this.task, 27));
         return;
      default:
         AtomicBoolean cancelled = (AtomicBoolean)this.handler;
         AtomicReference current = (AtomicReference)this.task;
         cancelled.set(true);
         Cancellable cancellable = (Cancellable)current.get();
         if (cancellable != null) {
            cancellable.cancel();
         }
         return;
      }
   }
}
