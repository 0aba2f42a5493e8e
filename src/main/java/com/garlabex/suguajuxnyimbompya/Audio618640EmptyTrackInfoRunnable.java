/*
 * Closes dialog 3 and opens dialog 2, showing track info built only from the item: its title and
 * description, with artist, album, year and shoutcast left blank.
 */
package com.garlabex.suguajuxnyimbompya;

final class Audio618640EmptyTrackInfoRunnable implements Runnable {

	final Audio618640 activity;
	final AudioItem item;

	Audio618640EmptyTrackInfoRunnable(final Audio618640 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio618640.resetTrackInfo(activity);
		// Runs before the new values are assigned, while refreshTrackInfoViews runs after them.
		Audio618640.updateTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio618640.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
