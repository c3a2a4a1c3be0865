/*
 * Serialises a sender's display style and nickname. getRaw writes the kind, font name and size,
 * the three style flags, the fore and back colours, and finally ChatLayout.textSize rather than a
 * value from the profile style. getEncoded writes the nickname as length-prefixed UTF-8. Both
 * arrays are cached on first use.
 */
package com.tt365.chat.msg;

import com.tt365.ChatLayout;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextStyle;

// 资料块
public final class ProfilePacket extends MessageBlock {
    public String nickname = null;
    public char[] nameBuffer = new char[10];
    public int userId = 0;
    public TextStyle profile = null;

    public ProfilePacket() {
        kind = CODE_1;
    }

    @Override
    public final byte[] getRaw() {
        if(rawBytes != null) return rawBytes;
        byte[] fn = ByteCodec.encodeUtf8Prefixed(profile.fontName);
        byte[] fs = ByteCodec.encodeUnsignedShort(profile.fontSize);
        byte[] fc = ByteCodec.encodeInt(profile.foreColor.getArgb());
        byte[] bc = ByteCodec.encodeInt(profile.backColor.getArgb());
        // The trailing short is the global ChatLayout.textSize at the moment getRaw first runs, so
        // later text-size changes do not alter a packet that is already cached.
        byte[] ts = ByteCodec.encodeUnsignedShort(ChatLayout.textSize);
        rawBytes = new byte[4 + fn.length + fs.length + fc.length + bc.length + ts.length]; // 1 kind byte + 3 style bytes
        rawBytes[0] = kind;
        int pos = 1;
        System.arraycopy(fn, 0, rawBytes, pos, fn.length);
        pos += fn.length;
        System.arraycopy(fs, 0, rawBytes, pos, fs.length);
        pos += fs.length;
        rawBytes[pos++] = profile.bold;
        rawBytes[pos++] = profile.italic;
        rawBytes[pos++] = profile.underline;
        System.arraycopy(fc, 0, rawBytes, pos, fc.length);
        pos += fc.length;
        System.arraycopy(bc, 0, rawBytes, pos, bc.length);
        pos += bc.length;
        System.arraycopy(ts, 0, rawBytes, pos, ts.length);
        return rawBytes;
    }

    @Override
    public final byte[] getEncoded() {
        if(encodedBytes != null) return encodedBytes;
        // This result is cached like getRaw's, so nickname must be set before the first call to be
        // included.
        encodedBytes = ByteCodec.encodeUtf8Prefixed(nickname);
        return encodedBytes;
    }
}
