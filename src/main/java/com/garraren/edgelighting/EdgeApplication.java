/*
 * Sets up the process at start: fixes the ad and content modes in RequestIds from a constant
 * feature mode, then, three seconds later on the main thread, starts the Mobile Ads SDK and has
 * the ad lighting view check the overlay permission. The modes are written synchronously in
 * onCreate, which runs before any activity is created, so screens that read RequestIds see the
 * chosen values.
 */
package com.garraren.edgelighting;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.garraren.edgelighting.ads.AdEdgeLightingView;

public class EdgeApplication extends Application {
    static final String TAG = EdgeApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        LightingLog.logDebug(TAG, "onCreate: ");
        // Mode 2 selects ad mode 0 and content mode 1, the edge lighting page.
        int featureMode = 2;
        applyFeatureMode(featureMode);
        // Delayed by 3000 ms, so the ad start-up and the overlay check happen after launch rather
        // than inside onCreate. The Handler is bound to the main looper because onCreate runs on
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Only logs. Nothing here waits for initialization to finish.
                        Log.d(TAG, "onInitializationComplete: ");
                    }
                });

                // Reached through the view's singleton accessor with the base context rather than
                // the application context.
                AdEdgeLightingView.getInstance(getBaseContext()).checkOverlayPermission();
            }
        },3000);
    }

    /**
     * Sets the ad and content modes. Every listed mode but 2 sets ad mode -1, which loads no ads;
     * mode 2 sets ad mode 0. Modes 0 to 5 give content modes 0, 0, 1, 2, 3 and 4. Unknown modes
     * leave both unchanged.
     */
    private void applyFeatureMode(int featureMode) {
        switch (featureMode) {
            case 0:
                RequestIds.adMode = -1;
                RequestIds.contentMode = 0;
                return;
            case 1:
                RequestIds.adMode = -1;
                RequestIds.contentMode = 0;
                return;
            case 2:
                RequestIds.adMode = 0;
                RequestIds.contentMode = 1;
                return;
            case 3:
                RequestIds.adMode = -1;
                RequestIds.contentMode = 2;
                return;
            case 4:
                RequestIds.adMode = -1;
                RequestIds.contentMode = 3;
                return;
            case 5:
                RequestIds.adMode = -1;
                RequestIds.contentMode = 4;
                return;
            default:
                LightingLog.logDebug(TAG, "Feature default");
                return;
        }
    }
}
