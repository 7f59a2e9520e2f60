/*
 * Pairs a text label with a holder for a media metrics log session id. Below API 31 the holder is
 * null, so getLogSessionId throws NullPointerException there and should only be called from API 31
 * on.
 */
package app.playback.session;

import android.media.metrics.LogSessionId;
import android.os.Build;

public final class LogSessionTag {
   public static final LogSessionTag preload;
   public final String label;
   public final LogSessionHolder holder;

   static {
      new LogSessionTag("");
      preload = new LogSessionTag("preload");
   }

   public LogSessionTag(String label) {
      this.label = label;
      // Log session ids exist only from API 31 on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         this.holder = new LogSessionHolder();
      } else {
         this.holder = null;
      }
   }

   public final synchronized LogSessionId getLogSessionId() {
      return this.holder.sessionId;
   }
}
