package streams;

import java.io.Closeable;

/** Closing after a failure. */
public final class CloseUtils {
   private CloseUtils() {
   }

   /** Closes {@code closeable}; a failure to close is added to {@code cause} as suppressed. */
   public static void closeFinally(Closeable closeable, Throwable cause) {
      try {
         closeable.close();
      } catch (Throwable e) {
         cause.addSuppressed(e);
      }
   }
}
