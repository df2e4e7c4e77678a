/*
 * Ends the cold-launch timing on the activity's first onResume; later resumes of the same instance
 * leave it alone.
 */
package example;

import android.app.Activity;

import com.transsion.mi.sdk.ta.analytics.TAnalyticsSdk;

/**
 * The first screen: once it is shown, the cold launch is over.
 */
public class MainActivity extends Activity {

    private boolean launchTracked;

    @Override
    protected void onResume() {
        super.onResume();
        if (!launchTracked) {
            launchTracked = true;
            TAnalyticsSdk.trackLaunchEnd();
        }
    }
}
