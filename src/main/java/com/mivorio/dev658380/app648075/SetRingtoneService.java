/*
 * Each request runs on the IntentService worker thread, one at a time. The source stream is opened
 * first, and the media store values are built from the ringtone type. One of two storage paths
 * then copies the file and yields its content URI, which becomes the default sound. Any
 * IOException or RuntimeException along the way ends the request with the ERROR broadcast instead
 * of RINGTONE_SET.
 */
package com.mivorio.dev658380.app648075;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone (type 1), notification sound (2) or alarm sound (4):
 * copies its audio (an asset under AUDIO_FOLDER, or the file at its address) into the public
 * folder for that sound type, registers the copy with the media store and sets it through
 * RingtoneManager. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the three extras read and the two result actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev658380.app648075.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String outcome;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without the extra the type is TYPE_RINGTONE (1); any type other than 2 or 4 is saved
            // in the ringtones folder.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last segment of the address names the copy and is the fallback title, e.g.
            // "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            // Assets are opened relative to the folder when one is given: folder "audio" and uri
            // "bell.mp3" open "audio/bell.mp3"; a null or empty folder opens the uri as it is.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }

            ContentValues values = new ContentValues();
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            // The finally closes the source stream even when the folder, the copy or the insert
            // fails.
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    // Since Android 10 the media store places the file in the folder and takes the copy.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // insert answers null when the media store won't take the row; turning that
                    // into an IOException sends ERROR rather than going on to set a null default.
                    if (soundUri == null) {
                        throw new IOException("Media store refused " + name);
                    }
                    copy(in, resolver.openOutputStream(soundUri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The public folder for the type is created when missing; failing to create it
                    // ends in ERROR.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Can't create " + dir);
                    }
                    File file = new File(dir, name);
                    // The file is written before its row is inserted, so the row points at
                    // complete data.
                    copy(in, new FileOutputStream(file));
                    // A copy set before replaces its old media store entry.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});
                    soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (soundUri == null) {
                        throw new IOException("Media store refused " + file);
                    }
                }
            } finally {
                in.close();
            }
            // Reached only once a row exists, so the default for this type becomes the new content
            // URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            outcome = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        Intent result = new Intent(PREFIX + outcome);
        // Receivers must list CATEGORY_DEFAULT in their filter to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read answers -1 at the end and otherwise the count it filled, so only that many
            // bytes are written; a 20000-byte source read in full buffers gives 8192, 8192 and
            // 3616.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed here, so callers hand the output stream over and don't close
            // it themselves.
            in.close();
            out.close();
        }
    }
}
