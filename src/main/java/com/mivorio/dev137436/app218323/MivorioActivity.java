/*
 * Shared base activity for the player screens: it orders layout setup, toolbar lookup and toolbar
 * colour reporting, and offers overridable hooks whose defaults turn features off. Subclasses
 * override setContentView() and isToolbarEnabled(), then receive the toolbar colour in
 * onToolbarSwatchReady after their own onCreate has finished. NavHelper decides upward navigation
 * by looking up the class names a screen lists in getParentClassNamesArray.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lets the screen set its layout through the
 * {@link #setContentView()} hook, then makes R.id.toolbar the action bar when
 * {@link #isToolbarEnabled()}. Once the screen has built its views (onPostCreate) the toolbar's
 * colours go to {@link #onToolbarSwatchReady(int, int)}. The options menu gets a Preferences item
 * that opens PodcastPreferences.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar; the methods below check
     * for that.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing and no
        // action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 marks a colour the toolbar does not have (no plain colour background; the title
        // colour comes from the toolbar theme).
        int background = -1;
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            // Gradient, image or null backgrounds are not ColorDrawables and leave the background
            // reported as -1.
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
        }
        // The text colour is never computed here, so subclasses always receive -1 for it.
        onToolbarSwatchReady(background, -1);
    }

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Adds the Preferences item to a menu the screen has inflated; showAsAction puts it on the bar. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showAsAction) {
        MenuItem preferences = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        preferences.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Other items go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /** originalSwatch: toolbar background colour; textSwatch: its text colour; -1 = none. */
    protected void onToolbarSwatchReady(int originalSwatch, int textSwatch) {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tells whether a screen can go up to a parent: one of the classes named by its
     * getParentClassNamesArray exists in the app. The style name ("material") is the screen
     * style the parents are looked up for; only that style has parents.
     */
    static class NavHelper {

        boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity) || !"material".equals(style)) {
                return false;
            }
            // An empty or null array, or one holding only empty names, gives false.
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    if (name != null && name.length() > 0) {
                        try {
                            // A leading dot marks a name relative to the package:
                            // ".PlayerActivity" in package "com.example" becomes
                            // "com.example.PlayerActivity"; the first class found ends the search.
                            Class.forName(name.startsWith(".") ? activity.getPackageName() + name : name);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not part of this app
                        }
                    }
                }
            }
            return false;
        }
    }
}
