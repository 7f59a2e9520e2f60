package logging;

/** Rejects a call: the handler runner turns the thrown failure into an error reply. */
public final class Logger2 {
   private Logger2() {
   }

   public static void reject(String message) {
      throw new IllegalArgumentException(message);
   }
}
