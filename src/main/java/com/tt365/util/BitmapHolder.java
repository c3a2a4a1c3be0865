/*
 * Holds one decoded image with its size, a thumbnail size and a drawable that wraps it, and offers
 * static loaders that fill a given holder from an asset, a file, a bounded decode or a video
 * frame. Each loader catches every Throwable, so a failure shows up only as fields left null, zero
 * or unchanged. The raw bitmap keeps the full decode whenever a reduced copy is made, and recycle
 * releases both bitmaps. The size and type probes decode only the image bounds, so no pixels are
 * allocated.
 */
package com.tt365.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class BitmapHolder
{
  public int width = 0;

  public int height = 0;

  /**
   * Every loader here sets thumbWidth and thumbHeight equal to width and height.
   */
  public int thumbWidth = 0;

  public int thumbHeight = 0;

  /**
   * Set only by loadScaled and loadVideoThumbnail, where it keeps the source that bitmap was cut
   * from.
   */
  public Bitmap rawBitmap = null;

  public Bitmap bitmap = null;

  public BitmapDrawable drawable = null;

  /**
   * Returns a center-cropped copy of exactly targetWidth by targetHeight, or null after printing
   * the trace if ThumbnailUtils throws.
   */
  public static Bitmap thumbnail(Bitmap source, int targetWidth, int targetHeight)
  {
    Bitmap result = null;
    try {
      result = ThumbnailUtils.extractThumbnail(source, targetWidth, targetHeight, 2);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return result;
  }

  public static String readMimeType(String path) {
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;

      BitmapFactory.decodeFile(path, options);

      int i = options.outHeight;
      // A file that is not a decodable image reports no positive bounds, so it yields null instead
      // of a type.
      if ((options.outWidth <= 0) || (i <= 0))
        return null;
      return options.outMimeType;
    }
    catch (Throwable t)
    {
    }
    return null;
  }

  /**
   * Each recycle call is guarded on its own, so a failure on one bitmap still lets the other be
   * released; nulling the references makes a second call do nothing, while the size fields keep
   * their values.
   */
  public static void recycle(BitmapHolder holder)
  {
    if (holder != null) {
      if (holder.rawBitmap != null) {
        try {
          holder.rawBitmap.recycle();
        }
        catch (Throwable t) {
        }
        holder.rawBitmap = null;
      }
      if (holder.bitmap != null) {
        try {
          holder.bitmap.recycle();
        }
        catch (Throwable t) {
        }
        holder.bitmap = null;
      }
      holder.drawable = null;
    }
  }

  public static void loadFromAssets(BitmapHolder holder, AssetManager assets, String name, int flags) {
    InputStream in = null;
    try {
      in = assets.open(name);
      // If decoding yields null, getWidth throws below, and the catch leaves bitmap null and the
      // sizes unchanged.
      holder.bitmap = BitmapFactory.decodeStream(in);
      holder.drawable = new BitmapDrawable(holder.bitmap);
      holder.width = holder.bitmap.getWidth();
      holder.height = holder.bitmap.getHeight();
      holder.thumbWidth = holder.width;
      holder.thumbHeight = holder.height;
    } catch (Throwable t) {
      t.printStackTrace();
      holder.bitmap = null;
    }
    // Closing after the try block runs on both the success and the failure path.
    FileUtil.closeQuietly(in);
  }

  public static void setBitmap(BitmapHolder holder, Bitmap source, int flags) {
    try {
      // The holder takes the caller's bitmap as its own, so a later recycle on this holder also
      // recycles the caller's bitmap.
      holder.bitmap = source;
      holder.drawable = new BitmapDrawable(source);
      holder.width = source.getWidth();
      holder.height = source.getHeight();
      holder.thumbWidth = holder.width;
      holder.thumbHeight = holder.height;
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void loadFromFile(BitmapHolder holder, File file, int flags) {
    FileInputStream in = null;
    try {
      // A missing file returns before any field is touched, so the holder keeps whatever it held
      // before.
      if (!file.exists())
      {
        return;
      }
      in = new FileInputStream(file);

      holder.bitmap = BitmapFactory.decodeStream(in);
      holder.drawable = new BitmapDrawable(holder.bitmap);
      holder.width = holder.bitmap.getWidth();
      holder.height = holder.bitmap.getHeight();
      holder.thumbWidth = holder.width;
      holder.thumbHeight = holder.height;
    } catch (Throwable t) {
    }
    FileUtil.closeQuietly((InputStream) in);
  }

  public static void loadScaled(BitmapHolder holder, String path, int maxWidth, int maxHeight, int flags)
  {
    Bitmap scaled = null;
    try {
      // A sample size of 1 decodes at full size when the image already fits.
      int sampleSize = 1;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);

      int i = options.outHeight;
      int j = options.outWidth;

      // Pick the larger of the two downscale ratios as sample size
      if ((i > maxHeight) || (j > maxWidth)) {
        // For a 4000 by 3000 image with 1000 by 1000 bounds, the height ratio is round(3.0) = 3
        // and the width ratio round(4.0) = 4, so the decode samples by 4.
        sampleSize = Math.round((float) i / maxHeight);
        int widthRatio = Math.round((float) j / maxWidth);
        if (sampleSize <= widthRatio) {
          sampleSize = widthRatio;
        }
      }
      options.inSampleSize = sampleSize;

      options.inJustDecodeBounds = false;

      holder.rawBitmap = BitmapFactory.decodeFile(path, options);

      // Rounding can pick a smaller ratio than needed, for example round(1.4) = 1, so the sampled
      // image may still exceed the bounds and is checked again.
      int k = holder.rawBitmap.getWidth();
      int m = holder.rawBitmap.getHeight();
      if ((k > maxWidth) || (m > maxHeight))
      {
        // Keep the aspect ratio inside the bounds
        if ((long) k * maxHeight >= (long) m * maxWidth) {
          // For a 1000 by 750 decode in 800 by 800 bounds, 800000 >= 600000, so width binds and
          // the height becomes 750 * 800 / 1000 = 600, giving 800 by 600.
          maxHeight = m * maxWidth / k;
        } else {
          maxWidth = k * maxHeight / m;
        }

        // The target has the bitmap's aspect ratio up to integer truncation, so the center crop
        // trims little or nothing.
        scaled = ThumbnailUtils.extractThumbnail(holder.rawBitmap, maxWidth, maxHeight, 2);

        holder.bitmap = scaled;
        holder.width = maxWidth;
        holder.height = maxHeight;
        holder.thumbWidth = maxWidth;
        holder.thumbHeight = maxHeight;
      }
      else {
        // On failure here the sizes are still set, while bitmap keeps its previous value.
        try {
          holder.bitmap = ThumbnailUtils.extractThumbnail(holder.rawBitmap, k, m, 2);
        }
        catch (Throwable ignored) {
        }
        holder.width = k;
        holder.height = m;
        holder.thumbWidth = k;
        holder.thumbHeight = m;
      }

      holder.drawable = new BitmapDrawable(holder.bitmap);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  public static void readImageSize(String path, int[] size) {
    try {
      // Zeroing first means a decode that throws leaves the size as 0 by 0; index 0 is width and
      // index 1 is height.
      size[1] = 0;
      size[0] = 0;

      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);

      size[1] = options.outHeight;
      size[0] = options.outWidth;
    } catch (Throwable t) {
    }
  }

  public static void loadFromFileSafe(BitmapHolder holder, File file, int flags) {
    PatchedFileInputStream in = null;
    try {
      if (!file.exists())
      {
        return;
      }
      in = new PatchedFileInputStream(file);

      holder.bitmap = BitmapFactory.decodeStream(in);
      // The drawable is built only when flags is positive, and on failure both bitmap and drawable
      // are cleared, unlike loadFromFile.
      if (flags > 0)
      {
        holder.drawable = new BitmapDrawable(holder.bitmap);
      }
      holder.width = holder.bitmap.getWidth();
      holder.height = holder.bitmap.getHeight();
      holder.thumbWidth = holder.width;
      holder.thumbHeight = holder.height;
    } catch (Throwable t) {
      holder.bitmap = null;
      holder.drawable = null;
      t.printStackTrace();
    }
    FileUtil.closeQuietly(in);
  }

  public static void loadVideoThumbnail(BitmapHolder holder, String path, int targetWidth, int targetHeight, int flags) {
    try {
      Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, 3);

      // No frame means the holder is left exactly as it was.
      if (frame == null)
      {
        return;
      }

      holder.rawBitmap = frame;
      // If the crop returns null, getWidth throws, and the catch leaves rawBitmap set with bitmap
      // null.
      holder.bitmap = thumbnail(frame, targetWidth, targetHeight);
      holder.width = holder.bitmap.getWidth();
      holder.height = holder.bitmap.getHeight();
      holder.thumbWidth = holder.width;
      holder.thumbHeight = holder.height;
      holder.drawable = new BitmapDrawable(holder.bitmap);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
