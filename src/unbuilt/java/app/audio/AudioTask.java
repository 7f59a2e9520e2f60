/*
 * Runs one of two jobs on a worker thread, chosen by the constructor that built it. Mode 0 calls
 * the worker's process with a cancel token, a flag, a handoff reference, a handler and three
 * callbacks, and posts any thrown error to the handler. Mode 1 converts the input file into the
 * output file using the audio/mp4a-latm MIME type, signals completion through a CountDownLatch,
 * and stores any failure in a shared reference.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import callbacks.ErrorCallback;

import cancel.CancelToken;

import app.analysis.CoroutineUtils;

import f3.a0_2;
import f3.k0_2;
import f3.r0_2;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import listeners.EncoderListener;

import worker.AudioWorker;

import x5.e2_2;
import x5.f0_2;
import x5.g0_2;
import x5.g2_2;

public final class AudioTask implements Runnable {

   public final int mode;
   public final AtomicBoolean cancelled;
   /**
    * The Object fields hold different types in each mode. latch is the CountDownLatch in mode 1
    * and the CancelToken in mode 0. outputFile, inputFile and failure hold two Files and a failure
    * reference in mode 1, but the three ErrorCallbacks in mode 0. run casts them back per mode, so
    * each mode must read them only as its constructor stored them.
    */
   public final Object latch;
   public final Object outputFile;
   public final Object inputFile;
   public final AudioWorker worker;
   public final AtomicReference reference;
   public final Object failure;
   public final Handler handler;

   public AudioTask(AtomicBoolean cancelled, CountDownLatch latch, File outputFile, File inputFile,
         AudioWorker worker, AtomicReference handoff, AtomicReference failure, Handler handler) {
      this.mode = 1;
      this.cancelled = cancelled;
      this.latch = latch;
      this.outputFile = outputFile;
      this.inputFile = inputFile;
      this.worker = worker;
      this.reference = handoff;
      this.failure = failure;
      this.handler = handler;
   }

   public AudioTask(AudioWorker worker, CancelToken cancelToken, AtomicBoolean cancelled,
         AtomicReference handoff, Handler handler, ErrorCallback onFailure, ErrorCallback onSuccess,
         ErrorCallback onComplete) {
      this.mode = 0;
      this.worker = worker;
      this.latch = cancelToken;
      this.cancelled = cancelled;
      this.reference = handoff;
      this.handler = handler;
      this.outputFile = onFailure;
      this.inputFile = onSuccess;
      this.failure = onComplete;
   }

   @Override
   public final void run() {
      switch (this.mode) {
      case 0: {
         AudioWorker worker = this.worker;
         CancelToken cancelToken = (CancelToken) this.latch;
         AtomicBoolean cancelled = this.cancelled;
         AtomicReference handoff = this.reference;
         Handler handler = this.handler;
         ErrorCallback onFailure = (ErrorCallback) this.outputFile;
         ErrorCallback onSuccess = (ErrorCallback) this.inputFile;
         ErrorCallback onComplete = (ErrorCallback) this.failure;
         try {
            worker.process(cancelToken, cancelled, handoff, handler, onFailure, onSuccess, onComplete);
         } catch (Throwable e) {
            // A Throwable escaping process is not thrown from run; FailureDispatch delivers it to
            // onComplete on the handler's thread.
            handler.post(new FailureDispatch(onComplete, e, 1));
         }
         return;
      }
      default: {
         CountDownLatch latch = (CountDownLatch) this.latch;
         File outputFile = (File) this.outputFile;
         File inputFile = (File) this.inputFile;
         AtomicReference failure = (AtomicReference) this.failure;
         if (this.cancelled.get()) {
            // A cancelled task still counts the latch down, so a thread waiting on it is released
            // without any conversion starting.
            latch.countDown();
         } else {
            try {
               if (outputFile.exists()) {
                  // An output file left from an earlier run is removed before the new job starts.
                  outputFile.delete();
               }
               Uri uri = Uri.fromFile(inputFile);
               a0_2 itemBuilder = new a0_2();
               itemBuilder.b = uri;
               k0_2 item = itemBuilder.a();
               f0_2 editedItemBuilder = new f0_2(item);
               editedItemBuilder.c = true;
               g0_2 editedItem = new g0_2(editedItemBuilder);
               e2_2 transformerBuilder = new e2_2((Context) this.worker.context);
               String mimeType = r0_2.n("audio/mp4a-latm");
               // The MIME type goes through r0_2.n and must then pass r0_2.i, checked with the
               // "Not an audio MIME type" message, before it is set on the builder.
               CoroutineUtils.checkArgumentWithMessage(r0_2.i(mimeType), "Not an audio MIME type: %s", mimeType);
               transformerBuilder.b = mimeType;
               // The listener gets the same latch and failure reference, so the result of the
               // started job reaches the waiting thread through them.
               EncoderListener listener = new EncoderListener(latch, failure, 1);
               transformerBuilder.k.a(listener);
               g2_2 transformer = transformerBuilder.a();
               // Lets the caller cancel the running transformation
               this.reference.set(new CancelHandle(0, this.handler, transformer));
               transformer.h(editedItem, outputFile.getAbsolutePath());
            } catch (Exception e) {
               // The failure is stored before the count-down, so a thread returning from await
               // sees it in the reference.
               failure.set(e);
               latch.countDown();
            }
         }
         return;
      }
      }
   }
}
