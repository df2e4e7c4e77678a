/*
 * Keeps the process-wide AppConfig in a lazily created singleton, which loads the last saved
 * server config from shared preferences when it is built, or else the defaults. shouldSync decides
 * whether ConfigSyncTask may fetch a new config, and getGatewayHost picks the server host from the
 * SDK work mode. The sync task writes the new config back into this manager and sets the syncing
 * flag.
 */
package config;

import android.content.Context;
import android.text.TextUtils;

import com.transsion.json.Tson;
import com.transsion.mi.sdk.ta.analytics.bean.TaRemoteConfig;
import com.transsion.mi.sdk.ta.core.TAnalyticsCore;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * manage app config,refresh config updating.
 */
public class ConfigManager {

    public static volatile ConfigManager instance;
    /**
     * Set true by ConfigSyncTask while its request is in flight, and cleared once a response or an
     * exception arrives.
     */
    public AtomicBoolean syncing = new AtomicBoolean(false);
    public AppConfig config;

    public ConfigManager() {
        loadConfig();
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance, with its
     * config loaded, visible to other threads.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns an empty string when no context is available, for any other work mode, or if reading
     * the mode throws.
     */
    public static String getGatewayHost(){
        try{
            Context ctx = TaContext.getContext();
            if (ctx == null) {
                return "";
            }
            switch (TAnalyticsCore.getWorkMode()) {
                case MODE_ONLINE:
                    return "apm.gateway.example";
                case MODE_TEST:
                    return "test-gateway.gateway.example";
                default:
                    return "";
            }
        }catch (Exception e){
            L.e(e);
        }
        return "";
    }

    /**
     * With force true both checks are skipped. Otherwise, with the default interval of 43200000
     * ms, a last success 3600000 ms ago gives 3600000 < 43200000, so it returns false.
     */
    public static boolean shouldSync(ConfigManager manager, boolean force) {
        long currentTimeMs = System.currentTimeMillis();
        if (!force) {
            if (!NetworkUtils.isNetworkAvailable()) {
                L.d("sync config fail, no network");
                return false;
            }

            long lastTimeMs = SpUtils.getInstance(TaContext.getContext()).getLong("ta_last_sync_config_success_time");
            if (currentTimeMs - lastTimeMs < manager.config.configInterval) {
                L.d("sync config interval not satisfied");
                return false;
            }
        }
        return true;
    }

    /**
     * A saved config is parsed and kept only if its configInterval is positive. Otherwise, or if
     * parsing fails or nothing is saved, the defaults are used.
     */
    public void loadConfig() {
        // Returns early so that a config already in place, such as one set by a sync, is not
        // replaced by the saved copy.
        if (config != null) {
            return;
        }
        String savedConfig = SpUtils.getInstance(TaContext.getContext()).getString("ta_sp_config");
        if (!TextUtils.isEmpty(savedConfig)) {
            try{
                TaRemoteConfig remoteConfig = Tson.fromJson(savedConfig, TaRemoteConfig.class);
                AppConfig c = new AppConfig(new AppConfig.Builder(new AppConfig()).applyRemoteConfig(remoteConfig));
                if(c.configInterval>0){
                    config = c;
                    return ;
                }
            }catch (Exception e){
                e.printStackTrace();
                //ignore
            }
        }

        config = new AppConfig();
    }
}
