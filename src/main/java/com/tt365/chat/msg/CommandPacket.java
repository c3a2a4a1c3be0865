/*
 * Serialises a command into two byte arrays, each built on first use and cached. getRaw holds the
 * kind, priority, channel and the length-prefixed UTF-8 text; getEncoded holds the command code
 * followed by the version byte.
 */
package com.tt365.chat.msg;

import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;

// 命令块
public final class CommandPacket extends MessageBlock {
    public String text = "";
    public BitmapHolder attachment = null;
    public int commandCode = 0;
    public byte version = 1;
    public int priority = 0;
    public int channel = 0;
    public int extraCount = 0;
    public int extraFlags = 0;

    public CommandPacket(int commandCode) {
        kind = MessageBlock.CODE_2;
        this.commandCode = commandCode;
    }

    @Override
    public final byte[] getRaw() {
        if(rawBytes != null) return rawBytes;
        byte[] content = ByteCodec.encodeUtf8Prefixed(text);
        rawBytes = new byte[3 + content.length];
        rawBytes[0] = kind;
        // The casts keep only the low 8 bits, so a priority of 300 is written as 44.
        rawBytes[1] = (byte) priority;
        rawBytes[2] = (byte) channel;
        System.arraycopy(content, 0, rawBytes, 3, content.length);
        return rawBytes;
    }

    @Override
    public final byte[] getEncoded() {
        if(encodedBytes != null) return encodedBytes;
        byte[] codeBytes = ByteCodec.encodeUnsignedShort(commandCode);
        // Three bytes: the command code as an unsigned short in bytes 0–1, then version in byte 2.
        encodedBytes = new byte[3];
        System.arraycopy(codeBytes, 0, encodedBytes, 0, 2);
        encodedBytes[2] = version;
        return encodedBytes;
    }
}
