/*
 * Settings screen for camera facing, recording frame rate, blend mode and background media. On
 * creation it copies static fields held by GLRender and VS_Camera into radio groups. Each user
 * change writes the field back and saves it to the default SharedPreferences. Background media
 * comes either from the system document picker or from PresetSelectActivity; after either returns,
 * a thumbnail is decoded, shrunk and shown, and that decode also decides whether the media counts
 * as video. A reset button restores defaults and refreshes the controls, and the change listener
 * then saves them again.
 */
package jp.co.solritec.vscamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;

public class SetupActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private final String LOG_TAG = SetupActivity.class.getSimpleName();

    /**
     * Set by getSelectedBGMediaThumbnail: true when the image decode failed and a frame was taken
     * from the media as video. onActivityResult reads it right after that call to pick the
     * background mode, so it only has meaning after a thumbnail load.
     */
    private boolean mIsVideo;

    /**
     * Request codes that let onActivityResult tell the document picker's result from the preset
     * screen's result.
     */
    private final static int REQUEST_FILESELECT_ACTIVITY = 1;
    private final static int REQUEST_PRESETSELECT_ACTIVITY = 2;


    private RadioGroup mCameraRadioGroup;
    private RadioGroup mFPSRadioGroup;
    private RadioGroup mBlendModeRadioGroup;
    private ImageView mSelectedBGMediaImageView;

    private Button mFileSelectButton;
    private Button mPresetSelectButton;
    private Button mClearSettingButton;

    private TextView mVersionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        final View rootView = getWindow().getDecorView();

        mCameraRadioGroup = rootView.findViewById(R.id.camera_radioGroup);
        // Each group is checked before its listener is attached, so showing the stored values does
        // not fire onCheckedChanged and rewrite preferences.
        mCameraRadioGroup.check(VS_Camera.gFrontCamera ? R.id.front_radioButton : R.id.back_radioButton);
        mCameraRadioGroup.setOnCheckedChangeListener(this);

        mFPSRadioGroup = rootView.findViewById(R.id.fps_radioGroup);
        UpdateFPS_UI();
        mFPSRadioGroup.setOnCheckedChangeListener(this);

        mBlendModeRadioGroup = rootView.findViewById(R.id.blendmode_radioGroup);
        UpdateBlend_UI();
        mBlendModeRadioGroup.setOnCheckedChangeListener(this);

        mFileSelectButton = rootView.findViewById(R.id.fileselect_button);
        mFileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_OPEN_DOCUMENT returns a content URI whose access can be made persistent;
                // setType together with EXTRA_MIME_TYPES lets the picker offer both images and
                // videos.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                String[] mimeTypes = { "image/*", "video/*" };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(intent, REQUEST_FILESELECT_ACTIVITY);
            }
        });

        mPresetSelectButton = rootView.findViewById(R.id.presetselect_button);
        mPresetSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), PresetSelectActivity.class);
                startActivityForResult(intent, REQUEST_PRESETSELECT_ACTIVITY);
            }
        });

        mSelectedBGMediaImageView = rootView.findViewById(R.id.bg_imageView);
        // Shows the thumbnail for whatever URI GLRender currently holds; this call also sets
        // mIsVideo.
        mSelectedBGMediaImageView.setImageBitmap(getSelectedBGMediaThumbnail());

        mClearSettingButton = rootView.findViewById(R.id.clearsetting_button);
        mClearSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearUserSetting();
            }
        });

        mVersionTextView =  rootView.findViewById(R.id.version_textView);
        // getVersionName yields an empty string if the package lookup fails, so the label then
        // reads just "Version ".
        mVersionTextView.setText("Version "+getVersionName(this));


    }

    /**
     * Maps GLRender.gRecordFPS onto the FPS buttons; any value other than 20 or 24 shows the 30
     * button but leaves the field itself unchanged.
     */
    private void UpdateFPS_UI() {
        // FPS
        switch(GLRender.gRecordFPS) {
            case 20:
                mFPSRadioGroup.check(R.id.fps20_radioButton);
                break;
            case 24:
                mFPSRadioGroup.check(R.id.fps24_radioButton);
                break;
            case 30:
            default:
                mFPSRadioGroup.check(R.id.fps30_radioButton);
                break;
        }
    }

    /**
     * Maps gBlendMode 2, 1 and any other value to the green, blue and alpha buttons, without
     * altering the field.
     */
    private void UpdateBlend_UI() {
        // Blend
        switch(GLRender.gBlendMode) {
            case 2:
                mBlendModeRadioGroup.check(R.id.blendmode_green_radioButton);
                break;
            case 1:
                mBlendModeRadioGroup.check(R.id.blendmode_blue_radioButton);
                break;
            case 0:
            default:
                mBlendModeRadioGroup.check(R.id.blendmode_alpha_radioButton);
                break;
        }
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Update Flag
        if (group == mCameraRadioGroup) {
            VS_Camera.gFrontCamera = (checkedId == R.id.front_radioButton);

            editor.putBoolean("FrontCamera", VS_Camera.gFrontCamera);
        }

        if (group == mFPSRadioGroup) {
            switch (checkedId) {
                case R.id.fps20_radioButton:
                    GLRender.gRecordFPS = 20;
                    break;
                case R.id.fps24_radioButton:
                    GLRender.gRecordFPS = 24;
                    break;
                case R.id.fps30_radioButton:
                default:
                    GLRender.gRecordFPS = 30;
                    break;
            }

            editor.putInt("RecordFPS", GLRender.gRecordFPS);
        }

        if (group == mBlendModeRadioGroup) {
            switch (checkedId) {
                case R.id.blendmode_blue_radioButton:
                    GLRender.gBlendMode = 1;
                    break;
                case R.id.blendmode_green_radioButton:
                    GLRender.gBlendMode = 2;
                    break;
                case R.id.blendmode_alpha_radioButton:
                default:
                    GLRender.gBlendMode = 0;
                    break;
            }

            editor.putInt("BlendList", GLRender.gBlendMode);
        }

        // apply writes asynchronously; the static fields already hold the new values, so in-memory
        // readers see them at once.
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled picks are ignored; resultData is only read on RESULT_OK.
        if (requestCode == REQUEST_FILESELECT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();

            /// !!! Request read/write permission for URI !!!!!!!!!!!!!!!
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, takeFlags);


            GLRender.gBackgroundMediaUri = uri.toString();
            // Must run before the mode assignment below, because loading the thumbnail is what
            // sets mIsVideo.
            mSelectedBGMediaImageView.setImageBitmap(getSelectedBGMediaThumbnail());

            // Video maps to background mode 0 and a still image to 1; ClearUserSetting uses 2 for
            // its packaged default.
            GLRender.gBackgroundMode = mIsVideo ? 0 : 1;

            StoreBGMediaInformation(); // Store Prefference
        }

        // The background fields are not touched here; the thumbnail and saved values are refreshed
        // from whatever GLRender holds once the preset screen returns.
        if (requestCode == REQUEST_PRESETSELECT_ACTIVITY && resultCode == Activity.RESULT_OK) {
            mSelectedBGMediaImageView.setImageBitmap(getSelectedBGMediaThumbnail());
            StoreBGMediaInformation();
        }
    }

    /**
     * Saves the current background mode and URI under BGMode and BGMediaUri in a single edit.
     */
    private void StoreBGMediaInformation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("BGMode", GLRender.gBackgroundMode);
        editor.putString("BGMediaUri", GLRender.gBackgroundMediaUri);

        editor.apply();
    }

    /**
     * Restores the camera, fps and blend defaults in memory, clears the FirstTCStatus flag with a
     * synchronous commit, then refreshes the controls. The listeners are attached by now, so every
     * radio check that changes the selection runs onCheckedChanged, which writes that default back
     * to preferences. The background fields are reset in memory only, and the thumbnail is redrawn
     * from them.
     */
    private void ClearUserSetting() {

        // Initialize all setting.
        VS_Camera.gFrontCamera = true;
        GLRender.gRecordFPS = 30;
        GLRender.gBlendMode = 0;

        // Reset Preference
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("FirstTCStatus", false); // reset firstTC.
        editor.commit();

        // Update UI
        mCameraRadioGroup.check(VS_Camera.gFrontCamera ? R.id.front_radioButton : R.id.back_radioButton);
        UpdateFPS_UI();
        UpdateBlend_UI();
        GLRender.gBackgroundMode = 2;
        // An android.resource URI inside this package; the thumbnail loader opens it through the
        // content resolver like any other URI.
        GLRender.gBackgroundMediaUri = "android.resource://"+getPackageName()+"/"+R.raw.checkered_flag;
        mSelectedBGMediaImageView.setImageBitmap(getSelectedBGMediaThumbnail());

        Toast.makeText(this, getString(R.string.resetedusersetting_setup), Toast.LENGTH_SHORT).show();

    }

    /**
     * Decodes an image from a URI in two passes: the first reads only its size, and the second
     * decodes the pixels, subsampled when both sides exceed 2048. inSampleSize becomes the largest
     * power of two not above the floor of the smaller of width/1024 and height/1024. Example: 5000
     * x 4500 gives ratios 4.88 and 4.39, so scale_ref is 4; the loop sets 2 then 4, and the image
     * decodes at 1250 x 1125. Returns null when the data is not a decodable image or an
     * IOException occurs.
     */
    private Bitmap getLoaderBitmapSafety(Uri uri) {
        Bitmap bitmap = null;
        try {
            Context context = getApplicationContext();

            InputStream bis = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode allocates no pixels and only fills outWidth and
            // outHeight; it consumes the stream, hence the reopen below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            bis.close();

            bis = context.getContentResolver().openInputStream(uri);
            float width = options.outWidth;
            int width_limit = 1024;
            float width_scale = width / width_limit;
            float height = options.outHeight;
            float height_limit = 1024;
            float height_scale = height / height_limit;

            // Both sides must be more than twice the limit; a 4000 x 1500 image, for example, is
            // decoded at full size.
            if(width_scale > 2 && height_scale > 2) {
                BitmapFactory.Options scaleOption = new BitmapFactory.Options();
                int old_size = 1;
                int next_size = 2;
                int scale_ref;
                // Either branch picks the smaller ratio, so after sampling both sides stay at or
                // above 1024.
                if(width_scale > height_scale) {
                    scale_ref = (int)Math.floor(height_scale);
                } else {
                    scale_ref = (int)Math.floor(width_scale);
                }
                // Doubling loop: inSampleSize trails next_size and ends at the last power of two
                // that did not exceed scale_ref; scale_ref is at least 2 here, so the loop sets it
                // at least once.
                while(next_size <= scale_ref) {
                    old_size = next_size;
                    next_size = next_size * 2;
                    scaleOption.inSampleSize = old_size;
                }

                bitmap = BitmapFactory.decodeStream(bis, null, scaleOption);
                Log.v("image", "Sample Size: 1/" + scaleOption.inSampleSize);

            } else {
                bitmap = BitmapFactory.decodeStream(bis);
            }
            bis.close();

        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Builds the preview for GLRender.gBackgroundMediaUri. It tries an image decode first and,
     * only if that yields null, grabs a frame with MediaMetadataRetriever and marks mIsVideo. Any
     * exception leaves the bitmap null, and null is then returned to the ImageView. A result wider
     * or taller than 1024 is scaled so its longer side is 1024.
     */
    private Bitmap getSelectedBGMediaThumbnail() {
        Context context = getApplicationContext();
        Uri uri = Uri.parse(GLRender.gBackgroundMediaUri);

        Bitmap bitmap = null;

        // Reset on every call so that a previous video result does not carry over.
        mIsVideo = false;

        try {
            bitmap = getLoaderBitmapSafety(uri);

            if(bitmap == null) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                // Takes a frame at 10 microseconds, moved back to the preceding sync frame.
                bitmap = mediaMetadataRetriever.getFrameAtTime(10, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                mIsVideo = true;
                mediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            // catch return value is null.
        }

        if(bitmap == null) {
            return null;
        }

        // Resize to 1024 pixel x 1024 pixel.
        int Width = bitmap.getWidth();
        int Height = bitmap.getHeight();

        // Example: 1250 x 1125 gives a ratio of 1024/1250 = 0.8192 and a 1024 x 922 result; the
        // source bitmap is recycled because only the scaled copy is returned.
        int maximum = Math.max(Width, Height);
        if (maximum > 1024) {
            float ratio = 1024.0f / maximum;
            int newWidth = Math.round(ratio * Width);
            int newHeight = Math.round(ratio * Height);
            Bitmap result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            bitmap.recycle();
            bitmap = result;
        }

        return bitmap;
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup throws.
     */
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
