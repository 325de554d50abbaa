/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the item, the
 * folder and the sound type from extras, opens the track's bytes, copies them into shared storage
 * through the MediaStore and sets the default for that type. Every request is answered with one
 * local broadcast that carries the sound type: RINGTONE_SET on success, otherwise ERROR. A live
 * stream, a missing item, or any IOException or unchecked exception along the way ends in ERROR.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the action and extra names; senders and receivers must use the same strings.
     */
    private static final String PREFIX = "com.JalraTec.SongsApp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
        // Defaults to TYPE_RINGTONE when the extra is absent; a null intent gives 0, which is only
        // echoed back in the ERROR broadcast.
        int type = intent != null ? intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE) : 0;
        Intent result = new Intent(PREFIX + "ERROR");

        try {
            if (item != null && !item.type.isLiveStream()) {
                Uri uri = store(item, open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER")), type);
                // Runs only after the copy has finished. A SecurityException here, as when the app
                // may not write system settings, is caught below and reported as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = new Intent(PREFIX + "RINGTONE_SET");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of the
        // intent has to be in the filter.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's content: an asset, a local file, the cached copy of a remote one or the remote one itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder reads the source from the root of the assets.
            return getAssets().open(folder == null || folder.length() == 0 ? item.source : folder + "/" + item.source);
        } else if (item.source.startsWith("/")) {
            return new FileInputStream(item.source);
        }

        // Any other source is a URL, and the player's cache is tried first so that a cached track
        // is not downloaded again.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);

        if (cache != null && cache.isCached(item.source)) {
            return new FileInputStream(cache.getPath(item.source));
        }

        // For HTTP, an error status makes openStream throw an IOException.
        return new URL(item.source).openStream();
    }

    /** Copies the content into the public folder of the sound type and adds it to the MediaStore. */
    private Uri store(AudioItem item, InputStream in, int type) throws IOException {
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; any other value goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last part of the source path or URL, so a URL with a query keeps the query in the
        // name.
        String name = new File(item.source).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // getFileExtensionFromUrl drops a query before taking the extension; an unknown extension
        // leaves MIME_TYPE null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For the three known types exactly one flag is true, matching the folder chosen above;
        // any other type sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        OutputStream out;

        try {
            // From Android 10 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH
            // and hands back a stream. Before that, the file is written directly and its path is
            // given in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the MediaStore places the file
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // insert may return null, in which case openOutputStream is skipped; both cases
                // end in the IOException below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a missing folder shows up as a
                // FileNotFoundException from the stream.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Opened before the MediaStore row is added, so an existing file with the same
                // name is truncated and overwritten.
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            if (uri == null || out == null) {
                throw new IOException("The MediaStore refused " + name);
            }

            try {
                byte[] buffer = new byte[8192];

                // Copies in 8 KB chunks until the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input is closed on every path, including when the MediaStore refuses the file.
            in.close();
        }

        return uri;
    }
}
