/*
 * Draws a single foreground drawable over a LinearLayoutCompat's children and keeps it in step
 * with the view. State, hotspot and jump calls are forwarded to it, and verifyDrawable accepts it
 * so its own invalidations reach the view. Bounds are computed lazily: the setters, onLayout and
 * onSizeChanged only raise foregroundBoundsChanged. draw() then turns the view size, the padding
 * choice and the gravity into overlayBounds through Gravity.apply, and paints the drawable after
 * super.draw. Setting a non-null drawable also clears willNotDraw, without which draw() would not
 * run.
 */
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
 * Linear layout that draws one foreground drawable over its children, placed by foregroundGravity
 * inside either the whole view or its padded area.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {
  private Drawable foreground;
  /**
   * Reused on every recompute so draw() allocates no rectangles: selfBounds is the box the gravity
   * is applied in, and overlayBounds the drawable's resulting bounds.
   */
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  /**
   * FILL by default, so a foreground with no gravity attribute is stretched over the whole box.
   */
  private int foregroundGravity = Gravity.FILL;
  /**
   * Read only in draw() while the bounds flag is set, so changing it alone shows only after the
   * next event that raises the flag.
   */
  protected boolean mForegroundInPadding = true;
  /**
   * Set when size, layout, gravity or the drawable changes; draw() recomputes the foreground
   * bounds once, then clears it.
   */
  boolean foregroundBoundsChanged = false;

  public ForegroundLinearLayout(Context context) {
    // The chain of constructors ends in the three-argument one, where the attributes are read.
    this(context, null);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(
            context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
    // Stored as read, so an axis missing here is not filled with START or TOP the way
    // setForegroundGravity does.
    foregroundGravity =
        a.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);

    final Drawable d = a.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    // Without a foreground attribute setForeground is never called, so the layout keeps its
    // default drawing flag.
    if (d != null) {
      setForeground(d);
    }

    // True spans the foreground over the whole view and ignores padding; false places it inside
    // the padding.
    mForegroundInPadding =
        a.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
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
    if (this.foregroundGravity != foregroundGravity) {
      // Example: Gravity.CENTER_VERTICAL has no horizontal bits, so it is stored as
      // CENTER_VERTICAL | START.
      if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.START;
      }

      if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
        foregroundGravity |= Gravity.TOP;
      }

      this.foregroundGravity = foregroundGravity;
      // The layout pass may report no change, so the bounds are marked for draw() here.
      foregroundBoundsChanged = true;

      if (this.foregroundGravity == Gravity.FILL && foreground != null) {
        Rect padding = new Rect();
        foreground.getPadding(padding);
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
    return foregroundGravity;
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Claiming foreground here lets View accept invalidate and schedule calls coming from the
    // foreground's callback.
    return super.verifyDrawable(who) || (who == foreground);
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    // Lets the foreground skip any running state transition together with the view's other
    // drawables.
    if (foreground != null) foreground.jumpToCurrentState();
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (foreground != null && foreground.isStateful()) {
      // Only a stateful drawable is given the view's state; a stateless one would ignore it.
      foreground.setState(getDrawableState());
    }
  }

  @Override
  @TargetApi(21)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (foreground != null) {
      // Keeps the foreground's hotspot at the same point as the view's, e.g. where a touch landed.
      foreground.setHotspot(x, y);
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
    if (foreground != drawable) {
      // The old drawable is detached first so it can no longer invalidate or schedule work on this
      // view.
      if (foreground != null) {
        foreground.setCallback(null);
        // Cancels any runnables the old drawable had scheduled through this view.
        unscheduleDrawable(foreground);
      }

      foreground = drawable;

      if (drawable != null) {
        // ViewGroups skip drawing by default; clearing the flag makes draw() run so the foreground
        // shows.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful()) {
          // The new drawable starts in the view's current state rather than its own default.
          drawable.setState(getDrawableState());
        }
        if (foregroundGravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
        }
      } else {
        setWillNotDraw(true);
      }
      // The new drawable gets its bounds in the next draw(), even if the size stays the same.
      foregroundBoundsChanged = true;
      requestLayout();
      // Forces a redraw even when the layout pass changes nothing, so the new drawable, or its
      // removal, appears.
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
    return foreground;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // OR keeps a pending recompute from an earlier pass until draw() consumes it.
    foregroundBoundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    foregroundBoundsChanged = true;
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first so the foreground ends up on top.
    super.draw(canvas);

    if (foreground != null) {
      if (foregroundBoundsChanged) {
        foregroundBoundsChanged = false;

        // Taken from the frame, not from the measured size, so the box matches the laid-out view.
        final int w = getRight() - getLeft();
        final int h = getBottom() - getTop();

        if (mForegroundInPadding) {
          selfBounds.set(0, 0, w, h);
        } else {
          // Example: a 100x60 view with padding 10 on every side gives the box (10,10)-(90,50).
          selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }

        // Example: CENTER with a 20x20 drawable in a 100x60 box gives bounds (40,20)-(60,40); FILL
        // stretches it to the box.
        Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
            foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
        foreground.setBounds(overlayBounds);
      }

      // Painted on every frame; only the bounds work is skipped while nothing has changed.
      foreground.draw(canvas);
    }
  }
}
