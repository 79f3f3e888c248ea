/*
 * Failure path of an Audio625125 track info request: the progress dialog goes and a long toast
 * reports the failure, with no field changed.
 */
package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

final class Audio625125_ToastErrorRunnable
    implements Runnable
{
    final Audio625125 audio;

    Audio625125_ToastErrorRunnable(Audio625125 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio625125.DIALOG_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
