/*
 * Runs a background count of elapsed whole seconds and reports each new second to a caller's
 * Handler as a Message whose what is that count, from 0 up to the maximum. Start, Stop and
 * WaitForFinishing share mStopFlag and the lock-guarded mThreadEnded: a new run is launched only
 * after any earlier worker has marked itself ended, and Stop tells its Handler once that happens.
 * Retries and the start callback use a Handler built on the calling thread, so Start and Stop need
 * a thread with a Looper.
 */
package jp.co.solritec.vscamera.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class CountdownTimer
{
  private Handler mHandler;
  private int     mMaxCount;
  private Thread  mThread;
  private boolean mStopFlag;

  /**
   * Polls the clock every 100 ms and posts a message only when the whole-second count changes. It
   * exits once the count reaches mMaxCount or the stop flag is set; with mMaxCount 3 it posts 0,
   * 1, 2, 3.
   */
  private Runnable mRunnable = new Runnable()
  {
    @Override
    public void run ()
    {
      // Marks the run active before counting so WaitForFinishing keeps waiting on this thread.
      mThreadLock.lock();
      mThreadEnded = false;
      mThreadLock.unlock();

      long start = System.nanoTime();
      long oneSecondInNanos = TimeUnit.SECONDS.toNanos(1);
      int lastDelta = -1;
      int delta;

      while(lastDelta < mMaxCount){
        delta = (int) ((System.nanoTime() - start) / oneSecondInNanos);
        if (mStopFlag) break;
        if (delta != lastDelta)
        {
          Message message = Message.obtain(mHandler, delta, null);
          mHandler.sendMessage(message);
          lastDelta = delta;
        }

        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }
      }

      mThreadLock.lock();
      mThread = null;
      mThreadEnded = true;
      mThreadLock.unlock();
    }
  };

  /**
   * Sends what 0 to handler once no worker is running. Otherwise it re-raises the stop flag and
   * checks again every 300 ms until the worker's closing block sets mThreadEnded.
   */
  private void WaitForFinishing (final Handler handler)
  {
    mThreadLock.lock();
    boolean threadEnded = mThreadEnded;
    mThreadLock.unlock();
    if (threadEnded)
    {
      Message message = Message.obtain(handler, 0, null);
      handler.sendMessage(message);
    }
    else
    {
      new Handler().postDelayed(new Runnable()
      {
        @Override
        public void run ()
        {
          mStopFlag = true;
          WaitForFinishing(handler);
        }
      }, 300);
    }
  }

  private ReentrantLock mThreadLock = new ReentrantLock();
  private boolean mThreadEnded = true;

  public void Start (final Handler handler, final int maxCount)
  {
    // Stops any running count first; the new thread is started only from the callback below, after
    // the old one has ended.
    mStopFlag = true;

    WaitForFinishing(new Handler(new Handler.Callback()
    {
      @Override
      public boolean handleMessage (Message msg)
      {
        mStopFlag = false;
        mHandler = handler;
        mMaxCount = maxCount;
        // Marked active before the thread starts, so a Start or Stop that comes before the
        // thread's first lines waits for it.
        mThreadLock.lock();
        mThreadEnded = false;
        mThreadLock.unlock();
        mThread = new Thread(mRunnable);
        mThread.start();
        return true;
      }
    }));
  }

  public void Stop (final Handler handler)
  {
    mStopFlag = true;
    WaitForFinishing(handler);
  }

  /**
   * Asks the worker to stop without waiting and without notifying anyone.
   */
  public void StopForce ()
  {
    mStopFlag = true;
  }
}
