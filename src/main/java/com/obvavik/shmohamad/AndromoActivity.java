package com.obvavik.shmohamad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the
 * title and the up arrow, and goes up to the first declared parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up their views right after super.onCreate, so the content comes first.
        setContentView();
        // Runs on every screen creation, after the content is set and before the up arrow is
        // decided.
        NetworkUtil.init(this);

        ActionBar actionBar = getSupportActionBar();
        // The arrow shows only when getParentClassNamesArray names an activity, other than this
        // one, that the manifest declares. The base returns an empty array, so by default the
        // arrow stays hidden.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette swatch is taken from any image, so -1 says "none" for both colours.
        onToolbarSwatchReady(-1, -1);
        // Ads load again once the first frame is up.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called from onCreate right after super.onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The base adds no items of its own; the flag is accepted for the callers' signature. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Order matters: the first name that resolves to a declared activity wins.
            ComponentName parent = findParentActivity(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                // CLEAR_TOP reuses a parent already in the back stack and drops the screens above
                // it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent resolves, so "up" then acts like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Class names of the activities "up" may lead to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This runs inside onCreate, before the subclass's own onCreate code after super.onCreate. An
     * override of getParentClassNamesArray cannot rely on state that code sets.
     */
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Hook for loading ads once the screen has settled; runs after the first frame. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's default and accent colours, -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int defaultColor, int accentColor) {
    }

    /**
     * Returns the first of the class names, other than the activity itself, that is an activity
     * declared in the app's manifest, or null.
     */
    static ComponentName findParentActivity(Context context, String[] classNames) {
        // A null array means no parent; null and empty entries are skipped one by one below.
        if (classNames == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        for (String className : classNames) {
            // Skipping the activity's own class keeps "up" from relaunching the current screen.
            if (className == null || className.isEmpty() || className.equals(context.getClass().getName())) {
                continue;
            }
            // A leading dot is relative to the package, as in the manifest: ".Main" becomes the
            // package name followed by ".Main".
            if (className.startsWith(".")) {
                className = context.getPackageName() + className;
            }
            // The package is always this app's own, so only this app's activities can match.
            ComponentName component = new ComponentName(context.getPackageName(), className);
            try {
                // Used only as an existence check; flags 0 asks for no extra info.
                packageManager.getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app: try the next name.
            }
        }
        return null;
    }

    /**
     * Tells whether an activity can show "up": it must name a parent that the manifest declares.
     * The theme flavour the callers pass ("material") does not change the answer.
     */
    public static class ParentChecker {

        public boolean isReachable(Context context, String themeFlavour) {
            return context instanceof AndromoActivity
                    && findParentActivity(context, ((AndromoActivity) context).getParentClassNamesArray()) != null;
        }
    }
}
