/*
 * Returns the app's label, as the system displays it, as a String.
 */
package com.zalnerel.utils;

import android.content.Context;

public class AppUtils {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
