/*
 * Runnable for Radio73001 that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev137436.app218323;

import android.widget.Toast;

final class RadioPlayerBTrackErrorTask
implements Runnable {

    private final Radio73001 radio;

    RadioPlayerBTrackErrorTask(
            final Radio73001 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
