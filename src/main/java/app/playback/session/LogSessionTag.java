package app.playback.session;

import android.media.metrics.LogSessionId;
import android.os.Build;

public final class LogSessionTag {
   public static final LogSessionTag preload;
   public final String label;
   public final LogSessionHolder holder;

   static {
      // This instance with an empty label is built and discarded. Only its constructor runs.
      new LogSessionTag("");
      preload = new LogSessionTag("preload");
   }

   public LogSessionTag(String label) {
      this.label = label;
      int sdkInt = Build.VERSION.SDK_INT;
      LogSessionHolder sessionHolder;
      // Log session ids exist only from API 31 on.
      if (sdkInt >= 31) {
         sessionHolder = new LogSessionHolder();
      } else {
         sessionHolder = null;
      }

      this.holder = sessionHolder;
   }

   public final synchronized LogSessionId getLogSessionId() {
      LogSessionHolder sessionHolder = this.holder;
      // Below API 31 the holder is null, so this throws NullPointerException.
      sessionHolder.getClass();
      return sessionHolder.sessionId;
   }
}
