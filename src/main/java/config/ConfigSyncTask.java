/*
 * Runs one config fetch, which ends at once unless ConfigManager.shouldSync allows it. It then
 * GETs the config endpoint for the current configVersion and records the call as an HTTP analytics
 * event, with a speed test started before it and stopped after it. A successful non-empty reply
 * with a positive configInterval replaces manager.config and is saved as raw JSON under
 * ta_sp_config, where ConfigManager.loadConfig reads it next time. The last-success timestamp that
 * throttles later syncs is written for every successful reply.
 */
package config;

import android.text.TextUtils;

import com.transsion.json.Tson;
import com.transsion.mi.sdk.ta.analytics.bean.TaRemoteConfig;
import com.transsion.mi.sdk.ta.core.bean.TaHttpResponse;
import com.transsion.mi.sdk.ta.core.http.HttpConnection;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import java.net.URI;
import java.net.URISyntaxException;

import xx.xx.xx.xx.analytics.HttpAnalyticsData;
import xx.xx.xx.xx.analytics.HttpEventRecorder;
import xx.xx.xx.xx.speed.NetworkSpeedMonitor;
import xx.xx.xx.xx.upload.SpeedTestManager;

/**
 * sync server config to local
 */
public class ConfigSyncTask implements Runnable {
    public final ConfigManager manager;
    public final boolean force;

    public ConfigSyncTask(ConfigManager manager, boolean force) {
        this.manager = manager;
        this.force = force;
    }

    @Override
    public void run() {
        if(!ConfigManager.shouldSync(manager,force)) {
            return;
        }

        final long startSyncMs = System.currentTimeMillis();
        manager.syncing.set(true);

        String gatewayHost = ConfigManager.getGatewayHost();
        // The host comes from the work mode; sending the current configVersion lets the server
        // reply with empty content when nothing has changed.
        String url = "https://"+gatewayHost+"/apm-gateway/sdk/v1/config?app=sdk&configVersion=" + manager.config.configVersion ;
        L.d("get remoteConfig url"+url);

        URI uri = null;
        HttpAnalyticsData record = new HttpAnalyticsData();
        record.eventTime = System.currentTimeMillis();
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (uri != null) {
            record.domain = uri.getHost();
            record.path = uri.getPath();
            // Uses the query length as the request size; with configVersion 0 the query
            // app=sdk&configVersion=0 gives 23.
            record.requestSize = uri.getQuery().length();
        }
        SpeedTestManager.startTest(record.path);
        record.networkType = NetworkUtils.getNetworkType(TaContext.getContext()).ordinal();
        try {
            TaHttpResponse response;
            try {
                response = HttpConnection.get(url);
            } catch (Exception e) {
                // The speed test started above ends with the request, also when it throws.
                SpeedTestManager.stopTest(record.path);
                throw e;
            }
            L.d("get remoteConfig code"+response.httpCode);
            record.networkSpeed = NetworkSpeedMonitor.InstanceHolder.INSTANCE.getSpeed();
            record.resultCode = response.httpCode;
            record.totalDuration = System.currentTimeMillis() -startSyncMs;
            SpeedTestManager.stopTest(record.path);
            // Cleared here, before the reply is parsed, so the flag covers only the network phase.
            manager.syncing.set(false);

            if (response.isSuccess) {
                record.responseSize = response.responseContent != null ? response.responseContent.length():0;
                record.requestCode = NetworkUtils.getErrorType("success");
                // Saved before the body is parsed, so a reply that fails to parse still delays the
                // next unforced sync by a full configInterval; the parse exception ends in the
                // outer catch.
                SpUtils.getInstance(TaContext.getContext()).saveLong("ta_last_sync_config_success_time",System.currentTimeMillis());
                HttpEventRecorder.recordHttpEvent(record);

                // Empty content means the config was not modified
                if (!TextUtils.isEmpty(response.responseContent)) {
                    TaRemoteConfig remoteConfig = Tson.fromJson(response.responseContent, TaRemoteConfig.class);
                    // A reply whose configInterval is zero or less is neither applied nor saved,
                    // the same check that loadConfig makes.
                    if(remoteConfig.configInterval>0){
                        manager.config = new AppConfig(new AppConfig.Builder(new AppConfig()).applyRemoteConfig(remoteConfig));
                        SpUtils.getInstance(TaContext.getContext()).saveString("ta_sp_config",response.responseContent);
                        L.d("get remote config success"+remoteConfig.toString());
                    }
                }
                else {
                    L.d("get remoteConfig success, config not modified");
                }
            }
            else {
                record.responseSize = response.responseContent != null ?response.responseContent.length():0;
                // For a failed status the error type is derived from the response body text
                // instead of from "success".
                record.requestCode = NetworkUtils.getErrorType(response.responseContent);
                HttpEventRecorder.recordHttpEvent(record);
            }
        } catch (Exception e) {
            // Catches failures of both the request and the JSON parsing; no event is recorded when
            // the request itself throws.
            L.e("get config fail"+e.toString());
            manager.syncing.set(false);
        }
    }
}
