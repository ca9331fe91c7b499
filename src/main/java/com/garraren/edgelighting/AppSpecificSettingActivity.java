/*
 * Lists apps, one row each, with a per-app edge lighting switch and a group of setting rows that
 * appear while the switch is on. A self-rescheduling runnable turns a list of ActivityInfo or
 * ApplicationInfo into AppItem entries in appItems, one entry per run, and tells the adapter after
 * each run, so rows appear while the fill is still going. The adapter binds each row through its
 * AppItem, which prefixes each row's preference key with the package name so each app keeps its
 * own stored values. The options menu swaps the source between launcher apps and all installed
 * apps, and each swap starts a new fill.
 */
package com.garraren.edgelighting;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SwitchPreferenceView;

import java.util.ArrayList;
import java.util.List;

public class AppSpecificSettingActivity extends AppCompatActivity {

    private String logTag = AppSpecificSettingActivity.class.getSimpleName();
    /**
     * False means the list holds launcher activities. The menu item flips it and so picks which
     * list the next fill loads.
     */
    private boolean showAllApps = false;
    private Handler handler = new Handler();
    /**
     * Next position in the source list to turn into an AppItem. It is shared with AppListRunnable,
     * whose constructor sets it to 0 and whose run advances it.
     */
    private int appIndex = 0;
    /**
     * Rows shown by the adapter. Only the fill adds to it, and each new fill empties it first.
     */
    private List<AppItem> appItems = new ArrayList<>();
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return appItems.size();
        }

        @Override
        public Object getItem(int position) {
            return appItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = getLayoutInflater();
            // Rows are recycled, so a reused view still carries the previous app's keys, listener
            // and visibility. bindItem rewrites them for this position.
            if (convertView == null) {
                convertView = li.inflate(R.layout.edge_lighting_app_item, null);
            }

            bindItem(position, convertView);

            return convertView;
        }

        // The switch is bound first because it reads the stored on or off state that decides
        // whether the group is shown and keyed. Both visibility branches are set explicitly
        // because a recycled view may arrive in either state.
        private void bindItem(int position, View convertView) {
            final AppItem appItem = appItems.get(position);
            SwitchPreferenceView switchPreferenceView = convertView.findViewById(R.id.id_specific_setting);
            final View itemView = convertView.findViewById(R.id.id_specific_setting_item);

            appItem.bindSwitchPreference(convertView, switchPreferenceView);

            PreferenceItemView blockNotifyPiv = convertView.findViewById(R.id.id_block_heads_up_notification);

            if (switchPreferenceView.isChecked()) {
                itemView.setVisibility(View.VISIBLE);
                // Each child row gets this app's package prefix on its key. While the switch is
                // off the hidden rows are not rekeyed here.
                appItem.bindItemPreference((PreferenceItemView) convertView.findViewById(R.id.id_block_original_notification));
                appItem.bindItemPreference(blockNotifyPiv);
                appItem.bindItemPreference((PreferenceItemView) convertView.findViewById(R.id.id_rounded_corner_size));
                appItem.bindItemPreference((PreferenceItemView) convertView.findViewById(R.id.id_lighting_size));
                appItem.bindItemPreference((PreferenceItemView) convertView.findViewById(R.id.id_lighting_color));
                appItem.bindItemPreference((PreferenceItemView) convertView.findViewById(R.id.id_lighting_mixed_color));
            } else {
                itemView.setVisibility(View.GONE);
            }

            // From Android 8.0 the heads-up row shows a hint and, through AppItem.onClick, opens
            // the app's notification settings when tapped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                configureHeadsUpItem(appItem, blockNotifyPiv);
            }
        }
    };

    /**
     * Shared by bindItem and the switch's change listener, so both paths set up the heads-up row
     * the same way.
     */
    private void configureHeadsUpItem(AppItem appItem, PreferenceItemView blockNotifyPiv) {
        blockNotifyPiv.setSummary(R.string.summary_block_heads_up_notification_O_app_hint);
        blockNotifyPiv.setOnClickListener(appItem);
    }

    /**
     * The fill started last, kept so that a new load or onDestroy can stop it.
     */
    private AppListRunnable appListRunnable;
    private ListView listView;

    /**
     * Stopping the previous fill first keeps its pending run out of the new list. Building the
     * runnable clears the list and resets appIndex; posting starts the one-per-tick fill.
     */
    private void loadApplications(List<ApplicationInfo> apps) {
        if (appListRunnable != null) appListRunnable.stop();
        appListRunnable = new AppListRunnable(apps);
        handler.post(appListRunnable);
    }

    /**
     * Same steps as loadApplications, for a list of launcher activities.
     */
    private void loadActivities(List<ActivityInfo> apps) {
        if (appListRunnable != null) appListRunnable.stop();
        appListRunnable = new AppListRunnable(apps);
        handler.post(appListRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list view is the whole content. The fill is started before the adapter is set, and
        // this order works because its first run is only posted and executes after onCreate
        // returns.
        listView = new ListView(getApplicationContext());
        setContentView(listView);
        List<ActivityInfo> apps = EdgeLightingUtil.getLauncherApps(getApplicationContext());
        loadActivities(apps);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // A fill still running would go on holding this activity until its list is done.
        if (appListRunnable != null) appListRunnable.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.advanced_setting, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // The item's title names the list the next tap switches to, not the one on screen: while
        // all apps are listed it offers launcher apps.
        if (item.getItemId() == R.id.id_all_apps) {
            showAllApps = !showAllApps;
            if (showAllApps) {
                item.setTitle(R.string.title_advanced_settings_launcher_apps);
                loadApplications(EdgeLightingUtil.getInstalledApps(getApplicationContext()));
            } else {
                item.setTitle(R.string.title_advanced_setting_all_apps);
                loadActivities(EdgeLightingUtil.getLauncherApps(getApplicationContext()));
            }
        }

        // Returns true for every item, including ones this method does not act on.
        return true;
    }

    /**
     * One row's app: its icon, label and package name, looked up once from the PackageManager,
     * plus the key prefixing and click handling used whenever a row is bound to it.
     */
    class AppItem implements View.OnClickListener {
        private Drawable icon;
        private String packageName;
        private String label;

        AppItem(String packageName) {
            final PackageManager pm = getApplicationContext().getPackageManager();
            this.packageName = packageName;

            // If the package is not found, icon and label stay null: setIcon then receives null
            // and the title falls back to the package name.
            try {
                this.icon = pm.getApplicationIcon(packageName);
                this.label = pm.getApplicationInfo(this.packageName, PackageManager.GET_UNINSTALLED_PACKAGES).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                LightingLog.logError(logTag, "Item: getIcon faild " + this.packageName);
            }
        }

        /**
         * Example: a fixed key k on package p.q becomes p.q-SpecificSettingKey-k. Each call builds
         * the key from getFixedKey rather than from the current key, and rows with an empty fixed
         * key are left unchanged.
         */
        private void applyPackageKey(PreferenceItemView pivItem) {
            String key = pivItem.getFixedKey();
            if (!TextUtils.isEmpty(key)) {
                key = packageName + "-SpecificSettingKey-" + key;
                pivItem.setKey(key);
            }
        }

        public void bindSwitchPreference(final View root, final SwitchPreferenceView switchPreferenceView) {
            if (switchPreferenceView == null)
                return;

            final View itemView = root.findViewById(R.id.id_specific_setting_item);

            // Runs when the user flips the switch and repeats bindItem's work on this root, so the
            // group shows or hides at once without waiting for the adapter to rebind the row.
            switchPreferenceView.setOnPreferenceChangeListener(new PreferenceItemView.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(PreferenceItemView view, Object newValue) {
                    boolean checked = (boolean) newValue;
                    // Looked up before the branch so that the Android 8.0 step below has it
                    // whether the switch went on or off.
                    PreferenceItemView blockNotifyPiv = root.findViewById(R.id.id_block_heads_up_notification);
                    if (checked) {
                        itemView.setVisibility(View.VISIBLE);
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_block_original_notification));
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_block_heads_up_notification));
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_rounded_corner_size));
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_lighting_size));
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_lighting_color));
                        bindItemPreference((PreferenceItemView) root.findViewById(R.id.id_lighting_mixed_color));
                    } else {
                        itemView.setVisibility(View.GONE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        configureHeadsUpItem(AppItem.this, blockNotifyPiv);
                    }

                    return true;
                }
            });

            switchPreferenceView.setIcon(this.icon);
            String title = TextUtils.isEmpty(this.label) ? this.packageName : this.label;
            switchPreferenceView.setTitle(title);

            // The key must be prefixed before it is read below. Otherwise the stored state would
            // be looked up under the unprefixed key shared by all apps.
            applyPackageKey(switchPreferenceView);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Apps with no stored value start off, so their setting group stays hidden.
            boolean ischecked = sp.getBoolean(switchPreferenceView.getKey(), false);
            switchPreferenceView.setChecked(ischecked);
        }

        public void bindItemPreference(PreferenceItemView pivItem) {
            if (pivItem == null)
                return;

            applyPackageKey(pivItem);
        }

        /**
         * Set as the heads-up row's click listener on Android 8.0 and later. It opens the
         * notification settings for this package.
         */
        @Override
        public void onClick(View v) {
            EdgeLightingUtil.openNotificationSettings(getApplicationContext(), packageName);
        }
    }

    /**
     * Adds one app to the list per run and reschedules itself every 100 ms until the list is done.
     */
    class AppListRunnable implements Runnable {
        /**
         * Raw list holding either ActivityInfo or ApplicationInfo elements. run checks each
         * element's type.
         */
        private List items;
        /**
         * A second handler, separate from the activity's. The first run comes through the
         * activity's handler and every later run through this one, which is why stop clears both.
         */
        private Handler handler = new Handler();

        AppListRunnable(List items) {
            appItems.clear();
            appIndex = 0;
            this.items = items;
        }

        @Override
        public void run() {
            // This ends the fill: a null list or an index past the end posts nothing more.
            // Example: with 3 apps, runs at index 0, 1 and 2 add rows, and the fourth run returns
            // here.
            if (items == null || appIndex >= items.size()) return;

            String pkgName = null;
            Object obj = items.get(appIndex);

            // Launcher lists hold ActivityInfo and the all-apps list holds ApplicationInfo. Only
            // the package name is taken from either.
            if (obj instanceof ActivityInfo) {
                pkgName = ((ActivityInfo) obj).packageName;
            } else if (obj instanceof ApplicationInfo) {
                pkgName = ((ApplicationInfo) obj).packageName;
            } else {
                // Any other element type stops the whole fill here without rescheduling. Rows
                // added so far stay.
                Log.e(logTag, "AppListGeneratorRunnable: not ApplicationInfo && ActivityInfo list", new IllegalAccessException());
                return;
            }

            appItems.add(new AppItem(pkgName));
            // Notified after every add so that each row shows up at once rather than when the list
            // is complete.
            adapter.notifyDataSetChanged();

            appIndex++;
            // Posts the field, which holds the current fill, on this runnable's own handler.
            handler.postDelayed(appListRunnable, 100);
        }

        /**
         * Drops this runnable's pending run, whether the activity's handler or its own holds it.
         */
        void stop() {
            AppSpecificSettingActivity.this.handler.removeCallbacks(this);
            handler.removeCallbacks(this);
        }
    }
}
