package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

final class Audio625125$19
    implements Runnable
{
    final Audio625125 audio;

    Audio625125$19(Audio625125 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
