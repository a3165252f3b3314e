/*
 * Passes an HttpInfoTask result for one AudioItem to its Audio262703 screen via onTrackInfoLoaded,
 * and keeps the url for some failures.
 */
package com.velvevel.awing.campursarikoplo;

final class Audio262703LoadListener implements HttpInfoTask.PlaylistCallback
{

    final Audio262703 owner;
    final AudioItem item;

	Audio262703LoadListener(final Audio262703 arg, final AudioItem item) {
        owner = arg;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final StreamInfo trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int nErrorCode)
    {
        // Only codes -1 and -3 record the URL; every other code is ignored.
        switch (nErrorCode)
        {
        // Though listed first, default takes only codes the cases below don't match, and returns
        // leaving lastInfoUrl as it was.
        default:
            return;

        case HttpInfoTask.ERROR_BAD_PAGE:
        case HttpInfoTask.ERROR_NO_PAGE:
            owner.lastInfoUrl = url;
            break;
        }
    }
}
