/*
 * Renders a notification as a rounded card with the posting app's icon, title and text, and
 * animates its appearance and removal. When attached to a window it loads the icon, label and
 * text, reveals the body after a delay and scales the card in. Touches on the inner container fade
 * the whole view with drag distance. A short release counts as a tap that sends the content
 * intent, and a long drag asks the FloatingViewCallback for dismissal. hide stores an action for
 * the exit animation to run, and that animation also follows the body's disappearing layout
 * transition.
 */
package com.garraren.edgelighting;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garraren.edgelighting.edgelighting.R;

public class NotificationMessageView extends LinearLayout implements View.OnClickListener,
        FloatingViewCallbackOwner, View.OnTouchListener {
    /**
     * Receiver of dismissal requests; it may stay null, and every use checks for that.
     */
    private FloatingViewCallback callback = null;


    private static final String TAG = "EdgLg-" + NotificationMessageView.class.getSimpleName();
    private StatusBarNotification notification;
    private PackageManager packageManager;
    private CardView cardContainer;
    private LinearLayout messageContainer;
    private ImageView iconView;
    private TextView titleView, contentView;
    /**
     * Bound to the thread that builds the view and used for the delayed body reveal and the
     * delayed exit animation.
     */
    private Handler handler = new Handler();
    /**
     * Action to run once the exit animation ends or is cancelled; set by hide.
     */
    private Runnable hideAction = null;
    private Point touchOrigin = new Point();
    /**
     * Drag distance in pixels at which the view is fully transparent and a release requests
     * dismissal.
     */
    private float dismissThreshold = 0;
    /**
     * Largest release distance still handled as a tap: 5 dp, so 15 px at density 3.
     */
    private float tapSlop = 0;
    private Animation scaleAnimation;
    /**
     * Multiplier for the card height, corner radius and icon size; set once by applySize from the
     * stored preference.
     */
    private float sizeScale = 1f;
    private LinearLayout messageBody;


    /**
     * Turns the app's launcher icon into a round bitmap. It throws when the package is not
     * installed, and the caller catches that.
     */
    private Bitmap loadIcon(StatusBarNotification sbn) throws PackageManager.NameNotFoundException {
        Drawable icon = packageManager.getApplicationIcon(sbn.getPackageName());
        Bitmap target = EdgeLightingUtil.drawableToBitmap(icon);
        return EdgeLightingUtil.toRoundBitmap(getContext(), target);
    }

    /**
     * Each constructor ends in the four-argument one, which passes the notification to initViews.
     */
    public NotificationMessageView(Context context, StatusBarNotification notification) {
        this(context,null,notification);
    }

    public NotificationMessageView(Context context, AttributeSet attrs, StatusBarNotification notification) {
        this(context, attrs, 0,notification);
    }

    public NotificationMessageView(Context context, AttributeSet attrs, int defStyleAttr, StatusBarNotification notification) {
        super(context, attrs, defStyleAttr);

        initViews(attrs, notification);
    }

    private void initViews(AttributeSet attrs, StatusBarNotification notification){
        // The layout is inflated into this view itself, so the findViewById calls below search its
        // own children.
        inflate(getContext().getApplicationContext(), R.layout.message_view, this);

        cardContainer = (CardView) findViewById(R.id.id_message_card_container);
        messageContainer = (LinearLayout)findViewById(R.id.id_message_container);
        messageBody = (LinearLayout)findViewById(R.id.id_message_body);
        iconView = (ImageView) findViewById(R.id.id_message_icon);
        contentView = (TextView) findViewById(R.id.id_message_content);
        titleView = (TextView) findViewById(R.id.id_message_title);

        this.notification = notification;

        // Sizing runs right after the children are found, because it rewrites their layout params.
        applySize();
        // Titles and text wrap at two thirds of the screen width, for example 720 px on a 1080 px
        // wide display.
        int maxWidth = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        tapSlop = 5 * getResources().getDisplayMetrics().density;
        dismissThreshold = EdgeLightingUtil.getMaxWidth(getContext());
        scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale);

        titleView.setMaxWidth(maxWidth);
        contentView.setMaxWidth(maxWidth);

        // Assumes the container has a layout transition. When the body's disappearing transition
        // finishes, the exit animation starts 650 ms later.
        messageContainer.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {


            }

            @Override
            public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i) {
                if (view.getId() == messageBody.getId()
                        && i == LayoutTransition.DISAPPEARING) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playExitAnimation();
                        }
                    },650);
                }
            }
        });

        messageContainer.setOnTouchListener(this);
    }

    private void playEnterAnimation(){
        // The three animators passed to play run together for 300 ms, growing the card from
        // nothing while it fades in.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "scaleX", 0, 1));
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "scaleY", 0, 1));
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "alpha", 0, 1));
        animatorSet.start();
    }

    private void playExitAnimation(){

        // A card that is already fully transparent, or faded out whole by a drag, has nothing to
        // animate, so the pending hide action runs at once.
        if (getAlpha() <= 0 || cardContainer.getAlpha() <= 0){
            if (hideAction!= null) hideAction.run();
            return;
        }

        // Each property animates from its current value, so a card that was part scaled or faded
        // continues smoothly to zero.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "scaleX", cardContainer.getScaleX(), 0));
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "scaleY", cardContainer.getScaleY(), 0));
        animatorSet.play(ObjectAnimator.ofFloat(cardContainer, "alpha", cardContainer.getAlpha(), 0));
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(NotificationMessageView.getLogTag(), "onAnimationStart: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAction!= null) hideAction.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (hideAction!= null) hideAction.run();
                // onAnimationEnd follows a cancel; the action has run, so it is not run twice.
                hideAction = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Reads the resize preference, whose default 25 gives a scale of 1. Each step of 25 adds or
     * removes one whole size.
     */
    private void applySize(){
        int value =
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getInt(getResources().getString(R.string.key_resize_message_box), 25);
        // Example: a stored value of 50 gives 1 + 25/25 = 2, doubling the height, radius and icon;
        // a value of 0 gives 0.
        sizeScale = sizeScale + ((value - 25)) * 1 / 25f;
        float height = getResources().getDimension(R.dimen.message_view_height)  * sizeScale;
        float radius = getResources().getDimension(R.dimen.message_view_round_radius) * sizeScale;
        float iconHeight = getResources().getDimension(R.dimen.message_view_icon_height) * sizeScale;

        ViewGroup.LayoutParams layoutParams = cardContainer.getLayoutParams();
        layoutParams.height = (int) height;
        cardContainer.setLayoutParams(layoutParams);

        cardContainer.setRadius(radius);

        ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
        // The icon is kept square at the scaled icon height.
        iconLayoutParams.width = iconLayoutParams.height = (int) iconHeight;
        iconView.setLayoutParams(iconLayoutParams);
    }

    private void setContent(String content){
        contentView.setText(content);
        // Empty or null text hides the line instead of leaving a blank row.
        contentView.setVisibility(TextUtils.isEmpty(content)? GONE:VISIBLE);
    }

    private void setTitle(String title){
        // Uses packageManager, which is set in onAttachedToWindow, so this must run after
        // attachment. The app label is the fallback title; if the lookup fails it stays empty, and
        // the title line is hidden when the notification has no title either.
        String appName = "";
        try {
            String pkgName = notification.getPackageName();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            appName = applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        title = TextUtils.isEmpty(title)? appName :title;
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title)? GONE :VISIBLE);
    }

    public void hide(Runnable action){
        Log.d(TAG, "hide: ");
        // When already transparent (the card, or the whole view faded by a drag), the action runs
        // directly and is not stored as hideAction.
        if (getAlpha() <= 0 || cardContainer.getAlpha() <= 0){
            if (action != null) action.run();
            return;
        }
        // Otherwise the action is stored for the animation listener, replacing any action that was
        // still waiting.
        this.hideAction = action;
        playExitAnimation();
    }

    /**
     * Lets the anonymous animator listener log under this class's tag.
     */
    static String getLogTag(){
        return TAG;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The package manager is fetched here, before loadIcon and setTitle, which both depend on
        // it.
        packageManager = getContext().getPackageManager();

        Log.d(TAG, "init: pkg " + this.notification.getPackageName());

        try {
            // If the package cannot be found, the failure is only logged and the image view keeps
            // its layout default.
            Bitmap icon = loadIcon(notification);
            iconView.setImageBitmap(icon);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, this.notification.getPackageName() + " Not found");
        }

        // The body is shown 300 ms after attachment, once the 300 ms scale-in has had time to
        // finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageBody.setVisibility(VISIBLE);
            }
        },300);

        // The empty-string default means a missing title or text ends in the fallback or hidden
        // branches of setTitle and setContent.
        setTitle(notification.getNotification().extras.getString(Notification.EXTRA_TITLE, ""));
        setContent(notification.getNotification().extras.getString(Notification.EXTRA_TEXT, ""));

        playEnterAnimation();
    }

    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: ");

        // Dismissal is requested before the intent is sent. With no content intent, a tap only
        // dismisses.
        if (callback != null){
            callback.requestDismiss(this);
        }

        PendingIntent pendingIntent = notification.getNotification().contentIntent;

        if (pendingIntent != null) {
            try {
                // A cancelled intent is logged and otherwise ignored.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "onClick: " + pendingIntent +" cancelled" );
                e.printStackTrace();
            }
        }


    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Raw-pixel distance from the last down point; on the first down it is measured from the
        // previous origin and is not used.
        double distance = Math.sqrt(
                (motionEvent.getRawX() - touchOrigin.x) * (motionEvent.getRawX() - touchOrigin.x)
                        + (motionEvent.getRawY() - touchOrigin.y) * (motionEvent.getRawY() - touchOrigin.y)
        );

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // An up within tapSlop is handled as a click; a cancelled gesture is no click. An
                // up at or beyond dismissThreshold requests dismissal. The origin is then reset to
                // 0,0.
                if (distance <= tapSlop && motionEvent.getAction() != MotionEvent.ACTION_CANCEL){
                    onClick(messageContainer);
                }
                if (distance >= dismissThreshold && callback != null) callback.requestDismiss(this);
                touchOrigin.x = 0;
                touchOrigin.y = 0;
                break;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:{
                // Resetting lets the press animation restart from its first frame on each new
                // touch.
                scaleAnimation.reset();
                cardContainer.startAnimation(scaleAnimation);
                touchOrigin.x = (int) motionEvent.getRawX();
                touchOrigin.y = (int) motionEvent.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Fade out as the finger moves away from where it touched down
                setAlpha ((float)(distance >= dismissThreshold?0 :(dismissThreshold - distance)/dismissThreshold));
                break;
            }

        }


        // Returning false leaves the event unconsumed, so the container's own handling of it still
        // runs.
        return false;
    }

    @Override
    public void setFloatingViewEventCallback(FloatingViewCallback callback) {
        // Passing null is accepted and turns off dismissal requests.
        this.callback = callback;
    }
}
