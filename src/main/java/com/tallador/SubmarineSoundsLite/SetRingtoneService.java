package com.tallador.SubmarineSoundsLite;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm on the IntentService worker thread.
 * The track's file is copied to the shared storage folder for that kind of sound (Ringtones,
 * Notifications or Alarms), added to the media store and made the default of its type. The
 * outcome is broadcast in the DEFAULT category: RINGTONE_SET, or ERROR with the failure's text in
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra holding the AudioItem to set.
     */
    public static final String AUDIO_ITEM = "com.tallador.SubmarineSoundsLite.SetRingtoneService.AUDIO_ITEM";
    /**
     * Extra holding the asset folder of the item's playlist; null or empty for the assets root.
     */
    public static final String AUDIO_FOLDER = "com.tallador.SubmarineSoundsLite.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra holding RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String RINGTONE_TYPE = "com.tallador.SubmarineSoundsLite.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Broadcast when the track has become the default sound of its type.
     */
    public static final String RINGTONE_SET = "com.tallador.SubmarineSoundsLite.SetRingtoneService.RINGTONE_SET";
    /**
     * Broadcast when setting the track failed.
     */
    public static final String ERROR = "com.tallador.SubmarineSoundsLite.SetRingtoneService.ERROR";
    /**
     * Extra of the ERROR broadcast holding the failure's text.
     */
    public static final String ERROR_MESSAGE = "com.tallador.SubmarineSoundsLite.SetRingtoneService.ERROR_MESSAGE";

    /**
     * The name given to the superclass names the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // -1 matches none of the three types, so a missing type fails in getDirectory and ends
            // in ERROR before any media store row is made.
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            // Every failure from here on, including a null item's NullPointerException, is
            // reported as an ERROR broadcast rather than thrown.
            try {
                // An asset lies under the playlist folder when there is one, as in the player; a
                // web file is read from its URL.
                InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                        : new URL(item.url).openStream();
                Uri uri;
                try {
                    // Android 10 is API 29.
                    uri = Build.VERSION.SDK_INT >= 29 ? saveThroughMediaStore(item, type, in) : saveToPublicDirectory(item, type, in);
                } finally {
                    // The input is closed whether or not saving succeeded; copy closes the output.
                    in.close();
                }
                // Runs only once the file is stored and has a media store URI. Writing the default
                // needs permission to change system settings; a refusal throws here and is
                // broadcast as ERROR, and the stored copy stays.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                Intent resultIntent = new Intent(RINGTONE_SET);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(resultIntent);
            } catch (Exception e) {
                Intent errorIntent = new Intent(ERROR);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(ERROR_MESSAGE, e.toString());
                sendBroadcast(errorIntent);
            }
        }
    }

    /**
     * From Android 10 apps may no longer name the file of a media store row, so the store makes
     * the file in the shared folder and the track is written through it.
     */
    private Uri saveThroughMediaStore(AudioItem item, int type, InputStream in) throws IOException {
        ContentValues values = getValues(item, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(item));
        // The folder of the type with a trailing slash, e.g. "Ringtones/" for TYPE_RINGTONE.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type) + "/");
        Uri uri = insert(values);
        copy(in, getContentResolver().openOutputStream(uri));
        return uri;
    }

    private Uri saveToPublicDirectory(AudioItem item, int type, InputStream in) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        // The result is ignored because it is also false when the folder exists; a folder that
        // can't be made shows up as the FileOutputStream's exception.
        dir.mkdirs();
        // A file of the same name is overwritten.
        File file = new File(dir, getFileName(item));
        copy(in, new FileOutputStream(file));
        ContentValues values = getValues(item, type);
        // Before Android 10 the store is pointed at the written file by its path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(values);
    }

    private ContentValues getValues(AudioItem item, int type) {
        String name = getFileName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot, lower-cased, picks the MIME type: "Track.MP3" gives "mp3".
        // A name without a dot is taken whole, and an unknown extension stores a null MIME type. A
        // null name throws, which ends in ERROR.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Exactly one of the three flags is true for a valid type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            // A null URI from the store is turned into an exception so that it reaches the ERROR
            // broadcast.
            throw new IOException("The media store did not take " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static String getFileName(AudioItem item) {
        return Uri.parse(item.url).getLastPathSegment();
    }

    /**
     * Closes out but not in; the caller owns the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type is rejected here and reported as ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
