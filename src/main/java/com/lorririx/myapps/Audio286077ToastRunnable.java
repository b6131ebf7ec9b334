/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorririx.myapps;

import android.widget.Toast;

final class Audio286077ToastRunnable implements Runnable {
    Audio286077ToastRunnable(final Audio286077 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio286077 owner;
}
