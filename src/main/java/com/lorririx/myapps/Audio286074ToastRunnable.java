/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.lorririx.myapps;

import android.widget.Toast;

final class Audio286074ToastRunnable implements Runnable {
    final Audio286074 owner;

    Audio286074ToastRunnable(Audio286074 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
