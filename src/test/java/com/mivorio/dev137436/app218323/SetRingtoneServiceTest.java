/*
 * Runs SetRingtoneService on the extras the screens send, with MediaProvider registered under both
 * media authorities, and expects exactly one broadcast back. The success test reads the asset's
 * bytes directly and expects a new media row flagged for the chosen type, with the item's title
 * and an audio MIME type, holding exactly those bytes, and the system default for that type
 * pointing at that row. The failure test expects an ERROR broadcast with a message for a stream, a
 * remote file, a missing asset and an unknown type, and no ringtone default set afterwards.
 */
package com.mivorio.dev137436.app218323;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder the item names are resolved in; the success test also opens welcome.wav
     * from it directly.
     */
    private static final String FOLDER = "Radio21461/radio_playlist_218323_137436_21461";
    /**
     * Ends with a dot, so extra and action names are appended straight to it.
     */
    private static final String P = "com.mivorio.dev137436.app218323.SetRingtoneService.";

    /**
     * Stands in for the system's media provider (Robolectric has none): keeps the rows and the bytes written to them.
     * It answers for "media" and for "0@media" (the Uri with the user id that RingtoneManager looks up).
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instances wrote; both maps are cleared
         * before each test.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();
        static final Map<Long, ByteArrayOutputStream> data = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and follow the number of inserts; nothing is ever deleted, so ids do
            // not repeat within a test.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            data.put(id, new ByteArrayOutputStream());
            Uri row = ContentUris.withAppendedId(uri, id);
            // Writes to this row through the shadow resolver's openOutputStream land in the buffer
            // kept in data.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, data.get(id));
            return row;
        }

        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An unknown row has no type and answers null.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing first also restarts the ids at 1 for each test.
        MediaProvider.rows.clear();
        MediaProvider.data.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, "0@" + MediaStore.AUTHORITY);
    }

    /** Runs the service on the intent the screens send; returns the broadcast it answered with. */
    private Intent run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Cleared so the size check counts only the broadcasts of this run.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the service's job on the test thread, so the broadcast is already
        // recorded when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(type, sent.get(0).getIntExtra(P + "RINGTONE_TYPE", 0));
        return sent.get(0);
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationAndAlarm() throws IOException {
        byte[] tone;
        try (InputStream in = app.getAssets().open(FOLDER + "/welcome.wav")) {
            tone = in.readAllBytes();
        }
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Each run inserts a new row, so the three types get rows 1, 2 and 3.
        for (int i = 0; i < types.length; i++) {
            Intent result = run(new AudioItem(AudioItem.Type.ASSET, "welcome.wav", "Welcome", null), types[i]);
            assertEquals(P + "RINGTONE_SET", result.getAction());
            Uri sound = Uri.parse(result.getStringExtra(P + "RINGTONE_URI"));
            // The returned uri must be what the system now holds as the default sound for this
            // type.
            assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));

            ContentValues row = MediaProvider.rows.get(ContentUris.parseId(sound));
            assertEquals(Boolean.TRUE, row.getAsBoolean(columns[i]));
            assertEquals("Welcome", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
            // The row's data must equal the asset byte for byte.
            assertArrayEquals(tone, MediaProvider.data.get(ContentUris.parseId(sound)).toByteArray());
        }
    }

    @Test
    public void reportsAnItemItCannotUse() {
        AudioItem[] unusable = {
                new AudioItem(AudioItem.Type.STREAM, "http://127.0.0.1:1/live", "Live", null),
                new AudioItem(AudioItem.Type.REMOTE, "http://127.0.0.1:1/a.mp3", "Remote", null),
                new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Missing", null) };
        for (AudioItem item : unusable) {
            Intent result = run(item, RingtoneManager.TYPE_RINGTONE);
            assertEquals(P + "ERROR", result.getAction());
            assertTrue(result.hasExtra(P + "ERROR_MESSAGE"));
        }
        // A type value other than the three RingtoneManager types used above must also give ERROR.
        assertEquals("not a RingtoneManager type", P + "ERROR",
                run(new AudioItem(AudioItem.Type.ASSET, "welcome.wav", "Welcome", null), 3).getAction());
        // Every run in this test failed, so no default ringtone may have been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
