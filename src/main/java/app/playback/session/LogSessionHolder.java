package app.playback.session;

import android.media.metrics.LogSessionId;

import app.analysis.CoroutineUtils;

public final class LogSessionHolder {
   public LogSessionId sessionId = LogSessionIds.nullSessionId();

   // The id may be set only once, while it is still the null id.
   public final void setSessionId(LogSessionId sessionId) {
      // A second call fails even with the same id, because only the null id passes.
      CoroutineUtils.checkArgument(this.sessionId.equals(LogSessionIds.nullSessionId()));
      this.sessionId = sessionId;
   }
}
