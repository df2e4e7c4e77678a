/*
 * Plain holder for one cold-launch measurement: the source that started the launch, its duration
 * and the time it ended. TAnalyticsSdk.trackLaunchEnd fills it from System.currentTimeMillis
 * values, so both times are in milliseconds, and reads it back through the getters to build the
 * reported string.
 */
package com.transsion.mi.sdk.ta.analytics.bean;

public class LaunchBean {
        /**
         * 启动起源
         * */
        public String startSource;
        /**
         * 启动时长
         * */
        public long duraion;

        /**
         * 事件发生时间
         * */
        public long eventTime;

    public String getStartSource() {
        return startSource;
    }

    public void setStartSource(String startSource) {
        this.startSource = startSource;
    }

    public long getDuraion() {
        return duraion;
    }

    public void setDuraion(long duraion) {
        this.duraion = duraion;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    public String toString() {
        return "LaunchBean{" +
                "startSource=" + startSource +
                ", duraion=" + duraion +
                ", eventTime=" + eventTime +
                '}';
    }
}
