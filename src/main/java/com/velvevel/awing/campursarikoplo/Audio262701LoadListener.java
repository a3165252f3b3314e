/*
 * Callback for HttpInfoTask bound to one activity and one audio item. Loaded stream info is
 * passed, with the item, to the activity's showTrackInfo; an error at most records the url.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262701LoadListener
        implements HttpInfoTask.PlaylistCallback {
    final Audio262701 outer;
    final AudioItem item;

    Audio262701LoadListener(Audio262701 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(StreamInfo trackInfo) {
        outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Only codes -3 and -1 record the url in lastInfoUrl. Every other code is ignored.
        switch (resultCode) {
            case HttpInfoTask.ERROR_NO_PAGE:
            case HttpInfoTask.ERROR_BAD_PAGE:
                // Only the activity's lastInfoUrl field is set here; no dialog is closed and
                // nothing is shown.
                outer.lastInfoUrl = url;
                break;
            default:
                break;
        }
    }
}
