/*
 * Collects audio from datagrams read off Settings.socket on its own thread and hands it out in
 * 29-byte-frame chunks. run appends the payload of each message-id 22 datagram to audioBuffer
 * under lock, and takeAudio, called from another thread, removes whole frames from the front under
 * the same lock. stop ends the loop by shortening the socket timeout.
 */
package com.tt365.call;

import com.tt365.util.ByteCodec;

import java.net.DatagramPacket;

public final class AudioReceiver implements Runnable {
    /**
     * Grows from 20480 bytes as needed, up to 102400; bufferedBytes counts the valid bytes at its
     * front.
     */
    public byte[] audioBuffer = new byte[20480];
    public int bufferedBytes = 0;
    public Object lock = new Object();
    public boolean stopped = false;
    public Thread thread = null;
    public int packetCount = 0;

    public final void start() {
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    public final byte[] takeAudio() {
        byte[] chunk = null;
        synchronized (lock) {
            // audio is handed out in whole 29-byte frames, at least 25 frames at a time
            if (this.bufferedBytes >= 725) {
                // Example: 800 buffered bytes give 27 frames, a 783-byte chunk, and the 17 bytes
                // left over are shifted to the front.
                int chunkLen = this.bufferedBytes / 29 * 29;
                chunk = new byte[chunkLen];
                System.arraycopy(this.audioBuffer, 0, chunk, 0, chunkLen);
                if (this.bufferedBytes - chunkLen > 0) {
                    System.arraycopy(this.audioBuffer, chunkLen, this.audioBuffer, 0, this.bufferedBytes - chunkLen);
                }
                this.bufferedBytes -= chunkLen;
            }
        }
        // Null when fewer than 725 bytes are buffered.
        return chunk;
    }

    public final void stop() {
        stopped = true;
        try {
            // A 1 ms timeout makes later receive calls in run throw SocketTimeoutException instead
            // of blocking, which ends the loop through its catch.
            Settings.socket.setSoTimeout(1);
        } catch (Throwable th) {
        }
        thread = null;
    }

    @Override
    public final void run() {
        try {
            byte[] buf = new byte[5120];
            while (!stopped) {
                DatagramPacket pack = new DatagramPacket(buf, buf.length);
                Settings.socket.receive(pack);
                int pL = pack.getLength();
                byte[] bs = pack.getData();
                // Header: 4-byte length tL covering the id byte and payload, the id at byte 4,
                // payload from byte 5.
                int tL = ByteCodec.decodeInt(bs, 0);
                int mid = bs[4];
                if (this.packetCount < 5) {
                    System.out.println("PlayThread2 receive, pL=" + pL + ", tL=" + tL + ", msgid=" + mid + ", PHMS.AudioData=" + (byte) 22);
                }
                // Example: pL 62 accepts tL from 1 to 58; tL 58 yields 57 payload bytes.
                if (tL < 1 || tL > pL - 4) {
                    System.out.println("???, bad packet! pL<4+tL");
                } else {
                    int minLen;
                    this.packetCount++;
                    if (mid == (byte) 22) {
                        minLen = tL - 1;
                        synchronized (this.lock) {
                            boolean tooBig = false;
                            if (this.bufferedBytes + minLen > this.audioBuffer.length) {
                                // New size is the old length plus this payload plus 1024 spare;
                                // above 102400 the payload is not appended.
                                int bufferLen = ((this.audioBuffer.length + minLen) + 1024);
                                if (bufferLen < this.bufferedBytes + minLen) {
                                    bufferLen = this.bufferedBytes + minLen;
                                }
                                if (bufferLen > 102400) {
                                    tooBig = true;
                                } else {
                                    byte[] tmp = new byte[bufferLen];
                                    if (this.bufferedBytes > 0) {
                                        System.arraycopy(this.audioBuffer, 0, tmp, 0, this.bufferedBytes);
                                    }
                                    this.audioBuffer = tmp;
                                }
                            }
                            if (!tooBig) {
                                System.arraycopy(bs, 5, this.audioBuffer, this.bufferedBytes, minLen);
                                this.bufferedBytes += minLen;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Any exception, including the timeout stop causes, ends the thread after printing its
            // trace.
            ex.printStackTrace();
        }
    }
}
