/*
 * Sets up every playlist screen in a fixed order: the theme before super.onCreate, then the
 * subclass's content view, then the Toolbar in that view as the support action bar, with Up shown
 * only when the subclass reports its parent reachable. Once creation ends, onPostCreate passes the
 * theme's primary colour to the overridable swatch hook and then calls the delayed ad hook. The
 * other protected methods are defaults for subclasses to override. The nested helper checks parent
 * class names by reflection.
 */
package com.JalraTec.SongsApp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: applies the theme, lets the screen set its content view through
 * the setContentView() hook, installs the Toolbar and hands the toolbar colours on once they are
 * known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated next take its
        // attributes.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The Toolbar lookup below depends on this call; a layout without R.id.toolbar skips the
        // action bar setup and the Up arrow.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screens' views exist only after their onCreate, so the swatch comes here.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without a support action bar, the title goes to the window.
            setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen instead of starting a parent, so the screen below it in the back
        // stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    /** Stateless checks on a screen's parent (Up) target. */
    public static class ActivityHelper {

        /**
         * True when a class named in the screen's parent list is an activity of this package.
         * The style argument has no effect.
         */
        public boolean canReach(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> c = Class.forName(name);

                    // A name passes only if it loads, is an Activity subclass and starts with the
                    // package name plus a dot. Unknown names are skipped, so the default empty
                    // list gives false.
                    if (Activity.class.isAssignableFrom(c) && name.startsWith(activity.getPackageName() + ".")) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }

            return false;
        }
    }
}
