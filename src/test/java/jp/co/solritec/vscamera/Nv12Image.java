/*
 * A camera image as the phone's Camera2 gives it for YUV_420_888 on NV12 hardware: the Y plane,
 * then the interleaved U,V plane (pixel stride 2), both read from one w x h NV12 byte array.
 * Robolectric's own camera images carry no planes, so the tests make frames with this.
 */
package jp.co.solritec.vscamera;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class Nv12Image extends Image {
    private final int mWidth, mHeight;
    private final Plane[] mPlanes;

    public Nv12Image(int width, int height, byte[] nv12) {
        mWidth = width;
        mHeight = height;
        mPlanes = new Plane[] {Plane(nv12, 0, width * height, 1), Plane(nv12, width * height, width * height / 2, 2)};
    }

    private Plane Plane(byte[] nv12, int offset, int length, final int pixelStride) {
        final ByteBuffer buffer = ByteBuffer.wrap(nv12, offset, length);
        return new Plane() {
            @Override public int getRowStride() { return mWidth; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Override public Plane[] getPlanes() { return mPlanes; }
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return mWidth; }
    @Override public int getHeight() { return mHeight; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() { }
}
