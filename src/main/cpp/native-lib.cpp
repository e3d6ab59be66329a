/*
 * The difference-key core behind CXKeyCore's native methods. It keeps one background model for
 * w x h NV12 frames (the Y plane, then interleaved U,V at half resolution) in the globals below:
 * per pixel the range (min/max) of Y seen while learning, per 2x2 block the range of U and of V.
 * A frame is tested block by block against that model (IsBackgroundBlock). MakeAlpha writes the
 * half-size alpha plane (w/2 x h/2 bytes) right after the NV12 data; BlueBack and GreenBack paint
 * the background blocks in place. Plain C++: only <jni.h> and the standard library.
 */
#include <jni.h>

#include <algorithm>
#include <vector>

namespace {

int gWidth = 0;
int gHeight = 0;
std::vector<unsigned char> gMinY, gMaxY;   // per pixel, w x h
std::vector<unsigned char> gMinU, gMaxU;   // per 2x2 block, w/2 x h/2
std::vector<unsigned char> gMinV, gMaxV;
bool gLearned = false;                     // at least one frame learned since the last clear
int gMargin = 0;                           // SetMinMaxY: widens every range on both sides
int gAlpha = 255;                          // SetAlpha: the alpha of the foreground (-1 = 255)
double gRoiStartX = 0.0, gRoiStartY = 0.0, gRoiEndX = 1.0, gRoiEndY = 1.0;

// Sizes the model for w x h frames and forgets what was learned; 0 x 0 frees it.
void Allocate(int w, int h)
{
    gWidth = w;
    gHeight = h;
    gMinY = std::vector<unsigned char>(w * h);
    gMaxY = std::vector<unsigned char>(w * h);
    gMinU = std::vector<unsigned char>(w / 2 * (h / 2));
    gMaxU = std::vector<unsigned char>(w / 2 * (h / 2));
    gMinV = std::vector<unsigned char>(w / 2 * (h / 2));
    gMaxV = std::vector<unsigned char>(w / 2 * (h / 2));
    gLearned = false;
}

void Learn(unsigned char& lo, unsigned char& hi, unsigned char v)
{
    if (!gLearned) {
        lo = hi = v;
    } else {
        lo = std::min(lo, v);
        hi = std::max(hi, v);
    }
}

bool InRange(int v, int lo, int hi)
{
    return v >= lo - gMargin && v <= hi + gMargin;
}

// A 2x2 block matches the background when each of its four Y values lies within the learned Y
// range of its pixel, and its U and its V within the learned ranges of the block, every range
// widened by gMargin on both sides. With nothing learned no block matches.
bool IsBackgroundBlock(const unsigned char* frame, int bx, int by)
{
    if (!gLearned) return false;
    for (int dy = 0; dy < 2; dy++) {
        for (int dx = 0; dx < 2; dx++) {
            int i = (by * 2 + dy) * gWidth + bx * 2 + dx;
            if (!InRange(frame[i], gMinY[i], gMaxY[i])) return false;
        }
    }
    int b = by * (gWidth / 2) + bx;
    const unsigned char* uv = frame + gWidth * gHeight + by * gWidth + bx * 2;
    return InRange(uv[0], gMinU[b], gMaxU[b]) && InRange(uv[1], gMinV[b], gMaxV[b]);
}

// Sets the four Y values and the U,V of every background block to one colour.
void PaintBackground(unsigned char* frame, unsigned char y, unsigned char u, unsigned char v)
{
    for (int by = 0; by < gHeight / 2; by++) {
        for (int bx = 0; bx < gWidth / 2; bx++) {
            if (!IsBackgroundBlock(frame, bx, by)) continue;
            unsigned char* p = frame + by * 2 * gWidth + bx * 2;
            p[0] = p[1] = p[gWidth] = p[gWidth + 1] = y;
            unsigned char* uv = frame + gWidth * gHeight + by * gWidth + bx * 2;
            uv[0] = u;
            uv[1] = v;
        }
    }
}

unsigned char* Lock(JNIEnv* env, jbyteArray array)
{
    return static_cast<unsigned char*>(env->GetPrimitiveArrayCritical(array, nullptr));
}

void Unlock(JNIEnv* env, jbyteArray array, unsigned char* data, jint mode)
{
    env->ReleasePrimitiveArrayCritical(array, data, mode);
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DifferenceKeyInitialize(
        JNIEnv*, jobject, jint width, jint height)
{
    Allocate(width, height);
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DifferenceKeyDelete(JNIEnv*, jobject)
{
    Allocate(0, 0);
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DifferenceKeyReset(
        JNIEnv*, jobject, jint width, jint height)
{
    Allocate(width, height);
    return 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_BackgroundLearning(
        JNIEnv* env, jobject, jbyteArray src_data)
{
    unsigned char* frame = Lock(env, src_data);
    const unsigned char* uv = frame + gWidth * gHeight;
    for (int i = 0; i < gWidth * gHeight; i++) {
        Learn(gMinY[i], gMaxY[i], frame[i]);
    }
    for (int b = 0; b < gWidth / 2 * (gHeight / 2); b++) {
        int row = b / (gWidth / 2), col = b % (gWidth / 2);
        Learn(gMinU[b], gMaxU[b], uv[row * gWidth + col * 2]);
        Learn(gMinV[b], gMaxV[b], uv[row * gWidth + col * 2 + 1]);
    }
    gLearned = true;
    Unlock(env, src_data, frame, JNI_ABORT);
    return 0;
}

JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_BackgroundClear(JNIEnv*, jobject)
{
    gLearned = false;
}

// BT.601 (16..235) colours: pure blue is Y 41, U 240, V 110.
JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DoDifferenceKeyBlueBack(
        JNIEnv* env, jobject, jbyteArray src_data)
{
    unsigned char* frame = Lock(env, src_data);
    PaintBackground(frame, 41, 240, 110);
    Unlock(env, src_data, frame, 0);
}

// Pure green is Y 145, U 54, V 34.
JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DoDifferenceKeyGreenBack(
        JNIEnv* env, jobject, jbyteArray src_data)
{
    unsigned char* frame = Lock(env, src_data);
    PaintBackground(frame, 145, 54, 34);
    Unlock(env, src_data, frame, 0);
}

// Alpha plane at w*h*3/2: 0 for background blocks and for blocks outside the ROI, the mask alpha
// for the rest. The ROI's fractions become block indices: start <= index < end.
JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_DoDifferenceKeyMakeAlpha(
        JNIEnv* env, jobject, jbyteArray src_data)
{
    unsigned char* frame = Lock(env, src_data);
    const int hw = gWidth / 2, hh = gHeight / 2;
    const int sx = (int) (gRoiStartX * hw), ex = (int) (gRoiEndX * hw);
    const int sy = (int) (gRoiStartY * hh), ey = (int) (gRoiEndY * hh);
    const unsigned char alpha = (unsigned char) (gAlpha < 0 ? 255 : gAlpha);
    unsigned char* plane = frame + gWidth * gHeight * 3 / 2;
    for (int by = 0; by < hh; by++) {
        for (int bx = 0; bx < hw; bx++) {
            bool inside = bx >= sx && bx < ex && by >= sy && by < ey;
            plane[by * hw + bx] = (inside && !IsBackgroundBlock(frame, bx, by)) ? alpha : 0;
        }
    }
    Unlock(env, src_data, frame, 0);
}

JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_SetMinMaxY(
        JNIEnv*, jobject, jint max_bright)
{
    gMargin = max_bright;
}

JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_SetAlpha(
        JNIEnv*, jobject, jint max_alpha)
{
    gAlpha = max_alpha;
}

JNIEXPORT void JNICALL
Java_jp_co_solritec_vscamera_pipeline_analysis_CXKeyCore_SetAlphaROI(
        JNIEnv*, jobject, jdouble start_x, jdouble start_y, jdouble end_x, jdouble end_y)
{
    gRoiStartX = start_x;
    gRoiStartY = start_y;
    gRoiEndX = end_x;
    gRoiEndY = end_y;
}

}  // extern "C"
