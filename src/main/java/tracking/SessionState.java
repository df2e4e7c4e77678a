package tracking;

/**
 * 最小化的 Session 状态持有类
 * <ul>
 *   <li>{@link #sessionId} — 由 {@link ActivitySessionTracker} 在新 Session 开始时写入，
 *       Session 超时后清空。</li>
 *   <li>{@link #inForeground} — 前台标志。</li>
 * </ul>
 */
public class SessionState {

    /** 当前会话 ID，新 Session 开始时由 ActivitySessionTracker 写入，超时后清空 */
    public static String sessionId = "";

    /** 应用是否位于前台 */
    public static boolean inForeground;

}
