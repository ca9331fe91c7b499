/*
 * Drives the per-app settings screen over three installed test packages: two launcher apps, Chat
 * and Mail, and a package with no label and no launcher activity. setUp builds the activity,
 * pauses frames, and follows first children down from android.R.id.content to reach its ListView.
 * row() then finds rows by the app switch's key prefix, "<package>-". The tests check that rows
 * arrive one at a time, that the menu swaps between launcher apps and all apps, and that per-app
 * keys reach both the preferences and the lighting drawn for that app's notifications.
 */
package com.garraren.edgelighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.edgelighting.edgelighting.R;
import com.garraren.viewpreference.Id;
import com.garraren.viewpreference.PreferenceItemView;
import com.garraren.viewpreference.SwitchPreferenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The per-app settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppSpecificSettingActivityTest {
    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private static final String NO_LABEL = "com.example.nolabel";
    private AppSpecificSettingActivity activity;
    private ListView list;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        TestSupport.installApp(CHAT, "Chat");
        TestSupport.installApp(MAIL, "Mail");
        // A null label makes the package show under its package name, as the first test checks.
        TestSupport.installApp(NO_LABEL, null);
        for (String launcherApp : new String[]{CHAT, MAIL}) {
            ComponentName main = new ComponentName(launcherApp, launcherApp + ".Main");
            // Only Chat and Mail get a MAIN/LAUNCHER activity, so the label-less package appears
            // only in the all-apps list.
            shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(TestSupport.app().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        activity = Robolectric.buildActivity(AppSpecificSettingActivity.class).setup().get();
        TestSupport.pauseFrames();
        View content = activity.findViewById(android.R.id.content);
        // The first-child chain from the content root is expected to lead to the ListView.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        list = (ListView) content;
    }

    private View row(String packageName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            SwitchPreferenceView app = list.getChildAt(i).findViewById(R.id.id_specific_setting);
            // The trailing dash stops one package from matching another whose name merely starts
            // with it, e.g. com.example.chat against com.example.chatpro.
            if (app.getKey().startsWith(packageName + "-")) {
                return list.getChildAt(i);
            }
        }
        // Null when no current child of the list carries that package, e.g. a row not added yet.
        return null;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.id_specific_setting).findViewById(Id.id_pre_title)).getText().toString();
    }

    @Test
    public void listsLauncherAppsOnePerTickAndTheMenuSwitchesToAllApps() {
        // One row is listed right after setup, two 100 ms later, and all three by 400 ms.
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.elapse(100);
        assertEquals(2, list.getAdapter().getCount());
        TestSupport.elapse(300);
        assertEquals(3, list.getAdapter().getCount()); // this app, Chat and Mail
        assertEquals("Chat", title(row(CHAT)));

        TextView menu = activity.findViewById(R.id.id_all_apps);
        assertEquals(activity.getString(R.string.title_advanced_setting_all_apps), menu.getText().toString());
        menu.performClick();
        // The menu label names the list it switches to, so after switching to all apps it offers
        // launcher apps.
        assertEquals(activity.getString(R.string.title_advanced_settings_launcher_apps), menu.getText().toString());
        TestSupport.elapse(2000);
        int all = list.getAdapter().getCount();
        // The all-apps list goes beyond the three launcher rows, because it includes packages
        // without a launcher activity, such as NO_LABEL.
        assertTrue(all > 3);
        assertEquals(NO_LABEL, title(row(NO_LABEL)));

        menu.performClick();
        assertEquals(activity.getString(R.string.title_advanced_setting_all_apps), menu.getText().toString());
        TestSupport.elapse(500);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void theMenuToggledWhileTheListFillsListsOnlyTheNewListOnce() {
        TestSupport.elapse(100);
        assertEquals(2, list.getAdapter().getCount());
        // Switched while the launcher list is only partly filled, with two rows.
        activity.findViewById(R.id.id_all_apps).performClick();
        TestSupport.elapse(3000);
        int all = EdgeLightingUtil.getInstalledApps(activity).size();
        assertEquals(all, list.getAdapter().getCount());
        Set<String> keys = new HashSet<>();
        // getView is called directly so that rows beyond the attached children count too; a key
        // set as large as the count proves that no app was listed twice.
        for (int i = 0; i < all; i++) {
            View item = list.getAdapter().getView(i, null, list);
            keys.add(((SwitchPreferenceView) item.findViewById(R.id.id_specific_setting)).getKey());
        }
        assertEquals(all, keys.size());
    }

    @Test
    public void anAppsSwitchShowsRowsKeyedForThatAppAndItsNotificationsLightWithThem() {
        TestSupport.elapse(400);
        String prefix = CHAT + "-SpecificSettingKey-";
        TestSupport.tap(row(CHAT).findViewById(R.id.id_specific_setting).findViewById(Id.id_pre_switch));
        TestSupport.elapse(100);
        // A per-app key is the package, then "-SpecificSettingKey-", then the global key name.
        assertTrue(prefs.getBoolean(prefix + activity.getString(R.string.key_specific_setting), false));
        View rows = row(CHAT).findViewById(R.id.id_specific_setting_item);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertFalse(prefs.getBoolean(MAIL + "-SpecificSettingKey-" + activity.getString(R.string.key_specific_setting), false));
        assertEquals(prefix + activity.getString(R.string.key_lighting_size),
                ((PreferenceItemView) rows.findViewById(R.id.id_lighting_size)).getKey());

        TestSupport.drag(rows.findViewById(R.id.id_lighting_size), 25);
        assertEquals(25, prefs.getInt(prefix + activity.getString(R.string.key_lighting_size), -1));
        // The global size key stays absent, so the per-app row never writes to the shared setting.
        assertFalse(prefs.contains(activity.getString(R.string.key_lighting_size)));

        rows.findViewById(R.id.id_block_heads_up_notification).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Blocking heads-up for one app opens that package's system notification settings instead
        // of storing a value.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(CHAT, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        TestSupport.grantPermissions(true);
        // The master switch is written straight to the preferences; the service is then connected
        // and fed notifications directly.
        prefs.edit().putBoolean(activity.getString(R.string.key_master_switch), true).commit();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onListenerConnected();
        service.onNotificationPosted(TestSupport.notification(CHAT, 1, "a", "b", false));
        TestSupport.elapse(100);
        // Chat's notification is drawn with its own size of 25, while Mail, which has no specific
        // setting, gets 5.
        assertEquals(25f, ((EdgeLightingView) EdgeLightingWindow.getInstance(service).view).lightingSize, 0.01);
        service.onNotificationPosted(TestSupport.notification(MAIL, 2, "a", "b", false));
        TestSupport.elapse(100);
        assertEquals(5f, ((EdgeLightingView) EdgeLightingWindow.getInstance(service).view).lightingSize, 0.01);

        TestSupport.tap(row(CHAT).findViewById(R.id.id_specific_setting).findViewById(Id.id_pre_switch));
        TestSupport.elapse(100);
        // Turning the app switch off hides the app's rows again; the stored per-app values are not
        // checked here.
        assertEquals(View.GONE, row(CHAT).findViewById(R.id.id_specific_setting_item).getVisibility());
    }
}
