/*
 * Public entry point for tracking. It wraps an event name and its parameter string in
 * TAnalyticsData and posts them as a save message to the UploadScheduler handler, so the storing
 * happens on that handler's thread rather than the caller's.
 */
package event;

import android.os.Message;
import android.text.TextUtils;

import com.transsion.mi.sdk.ta.analytics.bean.TAnalyticsData;

import ta.storage.UploadScheduler;

/**
 * Event Report Entrance, export calls.
 */
public class EventReporter {

    public static volatile EventReporter instance;

    public UploadScheduler dispatcher;

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }

        return instance;
    }

    /**
     * Events with an empty or null name are dropped silently; params is passed through unchecked
     * and may be null.
     */
    public void track(String eventName, String params) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (dispatcher == null) {
            dispatcher = UploadScheduler.getInstance();
        }
        TAnalyticsData data = new TAnalyticsData();
        data.setEventName(eventName);
        data.setEventContent(params);
        // hand the event over to the scheduler's handler
        Message message = dispatcher.handler.obtainMessage();
        message.what = UploadScheduler.MSG_WHAT_SAVE;
        message.obj = data;
        dispatcher.handler.sendMessage(message);
    }
}
