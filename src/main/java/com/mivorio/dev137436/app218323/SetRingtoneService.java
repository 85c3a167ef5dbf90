/*
 * Handles one intent at a time on the IntentService worker thread. It checks the extras, copies
 * the sound into shared storage through the MediaStore, makes it the default for the type, then
 * reads the default back to confirm. Each failing stage sends ERROR with its own message and
 * stops, so every non-null intent leads to exactly one broadcast.
 */
package com.mivorio.dev137436.app218323;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound. The player screens start it with the
 * item (AUDIO_ITEM), the playlist folder (AUDIO_FOLDER) and the RingtoneManager type (RINGTONE_TYPE: 1 ringtone,
 * 2 notification, 4 alarm). The item's audio (the asset folder + "/" + uri, or a file path) is copied into the
 * MediaStore, set with RingtoneManager, and the result is broadcast as RINGTONE_SET or ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared prefix for the action and extra names below.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app218323.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /** Extra of RINGTONE_SET: the content Uri now set as the default sound. */
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** Extra of ERROR: why the sound was not set. */
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type reads as 0, which directoryFor rejects.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        String directory = directoryFor(type);
        // Asset items need only a uri; any other item must resolve to a local file path, so remote
        // URLs are refused before anything is written.
        if (directory == null || item == null || item.uri == null || item.type == null
                || (!item.isAsset() && filePath(item) == null))
        {
            sendError(type, R.string.set_ringtone_error_unusable_item);
            return;
        }

        Uri sound;
        try
        {
            sound = copyToMediaStore(item, folder, type, directory);
        }
        catch (IOException | RuntimeException e)
        {
            // Both I/O and runtime failures from the copy become a null Uri, so they share the
            // same error path.
            sound = null;
        }
        if (sound == null)
        {
            sendError(type, R.string.set_ringtone_error_copy);
            return;
        }

        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (RuntimeException e)
        {
            // e.g. SecurityException without WRITE_SETTINGS; checked below
        }
        // setActualDefaultRingtoneUri ignores some sounds silently (unknown type): check what was stored.
        if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
        {
            sendError(type, R.string.set_ringtone_error_set);
            return;
        }
        // The Uri travels as a string extra.
        sendBroadcast(result(RINGTONE_SET, type).putExtra(RINGTONE_URI, sound.toString()));
    }

    /** The public sound folder for a RingtoneManager type, or null for another value. */
    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** The local file of a non-asset item (a path or a file: Uri), or null when it is not a local file. */
    private static String filePath(AudioItem item)
    {
        if (item.uri.startsWith("/"))
        {
            return item.uri;
        }
        Uri uri = Uri.parse(item.uri);
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
    }

    /** Inserts the item's audio into the MediaStore as a sound of the type; returns its content Uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type, String directory) throws IOException
    {
        // An asset is opened as the folder joined to the item uri, the same form the player uses.
        String source = item.isAsset() ? folder + "/" + item.uri : filePath(item);
        String name = source.substring(source.lastIndexOf('/') + 1);
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension. Example:
        // "Bell.MP3" gives "mp3".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Falls back to guessing from the file name, and after that to audio/mpeg below.
        if (mimeType == null)
        {
            mimeType = URLConnection.guessContentTypeFromName(name);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag for the requested type is set. onHandleIntent has already limited the type
        // to the three known values, so the last branch means alarm.
        values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM, true);
        ContentResolver resolver = getContentResolver();
        try (InputStream in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source))
        {
            // From Android 10 the row is inserted first, with RELATIVE_PATH, and the bytes are
            // then written through the provider. A null insert returns null, which is reported as
            // a copy error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                {
                    try (OutputStream out = resolver.openOutputStream(uri))
                    {
                        copy(in, out);
                    }
                }
                return uri;
            }
            // Before Android 10 the MediaStore indexes a file written to the public folder.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // Creates the folder only when it is missing; if mkdirs then fails, the copy is
            // abandoned.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Cannot create " + dir);
            }
            // FileOutputStream replaces any file of the same name already in that folder.
            try (OutputStream out = new FileOutputStream(file))
            {
                copy(in, out);
            }
            // DATA points the new row at the written file, and the content Uri is chosen to match
            // that file's volume.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        // openOutputStream can return null; that case becomes an IOException so the caller's catch
        // handles it.
        if (out == null)
        {
            throw new IOException("No output stream");
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
    }

    private Intent result(String action, int type)
    {
        // setPackage limits delivery to receivers in this app, and the type is sent back so a
        // receiver can tell which sound the result is for.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(RINGTONE_TYPE, type);
    }

    private void sendError(int type, int messageRes)
    {
        sendBroadcast(result(ERROR, type).putExtra(ERROR_MESSAGE, getString(messageRes)));
    }
}
