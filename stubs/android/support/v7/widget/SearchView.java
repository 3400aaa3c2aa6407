/*
 * Stand-in for the support library's SearchView, which no reachable registry serves: the
 * platform's own SearchView does the work, OnQueryTextListener included.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * Unlike the support class, which extends LinearLayoutCompat.
 */
public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }
}
