/*
 * Stand-in for the support library's RecyclerView, which no reachable registry serves: a vertical,
 * scrolling list that makes and binds one holder an item, fills again whenever the adapter's data
 * changes, and offers each touch to its item touch listeners before the rows get it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager manager) {
        // rows always stand in one vertical column
    }

    public void setAdapter(Adapter newAdapter) {
        adapter = newAdapter;
        adapter.recyclerView = this;
        fill();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    /** The row under a point given in this view's coordinates, or null. */
    public View findChildViewUnder(float x, float y) {
        float rowY = y + getScrollY();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (x >= row.getLeft() && x < row.getRight() && rowY >= row.getTop() && rowY < row.getBottom()) {
                return row;
            }
        }
        return null;
    }

    public int getChildPosition(View row) {
        return rows.indexOfChild(row);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The listeners' onTouchEvent is never called here, unlike the support class, which sends
        // it the rest of an intercepted gesture.
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    private void fill() {
        rows.removeAllViews();
        // Every item gets its own holder at once, whereas the support class creates only the rows
        // in view and recycles them.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    public abstract static class Adapter {
        private RecyclerView recyclerView;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.fill();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View view) {
            itemView = view;
        }
    }

    public abstract static class LayoutManager {
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e);

        void onTouchEvent(RecyclerView view, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
