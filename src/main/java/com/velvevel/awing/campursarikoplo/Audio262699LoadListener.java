/*
 * Relays an HttpInfoTask result for one AudioItem to audio. A loaded StreamInfo is passed together
 * with the item to showTrackInfo. Failures arrive in onError, which may store the failing URL in
 * audio.lastInfoUrl and otherwise does nothing.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262699LoadListener
        implements HttpInfoTask.PlaylistCallback {
    final Audio262699 audio;
    final AudioItem item;

    Audio262699LoadListener(final Audio262699 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final StreamInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int statusCode) {
        // Only statuses -3 and -1 record the failing URL in lastInfoUrl; all other failures are
        // ignored.
        switch (statusCode) {
            case HttpInfoTask.ERROR_NO_PAGE:
            case HttpInfoTask.ERROR_BAD_PAGE:
                audio.lastInfoUrl = url;
                break;

            default:
                break;
        }
    }
}
