/*
 * Holds one EGL14 display, config and OpenGL ES 2 context. The config is recordable
 * (EGL_RECORDABLE_ANDROID), so the same context can draw into a video encoder's input surface as
 * well as into the screen. Window surfaces are made, made current, swapped, time-stamped and
 * destroyed through it.
 */
package sg.quavatra.tl_gllibrary.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * Core EGL state (display, context, config).
 * <p>
 * The EGLContext must only be attached to one thread at a time. Call release() when done.
 */
public class TL_EglCore
{
  /**
   * EGLExt.EGL_RECORDABLE_ANDROID, which EGLExt only names from API 26 on.
   */
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  private EGLDisplay mEGLDisplay;
  private EGLConfig mEGLConfig;
  private EGLContext mEGLContext;

  public TL_EglCore()
  {
    mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
    {
      throw new RuntimeException("unable to initialize EGL14");
    }

    int[] attribList = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0)
        || numConfigs[0] == 0)
    {
      throw new RuntimeException("unable to find a recordable RGBA8888 ES2 EGL config");
    }
    mEGLConfig = configs[0];

    int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
    mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
    if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT)
    {
      throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
  }

  /**
   * Destroys the context and ends the use of the display; surfaces made from it must be released
   * first.
   */
  public void release()
  {
    EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(mEGLDisplay);
    mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    mEGLContext = EGL14.EGL_NO_CONTEXT;
    mEGLConfig = null;
  }

  /**
   * Creates an EGL surface for a Surface or a SurfaceTexture.
   */
  public EGLSurface createWindowSurface(Object surface)
  {
    int[] surfaceAttribs = { EGL14.EGL_NONE };
    EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
    if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
    {
      throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
    return eglSurface;
  }

  public void releaseSurface(EGLSurface eglSurface)
  {
    EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
  }

  /**
   * Makes the context current on the calling thread, drawing into and reading from eglSurface.
   */
  public void makeCurrent(EGLSurface eglSurface)
  {
    if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext))
    {
      throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }
  }

  public boolean swapBuffers(EGLSurface eglSurface)
  {
    return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
  }

  /**
   * Stamps the next buffer swapped on eglSurface; an encoder surface takes it as the frame's time.
   */
  public void setPresentationTime(EGLSurface eglSurface, long nsecs)
  {
    EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
  }
}
