/*
 * Holds a link's text and display style and serialises them into two arrays cached on first use.
 * getRaw carries the TextStyle, and getEncoded carries the label as length-prefixed UTF-8. Once
 * built, neither array changes if label or info is edited, and getRaw needs info to be set.
 */
package com.tt365.chat.msg;

import com.tt365.util.ByteCodec;
import com.tt365.util.TextStyle;

// 链接块
public final class LinkPacket extends MessageBlock {
    public String label = "";
    public TextStyle info = null;

    public LinkPacket() {
        kind = CODE_5;
    }

    @Override
    public final byte[] getRaw() {
        if(rawBytes != null) return rawBytes;
        byte[] fn = ByteCodec.encodeUtf8Prefixed(info.fontName);
        byte[] fs = ByteCodec.encodeUnsignedShort(info.fontSize);
        byte[] fc = ByteCodec.encodeInt(info.foreColor.getArgb());
        byte[] bc = ByteCodec.encodeInt(info.backColor.getArgb());
        byte[] at = ByteCodec.encodeUnsignedShort(info.ascentOffset);
        // The four fixed bytes are the kind plus bold, italic and underline. The rest is the font
        // name, size, two colours and ascentOffset, so an 8-byte name gives 4+8+2+4+4+2 = 24
        // bytes.
        rawBytes = new byte[4 + fn.length + fs.length + fc.length + bc.length + at.length];
        rawBytes[0] = kind;
        int pos = 1;
        System.arraycopy(fn, 0, rawBytes, pos, fn.length);
        pos += fn.length;
        System.arraycopy(fs, 0, rawBytes, pos, fs.length);
        pos += fs.length;
        // The flag bytes sit between the font size and the fore colour; the reading side must use
        // the same order.
        rawBytes[pos++] = info.bold;
        rawBytes[pos++] = info.italic;
        rawBytes[pos++] = info.underline;
        System.arraycopy(fc, 0, rawBytes, pos, fc.length);
        pos += fc.length;
        System.arraycopy(bc, 0, rawBytes, pos, bc.length);
        pos += bc.length;
        System.arraycopy(at, 0, rawBytes, pos, at.length);
        return rawBytes;
    }

    @Override
    public final byte[] getEncoded() {
        if(encodedBytes != null) return encodedBytes;
        encodedBytes = ByteCodec.encodeUtf8Prefixed(label);
        return encodedBytes;
    }
}
