/*
 * Tests how NetworkSpeedMonitor turns byte-and-time samples into a speed and a NetworkLevel. It
 * also tests how SpeedTestManager and SpeedTestScheduler start and stop sampling around HTTP
 * requests. The first test sends a real OkHttp request through OkHttpAnalyticsInterceptor to the
 * local gateway, with a second interceptor that fakes received traffic and clock time on the
 * scheduler's looper. The second races two startTest calls, and the third feeds samples straight
 * in to see when the level changes.
 */
package xx.xx.xx.xx.speed;

import com.transsion.mi.sdk.ta.analytics.http.OkHttpAnalyticsInterceptor;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import support.GatewayTestBase;
import xx.xx.xx.xx.upload.SpeedTestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NetworkSpeedMonitorTest extends GatewayTestBase {

    /** Feeds samples of the given speed, 100 ms each. */
    private static void feed(NetworkSpeedMonitor monitor, int kbps, int count) {
        for (int i = 0; i < count; i++) {
            // kbps × 100 / 8 is the number of bytes that 100 ms carries at that rate, so 400
            // kbit/s gives 5000 bytes.
            monitor.recordSample(kbps * 100L / 8, 100);
        }
    }

    @Test
    public void runningRequestFeedsSpeedIntoLevelAndHttpEvent() throws Exception {
        init();
        NetworkSpeedMonitor monitor = NetworkSpeedMonitor.InstanceHolder.INSTANCE;
        SpeedTestScheduler scheduler = SpeedTestScheduler.InstanceHolder.INSTANCE;
        List<NetworkLevel> changes = new ArrayList<>();
        NetworkSpeedMonitor.LevelListener listener = changes::add;
        // Received bytes start at 0, so the first sample measures from there.
        ShadowTrafficStats.setTotalRxBytes(0);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new OkHttpAnalyticsInterceptor())
                .addInterceptor(chain -> {
                    // While the request runs: 25,000 bytes every 500 ms is 400 kbit/s.
                    shadowOf(scheduler.handler.getLooper()).idle();
                    // Each of the six steps raises the byte count by 25,000, moves the clock 500
                    // ms on, and then lets the sampling loop run once.
                    for (int i = 1; i <= 6; i++) {
                        ShadowTrafficStats.setTotalRxBytes(25000 * i);
                        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
                        shadowOf(scheduler.handler.getLooper()).idle();
                    }
                    // The request proceeds only after all samples are in, so the speed test is
                    // running for all of them.
                    return chain.proceed(chain.request());
                }).build();
        Request request = new Request.Builder().url("https://apm.gateway.example/apm-gateway/event/upload")
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        // The listener is added for this request only and removed in finally, because the monitor
        // is a shared singleton.
        monitor.listeners.add(listener);
        try {
            client.newCall(request).execute().close();
        } finally {
            monitor.listeners.remove(listener);
        }
        settle();

        // The estimate is averaged in log space, so it may come out a hair under.
        assertEquals(400, monitor.getSpeed(), 1);
        // 400 kbit/s falls in EXCELLENT, and the change is reported only once.
        assertEquals(List.of(NetworkLevel.EXCELLENT), changes);
        // After the request ends no test is running: the count is back to 0 and no message 1 is
        // still queued.
        assertEquals(0, scheduler.refCount.get());
        assertFalse(scheduler.handler.hasMessages(1));
        List<String> http = events("ta_http_event");
        String[] last = http.get(http.size() - 1).split("\\|");
        assertEquals("/apm-gateway/event/upload", last[0]);
        // The last http event's third field carries the speed measured during the request.
        assertEquals(monitor.getSpeed(), Integer.parseInt(last[2]));
    }

    @Test
    public void simultaneousStartsOnTwoPathsShareOneSamplingLoop() throws Exception {
        // The real map is saved here and put back in finally, so later tests see it.
        LinkedHashMap<String, Boolean> activeTests = SpeedTestManager.activeTests;
        CyclicBarrier bothLooking = new CyclicBarrier(2);
        // Each look at the running tests waits until the other request looks too, or 500 ms.
        SpeedTestManager.activeTests = new LinkedHashMap<>() {
            @Override
            public boolean containsValue(Object value) {
                // The answer is taken before waiting, so each thread reports the map as it stood
                // when it looked, even if the other thread starts a test meanwhile.
                boolean found = super.containsValue(value);
                try {
                    bothLooking.await(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // the other request is not looking at the same time
                }
                return found;
            }
        };
        try {
            // /a starts on a second thread while /b starts on this one.
            Thread other = new Thread(() -> SpeedTestManager.startTest("/a"));
            other.start();
            SpeedTestManager.startTest("/b");
            other.join();
            SpeedTestManager.stopTest("/a");
            SpeedTestManager.stopTest("/b");
        } finally {
            SpeedTestManager.activeTests = activeTests;
        }
        // The count ending at 0 shows that the two starts and the two stops balanced, even with
        // both threads looking at once.
        assertEquals(0, SpeedTestScheduler.InstanceHolder.INSTANCE.refCount.get());
    }

    @Test
    public void levelChangesOnlyAfterSettlingBeyondMargin() {
        // A new monitor is used instead of the shared singleton, so its level starts at UNKNOWN
        // and no earlier samples count.
        NetworkSpeedMonitor monitor = new NetworkSpeedMonitor();
        List<NetworkLevel> changes = new ArrayList<>();
        monitor.listeners.add(changes::add);

        // Four samples leave the level unknown and six set it, so the first level appears after
        // the fifth or sixth sample.
        feed(monitor, 150, 4);
        assertEquals(NetworkLevel.UNKNOWN, monitor.level.get());
        feed(monitor, 150, 2);
        assertEquals(NetworkLevel.GOOD, monitor.level.get());

        // Slow and zero-length samples are ignored.
        monitor.recordSample(1, 1000);
        // 1 byte in 1000 ms and 1000 bytes in 0 ms both leave the estimate at 150.
        monitor.recordSample(1000, 0);
        assertEquals(150, monitor.getSpeed(), 1);

        // Into the next band, but not 25% past its edge: the level stays.
        feed(monitor, 220, 60);
        // getLevel() gives the band of the current speed, while the level field holds the last
        // level announced; here the two differ.
        assertEquals(NetworkLevel.EXCELLENT, monitor.getLevel());
        assertEquals(NetworkLevel.GOOD, monitor.level.get());

        // At 400 the announced level finally moves, and the listener has heard exactly two
        // changes.
        feed(monitor, 400, 60);
        assertEquals(NetworkLevel.EXCELLENT, monitor.level.get());
        assertEquals(List.of(NetworkLevel.GOOD, NetworkLevel.EXCELLENT), changes);
    }
}
