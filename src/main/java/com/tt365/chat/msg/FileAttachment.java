package com.tt365.chat.msg;

import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Message block that carries a file.
 */
public final class FileAttachment extends MessageBlock
{
    public File   file      = null;
    public String fileName  = "";
    public int    duration     = 0;

    public long   size      = 0;

    public FileAttachment()
    {
        super();
        kind = CODE_9;
    }

    /**
     * The result is built once and cached in rawBytes, so later changes to file or duration do not
     * show up in it. The layout is kind, duration, size, then the name. A 10-byte encoded name gives
     * 23 bytes, with duration at offset 1, size at offset 5 and the name at offset 13.
     */
    @Override
    public byte[] getRaw()
    {
        if (rawBytes != null)
            return rawBytes;

        // This local shadows the size field, which this method leaves unchanged.
        final long size = (file != null) ? (file.length()) : 0;
        if (file != null)
            fileName = file.getName();
        final byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
        final byte[] raw = new byte[1 + 4 + 8 + nameBytes.length];
        raw[0] = kind;
        final byte[] kindBytes = ByteCodec.encodeInt(duration);
        final byte[] sizeBytes = ByteCodec.encodeLong(size);
        System.arraycopy(kindBytes, 0, raw, 1, kindBytes.length);
        System.arraycopy(sizeBytes, 0, raw, 1 + kindBytes.length, sizeBytes.length);
        System.arraycopy(nameBytes, 0, raw, 1 + kindBytes.length + sizeBytes.length, nameBytes.length);
        rawBytes = raw;
        return rawBytes;
    }

    @Override
    public byte[] getEncoded()
    {
        Throwable ex = null;
        final byte[] bs = new byte[(int) file.length()];
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            int off = 0;
            int n;
            while (off < bs.length && (n = fis.read(bs, off, bs.length - off)) > 0)
                off += n;
        }
        catch (final Throwable tr)
        {
            ex = tr;
            tr.printStackTrace();
        }
        // The stream is closed before the rethrow, so a failed read does not leave it open.
        FileUtil.closeQuietly(fis);
        if (ex != null)
        {
            throw FileAttachment.<RuntimeException>sneakyThrow(ex);
        }
        return bs;
    }

    // rethrows without declaring the checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, so checked exceptions pass through
        // without being declared.
        throw (T) thrown;
    }
}
