package com.mivorio.dev137436.app218323;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Fragment that shows preferences for the podcast app.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference defaultPlayModePref;


    @Override
    public final void a()
    {
        // The check and message say this must only run after super.onCreate.
        if (this.a_4 == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        else
        {
            PreferenceScreen newScreen = this.a_4.a(this.d_3, this.a_4.c);

            PreferenceManager manager = this.a_4;
            boolean screenChanged;
            // The old screen is replaced, and l() is called on it, only when a different screen
            // object comes back. The same object leaves screenChanged false.
            if (newScreen != manager.c)
            {
                if (manager.c != null)
                {
                    manager.c.l();
                }

                manager.c = newScreen;
                screenChanged = true;
            }
            else
            {
                screenChanged = false;
            }

            if (screenChanged && newScreen != null)
            {
                this.b = true;
                // Message 1 is queued only when none is pending, so repeated calls do not stack
                // duplicates.
                if (this.c_3 && !this.e.hasMessages(1))
                {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
            // onResume uses this without a null check, so the screen must contain a
            // "DEFAULT_PLAY_MODE" ListPreference. This is the key getDefaultPlayMode reads.
            defaultPlayModePref = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
        }
    }


    /**
     * On pause for the fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Unregister the preference change listener
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
        {
            // The listener is unregistered here and registered again in onResume, so it only fires
            // while the fragment is resumed.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }


    /**
     * On resume for the fragment.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Update list preference summary
        defaultPlayModePref.a((CharSequence) defaultPlayModePref.f().toString());

        // Setup the default listener so we know when a preference has changed
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
        {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }



    /**
     * Actions to perform when a preference has changed
     * @param preferences the changed preferences
     * @param key key of the changed preference
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        Preference pref = a(key);
        if (pref != null)
        {
            // Update the summary for list preferences to show current setting
            if (pref instanceof ListPreference)
            {
                ListPreference listPref = (ListPreference) pref;
                pref.a(listPref.f());
            }
        }
    }

}
