/*
 * Gives every Robolectric test a freshly reset SDK, plus helpers to run it and read what it
 * stored. resetSdk runs before each test and puts the SDK's singletons and flags back to their
 * first values. init() starts the SDK on the test application, and settle() drains the threads
 * where its work runs. events() reads the event store on the worker looper, where the SDK itself
 * reads it.
 */
package support;

import android.app.Application;
import android.os.Looper;

import com.transsion.mi.sdk.ta.analytics.TAnalyticsSdk;
import com.transsion.mi.sdk.ta.analytics.bean.TaDatabaseBean;
import com.transsion.mi.sdk.ta.analytics.bean.TaEventBean;
import com.transsion.mi.sdk.ta.core.TAnalyticsCore;
import com.transsion.mi.sdk.ta.core.config.WorkMode;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;
import com.transsion.mi.sdk.ta.core.utils.ThreadManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import config.ConfigManager;
import event.EventReporter;
import ta.storage.EventStore;
import ta.storage.UploadScheduler;
import tracking.ActiveEventReporter;
import tracking.SessionState;
import xx.xx.xx.xx.speed.SpeedTestScheduler;
import xx.xx.xx.xx.upload.EventUploader;
import xx.xx.xx.xx.upload.SpeedTestManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a fresh SDK: the SDK keeps its state in statics, which outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        TAnalyticsSdk.receiverRegistered = false;
        TAnalyticsSdk.lifecycleCallbacks = null;
        TAnalyticsCore.workMode = WorkMode.MODE_ONLINE;
        TaContext.context = null;
        SpUtils.instance = null;
        ConfigManager.instance = null;
        EventReporter.instance = null;
        EventUploader.instance = null;
        // The scheduler owns a worker looper, and quitting it before the instance is dropped stops
        // that thread instead of leaving it running past the test.
        if (UploadScheduler.instance != null) {
            UploadScheduler.instance.handler.getLooper().quit();
            UploadScheduler.instance = null;
        }
        SessionState.sessionId = "";
        SessionState.inForeground = false;
        ActiveEventReporter.launchStarted = false;
        ActiveEventReporter.launchStartTime = 0;
        ActiveEventReporter.callingSource = null;
        SpeedTestManager.activeTests.clear();
        // The holder's instance lives on across tests, so only its count is put back to 0.
        SpeedTestScheduler.InstanceHolder.INSTANCE.refCount.set(0);
        SpeedTestScheduler.lastSample = -1L;
    }

    /** Starts the SDK as an app does and lets its first work finish. */
    protected void init() {
        TAnalyticsSdk.init(app);
        settle();
    }

    /** Waits until the background thread and the SDK's worker have nothing left to do now. */
    protected static void settle() {
        // Three rounds are run because work finished on one thread may post more to another, which
        // a single pass would leave unrun.
        for (int i = 0; i < 3; i++) {
            try {
                // get() blocks until the empty task has run on the background executor; any
                // failure or interrupt there fails the test.
                ThreadManager.BACKGROUND.submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(worker()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The looper of the scheduler's handler, which settle() and events() run by hand.
     */
    protected static Looper worker() {
        return UploadScheduler.getInstance().handler.getLooper();
    }

    /** The stored events, each as "name:content", read on the worker as the SDK reads them. */
    protected static List<String> events() {
        List<String> out = new ArrayList<>();
        UploadScheduler scheduler = UploadScheduler.getInstance();
        // The read is posted to the worker and then run by idle() below, so the list is filled
        // before it is returned.
        scheduler.handler.post(() -> {
            // Uses the scheduler's own store when it has one; otherwise it opens a new EventStore.
            EventStore store = scheduler.eventStore != null ? scheduler.eventStore : new EventStore();
            TaDatabaseBean bean = store.queryEvents(0, Long.MAX_VALUE, 10000);
            for (TaEventBean e : bean.eventList) {
                out.add(e.eventName + ":" + e.eventContent);
            }
        });
        shadowOf(worker()).idle();
        return out;
    }

    /**
     * Keeps only the events with one name and strips the "name:" prefix, so
     * "ta_active_event:0|s|1000" gives "0|s|1000".
     */
    protected static List<String> events(String name) {
        List<String> out = new ArrayList<>();
        for (String e : events()) {
            if (e.startsWith(name + ":")) {
                out.add(e.substring(name.length() + 1));
            }
        }
        return out;
    }
}
