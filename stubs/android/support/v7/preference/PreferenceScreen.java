// Stand-in for android.support.v7.preference.PreferenceScreen (preference-v7), under the obfuscated member names
// PodcastPreferencesFragment calls. It wraps the framework android.preference.PreferenceScreen.
package android.support.v7.preference;

public class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.PreferenceScreen framework) {
        super(framework);
    }

    /** findPreference(CharSequence): the preference with this key in the screen, or null. */
    public Preference b(String key) {
        return wrap(((android.preference.PreferenceScreen) framework).findPreference(key));
    }
}
