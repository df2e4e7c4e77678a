/*
 * Uploads one batch of stored events as a JSON POST on a background thread, with an AtomicBoolean
 * keeping one upload in flight. The batch is sorted into HTTP, active and launch lists by event
 * name and wrapped with device data; the request itself is timed under the speed test and recorded
 * as a new ta_http_event. The result goes back to UploadScheduler as a message: a status update on
 * success, a retry otherwise.
 */
package xx.xx.xx.xx.upload;

import android.os.Build;
import android.os.Message;

import com.transsion.json.Tson;
import com.transsion.mi.sdk.ta.analytics.bean.TaCommmonData;
import com.transsion.mi.sdk.ta.analytics.bean.TaDatabaseBean;
import com.transsion.mi.sdk.ta.analytics.bean.TaEventBean;
import com.transsion.mi.sdk.ta.analytics.bean.TaUploadData;
import com.transsion.mi.sdk.ta.analytics.bean.TaUploadEvent;
import com.transsion.mi.sdk.ta.analytics.bean.TaUploadEventData;
import com.transsion.mi.sdk.ta.analytics.bean.TaUploadResult;
import com.transsion.mi.sdk.ta.core.bean.TaHttpResponse;
import com.transsion.mi.sdk.ta.core.http.HttpConnection;
import com.transsion.mi.sdk.ta.core.utils.DeviceUtils;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;
import com.transsion.mi.sdk.ta.core.utils.ThreadManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import xx.xx.xx.xx.analytics.HttpAnalyticsData;
import xx.xx.xx.xx.analytics.HttpEventRecorder;
import config.ConfigManager;
import xx.xx.xx.xx.speed.NetworkSpeedMonitor;
import ta.storage.UploadScheduler;

public class EventUploader {

    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    public static volatile EventUploader instance;
    /**
     * Set before the background task is queued and cleared once the POST returns or in the catch;
     * while set, further upload calls return at once.
     */
    public AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Fetched lazily from UploadScheduler the first time a result message is sent.
     */
    public UploadScheduler scheduler;


    public static EventUploader getInstance() {
        if (instance == null) {
            synchronized (EventUploader.class) {
                if (instance == null) {
                    instance = new EventUploader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns without work when an upload is in flight or the batch has no event list; otherwise
     * the flag is set before the task is queued, so later calls are turned away until the task
     * clears it.
     */
    public void upload(final TaDatabaseBean databaseBean) {
        if (uploading.get()) {
            L.d("uploading Data, do not make multiple request");
            return;
        }
        if (databaseBean.eventList == null) {
            return;
        }
        uploading.set(true);
        ThreadManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Start time for totalDuration, taken before the payload is built, so the recorded
                // duration covers JSON building and the POST, not just the network call.
                long time = System.currentTimeMillis();
                TaUploadData data = new TaUploadData();
                TaCommmonData comData = new TaCommmonData();

                TaUploadResult uploadResult = new TaUploadResult();

                TaUploadEventData eventData = new TaUploadEventData();
                TaUploadEvent httpEvent = new TaUploadEvent();
                TaUploadEvent activeEvent = new TaUploadEvent();
                TaUploadEvent launchEvent = new TaUploadEvent();
                ArrayList<String> httpList = new ArrayList<>();
                ArrayList<String> activeList = new ArrayList<>();
                ArrayList<String> launchList = new ArrayList<>();

                comData.brand = Build.BRAND;
                comData.model = Build.MODEL;
                comData.osVersion = DeviceUtils.getOSVersion();
                comData.pkg = TaContext.getContext().getPackageName();
                comData.gaid = DeviceUtils.getGAId();
                comData.versionCode = DeviceUtils.getVersionCode();
                comData.versionName = DeviceUtils.getVersionName();
                comData.mcc = DeviceUtils.getMcc();
                comData.channel = "";
                comData.sdkVersion = "1.0.0.2";
                comData.activateSource = SpUtils.getInstance(TaContext.getContext()).getString("ta_activate_source_string");

                data.commmonData = comData;

                // Events with any other name are left out of the payload; eventName must not be
                // null, since equals is called on it.
                for (TaEventBean bean : databaseBean.eventList) {
                    if (bean.eventName.equals("ta_http_event")) {
                        httpList.add(bean.eventContent);
                    } else if (bean.eventName.equals("ta_active_event")) {
                        activeList.add(bean.eventContent);
                    } else if (bean.eventName.equals("ta_launch_event")) {
                        launchList.add(bean.eventContent);
                    }
                }
                httpEvent.data = httpList;
                activeEvent.data = activeList;
                launchEvent.data = launchList;
                eventData.activeEvent = activeEvent;
                eventData.launchEvent = launchEvent;
                eventData.httpEvent = httpEvent;
                data.eventData = eventData;
                // eventCount is copied from the batch rather than counted from the three lists.
                eventData.eventCount = databaseBean.eventCount;
                try {
                    String requestString = Tson.toJson(data);
                    L.d("requestString" + requestString);
                    String url = "https://" + ConfigManager.getGatewayHost() + "/apm-gateway/event/upload";
                    HttpAnalyticsData httpData = new HttpAnalyticsData();
                    httpData.eventTime = System.currentTimeMillis();
                    // A malformed URL leaves uri null, so domain and path stay null and are
                    // recorded as the text null.
                    URI uri = null;
                    try {
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    if (uri != null) {
                        httpData.domain = uri.getHost();
                        httpData.path = uri.getPath();
                    }
                    httpData.requestSize = requestString.length();
                    // Network type is stored as the enum's ordinal, so its meaning depends on the
                    // order of that enum's constants.
                    httpData.networkType = NetworkUtils.getNetworkType(TaContext.getContext()).ordinal();
                    // Starting and stopping the speed test around the POST lets samples taken
                    // during it feed the shared estimate. Each start must be paired with a stop,
                    // also when the POST throws, or the scheduler keeps sampling.
                    SpeedTestManager.startTest(httpData.path);
                    TaHttpResponse response;
                    try {
                        response = HttpConnection.doPost(url, requestString);
                    } catch (Exception e) {
                        SpeedTestManager.stopTest(httpData.path);
                        throw e;
                    }
                    // The flag is cleared as soon as the POST returns, before the result is
                    // handled, so a new upload may start while this one still reports.
                    uploading.set(false);
                    // lastDbId and triggerTime are filled only after the POST returns; if it
                    // throws, the retry message carries a result without them.
                    uploadResult.lastDbId = databaseBean.lastDbId;
                    uploadResult.triggerTime = databaseBean.lastCreateTime;
                    L.d("upload event code:" + response.httpCode + "upload event success?" + response.isSuccess);
                    // Speed is read before stopTest; startTest reset the estimate unless another
                    // test was already running.
                    httpData.networkSpeed = NetworkSpeedMonitor.InstanceHolder.INSTANCE.getSpeed();
                    httpData.resultCode = response.httpCode;
                    httpData.totalDuration = System.currentTimeMillis() - time;
                    SpeedTestManager.stopTest(httpData.path);
                    String resultMessage;
                    if (response.isSuccess) {
                        if (scheduler == null) {
                            scheduler = UploadScheduler.getInstance();
                        }
                        // upload succeeded
                        Message message = scheduler.handler.obtainMessage();
                        // This tells UploadScheduler the upload succeeded. It carries lastDbId and
                        // triggerTime so the scheduler can deal with the uploaded rows.
                        message.what = UploadScheduler.MSG_WHAT_UPDATE_UPLOAD_STATUS;
                        message.obj = uploadResult;
                        scheduler.handler.sendMessage(message);
                        // responseSize is set only on success; a failed response leaves it at 0.
                        httpData.responseSize = response.responseContent.length();
                        resultMessage = "success";
                    } else {
                        resultMessage = response.responseContent;
                    }
                    // requestCode holds the error type NetworkUtils derives from the result text,
                    // either the word success or the failed response body, while the HTTP status
                    // goes to resultCode.
                    httpData.requestCode = NetworkUtils.getErrorType(resultMessage);
                    // The measurement of this upload is tracked as a new ta_http_event, the same
                    // kind this method collects into httpList.
                    HttpEventRecorder.recordHttpEvent(httpData);

                } catch (Exception e) {
                    // Any exception in the block, including one thrown after the success message was
                    // already sent, posts the retry message and clears the flag.
                    L.e(e);
                    if (scheduler == null) {
                        scheduler = UploadScheduler.getInstance();
                    }
                    // upload failed
                    Message message = scheduler.handler.obtainMessage();
                    message.what = UploadScheduler.MSG_WHAT_UPDATE_RETRY_UPLOAD;
                    message.obj = uploadResult;
                    scheduler.handler.sendMessage(message);
                    // Cleared here too, so an exception while building the JSON or during the POST
                    // doesn't leave later uploads blocked.
                    uploading.set(false);
                }
            }
        });

    }
}
