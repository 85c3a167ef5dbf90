// Stand-in for android.support.v7.preference.PreferenceManager (preference-v7): written for this project. It hands
// on to the framework android.preference classes: the default shared preferences, and the preferences XML inflated
// into the framework PreferenceFragment that PreferenceFragmentCompat is.
// The XML is the one the hosting activity names in its manifest meta-data "android.support.v7.preference.PREFERENCES".
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class PreferenceManager {

    /** Name of the activity meta-data that holds the preferences XML resource. */
    public static final String META_DATA_PREFERENCES = "android.support.v7.preference.PREFERENCES";

    /** The current preference screen. */
    public PreferenceScreen mPreferenceScreen;

    private final PreferenceFragmentCompat fragment;

    PreferenceManager(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the hosting activity's preferences XML into rootPreferences (a new screen when it is null) and returns
     * the screen. The fragment's context is its activity, so the context argument is that activity.
     */
    public PreferenceScreen inflateFromResource(Context context, PreferenceScreen rootPreferences) {
        // Unlike the library, which only builds a screen from a given resource id, this adds the
        // activity's XML to the fragment's screen at once.
        fragment.addPreferencesFromResource(preferencesXml(fragment.getActivity()));
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        if (rootPreferences != null && rootPreferences.framework == screen) {
            return rootPreferences;
        }
        return new PreferenceScreen(screen);
    }

    /** The XML resource id in the activity's manifest meta-data META_DATA_PREFERENCES. */
    static int preferencesXml(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getInt(META_DATA_PREFERENCES) != 0) {
                return info.metaData.getInt(META_DATA_PREFERENCES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // reported below
        }
        throw new IllegalStateException("No " + META_DATA_PREFERENCES + " meta-data on " + activity.getComponentName());
    }
}
