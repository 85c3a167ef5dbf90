// Stand-in for the support library's RecyclerView: written for this project. A framework ViewGroup
// that creates and binds one row (the adapter's view holder) per adapter item whenever the adapter
// is set or reports a data change, stacks the rows top to bottom (the orientation
// LinearLayoutManager(Context) gives), adds each item decoration's offsets around its row and lets
// the decorations draw under the rows, scrolls by touch drag or to a position, and tells the
// LinearLayoutManager which row is the first completely visible one. Rows are not recycled.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Rect offsets = new Rect();
    private boolean hasFixedSize;
    private int pendingScrollPosition = NO_POSITION;
    /** Bottom of the last row plus bottom padding, from the last layout. */
    private int contentHeight;
    private final int touchSlop;
    private float lastTouchY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.hosts.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.hosts.add(this);
        }
        // Rows are created and bound here at once, unlike the library, which waits for the next
        // layout pass.
        createRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            if (layoutManager.pendingScrollPosition != NO_POSITION) {
                pendingScrollPosition = layoutManager.pendingScrollPosition;
                layoutManager.pendingScrollPosition = NO_POSITION;
            }
        }
        requestLayout();
    }

    /** With a fixed size the view takes the size its parent offers instead of wrapping its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
        invalidate();
    }

    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (child.getParent() != this || !(params instanceof LayoutParams)) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return ((LayoutParams) params).holder;
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return holder != null ? holder.position : NO_POSITION;
    }

    /** Scrolls so that the row at the position starts at the top (as far as the content allows). */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    /** Throws the old rows away and creates and binds one row per adapter item. */
    @SuppressWarnings("unchecked")
    void createRows() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder old = ((LayoutParams) getChildAt(i).getLayoutParams()).holder;
            old.position = NO_POSITION;
        }
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            LayoutParams rowParams;
            if (params instanceof LayoutParams) {
                rowParams = (LayoutParams) params;
            } else if (params != null) {
                rowParams = (LayoutParams) generateLayoutParams(params);
            } else {
                rowParams = (LayoutParams) generateDefaultLayoutParams();
            }
            rowParams.holder = holder;
            addView(holder.itemView, rowParams);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int rowsHeight = getPaddingTop() + getPaddingBottom();
        int rowsWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, child, this, state);
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            if (child.getVisibility() == GONE) {
                continue;
            }
            int usedWidth = horizontalPadding + params.leftMargin + params.rightMargin + insets.left + insets.right;
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, usedWidth, params.width);
            int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            rowsWidth = Math.max(rowsWidth, child.getMeasuredWidth() + usedWidth);
            rowsHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin + insets.top + insets.bottom;
        }
        int width;
        int height;
        if (hasFixedSize && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            width = resolveSize(Math.max(rowsWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
            height = resolveSize(Math.max(rowsHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Rect insets = params.decorInsets;
            y += insets.top + params.topMargin;
            int left = getPaddingLeft() + insets.left + params.leftMargin;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + params.bottomMargin + insets.bottom;
        }
        contentHeight = y + getPaddingBottom();
        // Scrolling here moves the view's own scrollY over rows laid out once, so getScrollY can
        // be above 0, unlike the library, which keeps it at 0 and moves the rows instead.
        int target = getScrollY();
        if (pendingScrollPosition != NO_POSITION) {
            View row = findRow(pendingScrollPosition);
            if (row != null) {
                LayoutParams params = (LayoutParams) row.getLayoutParams();
                target = row.getTop() - params.topMargin - params.decorInsets.top - getPaddingTop();
            }
            pendingScrollPosition = NO_POSITION;
        }
        scrollTo(0, clampScroll(target));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only onDraw runs before the rows; there is no onDrawOver pass after them, unlike the
        // library's ItemDecoration.
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackDrag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Touches are always consumed here, even with no layout manager, where the library returns
        // false.
        return true;
    }

    /** Follows a vertical drag: once it passes the touch slop, the content moves with the finger. */
    private void trackDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = lastTouchY - event.getY();
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollTo(0, clampScroll(getScrollY() + (int) dy));
                    lastTouchY = event.getY();
                }
                break;
            }
            // Lifting the finger stops the content where it is; there is no fling or overscroll,
            // unlike the library.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, contentHeight - getHeight()));
    }

    private View findRow(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).holder.position == position) {
                return child;
            }
        }
        return null;
    }

    /** Position of the first row that lies wholly inside the visible area, or NO_POSITION. */
    int firstCompletelyVisiblePosition() {
        int top = getScrollY() + getPaddingTop();
        int bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getHeight() > 0
                    && child.getTop() >= top && child.getBottom() <= bottom) {
                return ((LayoutParams) child.getLayoutParams()).holder.position;
            }
        }
        return NO_POSITION;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) params);
        }
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /** Supplies the rows: one view holder per item. */
    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * Only notifyDataSetChanged exists here; the library's per-item notify methods and adapter
         * data observers are absent.
         */
        final List<RecyclerView> hosts = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebuilds the rows of every RecyclerView showing this adapter. */
        public final void notifyDataSetChanged() {
            // Each host rebuilds every row synchronously, unlike the library, which marks the data
            // stale and rebinds in the next layout pass.
            for (RecyclerView host : new ArrayList<>(hosts)) {
                host.createRows();
            }
        }
    }

    /** One row's view and the adapter position it is bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position, or NO_POSITION once the row is no longer bound. */
        public final int getAdapterPosition() {
            // Adapter and layout position are one field here, unlike the library, where
            // getAdapterPosition gives NO_POSITION while a data change waits for layout.
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    /** Adds space around rows and draws under them. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }

    /** Layout parameters of a row; the decoration offsets are kept apart from the margins. */
    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Passed to item decorations; this stand-in keeps no state in it. */
    public static class State {
    }
}
