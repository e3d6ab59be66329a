/*
 * Remote control over Robolectric's Bluetooth stand-ins: a remote panel and a camera screen
 * (two MenuActivity copies) joined through stand-in RFCOMM sockets, the test carrying the bytes
 * between the two sockets as the radio would; then the link's failed and lost paths, and the
 * device list with nothing paired.
 */
package jp.co.solritec.vscamera.peer2peer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.view.TextureView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.solritec.vscamera.DeviceListActivity;
import jp.co.solritec.vscamera.MenuActivity;
import jp.co.solritec.vscamera.PhoneSetup;
import jp.co.solritec.vscamera.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private static final String CAMERA_ADDRESS = "00:11:22:33:44:55";

    private final Application mApp = RuntimeEnvironment.getApplication();
    // The two ends of the link, once both exist; Await carries bytes between them.
    private BluetoothSocket mPanelSocket;
    private BluetoothSocket mCameraSocket;

    @Test
    public void panelDrivesCameraAndFollowsItsStatus() throws Exception {
        // The camera phone: JNI library, permissions, a camera and a microphone, its surface.
        Class.forName("jp.co.solritec.vscamera.MainActivity");
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PhoneSetup.AddCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
        PhoneSetup.Microphone((short) 0);
        MenuActivity camera = Open(R.id.camera_button);
        TextureView textureView = camera.findViewById(R.id.texture_view);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);

        // The panel picks the paired camera phone from the device list and connects.
        BluetoothDevice cameraPhone = Device(CAMERA_ADDRESS, "Camera phone");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(cameraPhone));
        MenuActivity panel = Open(R.id.remote_button);
        panel.findViewById(R.id.selectdevice_button).performClick();
        Intent pick = shadowOf(panel).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals("Camera phone\n" + CAMERA_ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertTrue(list.isFinishing());
        shadowOf(panel).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TextView status = panel.findViewById(R.id.statustextview);
        TextView description = panel.findViewById(R.id.description_textView);
        Await(() -> Text(status).equals(mApp.getString(R.string.title_connected_to, "Camera phone")));
        // The stand-in hands every device one shared client socket: the panel's end.
        mPanelSocket = cameraPhone.createRfcommSocketToServiceRecord(UUID.randomUUID());

        // The panel phone reaches the camera's listening socket; the camera answers with its
        // version (the same, so no mismatch is shown) and "@0".
        mCameraSocket = shadowOf(ServerSocket(camera)).deviceConnected(Device("66:77:88:99:AA:BB", "Panel phone"));
        Await(() -> Buttons(panel).equals("10001"));
        assertEquals("", Text(description));

        // "3A Lock" reaches the camera, which counts down, locks and answers "@1" (~7 s).
        panel.findViewById(R.id.exposure_button).performClick();
        Await(() -> Buttons(panel).equals("11001"));
        assertEquals(mApp.getString(R.string.startlearningnext_camerapreview), Text(description));
        TextView commandLabel = camera.findViewById(R.id.command_text);
        assertEquals(mApp.getString(R.string.waitinglearning_remote), Text(commandLabel));

        // "@2" (keying) enables every button.
        shadowOf(mPanelSocket).getInputStreamFeeder().write("@2\n".getBytes());
        Await(() -> Buttons(panel).equals("11111"));

        // "KeyingStop" reaches the camera, which clears the lock and answers "@0".
        panel.findViewById(R.id.stopcomposit_button).performClick();
        Await(() -> Buttons(panel).equals("10001")
                && Text(description).equals(mApp.getString(R.string.finishcompositing_remote)));
        assertEquals("", Text(commandLabel));

        // A camera of another version is shown as a mismatch.
        shadowOf(mPanelSocket).getInputStreamFeeder().write("@V0.1\n".getBytes());
        Await(() -> Text(description).equals(mApp.getString(R.string.versionmismatch_remote)));

        // A read that begins with a line break (an empty line) still applies the status after it.
        shadowOf(mPanelSocket).getInputStreamFeeder().write("\n@2\n".getBytes());
        Await(() -> Buttons(panel).equals("11111"));
        assertEquals(mApp.getString(R.string.versionmismatch_remote), Text(description));
    }

    @Test
    public void failedOrLostLinkToastsAndListensAgain() throws Exception {
        BluetoothDevice cameraPhone = Device(CAMERA_ADDRESS, "Camera phone");
        // The shared client socket is closed beforehand, so the panel's connect fails.
        cameraPhone.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        MenuActivity panel = Open(R.id.remote_button);
        panel.findViewById(R.id.selectdevice_button).performClick();
        Intent pick = shadowOf(panel).getNextStartedActivityForResult().intent;
        shadowOf(panel).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, CAMERA_ADDRESS));
        Await(() -> mApp.getString(R.string.unable_connect_p2p).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Manager(panel).getState());

        // Listening again: a peer reaching the socket is taken, and its leaving is reported.
        BluetoothSocket socket = shadowOf(ServerSocket(panel)).deviceConnected(cameraPhone);
        TextView status = panel.findViewById(R.id.statustextview);
        Await(() -> Text(status).equals(mApp.getString(R.string.title_connected_to, "Camera phone")));
        shadowOf(socket).getInputStreamFeeder().close();
        Await(() -> mApp.getString(R.string.connection_lost_p2p).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Manager(panel).getState());
        assertEquals(mApp.getString(R.string.title_not_connected), Text(status));
    }

    @Test
    public void deviceListWithNonePairedOffersNothing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals(list.getString(R.string.none_paired), devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        assertFalse(list.isFinishing());
    }

    /** A menu with one of its screens shown. */
    private static MenuActivity Open(int button) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static BluetoothDevice Device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static Peer2PeerManager Manager(MenuActivity menu) {
        return ReflectionHelpers.getField(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "mRemoteService");
    }

    /** The socket the screen's manager listens on (the app keeps it to itself). */
    private static BluetoothServerSocket ServerSocket(MenuActivity menu) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(Manager(menu), "mAcceptThread"), "mmServerSocket");
    }

    private static String Text(TextView view) {
        return view.getText().toString();
    }

    /** Enabled state of the panel's exposure, learn, in/out, stop and record buttons, as 1/0. */
    private static String Buttons(Activity panel) {
        String state = "";
        for (int id : new int[] {R.id.exposure_button, R.id.learn_button, R.id.inout_button,
                R.id.stopcomposit_button, R.id.rec_button}) {
            state += panel.findViewById(id).isEnabled() ? "1" : "0";
        }
        return state;
    }

    /**
     * Carries the bytes waiting at each end to the other and runs the main looper (20 ms of its
     * time per round) until done holds; at most 15 s.
     */
    private void Await(BooleanSupplier done) throws Exception {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            if (mCameraSocket != null) {
                Carry(shadowOf(mPanelSocket).getOutputStreamSink(), shadowOf(mCameraSocket).getInputStreamFeeder());
                Carry(shadowOf(mCameraSocket).getOutputStreamSink(), shadowOf(mPanelSocket).getInputStreamFeeder());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void Carry(PipedInputStream from, PipedOutputStream to) throws Exception {
        byte[] bytes = new byte[from.available()];
        if (bytes.length > 0) {
            from.read(bytes);
            to.write(bytes);
        }
        // Wakes the reading end at once (a pipe's reader otherwise polls once a second).
        to.flush();
    }
}
