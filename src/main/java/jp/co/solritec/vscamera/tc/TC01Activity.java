/*
 * Shows the terms of use. Agreeing stores FirstTCStatus, which makes MainActivity skip this screen
 * on later starts, and returns RESULT_OK so that MainActivity opens the menu.
 */
package jp.co.solritec.vscamera.tc;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.co.solritec.vscamera.R;

public class TC01Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc01);

        findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager.getDefaultSharedPreferences(TC01Activity.this).edit()
                        .putBoolean("FirstTCStatus", true)
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
