/*
 * Reacts to each posted notification by driving the edge-lighting overlays. onNotificationPosted
 * ignores everything while the listener is disconnected or the master switch is off, drops null
 * notifications and this app's own except id 31425927, and passes the rest through
 * isVisibleNotification. A visible notification is counted, and its package is handed to
 * EdgeLightingWindow when the device is unlocked. handlePostedNotification then goes on only if
 * the package's block-heads-up setting is on: it cancels the original when unlocked and allowed,
 * opens FullScreenActivity when the screen is off, and shows FloatingNotificationWindow when
 * unlocked. Below Android O, cancelling may first post the service's own heads-up notification,
 * which is removed after the floating window's duration. Settings come from default
 * SharedPreferences, where a package-prefixed key overrides the general one.
 */
package com.garraren.edgelighting;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garraren.edgelighting.edgelighting.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = "EdgLg-" + NotificationService.class.getSimpleName();
    private NotificationManager notificationManager;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    /**
     * Bound to the looper of the thread that constructs the service; cancelHeadsUpRunnable runs
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Maps a package and notification id to the elapsedRealtime before which an ongoing
     * notification with that package and id is throttled.
     */
    private HashMap<String, Long> expireTimes = new HashMap<String, Long>();
    /**
     * Set by onListenerConnected and cleared by onListenerDisconnected. While it is false, every
     * posted notification is ignored.
     */
    private boolean listenerConnected = false;

    private void maybeShowHeadsUp(final StatusBarNotification sbn) {
        // 首先说下什么是heads up notification，即globle notification，贴在屏幕最顶端，形如弹窗的通知栏。属于类似对话框的全局window窗口。
        // Posts our own heads up notification in place of the original one
        if (sbn.getId() != 31425926) {
            if (isBlockHeadsUp(sbn)) {
                sendHeadsUpNotification();
            }
        }
    }

    private boolean isServiceDisabled() {
        if (!listenerConnected) {//notification listener服务未连接
            Log.d(TAG, "NotificationListener unconnected");
            return true;//true:service is Disabled
        }

        if (EdgeLightingUtil.isMasterSwitchOn(getApplicationContext())) {//开关着呢
            return false;
        } else {
            //用户主动使其失效
            Log.d(TAG, "Function disabled");
            return true;//service is Disabled
        }
    }

    private void sendHeadsUpNotification() {
        Log.d(TAG, "sendHeadsUpNotification");
        Context context = getApplicationContext();
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setCustomHeadsUpContentView exists from Android N on, so older versions get the
            // default heads-up layout.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.remove);
            builder.setCustomHeadsUpContentView(remoteViews);//7.0系统 heads up notification的布局。
        }
        Intent intent = new Intent(context, NotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 123, intent, 0);
        // A full-screen intent is what isHeadsUpNotification tests first. This one points back at
        // this service with request code 123.
        builder.setFullScreenIntent(pendingIntent, true);

        notificationManager.notify(31425926, builder.build());

        // Only the latest post's cancel timer survives. The delay comes from
        // FloatingNotificationWindow's getDuration, for example 7000 ms.
        handler.removeCallbacks(cancelHeadsUpRunnable);
        FloatingWindowController controller = FloatingNotificationWindow.getInstance(this, null);
        handler.postDelayed(cancelHeadsUpRunnable, controller.getDuration());
    }

    private void cancelOriginalIfUnlocked(StatusBarNotification sbn) {
        if (shouldCancelOriginal(sbn)) {
            cancelOriginal(sbn);
        }
    }

    private boolean isHeadsUpNotification(Notification notification) {//是否为heads up 通知栏  Heads up notification 是全局通知，即位于屏幕顶部悬浮的通知。
        // A full-screen intent alone qualifies. Otherwise the priority must be at least
        // PRIORITY_HIGH and the notification must not be ongoing.
        if (notification.fullScreenIntent != null) {//Heads up notification 是全局通知。
            Log.d(TAG, "isHeadsUpNotificationExist: fullScreenIntent != null");
            return true;


        } else if (notification.priority >= Notification.PRIORITY_HIGH
                && ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0)) {//重要
            //依据Notification的priority来区分，及Notification.setPriority(PRIORITY_MAX);
            Log.d(TAG, "isHeadsUpNotificationExist: High Priority");
            return true;
        }
        return false;
    }

    private void showOnKeyguard() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true, so the activity opens on screen-off unless the preference is turned
        // off.
        boolean showOnKeyguard = prefs.getBoolean(getString(R.string.key_show_on_keyguard), true);
        if (showOnKeyguard) {
            Log.d(TAG, "isKeyguardLocked");
            Intent intent = new Intent(getApplicationContext(), FullScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void cancelOriginal(StatusBarNotification sbn) {
        // Lollipop and later cancel by key, and below O may first post the replacement heads-up.
        // Older versions cancel by package, tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                maybeShowHeadsUp(sbn);//弹出heads up notifiaction(全局通知)。
            }
            cancelNotification(sbn.getKey());//关闭通知栏。
        } else {
            cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
    }

    private boolean isHeadsUpBlocked(StatusBarNotification sbn) {
        boolean isHeadsUpBlocked;

        String packageName = sbn.getPackageName();
        // Example: for package com.example.chat the override switch key is
        // "com.example.chat-SpecificSettingKey-" plus the key_specific_setting string. The
        // override value uses the same prefix plus the general key.
        String keyPre = packageName + "-SpecificSettingKey-";
        String keyApply = keyPre + getResources().getString(R.string.key_specific_setting);
        String keyGeneral = getResources().getString(R.string.key_block_heads_up_notification);
        String key = keyPre + keyGeneral;

        boolean specificSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(keyApply, false);
        if (specificSetting) {
            // Both lookups default to true, so heads-up blocking is on until a setting turns it
            // off.
            isHeadsUpBlocked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(key, true);
        } else {
            isHeadsUpBlocked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(keyGeneral, true);
        }
        return isHeadsUpBlocked;
    }

    private boolean isOriginalBlocked(StatusBarNotification sbn) {//是否关了原生系统图标
        // A notification with id 31425927 from this app counts as blocked, so shouldCancelOriginal
        // approves cancelling it whenever the device is unlocked.
        if (isOwnNotification(sbn)) {//自己
            return true;
        }

        boolean isOriginalBlocked;

        String pkgName = sbn.getPackageName();
        String keyPre = pkgName + "-SpecificSettingKey-";
        String keyApply = keyPre + getResources().getString(R.string.key_specific_setting);
        String keyGeneral = getResources().getString(R.string.key_block_original_notification);
        String key = keyPre + keyGeneral;

        // Uses the same key scheme as isHeadsUpBlocked, but both lookups default to false, so
        // originals are kept unless a setting blocks them.
        boolean specificSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(keyApply, false);
        if (specificSetting) {
            isOriginalBlocked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(key, false);
        } else {
            isOriginalBlocked = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(keyGeneral, false);
        }

        return isOriginalBlocked;
    }

    private boolean isOwnNotification(StatusBarNotification sbn) {
        return (sbn.getId() == 31425927) && sbn.getPackageName().equals(getPackageName());
    }

    private boolean isHeadsUpBlockedSetting(StatusBarNotification sbn) {//gloable notification
        return isHeadsUpBlocked(sbn);
    }

    /**
     * Ongoing notifications go through the per-package-and-id throttle, and system ("android")
     * ones are dropped. Every other notification counts as visible, whatever its defaults.
     */
    private boolean isVisibleNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {//正在执行耗时的任务
            Log.d(TAG, "ongoing");
            // Ongoing notifications are accepted only through the throttle, even when they come
            // from the "android" package.
            return shouldShowHeadsUp(sbn);
        } else if (sbn.getPackageName().equals("android")) {//sys notify
            Log.d(TAG, "skip message: android");
            return false;
        } else if (isHeadsUpNotification(notification)) {// globle notification
            return true;
        } else if (notification.defaults == Notification.DEFAULT_ALL) { //灯光，声音或者震动
            Log.d(TAG, "isVisibleNotification: DEFAULT_ALL");
            return true;
        } else if ((notification.defaults & Notification.DEFAULT_LIGHTS) != 0) {
            Log.d(TAG, "isVisibleNotification: DEFAULT_LIGHTS");
            return true;
        } else if ((notification.defaults & Notification.DEFAULT_SOUND) != 0) {
            Log.d(TAG, "isVisibleNotification: DEFAULT_SOUND");
            return true;
        } else if ((notification.defaults & Notification.DEFAULT_VIBRATE) != 0) {
            Log.d(TAG, "isVisibleNotification: DEFAULT_VIBRATE");
            return true;
        }
        return true;
    }

    /**
     * Returns true only for a non-system, heads-up-style notification posted while unlocked with
     * the screen on, and then only if the package's setting blocks heads-up.
     */
    private boolean isBlockHeadsUp(StatusBarNotification sbn) {//是否弹出globle notification
        if ("android".equals(sbn.getPackageName())) {
            Log.d(TAG, "isBlockHeadsUpNotification: android pkg");
            return false;
        } else if (keyguardManager.isKeyguardLocked() || (!powerManager.isScreenOn())) {
            Log.d(TAG, "isBlockHeadsUpNotification: KeyguardLocked");
            return false;
        } else if (!isHeadsUpNotification(sbn.getNotification())) {
            Log.d(TAG, "isBlockHeadsUpNotification: Has no HeadsUpNotification");
            return false;
        } else {
            return isHeadsUpBlocked(sbn);//是否弹出globle notification
        }
    }

    private boolean shouldCancelOriginal(StatusBarNotification sbn) {//非锁屏时，是否应该隐藏原生通知
        // Without a KeyguardManager the lock state is unknown, so the original is left alone.
        if (keyguardManager == null) {
            return false;
        } else if (keyguardManager.isKeyguardLocked()) {
            return false;
        } else if (isOriginalBlocked(sbn)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throttles per package and id: the first post, or one more than 300000 ms (5 minutes) after
     * the last accepted one, passes and sets a new expiry. For example, accepted at t=1000 ms,
     * repeats are rejected until t > 301000 ms. The expiry is stamped before the false-report checks below.
     */
    private boolean shouldShowHeadsUp(StatusBarNotification sbn) {
        boolean showHeadsUp;

        // Example key: "com.example:5" for id 5 of package com.example.
        String expireKey = sbn.getPackageName() + ":" + sbn.getId();
        if (expireTimes.containsKey(expireKey)) {
            // Accepted only when the current time is strictly past the stored expiry.
            long timestamp = expireTimes.get(expireKey);
            showHeadsUp = (SystemClock.elapsedRealtime() > timestamp);
        } else {
            showHeadsUp = true;
        }

        if (showHeadsUp) {//true 覆盖值
            expireTimes.put(expireKey, SystemClock.elapsedRealtime() + 300000L);
        }

        String appName = getResources().getString(R.string.app_name);
        boolean falseReport;
        // A notification from the "android" package whose title or text contains this app's name
        // is treated as a false report and rejected.
        falseReport = (sbn.getPackageName().equals("android"))
                && ((sbn.getNotification().extras.getString("android.title", "").contains(appName))
                || (sbn.getNotification().extras.getString("android.text", "").contains(appName)));
        String userInputIdentifyString = EdgeLightingUtil.getAndroidString(getApplicationContext(), "select_input_method");
        // A notification whose title contains the system string looked up by the name
        // select_input_method is rejected in the same way.
        if (sbn.getPackageName().equals("android") && sbn.getNotification().extras.getString("android.title", "").contains(userInputIdentifyString)) {
            falseReport = true;
        }
        // Only logs; the in-call case does not change the result.
        if (sbn.getPackageName().contains("android.incallui") && keyguardManager.isKeyguardLocked()) {
            Log.d(TAG, "calling ");
        }
        return (showHeadsUp && !falseReport);
    }

    private boolean shouldProcess(StatusBarNotification sbn) {
        boolean processable;
        // Non-ongoing "android" notifications stop here. Ongoing ones from that package reach the
        // setting check below.
        if ((sbn.getPackageName().equals("android")) && ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0)) {
            Log.d(TAG, "skip message: android");
            processable = false;
        } else {
            // Processing depends on the package's block-heads-up setting, which defaults to true.
            processable = isHeadsUpBlockedSetting(sbn);//gloable notification
        }
        return processable;
    }

    private void reportPostedPackage(StatusBarNotification sbn) {
        if (keyguardManager != null && !keyguardManager.isKeyguardLocked()) {//非锁屏
            Bundle bd = new Bundle();
            bd.putString("PackageName", sbn.getPackageName());
            // Runs only while the device is unlocked. It hands the package name to
            // EdgeLightingWindow in a bundle and calls its hideLater.
            EdgeLightingWindow.getInstance(this).setBundle(bd).hideLater();
        }
    }

    private void handlePostedNotification(StatusBarNotification sbn) {
        if (shouldProcess(sbn)) {//gloable notification是否弹出
            cancelOriginalIfUnlocked(sbn);

            FloatingWindowController window = FloatingNotificationWindow.getInstance(this, sbn);
            boolean isScreenOff = false;
            if (powerManager != null) {
                // isInteractive replaces isScreenOn from API 20 on. With no PowerManager, the
                // screen counts as on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOff = !powerManager.isInteractive();
                } else {
                    isScreenOff = !powerManager.isScreenOn();
                }
            }
            if (isScreenOff) {
                showOnKeyguard();
            }
            if (keyguardManager != null && !keyguardManager.isKeyguardLocked()) {
                // hideLater posts hide, which calls show(0), so the floating notification window
                // is shown, not hidden. While locked, only the FullScreenActivity path above
                // applies.
                window.hideLater();
            }
        }
    }

    private Runnable cancelHeadsUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes the replacement heads-up posted under the same id.
            notificationManager.cancel(31425926);
        }
    };

    /**
     * extract the texts from the notification
     */
    public List<String> extractTexts(Notification notification) {
        // Returns null for a null notification or one with neither content view.
        if (notification == null) {
            return null;
        }

        // The expanded view is preferred, with the normal one as the fallback.
        RemoteViews contentView = notification.bigContentView;
        if (contentView == null) {
            contentView = notification.contentView;
        }

        if (contentView == null) {
            return null;
        }

        List<String> texts = new ArrayList<String>();
        try {
            // Reads the private mActions list by reflection, so this depends on the platform's
            // internal field name and parcel layout.
            Field field = contentView.getClass().getDeclaredField("mActions");
            field.setAccessible(true);

            ArrayList<Parcelable> actions = (ArrayList<Parcelable>) field.get(contentView);
            for (Parcelable p : actions) {
                Parcel parcel = Parcel.obtain();
                try {
                    p.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);

                    // Each action is written to a parcel and read back from the start: an int tag,
                    // the view id, then the method name.
                    int tag = parcel.readInt();
                    if (tag != 2) continue;//TAG_REFLECTION_ACTION = 2; 对应着 TextView 的 setText()

                    parcel.readInt();// view id

                    String methodName = parcel.readString();
                    if (methodName == null) {
                        continue;
                    } else if (methodName.equals("setText")) {//setText()获取信息
                        // One int is skipped before the CharSequence value is read, and the text
                        // is trimmed before it is kept.
                        parcel.readInt();
                        String text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();

                        //Add the text to the list
                        texts.add(text);
                    }
                } finally {
                    // Every action's parcel goes back to the pool, skipped or failed ones too.
                    parcel.recycle();
                }
            }
            return texts;
        } catch (Exception e) {
            // Any failure ends the loop, and the method returns the texts gathered so far.
            e.printStackTrace();
        }

        return texts;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");

        // Fetched once here and shared by the checks in the posted-notification path.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        EdgeLightingUtil.stopRoundScreen(getBaseContext());
        EdgeLightingUtil.startKeepGoingService(getBaseContext());
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;
        Log.d(TAG, "onListenerConnected: ");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        listenerConnected = false;
        Log.d(TAG, "onListenerDisconnected: ");
    }

    @Override
    public void onListenerHintsChanged(int hints) {
        super.onListenerHintsChanged(hints);
        Log.d(TAG, "onListenerHintsChanged: ");
    }

    //发出消息通知时调用该函数sbn即为Notification
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isServiceDisabled()) {
            return;
        }
        Notification notification = sbn.getNotification();

        if (notification == null) {
            Log.d(TAG, "onNotificationPosted: null");
            return;
        } else if (sbn.getPackageName().equals(getPackageName()) && sbn.getId() != 31425927) {
            Log.d(TAG, "onNotificationPosted:my sent");
            return;
        } else {
            if (isVisibleNotification(sbn)) {//notification是否可见。
                // The count grows for every visible notification, before any per-package setting
                // is consulted.
                EdgeLightingUtil.incrementNotificationCount(this);//notification计数
                // This runs before handlePostedNotification, so EdgeLightingWindow gets the
                // package even when shouldProcess later rejects the notification.
                reportPostedPackage(sbn);

                handlePostedNotification(sbn);
            } else {
                Log.d(TAG, "onNotificationPosted: Invisible");
            }

            // Below KitKat, texts come from the content views by reflection. From KitKat on, title
            // and text come from extras.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                List<String> texts = extractTexts(notification);
                if (texts == null || texts.size() <= 0) {
                    return;
                }
                for (String text : texts) {
                    Log.d(TAG, "onNotificationPosted: getTex t" + text);
                    if (!TextUtils.isEmpty(text)) {
                        // 红包适配，判断通知栏是否含有“[微信红包]”字样
                        if (text.contains("[微信红包]")) {
                            PendingIntent pendingIntent = notification.contentIntent;
                            break;
                        }
                    }
                }
            } else { // >= KITKAT
                Bundle extras = notification.extras;
                if (extras == null) {
                    return;
                }
                String title = extras.getString(Notification.EXTRA_TITLE, "");
                String text = extras.getString(Notification.EXTRA_TEXT, "");
                Log.d(TAG, "onNotificationPosted:" + sbn.getPackageName() + ":" + title + ":" + text);

                if (!TextUtils.isEmpty(text)) {
                    if (text.contains("[微信红包]")) {
                        PendingIntent contentIntent = notification.contentIntent;
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; the throttle entry in expireTimes is not cleared.
        if (sbn == null) {
            return;
        }
        Log.i(TAG, "remove-----" + sbn.getPackageName());
    }
}
