/*
 * Keys camera frames against a learned background on a worker thread and produces a preview
 * Bitmap. The camera side calls AssignNewImages, which copies the Y and UV planes into one shared
 * byte array and raises mReceivedNewData. run polls ExecKeying and sleeps 8 ms whenever no frame
 * is waiting. ExecKeying either feeds frames to background learning for a counted number of
 * frames, or keys the frame by GLRender.gBlendMode. The alpha-blend path shapes the native alpha
 * mask with OpenCV. A state machine sets the mask alpha and ROI for in and out transitions.
 * release stops the loop through a wait/notify handshake on mQuitSyncObject.
 */
package jp.co.solritec.vscamera.pipeline.analysis;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.vscamera.pipeline.GLRender;
import jp.co.solritec.vscamera.pipeline.camera.VS_Camera;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageProcedure implements Runnable {

    private final String LOG_TAG = ImageProcedure.class.getSimpleName();

    private int mAnalysisWidth;
    private int mAnalysisHeight;
    private int mCameraRotation;

    private Bitmap mPreviewBitmap;     // 表示用

    /**
     * The layout follows the offsets in proc_AlphaBlend: the Y plane first, then interleaved UV,
     * then an alpha plane of half width and half height.
     */
    private byte[] mCameraNV12AData;  // カメラから取得した変換前のデータ[NV12 & Alpha]
    private Mat mYuv;                 // OpenCVによる画像処理用
    private Mat mRGB;                 // OpenCVによる画像処理用
    private Mat mRGBA;                // OpenCVによる画像処理用
    private Mat mAlphaMat;            // OpenCVによる画像処理用
    /**
     * The two buffers are used in turns: each morphology step reads one and writes the other, and
     * the final result always ends up in index 0.
     */
    private Mat[] mHalfBuffers;       // OpenCVによる画像処理用
    private Mat mK3_3;
    private Mat mK5_5;

    private CXKeyCore mCXKeyCore;     //キーイングコアライブラリ

    private byte[] mAlphaByteData;
    /**
     * Set true only when a learning frame has been consumed, and cleared by ClearLearning.
     * proc_EffectParameter does nothing while it is false.
     */
    private boolean mKeyingStatus;

    /**
     * Counts the learning frames still to take. ExecKeying decrements it once per consumed frame.
     */
    private int mLearningFrameCounter;
    /**
     * Handoff flag between the two threads. AssignNewImages drops frames while it is true, and the
     * worker clears it after consuming a frame. Volatile, so the frame copied in before it is set
     * is what the worker reads once it sees it.
     */
    private volatile boolean mReceivedNewData;

    private Object mQuitSyncObject;
    private volatile boolean mRequestThreadStop;
    private boolean mLoopStatus;
    /**
     * Counts only the frames that went through the keying branch, not the learning frames.
     */
    private long mResultFrameCounter;

    public ImageProcedure(int w, int h) {
        mAnalysisWidth = w;
        mAnalysisHeight = h;
        mCameraRotation = 0;

        mK3_3 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new  Size(3 ,3));
        mK5_5 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new  Size(5 ,5));
        // One channel of h*3/2 rows holds Y followed by UV. For example, 1280x720 gives 1080 rows
        // of 1280 bytes.
        mYuv = new Mat(mAnalysisHeight + mAnalysisHeight/2, mAnalysisWidth, CvType.CV_8UC1);
        mRGB = new Mat();
        mRGBA = new Mat();
        mAlphaMat = new Mat(mAnalysisHeight, mAnalysisWidth, CvType.CV_8UC1);
        mHalfBuffers = new Mat[2];
        mHalfBuffers[0] = new Mat(mAnalysisHeight/2, mAnalysisWidth/2, CvType.CV_8UC1);
        mHalfBuffers[1] = new Mat(mAnalysisHeight/2, mAnalysisWidth/2, CvType.CV_8UC1);

        // Same size as one half buffer, so a single put fills mHalfBuffers[0].
        mAlphaByteData = new byte[mAnalysisWidth/2 * (mAnalysisHeight/2)];
        //表示用
        mPreviewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        //カメラから取得した変換前のデータ
        mCameraNV12AData = new byte[1612801];

        mCXKeyCore = new CXKeyCore();
        // The native state must exist before ClearLearning, which calls BackgroundClearNV12 on it.
        mCXKeyCore.init(mAnalysisWidth, mAnalysisHeight);

        ClearLearning();
        mKeyingStatus = false;
        mReceivedNewData = false;

        mLearningFrameCounter = 0;

        // With effects enabled, keying starts in the IN transition; otherwise it waits in STANDBY.
        if(GLRender.gInOutEffectEnable) {
            mCurrentEffectStatus = EFFECT_STATUS_IN;
        }
        else{
            mCurrentEffectStatus = EFFECT_STATUS_STANDBY;
        }

        mQuitSyncObject = new Object();
        mResultFrameCounter = 0;
    }

    /**
     * If the loop is running, this sets the stop flag and blocks until run leaves its loop and
     * calls notifyAll. If run never started, it returns without waiting.
     */
    public void release() {
        if(mLoopStatus) {
            synchronized (mQuitSyncObject) {
                mRequestThreadStop = true;
                try {
                    mQuitSyncObject.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When the loop was running, the wait above means the worker has finished before the
        // bitmap and the native state are freed.
        mPreviewBitmap.recycle();
        mPreviewBitmap = null;

        mCXKeyCore.free();
        mCXKeyCore = null;

        mCameraNV12AData = null;
        mYuv.release();
        mRGB.release();
        mRGBA.release();
        mAlphaMat.release();
        mHalfBuffers[0].release();
        mHalfBuffers[1].release();
        mK3_3.release();
        mK5_5.release();
    }

    private float mEffectIncrementValue;
    private float mEffectDecrementValue;
    /**
     * Per-frame step of the transitions. For example, gInEffect_Frame 30 gives about 0.0333. Until
     * this is called, both steps are 0, so the transitions do not move.
     */
    public void CalcEffectParameters(){
        mEffectIncrementValue = 1.0f / GLRender.gInEffect_Frame;
        mEffectDecrementValue = 1.0f / GLRender.gOutEffect_Frame;
    }

    //エフェクト対応
    public static final int EFFECT_STATUS_STANDBY = 0x00;
    public static final int EFFECT_STATUS_IN = 0x01;
    public static final int EFFECT_STATUS_BODY = 0x02;
    public static final int EFFECT_STATUS_OUT = 0x03;
    private int mCurrentEffectStatus;
    /**
     * STANDBY goes to IN and BODY goes to OUT. While IN or OUT is still running, the trigger is
     * ignored.
     */
    public void TriggerEffectStatus(){
        if(mCurrentEffectStatus == EFFECT_STATUS_STANDBY){
            mCurrentEffectStatus = EFFECT_STATUS_IN;
        }
        else if(EFFECT_STATUS_BODY == mCurrentEffectStatus){
            mCurrentEffectStatus = EFFECT_STATUS_OUT;
        }
    }
    public void ClearEffectStatus(){
        // Resets the mask to full opacity over the whole frame before choosing the start state
        // again.
        mCXKeyCore.SetMaskAlpha(0xFF);
        mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
        // A transition cut short here starts again from its first frame.
        mEffectInCounter = 0;
        mEffectOutCounter = 0;
        if(GLRender.gInOutEffectEnable) {
            mCurrentEffectStatus = EFFECT_STATUS_IN;
        }
        else{
            mCurrentEffectStatus = EFFECT_STATUS_STANDBY;
        }
    }

    // Backgound Learning
    public void SetRequestToLearn(){
        // Clears the learned background first, then asks for two seconds of frames; gRecordFPS 30
        // gives 60 learning frames.
        mCXKeyCore.BackgroundClearNV12();
        mLearningFrameCounter = GLRender.gRecordFPS * 2;
    }
    public boolean IsFinishedLearning(){
        if(mLearningFrameCounter <= 0) return true;
        else return false;
    }
    // 結果画像にもつカウンタ
    public long getResultFrameCounter(){
        return mResultFrameCounter;
    }

    // キーイング結果のbitmapをゲット
    public Bitmap getResultBitmap(){
        return mPreviewBitmap;
    }

    // キーイング結果と学習をとめる
    public void ClearLearning() {
         // キーイング結果と学習をとめる
        mKeyingStatus = false;
        // With the counter at 0, ExecKeying skips learning. With mKeyingStatus false, the effect
        // state machine stays idle.
        mLearningFrameCounter = 0;
        mCXKeyCore.BackgroundClearNV12();
    }

    public void SetMinMaxY_call(int max_bright) {
        mCXKeyCore.SetMinMaxY_call(max_bright);
    }

    // カメラデータを追加
    public void AssignNewImages(int rotation, Image image){
        // Stored for getEffectType, which turns transition directions to match the device
        // orientation.
        mCameraRotation = rotation;

        //画像毎に変化する情報を得る
        final ByteBuffer bufferY = image.getPlanes()[0].getBuffer();
        final ByteBuffer bufferU = image.getPlanes()[1].getBuffer();

        final int sizeY = bufferY.remaining();
        final int sizeU = bufferU.remaining();

        // Any frame that arrives before the worker has consumed the previous one is dropped.
        if (mReceivedNewData) {
            return;
        }

        // 2つの平面の内容をバンドルにコピーする。
        bufferY.get(mCameraNV12AData, 0, sizeY);
        bufferU.get(mCameraNV12AData, sizeY, sizeU);

        // フラグを立ててワーカースレッドでこれを処理するようにする。
        mReceivedNewData = true;
    }

    // キーイング処理の実行
    private boolean ExecKeying(){
        //-------------- 学習リクエストあり
        if(mLearningFrameCounter > 0) {
            // While learning, the worker waits for a new frame. Each learned frame lowers the
            // counter, enables keying and releases the buffer, and no bitmap is produced.
            if (mReceivedNewData) {
                mCXKeyCore.BackgroundLearningNV12(mCameraNV12AData);
                mLearningFrameCounter--;
                mKeyingStatus = true;
                mReceivedNewData = false;
                return true;
            } else {
                return false;
            }
        }

        //-------------- 学習済み キーイングループ
        if (mReceivedNewData) {
            //キーイング処理
            switch (GLRender.gBlendMode) {
                case 0: {
                    // アルファブレンド
                    proc_AlphaBlend();
                    break;
                }
                case 1: {
                    // カラーキー(クロマキー)
                    mCXKeyCore.DoDifferenceKeyBlueBackNV12(mCameraNV12AData);
                    proc_ColorBlend();
                    break;
                }
                case 2: {
                    // カラーキー(クロマキー)
                    mCXKeyCore.DoDifferenceKeyGreenBackNV12(mCameraNV12AData);
                    proc_ColorBlend();
                    break;
                }
            }
            mResultFrameCounter++;
            // The alpha blend has released the buffer already, and a frame may have come in since.
            if(GLRender.gBlendMode != 0) {
                mReceivedNewData = false;
            }
            return true;
        }
        else{
            return false;
        }
    }

    // クロマキーの場合はそのままビットマップへ変換
    private void proc_ColorBlend(){
        // Converts the whole array after the native blue- or green-back call has run on it.
        mYuv.put(0, 0, mCameraNV12AData);
        Imgproc.cvtColor(mYuv, mRGB, Imgproc.COLOR_YUV2RGB_NV12, 3);
        Utils.matToBitmap(mRGB, mPreviewBitmap);
    }

    // アルファブレンドの場合は細工をする
    private void proc_AlphaBlend() {
        // For example, 1280x720 gives count_y 921600, count_u 460800, start_alpha 1382400 and an
        // alpha plane of 640*360 = 230400 bytes.
        final int count_y = mAnalysisWidth * mAnalysisHeight;
        final int count_u = mAnalysisWidth * mAnalysisHeight / 2;
        // アルファ平面はNV12データの後ろにあり、縦横半分のサイズ
        final int start_alpha = count_y + count_u;
        final int sample_x = mAnalysisWidth / 2;
        final int sample_y = mAnalysisHeight / 2;

        //エフェクトパラメータを決定
        proc_EffectParameter();

        // キーに基づいてalpha平面を取得する。
        mCXKeyCore.DoDifferenceKeyMakeAlphaNV12A(mCameraNV12AData);

        // Takes the half-size alpha plane that DoDifferenceKeyMakeAlphaNV12A left after the NV12
        // data.
        System.arraycopy(
                mCameraNV12AData,   // NV12Aデータ
                start_alpha,        // アルファ面の開始位置
                mAlphaByteData,     // マスク
                0,                  // マスクのコピー開始位置
                sample_x * sample_y);    // コピーするアイテムの数

        // Matへ転送
        mYuv.put(0, 0, mCameraNV12AData);
        // The buffer is released here, before the slow OpenCV steps, so the next frame can be
        // copied in while they run.
        mReceivedNewData = false;

        // カラーに変換
        Imgproc.cvtColor(mYuv, mRGB, Imgproc.COLOR_YUV2RGB_NV12, 3);


        // アルファ平面を整形する。
        mHalfBuffers[0].put(0, 0, mAlphaByteData);
        // At normal resolution the code does a 3x3 dilate then erode, then a 5x5 erode and a 5x5
        // blur. At low resolution it does one 3x3 erode and a 3x3 blur. Both paths end in
        // mHalfBuffers[0].
        if(VS_Camera.gLowResolution != true) {
            Imgproc.dilate(mHalfBuffers[0], mHalfBuffers[1], mK3_3);
            Imgproc.erode(mHalfBuffers[1], mHalfBuffers[0], mK3_3);

            Imgproc.erode(mHalfBuffers[0], mHalfBuffers[1], mK5_5);
            Imgproc.GaussianBlur(mHalfBuffers[1], mHalfBuffers[0], new Size(5, 5), 0, 0);
        }
        else {
            Imgproc.erode(mHalfBuffers[0], mHalfBuffers[1], mK3_3);
            Imgproc.GaussianBlur(mHalfBuffers[1], mHalfBuffers[0], new Size(3, 3), 0, 0);
        }
        // Nearest-neighbour scaling doubles each mask pixel to full frame size, so the mask
        // matches mRGB.
        Imgproc.resize(mHalfBuffers[0], mAlphaMat, new Size(mAnalysisWidth, mAnalysisHeight), 0, 0, Imgproc.INTER_NEAREST);

        // Three colour planes plus the alpha plane give four channels for mRGBA.
        List<Mat> planes = new ArrayList<>();
        Core.split(mRGB, planes);
        planes.add(mAlphaMat);
        Core.merge(planes, mRGBA);
        int size = planes.size();
        for (int i = 0; i < size; i++) {
            planes.get(i).release();
        }
        // The same Bitmap is reused every frame, and getResultBitmap returns it.
        Utils.matToBitmap(mRGBA, mPreviewBitmap);
    }

    // エフェクトタイプを取得
    private int getEffectType(int x) {
        int ret = 0;

        if(x == 0) return x;
        switch( mCameraRotation ) {
            case 0: {
                // Portrait
                switch(x){
                    case 1: {
                        ret = 3;  // To Right
                        break;
                    }
                    case 2: {
                        ret = 4;  // To Left
                        break;
                    }
                    case 3:{
                        ret = 2; // To Bottom
                        break;
                    }
                    case 4: {
                        ret = 1; // To Top
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Landscape
                ret = x;    // そのまま
                break;
            }
            case 3: {
                // Landscape(Upsidedown)
                switch(x){
                    case 1: {
                        ret = 2;  // To Bottom
                        break;
                    }
                    case 2: {
                        ret = 1;  // To Top
                        break;
                    }
                    case 3:{
                        ret = 4; // To Left;
                        break;
                    }
                    case 4: {
                        ret = 3; // To Right
                        break;
                    }
                }
                break;
            }
        }
        return ret;
    }
    /**
     * Frame indices inside the IN and OUT transitions, reset to 0 when each one ends.
     */
    private int mEffectInCounter;
    private int mEffectOutCounter;

    // 次のデータを用意
    private void proc_EffectParameter(){
        // メインアルファ処理
        if (mKeyingStatus == false) return;

        // Each call advances at most one frame of the transition and sets the alpha and ROI that
        // MakeAlpha uses next.
        switch( mCurrentEffectStatus ) {
            case EFFECT_STATUS_STANDBY: {
                // With effects off, STANDBY goes straight to BODY at full opacity. With effects
                // on, the mask stays fully transparent until TriggerEffectStatus moves to IN.
                if (GLRender.gInOutEffectEnable == false) {
                    //エフェクトがおやすみの場合は、ノーマル状態に対応
                    mCXKeyCore.SetMaskAlpha(0xff);
                    mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                    mCurrentEffectStatus = EFFECT_STATUS_BODY;
                }
                else {
                    // IN効果の開始前はアルファ値を0にする
                    mCXKeyCore.SetMaskAlpha(0x00);
                    mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                }
                break;
            }
            case EFFECT_STATUS_IN: {
                // Turning effects off during a transition ends it at once with the full mask.
                if(GLRender.gInOutEffectEnable == false){
                    //エフェクトがおやすみの場合は、ノーマル状態に対応
                    mCXKeyCore.SetMaskAlpha(0xff);
                    mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                    mCurrentEffectStatus = EFFECT_STATUS_BODY;
                }
                else {
                    int x;
                    x = getEffectType(GLRender.gInEffect_Type);
                    switch (x) {
                        case 0: {
                            int alpha;
                            // A fade-in; for example, a step of 1/30 at counter 15 gives
                            // (int)(0.5*255) = 127.
                            alpha = (int) (mEffectIncrementValue * mEffectInCounter * 255.0);
                            mCXKeyCore.SetMaskAlpha(alpha);
                            mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                            break;
                        }
                        case 1: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            // The visible ROI grows from the top edge as end y rises from 0. Cases
                            // 2 to 4 grow from the bottom, right and left.
                            mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, mEffectIncrementValue * mEffectInCounter);
                            break;
                        }
                        case 2: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI(0.0, (1.0f - mEffectIncrementValue * mEffectInCounter), 1.0, 1.0);
                            break;
                        }
                        case 3: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI((1.0f - mEffectIncrementValue * mEffectInCounter), 0.0, 1.0, 1.0);
                            break;
                        }
                        case 4: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI(0.0, 0.0, mEffectIncrementValue * mEffectInCounter, 1.0);
                            break;
                        }
                    }
                    mEffectInCounter++;
                    // Ends when the counter reaches frames-1. With 30 frames, counters 0..28 are
                    // shown, so the last alpha is 28/30*255 = 238 before BODY sets 0xFF.
                    if (mEffectInCounter >= GLRender.gInEffect_Frame - 1) {
                        mCurrentEffectStatus = EFFECT_STATUS_BODY;
                        mEffectInCounter = 0;
                    }
                }
                break;
            }
            case EFFECT_STATUS_BODY: {
                // 本体表示中はアルファ値を最大にすること
                mCXKeyCore.SetMaskAlpha(0xff);
                mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                break;
            }
            case EFFECT_STATUS_OUT: {
                if(GLRender.gInOutEffectEnable == false){
                    //エフェクトがおやすみの場合は、ノーマル状態に対応
                    mCXKeyCore.SetMaskAlpha(0xff);
                    mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                    mCurrentEffectStatus = EFFECT_STATUS_BODY;
                }
                else {
                    int x;
                    x = getEffectType(GLRender.gOutEffect_Type);
                    switch (x) {
                        case 0: {
                            int alpha;
                            // A fade-out that mirrors the fade-in: alpha = (1 - step*counter)*255,
                            // falling toward 0.
                            alpha = (int) ((1.0f - (mEffectDecrementValue * mEffectOutCounter)) * 255.0);
                            mCXKeyCore.SetMaskAlpha(alpha);
                            mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, 1.0);
                            break;
                        }
                        case 1: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            // The ROI shrinks from the side opposite the matching IN direction.
                            // For example, case 1 raises start y, which hides the frame from the
                            // top.
                            mCXKeyCore.SetMaskROI(0.0, (mEffectDecrementValue * mEffectOutCounter), 1.0, 1.0);
                            break;
                        }
                        case 2: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI(0.0, 0.0, 1.0, (1.0f - (mEffectDecrementValue * mEffectOutCounter)));
                            break;
                        }
                        case 3: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI(0.0, 0.0, (1.0f - (mEffectDecrementValue * mEffectOutCounter)), 1.0);
                            break;
                        }
                        case 4: {
                            mCXKeyCore.SetMaskAlpha(0xff);
                            mCXKeyCore.SetMaskROI((mEffectDecrementValue * mEffectOutCounter), 0.0, 1.0, 1.0);
                            break;
                        }
                    }
                    mEffectOutCounter++;
                    // After OUT the machine returns to STANDBY, which holds alpha 0 while effects
                    // are enabled.
                    if (mEffectOutCounter >= GLRender.gOutEffect_Frame - 1) {
                        mCurrentEffectStatus = EFFECT_STATUS_STANDBY;
                        mEffectOutCounter = 0;
                    }
                }
                break;
            }
        }
    }

    // 処理用スレッド(常に駆動)
    @Override
    public void run(){
        // Sets the running flag at the start, so release only waits when this loop has actually
        // started.
        mRequestThreadStop = false;
        mLoopStatus = true;

        while(mRequestThreadStop == false){
            // Sleeps only when ExecKeying found no new frame, so back-to-back frames are processed
            // without delay.
            if(false == ExecKeying()){
                try{
                    Thread.sleep(8); //データがない場合
                }
                catch(InterruptedException e) {
                }
            }
        }
        // Clears the running flag and wakes release under the same lock it waits on.
        synchronized(mQuitSyncObject){
            mLoopStatus = false;
            mQuitSyncObject.notifyAll();
        }
    }
}
