/*
 * Turns an ActiveBean into the payload of a ta_active_event and queues it through the
 * EventReporter singleton. The payload is the bean's duration, session ID and event time, joined
 * with "|". ActivitySessionTracker writes callingSource here when a session begins.
 */
package tracking;

import com.transsion.mi.sdk.ta.analytics.bean.ActiveBean;
import com.transsion.mi.sdk.ta.core.utils.L;

import event.EventReporter;

/**
 * 激活事件上报器
 * <p>
 * 负责组装激活事件（ta_active_event）的业务数据并调用 EventReporter 入队。
 * <ul>
 *   <li>进入前台时上报一条激活事件（duration=0）</li>
 *   <li>退出前台时上报本次会话激活时长（duration=前台停留时间）</li>
 * </ul>
 */
public class ActiveEventReporter {

    /** 冷启动计时是否已开始 */
    public static boolean launchStarted = false;

    /** 冷启动开始时间（毫秒） */
    public static long launchStartTime = 0L;

    /** 当前会话的来源方式（launch/notification/来源包名） */
    public static String callingSource;

    // ---- 事件入队 ----

    /**
     * 上报激活事件
     * <p>
     * 被 ActivitySessionTracker 在 onActivityStarted（duration=0，进入前台）
     * 和 onActivityStopped（duration>0，退出前台）时调用。
     */
    public static void trackActiveEvent(ActiveBean bean) {
        L.d("trackActiveEvent" + bean.toString());
        // 组装业务字段：时长|会话ID|事件时间
        StringBuilder sb = new StringBuilder();
        // For example, duration 5000, session "s1" and event time 42 give "5000|s1|42". A null
        // session ID is appended as the text "null".
        sb.append(bean.getDuration())
                .append("|")
                .append(bean.getSessionId())
                .append("|")
                .append(bean.getEventTime());

        EventReporter.getInstance().track("ta_active_event", sb.toString());
    }




}
