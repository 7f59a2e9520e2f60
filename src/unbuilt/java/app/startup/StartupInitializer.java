/*
 * Creates and caches application components declared in a metadata bundle, making sure each
 * component's dependencies are built before it. One process-wide instance is created lazily with
 * double-checked locking. It holds the application context, the set of classes found in the
 * metadata, and a map from each class to its created component. discoverInitializers fills the
 * pending set and then calls initializeComponent for each entry. That method builds a class
 * reflectively, builds its missing dependencies first by recursion, and records the result so
 * later requests reuse it.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.fragment.app.e0_2;
import androidx.startup.R$string;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import tracing.RawContactWriter;

public final class StartupInitializer {
    /**
     * Volatile so that a thread which sees it non-null outside the lock also sees a fully
     * constructed object.
     */
    public static volatile StartupInitializer instance;
    public static final Object instanceLock = new Object();
    public final HashMap<Class<? extends Initializer<?>>, Object> components;
    public final HashSet<Class<? extends Initializer<?>>> pendingClasses;
    public final Context applicationContext;

    public StartupInitializer(Context context) {
        // Keeps the application context rather than the caller's; this is the context every create
        // call receives.
        applicationContext = context.getApplicationContext();
        pendingClasses = new HashSet<>();
        components = new HashMap<>();
    }

    /**
     * Only the first call constructs the instance, so the context passed by any later call is
     * ignored.
     */
    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * A metadata key counts only when its value equals the string resource read first, and the key
     * itself is taken as a class name. A null bundle does nothing. An unknown class name surfaces
     * as e0_2 wrapping the ClassNotFoundException.
     */
    public final void discoverInitializers(Bundle metadata) {
        String value = applicationContext.getString(R$string.androidx_startup);
        if (metadata != null) {
            try {
                HashSet<Class<?>> result = new HashSet<Class<?>>();
                Iterator<String> it = metadata.keySet().iterator();

                while (true) {
                    if (!it.hasNext()) {
                        // All pending classes share one path set. Each successful build removes
                        // its class again, so the set is empty between classes unless a build
                        // threw.
                        Iterator<Class<? extends Initializer<?>>> clazz = pendingClasses.iterator();
                        while (clazz.hasNext()) {
                            initializeComponent(clazz.next(), result);
                        }

                        return;
                    }

                    String key = it.next();
                    if (value.equals(metadata.getString(key, null))) {
                        Class<? extends Initializer<?>> clazz = (Class<? extends Initializer<?>>) Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            pendingClasses.add(clazz);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new e0_2(4, e);
            }
        }

    }

    /**
     * Returns the cached component when one is present. The hashSet holds the classes on the
     * current recursion path, so seeing clazz there again means a cycle. For example, if A depends
     * on B and B on A, building A adds A, building B adds B, and B's dependency A is then found in
     * the set. The method is synchronized, and Java monitors are reentrant, so recursive calls on
     * the same thread proceed without blocking.
     */
    public final synchronized Object initializeComponent(Class<? extends Initializer<?>> clazz, HashSet<Class<?>> hashSet) {
        HashMap<Class<? extends Initializer<?>>, Object> components = this.components;
        boolean traceEnabled = RawContactWriter.isEnabled();

        try {
            if (traceEnabled) {
                RawContactWriter.beginSection(clazz.getSimpleName());
            }

            if (hashSet.contains(clazz)) {
                throw new IllegalStateException("Cannot initialize " + clazz.getName() + ". Cycle detected.");
            } else {
                if (!components.containsKey(clazz)) {

                    hashSet.add(clazz); // add clazz to hashset to prevent cycles

                    try {
                        Class<?>[] emptyArray = new Class[0];
                        Constructor<?> constructor = clazz.getDeclaredConstructor(emptyArray);  // get declared constructor

                        Object[] emptyObj = new Object[0];
                        Object value = constructor.newInstance(emptyObj);
                        Initializer<?> initializer = (Initializer<?>) value;
                        // Every dependency not yet in the map is built first, so all of them are
                        // in the map by the time create runs.
                        Iterator<? extends Class<?>> iterator = initializer.dependencies().iterator();

                        while (iterator.hasNext()) {
                            Class<?> dependency = iterator.next();
                            if (!components.containsKey(dependency)) {
                                initializeComponent((Class<? extends Initializer<?>>) dependency, hashSet);
                            }
                        }

                        Object component = initializer.create(applicationContext);
                        // The removal matters because the cycle check comes before the cache
                        // check. A class left in the set would be reported as a cycle the next
                        // time it was requested, for example when it is also in the pending set.
                        hashSet.remove(clazz);
                        components.put(clazz, component);

                    } catch (Throwable unhandledExc) {
                        throw new e0_2(4, unhandledExc);
                    }
                }

                return components.get(clazz);
            }
        } finally {
            // Runs on every exit, including the cached return and both throw paths.
            Trace.endSection();
        }
    }

}
