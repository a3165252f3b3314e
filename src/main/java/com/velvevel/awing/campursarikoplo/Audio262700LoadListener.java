package com.velvevel.awing.campursarikoplo;

final class Audio262700LoadListener implements HttpInfoTask.PlaylistCallback {
	final Audio262700 activity;
	final AudioItem item;

	Audio262700LoadListener(Audio262700 audio262700, AudioItem audioitem) {
		activity = audio262700;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 store the URL in lastInfoUrl; every other code is ignored.
		switch (code) {
			case HttpInfoTask.ERROR_NO_PAGE: // fall through
			case HttpInfoTask.ERROR_BAD_PAGE: {
				activity.lastInfoUrl = url;
			}
			default:
				break;
		}
	}
}
