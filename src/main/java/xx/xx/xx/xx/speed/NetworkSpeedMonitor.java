/*
 * Keeps a smoothed throughput estimate in kilobits per second and maps it to a NetworkLevel,
 * telling listeners when a new level has held for several samples. recordSample updates the
 * SpeedEstimator's estimate, then steps a state machine over stabilizing, pendingLevel and
 * stableCount; getLevel and getSpeed read the same estimate. SpeedTestManager resets the estimate
 * and level directly when a test starts.
 */
package xx.xx.xx.xx.speed;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkSpeedMonitor {


    public SpeedEstimator estimator;

    public volatile boolean stabilizing = false;
    public AtomicReference<NetworkLevel> level;
    public AtomicReference<NetworkLevel> pendingLevel;
    public int stableCount;
    public ArrayList<LevelListener> listeners;


    public interface LevelListener {
        void onLevelChanged(NetworkLevel newLevel);
    }


    public static class InstanceHolder {
        public static final NetworkSpeedMonitor INSTANCE = new NetworkSpeedMonitor();
    }

    public NetworkSpeedMonitor() {
        estimator = new SpeedEstimator(0.05);
        level = new AtomicReference<>(NetworkLevel.UNKNOWN);
        listeners = new ArrayList<>();
    }


    /**
     * Rate is bytes per millisecond times 8, which is kbit/s: 5000 bytes in 100 ms gives 50, times
     * 8, 400 kbit/s. Zero duration returns before dividing.
     */
    public synchronized void recordSample(long bytes, long durationMs) {
        if (durationMs == 0) return;
        // use bit as the unit of speed
        double speed = (bytes * 1.0 / durationMs);
        speed *= 8;
        // ignore too slow speed sample(< 10 kbps) as our network scene
        if (speed < 10) return;
        // moving average in log space, weighted by the samples seen so far until the window is full
        double decay = 0.95;
        int count = estimator.sampleCount;
        // After the 20-sample window each sample gets a fixed 5% weight in log space, a geometric
        // average, so an outlier scales the estimate instead of shifting it.
        if (count > estimator.sampleWindow) {
            estimator.estimate = Math.exp(decay * Math.log(estimator.estimate) + 0.05 * Math.log(speed));
        } else if (count > 0) {
            // During warm-up the old estimate weighs 0.95*count/(count+1): 0.475 at count 1,
            // 0.9025 at count 19.
            double weight = decay * count / (count + 1.0);
            estimator.estimate = Math.exp(weight * Math.log(estimator.estimate) + (1.0 - weight) * Math.log(speed));
        } else {
            // The first sample (count 0) is taken as is; the -1 start value has no logarithm.
            estimator.estimate = speed;
        }
        estimator.sampleCount++;

        // A change of computed level only arms stabilizing and stores the candidate; counting
        // starts with the next sample.
        if (!stabilizing) {
            if (level.get() != getLevel()) {
                stabilizing = true;
                pendingLevel = new AtomicReference<>(getLevel());
            }
            return;
        }
        stableCount++;

        NetworkLevel nextLevel = getLevel();
        // Drift away from the candidate resets stableCount to 1, so the check below can't pass on
        // this sample and the next sample starts over from the unarmed state.
        if (nextLevel != pendingLevel.get()) {
            stabilizing = false;
            stableCount = 1;
        }

        // 判断是否变化超过预设差值,是的话切换级别并回调
        if (stableCount >= 5) {
            boolean exceeded;
            if (estimator != null) {
                double low = 0.0;
                double high = 0.0;
                boolean bounded = true;
                switch (level.get()) {
                    case POOR:
                        low = 0.0;
                        high = 10.0;
                        break;
                    case MODERATE:
                        low = 10.0;
                        high = 100.0;
                        break;
                    case GOOD:
                        low = 100.0;
                        high = 200.0;
                        break;
                    case EXCELLENT:
                        low = 200.0;
                        high = Float.MAX_VALUE;
                        break;
                    default:
                        bounded = false;
                        break;
                }
                if (bounded) {
                    double current = estimator.estimate;
                    // A switch needs the estimate past the current band by a margin, 25% above
                    // high or 20% below low: for GOOD, above 250 or below 80.
                    exceeded = current > high ? current > high * 1.25 : current < low * 0.8;
                } else {
                    exceeded = true;
                }
            } else {
                exceeded = false;
            }
            if (exceeded) {
                stabilizing = false;
                stableCount = 1;
                level.set(pendingLevel.get());
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    // Listeners run on the calling thread while the monitor lock is held.
                    listeners.get(i).onLevelChanged(level.get());
                }
            }
        }
    }


    public synchronized NetworkLevel getLevel() {
        // 据当前带宽判断网络级别
        if (estimator == null) {
            return NetworkLevel.UNKNOWN;
        }
        double speed = estimator.estimate;
        if (speed < 0) {
            return NetworkLevel.UNKNOWN;
        } else if (speed < 10) {
            return NetworkLevel.POOR;
        } else if (speed < 100) {
            return NetworkLevel.MODERATE;
        } else if (speed < 200) {
            return NetworkLevel.GOOD;
        } else {
            return NetworkLevel.EXCELLENT;
        }
    }

    public synchronized int getSpeed() {
        if (estimator == null) {
            return 0;
        }
        double speed = estimator.estimate;
        return speed > 0 ? (int) speed : 0;
    }
}
