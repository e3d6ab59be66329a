/*
 * The settings screens: Setup's choices, file pick, preset pick and reset, the preset list itself,
 * and the In/Out effect settings, each stored where the camera screen reads it.
 */
package jp.co.solritec.vscamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;

import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds the real activities with Robolectric and checks their results in the default
 * SharedPreferences, or in GLRender's static fields that the camera screen reads. Where a screen's
 * first state matters, a test sets those statics before building it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * This is the store the screens write to, so the asserts read it rather than the views.
     */
    private final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // pickedFileIsStoredAsPictureOrVideo turns invalid-data decoding off to make its bytes
        // fail as a picture. This turns it back on so that later tests decode any bytes again.
        ShadowBitmapFactory.setAllowInvalidImageData(true);
    }

    @Test
    public void presetPickIsListedWithThumbnailsAndStored() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.presetselect_button).performClick();
        // Peeking leaves the started intent in place, and that same intent is later passed to
        // receiveResult as the request Setup made.
        Intent intent = shadowOf(setup).peekNextStartedActivityForResult().intent;
        assertEquals(PresetSelectActivity.class.getName(), intent.getComponent().getClassName());

        PresetSelectActivity presets = Robolectric.buildActivity(PresetSelectActivity.class, intent).setup().get();
        ListView list = presets.findViewById(R.id.preset_listView);
        // Exactly two presets are listed, and getView must load a thumbnail into each row's
        // item_image.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.item_image)).getDrawable());
        }
        // Row 1 finishes the list with RESULT_OK. Setup then gets the result with null data, yet
        // the prefs must show mode 3 and the blue_sky resource URI.
        shadowOf(list).performItemClick(1);
        assertTrue(presets.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(presets).getResultCode());

        shadowOf(setup).receiveResult(intent, Activity.RESULT_OK, null);
        // Runs anything the result handling posted before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mPref.getInt("BGMode", -1));
        assertEquals("android.resource://jp.co.solritec.vscamera/" + R.raw.blue_sky, mPref.getString("BGMediaUri", null));

        // The movie preset is mode 2.
        presets = Robolectric.buildActivity(PresetSelectActivity.class).setup().get();
        // The list is built without Setup's intent, and row 0 alone must set GLRender's mode 2 and
        // checkered_flag URI.
        shadowOf((ListView) presets.findViewById(R.id.preset_listView)).performItemClick(0);
        assertEquals(2, GLRender.gBackgroundMode);
        assertEquals("android.resource://jp.co.solritec.vscamera/" + R.raw.checkered_flag, GLRender.gBackgroundMediaUri);
    }

    @Test
    public void pickedFileIsStoredAsPictureOrVideo() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The file button asks the system picker for a document, and only the URI in the returned
        // data is used.
        setup.findViewById(R.id.fileselect_button).performClick();
        Intent picker = shadowOf(setup).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        Uri picture = Uri.parse("content://docs/picture");
        // These three bytes decode as a bitmap while invalid data is allowed, so the file is kept
        // as a picture, mode 1, with its URI stored.
        shadowOf(setup.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mPref.getInt("BGMode", -1));
        assertEquals(picture.toString(), mPref.getString("BGMediaUri", null));

        // Bytes that are no picture are taken as a video, with its frame as the thumbnail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The same three bytes now fail to decode as a picture, so the file is handled as a video.
        // The retriever returns the frame registered for this URI at time 10, which gives mode 0
        // and a drawable in bg_imageView.
        Uri video = Uri.parse("content://docs/video");
        shadowOf(setup.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(setup, video, 10, frame);
        shadowOf(setup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mPref.getInt("BGMode", -1));
        assertNotNull(((ImageView) setup.findViewById(R.id.bg_imageView)).getDrawable());
    }

    @Test
    public void choicesAreStoredAndResetRestoresTheDefaults() {
        // Sets front camera, 30 fps and blend 0 before creation, so the later radio checks are
        // real changes from the shown state.
        VS_Camera.gFrontCamera = true;
        GLRender.gRecordFPS = 30;
        GLRender.gBlendMode = 0;
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals("Version 1.2.0(10)", ((TextView) setup.findViewById(R.id.version_textView)).getText().toString());
        ((RadioButton) setup.findViewById(R.id.back_radioButton)).setChecked(true);
        ((RadioButton) setup.findViewById(R.id.fps24_radioButton)).setChecked(true);
        ((RadioButton) setup.findViewById(R.id.blendmode_green_radioButton)).setChecked(true);
        // Each check is stored at once, with no looper idle: back makes FrontCamera false, 24 fps
        // stores 24, and green stores BlendList 2.
        assertFalse(mPref.getBoolean("FrontCamera", true));
        assertEquals(24, mPref.getInt("RecordFPS", -1));
        assertEquals(2, mPref.getInt("BlendList", -1));

        // FirstTCStatus is set to true to show that reset also clears the terms flag. The other
        // values return to front camera, 30 fps, blend 0 and the checkered_flag movie in mode 2.
        mPref.edit().putBoolean("FirstTCStatus", true).commit();
        setup.findViewById(R.id.clearsetting_button).performClick();
        assertFalse(mPref.getBoolean("FirstTCStatus", true));
        assertTrue(mPref.getBoolean("FrontCamera", false));
        assertEquals(30, mPref.getInt("RecordFPS", -1));
        assertEquals(0, mPref.getInt("BlendList", -1));
        assertEquals(2, GLRender.gBackgroundMode);
        assertEquals("android.resource://jp.co.solritec.vscamera/" + R.raw.checkered_flag, GLRender.gBackgroundMediaUri);
    }

    @Test
    public void inOutSettingsAreStoredUnderTheirKeys() {
        // With the effect off, the In type spinner starts INVISIBLE. Turning the switch on stores
        // the flag and shows the spinner.
        GLRender.gInOutEffectEnable = false;
        InOutActivity inOut = Robolectric.buildActivity(InOutActivity.class).setup().get();
        Spinner inType = inOut.findViewById(R.id.inout_intype_spinner);
        assertEquals(View.INVISIBLE, inType.getVisibility());
        ((Switch) inOut.findViewById(R.id.inout_use_switch)).setChecked(true);
        assertTrue(mPref.getBoolean("InOutEffectEnable", false));
        assertEquals(View.VISIBLE, inType.getVisibility());

        // Spinner selections reach their listeners through the looper, hence the idle. The In type
        // is stored as its position, 3, but out-frame position 4 is stored as 50 frames and copied
        // to gOutEffect_Frame.
        inType.setSelection(3);
        ((Spinner) inOut.findViewById(R.id.inout_outframe_spinner)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mPref.getInt("InEffectType", -1));
        assertEquals(50, mPref.getInt("OutEffectFrame", -1));
        assertEquals(50, GLRender.gOutEffect_Frame);
    }
}
