/*
 * Relative layout that, once the window reports system insets, covers the inset strips along its
 * edges with a themed drawable so content can run beneath the system bars. fitSystemWindows
 * records the insets and enables drawing, draw paints four strips above the children, and the
 * attach and detach hooks link the drawable's callback to this view.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Scrim from index 0 of the styleable; when it is null nothing is painted.
     */
    private Drawable scrimDrawable;
    private Rect systemInsets;
    /**
     * One rectangle reused for all four strips, avoiding an allocation per frame.
     */
    private Rect scrimBounds;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrimBounds = new Rect();
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrimBounds = new Rect();
        initScrim(context, attrs, defStyleAttr);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the ScrimInsetsFrameLayout styleable, shared with the frame variant, so the same
        // XML attribute supplies the scrim.
        final TypedArray a = context.obtainStyledAttributes(attrs,
											                AppStyleables.Styleable.ScrimInsetsFrameLayout,
											                defStyleAttr, 0);
        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // The TypedArray is recycled once read, and drawing stays skipped until insets arrive.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        // Side strips run only between the top and bottom insets, so corners get one coat.
        // Example: 1080 by 1920 with insets top 63, bottom 126, left and right 0 produces a top
        // strip (0,0,1080,63), a bottom strip (0,1794,1080,1920) and empty sides.
        if (systemInsets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges during
            // scrolling.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // LHS
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // RHS
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets and skips super, so no padding is applied and children
        // extend under the bars; returning true consumes the insets.
        systemInsets = new Rect(insets);
        // Turns drawing on only when a scrim is present.
        setWillNotDraw(scrimDrawable == null);
        // Repaints on the next animation frame.
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registers this view so drawable changes invalidate it; unregistered on detach so the
            // drawable drops the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface InsetsCallback {

    }

}
