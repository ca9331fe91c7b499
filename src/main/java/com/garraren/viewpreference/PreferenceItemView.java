/*
 * Base row for a settings screen backed by the default SharedPreferences. It inflates a layout
 * with icon, title, summary and preview slots, fills them from XML attributes, and keeps the key
 * to store values under. Subclasses override syncWithPreferences to load their widget from the
 * stored value. They call notifyPreferenceChange before writing, so an optional listener can
 * refuse a change, and commitEditor then saves through the shared editor. A click on the row
 * itself calls notifyPreferenceChange with a null value.
 */
package com.garraren.viewpreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PreferenceItemView extends RelativeLayout implements View.OnClickListener {

    //context
    Context context;
    //preference
    SharedPreferences sharedPreferences;
    /**
     * Editor shared by every write from this view; values put into it are saved by commitEditor.
     */
    SharedPreferences.Editor editor;
    //view
    private TextView titleView;
    protected TextView summaryView;
    private ImageView iconView;
    private ViewGroup previewContainer;

    //attr
    private OnPreferenceChangeListener changeListener;
    private int iconResId;
    private int titleColor;
    private int summaryColor;
    protected String title;
    protected String summary;

    /**
     * When true (the default) and a Key attribute is given, init makes that the storage key.
     * Otherwise the key stays null until setKey.
     */
    private boolean useFixedKey;
    protected String fixedKey;
    private String key;

    protected boolean enabled;

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(PreferenceItemView preferenceItemView, Object object);
    }

    public PreferenceItemView(Context context) {
        super(context);
        init(context, null);
    }

    public PreferenceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PreferenceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PreferenceItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        //读取属性
        readAttributes(attrs);
        // The child lookups below need this layout inflated into this view first.
        inflate(this.context, R.layout.preference_item, this);

        // A missing or empty Key attribute leaves key null, and subclasses check for null before
        // syncing.
        if (!TextUtils.isEmpty(fixedKey) && useFixedKey) {
            key = fixedKey;
        }

        // Reads use the application context while the editor comes from the given context; both
        // give the default preferences file.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        this.editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();

        this.iconView = (ImageView) this.findViewById(Id.id_pre_icon);
        this.previewContainer = (ViewGroup) this.findViewById(Id.id_pre_preview);
        this.titleView = (TextView) this.findViewById(Id.id_pre_title);
        this.summaryView = (TextView) this.findViewById(Id.id_pre_summary);

        this.setIcon(iconResId);

        // A color of 0 means the attribute was absent, so the layout's color is kept. A fully
        // transparent color set in XML is also 0 and is ignored the same way.
        if (titleColor != 0) {
            this.titleView.setTextColor(titleColor);
        }
        if (summaryColor != 0) {
            this.summaryView.setTextColor(summaryColor);
        }
        this.setTitle(this.title);
        this.setSummary(this.summary);
        // The row listens to its own clicks, and onClick checks the source.
        this.setOnClickListener(this);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PreferenceItemView);
        //读取文本属性
        title = typedArray.getString(R.styleable.PreferenceItemView_Title);
        summary = typedArray.getString(R.styleable.PreferenceItemView_Summary);
        fixedKey = typedArray.getString(R.styleable.PreferenceItemView_Key);
        // Enable defaults to true. It is applied in onFinishInflate, not here.
        enabled = typedArray.getBoolean(R.styleable.PreferenceItemView_Enable, true);
        useFixedKey = typedArray.getBoolean(R.styleable.PreferenceItemView_FixedKey, true);

        iconResId = typedArray.getResourceId(R.styleable.PreferenceItemView_Icon, 0);
        //读取颜色属性
        titleColor = typedArray.getColor(R.styleable.PreferenceItemView_TitleColor, 0);
        summaryColor = typedArray.getColor(R.styleable.PreferenceItemView_SummaryColor, 0);
        //回收
        typedArray.recycle();
    }

    /**
     * Hook for subclasses; the base row stores no value, so there is nothing to load.
     */
    public void syncWithPreferences() {

    }

    public void commitEditor(SharedPreferences.Editor editor) {
        // apply saves in the background. If the editor has no apply, the AbstractMethodError is
        // caught and the synchronous commit is used instead.
        try {
            editor.apply();
        } catch (AbstractMethodError unused) {
            editor.commit();
        }
    }

    public boolean notifyPreferenceChange(PreferenceItemView preferenceItemView, Object object) {
        // With no listener every change is accepted. Otherwise the listener's return decides: if
        // it returns false, this returns false and callers skip their write.
        if (this.changeListener == null || (this.changeListener != null && this.changeListener.onPreferenceChange(preferenceItemView, object))) {
            return true;
        }
        return false;
    }

    public String getFixedKey() {
        return fixedKey;
    }

    public String getKey() {
        return key;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the row itself are reported here; subclasses override onClick.
        if (this == view) notifyPreferenceChange(this, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The Enable attribute is applied only for views inflated from XML. Views built in code
        // keep the default enabled state.
        setEnabled(enabled);
    }

    public void setIcon(int icon) {
        if (icon != 0) {
            // A resource id is set as the background, while the Drawable overload sets the image;
            // 0 hides the icon.
            this.iconView.setBackgroundResource(icon);
            this.iconView.setVisibility(View.VISIBLE);
        } else {
            this.iconView.setVisibility(View.GONE);
        }
    }

    public void setIcon(Drawable icon) {
        // A null drawable hides the icon.
        this.iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        this.iconView.setImageDrawable(icon);
    }

    public void setKey(String key) {
        this.key = key;
        // Changing the key reloads the subclass widget from the value stored under the new key.
        syncWithPreferences();
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setPreview(View view) {
        // Only one preview is shown at a time. Old previews are removed first, and null hides the
        // slot.
        this.previewContainer.removeAllViews();
        if (view != null) {
            this.previewContainer.addView(view);
            this.previewContainer.setVisibility(View.VISIBLE);
        } else {
            previewContainer.setVisibility(View.GONE);
        }
    }

    public void setSummary(int summary) {
        this.setSummary(getResources().getString(summary));
    }

    public void setSummary(String summary) {
        this.summaryView.setText(summary);
        // Empty or null text hides the summary so that it takes no space.
        this.summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);

    }

    public void setTitle(int title) {
        this.setTitle(getResources().getString(title));
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        this.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

}
