/*
 * Runnable tied to one Radio21461 activity that tells the user a track-info lookup has failed.
 */
package com.mivorio.dev137436.app218323;

import android.widget.Toast;

final class Radio21461TrackErrorTask implements Runnable
{
    final Radio21461 radio;

    Radio21461TrackErrorTask(final Radio21461 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a toast; the track info fields are left untouched.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
