/*
 * Draws a stereo level meter as a fixed background bitmap with two grey bars, left channel on top
 * and right below. SetMaxLevel converts one peak sample into a bar length, applies it to both
 * channels and triggers a redraw. getLevelBar maps decibels onto steps using the threshold table
 * mlevelMeterConvList.
 */
package jp.co.solritec.vscamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.solritec.vscamera.R;

public class LevelMeterView extends View
{
  /**
   * Ascending decibel thresholds; consecutive pairs bound the band searched in getLevelBar.
   */
  private float mlevelMeterConvList[] = {-54f, -48f, -42f, -36f, -30f, -24f, -21f, -18f, -15f, -12f,  -9f,  -6f,  -3f,   0f};
  private final int meterlevelwidth = 12;
  private int mLevels[];

  private Bitmap mLevelMeterBitmap;
  private Paint mPaint = new Paint();

  public LevelMeterView (Context context)
  {
    this(context, null);
  }

  public LevelMeterView (Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public LevelMeterView (Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    mLevelMeterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.levelmeter);
    mLevels = new int[2];
  }

  @Override
  protected void onDraw (Canvas canvas)
  {
    canvas.drawBitmap(mLevelMeterBitmap, 0, 0, null);
    mPaint.setColor(Color.argb(255, 200, 200, 200));
    // The stored level is doubled into pixels, so a level of 290 reaches x = 730.
    canvas.drawRect(150, 20, 150 + mLevels[0] * 2, 28, mPaint); // draw a rectangle for L Channel
    canvas.drawRect(150, 80, 150 + mLevels[1] * 2, 88, mPaint); // draw a rectangle for R Channel
  }

  /**
   * Finds the band holding dbPeak and the step within it, splitting each band's width into
   * eighths. Example: -20 dB falls in band -21..-18 (i = 6), step 0.375, first passes -19.875 at j
   * = 3, giving (5*12+3)*2+2 = 128. Peaks of 0 dB or more return 290, -64..-48 returns 2, lower
   * returns 0.
   */
  private int getLevelBar (float dbPeak)
  {
    float res;

    if (-48 < dbPeak)
    {
      for (int i = 1; i <= meterlevelwidth; i++)
      {
        if ((dbPeak >= mlevelMeterConvList[i]) && (dbPeak < mlevelMeterConvList[i + 1]))
        {
          res = (mlevelMeterConvList[i + 1] - mlevelMeterConvList[i]) / 8f;
          for (int j = 1; j <= 6; j++)
          {
            if (dbPeak < (mlevelMeterConvList[i] + (res * j)))
            {
              return (((i - 1) * meterlevelwidth) + j) * 2 + 2;
            }
          }
          return (((i - 1) * meterlevelwidth) + 12) * 2 + 2;
        }
      }
      return 290;
    }
    else if (-64 < dbPeak)
    {
      return 2;
    }
    else
    {
      return 0;
    }
  }

  public void SetMaxLevel (int maxLevel)
  {
    // The peak is scaled against 32768 and turned into decibels (base-10 logarithm). A peak of
    // 32768 gives 0 and thus 290; half scale gives -6 dB; a peak of 0 gives negative infinity and
    // thus 0.
    int level = getLevelBar((float)(20 * Math.log10(maxLevel / 32768.0)));
    mLevels[0] = level;
    mLevels[1] = level;
    invalidate();
  }
}
