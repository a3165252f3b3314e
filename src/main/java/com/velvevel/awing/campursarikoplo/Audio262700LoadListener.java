package com.velvevel.awing.campursarikoplo;

final class Audio262700LoadListener implements HttpInfoTask.PlaylistCallback {
	final Audio262700 activity;
	final AudioItem item;

	Audio262700LoadListener(Audio262700 audio262700, AudioItem audioitem) {
		activity = audio262700;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(StreamInfo trackinfo2) {
		activity.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 store the URL in lastInfoUrl; every other code is ignored.
		switch (code) {
			case -3: // fall through
			case -1: {
				activity.lastInfoUrl = url;
			}
			default:
				break;
		}
	}
}
