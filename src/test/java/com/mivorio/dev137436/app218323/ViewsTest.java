/*
 * Robolectric tests, run in native graphics mode so drawing really writes pixels, for the app's
 * custom views and its divider item decoration. Most tests build a view straight from an attribute
 * set made with Robolectric.buildAttributeSet, so XML attributes are tested without layout files.
 * render measures, lays out and draws a view into a bitmap whose pixels the tests then probe, and
 * field reads private state by reflection where no getter exists. ScrollParent records the
 * nested-scroll calls a child sends, and list builds a RecyclerView whose rows opt in or out of
 * dividers. The only state the tests share is the static fields of TextureLimits, which the
 * texture test zeroes first.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Application context; it has no window, so the marquee test, which needs window focus, builds
     * an Activity instead.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs make the view w by h whatever its layout params; the new ARGB_8888 bitmap
     * starts fully transparent, so any pixel the view did not paint reads 0.
     */
    private static Bitmap render(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Looks the field up on type rather than on the owner's runtime class, so a private field of a
     * superclass, such as TextView's mMarquee, is reached by passing that superclass.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void scrimInsetLayoutsPaintOverInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.fitsSystemWindows, "true")
                .addAttribute(R.attr.scrimInsetForeground, "#ffff0000").build();
        // Insets are left 5, top 10, right 8, bottom 20; on the 100 by 200 render this gives red
        // bands at y 0 to 9, y 180 to 199, x 0 to 4 and x 92 to 99, with the inside transparent.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 8, 20)).build();
        for (ViewGroup layout : Arrays.asList(new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs), new ScrimInsetsRelativeLayout(context, attrs))) {
            // The layout must start with willNotDraw set and clear it once insets give it a scrim
            // to paint.
            assertTrue(layout.willNotDraw());
            layout.dispatchApplyWindowInsets(insets);
            assertFalse(layout.willNotDraw());
            Bitmap bitmap = render(layout, 100, 200);
            // Each probe sits on a band's inner edge: y 9 is the last top row, 180 = 200 - 20 the
            // first bottom row, x 4 the last left column and 92 = 100 - 8 the first right column.
            assertEquals(Color.RED, bitmap.getPixel(50, 9));
            assertEquals(Color.RED, bitmap.getPixel(50, 180));
            assertEquals(Color.RED, bitmap.getPixel(4, 100));
            assertEquals(Color.RED, bitmap.getPixel(92, 100));
            // The first pixels just inside the insets, and (91, 179) at the inner corner of the
            // right and bottom bands, must stay unpainted.
            assertEquals(0, bitmap.getPixel(50, 10));
            assertEquals(0, bitmap.getPixel(5, 100));
            assertEquals(0, bitmap.getPixel(91, 179));
        }
    }

    @Test
    public void scrimInsetLayoutWithoutScrimDrawsNothing() {
        // No scrimInsetForeground is given, so even with a top inset the layout must keep
        // willNotDraw and leave the band transparent.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet().build());
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 0)).build());
        assertTrue(layout.willNotDraw());
        assertEquals(0, render(layout, 50, 50).getPixel(25, 5));
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeRunning() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Both views get the same singleLine and marquee settings, so only ScrollingTextView's own
        // behaviour can tell them apart.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.singleLine, "true")
                .addAttribute(android.R.attr.ellipsize, "marquee").build();
        TextView scrolling = new ScrollingTextView(activity, attrs);
        TextView plain = new TextView(activity, attrs);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        for (TextView view : Arrays.asList(scrolling, plain)) {
            view.setText("Now playing: a title much too long to fit in one hundred pixels");
            column.addView(view, new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        activity.setContentView(column);
        // Idling runs the pending layout and posted messages; it is repeated after the window
        // focus change so work posted by that change also runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scrolling.isFocused());
        assertTrue(marqueeRunning(scrolling));
        assertFalse(marqueeRunning(plain));

        // Window focus and then view focus are taken away; the ScrollingTextView's marquee must
        // still be running after both.
        controller.windowFocusChanged(false);
        scrolling.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(marqueeRunning(scrolling));
    }

    /**
     * A null mMarquee means no marquee was ever created, so false; otherwise the private isRunning
     * is called by reflection, which ties the test to TextView's internal names.
     */
    private static boolean marqueeRunning(TextView view) throws Exception {
        Object marquee = field(view, TextView.class, "mMarquee");
        if (marquee == null)
            return false;
        java.lang.reflect.Method running = marquee.getClass().getDeclaredMethod("isRunning");
        running.setAccessible(true);
        return (Boolean) running.invoke(marquee);
    }

    @Test
    public void maxTextureLayoutRecordsLimitsFromHardwareCanvasOnly() {
        // These static fields outlive each test, so they are zeroed first to keep the checks below
        // independent of run order.
        TextureLimits.maxBitmapWidth = 0;
        TextureLimits.maxBitmapHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        // After one draw on a bitmap canvas the layout must have switched drawing off yet left the
        // limits at 0; only the hardware path below may record them.
        assertFalse(software.willNotDraw());
        render(software, 10, 10);
        assertEquals(0, TextureLimits.maxBitmapWidth);
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(context, Robolectric.buildAttributeSet().build());
        // A RenderNode's recording canvas is hardware accelerated, so drawing into it reaches the
        // hardware branch without a window; the stored limits must match that canvas's maximum
        // bitmap size.
        RenderNode node = new RenderNode("limits");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording(10, 10);
        hardware.draw(canvas);
        node.endRecording();
        assertTrue(TextureLimits.maxBitmapWidth > 0);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
        assertTrue(hardware.willNotDraw());
    }

    @Test
    public void tintableImageViewTintsFromStateListAndBinding() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(context, attrs);
        ColorStateList list = context.getColorStateList(android.R.color.primary_text_light);
        // The expected colour is the state list's entry for the view's current drawable state,
        // fallback 0, wrapped in an SRC_IN filter.
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // assertNotEquals proves the disabled state really maps to another colour, so the next
        // check shows the filter followed the state change.
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        TintableImageView literal = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "#ff00ff00").build());
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), literal.getColorFilter());
        assertNull(new TintableImageView(context, Robolectric.buildAttributeSet().build()).getColorFilter());

        // The bound colour must survive a change of enabled state, unlike the state-list tint
        // above.
        TintableImageView bound = new TintableImageView(context);
        TintableImageView.bindTint(bound, new ObservableInt(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), bound.getColorFilter());
        bound.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), bound.getColorFilter());
    }

    /** A framework parent taking part in nested scrolling: it consumes half of each pre-scroll. */
    static class ScrollParent extends FrameLayout {
        /**
         * Each callback appends one string, so the order and arguments of all calls are checked
         * against a single list.
         */
        final List<String> calls = new ArrayList<>();

        ScrollParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start " + axes);
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Integer division truncates toward zero: dy 20 gives 10 consumed, -20 gives -10 and
            // an odd 3 gives 1.
            consumed[1] = dy / 2;
            calls.add("pre " + dy);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll unconsumed " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View child) {
            calls.add("stop");
        }
    }

    /**
     * Event at x 10 with equal down and event times and no meta state; tests pass it to
     * onTouchEvent directly, so no dispatch or interception runs.
     */
    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void nestedScrollWebViewDispatchesToParent() {
        ScrollParent parent = new ScrollParent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        assertTrue(web.isNestedScrollingEnabled());

        // DOWN must start a vertical nested scroll that ScrollParent accepts; each MOVE's dy is
        // previous y minus new y, so 500 to 480 gives 20 and 480 to 500 gives -20, and the parent
        // consumes half before the rest is dispatched.
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 480));
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 500));
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 500));
        assertFalse(web.hasNestedScrollingParent());
        assertEquals(Arrays.asList("start " + View.SCROLL_AXIS_VERTICAL, "pre 20", "scroll unconsumed 0", "pre -20",
                "scroll unconsumed -10", "stop"), parent.calls);

        // Once nested scrolling is disabled a fresh DOWN must find no parent, though ScrollParent
        // would accept one.
        web.setNestedScrollingEnabled(false);
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    public void slidingPanelReadsDurationFromXml() throws Exception {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "750").build());
        // The int field comes back boxed as Integer, so assertEquals compares it with 750 as
        // objects; without the attribute it must fall back to 300.
        assertEquals(750, field(panel, SlidingPanel.class, "duration"));
        assertEquals(300, field(new SlidingPanel(context, Robolectric.buildAttributeSet().build()), SlidingPanel.class, "duration"));
        // Ending the hide animation with a null Animator must not throw and must leave the panel
        // GONE.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        final boolean divider;

        Row(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /** Four 20 px rows; rows 1 and 3 opt in to a divider, row 2 opts out. */
    private RecyclerView list(int orientation) {
        RecyclerView list = new RecyclerView(context);
        // The layout manager is vertical in both cases; only the decoration's orientation changes.
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
                // Only view type 1 opts in, and getItemViewType is position % 2, so every odd
                // position opts in.
                return new Row(view, viewType == 1);
            }

            @Override
            public int getItemViewType(int position) {
                return position % 2;
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, orientation));
        return list;
    }

    @Test
    public void dividerDecorationOffsetsAndDrawsOptedInRows() {
        // Padding and divider size come from resources and the theme's listDivider, so the
        // expected positions follow whatever the theme supplies.
        int p = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.graphics.drawable.Drawable divider = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0);
        int h = divider.getIntrinsicHeight();
        int w = divider.getIntrinsicWidth();
        assertTrue(h > 0);

        RecyclerView vertical = list(LinearLayoutManager.VERTICAL);
        Bitmap bitmap = render(vertical, 100, 400);
        int[] tops = new int[4];
        for (int i = 0; i < 4; i++)
            tops[i] = vertical.getChildAt(i).getTop();
        assertEquals(0, tops[0]);
        // Rows are 20 px tall; 2p + h comes before row 1, nothing between rows 1 and 2, and p + h
        // before row 3. With p = 8 and h = 2, tops would be 0, 38, 58 and 88.
        assertEquals(20 + 2 * p + h, tops[1]);
        assertEquals(tops[1] + 20, tops[2]);
        assertEquals(tops[2] + 20 + p + h, tops[3]);
        // The rows paint nothing, so a visible pixel on an opted-in row's top edge comes from the
        // decoration.
        assertTrue(Color.alpha(bitmap.getPixel(50, tops[1])) > 0);
        assertTrue(Color.alpha(bitmap.getPixel(50, tops[3])) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(50, tops[2])));

        RecyclerView horizontal = list(LinearLayoutManager.HORIZONTAL);
        bitmap = render(horizontal, 200, 100);
        // Rows still stack vertically, so only left offsets change: rows 0 and 2 stay at 0, row 1
        // starts at 2p + w and row 3 at p + w, 18 and 10 with p = 8 and w = 2.
        assertEquals(0, horizontal.getChildAt(0).getLeft());
        assertEquals(2 * p + w, horizontal.getChildAt(1).getLeft());
        assertEquals(0, horizontal.getChildAt(2).getLeft());
        assertEquals(p + w, horizontal.getChildAt(3).getLeft());
        assertTrue(Color.alpha(bitmap.getPixel(2 * p + w, 1)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(1, 1)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerDecorationRejectsOtherOrientations() {
        // 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the constructor
        // must throw.
        new SelectiveDividerItemDecoration(context, null, 7);
    }
}
