package com.mivorio.dev137436.app218323;

import android.widget.Toast;

final class Radio73002$18 implements Runnable {
	final Radio73002 radio;
	
	Radio73002$18(Radio73002 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Failure is reported only by a toast, and no track-info field changes.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 0x0001).show();
		return;
	}
}
