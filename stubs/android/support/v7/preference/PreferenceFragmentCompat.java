// Stand-in for android.support.v7.preference.PreferenceFragmentCompat (preference-v7), under the obfuscated member
// names PodcastPreferencesFragment uses (fields a_4, d_3, b, c_3, e; hooks a() and a(key)). It is the framework
// android.preference.PreferenceFragment (an android.app.Fragment), which shows the screen as a list and runs the
// list preference's choice dialog.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {

    /** Message of e that binds the current screen to the list. */
    private static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager (mPreferenceManager). */
    protected PreferenceManager a_4;
    /** The context preferences are inflated with (mStyledContext). */
    protected Context d_3;
    /** A screen has been set (mHavePrefs). */
    protected boolean b;
    /** The view exists, so a new screen is bound at once (mInitDone). */
    protected boolean c_3;
    /** Handler for MSG_BIND_PREFERENCES (mHandler). */
    protected Handler e;

    /** onCreatePreferences(Bundle, String): the subclass inflates its screen here. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(this);
        e = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_BIND_PREFERENCES) {
                    bindPreferences();
                }
            }
        };
        a();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        c_3 = false;
        super.onDestroyView();
    }

    /** findPreference(CharSequence) over the current screen. */
    public Preference a(CharSequence key) {
        return Preference.wrap(findPreference(key));
    }

    private void bindPreferences() {
        if (a_4.c != null) {
            setPreferenceScreen((android.preference.PreferenceScreen) a_4.c.framework);
        }
    }
}
