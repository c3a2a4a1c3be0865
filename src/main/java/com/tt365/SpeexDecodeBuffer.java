/*
 * Holds a Speex decoder together with a 160-sample PCM buffer, an encoded buffer of frameSize + 12
 * = 172 bytes, and a read position that starts at 0.
 */
package com.tt365;

public final class SpeexDecodeBuffer {
    public Speex decoder = null;
    public int frameSize = 160;
    public byte[] encodedBuffer = new byte[0];
    public short[] pcmBuffer = new short[0];
    public int readPos = 0;

    public SpeexDecodeBuffer(Speex decoder) {
        this.decoder = decoder;

        this.encodedBuffer = new byte[this.frameSize + 12];
        this.pcmBuffer = new short[this.frameSize];
        this.readPos = 0;
    }

}
