// Stand-in for android.support.v7.preference.PreferenceScreen (preference-v7): written for this project. It wraps
// the framework android.preference.PreferenceScreen inflated from the XML.
package android.support.v7.preference;

/**
 * Not a Preference here, unlike the library's PreferenceScreen, which is a PreferenceGroup.
 */
public class PreferenceScreen {

    /** The framework screen this one stands for. */
    final android.preference.PreferenceScreen framework;

    PreferenceScreen(android.preference.PreferenceScreen framework) {
        this.framework = framework;
    }

    /** The preference with this key in the screen, or null. */
    public Preference findPreference(CharSequence key) {
        return (Preference) framework.findPreference(key);
    }

    /**
     * Called on a screen that is being replaced. The framework PreferenceFragment unbinds the old screen itself when
     * the new one is set, so there is nothing more to release here.
     */
    public void onDetached() {
    }
}
