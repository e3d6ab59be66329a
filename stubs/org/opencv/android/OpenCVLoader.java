/*
 * Stands in for OpenCV's Android part (its OpenCVLoader cannot load on this JVM) and hands on to
 * org.openpnp:opencv: initDebug loads OpenCV's natives through nu.pattern.OpenCV.loadLocally and
 * says whether that worked. initAsync would ask OpenCV's manager app, which this machine does not
 * have, so it answers false.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "OpenCV natives did not load", e);
            return false;
        }
    }

    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        return false;
    }
}
