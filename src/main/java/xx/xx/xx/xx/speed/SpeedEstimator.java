/*
 * Shared averaging state for NetworkSpeedMonitor; estimate holds -1 until the first sample.
 */
package xx.xx.xx.xx.speed;

public class SpeedEstimator {

    public double estimate = -1.0;
    public int sampleCount;
    public final int sampleWindow;


    public SpeedEstimator(double alpha) {
        this.sampleWindow = (alpha == 0 ? Integer.MAX_VALUE : (int) Math.ceil(1.0 / alpha));
    }


}
