/*
 * Describes a file attachment as a message block and builds two byte forms on demand, each cached
 * in rawBytes or encodedBytes on the first call, so later field changes are not reflected. getRaw
 * writes the kind byte, the width and height hints, then the title and the file name as encoded by
 * ByteCodec. getEncoded writes the file's last-modified time followed by its length.
 */
package com.tt365.chat.msg;

import com.tt365.ChatLayout;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;

import java.io.File;

public final class FileElement extends MessageBlock{
  public String title = "";
  public String fileName = "";
  public File file = null;
  public FrameCursor header = null;
  public int widthHint = ChatLayout.lineHeight;
  public int heightHint = ChatLayout.lineHeight;
  public int spacing = ChatLayout.lineHeight;
  public int padding = ChatLayout.lineHeight;
  public long timestamp = 0;
  public int count = 0;
  
  public FileElement(){
    kind = MessageBlock.CODE_3;
  }
  
  @Override
  public final byte[] getRaw(){
    if (rawBytes != null) return rawBytes;
    
    // A null or empty fileName falls back to the file's own name, so file must be set in that
    // case.
    if (fileName == null || fileName.equals("")){
      fileName = file.getName();
    }
    
    byte[] bytes3 = ByteCodec.encodeUtf8Prefixed(title);
    byte[] bytes4 = ByteCodec.encodeUtf8Prefixed(fileName);
    byte[] bytesRaw0 = new byte[3 + bytes3.length + bytes4.length];
    bytesRaw0[0] = kind;
    // Only the low eight bits of each hint survive the cast, so a hint of 300 is stored as 44.
    bytesRaw0[1] = (byte)widthHint;
    bytesRaw0[2] = (byte)heightHint;
    System.arraycopy(bytes3, 0, bytesRaw0, 3, bytes3.length);
    System.arraycopy(bytes4, 0, bytesRaw0, 3 + bytes3.length, bytes4.length);

    rawBytes = bytesRaw0;
    return rawBytes;
  }
  
  @Override
  public final byte[] getEncoded(){
    if (encodedBytes != null) return encodedBytes;
    
    // A length above Integer.MAX_VALUE does not fit this int cast.
    int length = (int)file.length();
    byte[] encoded = new byte[12];
    byte[] bytes1 = ByteCodec.encodeLong(file.lastModified());
    byte[] bytes2 = ByteCodec.encodeInt(length);
    System.arraycopy(bytes1, 0, encoded, 0, bytes1.length);
    System.arraycopy(bytes2, 0, encoded, 0 + bytes1.length, bytes2.length);
    
    encodedBytes = encoded;
    return encodedBytes;
  }
}
