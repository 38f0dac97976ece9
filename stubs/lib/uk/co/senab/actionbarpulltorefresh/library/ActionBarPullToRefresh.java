package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Stand-in for the ActionBar-PullToRefresh library's ActionBarPullToRefresh: sets up a
 * {@link PullToRefreshLayout} with the views that can be pulled and the listener told of a refresh.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    /**
     * Collects the settings and hands them to the layout in setup.
     */
    public static class SetupWizard {
        private final Set<View> mPullableViews = new LinkedHashSet<>();
        private OnRefreshListener mOnRefreshListener;

        private SetupWizard() {
        }

        /**
         * Adds views a pull can start on; without any, every child of the layout can be pulled.
         */
        public SetupWizard theseChildrenArePullable(View... views) {
            mPullableViews.addAll(Arrays.asList(views));
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            mPullableViews.remove(null);
            layout.setPullableViews(mPullableViews.toArray(new View[0]));
            layout.setOnRefreshListener(mOnRefreshListener);
        }
    }
}
