/*
 * Hosts the podcast preference screen in a toolbar activity and gives other code the stored
 * default play mode. onCreate sets the layout, places a PodcastPreferencesFragment in its
 * container, then sets up the action bar with an up button that finishes the activity.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Preferences for the podcast app.
 */
public class PodcastPreferences extends AppCompatActivity
{

    protected Toolbar toolbar;


    /**
     * Gets the default play mode from preferences.
     * @param context context
     * @return Play mode to use by default
     */
    public static PlayerMode getDefaultPlayMode(Context context)
    {
        // STREAM is used when no preferences object is available, and it is also the fallback when
        // the key is unset.
        PlayerMode playMode = PlayerMode.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            // Get the default play mode
            playMode = PlayerMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }

        return playMode;
    }




    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create and initialize preference fragment
        setContentView(R.layout.podcast_preferences_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, such as one restored after
        // recreation, before it adds the new one.
        transaction.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment());
        transaction.commit();

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, getSupportActionBar below may return the theme's bar or
        // null; both cases are handled.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // Set up the action bar
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // Home/up closes this screen; the item is still passed to super, and super's result is
            // returned.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Runs on every stop, after the framework's own handling.
        AdHelper.onActivityStop(this);
    }
}
