// Stand-in for android.support.v7.preference.ListPreference (preference-v7), under the obfuscated member names
// PodcastPreferencesFragment calls. It wraps the framework android.preference.ListPreference inflated from the XML,
// which shows the choice dialog and stores the chosen value.
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference framework) {
        super(framework);
    }

    /** getEntry(): the label of the current value, or null when no entry matches it. */
    public CharSequence f() {
        return ((android.preference.ListPreference) framework).getEntry();
    }
}
