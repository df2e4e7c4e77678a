/*
 * Checks how ConfigSyncTask fetches, applies and saves the gateway's config through
 * GatewayTestBase. Each test sets the gateway's answer built by config(version, interval, extra).
 * Together they pin when a sync runs: at init, when forced, after the interval, and without
 * network only when forced. They also check that the syncing flag is cleared and any speed test
 * ended on every path.
 */
package config;

import android.net.ConnectivityManager;

import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import org.junit.Test;

import java.util.List;

import support.GatewayTestBase;
import xx.xx.xx.xx.speed.SpeedTestScheduler;
import xx.xx.xx.xx.upload.SpeedTestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigSyncTaskTest extends GatewayTestBase {

    @Test
    public void initSyncsAppliesAndSavesConfig() {
        gateway.config = config(3, 3600000L, ",\"isWifiOnly\":true");
        init();

        // With nothing saved yet, the first sync sends configVersion=0; the answer is applied, its
        // isWifiOnly read as wifiOnly, and the raw text stored under ta_sp_config.
        assertEquals(List.of("app=sdk&configVersion=0"), gateway.configQueries);
        AppConfig applied = ConfigManager.getInstance().config;
        assertEquals(3, applied.configVersion);
        assertEquals(3600000L, applied.configInterval);
        assertTrue(applied.wifiOnly);
        assertEquals(gateway.config, SpUtils.getInstance(TaContext.getContext()).getString("ta_sp_config"));
        // The config request itself goes through HTTP tracking and leaves exactly one success row
        // with status 200.
        List<String> http = events("ta_http_event");
        assertEquals(1, http.size());
        assertTrue(http.get(0), http.get(0).startsWith("/apm-gateway/sdk/v1/config|apm.gateway.example|"));
        assertTrue(http.get(0), http.get(0).contains("|success|200|"));

        // A new manager, as at the next start, reloads the saved config.
        assertEquals(3, new ConfigManager().config.configVersion);
    }

    @Test
    public void unchangedConfigIsKeptAndUnforcedSyncWaitsForInterval() {
        gateway.config = config(3, 3600000L, "");
        init();
        ConfigManager manager = ConfigManager.getInstance();
        AppConfig first = manager.config;

        // Unforced, and the 3600000 ms interval has not passed since the sync at init, so no
        // second query is made.
        new ConfigSyncTask(manager, false).run();
        assertEquals(1, gateway.configQueries.size());

        // Forced, it sends the current version 3; an answer with the same version leaves the
        // applied object the very same instance, and syncing is false afterwards.
        new ConfigSyncTask(manager, true).run();
        assertEquals("app=sdk&configVersion=3", gateway.configQueries.get(1));
        assertSame(first, manager.config);
        assertFalse(manager.syncing.get());
    }

    @Test
    public void configWithoutIntervalIsNotApplied() {
        // An interval of 0 makes the answer unusable: nothing is applied, so the version stays 0,
        // and nothing is saved.
        gateway.config = config(5, 0L, "");
        init();
        assertEquals(0, ConfigManager.getInstance().config.configVersion);
        assertEquals("", SpUtils.getInstance(TaContext.getContext()).getString("ta_sp_config"));

        // Nor is one saved so: the next start takes the defaults.
        SpUtils.getInstance(TaContext.getContext()).saveString("ta_sp_config", gateway.config);
        // A saved config with a 0 interval is ignored on load too, leaving the default interval of
        // 43200000 ms, twelve hours.
        assertEquals(43200000L, new ConfigManager().config.configInterval);
    }

    @Test
    public void unreachableGatewayEndsSyncAndItsSpeedTest() throws Exception {
        TaContext.init(app);
        // With the gateway unreachable, the failed request must still clear syncing, bring the
        // speed-test reference count back to 0 and leave no active test.
        withGatewayDown(new ConfigSyncTask(ConfigManager.getInstance(), true));
        assertFalse(ConfigManager.getInstance().syncing.get());
        assertEquals(0, SpeedTestScheduler.InstanceHolder.INSTANCE.refCount.get());
        assertTrue(SpeedTestManager.activeTests.isEmpty());
    }

    @Test
    public void errorAnswerIsRecordedAndSyncRetriesLater() {
        init();
        assertEquals(1, gateway.configQueries.size());
        List<String> http = events("ta_http_event");
        assertEquals(1, http.size());
        // Here the gateway answers 404, which the HTTP row records as server_error.
        assertTrue(http.get(0), http.get(0).contains("|server_error|404|"));

        // No success was saved, so the next unforced sync goes ahead.
        gateway.config = config(4, 3600000L, "");
        new ConfigSyncTask(ConfigManager.getInstance(), false).run();
        // Version 4 being applied shows that the unforced run reached the gateway this time.
        assertEquals(4, ConfigManager.getInstance().config.configVersion);
    }

    @Test
    public void withoutNetworkOnlyForcedSyncRuns() {
        TaContext.init(app);
        // With no active network, isNetworkAvailable is false, so the unforced task sends nothing,
        // while the forced one still queries and applies version 6.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        gateway.config = config(6, 3600000L, "");
        new ConfigSyncTask(ConfigManager.getInstance(), false).run();
        assertEquals(0, gateway.configQueries.size());

        new ConfigSyncTask(ConfigManager.getInstance(), true).run();
        assertEquals(6, ConfigManager.getInstance().config.configVersion);
    }
}
