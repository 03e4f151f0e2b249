package com.ixlerel.dev145147.app653116;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base activity. A screen gives its content view through the setContentView() hook and
 * gets the theme's toolbar with its title, Up to its parent screen when that can be reached, its
 * toolbar colours through onToolbarSwatchReady, and a call to onDelayedAdLoad once it is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen to go up to. */
    static class ParentChecker {

        /**
         * True when one of the screen's parent class names is another activity of the app. The
         * style names the navigation the screen uses; Up belongs to the material one.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && activity.getParentClass() != null;
        }
    }

    /** Sets the screen's content view; called from onCreate. */
    protected abstract void setContentView();

    /** Names the screen for analytics, which this app does not send. */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screens this one goes up to, the first that exists being taken. */
    public abstract String[] getParentClassNamesArray();

    /** Tells the screen its toolbar's background and foreground colours; -1 for one not known. */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    /** Called once the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            }
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes a screen's options menu; the base activity adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen, which is brought to the front. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                final Class<?> parent = Class.forName(name);
                if (parent != getClass() && Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }
}
