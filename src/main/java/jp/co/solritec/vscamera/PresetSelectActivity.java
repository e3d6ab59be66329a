/*
 * Lists the packaged backgrounds with their thumbnails. A pick sets GLRender's background to the
 * resource's android.resource URI, with mode 2 for the movie or 3 for the picture, and returns
 * RESULT_OK so that SetupActivity stores it.
 */
package jp.co.solritec.vscamera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.util.ImageArrayAdapter;
import jp.co.solritec.vscamera.view.PresetListItem;

public class PresetSelectActivity extends AppCompatActivity {

    /**
     * The presets, index for index: resource, label, and the background mode it is played in.
     */
    private static final int[] PRESET_IDS = {R.raw.checkered_flag, R.raw.blue_sky};
    private static final int[] PRESET_TEXTS = {R.string.checkered_flag_preset, R.string.blue_sky_preset};
    private static final int[] PRESET_MODES = {2, 3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_select);

        List<PresetListItem> items = new ArrayList<>();
        for (int i = 0; i < PRESET_IDS.length; i++) {
            items.add(new PresetListItem(PRESET_IDS[i], getString(PRESET_TEXTS[i])));
        }

        ListView listView = findViewById(R.id.preset_listView);
        listView.setAdapter(new ImageArrayAdapter(this, R.layout.item_preset, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GLRender.gBackgroundMediaUri = "android.resource://" + getPackageName() + "/" + PRESET_IDS[position];
                GLRender.gBackgroundMode = PRESET_MODES[position];
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
