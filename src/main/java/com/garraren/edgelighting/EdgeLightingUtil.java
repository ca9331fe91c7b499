/*
 * Static helpers for an edge-lighting app. They check and request the notification-listener and
 * overlay permissions, open store, settings and uninstall screens, and build a full-screen overlay
 * window that takes no touches. They also crop bitmaps into round icons and read preference flags
 * that start or stop overlay features. Screen sizes are cached per rotation parity in a shared
 * static map, filled by both getScreenWidth and getScreenHeight, and createLayoutParams sizes the
 * overlay from that cache. The notification count lives both in a static field and in default
 * shared preferences, and the field is re-read from preferences whenever it holds zero or less.
 */
package com.garraren.edgelighting;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.garraren.edgelighting.edgelighting.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EdgeLightingUtil {
    private static final String logTag = "EdgLg-" + EdgeLightingUtil.class.getSimpleName();
    /**
     * Each createLayoutParams call replaces this shared instance and returns it, so every caller
     * gets the most recent object.
     */
    private static WindowManager.LayoutParams layoutParams = null;
    /**
     * Fetched once from the application context by getWindowManager and reused for every later
     * display query.
     */
    private static WindowManager windowManager;
    /**
     * Keys are 0 and 1 from rotationIndex; each Point holds the real width (x) and height (y) as
     * seen in that orientation group.
     */
    private static HashMap<Integer, Point> screenSizes = new HashMap<>();
    /**
     * Zero or less means "not loaded yet": both getNotificationCount and
     * incrementNotificationCount reload from preferences in that case.
     */
    private static int notificationCount = 0;

    public static void rateApp(Context context) {
        String playMarketURL = "market://details?id=" + context.getPackageName();
        // The market: scheme is preferred; the web URL is used only when no activity handles
        // market: links. If neither resolves, the URL stays market: and the resolve check below
        // fails, so the toast is shown instead of a crash.
        if (canOpenMarket(context)) {
            playMarketURL = "market://details?id=" + context.getPackageName();
        } else if (canOpenWebStore(context)) {
            playMarketURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
        Intent boom = new Intent(Intent.ACTION_VIEW);
        boom.setData(Uri.parse(playMarketURL));
        if (canResolveIntent(context, boom)) {
            context.startActivity(boom);
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.toast_can_not_rate, Toast.LENGTH_LONG).show();
        }
    }

    private static void enableNotificationService(Context context) {
        PackageManager pm = context.getPackageManager();
        // The component is first disabled, then enabled; the final call must be the enabling one,
        // or the listener would be left switched off. DONT_KILL_APP keeps the process alive across
        // both changes.
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static int rotationIndex(int i) {
        // Display rotations run 0 to 3 (0, 90, 180, 270 degrees), so this maps 0 and 180 to key 0
        // and 90 and 270 to key 1. For example, rotation 3 gives 3 % 2 = 1.
        return i % 2;
    }

    /**
     * Returns the widest fully transparent margin on any of the four sides, counted in whole rows
     * or columns. Example: for a 100x100 bitmap with opaque pixels only in rows 10..89 and columns
     * 5..94, the top and bottom margins are 10 and the left and right margins are 5, so it returns
     * 10.
     */
    public static int getTransparentDistance(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int offset = 0;
        int total = w * h;
        int[] pixels = new int[total];

        bitmap.getPixels(pixels, offset, w, 0, 0, w, h);
        // fully transparent rows from the top
        int first = 0;
        // A pixel counts as transparent only when its alpha byte is zero. The index of the first
        // opaque pixel divided by the width gives the number of clear rows above it; in the
        // example, 1005 / 100 = 10.
        while (first < total && (pixels[first] & 0xff000000) == 0) {
            first++;
        }
        int disVertical = first / w;
        int last = total - 1;
        // The same scan runs from the end; in the example the last opaque pixel is 8994, and (9999
        // - 8994) / 100 = 10 clear rows at the bottom.
        while (last >= 0 && (pixels[last] & 0xff000000) == 0) {   //从下往上扫描
            last--;
        }
        int v = (total - 1 - last) / w;
        if (disVertical < v) {   //取大值
            disVertical = v;
        }
        int disHorizontal = 0;
        // Columns are scanned from the left edge until one holds any opaque pixel, and never
        // beyond half the width. For a fully transparent bitmap both vertical counts equal the
        // height, each column count stops at w / 2, and the height is returned.
        for (int i = 0; i < w / 2; i++) {
            boolean hasWrong = false;
            for (int j = 0; j < h; j++) {
                int index = i + j * w;
                if (index >= total || (pixels[index] & 0xff000000) != 0) {
                    hasWrong = true;
                    break;
                }
            }
            if (hasWrong) {
                break;
            }
            disHorizontal++;
        }
        int disRight = 0;
        for (int i = 0; i < w / 2; i++) {
            boolean hasWrong = false;
            for (int j = 0; j < h; j++) {
                // This mirrors the left scan, walking columns inward from the right edge.
                int index = w - 1 - i + j * w;
                if (index >= total || (pixels[index] & 0xff000000) != 0) {
                    hasWrong = true;
                    break;
                }
            }
            if (hasWrong) {
                break;
            }
            disRight++;
        }
        if (disHorizontal < disRight) {
            disHorizontal = disRight;
        }
        Log.d(logTag, "getBitmapTransparentDis: disHorizontal " + disHorizontal + " disVertical " + disVertical);
        return disVertical <= disHorizontal ? disHorizontal : disVertical;
    }

    /**
     * Real metrics include the system bars, while getMetrics covers only the app's area, so their
     * difference is the bar size. Example: real 1080x2340 and app 1080x2208 give 132.
     */
    public static int getRealNavigationBarHeight(WindowManager windowManager) {
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);
        int realWidth = realDisplayMetrics.widthPixels;
        int realHeight = realDisplayMetrics.heightPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();

        d.getMetrics(displayMetrics);
        realHeight = realHeight - displayMetrics.heightPixels;
        // When the heights match, the bar sits on a side edge (as in landscape), so the width
        // difference is used instead; abs keeps the result non-negative.
        if (realHeight == 0) {
            realHeight = realWidth - displayMetrics.widthPixels;
        }
        Log.d(logTag, "getRealNavigationBarHeight: " + realHeight);
        return Math.abs(realHeight);
    }

    /**
     * Produces a square bitmap whose side is the smaller dimension, taken from the centre of the
     * source. Example: for 200x100 the crop is left 50, top 0, right 150, bottom 100, with side
     * 100 and corner radius 50.
     */
    public static Bitmap toRoundBitmap(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The division is integer division before the float conversion, so an odd side of 101
        // gives a radius of 50.
        float roundPx = height / 2;
        int left, top, right, bottom, side;
        if (width > height) {
            left = (width - height) / 2;
            top = 0;
            right = left + height;
            bottom = height;
            side = height;
        } else if (height > width) {
            roundPx = width / 2;
            left = 0;
            top = (height - width) / 2;
            right = width;
            bottom = top + width;
            side = width;
        } else {
            left = 0;
            top = 0;
            right = width;
            bottom = height;
            side = width;
        }
        Log.i(logTag, "ps:" + left + ", " + top + ", " + right + ", " + bottom);

        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        // The transparent margin is trimmed from every side of the source crop (drect), so the
        // visible content is scaled up to fill the square target dst.
        int transDis = getTransparentDistance(bitmap);
        final Rect src = new Rect(left, top, right, bottom);
        final Rect dst = new Rect(0, 0, right - left, bottom - top);
        final RectF rectF = getInsetRectF(context, src);
        final Rect drect = new Rect(left + transDis, top + transDis, right - transDis, bottom - transDis);

        paint.setAntiAlias(true);
        // Clearing to fully transparent keeps everything outside the rounded mask empty in the
        // output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Only the alpha of this mask colour matters: under SRC_IN the bitmap drawn next keeps its
        // own colours, and appears only where the mask is opaque. The mask is the source crop
        // shrunk by the inset from getInsetRectF.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, drect, dst, paint);
        return output;
    }

    public static Bitmap rotateBitmap(Bitmap origin, float degrees) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Rotates about the origin; createBitmap then translates the result so it starts at (0,
        // 0), and a 90-degree turn swaps width and height.
        matrix.setRotate(degrees);
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        // createBitmap can hand back the source itself when nothing changes, for example at 0
        // degrees; the check keeps the returned bitmap from being recycled. In every other case
        // the original is recycled, so callers must not use it afterwards.
        if (newBM.equals(origin)) {
            return newBM;
        }
        origin.recycle();
        return newBM;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // Bitmap-backed drawables already hold a bitmap, so it is returned directly without
            // drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so a colour drawable, for example, yields
        // null rather than a zero-size bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } catch (OutOfMemoryError e) {
            Log.e(logTag, "Encountered OutOfMemoryError while generating bitmap!");
            return null;
        }
    }

    /**
     * Shrinks each side by the message_round_icon_offset dimension in pixels. Example: rect (0, 0,
     * 100, 100) with an inset of 4 becomes (4, 4, 96, 96).
     */
    private static RectF getInsetRectF(Context context, Rect rect) {
        final RectF rectF = new RectF(rect);

        Resources r = context.getResources();
        float inset = r.getDimension(R.dimen.message_round_icon_offset);
        rectF.left += inset;
        rectF.top += inset;
        rectF.right -= inset;
        rectF.bottom -= inset;
        return rectF;
    }

    public static String getAndroidString(Context context, String resName) {
        // Looks the name up among the framework's own string resources; getIdentifier returns 0
        // when it is absent, so the result is then null.
        int strID = context.getResources().getIdentifier(resName, "string", "android");
        String label = strID > 0 ? context.getResources().getString(strID) : null;
        Log.e(logTag, "Android String:" + resName + " " + label);
        return label;
    }

    public static boolean canOpenWebStore(Context context) {
        String playMarketURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent boom = new Intent(Intent.ACTION_VIEW);
        boom.setData(Uri.parse(playMarketURL));
        return canResolveIntent(context, boom);
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which
        // are the only ones an implicit startActivity can launch.
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return queryIntentActivities.size() > 0;
    }

    public static int getDrawableResId(Context context, String name) {
        // Returns 0 when no drawable with this name exists in the app's own package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static boolean canOpenMarket(Context context) {
        String playMarketURL = "market://details?id=" + context.getPackageName();
        Intent boom = new Intent(Intent.ACTION_VIEW);
        boom.setData(Uri.parse(playMarketURL));
        return canResolveIntent(context, boom);
    }

    public static void openNotificationSettings(Context context, String packageName) {
        Intent settingsIntent = new Intent();
        // The three version branches do not overlap, so exactly one of them sets the action.
        // Android 8.0 and later use the public EXTRA_APP_PACKAGE extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        }
        // Android 5.0 to 7.1 identify the app with the "app_package" and "app_uid" extras, so the
        // uid must first be looked up from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra("app_package", packageName);
                settingsIntent.putExtra("app_uid", applicationInfo.uid);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // The intent has no action yet, and no activity would take it.
                return;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Android 5.0 there is no per-app notification screen, so the app's details
            // page is opened instead.
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", packageName, null));
        }

        // NEW_TASK lets this start from a non-activity context such as a service or the
        // application context.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settingsIntent);
    }

    public static boolean checkPermissions(Context context) {
        // Later intents are started from the application context; both helpers called here set
        // FLAG_ACTIVITY_NEW_TASK, which makes this possible.
        context = context.getApplicationContext();
        boolean notifyPrivileged = true;
        // Both checks always run, so a missing listener grant and a missing overlay grant can each
        // open a settings screen, one after the other. The result is true only when both are
        // already granted, and the toast is shown once either way.
        if (!isNotificationListenerEnabled(context)) {
            notifyPrivileged = false;
            openNotificationListenerSettings(context);
        }
        if (!canDrawOverlays(context)) {
            notifyPrivileged = false;
            requestOverlayPermission(context);
        }
        if (!notifyPrivileged) {
            Toast.makeText(context.getApplicationContext(), R.string.toast_permission_requested, Toast.LENGTH_LONG).show();
        }
        return notifyPrivileged;
    }

    public static void showRateDialog(final Context context) {
        // The dialog is offered only when some store link resolves; otherwise the same "can not
        // rate" toast as rateApp is shown at once.
        if (canOpenMarket(context) || canOpenWebStore(context)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.message_thanks_rate)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // rateApp repeats the store checks itself, so it still falls back
                            // correctly if the store app changed while the dialog was open.
                            rateApp(context);
                            Toast.makeText(context.getApplicationContext(), R.string.toast_thanks, Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create()
                    .show();
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.toast_can_not_rate, Toast.LENGTH_LONG).show();
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        // ACTION_DELETE with a package: URI opens the system's uninstall confirmation; nothing is
        // removed without the user agreeing.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

    public static List<ApplicationInfo> getInstalledApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists apps that were removed but whose data was kept.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Log.d(logTag, "getInstalledApps size " + apps.size());
        return apps;
    }

    public static ArrayList<ActivityInfo> getLauncherApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> rInfos = packageManager.queryIntentActivities(intent, 0);
        ArrayList<ActivityInfo> apps = new ArrayList<>();
        ArrayList<String> packages = new ArrayList<>();
        // Only the first launcher activity found for each package is kept, so apps with several
        // launcher entries appear once, in the order the query returned them.
        for (ResolveInfo rInfo : rInfos) {
            ActivityInfo activityInfo = rInfo.activityInfo;
            if (!packages.contains(activityInfo.packageName)) {
                packages.add(activityInfo.packageName);
                apps.add(activityInfo);
            }
        }
        Log.d(logTag, "getLauncherApps size " + apps.size());
        return apps;
    }

    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        layoutParams = new WindowManager.LayoutParams();
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app-drawn overlays; older
        // versions use TYPE_SYSTEM_OVERLAY.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // A format with alpha lets the glow's translucent pixels blend with the screen underneath.
        layoutParams.format = PixelFormat.RGBA_8888;

        // The size comes from the per-orientation cache of real screen sizes, so the overlay also
        // covers the system bar areas.
        layoutParams.width = getScreenWidth(context);
        layoutParams.height = getScreenHeight(context);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // full-screen overlay that takes neither key focus nor touches
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        return layoutParams;
    }

    public static float getMaxWidth(Context context) {
        // A quarter of the screen width, capped at the density-scaled 100 dp. The division is
        // integer division. Example: 1080 px at density 2.75 gives 270 against 275, so 270; 1440
        // px at density 3.5 gives 360 against 350, so 350.
        float maxWidth = context.getResources().getDisplayMetrics().widthPixels / 4;
        float maxDipWidth = 100 * context.getResources().getDisplayMetrics().density;// 最宽100dp
        if (maxWidth > maxDipWidth) {
            maxWidth = maxDipWidth;
        }
        return maxWidth;
    }

    public static int getNotificationCount(Context context) {
        // A stored count of 0 leaves the field at 0, so preferences are read again on every call
        // until the first increment.
        if (notificationCount <= 0) {
            notificationCount = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("key_notification_cnt", 0);
        }
        return notificationCount;
    }

    /**
     * 这里使用了Point来存储screenWidth和screenHeight.目的只是为了使用屏幕高度/宽度的时候不需要再重新计算一遍
     * <p>
     * 加入这么一个功能: 在横屏时只需要再计算一遍竖屏的高度而无需重新计算横屏的高度
     *
     * @param context .
     * @return 整个屏幕的高度 , 不减去底部状态栏/虚拟键的高度
     */
    public static int getScreenHeight(Context context) {
        // Returns the cached real height for the current orientation group. A fresh measurement is
        // stored only when that group has no entry yet. Later calls leave this group's entry as it
        // is and instead create or enlarge the other group's entry by swapping x and y.
        Display defaultDisplay = getWindowManager(context).getDefaultDisplay();

        Point point = new Point();
        defaultDisplay.getRealSize(point);// 实际的高度而非App当前可显示的区域
        int orientation = defaultDisplay.getRotation();
        int index = rotationIndex(orientation);
        if (screenSizes.get(index) == null) {
            screenSizes.put(index, point);
        } else {
            // Example: a first portrait call stores (1080, 2340) under key 0. A second portrait
            // call adds (2340, 1080) under key 1. A later landscape call then finds key 1,
            // compares it with key 0 without changing it, and returns 1080.
            int reverseIndex = 1 - index;
            Point pointReverseIndex = screenSizes.get(index);
            Point pointIndex = screenSizes.get(reverseIndex);
            if (pointIndex == null) {
                pointIndex = new Point();
                pointIndex.x = pointReverseIndex.y;
                pointIndex.y = pointReverseIndex.x;
            } else {
                // If the other entry already exists, each side is only ever raised to the swapped
                // value, never lowered.
                if (pointIndex.x < pointReverseIndex.y) {
                    pointIndex.x = pointReverseIndex.y;
                }
                if (pointIndex.y < pointReverseIndex.x) {
                    pointIndex.y = pointReverseIndex.x;
                }
            }
            screenSizes.put(reverseIndex, pointIndex);
        }

        Log.d(logTag, "getScreenHeight: " + screenSizes.get(index).y);

        return screenSizes.get(index).y;
    }

    /**
     * 这里使用了Point来存储screenWidth和screenHeight.目的只是为了使用屏幕高度/宽度的时候不需要再重新计算一遍
     * <p>
     * 加入这么一个功能: 在横屏时只需要再计算一遍竖屏的高度而无需重新计算横屏的高度
     *
     * @param context .
     * @return 整个屏幕的宽度 , 不减去底部状态栏/虚拟键的宽度
     */
    public static int getScreenWidth(Context context) {
        // Works the same way as getScreenHeight and shares its cache, so calling either method
        // updates the entries both of them read; this one returns x.
        Display defaultDisplay = getWindowManager(context).getDefaultDisplay();

        Point point = new Point();
        defaultDisplay.getRealSize(point);
        int orientation = defaultDisplay.getRotation();
        int index = rotationIndex(orientation);
        if (screenSizes.get(index) == null) {
            screenSizes.put(index, point);
        } else {
            int reverseIndex = 1 - index;
            Point pointReverseIndex = screenSizes.get(index);
            Point pointIndex = screenSizes.get(reverseIndex);
            if (pointIndex == null) {
                pointIndex = new Point();
                pointIndex.x = pointReverseIndex.y;
                pointIndex.y = pointReverseIndex.x;
            } else {
                if (pointIndex.x < pointReverseIndex.y) {
                    pointIndex.x = pointReverseIndex.y;
                }
                if (pointIndex.y < pointReverseIndex.x) {
                    pointIndex.y = pointReverseIndex.x;
                }
            }
            screenSizes.put(reverseIndex, pointIndex);
        }

        Log.d(logTag, "getScreenWidth: " + screenSizes.get(index).x);

        return screenSizes.get(index).x;
    }

    public static int getStatusBarHeight(Context context) {
        // Reads the framework's status_bar_height dimension; it returns -1 when the resource is
        // not found, so callers must handle a negative value.
        int strID = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = strID > 0 ? context.getResources().getDimensionPixelSize(strID) : -1;
        Log.e(logTag, "StatusBarHeight" + height);
        return height;
    }

    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            // The application context is used so that the cached WindowManager does not keep a
            // shorter-lived context, such as an activity, alive.
            context = context.getApplicationContext();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }


    public static boolean isNotificationListenerEnabled(Context context) {
        String packageName = context.getPackageName();
        // The secure setting holds enabled listeners as flattened component names separated by
        // ':'. Any entry from this app's package counts as enabled, whatever the class.
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(packageName, cn.getPackageName())) {
                        // When the grant exists but the package is missing from
                        // NotificationManagerCompat's enabled set, the service component is
                        // toggled. The method returns true either way.
                        boolean running = isNotificationServiceRunning(context);
                        if (!running) {
                            enableNotificationService(context);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android 6.0 the overlay permission is granted at install time, so no runtime
        // check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isKeepGoingEnabled(Context context) {
        // Default is false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(context.getResources().getString(R.string.key_keep_going), false);
    }

    public static boolean isMasterSwitchOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(context.getResources().getString(R.string.key_master_switch), false);
    }

    private static boolean isNotificationServiceRunning(Context context) {
        Set<String> notificationListenerString = NotificationManagerCompat.getEnabledListenerPackages(context);
        return notificationListenerString.contains(context.getPackageName());
    }

    public static boolean isRoundScreenEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean keepEnabled = pref.getBoolean(context.getString(R.string.key_round_screen), false);
        boolean drawEnabled = pref.getBoolean(context.getString(R.string.key_drawable_round_screen), false);
        // Either of the two round-screen preferences is enough to turn the feature on.
        return keepEnabled || drawEnabled;
    }

    public static void startRoundScreen(Context context){
        if (isRoundScreenEnabled(context)) {
            // Nothing happens when both round-screen preferences are off, so this is safe to call
            // on every start.
            FloatingWindowManager.getInstance(context).refreshOverlay();
        }
    }

    public static void startKeepGoingService(Context context){
        // The overlay is shown only when both the master switch and the keep-going preference are
        // on.
        if (isMasterSwitchOn(context) && isKeepGoingEnabled(context)) {
            EdgeLightingWindow.getInstance(context).show(0);
        }
    }

    public static void stopRoundScreen(Context context) {
        // Hiding follows the same preference check as starting, so the overlay is hidden only
        // while one of the round-screen options is on.
        if (isRoundScreenEnabled(context)) {
            FloatingWindowManager.getInstance(context).hideOverlay();
        }
    }

    public static void incrementNotificationCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // On first use the stored value is loaded before incrementing. Example: stored 5 and field
        // 0 give 6, which is written back.
        if (notificationCount <= 0) {
            notificationCount = pref.getInt("key_notification_cnt", 0) + 1;
        } else {
            notificationCount++;
        }
        editor.putInt("key_notification_cnt", notificationCount);
        // apply() writes in the background; the static field already holds the new value for
        // readers in this process.
        editor.apply();
    }

    public static void requestOverlayPermission(Context context) {
        // The package: URI opens the overlay setting for this app rather than the general list of
        // apps.
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Some devices have no screen for this setting, so the intent is checked first and only a
        // log line is written when nothing handles it.
        if (canResolveIntent(context, permissionIntent)) {
            context.startActivity(permissionIntent);
        } else {
            Log.e(logTag, "onPreferenceChange: can not get permission target activity not exit");
        }
    }

    public static void sendDemoNotification(Context context) {
        Log.d(logTag, "sendMessageViewDemoNotification: ");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(context);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.title_heads_up_hint));
        mBuilder.setContentText(context.getString(R.string.title_heads_up_hint_content));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.notification_channel_sample);
            // On Android 8.0 and later a notification must use an existing channel. Creating a
            // channel whose ID already exists leaves that channel in place, so calling this again
            // is harmless.
            NotificationChannel mChannel = new NotificationChannel("sample_notification", name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId("sample_notification");
        }
        // The ID is fixed, so each new demo replaces the previous one instead of stacking up in
        // the shade.
        mNotificationManager.notify(31425927, mBuilder.build());
    }

    public static void openNotificationListenerSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // NEW_TASK is needed because checkPermissions calls this with the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
