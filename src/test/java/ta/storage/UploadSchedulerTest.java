/*
 * Drives UploadScheduler through foreground changes, clock time and network state against the
 * local GatewayServer, and checks what it sends and what it keeps. Events are tracked through
 * EventReporter; foreground() sets SessionState, tells the scheduler, and lets the upload run. The
 * gateway's recorded uploads and the event store then show whether a batch went out, what it held
 * and which rows were deleted. Config served by the gateway turns on switches such as the function
 * flag and Wi-Fi only.
 */
package ta.storage;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import event.EventReporter;
import support.GatewayTestBase;
import tracking.SessionState;
import xx.xx.xx.xx.speed.SpeedTestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadSchedulerTest extends GatewayTestBase {

    /**
     * Tracks count active events numbered from 0, all with the same session and duration.
     */
    private static void track(int count) {
        for (int i = 0; i < count; i++) {
            EventReporter.getInstance().track("ta_active_event", i + "|session|1000");
        }
    }

    private static void foreground(boolean inForeground) {
        // SessionState is set first, so it already matches the value handed to
        // onForegroundChanged.
        SessionState.inForeground = inForeground;
        UploadScheduler.getInstance().onForegroundChanged(inForeground);
        settle();
    }

    private void connectWifi() {
        // Replaces the active network with a connected Wi-Fi one; the default Robolectric network
        // is mobile, which the Wi-Fi-only test relies on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void leavingForegroundUploadsBatchAndDeletesSentRows() {
        init();
        EventReporter.getInstance().track("ta_launch_event", "launch|850|1850");
        EventReporter.getInstance().track("ta_active_event", "0|session|1000");
        EventReporter.getInstance().track("other_event", "x");
        foreground(false);

        assertEquals(1, gateway.uploads.size());
        JsonObject body = gateway.uploads.get(0);
        JsonObject common = body.getAsJsonObject("common_data");
        assertEquals(app.getPackageName(), common.get("pkg").getAsString());
        assertEquals("1.0.0.2", common.get("sdk_v").getAsString());
        // The advertising ID comes out empty because the AdvertisingIdClient used here always
        // throws.
        assertEquals("", common.get("gaid").getAsString());
        JsonObject data = body.getAsJsonObject("event_data");
        // The config request's own ta_http_event is in the batch too.
        assertEquals(4, data.get("event_count").getAsInt());
        assertEquals("launch|850|1850", data.getAsJsonObject("launch_event").getAsJsonArray("data").get(0).getAsString());
        assertEquals("0|session|1000", data.getAsJsonObject("active_event").getAsJsonArray("data").get(0).getAsString());
        assertTrue(data.getAsJsonObject("http_event").getAsJsonArray("data").get(0).getAsString()
                .startsWith("/apm-gateway/sdk/v1/config|"));

        // Only the upload request's own http event is left: the sent rows were deleted, and this
        // event was stored after the batch was built.
        List<String> left = events();
        assertEquals(1, left.size());
        assertTrue(left.get(0), left.get(0).startsWith("ta_http_event:/apm-gateway/event/upload|apm.gateway.example|"));
        // A successful upload records its time under this key.
        assertTrue(SpUtils.getInstance(TaContext.getContext()).getLong("ta_last_upload_success_time") > 0);
    }

    @Test
    public void foregroundCycleUploadsOnlyWhenIntervalsAllow() {
        init();
        track(2);
        // The first foreground change sends one batch and records the first success time.
        foreground(true);
        assertEquals(1, gateway.uploads.size());

        // Defaults: a 5 minute foreground interval since the last success.
        track(2);
        // 61 s is still short of the default five minutes since the last success, so the count
        // stays at 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        settle();
        assertEquals(1, gateway.uploads.size());

        // This config sets every upload interval to 0, so once ConfigSyncTask applies it, the next
        // settle after 61 s sends the two waiting events.
        gateway.config = config(1, 3600000L, "");
        new config.ConfigSyncTask(config.ConfigManager.getInstance(), true).run();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        settle();
        assertEquals(2, gateway.uploads.size());
    }

    @Test
    public void singleEventIsNotUploaded() {
        // The config is set before init() so that the first query already gets it; with nothing
        // tracked, only the config request's own http event is stored, and that single event is
        // not sent.
        gateway.config = config(1, 3600000L, "");
        init();
        foreground(false);
        assertEquals(0, gateway.uploads.size());
    }

    /**
     * The foreground change runs while the server is stopped, so the POST fails; the server is
     * back up when this returns.
     */
    private static void foregroundWithGatewayDown(boolean inForeground) throws Exception {
        withGatewayDown(() -> foreground(inForeground));
    }

    @Test
    public void failedPostIsRetriedInForegroundOnly() throws Exception {
        init();
        track(2);
        foregroundWithGatewayDown(true);
        // Five seconds later, with the server back, the foreground retry goes through and counts
        // as one retry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        settle();
        assertEquals(1, gateway.uploads.size());
        assertEquals(1, UploadScheduler.getInstance().retryCount);

        track(2);
        foregroundWithGatewayDown(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        settle();
        // No retry happens in the background, so nothing reaches the server and the store still
        // holds three rows.
        assertEquals(0, gateway.uploads.size());
        assertEquals(3, events().size());
        // The failed POST's speed test ended with it.
        assertEquals(0, SpeedTestScheduler.InstanceHolder.INSTANCE.refCount.get());
    }

    @Test
    public void functionSwitchOffStoresAndSendsNothing() {
        // The extra text is appended after the defaults, so the JSON carries isFunctionOn twice,
        // with false last.
        gateway.config = config(1, 3600000L, ",\"isFunctionOn\":false");
        init();
        track(2);
        foreground(false);
        assertEquals(0, gateway.uploads.size());
        // At most one row may be left, so the two tracked events were not kept.
        assertTrue(events().size() <= 1);
    }

    @Test
    public void wifiOnlySendsNothingOnMobileNetwork() {
        gateway.config = config(1, 3600000L, ",\"isWifiOnly\":true");
        init();
        track(2);
        foreground(false);
        assertEquals(0, gateway.uploads.size());

        // The same stored events are sent once the active network is Wi-Fi.
        connectWifi();
        foreground(false);
        assertEquals(1, gateway.uploads.size());
    }

    @Test
    public void noNetworkSendsNothing() {
        init();
        track(2);
        // A null active network means no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        foreground(false);
        assertEquals(0, gateway.uploads.size());
    }
}
