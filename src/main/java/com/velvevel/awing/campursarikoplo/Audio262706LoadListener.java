package com.velvevel.awing.campursarikoplo;

final class Audio262706LoadListener implements HttpInfoTask.PlaylistCallback {
    final Audio262706 activity;
    final AudioItem item;

    Audio262706LoadListener(Audio262706 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StreamInfo trackinfo) {
        Audio262706.showTrackInfo(activity, item, trackinfo);
    }

    @Override
    public final void onError(String url, int errorcode) {
        // Only codes -1 and -3 keep the url in lastInfoUrl; any other error code is dropped
        // without effect.
        switch(errorcode) {
            case HttpInfoTask.ERROR_BAD_PAGE:
            case HttpInfoTask.ERROR_NO_PAGE: 
                activity.lastInfoUrl = url;
                break;
        }
    }
}
