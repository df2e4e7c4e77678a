/*
 * Holds the SDK's runtime settings as a snapshot of final fields, built from a mutable Builder.
 * The Builder starts from built-in defaults, can copy an existing AppConfig, and applyRemoteConfig
 * overwrites all of its fields from a server TaRemoteConfig. ConfigManager and ConfigSyncTask
 * chain these as new AppConfig(new Builder(new AppConfig()).applyRemoteConfig(remote)). Only
 * eventConfigs is a mutable object, and its list reference passes unchanged between Builder and
 * AppConfig, so both share one list.
 */
package config;

import com.transsion.mi.sdk.ta.analytics.bean.TaEventConfig;
import com.transsion.mi.sdk.ta.analytics.bean.TaRemoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * app config model
 */

public class AppConfig {

    public final boolean functionOn;
    /**
     * Minimum gap in milliseconds between successful config syncs, checked by
     * ConfigManager.shouldSync; a config with a value of zero or less is rejected when it is
     * loaded or synced.
     */
    public final long configInterval;
    public final long minUploadInterval;
    public final long maxCacheSize;
    public final long maxUploadSize;
    public final long maxUploadCount;
    public final int maxSessionRetryCount;
    public final long foregroundUploadInterval;
    public final long uploadInterval;
    /**
     * Sent as the configVersion query parameter when syncing, and a reply with empty content is
     * taken as not modified for this version.
     */
    public final int configVersion;
    public final boolean wifiOnly;
    public final List<TaEventConfig> eventConfigs;

    /**
     * Yields the Builder defaults, such as functionOn true and wifiOnly false; ConfigManager falls
     * back to this when no usable saved config exists.
     */
    public AppConfig() {
        this(new Builder());
    }

    /**
     * Copies each Builder field by value, except eventConfigs, whose list reference is kept, so
     * later changes to the builder's list also show in this config.
     */
    public AppConfig(Builder builder) {
        this.functionOn = builder.functionOn;
        this.configInterval = builder.configInterval;
        this.minUploadInterval = builder.minUploadInterval;
        this.maxCacheSize = builder.maxCacheSize;
        this.maxUploadSize = builder.maxUploadSize;
        this.maxUploadCount = builder.maxUploadCount;
        this.maxSessionRetryCount = builder.maxSessionRetryCount;
        this.foregroundUploadInterval = builder.foregroundUploadInterval;
        this.uploadInterval = builder.uploadInterval;
        this.eventConfigs = builder.eventConfigs;
        this.configVersion = builder.configVersion;
        this.wifiOnly = builder.wifiOnly;
    }

    @Override
    public String toString() {
        return "TanalyticsConfig{" +
                "isFunctionOn=" + functionOn +
                ", configInterval=" + configInterval +
                ", minUploadInterval=" + minUploadInterval +
                ", maxCacheSize=" + maxCacheSize +
                ", maxUploadSize=" + maxUploadSize +
                ", maxUploadCount=" + maxUploadCount +
                ", maxSessionRetryCount=" + maxSessionRetryCount +
                ", foregroundUploadInterval=" + foregroundUploadInterval +
                ", uploadInterval=" + uploadInterval +
                ", eventConfig=" + eventConfigs +
                ", configVersion=" + configVersion +
                ", isWifiOnly=" + wifiOnly +
                '}';
    }

    public static final class Builder {
        public boolean functionOn = true;
        public long configInterval = 43200000L; // 12 hours in millis
        public long minUploadInterval = 10000L;
        public long maxCacheSize = 10485760L;
        public long maxUploadSize = 102400L;
        public long maxUploadCount = 100L;
        public int maxSessionRetryCount = 1;

        public long foregroundUploadInterval = 300000L;
        public long uploadInterval = 7200000L;

        public int configVersion = 0;
        public boolean wifiOnly = false;

        /**
         * Each Builder made with the no-arg constructor gets its own empty list, so a fresh
         * default AppConfig starts with a non-null eventConfigs.
         */
        public List<TaEventConfig> eventConfigs = new ArrayList<TaEventConfig>();

        public Builder() {
        }

        /**
         * Starts from an existing config so a caller can change only some fields; all twelve
         * fields are taken over.
         */
        public Builder(AppConfig config) {
            this.functionOn = config.functionOn;
            this.configInterval = config.configInterval;
            this.minUploadInterval = config.minUploadInterval;
            this.maxCacheSize = config.maxCacheSize;
            this.maxUploadSize = config.maxUploadSize;
            this.maxUploadCount = config.maxUploadCount;
            this.maxSessionRetryCount = config.maxSessionRetryCount;
            this.foregroundUploadInterval = config.foregroundUploadInterval;
            this.configVersion = config.configVersion;
            this.uploadInterval = config.uploadInterval;
            this.eventConfigs = config.eventConfigs;
            this.wifiOnly = config.wifiOnly;
        }

        /**
         * Replaces all twelve fields, so no starting value survives, even where the remote config
         * leaves a field at its own default. It returns this so the result can be passed straight
         * to new AppConfig(builder).
         */
        public Builder applyRemoteConfig(TaRemoteConfig c) {
            this.functionOn = c.isFunctionOn;
            this.configInterval = c.configInterval;
            this.minUploadInterval = c.minUploadInterval;
            this.maxCacheSize = c.maxCacheSize;
            this.maxUploadSize = c.maxUploadSize;
            this.maxUploadCount = c.maxUploadCount;
            this.maxSessionRetryCount = c.maxSessionRetryCount;
            this.foregroundUploadInterval = c.foregroundUploadInterval;
            this.configVersion = c.configVersion;
            this.uploadInterval = c.uploadInterval;
            this.eventConfigs = c.eventConfig;
            this.wifiOnly = c.isWifiOnly;
            return this;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "isFunctionOn=" + functionOn +
                    ", configInterval=" + configInterval +
                    ", minUploadInterval=" + minUploadInterval +
                    ", maxCacheSize=" + maxCacheSize +
                    ", maxUploadSize=" + maxUploadSize +
                    ", maxUploadCount=" + maxUploadCount +
                    ", maxSessionRetryCount=" + maxSessionRetryCount +
                    ", ForegroundUploadInterval=" + foregroundUploadInterval +
                    ", UploadInterval=" + uploadInterval +
                    ", eventConfig=" + eventConfigs +
                    ", configVersion=" + configVersion +
                    '}';
        }
    }
}
