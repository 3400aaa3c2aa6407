/*
 * Stand-in for the support library's Fragment, which no reachable registry serves: the platform's
 * own Fragment does the work.
 */
package android.support.v4.app;

/**
 * Extends the platform Fragment, which the support library's Fragment does not.
 */
public class Fragment extends android.app.Fragment {
}
