package com.garlabex.suguajuxnyimbompya;

/**
 * Forwards loaded stream stats for one item to the activity's track info display, or shows the
 * item's own fields when they could not be fetched.
 */
final class Audio618642LoadListener implements StreamInfoTask.LoadListener {

	final Audio618642 activity;
	final AudioItem item;

	Audio618642LoadListener(final Audio618642 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		Audio618642.showTrackInfo(activity, this.item, stats);
	}

	@Override
	public final void onLoadFailed(String url, int errorType) {
		// Only a missing or bad status page records the URL. Other failures leave lastFailedUrl
		// unchanged.
		if (errorType == StreamInfoTask.ERROR_NO_PAGE
				|| errorType == StreamInfoTask.ERROR_BAD_PAGE) {
			activity.lastFailedUrl = url;
		}
		// The dialog still opens, with the item's title and description only.
		new Audio618642EmptyTrackInfoRunnable(activity, item).run();
	}

}
