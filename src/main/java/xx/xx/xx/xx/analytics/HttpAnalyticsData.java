/*
 * Holds the measurements of one HTTP request, filled field by field by EventUploader and passed to
 * HttpEventRecorder, which joins them into one pipe-separated event string; toString only feeds
 * the debug log.
 */
package xx.xx.xx.xx.analytics;

public class HttpAnalyticsData {

    public long totalDuration;
    public long eventTime;

    public long requestSize;
    public long responseSize;
    /**
     * Set from NetworkSpeedMonitor.getSpeed, so in kilobits per second, truncated to whole units.
     */
    public long networkSpeed;


    public int networkType;
    public String path;
    public String domain;
    public String requestCode;
    public int resultCode;


    @Override
    public String toString() {
        return "HttpAnalyticsData{" +
                "totalDuration=" + totalDuration +
                ", eventTime=" + eventTime +
                ", requestSize=" + requestSize +
                ", responseSize=" + responseSize +
                ", networkSpeed=" + networkSpeed +
                ", networkType=" + networkType +
                ", path='" + path + '\'' +
                ", domain='" + domain + '\'' +
                ", requestCode='" + requestCode + '\'' +
                ", resultCode=" + resultCode +
                '}';
    }
}
