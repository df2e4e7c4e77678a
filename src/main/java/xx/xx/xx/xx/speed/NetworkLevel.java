/*
 * Bands that NetworkSpeedMonitor.getLevel maps its estimate into; UNKNOWN means a negative
 * estimate.
 */
package xx.xx.xx.xx.speed;

public enum NetworkLevel {

    UNKNOWN,
    POOR,                  // < 10 kbps
    MODERATE,              // 10-100 kbps
    GOOD,                  // 100-200 kbps
    EXCELLENT              // >= 200 kbps
}
