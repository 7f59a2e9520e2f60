package app.playback.session;

import android.media.metrics.LogSessionId;

import com.google.common.base.Preconditions;

public final class LogSessionHolder {
   public LogSessionId sessionId = LogSessionId.LOG_SESSION_ID_NONE;

   // The id may be set only once, while it is still the null id.
   public final void setSessionId(LogSessionId sessionId) {
      // A second call fails even with the same id, because only the null id passes.
      Preconditions.checkArgument(this.sessionId.equals(LogSessionId.LOG_SESSION_ID_NONE));
      this.sessionId = sessionId;
   }
}
