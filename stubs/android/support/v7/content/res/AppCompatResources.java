// Stand-in for the support library's AppCompatResources: written for this project, hands on to the
// framework Context.getColorStateList (themed colour state lists, API 23+) or Resources below that.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;

public final class AppCompatResources {

    private AppCompatResources() {
    }

    @SuppressWarnings("deprecation")
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        // Below API 23 theme attributes in the list stay unresolved, unlike AppCompat, which
        // applies the context theme.
        return context.getResources().getColorStateList(resId);
    }
}
