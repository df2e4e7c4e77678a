/*
 * Tracks visible activities to mark foreground periods and sessions. The first visible start
 * records the foreground start time. If no session is live, it also creates a session ID, works
 * out the calling source and reports a zero-duration active event. When the last visible activity
 * stops, the tracker reports the foreground duration and tells UploadScheduler the app went to the
 * background. It also schedules a task that ends the session after 30 seconds, and a visible start
 * before then cancels that task.
 */
package tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.transsion.mi.sdk.ta.analytics.bean.ActiveBean;
import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;
import com.transsion.mi.sdk.ta.core.utils.ThreadManager;

import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

import ta.storage.UploadScheduler;

/**
 * Activity生命周期监听器
 * 用于统计Activity的激活时长和Session管理
 */
public class ActivitySessionTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * Counts visible activities that have started and not yet stopped, and 0 means the app is in
	 * the background.
	 */
	public int activityCount;  // 当前活跃Activity数量
	/**
	 * True at first and again after the timeout task runs; only then does a foreground start open
	 * a new session.
	 */
	public boolean newSession = true;  // 是否需要创建新Session
	public Handler mainHandler = new Handler(Looper.getMainLooper());  // 主线程Handler
	/**
	 * The 30-second session timeout posted on mainHandler, kept so a later start or stop can
	 * remove it.
	 */
	public Runnable pendingStopTask;  // 延迟停止任务


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// 不需要处理创建事件
	}


	@Override
	public void onActivityStarted(Activity activity) {
		if (!isVisibleActivity(activity)) {
			return;
		}
		try {
			SessionState.inForeground =  true;
			activityIndex += 1;
			String name = activity.getClass().getSimpleName();
			activityStack.addLast(new ActivityInfo(activityIndex, name, System.currentTimeMillis()));

			activityCount++;
			// Only the start that moves the count from 0 to 1 opens a foreground period.
			if (activityCount <= 1) {
				// 记录前台开始时间
				foregroundStartTime = SystemClock.elapsedRealtime();
				// 通知 UploadScheduler 应用进入前台
				UploadScheduler.getInstance().onForegroundChanged(true);
				// Returning within 30 seconds of the last stop finds newSession false, so the
				// session ID is kept and no start event is sent.
				if (newSession) {
					String uuid = null;
					try {
						uuid = UUID.randomUUID().toString();
					} catch (Exception e) {
						L.e(Log.getStackTraceString(e));
						uuid = String.valueOf(System.currentTimeMillis());
					}


					L.d("new sessionId = " + uuid);
					SessionState.sessionId = uuid;

					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
							Uri referrerUri = activity.getReferrer();
							if (referrerUri != null) {
								referrer = referrerUri.getAuthority();
							}
						} else {
							referrer = activity.getCallingPackage();
						}
						String callingSourceString = "";
						Intent intent = activity.getIntent();
						// On newer APIs with a null referrer URI, referrer holds the value left
						// from before (null or "").
						if (intent != null) {
							Set<String> categorySet = intent.getCategories();
							// A MAIN intent with the LAUNCHER category, or an empty referrer,
							// counts as "launch". A referrer equal to this app's package counts as
							// "notification", and any other referrer is stored as is.
							if ((Intent.ACTION_MAIN.equals(intent.getAction()) && categorySet != null && categorySet.contains(Intent.CATEGORY_LAUNCHER)) ||
									TextUtils.isEmpty(referrer)) {
								callingSourceString = "launch";
							} else {
								if (referrer.equals(TaContext.getContext().getPackageName())) {
									callingSourceString = "notification";
								} else {
									// 其他来源直接记录来源包名
									callingSourceString = referrer;
								}
							}
						} else {
							callingSourceString = "launch";
						}
						callingSource = callingSourceString;
						L.d("callingSource = " + callingSource + "   " + activity.getIntent());
						ActiveEventReporter.callingSource = callingSource;

					} catch (Exception e) {
						L.e(Log.getStackTraceString(e));
					}

					// Saves the source to preferences under ta_activate_source_string, reading the
					// instance field when the runnable runs.
					ThreadManager.executeInBackground(new Runnable() {
						@Override
						public void run() {
							SpUtils sp = SpUtils.getInstance(TaContext.getContext());
							sp.saveString("ta_activate_source_string", callingSource);
						}
					});

					ActiveBean bean = new ActiveBean();
					bean.sessionId = SessionState.sessionId;
					bean.eventTime = System.currentTimeMillis();
					bean.duration = 0L;
					ActiveEventReporter.trackActiveEvent(bean);
				}
			}
		} catch (Exception e) {
			L.e(Log.getStackTraceString(e));
			// Returning here skips the newSession reset and the timeout cancel below.
			return;
		}
		try {
			newSession = false;
			if (pendingStopTask != null) {
				// Cancelling the pending timeout keeps the current session alive across a short
				// trip to the background.
				mainHandler.removeCallbacks(pendingStopTask);
				pendingStopTask = null;
			}
		} catch (Exception e) {
			L.e(Log.getStackTraceString(e));
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// 不需要处理恢复事件
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// 不需要处理暂停事件
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!isVisibleActivity(activity)) {
			return;
		}
		try {
			if(activityStack.size() > 0) {
				String name = activity.getClass().getSimpleName();
				for (ActivityInfo activityInfo : activityStack) {
					if (name.equals(activityInfo.activityName)) {
						// Removes only the first entry whose simple name matches, and the break
						// leaves the loop at once after the list changes.
						activityStack.remove(activityInfo);
						break;
					}
				}
			}
			activityCount--;
			if (activityCount == 0) {
				SessionState.inForeground = false;
				// 计算Activity激活时长
				long foregroundTime = SystemClock.elapsedRealtime() - foregroundStartTime;
				// 过滤异常时长（<1秒 或 >24小时）
				if (foregroundTime > 1000 && foregroundTime < 86400000) {

					// Both bounds are exclusive: a 500 ms period is dropped, while a 90000 ms
					// period is sent with the current session ID.
					ActiveBean bean = new ActiveBean();
					bean.eventTime = System.currentTimeMillis();
					bean.duration = foregroundTime;
					bean.sessionId = SessionState.sessionId;

					ActiveEventReporter.trackActiveEvent(bean);
				}
				// 通知 UploadScheduler 应用进入后台
				UploadScheduler.getInstance().onForegroundChanged(false);
				// 延迟清除Session（30秒后）
				if(pendingStopTask != null) {
					// Removing an older queued timeout leaves one timeout from this path pending.
					mainHandler.removeCallbacks(pendingStopTask);
				}
				// When it runs, it clears the stack, index, referrer and source and empties
				// SessionState.sessionId, so the next foreground start opens a new session.
				pendingStopTask = new Runnable() {
					@Override
					public void run() {
						// Session超时，清空数据
						activityIndex = 0;
						activityStack.clear();
						newSession = true;
						referrer = "";
						callingSource = "";
						L.d("new sessionId = " + "");
						SessionState.sessionId = "";
					}
				};
				// 延迟30秒
				mainHandler.postDelayed(pendingStopTask, 30 * 1000);
			}
		} catch (Exception e) {
			L.e(Log.getStackTraceString(e));
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// 不需要处理状态保存事件
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// 不需要处理销毁事件
	}

	public class ActivityInfo {
		public String activityName;

		/**
		 * Only the name is stored, and onActivityStopped matches on it.
		 */
		public ActivityInfo(int index, String activityName, long time) {
			this.activityName = activityName;
		}
	}

	// 记录前台开始时间,使用SystemClock.elapsedRealtime()避免系统时间修改影响
	public long foregroundStartTime;
	public String callingSource = "";
	public String referrer = null;

	public int activityIndex = 0;
	public LinkedList<ActivityInfo> activityStack = new LinkedList<>();


	/**
	 * 判断Activity是否可见（过滤透明Activity）
	 */
	public final boolean isVisibleActivity(Activity activity) {
		if (activity == null) {
			return false;
		}
		Window window = activity.getWindow();  // 获取窗口
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();  // 获取窗口参数
			// 过滤宽高均为1像素的透明Activity
			if (params.width > 0 && params.width <= 1
					&& params.height > 0 && params.height <= 1) {
				// A window whose width and height are both above 0 and at most 1 px counts as
				// invisible. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fail the > 0 test, so such
				// windows stay visible.
				return false;
			}
			return true;
		}
		// An activity without a window is also treated as not visible.
		return false;
	}
}
