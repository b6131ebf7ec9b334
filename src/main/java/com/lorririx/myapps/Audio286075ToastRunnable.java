/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.lorririx.myapps;

import android.widget.Toast;

final class Audio286075ToastRunnable implements Runnable {

	Audio286075ToastRunnable(final Audio286075 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio286075 owner;
}
