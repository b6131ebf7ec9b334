/*
 * Coordinates interstitial ads with an action the caller wants run once the ad flow ends. show
 * stores the action, calls the subclass's prepare, and runs the action at once when getState
 * reports it should not wait. The onComplete and onClosed callbacks run it later. A static
 * receiver shares playback state, keeping the current audio item when a pause arrives while
 * awaitingItem is set.
 */
package com.lorririx.myapps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	boolean canShow = true;
	
	static boolean isFirstLaunch;
	static boolean awaitingItem;
	static AudioItem currentItem;
	static Context appContext;

    private static AudioServiceReceiver audioServiceReceiver;
	private Runnable pendingAction;

    /**
     * A second call is a no-op while a receiver is held, so repeated calls never register
     * duplicates.
     */
    static void registerReceiver(Context context) {
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.myapps.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioServiceReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioServiceReceiver != null) {
            try {
                context.unregisterReceiver(audioServiceReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver call can
            // register again.
            audioServiceReceiver = null;
        }
    }
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.lorririx.myapps.broadcast.STATE_CHANGED".equals(intent.getAction())) {

                String extra = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
                // valueOf throws if the extra is missing or does not name a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                switch(state) {

                    case Paused:
                        // Only one pause is captured per request, because the flag is cleared
                        // after reading the item.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.lorririx.myapps.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

	// Runs the pending action at most once.
	private void runPendingAction() {
		
		if (this.pendingAction != null) {
			
			this.pendingAction.run();
			// Cleared after running, so later calls from show or the callbacks do nothing.
			this.pendingAction = null;
		}
	}
	
	protected abstract void load();
	
	protected abstract boolean prepare(Activity activity);
	
	protected abstract int getState();
	
	protected abstract boolean isLoaded();
	
	protected abstract boolean isReady(Activity activity);
	
	public final boolean show(Activity activity, Runnable pendingAction) {
		
		this.pendingAction = pendingAction;
		
		// In this state the action runs before prepare, and the later runPendingAction call finds
		// nothing left to run.
		if (getState() == AdState.BEFORE_SHOW) {
			
			runPendingAction();
			AdHelper.onInterstitialFinished();
		}
		boolean result = prepare(activity);
		
		// A failed prepare or a post-show state means no callback will follow, so the action runs
		// now.
		if (!result || getState() == AdState.AFTER_SHOW) {
			
			runPendingAction();
			AdHelper.onInterstitialFinished();
		}
		return result;
	}
	
	protected final void onComplete() {
		
		// The action runs only for these states, but the finish notice is sent on every
		// completion.
		if (getState() == AdState.ON_COMPLETE || getState() == AdState.ON_CLOSE) {
			
			runPendingAction();
		}
		AdHelper.onInterstitialFinished();
	}
	
	protected final void onClosed() {
		
		if (getState() == AdState.ON_CLOSE) {
			
			runPendingAction();
		}
		AdHelper.onInterstitialFinished();
	}
	
	protected void onHidden() {

	}
}
