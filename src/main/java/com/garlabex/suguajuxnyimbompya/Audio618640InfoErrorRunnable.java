/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info message
 * in place of track details.
 */
package com.garlabex.suguajuxnyimbompya;

import android.widget.Toast;

final class Audio618640InfoErrorRunnable implements Runnable {

	final Audio618640 activity;

	Audio618640InfoErrorRunnable(final Audio618640 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
