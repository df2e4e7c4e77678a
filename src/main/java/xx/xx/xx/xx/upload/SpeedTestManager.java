package xx.xx.xx.xx.upload;

import android.os.SystemClock;

import com.transsion.mi.sdk.ta.core.utils.L;

import java.util.LinkedHashMap;

import xx.xx.xx.xx.speed.NetworkLevel;
import xx.xx.xx.xx.speed.NetworkSpeedMonitor;
import xx.xx.xx.xx.speed.SpeedEstimator;
import xx.xx.xx.xx.speed.SpeedTestScheduler;

/**
 * Tracks requests being measured, keyed by path, so the shared sampling loop runs while any are
 * active. Two concurrent requests with the same path share one entry. Starts and stops take turns,
 * so the check of the map and its change are one step.
 */
public class SpeedTestManager {
    public static LinkedHashMap<String, Boolean> activeTests = new LinkedHashMap<>();

    public static synchronized void startTest(String path) {
        boolean testRunning = false;
        try {
            // If a test is already running, the estimate keeps accumulating; only the first test
            // resets it.
            testRunning = activeTests.containsValue(true);
        } catch (Exception e) {
        }
        if (!testRunning) {
            L.d("start speed test");
            NetworkSpeedMonitor monitor = NetworkSpeedMonitor.InstanceHolder.INSTANCE;
            SpeedEstimator estimator = monitor.estimator;
            if (estimator != null) {
                // -1 makes getLevel report UNKNOWN and getSpeed report 0. With the count at 0, the
                // next sample replaces the estimate outright.
                estimator.estimate = -1.0;
                estimator.sampleCount = 0;
            }
            monitor.level.set(NetworkLevel.UNKNOWN);
            SpeedTestScheduler scheduler = SpeedTestScheduler.InstanceHolder.INSTANCE;
            // only the first running test starts the sampling loop
            if (scheduler.refCount.getAndIncrement() == 0) {
                scheduler.handler.sendEmptyMessage(1);
                scheduler.startTime = SystemClock.elapsedRealtime();
            }
        }
        try {
            activeTests.put(path, true);
        } catch (Exception e) {
        }
    }

    public static synchronized void stopTest(String path) {
        try {
            activeTests.remove(path);
        } catch (Exception e) {
        }
        boolean testRunning = false;
        try {
            testRunning = activeTests.containsValue(true);
        } catch (Exception e) {
        }
        // refCount only moves when no path is active, so it counts measuring sessions rather than
        // individual requests.
        if (!testRunning) {
            L.d("stop speed test");
            SpeedTestScheduler scheduler = SpeedTestScheduler.InstanceHolder.INSTANCE;
            // the last running test stops the sampling loop
            if (scheduler.refCount.decrementAndGet() == 0) {
                scheduler.handler.removeMessages(1);
                scheduler.finishSampling();
                // Resets the scheduler's last sample so the next session starts without a previous
                // value.
                SpeedTestScheduler.lastSample = -1L;
            }
        }
    }
}
