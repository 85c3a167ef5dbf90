// Stand-in for the support library's LinearLayoutManager: written for this project. Vertical only
// (the code builds it with LinearLayoutManager(Context)); the RecyclerView stand-in does the
// stacking, this hands scrollToPosition on to it and asks it for the first completely visible row.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    /**
     * HORIZONTAL is never honoured here, unlike the library, which can lay rows out sideways.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    RecyclerView recyclerView;
    int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        } else {
            pendingScrollPosition = position;
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.firstCompletelyVisiblePosition() : RecyclerView.NO_POSITION;
    }
}
