/*
 * Serves as the entry screen. It loads the native library, initializes OpenCV, picks the camera
 * resolution from the CPU ABI, obtains runtime permissions and then, after a fixed splash delay,
 * opens either TC01Activity or MenuActivity. Control runs onCreate → CheckArchitecture →
 * checkMultiPermissions (or ConfirmedPermission directly on older APIs) →
 * onRequestPermissionsResult → ConfirmedPermission → delayed launch. When a launched activity
 * returns, onActivityResult re-enters this chain, so the splash keeps relaunching its children.
 * mShownTC makes sure TC01Activity is opened at most once per instance of this activity.
 */
package jp.co.solritec.vscamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.solritec.vscamera.dialog.ErrorDialog;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;
import jp.co.solritec.vscamera.tc.TC01Activity;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * For SUCCESS this callback does nothing; any other status is passed to BaseLoaderCallback's
     * default handling.
     */
    private BaseLoaderCallback   mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    // nothing to do on success
                }
                break;
                default:
                {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    /**
     * Delay, in milliseconds, between granting permissions and leaving the splash.
     */
    private static final int SPLASH_TIME = 2500; //msec

    private static final int REQUEST_TC_ACTIVITY = 1;
    private static final int REQUEST_MENU_ACTIVITY = 2;

    private static final int REQUEST_MULTI_PERMISSIONS = 101;

    /**
     * Static so other classes can read it; the code here only ever sets it to true, inside
     * ConfirmedPermission.
     */
    public static boolean gAllowedPermission = false;

    /**
     * Once set, every later launch goes to MenuActivity, even if the FirstTCStatus preference is
     * still false.
     */
    private boolean mShownTC = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mShownTC = false;

        hideSystemUI();

        // If initDebug succeeds, OpenCV is already loaded in-process, so the callback is called
        // directly with SUCCESS; otherwise asynchronous loading of version "3.4.3" is tried.
        if (OpenCVLoader.initDebug()) {
            Log.i("OpenCVLoader", "Ok");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        else {

            boolean   ret;

            ret = OpenCVLoader.initAsync("3.4.3", this, mLoaderCallback);
            if (!ret) {
                ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.couldntload_opencv));
                dialog.show(getSupportFragmentManager(), "Dialog");

                // Returning here skips the architecture check and the permission flow, so the app
                // stays on the splash with the error dialog and no menu is opened.
                return;
            }
        }

        //check cpu architecture
        CheckArchitecture();

        // Runtime permission requests exist from API 23 (M); below that, permissions are granted
        // at install time, so the flow proceeds straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkMultiPermissions();
        else ConfirmedPermission();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode can be lost while focus is elsewhere, so it is applied again whenever the
        // window regains focus.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();

        // IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and then hide again on their
        // own, with no need to handle the listener below.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	|
                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            //  After system bars been hidden,
            // 	If user clicks display on screen bars are showing. It's depend on setting of look.
            //	But bars are automatically hidden up after showing.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                }
            });
    }

    private void checkMultiPermissions() {

        List<String>	permission_list = new ArrayList<>();

        String[] permissions = new String[] {android.Manifest.permission.CAMERA,
                                             android.Manifest.permission.RECORD_AUDIO,
                                             android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                             android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // Each index matches the same index in permissions, which the loop below relies on to pick
        // out the missing ones.
        int[] grantResults = new int[] {
                ContextCompat.checkSelfPermission(this, permissions[0]),
                ContextCompat.checkSelfPermission(this, permissions[1]),
                ContextCompat.checkSelfPermission(this, permissions[2]),
                ContextCompat.checkSelfPermission(this, permissions[3])
        };

        for(int i = 0; i<grantResults.length; ++i){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                permission_list.add(permissions[i]);
            }
        }

        // Only the missing permissions are requested, and the answer arrives in
        // onRequestPermissionsResult with REQUEST_MULTI_PERMISSIONS.
        if (!permission_list.isEmpty()) {
            // request the missing permissions
            ActivityCompat.requestPermissions(this, permission_list.toArray(new String[permission_list.size()]), REQUEST_MULTI_PERMISSIONS);
        }else {
            // no problem
            ConfirmedPermission();
        }
    }

    private void ConfirmedPermission() {
        gAllowedPermission = true;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A Handler created on the main thread posts to the main looper, so the activity launch
        // runs on the UI thread after SPLASH_TIME.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                //process for start menu
                boolean   skipTC;

                // A splash recreated (turned) or finished in the meantime launches nothing; a new
                // instance schedules its own launch.
                if (isFinishing() || isDestroyed()) return;

                // FirstTCStatus defaults to false, so TC01Activity is shown unless that preference
                // has been set or TC01Activity was already shown by this instance.
                skipTC = sharedPreferences.getBoolean("FirstTCStatus", false);
                if ( skipTC || mShownTC ) {
                    Intent intent = new Intent(getApplication(), MenuActivity.class);
                    startActivityForResult(intent, REQUEST_MENU_ACTIVITY);
                }
                else {
                    mShownTC = true;
                    Intent intent = new Intent(getApplication(), TC01Activity.class);
                    startActivityForResult(intent, REQUEST_TC_ACTIVITY);
                }
            }
        }, SPLASH_TIME);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_MULTI_PERMISSIONS) {

            boolean   result = true;

            // An empty grantResults array leaves result true, so ConfirmedPermission still runs.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //	if permission nothing exit.
                        ErrorDialog   dialog = ErrorDialog.newInstance(getString(R.string.request_permission));
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // commitAllowingStateLoss keeps the commit from throwing if the activity
                        // state has already been saved when this callback arrives.
                        transaction.add(dialog, null);
                        transaction.commitAllowingStateLoss();

                        result = false;
                        break;
                    }
                }
            }

            // After any denial the flow stops with the dialog shown, and nothing is launched.
            if (result) {
                ConfirmedPermission();
            }
        }

        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A RESULT_OK from TC01Activity opens the menu directly. Any other result, and any return
        // from MenuActivity, runs the permission check again, which schedules a new delayed launch
        // once everything is granted; because mShownTC is true by then, that launch goes to the
        // menu.
        switch (requestCode) {
            case REQUEST_TC_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(getApplication(), MenuActivity.class);
                    startActivityForResult(intent, REQUEST_MENU_ACTIVITY);
                } else {
                    checkMultiPermissions();
                }
                break;
            default:
                checkMultiPermissions();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void CheckArchitecture() {
        String	arch;

        // The list's string form looks like "[arm64-v8a, armeabi-v7a]", so contains matches
        // whenever any supported ABI name includes arm64.
        arch = Arrays.asList(Build.SUPPORTED_ABIS).toString();
        if( arch.contains("arm64")){
            Log.d("CheckArchitecture", "arm64: selected high resolution.");
            VS_Camera.gLowResolution = false;
        }else {
            VS_Camera.gLowResolution = true;
            Log.d("CheckArchitecture", "v7, others: selected low resolution.");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super for Back skips the default Back tracking, so Back
        // does not close this screen.
        if( KeyEvent.KEYCODE_BACK == keyCode ) return false;

        return super.onKeyDown(keyCode,event);
    }

}
