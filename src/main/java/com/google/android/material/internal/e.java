package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * Linear layout that draws one foreground drawable over its children, placed by gravity t inside
 * either the whole view or its padded area.
 */
public class e extends LinearLayoutCompat {
  private Drawable q_2;
  private final Rect r = new Rect();
  private final Rect s = new Rect();
  private int t = Gravity.FILL;
  protected boolean u = true;
  /**
   * Set when size, layout, gravity or the drawable changes; draw() recomputes the foreground
   * bounds once, then clears it.
   */
  boolean v = false;

  public e(Context context) {
    this(context, null);
  }

  public e(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public e(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
    // Stored as read, so an axis missing here is not filled with START or TOP the way
    // setForegroundGravity does.
    t = a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, t);

    final Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (d != null) {
      setForeground(d);
    }

    // True spans the foreground over the whole view and ignores padding; false places it inside
    // the padding.
    u = a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
    a.recycle();
  }

  /**
   * Describes how the foreground is positioned. A missing horizontal or vertical gravity
   * becomes START or TOP.
   *
   * @param foregroundGravity See {@link android.view.Gravity}
   *
   * @see #getForegroundGravity()
   */
  @Override
  public void setForegroundGravity(int foregroundGravity) {
    // Compared before START/TOP are added, so passing the stored value again skips the relayout.
    if (this.t != foregroundGravity) {
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.t = foregroundGravity;
      // The layout pass may report no change, so the bounds are marked for draw() here.
      v = true;

      if (this.t == Gravity.FILL && q_2 != null) {
        Rect padding = new Rect();
        q_2.getPadding(padding);
      }

      requestLayout();
    }
  }

  /**
   * Describes how the foreground is positioned.
   *
   * @return foreground gravity.
   *
   * @see #setForegroundGravity(int)
   */
  @Override
  public int getForegroundGravity() {
    return t;
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Claiming q_2 here lets View accept invalidate and schedule calls coming from the
    // foreground's callback.
    return super.verifyDrawable(who) || (who == q_2);
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (q_2 != null) q_2.jumpToCurrentState();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (q_2 != null && q_2.isStateful()) {
      q_2.setState(getDrawableState());
    }
  }

  @Override
  @TargetApi(21)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (q_2 != null) {
      q_2.setHotspot(x, y);
    }
  }

  /**
   * Sets a drawable as the foreground of this layout. The foreground drawable, if
   * non-null, will be drawn on top of the children.
   *
   * @param drawable The drawable to be drawn on top of the children.
   */
  @Override
  public void setForeground(Drawable drawable) {
    if (q_2 != drawable) {
      // The old drawable is detached first so it can no longer invalidate or schedule work on this
      // view.
      if (q_2 != null) {
        q_2.setCallback(null);
        unscheduleDrawable(q_2);
      }

      q_2 = drawable;

      if (drawable != null) {
        // ViewGroups skip drawing by default; clearing the flag makes draw() run so the foreground
        // shows.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          drawable.setState(getDrawableState());
        }
        if (t == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      // The new drawable gets its bounds in the next draw(), even if the size stays the same.
      v = true;
      requestLayout();
      invalidate();
    }
  }

  /**
   * Gets the drawable used as the foreground of this layout. The
   * foreground drawable, if non-null, is always drawn on top of the children.
   *
   * @return A Drawable or null if no foreground was set.
   */
  @Override
  public Drawable getForeground() {
    return q_2;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // OR keeps a pending recompute from an earlier pass until draw() consumes it.
    v |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    v = true;
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first so the foreground ends up on top.
    super.draw(canvas);

    if (q_2 != null) {
      final Drawable foreground = this.q_2;

      if (v) {
        v = false;
        final Rect selfBounds = r;
        final Rect overlayBounds = s;

        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        if (u) {
          selfBounds.set(0, 0, w, h);
        } else {
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // Example: CENTER with a 20x20 drawable in a 100x60 box gives bounds (40,20)-(60,40); FILL
        // stretches it to the box.
        Gravity.apply(t, foreground.getIntrinsicWidth(),
            foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
        foreground.setBounds(overlayBounds);
      }

      foreground.draw(canvas);
    }
  }
}
