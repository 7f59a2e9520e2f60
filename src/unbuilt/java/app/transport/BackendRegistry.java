/*
 * Builds backends by name on first request and caches each one, so later lookups of that name
 * return the same instance. getBackend is synchronized over the shared map. It gets a factory from
 * the helper and hands it a BackendContext built from the host's owner, state and extra fields.
 */
package app.transport;

import android.content.Context;

import app.plugin.PluginHost;

import clock.TimeSource;

import com.google.android.datatransport.cct.CctBackendFactory;

import support.ContextHelper;

import java.util.HashMap;

/**
 * Creates backends through their factories and caches one instance per
 * backend name.
 */
public final class BackendRegistry {
    public final ContextHelper factories;
    public final HashMap backends;
    public final PluginHost dependencies;

    public BackendRegistry(Context context, PluginHost dependencies) {
        ContextHelper backendFactoryProvider = new ContextHelper(context, 13);
        backends = new HashMap();
        factories = backendFactoryProvider;
        this.dependencies = dependencies;
    }

    public final synchronized Backend getBackend(String backendName) {
        if (backends.containsKey(backendName)) {
            Object obj = backends.get(backendName);
            return (Backend) obj;
        }
        // When no factory exists for the name, nothing is cached, so the lookup repeats on every
        // later call.
        CctBackendFactory factory = factories.getBackendFactory(backendName);
        if (factory == null) {
            return null;
        }
        PluginHost deps = dependencies;
        // These casts need the host fields to hold a Context and two TimeSource clocks, or a
        // ClassCastException is thrown.
        Context context = (Context) deps.owner;
        TimeSource uptimeClock = (TimeSource) deps.state;
        TimeSource wallClock = (TimeSource) deps.extra;
        BackendContext creationContext =
                new BackendContext(context, uptimeClock, wallClock, backendName);
        Backend backend = factory.create(creationContext);
        backends.put(backendName, backend);
        return backend;
    }
}
