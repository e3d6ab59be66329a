/*
 * Wraps a native difference-key engine. Every public method forwards to one native method, and no
 * state is kept on the Java side. init runs the native initializer and then sets the mask alpha
 * and a full-frame ROI. The learning, keying and alpha calls all take the same NV12-based byte
 * array. free calls the native delete.
 */
package jp.co.solritec.vscamera.pipeline.analysis;

@SuppressWarnings("ALL")
public class CXKeyCore {
    private native int DifferenceKeyInitialize(int width, int  height);
    private native int DifferenceKeyDelete();
    private native int DifferenceKeyReset(int width, int  height);
    private native int BackgroundLearning(byte[]  src_data);
    private native void BackgroundClear();
    private native void DoDifferenceKeyGreenBack(byte[]  src_data);
    private native void DoDifferenceKeyBlueBack(byte[]  src_data);
    private native void DoDifferenceKeyMakeAlpha(byte[]  src_data);
    private native void SetMinMaxY(int max_bright);
    private native void SetAlpha(int max_alpha);
    /**
     * The callers pass fractions of the frame from 0.0 to 1.0; 0,0,1,1 covers the whole image.
     */
    private native void SetAlphaROI(double start_x, double start_y, double end_x, double end_y);
    public void init(int width, int height){
        DifferenceKeyInitialize( width, height);
        // The alpha starts at -1 here. ImageProcedure later sets values from 0 to 0xFF through
        // SetMaskAlpha.
        SetMaskAlpha(-1);
        SetMaskROI(0.0, 0.0, 1.0, 1.0);
    }
    public void free(){
        DifferenceKeyDelete();
    }
    public void Reset(int width, int height){
        DifferenceKeyReset(width, height);
    }
    public void BackgroundLearningNV12(byte[] src){
        BackgroundLearning(src);
    }
    public void BackgroundClearNV12(){
        BackgroundClear();
    }
    public void DoDifferenceKeyBlueBackNV12(byte[] src) {
        DoDifferenceKeyBlueBack(src);
    }
    public void DoDifferenceKeyGreenBackNV12(byte[] src) {
        DoDifferenceKeyGreenBack(src);
    }
    public void DoDifferenceKeyMakeAlphaNV12A(byte[] src) {
        DoDifferenceKeyMakeAlpha(src);
    }
    public void SetMaskAlpha(int max_alpha){
        SetAlpha(max_alpha);
    }
    public void SetMaskROI(double start_x, double start_y, double end_x, double end_y){
        SetAlphaROI(start_x, start_y, end_x, end_y);
    }
    public void SetMinMaxY_call(int max_bright){
        SetMinMaxY(max_bright);
    }

}
