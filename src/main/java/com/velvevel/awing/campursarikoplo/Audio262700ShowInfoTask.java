/*
 * Runnable that closes dialog 3, stops the refresh spinner and fills the activity's info fields
 * from the audio item alone, blanking artist, album, year and shoutcast, before showing dialog 2.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262700ShowInfoTask implements Runnable {
	final Audio262700 activity;
	final AudioItem item;

	Audio262700ShowInfoTask(Audio262700 audio262700, AudioItem audioitem) {
		activity = audio262700;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshSpin();
		activity.refreshPlaybackUi();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.refreshPlaylistAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
