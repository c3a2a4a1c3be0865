/*
 * The constructor reads the header and stored bytes and records the file offsets to patch. Each
 * read method then compares the running file offset in position against them and substitutes the
 * stored bytes in reverse order. skip advances position by the bytes actually skipped so the
 * offsets stay aligned.
 */
package com.tt365.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file after skipping its length-prefixed header and four stored bytes,
 * putting the stored bytes back in place of the two bytes after the header and
 * the last two bytes of the file.
 */
public final class PatchedFileInputStream extends InputStream
{
  private File file = null;
  private long fileLength = 0L;
  private FileInputStream stream = null;
  private long position = 0L;
  private long patchStart = 0L;
  private long patchEnd = 0L;
  private long tailStart = 0L;
  private byte[] patchBytes = new byte[4];

  public PatchedFileInputStream(File file) throws IOException
  {
    // The first byte gives the header length; as a Java byte, values of 128 and up are negative,
    // so no header bytes are skipped for them.
    int i = 0;
    this.file = file;
    this.fileLength = file.length();
    this.stream = new FileInputStream(file);
    byte[] header = new byte[1];
    if (this.stream.read(header) > 0)
    {
      i = header[0];
      if (i > 0)
      {
        byte[] skipped = new byte[i];
        this.stream.read(skipped);
      }
    }
    this.stream.read(this.patchBytes);
    // Data starts at offset n + 5 (length byte, n header bytes, four stored bytes). Example: a
    // length byte of 3 puts the stored bytes at offsets 4 to 7 and data at 8, so offsets 8 and 9
    // get patchBytes[3] and [2], and the last two offsets get [1] and [0].
    this.patchStart = i + 1 + 4;
    this.position = i + 1 + 4;
    this.patchEnd = (this.patchStart + 2L);
    // Three before the end, so offsets above it are exactly the last two bytes.
    this.tailStart = (this.fileLength - 3L);
  }

  @Override
  public final int available() throws IOException
  {
    return this.stream.available();
  }

  @Override
  public final void close()
  {
    // Each step swallows its own failure, so a failed sync still lets the stream close.
    try
    {
      if (this.stream != null)
        this.stream.getFD().sync();
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      if (this.stream != null)
        this.stream.close();
    }
    catch (Throwable ignored)
    {
    }
    try
    {
      super.close();
    }
    catch (Throwable ignored)
    {
    }
    this.stream = null;
  }

  @Override
  public final void mark(int readLimit)
  {
    this.stream.mark(readLimit);
  }

  @Override
  public final boolean markSupported()
  {
    return this.stream.markSupported();
  }

  @Override
  public final int read() throws IOException
  {
    int i = this.stream.read();
    if (i != -1)
    {
      if (this.position < this.patchEnd)
      {
        if (this.position == this.patchStart)
          i = this.patchBytes[3] & 0xFF;
        else if (this.position == this.patchStart + 1L)
          i = this.patchBytes[2] & 0xFF;
      }
      else if (this.position > this.tailStart)
      {
        if (this.position == this.fileLength - 2L)
          i = this.patchBytes[1] & 0xFF;
        else if (this.position == this.fileLength - 1L)
          i = this.patchBytes[0] & 0xFF;
      }
      // Advanced only when a byte was read, keeping position at the offset of the next byte.
      this.position += 1L;
    }
    return i;
  }

  @Override
  public final int read(byte[] buffer) throws IOException
  {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException
  {
    int i = this.stream.read(buffer, offset, length);
    if (i > 0)
    {
      if (this.position < this.patchEnd)
      {
        // Walks forward from the chunk start, replacing the bytes at patchStart and patchStart + 1
        // and stopping once patchEnd is reached.
        int j = 0;
        while (j < i)
        {
          if (this.position + j >= this.patchStart)
          {
            if (this.position + j == this.patchStart)
              buffer[offset + j] = this.patchBytes[3];
            else if (this.position + j == this.patchStart + 1L)
              buffer[offset + j] = this.patchBytes[2];
          }
          j++;
          if (this.position + j >= this.patchEnd)
            break;
        }
      }
      // Walks backward from the chunk end over offsets above tailStart. Example: with length 100,
      // a 10-byte chunk at offset 90 sets offset 99 to patchBytes[0] and 98 to [1], then stops at
      // 97.
      if (this.position + i > this.tailStart)
      {
        int k = i - 1;
        while (k >= 0)
        {
          if (this.position + k == this.fileLength - 2L)
            buffer[offset + k] = this.patchBytes[1];
          else if (this.position + k == this.fileLength - 1L)
            buffer[offset + k] = this.patchBytes[0];
          k--;
          if (this.position + k <= this.tailStart)
            break;
        }
      }
      this.position += (long)i;
    }
    return i;
  }

  @Override
  public final void reset() throws IOException
  {
    this.stream.reset();
  }

  @Override
  public final long skip(long count) throws IOException
  {
    long l = this.stream.skip(count);
    this.position += l;
    return l;
  }
}
