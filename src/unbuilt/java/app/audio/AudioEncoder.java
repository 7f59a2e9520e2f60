/*
 * Wraps a u_2 processor configured with a quality, an input format and an optional output sample
 * rate, and collects its output bytes. drain copies the bytes from each buffer the processor's c()
 * returns until one comes back empty. finish calls f(), drains, keeps draining until a() is true
 * or a drain yields nothing, and then resets the processor.
 */
package app.audio;

import app.analysis.CoroutineUtils;

import g3.j_2;
import g3.k_2;
import g3.l_2;
import g3.u_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AudioEncoder {

   public final u_2 encoder;

   public AudioEncoder(float quality, int sampleRate, int channelCount, int outputSampleRate) throws l_2 {
      u_2 processor = new u_2();
      processor.j(quality);
      // The output rate is stored only when it differs from the input rate, and then it must be -1
      // or positive.
      if (outputSampleRate != sampleRate) {
         CoroutineUtils.checkArgument(outputSampleRate == -1 || outputSampleRate > 0);
         processor.c = outputSampleRate;
      }
      processor.d(new j_2(sampleRate, channelCount, 2));
      processor.g(k_2.b);
      this.encoder = processor;
   }

   public final byte[] drain() throws IOException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      u_2 processor = this.encoder;
      ByteBuffer buffer = processor.c();

      while (buffer.hasRemaining()) {
         byte[] chunk = new byte[buffer.remaining()];
         buffer.get(chunk);
         stream.write(chunk);
         buffer = processor.c();
      }

      return stream.toByteArray();
   }

   public final byte[] finish() throws IOException {
      u_2 processor = this.encoder;
      processor.f();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(this.drain());

      // An empty drain also ends this loop, so it cannot spin while a() stays false.
      while (!processor.a()) {
         byte[] chunk = this.drain();
         if (chunk.length == 0) {
            break;
         }

         stream.write(chunk);
      }

      processor.reset();
      return stream.toByteArray();
   }
}
