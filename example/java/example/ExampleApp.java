/*
 * Starts the analytics SDK and its cold-launch timer while the application is created, and shares
 * one OkHttp client whose every call passes through the SDK's interceptor.
 */
package example;

import android.app.Application;

import com.transsion.mi.sdk.ta.analytics.TAnalyticsSdk;
import com.transsion.mi.sdk.ta.analytics.http.OkHttpAnalyticsInterceptor;

import okhttp3.OkHttpClient;

/**
 * The host app's part: start the SDK and the cold-launch timer, and give its HTTP client the
 * SDK's interceptor.
 */
public class ExampleApp extends Application {

    public static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .addInterceptor(new OkHttpAnalyticsInterceptor())
            .build();

    @Override
    public void onCreate() {
        super.onCreate();
        TAnalyticsSdk.init(this);
        // Runs right after init, so a started SDK records the launch start; MainActivity's first
        // onResume ends this timer.
        TAnalyticsSdk.trackLaunchStart();
    }
}
