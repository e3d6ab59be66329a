/*
 * Shows the live camera preview and runs a timed state machine: lock exposure, learn the
 * background, then composite the keyed image over a chosen background image or movie. The
 * on-screen buttons and text commands from a peer-to-peer remote both go through StartA3Lock,
 * StartLearning and ClearLearning, and status text goes back to the remote through a lock-guarded
 * queue that worker threads drain. Each time the texture surface becomes available, the camera and
 * the GL renderer are torn down and rebuilt; pausing undoes recording, countdowns, exposure lock
 * and learning. Unless a static flag is set, recording stops after 30 seconds.
 */
package jp.co.solritec.vscamera.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.solritec.vscamera.InOutActivity;
import jp.co.solritec.vscamera.R;
import jp.co.solritec.vscamera.SetupActivity;
import jp.co.solritec.vscamera.peer2peer.Peer2PeerManager;
import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;
import jp.co.solritec.vscamera.util.CountdownTimer;
import jp.co.solritec.vscamera.view.LevelMeterView;

import org.opencv.android.OpenCVLoader;

public class Fragment_CameraPreview extends Fragment {
    private final String LOG_TAG = Fragment_CameraPreview.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on
     * REQUEST_INOUT_ACTIVITY.
     */
    private static final int REQUEST_SETUP_ACTIVITY = 1;
    private static final int REQUEST_INOUT_ACTIVITY = 2;

    private Button mSetupButton;
    private Button mInOutButton;
    private Button mLearnbutton;
    private ToggleButton mRecButton;
    private TextureView mTextureView;
    private TextView mCommandTextLabel;
    private TextView mRecordTimeLabel;
    private TextView mInOutStatusLabel;
    private TextView mPurchasedStatusLabel;
    private LevelMeterView mLevelMeterView;

    /**
     * Runs as a Runnable on mMyRenderThread. It is rebuilt in setReady and released and nulled on
     * pause and on surface destruction, so any reference to it may be replaced between callbacks.
     */
    GLRender mMyGLRender;
    Thread mMyRenderThread;
    private VS_Camera mMyCamera;

    private CountdownTimer mCountdownTimer;

    /**
     * Forward order is PREVIEWING, LOCKREQUEST, LOCKED, LEARNREQUEST, LEARNING, COMPOSITING;
     * ClearLearning and onPause_Custom return to PREVIEWING. The value 4 is not used.
     */
    private final int STATUS_PREVIEWING		= 0;
    private final int STATUS_LOCKREQUEST	= 1;
    private final int STATUS_LOCKED			= 2;
    private final int STATUS_LEARNREQUEST	= 3;
    private final int STATUS_LEARNING		= 5;
    private final int STATUS_COMPOSITING	= 6;
    private int mCurrentStatus;
    /**
     * True when a lock was started by the remote "3A Lock" command. Only in this mode is the
     * remote "Back Learing" command accepted, and the effect status is cleared once compositing
     * begins.
     */
    private boolean mTriggerMode;

    /**
     * Last display rotation applied to the camera transform; OnChanged_ScreenAngle compares
     * against it to skip needless reconfiguration.
     */
    private int mDefaultDisplayRotation;
    private int mRecordWidth;
    private int mRecordHeight;

    /**
     * Non-null only while recording (time label) or while resumed (level meter); the stop paths
     * null them after removing their callbacks.
     */
    private Handler mRecordTimeUpdateHandler;
    private Handler mMeterUpdateHandler;

    /**
     * When either flag is set, the 30 second recording limit no longer applies and the purchase
     * label is hidden. gActivated is recomputed from the attached audio devices on every resume.
     */
    public static boolean gPurchased	= false;    //購入済み
    public static boolean gActivated	= false;    //GO:MIXER接続時

    /**
     * Inflates without attaching (attachToRoot false), because the fragment manager adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_camerapreview, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every new view starts in the preview state, with no lock and no learning.
        mCurrentStatus = STATUS_PREVIEWING;

        // The queue and its lock exist before onStart creates the remote service, so
        // SendRemoteComment never sees them null.
        mRemoteSendTextList		= new ArrayList<String>();
        mRemoteSendTextListLock	= new ReentrantLock(false);

        // Loads mAdjSensVal before the seek bar below is initialised from it.
        LoadUserSetting();

        mCountdownTimer = new CountdownTimer();

        mTextureView		= view.findViewById(R.id.texture_view);
        mLevelMeterView		= view.findViewById(R.id.levelmeter_view);

        mSetupButton		= view.findViewById(R.id.setup_button);
        mSetupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity().getApplication(), SetupActivity.class);
                startActivityForResult(intent, REQUEST_SETUP_ACTIVITY);
            }
        });

        mLearnbutton		= view.findViewById(R.id.learning_button);
        mLearnbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Button presses clear trigger mode, so a lock started here goes on to learning by
                // itself, and a later remote "Back Learing" command is ignored.
                mTriggerMode = false;
                // In any state other than preview, the same button cancels and resets instead of
                // starting a lock.
                if (mCurrentStatus != STATUS_PREVIEWING) {
                    ClearLearning();
                } else {
                    StartA3Lock(true);
                }
            }
        });

        mInOutButton		= view.findViewById(R.id.effect_button);
        mInOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity().getApplication(), InOutActivity.class);
                startActivityForResult(intent, REQUEST_INOUT_ACTIVITY);
            }
        });

        mRecButton			= view.findViewById(R.id.rec_button);
        mRecButton.setOnClickListener(new View.OnClickListener()
                                      {
                                          public void onClick(View v)
                                          {
                                              if(mRecButton.isChecked()) {
                                                  StartRecord();
                                              } else {
                                                  StopRecord();
                                              }
                                          }
                                      }
        );
        mCommandTextLabel	= view.findViewById(R.id.command_text);
        mCommandTextLabel.setVisibility(View.INVISIBLE);
        mPurchasedStatusLabel = view.findViewById(R.id.purcahsed_textView);
        // Initial visibility only; the device check in onResume_Custom sets it again.
        mPurchasedStatusLabel.setVisibility((!gActivated && !gPurchased) ? View.VISIBLE: View.INVISIBLE);

        mInOutStatusLabel = view.findViewById(R.id.inout_textView);
        mInOutStatusLabel.setText(getString(R.string.inout_camerapreview));
        mInOutStatusLabel.setVisibility(GLRender.gInOutEffectEnable?View.VISIBLE : View.INVISIBLE);

        mRecordTimeLabel	= view.findViewById(R.id.recordtime_textView);
        mRecordTimeLabel.setVisibility(View.INVISIBLE);

        // Captured early so there is a rotation to compare against before the surface callbacks
        // refresh it.
        mDefaultDisplayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

       //ADJセンサのシークバー部分
        SeekBar simpleSeekBar=view.findViewById(R.id.seekBar);
        // Has no effect until a renderer exists; setReady applies mAdjSensVal again after building
        // one.
        SetAdjSens(mAdjSensVal);
        Log.d("adj_sens-----", "INIT is ...." + mAdjSensVal);
        // The slider range is 0 to 40. The listener is attached afterwards, so these initial calls
        // do not write back into mAdjSensVal.
        simpleSeekBar.setProgress(mAdjSensVal);
        simpleSeekBar.setMax(40);

        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("---------------","Stooooop!");
                // Preferences are written once, when the finger is released, rather than on every
                // progress step.
                SaveUserSettingAdjSensVal(mAdjSensVal);

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Each step is applied to the renderer at once; the field keeps the value for the
                // save on release and for renderer rebuilds.
                SetAdjSens(progress);
                Log.d("TEST","Prog = " + progress);
                mAdjSensVal = progress;

            }
        });

    /*----------------------各ボタンの設定(下の3つのボタン、フォントカラー、ボタンのデザイン、など）-------------------*/
        int textColor 			= Color.rgb(255,255,255);
        // The same drawable instance is set as the background of all three lower buttons.
        Drawable definedDrawable	= ResourcesCompat.getDrawable(getResources(), R.drawable.shape_rouned_corners_black, null);

        mSetupButton.setBackground(definedDrawable);
        mSetupButton.setTextColor(textColor);
        mInOutButton.setBackground(definedDrawable);
        mInOutButton.setTextColor(textColor);
        mLearnbutton.setBackground(definedDrawable);
        mLearnbutton.setTextColor(textColor);

        //録画ボタン
        definedDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.rec_toggle_btn, null);
        // The record toggle gets its own drawable, loaded separately from the one shared by the
        // other buttons.
        mRecButton.setBackground(definedDrawable);
        mRecButton.setTextColor(textColor);
    }

    /**
     * Only the in/out result needs handling here. Returning from either activity also resumes this
     * fragment, which reloads every preference.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_INOUT_ACTIVITY) {
            mInOutStatusLabel.setVisibility(GLRender.gInOutEffectEnable?View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Runs the device check and reloads settings before the surface rebuild, so a new camera and
     * renderer pick up values changed in the other activities.
     */
    private void onResume_Custom()
    {
        CheckConnectedGOMIXER();
        LoadUserSetting();

        if(mMyCamera != null) {
            mMyCamera.startBackgroundThread();
        }
        if(mTextureView != null) {
            // When the surface already exists, for example after returning from another activity,
            // the listener will not report it again, so the rebuild is started by hand.
            if(mTextureView.isAvailable()) {
                mTextureListener.onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(),mTextureView.getWidth(),mTextureView.getHeight());
            }
            mTextureView.setSurfaceTextureListener(mTextureListener);
        }
        // Polls the audio level every 100 ms until onPause_Custom removes the callback.
        mMeterUpdateHandler = new Handler();
        mMeterUpdateHandler.postDelayed(UpdateMeterTimer,100);
    }
    private void onPause_Custom()
    {
        // The meter is stopped first because each of its ticks reads the renderer, which is
        // released below.
        if(mMeterUpdateHandler != null) {
            mMeterUpdateHandler.removeCallbacks(UpdateMeterTimer);
            mMeterUpdateHandler = null;
        }
        // If no renderer was ever built, there is no recording, lock or learning to undo.
        if(mMyGLRender == null) { return; }

        // These steps reset the same state as ClearLearning, but inline; ClearLearning defers its
        // reset to a handler that would run only after the renderer is released.
        if(mMyGLRender.IsRecording()) { StopRecord(); }
        mCountdownTimer.StopForce();
        mMyCamera.SetAllUnlockMode();
        mMyGLRender.ClearLearn();
        mLearnbutton.setText(getString(R.string.learning_camerapreview));
        HideCommandTextLabel();
        mCurrentStatus = STATUS_PREVIEWING;


        // Closing the camera and stopping its thread, then detaching the listener, keeps a late
        // surface callback from rebuilding anything while paused.
        if(mMyCamera != null) {
            mMyCamera.closeCamera();
            mMyCamera.stopBackgroundThread();
        }
        if(mTextureView != null) {
            mTextureView.setSurfaceTextureListener(null);
        }
        if(mMyGLRender != null) {
            mMyGLRender.release();
            mMyGLRender = null;
        }
    }

    /**
     * The remote service is created only once per fragment instance and kept across stop and
     * start; its messages arrive in mRemoteControllerHandler.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mRemoteService == null) {
            mRemoteService = new Peer2PeerManager(getActivity(), mRemoteControllerHandler);
        }
    }

    /**
     * OpenCV is initialised before onResume_Custom can reach setReady, which builds the renderer.
     */
    @Override
    public void onResume() {
        super.onResume();

        // OpenCV Lib Initialized
        OpenCVLoader.initDebug();

        if(mRemoteService != null) {
            // Only if the state is none (0), do we know that we haven't started already
            if (mRemoteService.getState() == 0) {
                // Start the remote service
                mRemoteService.start();
            }
        }

        onResume_Custom();
   }

    /**
     * The remote is stopped first, then the local teardown runs, and the superclass call comes
     * last.
     */
    @Override
    public void onPause() {
        if(mRemoteService != null) {
            mRemoteService.stop();
        }
        onPause_Custom();
        super.onPause();
    }

    /**
     * Drives a 7-step CountdownTimer whose handler receives the step number in msg.what. Step 0
     * shows the label with 5, and steps 1 to 4 show 4 down to 1 (step 2 gives 5 - 2 = 3). Step 5
     * locks the camera, step 6 does nothing, and step 7 marks the lock complete.
     */
    public void StartA3Lock(final boolean continueToLearn)
    {
        // The state is set before the countdown starts, so pressing Learn again during the
        // countdown goes to ClearLearning.
        mCurrentStatus = STATUS_LOCKREQUEST;
        Handler tempHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int Val = msg.what;
                String viewText = getString(R.string.uptofixedexposure_camerapreview) + "\n" + String.valueOf(5 - Val);

                switch(msg.what)
                {
                    case 0:
                        mCommandTextLabel.setTextColor(Color.GREEN);
                        mCommandTextLabel.setText(viewText);
                        mCommandTextLabel.setVisibility(View.VISIBLE);
                        SendRemoteComment(getString(R.string.exposurecountdown_camerapreview));
                        break;
                    case 5:
                        mMyCamera.SetAllLockMode();
                        mCommandTextLabel.setText(getString(R.string.fixedexposure_remote));
                        break;
                    case 6:
                        break;
                    case 7:
                        mCurrentStatus = STATUS_LOCKED;

                        // Learning follows the button path (true) one second after the lock, unless
                        // a Clear or a pause has left the lock state in that second. The remote
                        // path (false) waits for a "Back Learing" command instead.
                        if(continueToLearn) {
                            mCommandTextLabel.setTextColor(Color.BLUE);
                            mCommandTextLabel.setText(getString(R.string.nextlearning_remote));
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(mCurrentStatus == STATUS_LOCKED) {
                                        StartLearning();
                                    }
                                }
                            }, 1000);
                        } else {
                            mCommandTextLabel.setTextColor(Color.BLUE);
                            mCommandTextLabel.setText(getString(R.string.waitinglearning_remote));
                            SendRemoteComment(getString(R.string.startlearningnext_camerapreview));
                        }
                        // Sent on both paths; OnChangeRemoteStatus sends the same code for
                        // STATUS_LOCKED, so a remote that connects later sees a consistent state.
                        SendRemoteComment("@1");
                        break;
                    default:
                        mCommandTextLabel.setText(viewText);
                        break;

                }
                return true;
            }
        });
        mCountdownTimer.Start(tempHandler,7);
    }

    /**
     * Drives a 20-step countdown. Step 0 shows the label, and steps 1 to 5 display 5 down to 1
     * (Val 1 gives 5 - 0 = 5, Val 5 gives 1). Step 6 asks the renderer to learn. Every later step
     * polls IsFinishedLearning until compositing starts.
     */
    public void StartLearning ()
    {
        mCurrentStatus = STATUS_LEARNREQUEST;
        Handler tempHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                int Val = msg.what;
                switch(msg.what) {
                    case 0:
                        mCommandTextLabel.setTextColor(Color.BLUE);
                        mCommandTextLabel.setVisibility(View.VISIBLE);
                        SendRemoteComment(getString(R.string.nowlearningcountdown_remote));
                        break;
                    case 6:
                        mMyGLRender.SetRequestToLearn();
                        mCommandTextLabel.setText(getString(R.string.nowlearning_camera));
                        SendRemoteComment(getString(R.string.nowlearning_camera));
                        mCurrentStatus = STATUS_LEARNING;
                        break;
                    default:
                        if(Val >= 1 && Val <= 5) {
                            String viewText = getString(R.string.untillearningstart_camerapreview) + "\n" + String.valueOf(5 - (Val-1));
                            mCommandTextLabel.setText(viewText);
                        } else if(Val > 6) {//STATUS_LEARNING

                            if(mMyGLRender.IsFinishedLearning()) {
                                // Steps can keep arriving until the Stop below takes effect; this
                                // check makes the switch to compositing happen only once.
                                if(mCurrentStatus != STATUS_COMPOSITING) {
                                    mCurrentStatus = STATUS_COMPOSITING;
                                    HideCommandTextLabel();
                                    mLearnbutton.setText(getString(R.string.clear_camerapreview));
                                    SendRemoteComment(getString(R.string.nowkeying_remote));
                                    // For a lock started by the remote, the effect status is reset
                                    // as keying begins, and trigger mode ends.
                                    if(mTriggerMode) {
                                        mMyGLRender.ClearEffectStatus();
                                        mTriggerMode = false;
                                    }
                                    // A background is loaded only when gBlendMode is 0. Modes 0
                                    // and 2 load a movie and modes 1 and 3 an image; any other
                                    // mode loads nothing.
                                    if(GLRender.gBlendMode == 0) {
                                        switch(GLRender.gBackgroundMode) {
                                            case 0:mMyGLRender.LoadBackgroundMovie(getActivity(),Uri.parse(GLRender.gBackgroundMediaUri)); break;
                                            case 1:mMyGLRender.LoadBackgroundImage(getActivity(),Uri.parse(GLRender.gBackgroundMediaUri)); break;
                                            case 2:mMyGLRender.LoadBackgroundMovie(getActivity(),Uri.parse(GLRender.gBackgroundMediaUri)); break;
                                            case 3:mMyGLRender.LoadBackgroundImage(getActivity(),Uri.parse(GLRender.gBackgroundMediaUri)); break;
                                        }
                                    }

                                    final Handler handler = new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            SendRemoteComment("@2");
                                            return true;
                                        }
                                    });
                                    // The countdown is stopped with a callback, and that callback
                                    // sends "@2" to the remote.
                                    mCountdownTimer.Stop(handler);
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        mCountdownTimer.Start(tempHandler, 20);
    }

    /**
     * Does nothing in preview. Otherwise the full reset runs in the handler given to
     * mCountdownTimer.Stop, so any lock or learning countdown still running is stopped first.
     */
    private void ClearLearning()
    {
        if(mCurrentStatus == STATUS_PREVIEWING) { return; }

        Handler tempHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Reset order: the background movie stops, then the effect and learned background
                // are cleared, then camera exposure is unlocked.
                mMyGLRender.StopBackgroundMovie();
                mMyGLRender.ClearEffectStatus();
                mMyGLRender.ClearLearn();
                mMyCamera.SetAllUnlockMode();
                mLearnbutton.setText(getString(R.string.learning_camerapreview));
                HideCommandTextLabel();
                mCurrentStatus = STATUS_PREVIEWING;
                // A remote-started lock ends here too, so a later "Back Learing" finds no lock.
                mTriggerMode = false;
                SendRemoteComment(getString(R.string.finishcompositing_remote));
                return true;
            }
        });
        mCountdownTimer.Stop(tempHandler);
    }

    /**
     * Does nothing without a renderer; the value still lives in mAdjSensVal and setReady applies
     * it to the next renderer.
     */
    private void SetAdjSens( int val )
    {
        if(mMyGLRender != null) {
            mMyGLRender.SetMinMaxY(val);
        }
    }

    /**
     * The time-label callback is removed before the renderer stops, so no tick runs afterwards.
     * Unchecking the toggle keeps it in step when recording ends from the time limit, the remote
     * or pause.
     */
    private void StopRecord()
    {
        if(!mMyGLRender.IsRecording()) { return; }
        if(mRecordTimeUpdateHandler != null) {
            mRecordTimeUpdateHandler.removeCallbacks(UpdateRecordTimer);
            mRecordTimeUpdateHandler = null;
        }
        mMyGLRender.StopRecord();
        mRecordTimeLabel	.setVisibility(View.INVISIBLE);
        mRecButton.setChecked(false);
    }
    /**
     * Does nothing if already recording. The label handler is created before the first tick is
     * posted 60 ms out, and the label starts empty until that tick fills it.
     */
    private void StartRecord()
    {
        if(mMyGLRender.IsRecording()) { return; }
        mRecordTimeUpdateHandler = new Handler();
        FragmentActivity act = getActivity();
        mMyGLRender.StartRecord(act);
        mRecordTimeUpdateHandler .postDelayed(UpdateRecordTimer, 60);
        mRecordTimeLabel	.setText("");
        mRecordTimeLabel	.setVisibility(View.VISIBLE);
    }

    /**
     * Every 60 ms, formats the elapsed time as HH:MM:SS'cc, in hundredths of a second. For 3723456
     * ms: H = 1 leaves 123456, M = 2 leaves 3456, S = 3 leaves 456, and 456 / 10 = 45, giving
     * "01:02:03'45".
     */
    private Runnable UpdateRecordTimer = new Runnable() {
        @Override
        public void run() {
            long MSTime = mMyGLRender.GetRecordMSTime();
            // Without either flag, recording ends at 30000 ms. Returning without posting again
            // ends the loop, and StopRecord has already nulled the handler.
            if(!gPurchased && !gActivated && MSTime >= 30000 ) {
                StopRecord();
                Toast.makeText(getActivity(), getString(R.string.free_recordingstopped_camerapreview), Toast.LENGTH_LONG).show();
                return;
            }
            long MSTimeR = MSTime;
            int HNum = (int)(MSTimeR / 3600000);
            MSTimeR -= (HNum)*3600000L;
            int MNum = (int)(MSTimeR / 60000);
            MSTimeR -= (MNum )*60000L;
            int SNum = (int)(MSTimeR / 1000);
            MSTimeR -= (SNum)*1000L;
            MSTimeR /= 10;

            String viewText = String.format("%02d" ,HNum) + ":"
                + String.format("%02d", MNum) + ":"
                + String.format("%02d", SNum) + "'"
                + String.format("%02d", MSTimeR);
            mRecordTimeLabel	.setText(viewText);

            mRecordTimeUpdateHandler.postDelayed(this,60);
        }
    };

    /**
     * Feeds the renderer's peak amplitude to the level meter every 100 ms, from onResume_Custom
     * until onPause_Custom.
     */
    private Runnable UpdateMeterTimer = new Runnable() {
        @Override
        public void run() {
            // Skipped while there is no renderer (surface not yet available, or destroyed).
            if(mMyGLRender != null) {
                int amplitude = mMyGLRender.GetMaxAmplitude();
                mLevelMeterView.SetMaxLevel(amplitude);
            }
            mMeterUpdateHandler.postDelayed(this,100);
        }
    };

    /**
     * Surface creation rebuilds the camera and renderer through setReady; a size change does so
     * only in preview without recording, since the rebuild drops recording, lock and learning.
     * Both then fit the preview transform to the current rotation and view size.
     */
    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            FragmentActivity act = getActivity();
            mDefaultDisplayRotation = act.getWindowManager().getDefaultDisplay().getRotation();
            setReady(surface);
            mMyCamera.configureTransform(mDefaultDisplayRotation, mTextureView.getWidth(), mTextureView.getHeight());
        }
        @Override
        public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height)
        {
            FragmentActivity act = getActivity();
            mDefaultDisplayRotation = act.getWindowManager().getDefaultDisplay().getRotation();
            if(mCurrentStatus == STATUS_PREVIEWING && (mMyGLRender == null || !mMyGLRender.IsRecording())) {
                setReady(surface);
            }
            mMyCamera.configureTransform(mDefaultDisplayRotation, mTextureView.getWidth(), mTextureView.getHeight());
        }

        // Returning true lets the TextureView release the SurfaceTexture itself once the renderer
        // has been dropped.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if(mMyGLRender != null) {
                mMyGLRender.release();
                mMyGLRender = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Rebuilds the whole pipeline on a surface. The old renderer and camera are released first,
     * settings are reloaded, and a new camera is built. The record size becomes 640x480 or
     * 1280x720, and the camera is opened at that size. The renderer is then built on the surface
     * and given the camera and the sensitivity before its thread starts.
     */
    protected void setReady(SurfaceTexture surface)
    {
        OpenCVLoader.initDebug();

        if(mMyGLRender != null) {
            mMyGLRender.release();
            mMyGLRender = null;
        }

        if(mMyRenderThread != null) {
            mMyRenderThread = null;
        }

        if(mMyCamera != null) {
            mMyCamera.closeCamera();
            mMyCamera.release();
            mMyCamera = null;
        }
        LoadUserSetting();

        // The block above always leaves mMyCamera null, so a new camera is always built here.
        if(mMyCamera == null) {
            mMyCamera = new VS_Camera(mTextureView, mDefaultDisplayRotation);
            mMyCamera.startBackgroundThread();
        }

        if (VS_Camera.gLowResolution) {
            mRecordWidth = 640;
            mRecordHeight = 480;
        } else {
            mRecordWidth = 1280;
            mRecordHeight = 720;
        }

        FragmentActivity act = getActivity();
        mMyCamera.openCamera(act, mRecordWidth, mRecordHeight);

        // The renderer receives the same handler that processes remote-service messages.
        mMyGLRender = new GLRender(act, surface,mRecordWidth,mRecordHeight,mRemoteControllerHandler);
        mMyGLRender.SetCameraObject(mMyCamera);
        SetAdjSens(mAdjSensVal);     //ADJセンサの値

        mMyRenderThread = new Thread(mMyGLRender, "MyGLRender");
        mMyRenderThread.start();
    }

    /**
     * One second after being called, reads the display rotation again and reconfigures the
     * transform only if it changed. The null checks cover the fragment being detached during that
     * second.
     */
    public void OnChanged_ScreenAngle()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getActivity() == null) { return;}
                if(getActivity().getWindowManager() == null) { return; }
                if(getActivity().getWindowManager().getDefaultDisplay() == null) { return; }
                int angle = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                if(angle != mDefaultDisplayRotation) {
                    mDefaultDisplayRotation = angle;
                    mMyCamera.configureTransform(mDefaultDisplayRotation,mTextureView.getWidth(), mTextureView.getHeight());
                }
            }
        }, 1000);
    }

    /**
     * Clears the text as well as hiding the label, so old countdown text is gone when the label is
     * shown again.
     */
    private void HideCommandTextLabel()
    {
        mCommandTextLabel.setText("");
        mCommandTextLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * True only while the last state-change message carried arg1 == 3; SendRemoteComment drops
     * text while it is false.
     */
    private boolean mRemoteConnected = false;
    /**
     * Filled on the UI thread by SendRemoteComment and drained by the worker threads it starts;
     * every access holds mRemoteSendTextListLock.
     */
    private List<String>	mRemoteSendTextList;
    private ReentrantLock mRemoteSendTextListLock;

    private Peer2PeerManager mRemoteService	= null;

    /**
     * Appends the text under the lock, then starts a worker that writes and clears the whole
     * queue, ending each entry with "\n". A worker may send entries queued by earlier calls, and
     * later workers may find the queue empty. Queue order is kept.
     */
    private void SendRemoteComment(final String a_Text)
    {
        if((mRemoteService == null) || (!mRemoteConnected)) {
            return;
        }
        mRemoteSendTextListLock.lock();
        mRemoteSendTextList.add(a_Text);
        mRemoteSendTextListLock.unlock();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mRemoteSendTextListLock.lock();
                int Num = mRemoteSendTextList.size();
                for(int i = 0; i < Num; i++) {
                    String Text = mRemoteSendTextList.get(i) + "\n";
                    mRemoteService.write(Text.getBytes());
                }
                mRemoteSendTextList.clear();
                mRemoteSendTextListLock.unlock();
            }
        });
        thread.start();
    }

    /**
     * Message codes: 1 is a state change, 2 received bytes, 4 the device name and 5 a toast; other
     * codes are ignored. Every message is dropped while the fragment has no activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler mRemoteControllerHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            FragmentActivity activity = getActivity();
            if (null == activity) {
                return true;
            }

            switch (msg.what) {
                case 1: // state change
                    boolean connected = (msg.arg1 == 3);
                    // Acts only when the connected flag changes, so the version and status are
                    // sent once per connect and nothing is sent for repeated state reports.
                    if(mRemoteConnected != connected) {
                        mRemoteConnected = connected;
                        OnChangeRemoteStatus();
                    }
                    break;
                case 2: // read
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 is the number of bytes read. The chunk is decoded with the default
                    // charset and compared as one whole command, so a chunk holding two commands,
                    // or part of one, matches nothing.
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    AnalysisRemoteCommand(readMessage);
                    break;
                case 4: // device name
                    // show the connected device's name
                    String connectedDeviceName = msg.getData().getString("device_name");
                    Toast.makeText(activity, getString(R.string.title_connected_to, connectedDeviceName), Toast.LENGTH_LONG).show();
                    break;
                case 5: // toast
                    Toast.makeText(activity, msg.getData().getString("toast"),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            return true;
        }
    });

    /**
     * Each command must match the whole text exactly; the checks are independent ifs. "3A Lock"
     * toggles lock and clear like the button, but in trigger mode and without learning afterwards.
     */
    private void AnalysisRemoteCommand(String Text)
    {
        if(Text.equals(Fragment_RemoteControl.REMOTECOMMAND_LOCK3A)) {
            mTriggerMode = true;
            if(mCurrentStatus != STATUS_PREVIEWING) {
                ClearLearning();
            } else {
                StartA3Lock(false);
            }
        }
        // Accepted only after a remote-started lock, since the Learn button clears mTriggerMode.
        if(Text.equals(Fragment_RemoteControl.REMOTECOMMAND_BACKLEARNING) && mTriggerMode) {
            StartLearning();
        }
        // Toggles recording from the toggle button's state and sets the toggle to match, the same
        // as a press would.
        if(Text.equals(Fragment_RemoteControl.REMOTECOMMAND_RECORDING)) {
            final Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mRecButton.isChecked() == false) {
                        StartRecord();
                        mRecButton.setChecked(true);
                    } else {
                        StopRecord();
                        mRecButton.setChecked(false);
                    }
                }
            });
        }
        if(Text.equals(Fragment_RemoteControl.REMOTECOMMAND_INOUTEFFECT) && (GLRender.gInOutEffectEnable)) {
            mMyGLRender.TriggerEffectStatus();
        }
        // Clears keying and always reports "@0", even when already in preview and ClearLearning
        // returned early.
        if(Text.equals(Fragment_RemoteControl.REMOTECOMMAND_KEYINGSTOP)) {
            ClearLearning();
            SendRemoteComment("@0");
        }
    }

    private void OnChangeRemoteStatus()
    {
        if(mRemoteConnected) {
            String Text = "@V" + getVersionName(getContext());
            SendRemoteComment(Text);
            if(mCurrentStatus == STATUS_COMPOSITING) {
                SendRemoteComment(getString(R.string.nowkeying_remote));
                SendRemoteComment("@2");
            } else if(mCurrentStatus == STATUS_LOCKED) {
                SendRemoteComment("@1");
            } else {
                SendRemoteComment("@0");
            }
        }
    }

    /**
     * Sets gActivated if any audio device's product name contains a fixed string; the scan stops
     * at the first match, which also shows a toast. With no match and gPurchased false, the label
     * shows and the 30 second limit applies.
     */
    private void CheckConnectedGOMIXER()
    {
        gActivated = false;

        AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);

        for(int Count = 0; Count < audioDevices.length; Count++) {
            if(audioDevices[Count].getProductName().toString().contains("GO:MIXER")) {
                gActivated = true;
                Toast.makeText(getActivity(), getString(R.string.foundmixer_camerapreview), Toast.LENGTH_LONG).show();
                break;
            }
        }
        mPurchasedStatusLabel.setVisibility((gActivated||gPurchased) ? View.INVISIBLE : View.VISIBLE);
    }

    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String versionName ="";
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return versionName;
    }

    /*  ユーザー設定をSharedPreferencesから読み込む  */
    private void LoadUserSetting()
    {
        // Copies preferences into static fields of VS_Camera and GLRender, plus the sensitivity.
        // It is called on view creation, on resume and on every setReady, so values changed
        // elsewhere take effect at the next rebuild.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        VS_Camera.gFrontCamera = pref.getBoolean("FrontCamera", true);
        GLRender.gRecordFPS = pref.getInt("RecordFPS", 30);
        GLRender.gInOutEffectEnable = pref.getBoolean("InOutEffectEnable", false);
        GLRender.gInEffect_Type = pref.getInt("InEffectType", 0);
        GLRender.gInEffect_Frame = pref.getInt("InEffectFrame", 30);
        GLRender.gOutEffect_Type = pref.getInt("OutEffectType", 0);
        GLRender.gOutEffect_Frame = pref.getInt("OutEffectFrame", 30);
        GLRender.gBlendMode = pref.getInt("BlendList", 0);
        GLRender.gBackgroundMode = pref.getInt("BGMode", 2);
        // The default background is a URI to a raw resource inside this package.
        GLRender.gBackgroundMediaUri = pref.getString("BGMediaUri", "android.resource://" + getActivity().getPackageName() + "/" + R.raw.checkered_flag);
        mAdjSensVal = pref.getInt(PrefKeyAdjSensVal,DefaultAdjSensVal);
    }
    //ADJセンサの値の設定のための定数
    final String PrefKeyAdjSensVal = "AdjSensVal";
    /**
     * The default of 10 lies within the slider range of 0 to 40.
     */
    final int DefaultAdjSensVal = 10;
    private int mAdjSensVal = DefaultAdjSensVal;

    //ADJセンサの値の保存
    private void SaveUserSettingAdjSensVal(int val)
    {
        // apply() writes the preference asynchronously, so the slider does not wait on storage.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PrefKeyAdjSensVal,val);
        Log.d("Preference Save  ----- sensval", "adj_sens = " + val);
        editor.apply();
    }
}
