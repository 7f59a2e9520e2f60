/*
 * Keeps one shared, mutable static Android Context that background engine startup reads.
 */
package app.worker;

import android.content.Context;

public class AppContextHolder {
    public static Context appContext;
}
