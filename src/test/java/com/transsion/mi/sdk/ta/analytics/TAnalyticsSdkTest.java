/*
 * Checks TAnalyticsSdk's start-up and launch timing on the SdkTestBase harness. Calling init twice
 * adds one receiver and one callback, and the receiver lands on the application even when init
 * gets another context. The work mode picks the gateway host. A launch stores at most one event,
 * and none without a start and a launcher activity. settle() runs before stored events are read.
 */
package com.transsion.mi.sdk.ta.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.transsion.mi.sdk.ta.core.config.WorkMode;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import config.ConfigManager;
import support.SdkTestBase;
import tracking.ActiveEventReporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TAnalyticsSdkTest extends SdkTestBase {

    @Test
    public void initTwiceRegistersReceiverAndTrackerOnce() {
        // The second init must add neither a second connectivity receiver nor a second lifecycle
        // callback, so both counts stay 1.
        TAnalyticsSdk.init(app);
        TAnalyticsSdk.init(app);

        assertSame(app, TaContext.getContext());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // Reads the Application's private callback list by reflection, since it has no public
        // getter.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.size());
        assertSame(TAnalyticsSdk.lifecycleCallbacks, callbacks.get(0));
    }

    @Test
    public void initFromScreenContextRegistersReceiverOnApplication() {
        List<BroadcastReceiver> onScreen = new ArrayList<>();
        // Stands for an Activity: a context of its own over the Application.
        TAnalyticsSdk.init(new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                // The wrapper keeps any receiver registered on itself, so an empty list shows that
                // init registered on the application context instead.
                onScreen.add(receiver);
                return null;
            }
        });

        assertEquals(List.of(), onScreen);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
    }

    @Test
    public void workModeChoosesGatewayHost() {
        // Before init the host is empty; after it, the default online mode gives the online host,
        // and switching to test mode changes the host without another init.
        assertEquals("", ConfigManager.getGatewayHost());
        TAnalyticsSdk.init(app);
        assertEquals(WorkMode.MODE_ONLINE, TAnalyticsSdk.getWorkMode());
        assertEquals("apm.gateway.example", ConfigManager.getGatewayHost());

        TAnalyticsSdk.setWorkMode(WorkMode.MODE_TEST);
        assertEquals(WorkMode.MODE_TEST, TAnalyticsSdk.getWorkMode());
        assertEquals("test-gateway.gateway.example", ConfigManager.getGatewayHost());
    }

    @Test
    public void launchTimingStoresOneLaunchEvent() throws Exception {
        init();
        TAnalyticsSdk.trackLaunchStart();
        // Sleeping 20 ms makes the stored duration, the second "|" field, at least 20.
        Thread.sleep(20);
        // An activity started from the launcher intent is shown before the end; without one, as
        // the next test checks, nothing is stored.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TAnalyticsSdk.trackLaunchEnd();
        // The repeated end must not add a second event.
        TAnalyticsSdk.trackLaunchEnd();
        settle();

        List<String> launches = events("ta_launch_event");
        assertEquals(1, launches.size());
        String[] parts = launches.get(0).split("\\|");
        assertEquals("launch", parts[0]);
        assertTrue(launches.get(0), Long.parseLong(parts[1]) >= 20);
        assertEquals(3, parts.length);
    }

    @Test
    public void launchEndWithoutStartOrSourceStoresNothing() {
        init();
        // An end before any start is ignored. The start that follows, ended with no launcher
        // activity shown, stores nothing, yet the timer stays started and keeps its start time.
        TAnalyticsSdk.trackLaunchEnd();
        TAnalyticsSdk.trackLaunchStart();
        long start = ActiveEventReporter.launchStartTime;
        TAnalyticsSdk.trackLaunchEnd();
        settle();

        assertEquals(0, events("ta_launch_event").size());
        assertTrue(ActiveEventReporter.launchStarted);
        assertEquals(start, ActiveEventReporter.launchStartTime);
    }
}
