/*
 * The camera of the camera screen, on Camera2. It opens the front or back camera as gFrontCamera
 * says, receives its frames as YUV_420_888 in an ImageReader on a background thread, and hands each
 * one with the display rotation to the keying (ImageProcedure) that the renderer joined to it. It
 * fits the preview TextureView to the picture for the display rotation, and locks or unlocks
 * exposure, white balance and focus on the repeating request. Opening, session callbacks, frames
 * and closing share this object's monitor, so a camera closed while it was still opening is shut
 * again as soon as it arrives.
 */
package jp.co.solritec.vscamera.pipeline.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;

import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.pipeline.analysis.ImageProcedure;

public class VS_Camera {
    private final String LOG_TAG = VS_Camera.class.getSimpleName();

    public static boolean gFrontCamera = true;
    /**
     * Set by MainActivity from the ABI: the fragment then opens 640x480 instead of 1280x720.
     */
    public static boolean gLowResolution = false;

    private TextureView mTextureView;
    /**
     * Display rotation (Surface.ROTATION_*) handed on with every frame; configureTransform keeps it
     * up to date.
     */
    private int mDisplayRotation;
    private int mWidth;
    private int mHeight;
    private int mSensorOrientation;
    private boolean mFacingFront;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private ImageReader mImageReader;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * The request last set as the repeating one.
     */
    private CaptureRequest mPreviewRequest;

    private ImageProcedure mImageProcedure;

    public VS_Camera(TextureView textureView, int displayRotation) {
        mTextureView = textureView;
        mDisplayRotation = displayRotation;
    }

    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Lets the queued callbacks finish, then ends the thread. Called both on pause and by release.
     */
    public void stopBackgroundThread() {
        if (mBackgroundThread == null) { return; }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "stopBackgroundThread", e);
        }
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * From now on each frame goes to imageProcedure; null drops the frames.
     */
    public synchronized void SetImageProcedure(ImageProcedure imageProcedure) {
        mImageProcedure = imageProcedure;
    }

    /**
     * Opens the camera facing as gFrontCamera says (the first one when none faces that way), with a
     * width x height YUV_420_888 reader. The session and the repeating request follow in the
     * callbacks on the background thread.
     */
    public synchronized void openCamera(Activity activity, int width, int height) {
        mWidth = width;
        mHeight = height;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIds = manager.getCameraIdList();
            String cameraId = cameraIds[0];
            int facing = gFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (String id : cameraIds) {
                if (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mFacingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;

            mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "openCamera", e);
        }
    }

    public synchronized void closeCamera() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    public void release() {
        stopBackgroundThread();
    }

    /**
     * The TextureView shows its buffer (the width x height picture the renderer draws) stretched
     * over the view. The matrix takes it back to its own size, turns it by the angle that makes the
     * camera's picture upright for this display rotation, and scales it to fit inside the view.
     */
    public void configureTransform(int rotation, int viewWidth, int viewHeight) {
        mDisplayRotation = rotation;
        int degrees = mFacingFront ? (mSensorOrientation + rotation * 90) % 360
                                   : (mSensorOrientation - rotation * 90 + 360) % 360;
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, mWidth, mHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

        Matrix matrix = new Matrix();
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        matrix.postRotate(degrees, centerX, centerY);
        float scale = (degrees % 180 == 0)
                ? Math.min((float) viewWidth / mWidth, (float) viewHeight / mHeight)
                : Math.min((float) viewWidth / mHeight, (float) viewHeight / mWidth);
        matrix.postScale(scale, scale, centerX, centerY);
        mTextureView.setTransform(matrix);
    }

    public void SetAllLockMode() {
        SetLockMode(true);
    }

    public void SetAllUnlockMode() {
        SetLockMode(false);
    }

    /**
     * Sets auto exposure and auto white balance locked or free on the repeating request. Focus runs
     * in continuous video mode, where a one-shot AF trigger START locks it where it is and CANCEL
     * lets it run again. Does nothing until the session is configured.
     */
    private synchronized void SetLockMode(boolean lock) {
        if (mCaptureSession == null) { return; }
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
        try {
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    lock ? CaptureRequest.CONTROL_AF_TRIGGER_START : CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            mCaptureSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequest = mPreviewRequestBuilder.build();
            mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "SetLockMode", e);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (VS_Camera.this) {
                // closeCamera ran while the camera was opening.
                if (mImageReader == null) {
                    camera.close();
                    return;
                }
                mCameraDevice = camera;
                CreateCaptureSession();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (VS_Camera.this) {
                camera.close();
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(LOG_TAG, "camera error " + error);
            onDisconnected(camera);
        }
    };

    /**
     * One session on the reader's surface. The request is made for recording, with the frame rate
     * held at GLRender.gRecordFPS and focus continuous; it starts unlocked.
     */
    private void CreateCaptureSession() {
        try {
            Surface surface = mImageReader.getSurface();
            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(GLRender.gRecordFPS, GLRender.gRecordFPS));
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            mCameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (VS_Camera.this) {
                        if (mCameraDevice == null) {
                            session.close();
                            return;
                        }
                        mCaptureSession = session;
                        SetLockMode(false);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(LOG_TAG, "capture session configuration failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "CreateCaptureSession", e);
        }
    }

    /**
     * Runs on the background thread: takes the newest frame, hands it on and closes it.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) { return; }
            synchronized (VS_Camera.this) {
                if (mImageProcedure != null) {
                    mImageProcedure.AssignNewImages(mDisplayRotation, image);
                }
            }
            image.close();
        }
    };
}
