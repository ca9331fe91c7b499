/*
 * Settings screen that swaps one of three content views into a NestedScrollView: the preference
 * list, the edge-lighting settings or the round-screen settings. RequestIds.contentMode picks the
 * first view and clicks on the list pick later ones. Each swap, and each onResume, schedules an ad
 * request three seconds later when RequestIds.adMode is 0 or 1. A loaded ad sends message 1 to
 * adHandler, which inserts the banner at the top of whichever content view is current. The two
 * mode flags record which sub-screen is open and steer back navigation and switch refreshing.
 */
package com.garraren.edgelighting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SwitchPreferenceView;

public class MainScrollingActivity extends AppCompatActivity
        implements View.OnClickListener, PreferenceItemView.OnPreferenceChangeListener {

    private final String logTag = "EdgLg-" + MainScrollingActivity.class.getSimpleName();
    private NestedScrollView contentScrollView;
    private LinearLayout preferenceLayout;
    private SwitchPreferenceView edgeLightingSwitch;
    private PreferenceItemView roundScreenItem;
    /**
     * 主程序启动的配置界面, 目前有
     * <ul>
     * <li>{@link #preferenceLayout}</li>
     * <li>{@link EdgeLightingView2}</li>
     * <li>{@link RoundScreenSettingsView}</li>
     * </ul>
     */
    private LinearLayout currentContentView;
    /**
     * Both flags are false only after showMainContent. showEdgeLightingContent and
     * showRoundScreenContent each set their own flag but clear neither.
     */
    private boolean edgeLightingMode = false;
    private boolean roundScreenMode = false;

    /**
     * AD View
     */
    private AdView adView;
    private boolean adAttached = false;
    /**
     * Handles message 1 from onAdLoaded by moving the single AdView into currentContentView.
     */
    private Handler adHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (null == currentContentView) {
                    return;
                }
                // The top margin is applied only when no ad is attached. A second load into the
                // same view keeps the margin it already has. After a content swap, the new view
                // gets the margin.
                if (adAttached) {
                    // No need requestLayout.
                } else {
                    // The current params are copied into FrameLayout params so that only the top
                    // margin, from ad_vew_margin_top, changes.
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(currentContentView.getLayoutParams());
                    layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.ad_vew_margin_top), 0, 0);
                    currentContentView.setLayoutParams(layoutParams);
                }
                // Detaching first keeps a repeat load from adding the same AdView a second time.
                removeAdView();
                adAttached = true;
                // Index 0 puts the banner above the content view's own children.
                currentContentView.addView(adView, 0);
            }
        }
    };

    /**
     * Mode 0 shows the list, 1 shows edge lighting, and 2, 3 or 4 show round-screen settings. Any
     * other value shows nothing and leaves currentContentView null. contentScrollView is looked up
     * here, before any show method uses it.
     */
    private void loadContentByMode() {
        contentScrollView = (NestedScrollView) findViewById(R.id.id_content);
        int contentMode = RequestIds.contentMode;
        if (contentMode == 0) {
            showMainContent();
        } else if (contentMode == 1) {
            showEdgeLightingContent();
        } else if (contentMode == 3
                || contentMode == 2
                || contentMode == 4) {
            showRoundScreenContent();
        }
    }

    /**
     * Each call posts its own runnable, so several swaps in a row leave several requests pending.
     * All of them load into the same AdView. Other ad modes request nothing.
     */
    private void scheduleAdRequest() {
        int adMode = RequestIds.adMode;
        if (adMode == 0 || adMode == 1) {
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 3000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_scrolling);
        // Runs before the toolbar setup, so the first content view is in place when onCreate
        // returns.
        loadContentByMode();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EdgeLightingUtil.showRateDialog(MainScrollingActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume: ");
        // Refreshed only while the main list is shown, because refreshSwitches uses views that
        // only showMainContent creates.
        if (!roundScreenMode && !edgeLightingMode) {
            refreshSwitches();
        }
        scheduleAdRequest();
    }

    @Override
    protected void onDestroy() {
        // Ad requests still pending would load an ad into this finished activity.
        adHandler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(PreferenceItemView preference, Object newValue) {
        String prefKey = preference.getKey();
        if (TextUtils.isEmpty(prefKey)) {
            return false;
        } else if (prefKey.equals(getString(R.string.key_master_switch))) {
            boolean checked = (boolean) newValue;
            // A demo notification is sent only when the switch is turned on and
            // EdgeLightingUtil.checkPermissions passes.
            if (checked && EdgeLightingUtil.checkPermissions(getApplicationContext())) {
                EdgeLightingUtil.sendDemoNotification(getApplicationContext());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back returns to the list only when the app started in mode 0 and a sub-screen is open.
        // Otherwise the task moves to the back without finishing.
        if (RequestIds.contentMode == 0 && (edgeLightingMode || roundScreenMode)) {
            showMainContent();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == edgeLightingSwitch.getId()) {
            Log.d(logTag, "onClick: mSwitchEdgeLighting");
            showEdgeLightingContent();
        } else if (v.getId() == roundScreenItem.getId()) {
            Log.d(logTag, "onClick: mRoundScreen");
            showRoundScreenContent();
        }
    }

    /**
     * Uses currentContentView as the ad's parent, so each show method calls this before replacing
     * currentContentView.
     */
    private void removeAdView() {
        if (adAttached) {
            currentContentView.removeView(adView);
            adAttached = false;
        }
    }

    private void showEdgeLightingContent() {
        removeAdView();
        edgeLightingMode = true;
        contentScrollView.removeAllViews();
        currentContentView = new EdgeLightingView2(this);
        contentScrollView.addView(currentContentView);
        scheduleAdRequest();
    }

    private void showMainContent() {
        removeAdView();
        edgeLightingMode = false;
        roundScreenMode = false;
        contentScrollView.removeAllViews();
        // Inflated fresh on each call, which is why the switch and item lookups and all their
        // listeners are set up again below.
        preferenceLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main_content, null);
        currentContentView = preferenceLayout;
        edgeLightingSwitch = (SwitchPreferenceView) preferenceLayout.findViewById(R.id.id_edge_lighting);
        roundScreenItem = (PreferenceItemView) preferenceLayout.findViewById(R.id.id_round_screen);
        edgeLightingSwitch.setOnClickListener(this);
        edgeLightingSwitch.setOnPreferenceChangeListener(this);
        roundScreenItem.setOnClickListener(this);
        roundScreenItem.setOnPreferenceChangeListener(this);
        refreshSwitches();
        contentScrollView.addView(preferenceLayout);
        scheduleAdRequest();
    }

    private void showRoundScreenContent() {
        removeAdView();
        roundScreenMode = true;
        contentScrollView.removeAllViews();
        currentContentView = new RoundScreenSettingsView(this);
        contentScrollView.addView(currentContentView);
        scheduleAdRequest();
    }

    private void requestAd() {
        Log.d(logTag, "Request Ads: ");
        // The AdView is created once and reused, and each later call starts a new load on it. A
        // new listener replaces the old one on each call.
        if (adView == null) {
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        AdRequest request =
                new AdRequest.Builder()
                        .build();
        adView.loadAd(request);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d(logTag, "onAdClosed: ");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                switch (i) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        Log.d(logTag, "onAdFailedToLoad: errorCode " + i + " Something happened internally; for instance, an invalid response was received from the ad server. Payment not be implemented");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        Log.d(logTag, "onAdFailedToLoad: errorCode " + i + " The ad request was invalid; for instance, the ad unit ID was incorrect.");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        Log.d(logTag, "onAdFailedToLoad: errorCode " + i + " The ad request was unsuccessful due to network connectivity.");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        Log.d(logTag, "onAdFailedToLoad: errorCode " + i + " The ad request was successful, but no ad was returned due to lack of ad inventory.");
                        break;
                    default:
                        Log.d(logTag, "onAdFailedToLoad: errorCode " + i);
                        break;
                }
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(logTag, "onAdLeftApplication: ");
            }

            @Override
            public void onAdLoaded() {
                // Handing off to adHandler defers adding the view until the handler runs the
                // message.
                adHandler.sendEmptyMessage(1);
                Log.d(logTag, "onAdLoaded: ");
            }

            @Override
            public void onAdOpened() {
                Log.d(logTag, "onAdOpened: ");
            }
        });
    }

    /**
     * Loads both rows from preferences, then forces the edge-lighting switch off when overlay
     * permission or notification-listener access is missing. The summaries are reset each time.
     */
    private void refreshSwitches() {
        edgeLightingSwitch.syncWithPreferences();
        roundScreenItem.syncWithPreferences();
        if (!EdgeLightingUtil.canDrawOverlays(getApplicationContext())) {
            edgeLightingSwitch.setChecked(false);
        }
        if (!EdgeLightingUtil.isNotificationListenerEnabled(getApplicationContext())) {
            edgeLightingSwitch.setChecked(false);
        }
        edgeLightingSwitch.setSummary(R.string.summary_edge_lighting_hint);
        roundScreenItem.setSummary(R.string.summary_round_screen_hint);
    }
}
