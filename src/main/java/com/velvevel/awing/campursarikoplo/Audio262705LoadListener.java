package com.velvevel.awing.campursarikoplo;

/**
 * Load listener bound to one item. On success the result is forwarded to the activity together
 * with that item.
 */
final class Audio262705LoadListener implements HttpInfoTask.PlaylistCallback {
    final Audio262705 outer;
    final AudioItem item;

    Audio262705LoadListener(final Audio262705 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(final StreamInfo result)
    {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public void onError(final String url, final int status)
    {
        // Only these error codes keep the url
        switch (status) {
            case HttpInfoTask.ERROR_NO_PAGE:
            case HttpInfoTask.ERROR_BAD_PAGE: {
                outer.lastInfoUrl = url;
                break;
            }
            // Other codes drop the url and leave lastInfoUrl as it was.
            default:
                break;
        }
    }
}
