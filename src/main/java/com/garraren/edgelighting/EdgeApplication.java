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
        // Mode 2 selects INVALID_ID 0 with ids starting at 1.
        int featureMode = 2;
        applyFeatureMode(featureMode);
        // Ads setup and the overlay check run 3000 ms after start, on the looper this Handler was
        // created on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.d(TAG, "onInitializationComplete: ");
                    }
                });

                AdEdgeLightingView.getInstance(getBaseContext()).checkOverlayPermission();
            }
        },3000);
    }

    /**
     * Sets the RequestIds sentinel and first id. Every listed mode but 2 uses -1 as invalid; mode
     * 2 uses 0, so ids start at 1 to stay distinct from it. Unknown modes leave both unchanged.
     */
    private void applyFeatureMode(int featureMode) {
        int nextId = 0;

        switch (featureMode) {
            case 0:
                RequestIds.INVALID_ID = -1;
                nextId = 0;
                RequestIds.nextId = nextId;
                return;
            case 1:
                RequestIds.INVALID_ID = -1;
                nextId = 0;
                RequestIds.nextId = nextId;
                return;
            case 2:
                RequestIds.INVALID_ID = 0;
                nextId = 1;
                RequestIds.nextId = nextId;
                return;
            case 3:
                RequestIds.INVALID_ID = -1;
                nextId = 2;
                RequestIds.nextId = nextId;
                return;
            case 4:
                RequestIds.INVALID_ID = -1;
                nextId = 3;
                RequestIds.nextId = nextId;
                return;
            case 5:
                RequestIds.INVALID_ID = -1;
                nextId = 4;
                RequestIds.nextId = nextId;
                return;
            default:
                LightingLog.logDebug(TAG, "Feature default");
                return;
        }
    }
}
