/*
 * Closes the DIALOG_ID_GETTING_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info message in place of track details.
 */
package com.garlabex.suguajuxnyimbompya;

import android.widget.Toast;

final class Audio618642InfoErrorRunnable implements Runnable {

	final Audio618642 activity;

	Audio618642InfoErrorRunnable(final Audio618642 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio618642.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
