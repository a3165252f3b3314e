/*
 * Receives track info for an audio item, fills the activity's artist, album and year from it, or
 * with empty strings when it is null, then refreshes the UI and shows dialog 2. Title and
 * description come from the item.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262700TrackInfoCallback implements TrackInfoCallback {
	final Audio262700 activity;
	final AudioItem item;

	Audio262700TrackInfoCallback(Audio262700 audio262700, AudioItem audioitem) {
		activity = audio262700;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopRefreshSpin();
		activity.infoTitle = item.title;
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.refreshPlaylistAdapter();
		activity.showingTrackInfo = true;
		activity.refreshPlaybackUi();
		activity.showDialog(2);
	}
}
