/*
 * One entry of the preset list: the packaged resource that ImageArrayAdapter shows as a thumbnail,
 * and its label.
 */
package jp.co.solritec.vscamera.view;

public class PresetListItem
{
  private int mImageId;
  private String mText;

  public PresetListItem (int imageId, String text)
  {
    mImageId = imageId;
    mText = text;
  }

  public int getImageId ()
  {
    return mImageId;
  }

  public String getText ()
  {
    return mText;
  }
}
