/*
 * Runnable whose action is fixed by mode: modes 0 to 2 return at once, and any other mode loads
 * the EmojiCompat instance, when one is set, inside a systrace section.
 */
package app.future;

import android.os.Trace;

public final class EmojiCompatInitializer implements Runnable {
    public final int mode;
    /**
     * The shared instance uses mode 1, so running it returns immediately.
     */
    public static final EmojiCompatInitializer INSTANCE = new EmojiCompatInitializer(1);

    public EmojiCompatInitializer(int mode) {
        this.mode = mode;
    }

    private void reserveA() {
    }

    private void reserveB() {
    }

    private void reserveC() {
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
                return;
            default:
                int level = tracing.TraceConfig.level;
                try {
                    // The finally block ends the trace section even when load throws, which keeps
                    // the begin and end calls paired on this thread.
                    Trace.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if (emoji.EmojiCompatHolder.instance != null) {
                        emoji.EmojiCompatHolder.get().load();
                    }
                    return;
                } finally {
                    Trace.endSection();
                }
        }
    }

    /**
     * This constructor always sets mode 2, so its instances return immediately when run.
     */
    public EmojiCompatInitializer(fontrequest.FontRequestResult fontRequestResult, int mode) {
        this.mode = 2;
    }
}
