/*
 * A singleton owns a HandlerThread and handles its own message 1. Each run takes a sample and
 * reposts itself after 500 ms while refCount is above zero. sample is synchronized, so the loop
 * and finishSampling never interleave. Each sample reports the received-byte delta and the time
 * since the previous sample, or since startTime for the first one. The loop is started, and
 * refCount and startTime are set, from outside this class.
 */
package xx.xx.xx.xx.speed;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sampling loop behind SpeedTestManager: while a request is measured, message 1 reads the
 * device's received bytes and feeds the bytes and milliseconds since the previous sample into
 * NetworkSpeedMonitor, then comes back after SAMPLE_INTERVAL_MS.
 */
public class SpeedTestScheduler implements Handler.Callback {

    public static final long SAMPLE_INTERVAL_MS = 500L;

    /**
     * Time of the previous sample; -1 until the first one, which is measured from startTime.
     */
    public static volatile long lastSample = -1L;

    /**
     * Holder idiom: the instance and its thread are created on the first access to INSTANCE.
     */
    public static class InstanceHolder {
        public static final SpeedTestScheduler INSTANCE = new SpeedTestScheduler();
    }

    /**
     * Number of requests being measured; the loop reschedules itself only while this is positive.
     */
    public final AtomicInteger refCount = new AtomicInteger(0);
    public final Handler handler;
    public volatile long startTime;
    /**
     * -1 means there is no baseline yet: the first sample after construction or finishSampling
     * only stores the count.
     */
    private long lastRxBytes = -1L;

    public SpeedTestScheduler() {
        HandlerThread thread = new HandlerThread("Ta Speed");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message codes are left to the Handler's default handling.
        if (msg.what != 1) {
            return false;
        }
        sample();
        // A stop racing this message must not leave a loop running with no request measured.
        if (refCount.get() > 0) {
            handler.sendEmptyMessageDelayed(1, SAMPLE_INTERVAL_MS);
        }
        return true;
    }

    /**
     * Takes the last sample of a measurement and forgets the byte count it started from.
     */
    public synchronized void finishSampling() {
        sample();
        lastRxBytes = -1L;
    }

    private synchronized void sample() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        // TrafficStats returns a negative value when the device cannot report counts; such a
        // sample is skipped and the old baseline is kept.
        if (rxBytes < 0) {
            return;
        }
        if (lastRxBytes >= 0) {
            // Example: with startTime 1000 and a first reported sample at 1500, 40000 bytes above
            // the baseline are recorded as 40000 bytes over 500 ms.
            long previous = lastSample < 0 ? startTime : lastSample;
            NetworkSpeedMonitor.InstanceHolder.INSTANCE.recordSample(rxBytes - lastRxBytes, now - previous);
            lastSample = now;
        }
        lastRxBytes = rxBytes;
    }
}
