/*
 * Runs all event storage and upload work on one high-priority HandlerThread, so the counters and
 * timestamps here are read and written by messages handled in order on that thread. Save messages
 * write events to the database. Uploads query up to 100 of the lowest ids, flag them as uploading
 * and pass the batch to EventUploader. A status message then deletes the sent range and records
 * the time; a retry message clears the flag and queues a retry 5 s later. In the foreground an
 * upload cycle re-posts itself every 61 s, and an idle hook closes the database between bursts.
 */
package ta.storage;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import androidx.annotation.NonNull;

import com.transsion.mi.sdk.ta.analytics.bean.TAnalyticsData;
import com.transsion.mi.sdk.ta.analytics.bean.TaDatabaseBean;
import com.transsion.mi.sdk.ta.analytics.bean.TaUploadResult;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import config.ConfigManager;
import tracking.SessionState;
import xx.xx.xx.xx.upload.EventUploader;

// 1：进入前台时上报
// 2：前台循环上报
// 3：退后台时上报
// 4：数据库超出大小限制时，删除最旧的数据
// 5：上报失败后 retry 重试
public class UploadScheduler implements Handler.Callback {
    /**
     * Handled in handleMessage; the public codes carry their payload in obj: an Integer trigger
     * type, a TAnalyticsData, or a TaUploadResult.
     */
    public static final int MSG_WHAT_UPLOAD = 298;
    private static final int MSG_WHAT_FORE_UPLOAD_CYCLE = 299;
    private static final int MSG_WHAT_FORE_RETRY_UPLOAD = 300;
    public static final int MSG_WHAT_SAVE = 302;
    private static final int MSG_IDLE_CHECK = 303;
    public static final int MSG_WHAT_UPDATE_UPLOAD_STATUS = 306;
    public static final int MSG_WHAT_UPDATE_RETRY_UPLOAD = 307;
    private static final int MSG_ENTER_FORE = 309;
    private static final int MSG_ENTER_BACK = 310;
    private static final int TYPE_FOREGROUND_CYCLE = 1;
    // 前后台切换触发，不检查上报间隔
    private static final int TYPE_APP_STATE_CHANGE = 2;

    /**
     * Created by getInstance with double-checked locking; volatile makes the fully built instance
     * visible to other threads.
     */
    public static volatile UploadScheduler instance;
    public Handler handler;
    /**
     * -1 means not loaded yet, so doUpload reads the persisted value; lastAttemptTime at -1 lets
     * the first attempt pass the minimum interval check.
     */
    public long lastUploadSuccessTime = -1;
    public long lastAttemptTime = -1;
    /**
     * Retries used in this foreground session; reset on entering the foreground and compared with
     * maxSessionRetryCount.
     */
    public int retryCount = 0;
    public EventStore eventStore;

    /**
     * MSG_IDLE_CHECK is sent once, from here, so that the idle hook is added to the worker's own
     * queue.
     */
    public UploadScheduler() {
        HandlerThread thread = new HandlerThread("Ta Worker");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        handler =
            new Handler(thread.getLooper(), this);
        handler.sendEmptyMessage(MSG_IDLE_CHECK);
    }

    public static UploadScheduler getInstance() {
        if (instance == null) {
            synchronized (UploadScheduler.class) {
                if (instance == null) {
                    instance = new UploadScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * Callable from any thread; it only posts a message, so the state change is handled in order
     * with queued saves and uploads.
     */
    public void onForegroundChanged(boolean inForeground) {
        L.d("enterForegroundxx" + inForeground);
        if (inForeground) {
            Message message = handler.obtainMessage();
            message.what = MSG_ENTER_FORE;
            handler.sendMessage(message);
        } else {
            Message message = handler.obtainMessage();
            message.what = MSG_ENTER_BACK;
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // With the function off, every message is dropped and eventStore stays unopened; if
        // MSG_IDLE_CHECK arrives then, no idle hook is added.
        if (!ConfigManager.getInstance().config.functionOn) {
            L.d("Tanlytics function off, do nothing");
            return false;
        }
        if (eventStore == null) {
            eventStore = new EventStore();
        }
        // A RuntimeException from any case, SQLiteException included, is printed and the worker
        // keeps running.
        try {
            switch (message.what) {
                case MSG_WHAT_SAVE:
                    saveEvent((TAnalyticsData) message.obj);
                    break;
                case MSG_WHAT_UPLOAD:
                    int triggerType = (int) message.obj;
                    doUpload(triggerType);
                    break;
                case MSG_WHAT_UPDATE_UPLOAD_STATUS:
                    handleUploadResult((TaUploadResult) message.obj);
                    break;
                case MSG_WHAT_UPDATE_RETRY_UPLOAD:
                    TaUploadResult result = (TaUploadResult) message.obj;
                    // Clears the flag on the failed range, then posts a retry 5000 ms later unless
                    // one is pending, so failures inside that window share one retry.
                    eventStore.markEventsUploading(result.lastDbId, result.triggerTime, false);
                    if (!handler.hasMessages(MSG_WHAT_FORE_RETRY_UPLOAD)) {
                        handler.removeMessages(MSG_WHAT_FORE_RETRY_UPLOAD);
                        handler.sendEmptyMessageDelayed(MSG_WHAT_FORE_RETRY_UPLOAD, 5000);
                    }
                    break;
                case MSG_WHAT_FORE_RETRY_UPLOAD: {
                    retryUpload();
                }
                break;
                case MSG_WHAT_FORE_UPLOAD_CYCLE: {
                    scheduleForegroundUpload();
                    break;
                }
                case MSG_IDLE_CHECK: {
                    // 空闲时关闭数据库
                    MessageQueue messageQueue = Looper.myQueue();
                    messageQueue.addIdleHandler(new DbCloseIdleHandler(this));
                    break;
                }
                case MSG_ENTER_FORE: {
                    L.d("enterForeground ");
                    // A new foreground session gets its own maxSessionRetryCount retries.
                    retryCount = 0;
                    // The state-change upload skips the interval checks; the cycle's doUpload
                    // right after is then usually held back. Example: with minUploadInterval
                    // 30000, the first send sets lastAttemptTime and the second sees a gap under
                    // 30000 ms.
                    doUpload(TYPE_APP_STATE_CHANGE);
                    scheduleForegroundUpload();

                    break;
                }
                case MSG_ENTER_BACK: {
                    if (handler.hasMessages(MSG_WHAT_FORE_UPLOAD_CYCLE)) {
                        handler.removeMessages(MSG_WHAT_FORE_UPLOAD_CYCLE);
                    }
                    doUpload(TYPE_APP_STATE_CHANGE);
                }
                break;
                default:
                    break;
            }
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
        // Returning false lets the Handler also call its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * Retries continue while retryCount <= maxSessionRetryCount. With max 3, retries run at counts 0..3,
     * four in all in one foreground session. Unlike doUpload, no interval is checked, and the app
     * must be in the foreground.
     */
    public final void retryUpload() {
        if (retryCount > ConfigManager.getInstance().config.maxSessionRetryCount) {
            // 达到最大重试次数
            L.d("retry count is already used");
            return;
        }
        // 网络不可用
        if (!NetworkUtils.isNetworkAvailable()) {
            L.d("no network, do not retry");
            return;
        }
        // 仅 WIFI 环境上传
        if (ConfigManager.getInstance().config.wifiOnly) {
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(TaContext.getContext());
            if (!networkType.equals(NetworkUtils.NetworkType.NETWORK_WIFI)) {
                L.d("upload fail, wifi only");
                return;
            }
        }
        // 不在前台，不重试
        if (!SessionState.inForeground) {
            L.d("already background, do not retry");
            return;
        }

        // Same batch as doUpload, but here a single event is enough to send.
        TaDatabaseBean taDatabaseBean = eventStore.queryEvents(0, System.currentTimeMillis(),
            100);
        if (taDatabaseBean.eventCount <= 0) {
            L.e("event count is empty");
            // 结束 retry
            return;
        }
        lastAttemptTime = System.currentTimeMillis();
        eventStore.markEventsUploading(taDatabaseBean.lastDbId, taDatabaseBean.lastCreateTime, true);
        EventUploader.getInstance().upload(taDatabaseBean);
        // Grows only when a batch is sent; every early return leaves it unchanged.
        retryCount++;
    }

    /**
     * Removing first keeps at most one pending tick; in the background it returns after that
     * removal, which ends the loop. Otherwise the next tick is due in 60,000 + 1,000 = 61,000 ms,
     * and this tick's upload still has to pass the interval checks.
     */
    public final void scheduleForegroundUpload() {
        L.d("handleForegroundUpload ");
        if (handler.hasMessages(MSG_WHAT_FORE_UPLOAD_CYCLE)) {
            handler.removeMessages(MSG_WHAT_FORE_UPLOAD_CYCLE);
        }
        // 退后台，不执行
        if (!SessionState.inForeground) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = MSG_WHAT_FORE_UPLOAD_CYCLE;
        handler.sendMessageDelayed(message, 60 * 1000 + 1000);
        doUpload(TYPE_FOREGROUND_CYCLE); // 循环上报
    }

    /**
     * Checks the network, then Wi-Fi-only mode. For any trigger but TYPE_APP_STATE_CHANGE it also
     * needs minUploadInterval since the last attempt and the foreground or background interval
     * since the last success. Example: foreground, fgInterval 300000, last success at 1,000,000,
     * now 1,200,000: 200,000 < 300,000, so nothing is sent.
     */
    public final void doUpload(int triggerType) {
        L.d("handle doUpload " + triggerType);

        boolean shouldUpload = true;

        if (!NetworkUtils.isNetworkAvailable()) {
            shouldUpload = false;
            L.e("doUpload fail, no network ");
        } else if (ConfigManager.getInstance().config.wifiOnly
                && !NetworkUtils.getNetworkType(TaContext.getContext()).equals(NetworkUtils.NetworkType.NETWORK_WIFI)) { // 仅wifi 模式
            shouldUpload = false;
            L.d("upload fail, wifi only");
        } else {
            long now = System.currentTimeMillis();
            long minTryInterval = ConfigManager.getInstance().config.minUploadInterval;
            long fgInterval = ConfigManager.getInstance().config.foregroundUploadInterval;
            long bgInterval = ConfigManager.getInstance().config.uploadInterval;
            if (triggerType != TYPE_APP_STATE_CHANGE) {
                if (this.lastUploadSuccessTime == -1) {
                    // Read once per process while the field is -1; handleUploadResult keeps the
                    // memory and stored copies in step.
                    this.lastUploadSuccessTime = SpUtils.getInstance(TaContext.getContext())
                        .getLong("ta_last_upload_success_time");
                }

                if (now - lastAttemptTime < minTryInterval) { // 距上次尝试未超过最小间隔
                    L.e("min try interval not satisfied");
                    shouldUpload = false;
                } else {
                    if (SessionState.inForeground) {
                        // 前台上报间隔
                        if (now - lastUploadSuccessTime < fgInterval) {
                            L.e("data upload foreground interval not satisfied");
                            shouldUpload = false;
                        }
                    } else {
                        if (now - lastUploadSuccessTime < bgInterval) {
                            L.e("data upload background interval not satisfied");
                            shouldUpload = false;
                        }
                    }
                }
            }
        }
        if (!shouldUpload) {
            return;
        }

        TaDatabaseBean taDatabaseBean = eventStore.queryEvents(0, System.currentTimeMillis(),
            100);
        // At least two events are required. A failed query (null) sends nothing either, so the
        // caller goes on, and MSG_ENTER_FORE still starts the foreground cycle.
        if (taDatabaseBean == null || taDatabaseBean.eventCount <= 1) { // 只有一条，忽略
            L.e("event count <= 1, do not upload");
            return;
        }
        // Set on sending rather than on success, so minUploadInterval also spaces out failed
        // attempts.
        lastAttemptTime = System.currentTimeMillis();
        // The range uses the query's cutoff time, not the newest row's created_at.
        eventStore.markEventsUploading(taDatabaseBean.lastDbId, taDatabaseBean.lastCreateTime, true);
        EventUploader.getInstance().upload(taDatabaseBean);
    }

    /**
     * insertEvent gives a positive count, -1 or -2, and an exception counts as 0. On -2 the event
     * is already stored, and the rows with the 100 lowest ids are deleted.
     */
    public final void saveEvent(TAnalyticsData analyticsData) {
        int saveResult;
        try {
            saveResult = eventStore.eventDatabase.insertEvent(EventDatabase.TableName.EVENTS, analyticsData);
        } catch (Exception e) {
            L.e("saveTrackToDB Exception" + e);
            saveResult = 0;
        }
        if (saveResult > 0) {
            L.d("saveData success");
        } else {
            L.d("saveData fail" + saveResult + analyticsData.getEventName());
            if (saveResult == -2) {
                L.d("db memory exceeds limit");
                int cleanCount;
                try {
                    cleanCount = eventStore.eventDatabase.deleteOldestEvents(EventDatabase.TableName.EVENTS, 100);
                } catch (SQLiteException e) {
                    L.e("cleanupEvents Exception" + e);
                    cleanCount = -1;
                }
                L.d("saveToDB out of memory cleanCount = " + cleanCount);
            }
        }
    }

    /**
     * Deletes the sent range, then records the success time in memory and in preferences even if
     * the delete failed, so interval checks count from now, also after a restart.
     */
    public final void handleUploadResult(TaUploadResult result) {
        try {
            eventStore.eventDatabase.deleteEventsInRange(EventDatabase.TableName.EVENTS, result.lastDbId, result.triggerTime);
        } catch (SQLiteException e) {
            L.e("cleanupEvents Exception" + e);
        }
        lastUploadSuccessTime = System.currentTimeMillis();
        SpUtils.getInstance(TaContext.getContext()).saveLong("ta_last_upload_success_time",
            System.currentTimeMillis());
    }
}
