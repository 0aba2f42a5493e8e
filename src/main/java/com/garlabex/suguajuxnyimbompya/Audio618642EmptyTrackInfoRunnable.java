/*
 * Closes the DIALOG_ID_GETTING_TRACK_INFO dialog and opens DIALOG_ID_TRACK_INFO with track info
 * built only from the item: title and description, with artist, album, year and shoutcast left
 * blank.
 */
package com.garlabex.suguajuxnyimbompya;

final class Audio618642EmptyTrackInfoRunnable implements Runnable {

	final Audio618642 activity;
	final AudioItem item;

	Audio618642EmptyTrackInfoRunnable(final Audio618642 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio618642.DIALOG_ID_GETTING_TRACK_INFO);
		Audio618642.resetTrackInfo(activity);
		// Runs before the new values are assigned, while refreshTrackInfoViews runs after them.
		Audio618642.updateTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio618642.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio618642.DIALOG_ID_TRACK_INFO);
	}

}
