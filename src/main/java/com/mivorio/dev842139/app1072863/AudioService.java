package com.mivorio.dev842139.app1072863;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks of a playlist. */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
