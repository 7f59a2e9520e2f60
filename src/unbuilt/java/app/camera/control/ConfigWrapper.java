/*
 * Wraps a ReadableConfig for ConfigProvider; the constructor rejects null with
 * NullPointerException, so getConfig never returns null.
 */
package app.camera.control;

import static java.util.Objects.requireNonNull;

import androidx.annotation.NonNull;

import config.ConfigProvider;
import config.ReadableConfig;

public class ConfigWrapper implements ConfigProvider {

    public final ReadableConfig config;

    public ConfigWrapper(@NonNull ReadableConfig config) {
        this.config = requireNonNull(config);
    }

    @NonNull
    @Override
    public final ReadableConfig getConfig() {
        return config;
    }
}
