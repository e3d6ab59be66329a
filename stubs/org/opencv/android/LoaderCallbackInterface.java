/*
 * Stands in for OpenCV's Android part (which cannot load on this JVM; org.openpnp:opencv serves
 * the rest of OpenCV): the callback that hears how loading OpenCV went.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
