/*
 * Answers one Firebase query for an app through a Reply, with the query chosen by kind. Kind 0
 * reports messaging auto-init state, kind 1 describes the app with its options, data-collection
 * flag and plugin constants, kind 2 hands off to the plugin registry, and any higher kind returns
 * Remote Config settings plus all parameter values. In kinds 0, 1 and 3 and up, any exception
 * thrown during the work is caught and sent through reply.error.
 */
package app.worker;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import app.collections.EmptyMap;
import app.firebase.config.ConfigApi;
import app.firebase.core.AppData;
import app.firebase.core.CoreApi;
import app.firebase.core.OptionsData;
import app.reply.Reply;
import app.util.Executors2;

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FirebaseTask implements Runnable {
    public final int kind;
    public final FirebaseApp app;
    public final Reply callback;

    public FirebaseTask(FirebaseApp firebaseApp, Reply reply, int kind) {
        this.kind = kind;
        this.app = firebaseApp;
        this.callback = reply;
    }

    /**
     * The ConfigApi is not stored; it only selects kind 3, the Remote Config case.
     */
    public FirebaseTask(FirebaseApp firebaseApp, ConfigApi configApi, Reply reply) {
        this.kind = 3;
        this.app = firebaseApp;
        this.callback = reply;
    }

    /**
     * The CoreApi is not stored; it only selects kind 1.
     */
    public FirebaseTask(FirebaseApp firebaseApp, Reply reply, CoreApi coreApi) {
        this.kind = 1;
        this.app = firebaseApp;
        this.callback = reply;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FirebaseApp firebaseApp = this.app;
                Reply reply = this.callback;
                try {
                    HashMap hashMap = new HashMap();
                    // Only the app named [DEFAULT] gets AUTO_INIT_ENABLED, read from the default
                    // FirebaseMessaging instance; any other app gets an empty map.
                    if (firebaseApp.getName().equals("[DEFAULT]")) {
                        hashMap.put("AUTO_INIT_ENABLED", Boolean.valueOf(FirebaseMessaging.getInstance().isAutoInitEnabled()));
                    }
                    reply.success(hashMap);
                    return;
                } catch (Exception e) {
                    reply.error(e);
                    return;
                }
            case 1:
                FirebaseApp firebaseApp2 = this.app;
                Reply reply2 = this.callback;
                try {
                    Map map = (Map) Executors2.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(firebaseApp2));
                    // A null constants map becomes empty, so an app with no plugin constants still
                    // gets a reply; the entries are copied into a HashMap sized to the entry
                    // count, and a non-String key fails the cast and becomes an error reply.
                    if (map == null) {
                        map = EmptyMap.INSTANCE;
                    }
                    int size = map.size();
                    HashMap hashMap2 = new HashMap(size);
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        hashMap2.put((String) entry.getKey(), entry.getValue());
                    }
                    String name = firebaseApp2.getName();
                    // Null-checks the name and options; a NullPointerException here is caught and
                    // sent as an error reply.
                    name.getClass();
                    FirebaseOptions options = firebaseApp2.getOptions();
                    options.getClass();
                    OptionsData optionsData = CoreApi.toOptionsData(options);
                    boolean isDataCollectionDefaultEnabled = firebaseApp2.isDataCollectionDefaultEnabled();
                    reply2.success(new AppData(name, optionsData, Boolean.valueOf(isDataCollectionDefaultEnabled), hashMap2));
                    return;
                } catch (Exception e) {
                    reply2.error(e);
                    return;
                }
            case 2:
                FlutterFirebasePluginRegistry.b(this.app, this.callback);
                return;
            default:
                FirebaseApp firebaseApp3 = this.app;
                Reply reply3 = this.callback;
                try {
                    FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance(firebaseApp3);
                    instance.getClass();
                    HashMap settings = ConfigApi.settingsOf(instance);
                    // Copies the settings so that adding parameters leaves the map returned by
                    // settingsOf unchanged.
                    HashMap hashMap3 = new HashMap(settings);
                    Map<String, FirebaseRemoteConfigValue> all = instance.getAll();
                    all.getClass();
                    hashMap3.put("parameters", ConfigApi.encodeValues(all));
                    reply3.success(hashMap3);
                    return;
                } catch (Exception e) {
                    reply3.error(e);
                    return;
                }
        }
    }
}
