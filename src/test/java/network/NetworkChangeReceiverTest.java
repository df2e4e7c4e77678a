/*
 * Broadcasts a connectivity change to the SDK and checks what follows against the local
 * GatewayServer. With a network there is one upload of the tracked event and a second config
 * query, which applies the newer version. Without a network, neither of these happens. Each test
 * tracks an event and sets a newer config before the broadcast, so both effects can be seen.
 */
package network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;

import config.ConfigManager;
import event.EventReporter;
import support.GatewayTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NetworkChangeReceiverTest extends GatewayTestBase {

    /**
     * The broadcast is delivered on the main looper, and then settle() drains the background
     * thread and the worker where any follow-on work runs.
     */
    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void connectivityChangeUploadsAndSyncsConfig() {
        init();
        EventReporter.getInstance().track("ta_active_event", "0|session|1000");
        gateway.config = config(2, 3600000L, "");
        connectivityChanged();

        assertEquals(1, gateway.uploads.size());
        // init() makes the first query and the broadcast makes the second; with no network only
        // the first is seen.
        assertEquals(2, gateway.configQueries.size());
        assertEquals(2, ConfigManager.getInstance().config.configVersion);
    }

    @Test
    public void withoutNetworkNothingHappens() {
        init();
        EventReporter.getInstance().track("ta_active_event", "0|session|1000");
        gateway.config = config(2, 3600000L, "");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        connectivityChanged();

        assertEquals(0, gateway.uploads.size());
        assertEquals(1, gateway.configQueries.size());
    }
}
