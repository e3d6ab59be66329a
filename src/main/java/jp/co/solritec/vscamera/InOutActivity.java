/*
 * Edits the in/out effect settings kept in static fields of GLRender, using one enable switch and
 * four spinners for effect type and frame count on each side. onCreate first loads the current
 * GLRender values into the widgets and then attaches the listeners. Each later user change writes
 * the new value both into GLRender and into the default SharedPreferences under a fixed key. Frame
 * spinners map position p to 10*p+10 frames, so a stored frame count round-trips only if it is a
 * multiple of 10 and at least 10.
 */
package jp.co.solritec.vscamera;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.solritec.vscamera.pipeline.GLRender;

public class InOutActivity extends AppCompatActivity {

    private Spinner mInTypeSpinner;
    private Spinner mInFrameSpinner;

    private Spinner mOutTypeSpinner;
    private Spinner mOutFrameSpinner;

    private Switch mUseInOutEffectSwitch;


    /**
     * One listener serves all four spinners and tells them apart by comparing parent with the
     * fields, so exactly one branch runs per selection.
     */
    private AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener () {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A spinner with no child views has no displayed item to recolor, and returning here
            // also skips the preference write.
            if (0 >= parent.getChildCount())
            {
                return;
            }

            ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);

            SharedPreferences    sharedPreferences;
            SharedPreferences.Editor editor;

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
            editor = sharedPreferences.edit();

            // Type spinners store the raw position as the effect type index, so spinner item order
            // must match the type numbering used by GLRender.
            if (parent == mInTypeSpinner)
            {
                GLRender.gInEffect_Type = position;
                editor.putInt("InEffectType", GLRender.gInEffect_Type);
            }
            if (parent == mOutTypeSpinner)
            {
                GLRender.gOutEffect_Type = position;
                editor.putInt("OutEffectType", GLRender.gOutEffect_Type);
            }
            if (parent == mInFrameSpinner)
            {
                // The position is turned into a frame count: position 0 gives 10 frames, position
                // 2 gives 30.
                GLRender.gInEffect_Frame = position * 10 + 10;
                editor.putInt("InEffectFrame", GLRender.gInEffect_Frame);
            }
            if (parent == mOutFrameSpinner)
            {
                GLRender.gOutEffect_Frame = position * 10 + 10;
                editor.putInt("OutEffectFrame", GLRender.gOutEffect_Frame);
            }

            // write preferenses
            editor.apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_out);

        final View decorView =
                getWindow().getDecorView();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mUseInOutEffectSwitch = decorView.findViewById(R.id.inout_use_switch);
        // The switch starts from the GLRender field, not from preferences, and is set before its
        // listener is attached so no callback fires during setup.
        mUseInOutEffectSwitch.setChecked(GLRender.gInOutEffectEnable);
        // This listener uses the spinner fields that are only assigned further down in onCreate;
        // it works because it runs only on later user toggles.
        mUseInOutEffectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In/Out Control View update
                if (isChecked) {
                    mInTypeSpinner.setVisibility(View.VISIBLE);
                    mInFrameSpinner.setVisibility(View.VISIBLE);
                    mOutTypeSpinner.setVisibility(View.VISIBLE);
                    mOutFrameSpinner.setVisibility(View.VISIBLE);
                }
                else {
                    // INVISIBLE hides the spinners but keeps their layout space, so the screen
                    // does not reflow when the switch is toggled.
                    mInTypeSpinner.setVisibility(View.INVISIBLE);
                    mInFrameSpinner.setVisibility(View.INVISIBLE);
                    mOutTypeSpinner.setVisibility(View.INVISIBLE);
                    mOutFrameSpinner.setVisibility(View.INVISIBLE);
                }

                GLRender.gInOutEffectEnable = isChecked;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("InOutEffectEnable", GLRender.gInOutEffectEnable);
                editor.apply();
            }
        });

        mInTypeSpinner = decorView.findViewById(R.id.inout_intype_spinner);
        // The stored type index is used directly as the spinner position.
        mInTypeSpinner.setSelection(GLRender.gInEffect_Type);
        mInTypeSpinner.setOnItemSelectedListener(mItemSelectedListener);

        mInFrameSpinner = decorView.findViewById(R.id.inout_inframe_spinner);
        // This inverts the position mapping: a stored frame count of 30 selects (30-10)/10 = 2.
        mInFrameSpinner.setSelection((GLRender.gInEffect_Frame - 10) / 10);
        mInFrameSpinner.setOnItemSelectedListener(mItemSelectedListener);

        mOutTypeSpinner = decorView.findViewById(R.id.inout_outtype_spinner);
        mOutTypeSpinner.setSelection(GLRender.gOutEffect_Type);
        mOutTypeSpinner.setOnItemSelectedListener(mItemSelectedListener);

        mOutFrameSpinner = decorView.findViewById(R.id.inout_outframe_spinner);
        mOutFrameSpinner.setSelection((GLRender.gOutEffect_Frame - 10) / 10);
        mOutFrameSpinner.setOnItemSelectedListener(mItemSelectedListener);

        // In/Out Control View update
        mInTypeSpinner.setVisibility (GLRender.gInOutEffectEnable ? View.VISIBLE : View.INVISIBLE);
        // Initial visibility follows gInOutEffectEnable, the same way the switch listener sets it
        // on each toggle.
        mInFrameSpinner.setVisibility(GLRender.gInOutEffectEnable ? View.VISIBLE : View.INVISIBLE);
        mOutTypeSpinner.setVisibility(GLRender.gInOutEffectEnable ? View.VISIBLE : View.INVISIBLE);
        mOutFrameSpinner.setVisibility(GLRender.gInOutEffectEnable ? View.VISIBLE : View.INVISIBLE);
    }
}
