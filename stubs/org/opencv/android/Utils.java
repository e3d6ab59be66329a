/*
 * Stands in for OpenCV's Android part (which cannot load on this JVM; org.openpnp:opencv serves
 * the Mat): matToBitmap copies a CV_8UC3 RGB or CV_8UC4 RGBA Mat into an ARGB_8888 Bitmap of the
 * same size, pixel by pixel (a 3-channel Mat gives opaque pixels).
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        final int w = mat.cols();
        final int h = mat.rows();
        final int c = mat.channels();
        byte[] bytes = new byte[w * h * c];
        mat.get(0, 0, bytes);
        int[] pixels = new int[w * h];
        for (int i = 0, j = 0; i < pixels.length; i++, j += c) {
            int a = (c == 4) ? (bytes[j + 3] & 0xFF) : 0xFF;
            pixels[i] = (a << 24) | ((bytes[j] & 0xFF) << 16) | ((bytes[j + 1] & 0xFF) << 8) | (bytes[j + 2] & 0xFF);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
