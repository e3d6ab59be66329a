/*
 * Remote-control panel that drives another device over a Peer2PeerManager link. The user picks a
 * device through DeviceListActivity, and the returned address is turned into a BluetoothDevice and
 * connected. The manager reports back through mHandler with numbered messages for state changes,
 * received data, device name and toasts. Buttons send fixed command strings as bytes, and incoming
 * status lines enable or disable those buttons. The manager is created in onStart, started in
 * onResume when idle and stopped in onDestroy.
 */
package jp.co.solritec.vscamera.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.solritec.vscamera.DeviceListActivity;
import jp.co.solritec.vscamera.R;
import jp.co.solritec.vscamera.peer2peer.Peer2PeerManager;

public class Fragment_RemoteControl extends Fragment {
    private final String LOG_TAG = Fragment_RemoteControl.class.getSimpleName();

    // Intent request codes
    public static final int REQUEST_DEVICELIST_ACTIVITY = 1;
    /**
     * Each command constant is sent verbatim through getBytes, so changing its text, spelling
     * included, changes what goes over the link.
     */
    public static final String REMOTECOMMAND_LOCK3A = "3A Lock";

    public static final String REMOTECOMMAND_RECORDING = "Recording";

    public static final String REMOTECOMMAND_BACKLEARNING = "Back Learing";

    public static final String REMOTECOMMAND_INOUTEFFECT = "In Out Effect";

    public static final String REMOTECOMMAND_KEYINGSTOP = "KeyingStop";

    private Button mSelectDeviceButton;
    private Button mSetExposureButton;
    private Button mLearningButton;
    private Button mRecButton;
    private Button mInOutButton;
    private Button mStopKeyingButton;
    private TextView mDescriptionTextView;

    // TextView to show connection status
    private TextView mStatusView;

    // Name of the connected device
    private String mConnectedDeviceName = null;

    // Peer2PeerManager instance for communication
    private Peer2PeerManager mRemoteService = null;
    /**
     * Boxed flag set by the state-change handler and first set in onViewCreated; OnConnected reads
     * it to enable or disable the buttons.
     */
    private Boolean mConnected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_remotecontrol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must hold a value before any handler message reaches OnConnected, which unboxes it.
        mConnected = false;
        // Register Buttons
        mSelectDeviceButton = view.findViewById(R.id.selectdevice_button);
        mSelectDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_DEVICELIST_ACTIVITY);

                // Clears the previous hint; later state changes and received lines fill it again.
                mDescriptionTextView.setText("");
            }
        });

        // Register Set Exposure.
        mSetExposureButton = view.findViewById(R.id.exposure_button);
        // The exposure, learning, in/out and stop buttons start disabled and are enabled by
        // OnConnected or by status lines in OnReceived.
        mSetExposureButton.setEnabled(false);
        mSetExposureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // write goes through mRemoteService, which onStart creates, so these handlers
                // depend on the fragment having started.
                mRemoteService.write(REMOTECOMMAND_LOCK3A.getBytes());
            }
        });

        // Register Auto Background Learning.
        mLearningButton = view.findViewById(R.id.learn_button);
        mLearningButton.setEnabled(false);
        mLearningButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRemoteService.write(REMOTECOMMAND_BACKLEARNING.getBytes());
            }
        });

        mRecButton = view.findViewById(R.id.rec_button);
        mRecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteService.write(REMOTECOMMAND_RECORDING.getBytes());
            }
        });

        mInOutButton = view.findViewById(R.id.inout_button);
        mInOutButton.setEnabled(false);
        mInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteService.write(REMOTECOMMAND_INOUTEFFECT.getBytes());
            }
        });

        mStopKeyingButton = view.findViewById(R.id.stopcomposit_button);
        mStopKeyingButton.setEnabled(false);
        mStopKeyingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRemoteService.write(REMOTECOMMAND_KEYINGSTOP.getBytes());
            }
        });


        // Register Description TextView
        mDescriptionTextView = view.findViewById(R.id.description_textView);
        mDescriptionTextView.setText(R.string.descselectdevice_remote);

        mStatusView = view.findViewById(R.id.statustextview);
    }

    private void OnConnected() {
        if(mConnected) {
            mSetExposureButton.setEnabled(true);
            mLearningButton.setEnabled(true);
            mRecButton.setEnabled(true);
        } else {
            mSetExposureButton.setEnabled(false);
            mLearningButton.setEnabled(false);
            mInOutButton.setEnabled(false);
            mStopKeyingButton.setEnabled(false);
            mRecButton.setEnabled(false);
        }
    }


    private void OnReceived(String read) {

        // Control by status. An empty line or a one-character piece of a split read carries
        // neither a status nor a message.
        if(read.length() < 2) { return; }
        String header = read.substring(0, 2);

        if(header.equals("@0")) {
            mSetExposureButton.setEnabled(true);
            mLearningButton.setEnabled(false);
            mRecButton.setEnabled(true);
            mInOutButton.setEnabled(false);
            mStopKeyingButton.setEnabled(false);
        } else if(header.equals("@1")) {
            mSetExposureButton.setEnabled(true);
            mLearningButton.setEnabled(true);
            mRecButton.setEnabled(true);
            mInOutButton.setEnabled(false);
            mStopKeyingButton.setEnabled(false);
        } else if(header.equals("@2")) {
            mSetExposureButton.setEnabled(true);
            mLearningButton.setEnabled(true);
            mRecButton.setEnabled(true);
            mInOutButton.setEnabled(true);
            mStopKeyingButton.setEnabled(true);
        } else if(header.equals("@V")) {
            String versionName = "@V" + getVersionName(getContext());
            // The whole line is compared, so it must equal "@V" plus this app's versionName
            // exactly; a match leaves the description unchanged.
            if(!versionName.equals(read)) {
                mDescriptionTextView.setText(getString(R.string.versionmismatch_remote)); // Version mismatch.
            }
        }  else  {
            mDescriptionTextView.setText(read);
        }
    }

    /// BT service handler
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final FragmentActivity activity = getActivity();
            // Messages that arrive after the fragment is detached are consumed and ignored,
            // because getString and Toast need an activity.
            if (activity == null) {
                return true;
            }

            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case 3: // connected
                            mStatusView.setText(getString(R.string.title_connected_to, mConnectedDeviceName));
                            mConnected = true;
                            break;
                        case 2: // connecting
                            mStatusView.setText(getString(R.string.title_connecting));
                            break;
                        // States 1 and 0 are both treated as disconnected and bring back the
                        // device-selection hint.
                        case 1:
                        case 0: // not connected
                            mStatusView.setText(getString(R.string.title_not_connected));
                            mDescriptionTextView.setText(R.string.descselectdevice_remote);
                            mConnected = false;
                            break;
                    }
                    // Runs after every state message, including connecting, so the buttons always
                    // follow mConnected.
                    OnConnected();
                    break;
                case 2: // data read
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    // One read may carry several status lines, and each is handled in order, so
                    // the last status wins. Example: "@1" and "@2" in one read apply @1 and then
                    // @2, leaving all five buttons enabled.
                    String [] separateMessage = readMessage.split("\n");
                    for (int i=0; i<separateMessage.length; i++) {
                        OnReceived(separateMessage[i]);
                    }
                    break;
                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(activity, getString(R.string.title_connected_to, mConnectedDeviceName),
                            Toast.LENGTH_LONG).show();
                    break;
                case 5: // toast
                    Toast.makeText(activity, msg.getData().getString("toast"), Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
            return true;
        }
    });

    @Override
    public void onStart() {
        super.onStart();
        // Created only once and kept across stop and start, so the same manager and handler serve
        // the fragment's lifetime.
        if (mRemoteService == null) mRemoteService = new Peer2PeerManager(getActivity(), mHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth services
        if (mRemoteService != null) mRemoteService.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRemoteService != null) {
            // Only if the state is none, do we know that we haven't started already
            if (mRemoteService.getState() == 0) {
                // Start the Bluetooth services
                mRemoteService.start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DEVICELIST_ACTIVITY:
                // When a device has been selected from the list
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice(data);
                }
                break;
        }
    }

    /**
     * Reads the address returned by DeviceListActivity and asks the manager to connect. Nothing
     * happens when there is no Bluetooth adapter or the address is empty; an address that
     * getRemoteDevice rejects as malformed is dropped without notice.
     */
    private void connectDevice(Intent data) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return;

        // Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        if (address.length() > 0) {
            try {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mRemoteService.connect(device);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public String getVersionName(Context context){

        PackageManager pm = context.getPackageManager();
        String VersionName ="";

        // get version name
        try {
            VersionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return VersionName;
    }
}
