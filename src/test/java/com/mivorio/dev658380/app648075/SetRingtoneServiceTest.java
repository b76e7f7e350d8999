/*
 * Runs SetRingtoneService under Robolectric with an intent that carries an audio item, the asset
 * folder it is read from and a RingtoneManager type, then reads back the last action the app
 * broadcast. The success test sets Radio183406's ident asset for each of three sound types. For
 * each type it checks that the new default points to a media store row whose file sits in that
 * type's shared-storage folder and holds the asset's exact bytes. The failure test gives a folder
 * the item can't be opened from and expects the error action.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and the broadcast actions are all this prefix plus a name, such as PREFIX +
     * "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev658380.app648075.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Radio183406's playlist as its screen builds it; its third track is the ident asset. */
    private Playlist radio183406() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The folder is where the asset's uri is resolved inside the app's assets, as the open of
        // folder + "/" + uri below shows.
        builder.folder = "Radio183406/radio_playlist_648075_658380_183406";
        return builder.withResources(app, R.array.Radio183406_track_files, R.array.Radio183406_track_titles,
                R.array.Radio183406_track_descriptions, R.array.Radio183406_track_types).build();
    }

    /** Starts the service as the screens do and returns the action it broadcast. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The intent service handles its one intent before this returns, so the broadcast is
        // already recorded when it is read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast counts, so those left by earlier loop rounds don't matter; an
        // empty list makes get(-1) throw.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetBecomesTheDefaultSoundOfEachType() throws Exception {
        Playlist playlist = radio183406();
        // Index 2 is the third track, the ident asset.
        AudioItem ident = playlist.getItem(2);
        byte[] asset;
        try (InputStream in = app.getAssets().open(playlist.folder + "/" + ident.uri)) {
            // The asset's original bytes, used to compare against each copy.
            asset = in.readAllBytes();
        }
        // The types and folders arrays pair up by index: ringtone, notification, alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(ident, playlist.folder, types[i]));

            // The default of that type is the media store entry of the copy, which sits in the
            // type's folder of the shared storage.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            File copy;
            // The DATA column holds the file path of the media store entry the default sound uri
            // names.
            try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                copy = new File(row.getString(0));
            }
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
            assertTrue(copy.getName().startsWith("station_ident"));
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void itemThatCannotBeOpenedBroadcastsError() {
        Playlist playlist = radio183406();
        // With this folder the asset path can't be opened, so the service broadcasts ERROR instead
        // of RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound(playlist.getItem(2), "Radio183406/missing", RingtoneManager.TYPE_ALARM));
    }
}
