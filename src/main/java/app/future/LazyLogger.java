/*
 * Looks up the java.util.logging Logger for a class name on the first getLogger call by
 * double-checked locking: the volatile field is read without the lock, then checked again inside
 * it before the lookup is stored.
 */
package app.future;

import java.util.logging.Logger;

public final class LazyLogger {
    public final String className;

    public volatile Logger logger;
    public final Object lock;

    public LazyLogger(Class cls) {
        this.lock = new Object();
        this.className = cls.getName();
    }

    public final Logger getLogger() {
        Logger logger = this.logger;
        if (logger != null) {
            return logger;
        }
        synchronized (this.lock) {
            logger = this.logger;
            if (logger != null) {
                return logger;
            }
            logger = Logger.getLogger(this.className);
            this.logger = logger;
            return logger;
        }
    }
}
