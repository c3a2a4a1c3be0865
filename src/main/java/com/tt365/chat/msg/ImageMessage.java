/*
 * Holds a link or image message: url, title, summary and description strings plus an optional
 * bitmap and file. getRaw builds and caches a header with the image size and file length, followed
 * by the description. getEncoded packs the other three strings. saveImageToFile supplies the file
 * whose length both headers report.
 */
package com.tt365.chat.msg;

import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;

public final class ImageMessage extends MessageBlock {

  public byte kind3;
  public byte flags;
  
  public String url; //图片的url地址
  public String title; //显示标题
  public String summary;
  public String description;
  
  public short imageWidth; //原始尺寸
  public short imageHeight;
  public int fileSize; //文件字节数
  public BitmapHolder image;
  public File file;
  public byte category;
  public boolean enabled;
  
  public ImageMessage() {
    super();
    kind3 = 1;
    flags = 0;
    url = "";
    title = "";
    summary = "";
    description = "";
    imageWidth = 0;
    imageHeight = 0;
    fileSize = 0;
    image = null;
    file = null;
    category = 0;
    enabled = true;
    
    kind = CODE_14;
  }

  @Override
  public byte[] getRaw() {
    byte[] res;
    // Returns the cache once built, so later changes to image, file or description appear only
    // after rawBytes is reset.
    if(rawBytes!=null)
      res = rawBytes;
    else {
      byte[] data = ByteCodec.encodeUtf8Prefixed(description);
      // Layout: kind, a 1, an image-present flag, width at 3, height at 5, file size at 7, then
      // the prefixed description from 11. The offsets assume two-byte shorts and four-byte ints.
      rawBytes = new byte[11+data.length];
      rawBytes[0] = kind;
      rawBytes[1] = 1;
      if(image==null)
        rawBytes[2] = 0;
      else
        rawBytes[2] = 1;
      // Also refreshes the fileSize, imageWidth and imageHeight fields; width and height are cut
      // to short.
      fileSize = 0;
      if(file!=null) {
        fileSize = (int)file.length();
      }
      imageWidth = 0;
      imageHeight = 0;
      if(image!=null && image.bitmap!=null) {
        imageWidth = (short) image.bitmap.getWidth();
        imageHeight = (short) image.bitmap.getHeight();
      }
      byte[] b3 = ByteCodec.encodeShort(imageWidth);
      byte[] b4 = ByteCodec.encodeShort(imageHeight);
      byte[] b5 = ByteCodec.encodeInt(fileSize);
      System.arraycopy(b3,0,rawBytes,3,b3.length);
      System.arraycopy(b4,0,rawBytes,5,b4.length);
      System.arraycopy(b5,0,rawBytes,7,b5.length);
      System.arraycopy(data,0,rawBytes,11,data.length);
      res = rawBytes;
    }
    return res;
  }

  @Override
  public byte[] getEncoded() {
    // Three length-prefixed UTF-8 strings back to back; description travels in getRaw.
    byte[] b1 = ByteCodec.encodeUtf8Prefixed(url);
    byte[] b2 = ByteCodec.encodeUtf8Prefixed(title);
    byte[] b3 = ByteCodec.encodeUtf8Prefixed(summary);
    byte[] res = new byte[b1.length+b2.length+b3.length];
    System.arraycopy(b1,0,res,0,b1.length);
    System.arraycopy(b2,0,res,b1.length,b2.length);
    System.arraycopy(b3,0,res,b1.length+b2.length,b3.length);
    return res;
  }

  /**
   * Same width, height and size block as getRaw's bytes 3–10, but image and its bitmap must be
   * non-null.
   */
  public byte[] encodeImageInfo() {
    fileSize = 0;
    if(file!=null) {
      fileSize = (int)file.length();
    }
    imageWidth = (short) image.bitmap.getWidth();
    imageHeight = (short) image.bitmap.getHeight();
    byte[] b3 = ByteCodec.encodeShort(imageWidth);
    byte[] b4 = ByteCodec.encodeShort(imageHeight);
    byte[] b5 = ByteCodec.encodeInt(fileSize);
    byte[] res = new byte[8];
    System.arraycopy(b3,0,res,0,b3.length);
    System.arraycopy(b4,0,res,2,b4.length);
    System.arraycopy(b5,0,res,4,b5.length);
    return res;
  }
  /**
   * Writes the bitmap as a JPEG temp file so fileSize can be taken from its length.
   */
  public void saveImageToFile() {
    File f = FileUtil.createTempFile("jpg");
    AnimatedImage.saveJpeg(image.bitmap, f);
    file = f;
  }
}
