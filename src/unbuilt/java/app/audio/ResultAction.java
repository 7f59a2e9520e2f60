/*
 * Callback whose c method depends on the mode. Mode 0 treats the first argument as a byte chunk
 * and writes it through the stored AudioFileWriter into the stored FileOutputStream. Any other
 * mode passes both stored objects and the third argument to bg.b_2.a. Both branches return r_2.a.
 */
package app.audio;

import java.io.FileOutputStream;

import lf.q_2;

import we.r_2;

public final class ResultAction implements q_2 {

   public final int mode;
   public final Object first;
   public final Object second;

   public ResultAction(int mode, Object first, Object second) {
      this.mode = mode;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object c(Object chunk, Object index, Object continuation) {
      switch(this.mode) {
      case 0:
         byte[] bytes = (byte[])chunk;
         ((AudioFileWriter)this.first).writeChunk((FileOutputStream)this.second, bytes);
         break;
      default:
         af.h_2 continuationValue = (af.h_2)continuation;
         bg.b_2.a((lf.l_2)this.first, this.second, continuationValue);
         break;
      }
      return r_2.a;
   }
}
