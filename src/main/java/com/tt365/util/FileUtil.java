/*
 * Static file and stream helpers: making uniquely named files in TT365.dataDir, reading UTF-8 text
 * lines from a byte stream, copying a file plainly or with a scrambled header, fitting a width and
 * height into a bound, and quietly syncing, closing or deleting. The copy methods keep any
 * failure, sync and close both streams through the syncAndClose overloads, and only then rethrow
 * it with sneakyThrow, so checked exceptions reach callers without being declared. The close,
 * delete and sync helpers accept null and swallow every Throwable.
 */
package com.tt365.util;

import com.tt365.TT365;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class FileUtil
{
    /**
     * 在数据目录中创建一个不重名的新文件
     * 
     * @param ext 扩展名
     * @return 新文件，失败时为null
     */
    public static File createTempFile(String ext)
    {
        try
        {
            // A null extension becomes empty, so the name still ends in a dot, e.g. "bg123.".
            if (ext == null)
                ext = "";
            // Names are "bg" plus the current millisecond count; on a clash the id is bumped until
            // an unused name turns up, e.g. bg1000 existing leads to trying bg1001, then bg1002.
            long id = System.currentTimeMillis();
            String name = "bg" + id;
            File file = new File(TT365.dataDir, name + "." + ext);
            if (file.exists())
            {
                // Incremented before the loop so the first retry uses id+1; the loop is entered
                // because it tests the old, existing file once more.
                id++;
                while (file.exists())
                {
                    name = "bg" + id;
                    file = new File(TT365.dataDir, name + "." + ext);
                    id++;
                }
            }
            
            file.createNewFile();
            return file;
        }
        catch (Throwable e)
        {
        }
        // Reached only when something in the try threw; the error is discarded, so callers must
        // check for null.
        return null;
    }
    
    /**
     * 从缓冲区读取一行文字
     * 
     * @param mStream 缓冲区
     * @param tmp 转换用缓冲区
     * @return 读到的行文字
     */
    public static String readLine(InputStream mStream, char[] tmp)
    {
        // Decodes UTF-8 by hand, one lead byte at a time, into tmp, which must hold the whole
        // line; a write past its end throws, is caught below, printed, and yields null.
        try
        {
            String line = null;
            int ofs = 0;
            int len = 0;
            
            byte[] buffer = new byte[1];
            int utf8 = 0;
            byte[] buf2 = new byte[2];
            
            // Stops at end of stream, at a line terminator, or when a multi-byte sequence is cut
            // short, keeping the chars decoded so far.
            while ((len = mStream.read(buffer)) == 1)
            {
                utf8 = buffer[0] & 0xff;
                // '\n' ends the line; '\r' does too but first swallows the next byte as the '\n'
                // of a CRLF pair. Neither terminator is stored.
                if (utf8 == '\n')
                {
                    break;
                }
                else if (utf8 == '\r')
                {
                    // skip end
                    mStream.read(buffer);
                    break;
                }
                else if (utf8 < 0x80)
                { // 1 byte
                    tmp[ofs++] = (char)utf8;
                }
                else if (utf8 >= 0xF0)
                { // 4 bytes
                    // Four-byte form: three continuation bytes, and ofs advances by the count
                    // Character.toChars writes, 2 for a code point above 0xFFFF (a surrogate
                    // pair).
                    byte[] buf3 = new byte[3];
                    if ((len = mStream.read(buf3)) != 3)
                        break;
                    int cp = ((utf8 & 0x7) << 18) + ((buf3[0] & 0x3F) << 12) + ((buf3[1] & 0x3F) << 6) + (buf3[2] & 0x3F);
                    ofs += Character.toChars(cp, tmp, ofs);
                }
                else if (utf8 >= 0xE0)
                { // 3 bytes
                    if ((len = mStream.read(buf2)) != 2)
                        break;
                    // Three-byte form: 4 bits from the lead byte and 6 from each continuation,
                    // e.g. E4 B8 AD gives (0x4<<12)+(0x38<<6)+0x2D = 0x4E2D.
                    tmp[ofs++] = (char)(((utf8 & 0xF) << 12) + ((buf2[0] & 0x3F) << 6) + (buf2[1] & 0x3F));
                }
                else
                { // 2 bytes
                    if ((len = mStream.read(buffer)) != 1)
                        break;
                    // Two-byte form: 5 bits from the lead plus 6, e.g. C3 A9 gives (0x03<<6)+0x29
                    // = 0xE9.
                    tmp[ofs++] = (char)(((utf8 & 0x1F) << 6) + (buffer[0] & 0x3F));
                }
                
                if (ofs > tmp.length)
                    break;
            }
            
            // No chars collected gives null, so an empty line and end of stream look the same to
            // the caller.
            if (ofs != 0)
                line = new String(tmp, 0, ofs);
            
            return line;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Null-safe close that discards any error.
     */
    public static void closeQuietly(ByteArrayOutputStream stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * The delete result and any error are ignored.
     */
    public static void deleteQuietly(File f)
    {
        if (f != null)
            try
            {
                f.delete();
            }
            catch (Throwable e)
            {
            }
    }
    
    /**
     * 文件拷贝，从fromFile到toFile
     * 
     * @param fromFile 源文件
     * @param toFile 目标文件
     */
    public static void copyFile(File fromFile, File toFile)
    {
        if (fromFile == null || toFile == null)
            return;
        
        // Declared outside the try so both can still be closed after a failure.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Throwable t = null;
        try
        {
            fis = new FileInputStream(fromFile);
            fos = new FileOutputStream(toFile);
            // Copies in 5 KB chunks until read returns -1; size starts at 1 only to enter the
            // loop.
            byte[] buffer = new byte[5 * 1024];
            int size = 1;
            while (size > 0)
            {
                size = fis.read(buffer);
                if (size > 0)
                    fos.write(buffer, 0, size);
            }
            fos.flush();
        }
        catch (Throwable e)
        {
            // Kept instead of thrown so both streams are closed first.
            t = e;
        }
        
        syncAndClose(fis);
        syncAndClose(fos);
        
        // sneakyThrow throws by itself; the throw keyword only satisfies the compiler, letting a
        // checked IOException reach the caller undeclared.
        if (t != null)
            throw sneakyThrow(t);
    }
    
    /**
     * Sync and close sit in separate try blocks, so a failed sync still closes the stream.
     */
    public static void syncAndClose(FileInputStream input)
    {
        if (input != null)
        {
            try
            {
                input.getFD().sync();
            }
            catch (Throwable e)
            {
            }
            
            try
            {
                input.close();
            }
            catch (Throwable e)
            {
            }
        }
    }
    
    /**
     * Same two steps for an output stream: force buffered data to the device, then close, each
     * error ignored.
     */
    public static void syncAndClose(FileOutputStream output)
    {
        if (output != null)
        {
            try
            {
                output.getFD().sync();
            }
            catch (Throwable e)
            {
            }
            
            try
            {
                output.close();
            }
            catch (Throwable e)
            {
            }
        }
    }
    
    public static void closeQuietly(InputStream input)
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    /**
     * Same sync-then-close pairing for a RandomAccessFile.
     */
    public static void syncAndClose(RandomAccessFile output)
    {
        if (output != null)
        {
            try
            {
                output.getFD().sync();
            }
            catch (Throwable e)
            {
            }
            
            try
            {
                output.close();
            }
            catch (Throwable e)
            {
            }
        }
    }
    
    /**
     * 按照原始比例缩小宽高，直至不超过max-size
     * 
     * @param w 原始宽
     * @param h 原始高
     * @param maxSize 最大尺寸
     * @return 缩小后的宽和高
     */
    public static int[] fitSize(int w, int h, int maxSize)
    {
        int[] wh = new int[2];
        // Already within the bound: returned unchanged, even when zero or negative.
        if (w <= maxSize && h <= maxSize)
        {
            wh[0] = w;
            wh[1] = h;
        }
        else if (w <= 0 || h <= 0 || maxSize <= 0)
        {
            // A non-positive side or bound is returned as is, which also keeps the divisions below
            // away from zero.
            wh[0] = w;
            wh[1] = h;
        }
        else if (w == h)
        {
            wh[0] = maxSize;
            wh[1] = maxSize;
        }
        else if (w > h)
        {
            // The longer side becomes maxSize and the other scales by integer division,
            // truncating: 800x600 into 400 gives 400x300, 1000x333 gives 400x133.
            wh[0] = maxSize;
            wh[1] = wh[0] * h / w;
        }
        else
        {
            // Portrait mirror: 600x800 into 400 gives 300x400.
            wh[1] = maxSize;
            wh[0] = wh[1] * w / h;
        }
        return wh;
    }
    
    /**
     * 在文件头部写入随机长度的无意义字节，前两个和最后两个字节被改成't'，
     * 原字节保存在随机字节之后的4个字节中
     * 
     * @param fromFile 源文件
     * @param toFile 目标文件
     */
    public static void copyWithHeader(File fromFile, File toFile)
    {
        if (fromFile == null || toFile == null)
            return;
        
        FileInputStream fis = null;
        RandomAccessFile raf = null;
        
        Throwable t = null;
        
        try
        {
            // Cast to int; used to find the last two byte positions while streaming.
            int totalBytes = (int)fromFile.length();
            fis = new FileInputStream(fromFile);
            raf = new RandomAccessFile(toFile, "rw");
            
            // Header layout: one byte holding offset, offset filler bytes, then a 4-byte slot for
            // the saved originals, so content starts at offset + 5; e.g. offset 3 puts the slot at
            // 4..7 and data from 8.
            int offset = RandomUtil.randomIndex(9);
            final byte[] OFFSET_BYTES = new byte[offset + 1 + 4];
            // [00] = 偏移量
            OFFSET_BYTES[0] = (byte)offset;
            // [1~n] = 伪随机字节
            for (int i = 1; i <= offset; i++)
                OFFSET_BYTES[i] = (byte)RandomUtil.randomIndex(9);
            
            raf.seek(0);
            // The slot goes out as zeros now and is overwritten at the end once the saved bytes
            // are known.
            raf.write(OFFSET_BYTES);
            
            // tmp stores the originals reversed: tmp[3] is byte 0, tmp[2] byte 1, tmp[1] the
            // second-to-last, tmp[0] the last.
            byte[] tmp = new byte[4];
            byte[] buffer = new byte[5 * 1024];
            int size = 1, p = 0;
            while (size > 0)
            {
                size = fis.read(buffer);
                if (size > 0)
                {
                    // p is the file position of buffer[0]; only chunks covering positions 0 and 1
                    // are scanned, and the scan stops past them.
                    if (p < 2)
                    {
                        for (int i = 0; i < size; i++)
                        {
                            if (p + i == 0)
                            {
                                tmp[3] = buffer[i];
                                buffer[i] = 't';
                            }
                            else if (p + i == 1)
                            {
                                tmp[2] = buffer[i];
                                buffer[i] = 't';
                            }
                            else if (p + i > 1)
                                break;
                        }
                    }
                    // The chunk reaches the last two positions, so it is scanned backwards, e.g.
                    // 10000 bytes in 5120-byte chunks: second chunk p=5120, indices 4878 and 4879
                    // are positions 9998 and 9999.
                    if (p + size > totalBytes - 3)
                    {
                        for (int i = size - 1; i >= 0; i--)
                        {
                            if (p + i == totalBytes - 2)
                            {
                                tmp[1] = buffer[i];
                                buffer[i] = 't';
                            }
                            else if (p + i == totalBytes - 1)
                            {
                                tmp[0] = buffer[i];
                                buffer[i] = 't';
                            }
                            else if (p + i < totalBytes - 2)
                                break;
                        }
                    }
                    
                    raf.write(buffer, 0, size);
                    
                    p += size;
                }
            }
            // Back to the reserved slot just past the offset byte and filler to store the four
            // originals.
            raf.seek(offset + 1);
            raf.write(tmp);
        }
        catch (Throwable e)
        {
            // Printed here, then rethrown once both files are closed.
            t = e;
            e.printStackTrace();
        }
        
        syncAndClose(fis);
        
        syncAndClose(raf);
        
        if (t != null)
            throw sneakyThrow(t);
    }
    
    /**
     * Only forces data to the device and leaves the file open; errors are ignored.
     */
    public static void syncFile(RandomAccessFile raf)
    {
        if (raf != null)
        {
            try
            {
                raf.getFD().sync();
            }
            catch (Throwable e)
            {
            }
        }
    }
    
    /**
     * 不声明地重新抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked, so any Throwable, checked or not, propagates without a
        // throws clause; the method never returns normally.
        throw (T)thrown;
    }
}
