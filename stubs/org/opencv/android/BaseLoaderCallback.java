/*
 * Stands in for OpenCV's Android part (which cannot load on this JVM; org.openpnp:opencv serves
 * the rest of OpenCV): the default loader callback. A status other than SUCCESS means OpenCV is
 * not usable: it is logged and, when the Context is an Activity, that Activity is finished
 * (OpenCV's own version first shows a dialog saying so).
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == SUCCESS) return;
        Log.e(TAG, "OpenCV loading failed, status " + status);
        if (mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
