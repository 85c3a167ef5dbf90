// Stand-in for android.support.v7.preference.ListPreference (preference-v7): written for this project. It keeps one
// of its android:entryValues: a tap opens a single-choice dialog of the android:entries (titled android:dialogTitle),
// and the chosen value is stored as a string under the preference's key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final int dialogTitle;
    private String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A missing android:entries or android:entryValues gives resource id 0, and getTextArray
        // throws here, unlike the library, which leaves the arrays null.
        entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
        entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
        dialogTitle = attrs.getAttributeResourceValue(ANDROID_NS, "dialogTitle", 0);
    }

    /** The label of the current value, or null when no entry matches it. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    /**
     * Unlike the library, this persists on every call and never calls notifyChanged, which the
     * library does when the value changes.
     */
    public void setValue(String value) {
        this.value = value;
        persistString(value);
    }

    private int valueIndex() {
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (dialogTitle != 0) {
            builder.setTitle(dialogTitle);
        }
        builder.setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String chosen = entryValues[which].toString();
                if (callChangeListener(chosen)) {
                    setValue(chosen);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
