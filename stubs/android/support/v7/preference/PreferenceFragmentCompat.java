// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7): written for this project.
// It is the framework android.preference.PreferenceFragment (an android.app.Fragment), which shows the screen as a
// list. The fields PodcastPreferencesFragment reads and sets are exposed here under the library's own names.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Message of mHandler that binds the current screen to the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager mPreferenceManager;
    /** The context preferences are inflated with. */
    protected Context mStyledContext;
    /** A screen has been set. */
    protected boolean mHavePrefs;
    /** The view exists, so a new screen is bound at once. */
    protected boolean mInitDone;
    protected Handler mHandler;

    /** The subclass inflates its screen here. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mStyledContext is the plain activity, unlike the library, which wraps it in the theme
        // named by its preferenceTheme attribute.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(this);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_BIND_PREFERENCES) {
                    bindPreferences();
                }
            }
        };
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        mInitDone = false;
        super.onDestroyView();
    }

    /** The preference with this key in the current screen, or null. */
    @Override
    public Preference findPreference(CharSequence key) {
        // A preference that is not this package's Preference makes the cast throw, which the
        // library's findPreference never does.
        return (Preference) super.findPreference(key);
    }

    private void bindPreferences() {
        if (mPreferenceManager.mPreferenceScreen != null) {
            setPreferenceScreen(mPreferenceManager.mPreferenceScreen.framework);
        }
    }
}
