/*
 * Sets up Robolectric's phone for the camera screen, as the tests need it: a camera of a given
 * facing, and a microphone that hears a steady level and paces itself like a real one (the
 * stand-in's default answers at once, so the renderer's microphone loop would spin).
 */
package jp.co.solritec.vscamera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class PhoneSetup {

    public static void AddCamera(String id, int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    public static void Microphone(final short level) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                }
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }
}
