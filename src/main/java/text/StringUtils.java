package text;

/** String helpers of the handlers. */
public final class StringUtils {
   private StringUtils() {
   }

   /** The parts joined with nothing between them; a null part reads "null". */
   public static String concat(String... parts) {
      StringBuilder joined = new StringBuilder();
      for (String part : parts) {
         joined.append(part);
      }
      return joined.toString();
   }
}
