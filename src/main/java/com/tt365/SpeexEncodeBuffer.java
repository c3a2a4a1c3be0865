/*
 * Holds a Speex encoder together with a 1024-sample PCM buffer, a 29-byte encoded-frame buffer,
 * and an output buffer, with write positions starting at 0.
 */
package com.tt365;

public final class SpeexEncodeBuffer {
    public Speex encoder = null;
    public int frameSize = 29;
    public short[] pcmBuffer = null;
    public byte[] encodedBuffer = null;
    public int pcmPos = 0;
    /**
     * Field initializers run in declaration order, so frameSize is already 29 here and the buffer
     * has room for 20 frames, which is 580 bytes.
     */
    public byte[] outBuffer = new byte[20 * frameSize];
    public int outPos = 0;

    public SpeexEncodeBuffer(Speex encoder) {
        this.encoder = encoder;

        this.pcmBuffer = new short[1024];
        this.encodedBuffer = new byte[this.frameSize];
    }


}
