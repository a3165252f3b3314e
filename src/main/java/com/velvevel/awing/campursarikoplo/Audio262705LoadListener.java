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
    public void onError(final String html, final int status)
    {
        // Only these error codes keep the returned text
        switch (status) {
            case -3:
            case -1: {
                outer.lastHtml = html;
                break;
            }
            // Other codes drop the text and leave lastHtml as it was.
            default:
                break;
        }
    }
}
