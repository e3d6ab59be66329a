/*
 * The camera screen as MenuActivity shows it, on Robolectric's camera, EGL/GLES, codec, muxer,
 * media player and microphone stand-ins, which the test sets up: a back camera "0" and a front
 * camera "1", copying encoders, a microphone that hears a steady 1234, and the default background
 * movie. Robolectric gives the TextureView no surface, so the test hands it one. Its ImageReader
 * hands out Images without planes (SurfaceImage.nativeCreatePlanes is native), so between the
 * camera and the renderer's keying the test lends each frame a grey picture. The countdowns run on
 * real time, so the walk through learning, keying, the In/Out effect and a turn of the phone takes
 * about 16 s.
 */
package jp.co.solritec.vscamera.fragment;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.co.solritec.vscamera.MenuActivity;
import jp.co.solritec.vscamera.Nv12Image;
import jp.co.solritec.vscamera.PhoneSetup;
import jp.co.solritec.vscamera.R;
import jp.co.solritec.vscamera.pipeline.analysis.ImageProcedure;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;
import jp.co.solritec.vscamera.view.LevelMeterView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private static final int W = 640, H = 480;

    private ActivityController<MenuActivity> mController;
    private Fragment_CameraPreview mFragment;
    private VS_Camera mCamera;
    private volatile boolean mPumping;
    private Thread mPump;

    @Before
    public void setUp() throws Exception {
        Class.forName("jp.co.solritec.vscamera.MainActivity");
        Application app = RuntimeEnvironment.getApplication();
        PhoneSetup.AddCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        PhoneSetup.AddCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270);
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
        PhoneSetup.Microphone((short) 1234);
        Uri movie = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.checkered_flag);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, movie), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VS_Camera.gLowResolution = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("InOutEffectEnable", true).putInt("InEffectFrame", 10).commit();

        mController = Robolectric.buildActivity(MenuActivity.class).setup();
        mController.get().findViewById(R.id.camera_button).performClick();
        shadowOf(getMainLooper()).idle();
        mFragment = (Fragment_CameraPreview) mController.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        shadowOf(mController.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        TextureView view = mFragment.getView().findViewById(R.id.texture_view);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), W, H);
        mCamera = ReflectionHelpers.getField(mFragment, "mMyCamera");
        Await(() -> ReflectionHelpers.getField(mCamera, "mPreviewRequest") != null);
    }

    @After
    public void tearDown() throws Exception {
        mPumping = false;
        if (mPump != null) mPump.join();
        mController.pause().stop().destroy();
    }

    @Test
    public void framesLearnThenCompositeUnderTheLockAndClearUnlocks() throws Exception {
        CameraDevice device = ReflectionHelpers.getField(mCamera, "mCameraDevice");
        assertEquals("1", device.getId());   // gFrontCamera's default: the front one

        // Frames drawn into the camera's reader reach the renderer's keying, with the rotation.
        final ImageProcedure keying = ReflectionHelpers.getField(mCamera, "mImageProcedure");
        final AtomicInteger rotation = new AtomicInteger(-1);
        mCamera.SetImageProcedure(new ImageProcedure(W, H) {
            @Override
            public void AssignNewImages(int displayRotation, Image image) {
                rotation.set(displayRotation);
                keying.AssignNewImages(displayRotation, GreyFrame());
            }
        });
        ImageReader reader = ReflectionHelpers.getField(mCamera, "mImageReader");
        final Surface surface = reader.getSurface();
        mPumping = true;
        mPump = new Thread(() -> {
            while (mPumping) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
        });
        mPump.start();
        final long previewResults = keying.getResultFrameCounter();
        Await(() -> keying.getResultFrameCounter() > previewResults);
        assertEquals(Surface.ROTATION_90, rotation.get());

        // A turn of the phone reaches the camera through the menu, a second later.
        shadowOf(mController.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Configuration turned = new Configuration(mController.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT + Configuration.ORIENTATION_LANDSCAPE - turned.orientation;
        mController.configurationChange(turned);
        Await(() -> rotation.get() == Surface.ROTATION_270);

        // Learn: countdown, 3A lock, learning on the frames, then compositing (Learn becomes Clear).
        final Button learn = mFragment.getView().findViewById(R.id.learning_button);
        final String clear = mFragment.getString(R.string.clear_camerapreview);
        learn.performClick();
        Await(() -> learn.getText().toString().equals(clear));
        assertTrue(keying.IsFinishedLearning());
        CaptureRequest locked = ReflectionHelpers.getField(mCamera, "mPreviewRequest");
        assertEquals(true, locked.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(true, locked.get(CaptureRequest.CONTROL_AWB_LOCK));
        final long keyed = keying.getResultFrameCounter();
        Await(() -> keying.getResultFrameCounter() > keyed);
        // Mode 0 plays the default background movie under the keyed picture.
        assertNotNull(ReflectionHelpers.getField(mFragment.mMyGLRender, "mMoviePlayer"));

        // The remote's "In Out Effect" ends the shown state (after the 10 frames of IN) with OUT.
        Await(() -> EffectStatus(keying) == ImageProcedure.EFFECT_STATUS_BODY);
        Handler remote = ReflectionHelpers.getField(mFragment, "mRemoteControllerHandler");
        byte[] command = "In Out Effect".getBytes();
        remote.obtainMessage(2, command.length, -1, command).sendToTarget();
        Await(() -> EffectStatus(keying) != ImageProcedure.EFFECT_STATUS_BODY);

        // Clear unlocks the camera and returns to the preview.
        learn.performClick();
        Await(() -> learn.getText().toString().equals(mFragment.getString(R.string.learning_camerapreview)));
        CaptureRequest unlocked = ReflectionHelpers.getField(mCamera, "mPreviewRequest");
        assertEquals(false, unlocked.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(false, unlocked.get(CaptureRequest.CONTROL_AWB_LOCK));
        assertNull(ReflectionHelpers.getField(mFragment.mMyGLRender, "mMoviePlayer"));
    }

    @Test
    public void learnPressedAgainRightAfterTheLockStartsNoLearning() throws Exception {
        final Button learn = mFragment.getView().findViewById(R.id.learning_button);
        final TextView label = mFragment.getView().findViewById(R.id.command_text);
        learn.performClick();
        Await(() -> label.getText().toString().equals(mFragment.getString(R.string.nextlearning_remote)));
        // Within the second before learning would start, Clear returns to the preview for good.
        learn.performClick();
        Await(() -> label.getVisibility() == View.INVISIBLE);
        final long later = System.currentTimeMillis() + 1500;
        Await(() -> System.currentTimeMillis() >= later);
        assertEquals(0, (int) ReflectionHelpers.getField(mFragment, "mCurrentStatus"));
    }

    @Test
    public void levelMeterWaitsOutALostSurface() {
        TextureView view = mFragment.getView().findViewById(R.id.texture_view);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(mFragment.mMyGLRender);
    }

    @Test
    public void presetPictureIsDrawnUnderTheKeyingUntilCleared() throws Exception {
        Uri picture = Uri.parse("android.resource://" + mFragment.getContext().getPackageName() + "/" + R.raw.blue_sky);
        mFragment.mMyGLRender.LoadBackgroundImage(mFragment.getContext(), picture);
        Await(() -> ReflectionHelpers.<Boolean>getField(mFragment.mMyGLRender, "mImageLoaded"));
        mFragment.mMyGLRender.StopBackgroundMovie();
        assertFalse(ReflectionHelpers.<Boolean>getField(mFragment.mMyGLRender, "mImageLoaded"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void sensitivitySliderIsSavedOnRelease() {
        SeekBar slider = mFragment.getView().findViewById(R.id.seekBar);
        // On a small phone held upright the slider still has room to be set.
        assertTrue(slider.getWidth() >= 120 * slider.getResources().getDisplayMetrics().density);
        assertEquals(10, slider.getProgress());
        slider.setProgress(25);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(25, PreferenceManager.getDefaultSharedPreferences(mFragment.getContext()).getInt("AdjSensVal", -1));
    }

    @Test
    public void freeRecordingStopsAt30sAndLeavesTheFileWithItsToast() throws Exception {
        Fragment_CameraPreview.gPurchased = false;
        ToggleButton rec = mFragment.getView().findViewById(R.id.rec_button);
        rec.performClick();
        assertTrue(mFragment.mMyGLRender.IsRecording());
        Thread.sleep(500);   // the encoders and the microphone feed the muxer in real time
        assertEquals(1234, mFragment.mMyGLRender.GetMaxAmplitude());
        // The meter shows that peak as -28.5 dB: (3 * 12 + 3) * 2 + 2 = 80 steps.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        LevelMeterView meter = mFragment.getView().findViewById(R.id.levelmeter_view);
        assertEquals(80, ((int[]) ReflectionHelpers.getField(meter, "mLevels"))[0]);
        // A new size of the view (a turn of the phone) keeps the recording going.
        TextureView view = mFragment.getView().findViewById(R.id.texture_view);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), H, W);
        assertTrue(mFragment.mMyGLRender.IsRecording());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(mFragment.mMyGLRender.IsRecording());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(mFragment.mMyGLRender.IsRecording());
        assertFalse(rec.isChecked());
        assertTrue(ShadowToast.showedToast(mFragment.getString(R.string.free_recordingstopped_camerapreview)));

        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4") && files[0].length() > 0);
        assertTrue(ShadowToast.showedToast(files[0].getAbsolutePath()));
    }

    /**
     * A frame of the camera's size: grey Y, neutral U,V.
     */
    private static Image GreyFrame() {
        byte[] nv12 = new byte[W * H * 3 / 2];
        Arrays.fill(nv12, 0, W * H, (byte) 100);
        Arrays.fill(nv12, W * H, nv12.length, (byte) 128);
        return new Nv12Image(W, H, nv12);
    }

    private static int EffectStatus(ImageProcedure keying) {
        return ReflectionHelpers.getField(keying, "mCurrentEffectStatus");
    }

    /**
     * Lets the main looper run while real time passes, until done (at most 30 s).
     */
    private static void Await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
