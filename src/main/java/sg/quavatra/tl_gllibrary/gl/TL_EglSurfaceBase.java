/*
 * The part common to EGL surfaces: holds one EGLSurface made by a TL_EglCore and makes it current,
 * swaps it, time-stamps it and destroys it.
 */
package sg.quavatra.tl_gllibrary.gl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * Common base class for EGL surfaces.
 * <p>
 * There can be multiple surfaces associated with a single context.
 */
public class TL_EglSurfaceBase
{
  protected TL_EglCore mEglCore;

  private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

  protected TL_EglSurfaceBase(TL_EglCore eglCore)
  {
    mEglCore = eglCore;
  }

  /**
   * Creates a window surface on a Surface or a SurfaceTexture.
   */
  public void createWindowSurface(Object surface)
  {
    mEGLSurface = mEglCore.createWindowSurface(surface);
  }

  public void releaseEglSurface()
  {
    mEglCore.releaseSurface(mEGLSurface);
    mEGLSurface = EGL14.EGL_NO_SURFACE;
  }

  public void makeCurrent()
  {
    mEglCore.makeCurrent(mEGLSurface);
  }

  public boolean swapBuffers()
  {
    return mEglCore.swapBuffers(mEGLSurface);
  }

  /**
   * Sends the presentation time stamp, in nanoseconds, of the next swapped frame to EGL.
   */
  public void setPresentationTime(long nsecs)
  {
    mEglCore.setPresentationTime(mEGLSurface, nsecs);
  }
}
