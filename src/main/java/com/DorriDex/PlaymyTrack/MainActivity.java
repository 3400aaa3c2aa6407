/*
 * Builds the app's only screen: an action bar with four tabs, each tab tied to one fragment that
 * sits in the same container. onCreate first gathers the fragments, reusing any the framework
 * restored under the tags "tab0" to "tab3" and adding fresh ones for the rest in one transaction.
 * It then adds one tab per fragment, with the fragment itself as the tab's tag. On each selection
 * onTabSelected shows that fragment, hides the other three and refreshes the two player fragments.
 */
package com.DorriDex.PlaymyTrack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.DorriDex.PlaymyTrack.tabFs.MiniPlayerFragment;
import com.DorriDex.PlaymyTrack.tabFs.NowPlayingFragment;
import com.DorriDex.PlaymyTrack.tabFs.SongListFragment;
import com.DorriDex.PlaymyTrack.tabFs.TrackListFragment;

/**
 * Holds the four tabs: the right list and player, then the left list and player. All four
 * fragments stay added; a tab shows its own and hides the others.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
    /**
     * Indexed in tab order, matching both the "tab" + i fragment tags and the entries of
     * R.array.tabs.
     */
    private final Fragment[] tabs = new Fragment[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager manager = getFragmentManager();
        Fragment[] made = {new TrackListFragment(), new NowPlayingFragment(),
                new SongListFragment(), new MiniPlayerFragment()};
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            // A fragment restored from saved state is found here by its tag, so it is reused
            // rather than added a second time over itself.
            tabs[i] = manager.findFragmentByTag("tab" + i);
            if (tabs[i] == null) {
                tabs[i] = made[i];
                transaction.add(R.id.container, tabs[i], "tab" + i);
            }
        }
        // commit only schedules the transaction, so the fragments attach on a later pass of the
        // main looper, not at once.
        transaction.commit();

        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // The array needs at least four captions, in the same order as made.
        String[] words = getResources().getStringArray(R.array.tabs);
        for (int i = 0; i < tabs.length; i++) {
            // The first tab added becomes selected, so onTabSelected runs here for tab 0 before
            // the user touches anything.
            bar.addTab(bar.newTab().setText(words[i]).setTag(tabs[i]).setTabListener(this));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        for (Fragment fragment : tabs) {
            // Compared by identity against the tag set in onCreate, so exactly one fragment ends
            // up shown and the rest hidden.
            if (fragment == tab.getTag()) transaction.show(fragment);
            else transaction.hide(fragment);
        }
        // Only the two player fragments get refresh, and they get it each time their tab is
        // selected.
        if (tab.getTag() instanceof NowPlayingFragment) ((NowPlayingFragment) tab.getTag()).refresh();
        if (tab.getTag() instanceof MiniPlayerFragment) ((MiniPlayerFragment) tab.getTag()).refresh();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
}
