package app.media3;

// Shared holder: its untyped fields carry different values depending on the constructor and helpers that use it.
// Only PipController's parameter cache is built; the other forms stay out of the build (src/unbuilt).
public final class CaptureProcessor {
  public Object aspectRatio;
  public Object autoEnter;
  public Object seamlessResizeEnabled;
  public Object requireAutoEnterInStartedState;
  public Object sourceRectHint;
  public Object hideDelayMs;

  /**
   * Leaves every field null; PipController fills it in as its parameter cache.
   */
  public CaptureProcessor(int i) {
  }
}
