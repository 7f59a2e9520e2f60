/*
 * Creates one MutableConfig when constructed and returns that same instance every time, so all
 * callers share and change it.
 */
package app.camera.control;

import androidx.annotation.NonNull;

import core.ConfigSource;

import config.MutableConfig;

public final class ConfigHolder implements ConfigSource {

    public final MutableConfig config = MutableConfig.create();

    @NonNull
    @Override
    public final MutableConfig getMutableConfig() {
        return config;
    }
}
