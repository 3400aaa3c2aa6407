/*
 * Stand-in for the support library's LinearLayoutManager, which no reachable registry serves.
 * The stand-in RecyclerView always lays its rows out in one vertical column.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Lays nothing out, unlike the support library's class.
     */
    public LinearLayoutManager(Context context) {
    }
}
