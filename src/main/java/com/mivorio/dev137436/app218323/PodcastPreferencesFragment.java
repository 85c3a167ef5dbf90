package com.mivorio.dev137436.app218323;

import android.content.SharedPreferences;
import android.os.Bundle;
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
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The check and message say this must only run after super.onCreate.
        if (this.mPreferenceManager == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        else
        {
            PreferenceScreen newScreen = this.mPreferenceManager.inflateFromResource(this.mStyledContext, this.mPreferenceManager.mPreferenceScreen);

            PreferenceManager manager = this.mPreferenceManager;
            boolean screenChanged;
            // The old screen is replaced, and onDetached() is called on it, only when a different screen
            // object comes back. The same object leaves screenChanged false.
            if (newScreen != manager.mPreferenceScreen)
            {
                if (manager.mPreferenceScreen != null)
                {
                    manager.mPreferenceScreen.onDetached();
                }

                manager.mPreferenceScreen = newScreen;
                screenChanged = true;
            }
            else
            {
                screenChanged = false;
            }

            if (screenChanged && newScreen != null)
            {
                this.mHavePrefs = true;
                // The bind message is queued only when none is pending, so repeated calls do not stack
                // duplicates.
                if (this.mInitDone && !this.mHandler.hasMessages(MSG_BIND_PREFERENCES))
                {
                    this.mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
                }
            }
            // onResume uses this without a null check, so the screen must contain a
            // "DEFAULT_PLAY_MODE" ListPreference. This is the key getDefaultPlayMode reads.
            defaultPlayModePref = (ListPreference) this.mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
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
        defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());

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
        Preference pref = findPreference(key);
        if (pref != null)
        {
            // Update the summary for list preferences to show current setting
            if (pref instanceof ListPreference)
            {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
    }

}
