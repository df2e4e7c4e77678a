/*
 * Turns one HttpAnalyticsData into a single pipe-delimited string and tracks it under the name
 * ta_http_event, the same name EventUploader sorts into its HTTP list.
 */
package xx.xx.xx.xx.analytics;

import com.transsion.mi.sdk.ta.core.utils.L;

import event.EventReporter;

public class HttpEventRecorder {

    public static void recordHttpEvent(HttpAnalyticsData data) {
        L.d("trackHttpEvent" + data.toString());
        StringBuilder builder = new StringBuilder();
        // The order of the appends fixes each value's position in the tracked string; a null path
        // or domain appears as the text null.
        builder.append(data.path)
                .append("|").append(data.domain)
                .append("|").append(data.networkSpeed)
                .append("|").append(data.networkType)
                .append("|").append(data.totalDuration)
                .append("|").append(data.requestCode)
                .append("|").append(data.resultCode)
                .append("|").append(data.responseSize)
                .append("|").append(data.requestSize)
                .append("|").append(data.eventTime);
        EventReporter.getInstance().track("ta_http_event", builder.toString());
    }
}
