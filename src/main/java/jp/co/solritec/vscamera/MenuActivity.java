/*
 * The hub that MainActivity opens: one button shows the camera screen, the other the remote-control
 * panel, each in this activity's container; Back returns to the menu. The activity handles rotation
 * itself (configChanges) and tells the camera screen about it.
 */
package jp.co.solritec.vscamera;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.co.solritec.vscamera.fragment.Fragment_CameraPreview;
import jp.co.solritec.vscamera.fragment.Fragment_RemoteControl;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFragment(new Fragment_CameraPreview());
            }
        });
        findViewById(R.id.remote_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFragment(new Fragment_RemoteControl());
            }
        });
    }

    private void ShowFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof Fragment_CameraPreview) {
            ((Fragment_CameraPreview) fragment).OnChanged_ScreenAngle();
        }
    }
}
