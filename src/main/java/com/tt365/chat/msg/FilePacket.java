/*
 * Describes a file transfer and serialises it. getRaw builds a cached header from the local file
 * and an optional thumbnail file, and as a side effect fills localName and remoteName from their
 * file names. getEncoded returns only the two file sizes, is rebuilt on every call, and reads both
 * files, so both must be set.
 */
package com.tt365.chat.msg;

import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;

import java.io.File;

// 文件块
public final class FilePacket extends MessageBlock {
    public String caption = "";
    public long offset = 0;
    public File localFile = null;
    public boolean finished = false;
    public String localName = "";
    public int fileType = 0;
    public long totalSize = 0;
    public File thumbFile = null;
    public String remoteName = "";
    public BitmapHolder fileInfo = null;

    public FilePacket() {
        kind = MessageBlock.CODE_8;
    }

    @Override
    public final byte[] getRaw() {
        if(rawBytes != null) return rawBytes;
        // The local file size is kept as a long and written as an 8-byte long.
        long longi = localFile != null ? localFile.length() : 0;
        if(localFile != null) {
            localName = localFile.getName();
        }
        // The thumbnail size goes through int. A missing thumbnail writes 0 and keeps whatever
        // remoteName was already set.
        int step = thumbFile != null ? (int)thumbFile.length() : 0;
        if(thumbFile != null) {
            remoteName = thumbFile.getName();
        }
        // Field order: kind, fileType, local size, local name, two fixed shorts, thumbnail size,
        // thumbnail name, two more fixed shorts. A missing local file writes size 0 and keeps the
        // existing localName.
        byte[] tb = ByteCodec.encodeInt(fileType);
        byte[] lb = ByteCodec.encodeLong(longi);
        byte[] nb = ByteCodec.encodeUtf8Prefixed(localName);
        byte[] vb = ByteCodec.encodeUnsignedShort(320);
        byte[] zb = ByteCodec.encodeUnsignedShort(240);
        byte[] sb = ByteCodec.encodeInt(step);
        byte[] hb = ByteCodec.encodeUtf8Prefixed(remoteName);
        byte[] wb = ByteCodec.encodeUnsignedShort(160);
        byte[] cb = ByteCodec.encodeUnsignedShort(160);
        rawBytes = new byte[25 + nb.length + hb.length]; // 1+4+8+2+2+4+2+2 plus both encoded names
        rawBytes[0] = kind;
        int pos = 1;
        System.arraycopy(tb, 0, rawBytes, pos, tb.length);
        pos += tb.length;
        System.arraycopy(lb, 0, rawBytes, pos, lb.length);
        pos += lb.length;
        System.arraycopy(nb, 0, rawBytes, pos, nb.length);
        pos += nb.length;
        System.arraycopy(vb, 0, rawBytes, pos, vb.length);
        pos += vb.length;
        System.arraycopy(zb, 0, rawBytes, pos, zb.length);
        pos += zb.length;
        System.arraycopy(sb, 0, rawBytes, pos, sb.length);
        pos += sb.length;
        System.arraycopy(hb, 0, rawBytes, pos, hb.length);
        pos += hb.length;
        System.arraycopy(wb, 0, rawBytes, pos, wb.length);
        pos += wb.length;
        System.arraycopy(cb, 0, rawBytes, pos, cb.length);
        return rawBytes;
    }

    @Override
    public final byte[] getEncoded() {
        // Bytes 0–3 hold the local file length and bytes 4–7 the thumbnail length, each cut to an
        // int.
        byte[] result = new byte[8];
        byte[] lb = ByteCodec.encodeInt((int)localFile.length());
        byte[] sb = ByteCodec.encodeInt((int)thumbFile.length());
        System.arraycopy(lb, 0, result, 0, 4);
        System.arraycopy(sb, 0, result, 4, 4);
        return result;
    }
}
