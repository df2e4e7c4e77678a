package com.transsion.mi.sdk.ta.analytics;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.transsion.mi.sdk.ta.core.config.WorkMode;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import config.ConfigManager;
import support.SdkTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class TAnalyticsSdkTest extends SdkTestBase {

    @Test
    public void initTwiceRegistersReceiverAndTrackerOnce() {
        TAnalyticsSdk.init(app);
        TAnalyticsSdk.init(app);

        assertSame(app, TaContext.getContext());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.size());
        assertSame(TAnalyticsSdk.lifecycleCallbacks, callbacks.get(0));
    }

    @Test
    public void workModeChoosesGatewayHost() {
        assertEquals("", ConfigManager.getGatewayHost());
        TAnalyticsSdk.init(app);
        assertEquals(WorkMode.MODE_ONLINE, TAnalyticsSdk.getWorkMode());
        assertEquals("apm.gateway.example", ConfigManager.getGatewayHost());

        TAnalyticsSdk.setWorkMode(WorkMode.MODE_TEST);
        assertEquals(WorkMode.MODE_TEST, TAnalyticsSdk.getWorkMode());
        assertEquals("test-gateway.gateway.example", ConfigManager.getGatewayHost());
    }
}
