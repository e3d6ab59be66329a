/*
 * Wraps an EGL window surface around a Surface or a SurfaceTexture and manages its release and
 * rebuilding.
 */
package sg.quavatra.tl_gllibrary.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
public class TL_EglWindowSurface extends TL_EglSurfaceBase
{
  private Surface mSurface;
  /**
   * When true, release() also releases the Surface passed in.
   */
  private boolean mReleaseSurface;

  public TL_EglWindowSurface(TL_EglCore eglCore, Surface surface, boolean releaseSurface)
  {
    super(eglCore);
    createWindowSurface(surface);
    mSurface = surface;
    mReleaseSurface = releaseSurface;
  }

  /**
   * Keeps no Surface, so recreate() is unavailable for surfaces built this way.
   */
  public TL_EglWindowSurface(TL_EglCore eglCore, SurfaceTexture surfaceTexture)
  {
    super(eglCore);
    createWindowSurface(surfaceTexture);
  }

  public void release()
  {
    releaseEglSurface();
    if (mSurface != null)
    {
      if (mReleaseSurface)
        mSurface.release();
      mSurface = null;
    }
  }

  public void recreate(TL_EglCore newEglCore)
  {
    if (mSurface == null)
    {
      throw new RuntimeException("not yet implemented for SurfaceTexture");
    }
    // Points the base at the new core before building, so the surface is created in the new EGL
    // context.
    mEglCore = newEglCore;          // switch to new context
    createWindowSurface(mSurface);  // create new surface
  }
}
