package com.velvevel.awing.campursarikoplo;

import android.content.Context;

/**
 * The app's name, for share texts that name the app. The screens read the name's string id once
 * with getAppNameId, keep it, and hand it to getAppName.
 */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * The string id of the app's label, 0 when the label is not a string resource.
     */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the id that getAppNameId gave, or the app's label when there is none.
     */
    public static String getAppName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
