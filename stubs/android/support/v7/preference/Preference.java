// Stand-in for android.support.v7.preference.Preference (preference-v7), under the obfuscated member names
// PodcastPreferencesFragment calls. It wraps the framework android.preference.Preference inflated from the XML.
package android.support.v7.preference;

public class Preference {

    /** The framework preference this one stands for. */
    final android.preference.Preference framework;

    Preference(android.preference.Preference framework) {
        this.framework = framework;
    }

    /** Wraps a framework preference in the stand-in of its kind; null stays null. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.PreferenceScreen) {
            return new PreferenceScreen((android.preference.PreferenceScreen) preference);
        }
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }

    /** setSummary(CharSequence). */
    public void a(CharSequence summary) {
        framework.setSummary(summary);
    }

    /**
     * onDetached(): called on a screen that is being replaced. The framework PreferenceFragment unbinds the old
     * screen itself when the new one is set, so there is nothing more to release here.
     */
    public void l() {
    }
}
