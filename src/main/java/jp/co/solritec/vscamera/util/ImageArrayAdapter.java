/*
 * Fills list rows from PresetListItem entries, each showing its text and a thumbnail. The
 * thumbnail is decoded from the item's resource id. If that decode yields nothing, a frame is
 * taken from the same resource read as media. It is then shrunk so its longer side is at most 70
 * px.
 */
package jp.co.solritec.vscamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import jp.co.solritec.vscamera.R;
import jp.co.solritec.vscamera.view.PresetListItem;

public class ImageArrayAdapter extends ArrayAdapter<PresetListItem>
{
  private int resourceId;
  private List<PresetListItem> items;
  private LayoutInflater inflater;
  private ThumbnailUtils mThumbnailUtils = new ThumbnailUtils();

  public ImageArrayAdapter (Context c, int resourceId, List<PresetListItem> items)
  {
    super(c, resourceId, items);
    this.resourceId = resourceId;
    this.items = items;
    inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView (int position, View convertView, ViewGroup parent)
  {
    View view;

    // Reuses the recycled row when the list supplies one; only a fresh row is inflated, and
    // without a parent.
    if (convertView != null)
    {
      view = convertView;
    }
    else
    {
      view = inflater.inflate(resourceId, null);
    }

    PresetListItem item = items.get(position);
    Context c = getContext();

    TextView text = view.findViewById(R.id.item_text);
    text.setText(item.getText());

    ImageView imageView = view.findViewById(R.id.item_image);
    Bitmap bmp = BitmapFactory.decodeResource(c.getResources(), item.getImageId());
    // A null decode means the resource is not a decodable image. The frame nearest 10
    // microseconds, at or before a sync frame, is pulled from it through an android.resource URI.
    if(null == bmp)
    {
      Uri ImageUri = Uri.parse("android.resource://" + c.getPackageName() + "/" + item.getImageId());
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      retriever.setDataSource(c.getApplicationContext(), ImageUri);
      bmp = retriever.getFrameAtTime(10, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
      try
      {
        retriever.release();
      }
      catch (IOException e)
      {
      }
    }

    int w = bmp.getWidth();
    int h = bmp.getHeight();
    int longSide = Math.max(w, h);

    float maxSide = 70.0f;
    // Keeps the aspect ratio: a 140x100 bitmap gives ratio 0.5 and becomes 70x50. Bitmaps already
    // within 70 px are left unchanged.
    if (longSide > maxSide)
    {
      float ratio = maxSide / longSide;
      Bitmap resized = Bitmap.createScaledBitmap(bmp, Math.round(w * ratio), Math.round(h * ratio), true);
      // The full-size source is freed once the scaled copy exists, since only the copy is
      // displayed.
      bmp.recycle();
      bmp = resized;
    }
    imageView.setImageBitmap(bmp);

    return view;
  }
}
