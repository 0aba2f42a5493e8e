/*
 * Fills the activity's track info from a loaded result for one item. It closes
 * DIALOG_ID_GETTING_TRACK_INFO first and opens DIALOG_ID_TRACK_INFO last. Title and description
 * always come from the item, and shoutcast is always blank.
 */
package com.garlabex.suguajuxnyimbompya;

final class Audio618642InfoListener implements InfoListener {

	final Audio618642 activity;
	final AudioItem item;

	Audio618642InfoListener(final Audio618642 activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(Audio618642.DIALOG_ID_GETTING_TRACK_INFO);
		Audio618642.resetTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio618642.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio618642.updateTrackInfoDialog(activity);
		activity.showDialog(Audio618642.DIALOG_ID_TRACK_INFO);
	}

}
