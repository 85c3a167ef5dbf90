// Stand-in for android.support.v7.preference.Preference (preference-v7): written for this project. A framework
// android.preference.Preference, so the framework preference screen inflates, lists and stores it; the XML names
// the stand-in classes in full.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
