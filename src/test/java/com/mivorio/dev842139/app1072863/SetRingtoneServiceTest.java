/*
 * Drives SetRingtoneService under Robolectric with one intent per call, each naming a track, its
 * folder and a RingtoneManager type, and records the names of the broadcasts the service sends. A
 * track is either an asset found by its folder or a download fetched from the ContentHost. Success
 * is checked by opening the sound that the default for each type now points to. Failure is checked
 * through the ERROR broadcast, an unset default and the media-store rows that get deleted.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev842139.app1072863.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    private List<String> results() {
        List<String> results = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps only the part after the service prefix, e.g. RINGTONE_SET, so the results
            // compare as short names in order of arrival.
            results.add(b.getAction().substring(P.length()));
        }
        return results;
    }

    @Before
    public void listen() throws Exception {
        Host.reset();
        ContentHost.start();
        Host.listen(broadcasts, P, "RINGTONE_SET", "ERROR");
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly so the job finishes before the main looper is idled to
        // deliver its broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        set(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET), "Audio625126", RingtoneManager.TYPE_RINGTONE);
        set(new AudioItem("http://localhost:18642/tracks/song.wav", "Song", "", AudioItem.TrackType.DOWNLOAD), null, RingtoneManager.TYPE_NOTIFICATION);
        set(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), "Audio625126", RingtoneManager.TYPE_ALARM);
        // Three calls give three successes. An ASSET needs the folder it lives in, while a
        // DOWNLOAD is fetched by its URL with a null folder.
        assertEquals(java.util.Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each type's default now resolves through the content resolver to a stored copy of
            // the track; a single read into a 4096-byte buffer must return exactly 3244 bytes.
            try (InputStream sound = context.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
                assertEquals(3244, sound.read(new byte[4096]));
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        set(new AudioItem("http://localhost:18642/tracks/missing.wav", "Missing", "", AudioItem.TrackType.DOWNLOAD), null, RingtoneManager.TYPE_RINGTONE);
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio625126", RingtoneManager.TYPE_ALARM);
        assertEquals(java.util.Arrays.asList("ERROR", "ERROR"), results());
        // After the failures, no default ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Each sound's row is taken out of the media store again.
        assertEquals(2, org.robolectric.Shadows.shadowOf(context.getContentResolver()).getDeletedUris().size());
    }
}
