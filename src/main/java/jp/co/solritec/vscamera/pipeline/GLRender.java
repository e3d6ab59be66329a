/*
 * The camera screen's renderer, run as a Runnable on its own thread. It holds an EGL context with a
 * window surface on the preview's SurfaceTexture, runs the keying (ImageProcedure, fed by the
 * joined camera) on a second thread, and draws each new keyed picture with GLES20, blended over the
 * background image or looping movie once one is loaded. A third thread reads the microphone for
 * the level meter. While recording, the picture is also drawn at gRecordFPS into the input surface
 * of an H.264 encoder, the microphone goes into an AAC encoder, and one MediaMuxer writes both into
 * an MP4 in the public Movies folder. The static settings are copied from the preferences by the
 * camera screen and edited by the settings screens.
 */
package jp.co.solritec.vscamera.pipeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.co.solritec.vscamera.pipeline.analysis.ImageProcedure;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;
import sg.quavatra.tl_gllibrary.gl.TL_EglCore;
import sg.quavatra.tl_gllibrary.gl.TL_EglWindowSurface;

public class GLRender implements Runnable {
    private final String LOG_TAG = GLRender.class.getSimpleName();

    public static boolean gInOutEffectEnable = false;
    public static int gInEffect_Type = 0;
    public static int gInEffect_Frame = 30;
    public static int gOutEffect_Type = 0;
    public static int gOutEffect_Frame = 30;
    public static int gRecordFPS = 30;
    /**
     * 0 keys over the background (alpha), 1 paints the background blue, 2 green.
     */
    public static int gBlendMode = 0;
    /**
     * 0 and 2 are a movie, 1 and 3 an image (2 and 3 from the presets).
     */
    public static int gBackgroundMode = 2;
    public static String gBackgroundMediaUri = "";

    private static final int SAMPLE_RATE = 44100;

    /**
     * The texture coordinates go through uTexMatrix: FLIP for bitmaps (their first row is the top),
     * the SurfaceTexture's own matrix for the movie.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * A full-screen triangle strip: x, y, s, t per corner.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f };
    private static final float[] FLIP = {
            1f, 0f, 0f, 0f,
            0f, -1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 1f, 0f, 1f };

    private SurfaceTexture mSurfaceTexture;
    private int mWidth;
    private int mHeight;
    private Handler mHandler;

    private ImageProcedure mImageProcedure;
    private VS_Camera mCamera;

    private volatile boolean mRequestStop;
    private final CountDownLatch mLoopEnded = new CountDownLatch(1);

    private TL_EglCore mEglCore;
    private TL_EglWindowSurface mDisplaySurface;
    private FloatBuffer mQuad;
    private int mProgram2D;
    private int mProgramOES;
    private int mFrameTexture;
    private int mImageTexture;
    private int mMovieTexture;

    /**
     * A decoded background waiting for the render thread to upload it; mImageLoaded once it is
     * the texture drawn underneath.
     */
    private volatile Bitmap mNewBackgroundImage;
    private volatile boolean mImageLoaded;
    private SurfaceTexture mMovieSurfaceTexture;
    private Surface mMovieSurface;
    private volatile MediaPlayer mMoviePlayer;
    private volatile boolean mMovieFrameAvailable;
    private final float[] mMovieMatrix = new float[16];

    private int mMaxAmplitude;

    /**
     * The render thread (video frames), the microphone thread (audio) and StopRecord use the
     * encoders and the muxer only while holding this lock.
     */
    private final Object mRecordLock = new Object();
    private volatile boolean mRecording;
    private File mRecordFile;
    private Context mRecordContext;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private TL_EglWindowSurface mEncoderSurface;
    private MediaMuxer mMuxer;
    private int mVideoTrack;
    private int mAudioTrack;
    private boolean mMuxerStarted;
    private long mRecordStartTime;
    private long mRecordStartNanos;
    private long mNextRecordFrameNanos;

    /**
     * Needs OpenCV loaded (ImageProcedure builds its Mats here). handler receives the toast (what
     * 5) naming each saved recording.
     */
    public GLRender(Context context, SurfaceTexture surface, int width, int height, Handler handler) {
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
        mHandler = handler;
        mImageProcedure = new ImageProcedure(width, height);
        mImageProcedure.CalcEffectParameters();
    }

    @Override
    public void run() {
        try {
            mEglCore = new TL_EglCore();
            mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
            mDisplaySurface = new TL_EglWindowSurface(mEglCore, mSurfaceTexture);
            mDisplaySurface.makeCurrent();
            SetupGL();

            Thread imageThread = new Thread(mImageProcedure, "ImageProcedure");
            Thread microphoneThread = new Thread(mMicrophoneLoop, "Microphone");
            imageThread.start();
            microphoneThread.start();

            long shownCounter = 0;
            while (!mRequestStop) {
                boolean redraw = false;
                long counter = mImageProcedure.getResultFrameCounter();
                if (counter != shownCounter) {
                    shownCounter = counter;
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTexture);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mImageProcedure.getResultBitmap(), 0);
                    redraw = true;
                }
                Bitmap image = mNewBackgroundImage;
                if (image != null) {
                    mNewBackgroundImage = null;
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mImageTexture);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
                    image.recycle();
                    mImageLoaded = true;
                    redraw = true;
                }
                if (mMovieFrameAvailable) {
                    mMovieFrameAvailable = false;
                    mMovieSurfaceTexture.updateTexImage();
                    mMovieSurfaceTexture.getTransformMatrix(mMovieMatrix);
                    redraw = true;
                }
                if (redraw) {
                    DrawFrame();
                    mDisplaySurface.swapBuffers();
                }
                synchronized (mRecordLock) {
                    if (mRecording && System.nanoTime() >= mNextRecordFrameNanos) {
                        mNextRecordFrameNanos += 1000000000L / gRecordFPS;
                        mEncoderSurface.makeCurrent();
                        DrawFrame();
                        mEncoderSurface.setPresentationTime(System.nanoTime() - mRecordStartNanos);
                        mEncoderSurface.swapBuffers();
                        DrainEncoder(mVideoEncoder, false);
                        mDisplaySurface.makeCurrent();
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }

            try {
                microphoneThread.join();
            } catch (InterruptedException e) {
            }
            mImageProcedure.release();
            StopBackgroundMovie();
            mMovieSurface.release();
            mMovieSurfaceTexture.release();
            mDisplaySurface.release();
            mEglCore.release();
        } finally {
            mLoopEnded.countDown();
        }
    }

    /**
     * Called on the UI thread: ends a recording, detaches the camera, and waits until the render
     * loop has stopped the keying and the microphone and freed the GL objects.
     */
    public void release() {
        if (mRecording) {
            StopRecord();
        }
        if (mCamera != null) {
            mCamera.SetImageProcedure(null);
        }
        mRequestStop = true;
        try {
            mLoopEnded.await();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "release", e);
        }
    }

    public void SetCameraObject(VS_Camera camera) {
        mCamera = camera;
        camera.SetImageProcedure(mImageProcedure);
    }

    public void SetRequestToLearn() {
        mImageProcedure.SetRequestToLearn();
    }

    public boolean IsFinishedLearning() {
        return mImageProcedure.IsFinishedLearning();
    }

    public void ClearLearn() {
        mImageProcedure.ClearLearning();
    }

    public void ClearEffectStatus() {
        mImageProcedure.ClearEffectStatus();
    }

    public void TriggerEffectStatus() {
        mImageProcedure.TriggerEffectStatus();
    }

    public void SetMinMaxY(int val) {
        mImageProcedure.SetMinMaxY_call(val);
    }

    /**
     * Decodes the picture here; the render thread uploads it and draws it under the keyed picture.
     */
    public void LoadBackgroundImage(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            mNewBackgroundImage = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(LOG_TAG, "LoadBackgroundImage " + uri, e);
        }
    }

    /**
     * Plays the movie muted and looping into the movie texture, which is then drawn under the
     * keyed picture.
     */
    public void LoadBackgroundMovie(Context context, Uri uri) {
        MediaPlayer player = MediaPlayer.create(context, uri);
        if (player == null) {
            Log.e(LOG_TAG, "LoadBackgroundMovie: cannot play " + uri);
            return;
        }
        player.setSurface(mMovieSurface);
        player.setLooping(true);
        player.setVolume(0f, 0f);
        player.start();
        mMoviePlayer = player;
    }

    /**
     * Ends the background: stops the movie, and drops a loaded image too, since clearing the
     * keying calls only this.
     */
    public void StopBackgroundMovie() {
        mImageLoaded = false;
        mNewBackgroundImage = null;
        MediaPlayer player = mMoviePlayer;
        if (player != null) {
            mMoviePlayer = null;
            player.stop();
            player.release();
        }
    }

    /**
     * Starts an MP4 in the public Movies folder; the render loop and the microphone thread feed it
     * from now on.
     */
    public void StartRecord(Context context) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            dir.mkdirs();
            mRecordFile = new File(dir, "Keying_"
                    + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
            mRecordContext = context;

            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, gRecordFPS);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mVideoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mVideoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoderSurface = new TL_EglWindowSurface(mEglCore, mVideoEncoder.createInputSurface(), true);
            mVideoEncoder.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            mAudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();

            mMuxer = new MediaMuxer(mRecordFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mVideoTrack = -1;
            mAudioTrack = -1;
            mMuxerStarted = false;

            mRecordStartTime = SystemClock.elapsedRealtime();
            mRecordStartNanos = System.nanoTime();
            mNextRecordFrameNanos = mRecordStartNanos;
            mRecording = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "StartRecord", e);
        }
    }

    public boolean IsRecording() {
        return mRecording;
    }

    public long GetRecordMSTime() {
        return SystemClock.elapsedRealtime() - mRecordStartTime;
    }

    /**
     * Ends both streams, drains what the encoders still hold into the file and closes it, then
     * sends the handler a toast naming the file.
     */
    public void StopRecord() {
        synchronized (mRecordLock) {
            mRecording = false;
            mVideoEncoder.signalEndOfInputStream();
            DrainEncoder(mVideoEncoder, true);
            int index = mAudioEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                mAudioEncoder.queueInputBuffer(index, 0, 0, RecordTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            DrainEncoder(mAudioEncoder, true);

            mEncoderSurface.release();
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mAudioEncoder.stop();
            mAudioEncoder.release();
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
        }
        String path = mRecordFile.getAbsolutePath();
        MediaScannerConnection.scanFile(mRecordContext, new String[] { path }, null, null);

        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", path);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The microphone's peak sample (0..32767) since the last call.
     */
    public synchronized int GetMaxAmplitude() {
        int amplitude = mMaxAmplitude;
        mMaxAmplitude = 0;
        return amplitude;
    }

    private synchronized void UpdateMaxAmplitude(int amplitude) {
        mMaxAmplitude = Math.max(mMaxAmplitude, amplitude);
    }

    /**
     * Reads 16-bit mono PCM while the renderer runs: keeps the peak for the level meter and, while
     * recording, hands each block to the AAC encoder.
     */
    private final Runnable mMicrophoneLoop = new Runnable() {
        @Override
        public void run() {
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            short[] samples = new short[1024];
            audioRecord.startRecording();
            while (!mRequestStop) {
                int count = audioRecord.read(samples, 0, samples.length);
                int peak = 0;
                for (int i = 0; i < count; i++) {
                    peak = Math.max(peak, Math.abs(samples[i]));
                }
                UpdateMaxAmplitude(Math.min(peak, 32767));

                synchronized (mRecordLock) {
                    if (mRecording && count > 0) {
                        int index = mAudioEncoder.dequeueInputBuffer(10000);
                        if (index >= 0) {
                            ByteBuffer input = mAudioEncoder.getInputBuffer(index);
                            input.clear();
                            input.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, 0, count);
                            mAudioEncoder.queueInputBuffer(index, 0, count * 2, RecordTimeUs(), 0);
                        }
                        DrainEncoder(mAudioEncoder, false);
                    }
                }
            }
            audioRecord.stop();
            audioRecord.release();
        }
    };

    private long RecordTimeUs() {
        return (System.nanoTime() - mRecordStartNanos) / 1000;
    }

    /**
     * Moves what the encoder has ready into the muxer; a new output format adds the track, and the
     * muxer starts once both tracks are in (samples before that are dropped). At the end of the
     * stream it waits for the end flag, up to 100 ms for each buffer.
     */
    private void DrainEncoder(MediaCodec encoder, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? 100000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                int track = mMuxer.addTrack(encoder.getOutputFormat());
                if (encoder == mVideoEncoder) {
                    mVideoTrack = track;
                } else {
                    mAudioTrack = track;
                }
                if (mVideoTrack >= 0 && mAudioTrack >= 0) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (index >= 0) {
                if (mMuxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    mMuxer.writeSampleData(encoder == mVideoEncoder ? mVideoTrack : mAudioTrack,
                            encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * On the render thread, with the display surface current: programs, the quad, and the three
     * textures (keyed picture, background image, background movie with its SurfaceTexture).
     */
    private void SetupGL() {
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD);
        mProgram2D = CreateProgram(FRAGMENT_SHADER_2D);
        mProgramOES = CreateProgram(FRAGMENT_SHADER_OES);
        mFrameTexture = CreateTexture(GLES20.GL_TEXTURE_2D);
        mImageTexture = CreateTexture(GLES20.GL_TEXTURE_2D);
        mMovieTexture = CreateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        mMovieSurfaceTexture = new SurfaceTexture(mMovieTexture);
        mMovieSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mMovieFrameAvailable = true;
            }
        });
        mMovieSurface = new Surface(mMovieSurfaceTexture);
        Matrix.setIdentityM(mMovieMatrix, 0);

        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    /**
     * The background (movie, else image) first, then the keyed picture blended over it by its
     * alpha; with no background the picture is drawn opaque.
     */
    private void DrawFrame() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean movie = mMoviePlayer != null;
        boolean image = !movie && mImageLoaded;
        if (movie) {
            DrawQuad(mProgramOES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mMovieTexture, mMovieMatrix);
        } else if (image) {
            DrawQuad(mProgram2D, GLES20.GL_TEXTURE_2D, mImageTexture, FLIP);
        }
        if (movie || image) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        DrawQuad(mProgram2D, GLES20.GL_TEXTURE_2D, mFrameTexture, FLIP);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void DrawQuad(int program, int target, int texture, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int CreateProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, LoadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, LoadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int LoadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int CreateTexture(int target) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(target, names[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return names[0];
    }
}
