// Stand-in for the support library's obfuscated menu-item helper `g` (called as g.b(item) to start
// and g.a(item) to stop the refresh animation): written for this project. A MenuItem gives no
// Context for a ProgressBar, so the spinner is the item's own icon, turned by a small Drawable that
// schedules its next step from each draw (framework Drawable.scheduleSelf, so it only turns while
// shown) until stopped; stopping puts the icon back.
package android.support.v4.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Stops the refresh spinner on the item and restores its icon. */
    public static void a(MenuItem item) {
        if (item.getIcon() instanceof Spinner) {
            Spinner spinner = (Spinner) item.getIcon();
            spinner.stop();
            item.setIcon(spinner.icon);
        }
    }

    /** Starts the refresh spinner on the item. */
    public static void b(MenuItem item) {
        if (!(item.getIcon() instanceof Spinner)) {
            Spinner spinner = new Spinner(item.getIcon());
            item.setIcon(spinner);
            spinner.start();
        }
    }

    /** Turns the wrapped icon (or, with none, a grey arc) a step every 50 ms while running. */
    static final class Spinner extends Drawable implements Animatable, Runnable {
        private static final int SIZE = 48;
        final Drawable icon;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float angle;
        private boolean running;
        private boolean scheduled;

        Spinner(Drawable icon) {
            this.icon = icon;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(SIZE / 10f);
            paint.setColor(0xff9e9e9e);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.rotate(angle, bounds.exactCenterX(), bounds.exactCenterY());
            if (icon != null) {
                icon.draw(canvas);
            } else {
                RectF oval = new RectF(bounds);
                float inset = paint.getStrokeWidth();
                oval.inset(inset, inset);
                canvas.drawArc(oval, 0, 270, false, paint);
            }
            canvas.restore();
            if (running && !scheduled) {
                scheduled = true;
                scheduleSelf(this, SystemClock.uptimeMillis() + 50);
            }
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            if (icon != null) {
                icon.setBounds(bounds);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return icon != null ? icon.getIntrinsicWidth() : SIZE;
        }

        @Override
        public int getIntrinsicHeight() {
            return icon != null ? icon.getIntrinsicHeight() : SIZE;
        }

        @Override
        public void setAlpha(int alpha) {
            if (icon != null) {
                icon.setAlpha(alpha);
            }
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (icon != null) {
                icon.setColorFilter(colorFilter);
            }
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void start() {
            running = true;
            invalidateSelf();
        }

        @Override
        public void stop() {
            running = false;
            scheduled = false;
            unscheduleSelf(this);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            scheduled = false;
            if (running) {
                angle = (angle + 30f) % 360f;
                invalidateSelf();
            }
        }
    }
}
