/*
 * Runs real activity lifecycles through Robolectric and checks the session tracking the SDK
 * attaches to them. It covers the session id set on the first start and the foreground flag. It
 * also covers the calling source, taken from the launch intent or the referrer, and the
 * ta_active_event rows for a start and for time in the foreground. A session ends thirty seconds
 * after the last activity stops, unless one starts again.
 */
package tracking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.transsion.mi.sdk.ta.core.utils.SpUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import support.SdkTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivitySessionTrackerTest extends SdkTestBase {

    private static Intent referredBy(String pkg) {
        // The referrer is an android-app URI naming the package, the form that
        // Intent.EXTRA_REFERRER carries.
        return new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + pkg));
    }

    /**
     * Starts the SDK, builds one activity from the intent, and returns the calling source that was
     * recorded.
     */
    private String startSource(Intent intent) {
        init();
        Robolectric.buildActivity(Activity.class, intent).setup();
        settle();
        return ActiveEventReporter.callingSource;
    }

    @Test
    public void sessionStartsOnFirstStartAndEndsThirtySecondsAfterLastStop() {
        init();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class, launcher).setup();
        settle();

        String session = SessionState.sessionId;
        assertFalse(session.isEmpty());
        assertTrue(SessionState.inForeground);
        assertEquals("launch", ActiveEventReporter.callingSource);
        assertEquals("launch", SpUtils.getInstance(TaContext.getContext()).getString("ta_activate_source_string"));
        List<String> active = events("ta_active_event");
        assertEquals(1, active.size());
        // The start row has 0 in the first field, where the stop row has milliseconds in the
        // foreground, followed by the session id.
        assertTrue(active.get(0), active.get(0).startsWith("0|" + session + "|"));

        // A second activity neither starts a session nor ends the foreground when it stops.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Two seconds pass before the stops, so the stop row must report from 2000 to 2999 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        second.pause().stop();
        first.pause().stop();
        settle();

        assertFalse(SessionState.inForeground);
        active = events("ta_active_event");
        assertEquals(2, active.size());
        String[] stop = active.get(1).split("\\|");
        assertTrue(active.get(1), Long.parseLong(stop[0]) >= 2000 && Long.parseLong(stop[0]) < 3000);
        assertEquals(session, stop[1]);
        // The session outlives the stop; only the thirty second wait below ends it.
        assertEquals(session, SessionState.sessionId);

        // Advancing the main looper's clock by 30 s runs the pending session end, which clears the
        // id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("", SessionState.sessionId);
        first.start();
        // Starting again after the session has ended makes a new id.
        assertNotEquals(session, SessionState.sessionId);
    }

    @Test
    public void returningWithinThirtySecondsKeepsSession() {
        init();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String session = SessionState.sessionId;
        activity.pause().stop();
        // 29 s is just under the 30 s limit, so starting again here keeps the session; the 5 s
        // after that show nothing else ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        activity.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();

        assertEquals(session, SessionState.sessionId);
        // Under a second in the foreground records no duration.
        assertEquals(1, events("ta_active_event").size());
    }

    @Test
    public void callingSourceComesFromTheReferrer() {
        // A referrer naming the app's own package is reported as notification.
        assertEquals("notification", startSource(referredBy(app.getPackageName())));
        // resetSdk is called again by hand because startSource calls init(), and the SDK's statics
        // would otherwise carry over.
        resetSdk();
        // Any other referring package is reported by its package name.
        assertEquals("com.other.app", startSource(referredBy("com.other.app")));
    }

    @Test
    public void oneByOneWindowIsIgnored() {
        init();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // The 1×1 layout is set between create and start, so the window is already that size when
        // the activity starts.
        controller.get().getWindow().setLayout(1, 1);
        controller.start();
        settle();

        assertEquals("", SessionState.sessionId);
        assertFalse(SessionState.inForeground);
        assertEquals(0, events("ta_active_event").size());
    }
}
