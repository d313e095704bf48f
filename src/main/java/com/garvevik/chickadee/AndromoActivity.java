package com.garvevik.chickadee;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's layout through the setContentView()
 * hook, so the subclass can look its views up right after super.onCreate. The analytics, palette
 * and ad hooks have no service behind them in this app; they are declared for the subclasses.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Shows the title on the action bar, or as the window title when there is none. */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Colours picked for the toolbar; -1 means none. */
    protected abstract void onToolbarSwatchReady(int color, int secondaryColor);

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the parent screens, relative to the package (e.g. "Audio109745"). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Called when a deferred ad load is due; the base has nothing to load. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a subclass's menu set-up with the platform's answer (whether to show the menu). The
     * inflater and flag are not needed here: the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether an activity has a parent screen to go up to. */
    static class ParentChecker {

        /**
         * True when a parent class name of the activity, other than its own class, names an
         * Activity class of this package that can be loaded. The style name has no effect here.
         */
        boolean isReachable(Activity activity, String styleName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            String own = activity.getClass().getName();
            for (String name : names) {
                String className = activity.getPackageName() + "." + name;
                if (className.equals(own)) {
                    continue;
                }
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: not a reachable parent.
                }
            }
            return false;
        }
    }
}
