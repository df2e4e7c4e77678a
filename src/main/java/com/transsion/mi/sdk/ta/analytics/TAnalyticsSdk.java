/*
 * Static entry point that connects the analytics SDK to an app. init stores the context, queues a
 * background remote-config sync unless one is already running, and registers a connectivity
 * receiver and an activity lifecycle tracker; static guards make repeated init calls skip
 * registrations that are already done. The work-mode methods pass straight through to
 * TAnalyticsCore. trackLaunchStart and trackLaunchEnd share static launch state kept in
 * ActiveEventReporter, so start must come before end. End reports the elapsed time as a
 * ta_launch_event string and then clears that state.
 */
package com.transsion.mi.sdk.ta.analytics;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.transsion.mi.sdk.ta.analytics.bean.LaunchBean;
import com.transsion.mi.sdk.ta.core.TAnalyticsCore;
import com.transsion.mi.sdk.ta.core.config.WorkMode;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.TaContext;
import com.transsion.mi.sdk.ta.core.utils.ThreadManager;

import config.ConfigManager;
import config.ConfigSyncTask;
import event.EventReporter;
import network.NetworkChangeReceiver;
import tracking.ActiveEventReporter;
import tracking.ActivitySessionTracker;

public class TAnalyticsSdk {

    /**
     * Set only after registerReceiver succeeds, so a failed registration is tried again on the
     * next init.
     */
    public static boolean receiverRegistered = false;
    /**
     * Becomes non-null once the tracker is registered, and init uses it to avoid registering a
     * second tracker.
     */
    public static ActivitySessionTracker lifecycleCallbacks;

    /**
     * 初始化 SDK
     */
    public static void init(Context context) {
        // Must run first, because the registrations below read the context back through
        // TaContext.getContext().
        TaContext.init(context);

        // 拉取 remote config
        ConfigManager configManager = ConfigManager.getInstance();
        // No further sync is queued while the manager's syncing flag is set, so repeated init
        // calls don't stack config fetches.
        if (!configManager.syncing.get()) {
            ThreadManager.executeInBackground(new ConfigSyncTask(configManager, false));
        }

        // 注册网络变化监听
        if (!receiverRegistered) {

            IntentFilter filter = new IntentFilter();
            // Only connectivity change broadcasts reach NetworkChangeReceiver.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            try {
                // On the Application from TaContext, so it outlives an Activity passed to init.
                TaContext.getContext().registerReceiver(new NetworkChangeReceiver(), filter);
                receiverRegistered = true;
            } catch (Exception e) {
                // The failure is logged and swallowed, and init goes on to register the lifecycle
                // tracker.
                L.e("registerReceiver fail, e:" + e.getMessage());
            }

        }

        // 注册页面生命周期回调
        if (lifecycleCallbacks == null) {

            // The tracker is registered on the Application, so lifecycle events from every
            // activity reach it.
            lifecycleCallbacks = new ActivitySessionTracker();
            ((Application)TaContext.getContext())
                    .registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * 设置SDK工作模式
     *
     * @param mode 工作模式
     */
    public static void setWorkMode(WorkMode mode) {
        TAnalyticsCore.setWorkMode(mode);
    }
    /**
     * 返回当前工作模式
     */
    public static WorkMode getWorkMode() {
        return TAnalyticsCore.getWorkMode();
    }

    /**
     * 冷启动开始，用于计算冷启动时长
     */
    public static void trackLaunchStart() {

        // trackLaunchEnd reads both fields. Calling this again before an end restarts the timer.
        ActiveEventReporter.launchStarted = true;
        ActiveEventReporter.launchStartTime = System.currentTimeMillis();
    }

    /**
     * 冷启动结束，用于计算冷启动时长
     */
    public static void trackLaunchEnd() {

        long trackTime = System.currentTimeMillis();
        // A zero start time counts as missing, which matches the reset value written at the end of
        // this method.
        if (!ActiveEventReporter.launchStarted || ActiveEventReporter.launchStartTime == 0) {
            L.d("trackLaunchEnd no start data");
            return;
        }

        // With no recorded calling source the launch is dropped, and the start state is kept.
        if (TextUtils.isEmpty(ActiveEventReporter.callingSource)) {
            L.d("no calling mode data");
            return;
        }
        LaunchBean launchBean = new LaunchBean();
        launchBean.setDuraion(trackTime - ActiveEventReporter.launchStartTime);
        launchBean.setStartSource(ActiveEventReporter.callingSource);
        launchBean.setEventTime(trackTime);

        L.d("trackLaunchEvent" + launchBean.toString());
        StringBuilder sb = new StringBuilder();
        // The payload is source|duration|eventTime. For example, a start at 1000 ms and an end at
        // 1350 ms with source s give s|350|1350.
        sb.append(launchBean.getStartSource()).append("|").append(launchBean.getDuraion())
                .append("|").append(launchBean.getEventTime());
        EventReporter.getInstance().track("ta_launch_event", sb.toString());

        // Cleared so that a second trackLaunchEnd without a new trackLaunchStart returns early.
        ActiveEventReporter.launchStarted = false;
        ActiveEventReporter.launchStartTime = 0;
        ActiveEventReporter.callingSource = "";
    }

}
