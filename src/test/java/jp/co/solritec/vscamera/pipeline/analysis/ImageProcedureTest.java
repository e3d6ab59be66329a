/*
 * Keying as GLRender drives it: ImageProcedure on its own thread, fed NV12 camera images, learns a
 * plain grey scene and keys a frame with a brighter object on it (alpha, blue back, green back),
 * through the real native key core and OpenCV. Then the rules it rests on: what counts as
 * background (nothing learned, the sensitivity margin), the ROI of a wipe, and the in/out states.
 */
package jp.co.solritec.vscamera.pipeline.analysis;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.solritec.vscamera.Nv12Image;
import jp.co.solritec.vscamera.pipeline.GLRender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageProcedureTest {
    private static final int W = 64, H = 48;
    private ImageProcedure mProc;

    @Before
    public void setUp() throws Exception {
        Class.forName("jp.co.solritec.vscamera.MainActivity");
        assertTrue(OpenCVLoader.initDebug());
        // The settings as the camera screen loads them by default (other tests change them).
        GLRender.gBlendMode = 0;
        GLRender.gRecordFPS = 30;
        GLRender.gInOutEffectEnable = false;
        GLRender.gInEffect_Type = GLRender.gOutEffect_Type = 0;
    }

    @After
    public void tearDown() {
        mProc.release();
    }

    @Test
    public void keysObjectOverLearnedBackgroundInAllBlendModes() throws Exception {
        learnedProc();
        Bitmap alpha = key(frame(200));
        assertEquals(0, Color.alpha(alpha.getPixel(8, 24)));
        int object = alpha.getPixel(32, 24);
        assertEquals(255, Color.alpha(object));
        GLRender.gBlendMode = 1;
        Bitmap blue = key(frame(200));
        assertEquals(object, blue.getPixel(32, 24));
        int back = blue.getPixel(8, 24);
        assertTrue(Integer.toHexString(back), Color.blue(back) > 240 && Color.red(back) < 16 && Color.green(back) < 16);
        GLRender.gBlendMode = 2;
        Bitmap green = key(frame(200));
        assertEquals(object, green.getPixel(32, 24));
        back = green.getPixel(8, 24);
        assertTrue(Integer.toHexString(back), Color.green(back) > 240 && Color.red(back) < 16 && Color.blue(back) < 16);
    }

    @Test
    public void backgroundIsWhatWasLearnedWidenedBySensitivity() throws Exception {
        startProc();
        // Nothing learned: the whole frame is foreground at CXKeyCore.init's alpha (-1 = 255).
        assertEquals(255, Color.alpha(key(frame(200)).getPixel(8, 24)));
        learn();
        mProc.SetMinMaxY_call(0);
        assertEquals(255, Color.alpha(key(frame(68)).getPixel(32, 24)));
        mProc.SetMinMaxY_call(10);
        assertEquals(0, Color.alpha(key(frame(68)).getPixel(32, 24)));
    }

    @Test
    public void wipeInShowsObjectOnlyInsideGrowingRoi() throws Exception {
        GLRender.gInOutEffectEnable = true;
        GLRender.gInEffect_Type = 1;   // landscape: the ROI grows down from the top edge
        GLRender.gInEffect_Frame = 4;  // end y steps 0, 0.25, 0.5, then the whole frame
        learnedProc();
        assertEquals(0, Color.alpha(key(frame(200)).getPixel(32, 14)));
        key(frame(200));
        Bitmap half = key(frame(200));
        assertEquals(255, Color.alpha(half.getPixel(32, 14)));
        assertEquals(0, Color.alpha(half.getPixel(32, 34)));
        assertEquals(255, Color.alpha(key(frame(200)).getPixel(32, 34)));
    }

    @Test
    public void triggerAndClearWalkTheInOutStates() throws Exception {
        GLRender.gInOutEffectEnable = true;
        GLRender.gInEffect_Frame = GLRender.gOutEffect_Frame = 4;  // fades, steps of 1/4
        learnedProc();
        // IN (a trigger is ignored), BODY, Clear restarts IN, BODY, trigger: OUT, STANDBY,
        // trigger: IN again.
        int[] want = {0, 63, 127, 255, 0, 63, 127, 255, 255, 191, 127, 0, 0, 63};
        for (int i = 0; i < want.length; i++) {
            assertEquals("frame " + i, want[i], Color.alpha(key(frame(200)).getPixel(32, 24)));
            if (i == 0 || i == 7 || i == 11) mProc.TriggerEffectStatus();
            if (i == 3) mProc.ClearEffectStatus();
        }
    }

    private void startProc() {
        mProc = new ImageProcedure(W, H);
        mProc.CalcEffectParameters();
        new Thread(mProc).start();
    }

    private void learnedProc() throws Exception {
        startProc();
        learn();
    }

    // Feeds exactly the frames asked for, so no plain frame is left over to be keyed.
    private void learn() throws Exception {
        mProc.SetRequestToLearn();
        for (int n = GLRender.gRecordFPS * 2; n > 0; ) {
            if (offer(frame(60))) n--;
            else Thread.sleep(1);
        }
        while (!mProc.IsFinishedLearning()) Thread.sleep(1);
    }

    private Bitmap key(byte[] frame) throws Exception {
        long done = mProc.getResultFrameCounter();
        while (!offer(frame)) Thread.sleep(1);
        for (int i = 0; i < 2000 && mProc.getResultFrameCounter() == done; i++) Thread.sleep(1);
        assertTrue("frame keyed", mProc.getResultFrameCounter() > done);
        return mProc.getResultBitmap();
    }

    // True when ImageProcedure took the image (it drops one while the last is unprocessed).
    private boolean offer(byte[] frame) {
        Nv12Image image = new Nv12Image(W, H, frame);
        mProc.AssignNewImages(1, image);
        return !image.getPlanes()[0].getBuffer().hasRemaining();
    }

    // A grey scene (Y 60, U = V = 128) with a 24x40 object of brightness objectY at x 20..43, y 4..43.
    private static byte[] frame(int objectY) {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) 60);
        Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int y = 4; y < 44; y++) Arrays.fill(f, y * W + 20, y * W + 44, (byte) objectY);
        return f;
    }
}
