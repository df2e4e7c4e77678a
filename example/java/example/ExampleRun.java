/*
 * Drives the example app from start to finish. The gateway server gets its config before the test
 * method runs, the launcher activity is shown, one app request goes through the shared client, and
 * the activity is paused and stopped so the SDK uploads. The test then waits for an upload and
 * prints what the gateway received. It fails unless the first upload's event_data holds launch,
 * active and HTTP events.
 */
package example;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import gateway.GatewayServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the gateway stand-in and prints what the gateway
 * received: `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    private static GatewayServer gateway;

    @BeforeClass
    public static void startGateway() throws Exception {
        // The config is set before the test method, so the config that the SDK fetches at
        // application start is this one.
        gateway = new GatewayServer();
        gateway.config = "{\"isFunctionOn\":true,\"configInterval\":3600000,\"configVersion\":1,"
                + "\"uploadInterval\":7200000,\"minUploadInterval\":10000,\"foregroundUploadInterval\":300000,"
                + "\"maxCacheSize\":10485760,\"maxUploadSize\":102400,\"maxUploadCount\":100,"
                + "\"maxSessionRetryCount\":1,\"isWifiOnly\":false}";
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop();
    }

    @Test
    public void run() throws Exception {
        // The application was created with the test: the SDK is started and the launch timer runs.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so MainActivity's onResume ends the launch timer
        // that ExampleApp started.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();

        Request request = new Request.Builder()
                .url("https://apm.gateway.example/apm-gateway/sdk/v1/config?app=example&configVersion=1").build();
        try (Response response = ExampleApp.HTTP.newCall(request).execute()) {
            System.out.println("app request: " + request.url() + " -> HTTP " + response.code());
        }

        // Moves the clock 3 s, so the activity has spent that long in the foreground before it is
        // paused and stopped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.pause().stop();
        // Waits at most 200 × 50 ms = 10 s of real time for the background upload to reach the
        // gateway, and stops early once one has arrived.
        for (int i = 0; i < 200 && gateway.uploads.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Runs the main-looper tasks queued within the next 30 s of clock time before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        System.out.println("gateway config requests: " + gateway.configQueries);
        if (gateway.uploads.isEmpty()) {
            throw new AssertionError("the gateway received no upload");
        }
        for (JsonObject upload : gateway.uploads) {
            System.out.println("gateway upload:\n" + new GsonBuilder().setPrettyPrinting().create().toJson(upload));
        }
        // Only the first upload is checked, and each of the three event kinds must hold at least
        // one entry in its data array.
        JsonObject events = gateway.uploads.get(0).getAsJsonObject("event_data");
        for (String kind : new String[] {"launch_event", "active_event", "http_event"}) {
            if (events.getAsJsonObject(kind).getAsJsonArray("data").isEmpty()) {
                throw new AssertionError("the upload holds no " + kind);
            }
        }
    }
}
