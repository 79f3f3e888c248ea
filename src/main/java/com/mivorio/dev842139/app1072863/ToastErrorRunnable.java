package com.mivorio.dev842139.app1072863;

import android.widget.Toast;

/**
 * A convenience <code>Runnable</code> that dismisses any visible progress dialog and displays
 * an error <code>Toast</code>.
 */
final class ToastErrorRunnable implements Runnable {

    /**
     * the <code>Activity</code> this instance is for
     */
    final Audio625126 activity;

    /**
     * Constructs a new ToastErrorRunnable instance. The <code>Activity</code> is both the context
     * used to create the error Toast and the <code>Activity</code> that will call
     * <code>removeDialog</code>.
     *
     * @param activity the <code>Activity</code> both for the context and the progress dialog
     */
    ToastErrorRunnable(final Audio625126 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
