/*
 * Drives the play-mode preference screen under Robolectric and checks that the value it writes to
 * the default shared preferences is the same one getDefaultPlayMode reads back. preferenceList
 * lets the main looper settle and then finds the preference ListView inside the content container.
 * row reads the title and summary of that list's single row. The tests compare those strings and
 * the stored value before and after a pick, after Up, and after the activity is re-created.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Robolectric gives each test a fresh application with empty shared preferences, so the first
     * test sees nothing stored and the others start from that state too.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static ListView preferenceList(PodcastPreferences activity) {
        // Idling first runs the work posted during setup, so the list and its adapter are in place
        // before the view lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.podcast_pref_content).findViewById(android.R.id.list);
    }

    /** The row the list shows for Default play mode: {title, summary}. */
    private static String[] row(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Exactly one preference is expected, so a second row fails here instead of letting the
        // wrong entry be read.
        assertEquals(1, adapter.getCount());
        // The adapter builds a fresh row view on each call, so the text read here reflects the
        // current stored value, which the checks after a pick depend on.
        View row = adapter.getView(0, null, list);
        return new String[] {
                ((TextView) row.findViewById(android.R.id.title)).getText().toString(),
                ((TextView) row.findViewById(android.R.id.summary)).getText().toString() };
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));
    }

    @Test
    public void pickingAnotherModeStoresItAndUpCloses() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        ListView list = preferenceList(activity);
        assertEquals("Default play mode", row(list)[0]);
        assertEquals("Stream", row(list)[1]);

        // Tap the row: the list preference's dialog offers the modes; tap the second one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling lets the click open the list preference's dialog before it is fetched as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView choices = dialog.getListView();
        // Choice 1 is Download first; picking it must close the dialog, store DOWNLOAD under
        // DEFAULT_PLAY_MODE and change the row summary to match.
        assertEquals("Download first", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", row(list)[1]);
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));

        // Up: the toolbar's navigation button.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // Every ImageButton child is clicked; the navigation button is one of them, and clicking
        // it must finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedModeIsShownAgainAfterRecreation() {
        // commit writes synchronously, so the value is already stored when the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        assertEquals("Download first", row(preferenceList(controller.get()))[1]);

        // The new activity reads the stored value again, so the summary and getDefaultPlayMode
        // must still give the download mode.
        controller.recreate();
        assertEquals("Download first", row(preferenceList(controller.get()))[1]);
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
    }
}
