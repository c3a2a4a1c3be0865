/*
 * Sends buffered audio over Settings.socket to host Settings.sessionId and port
 * Settings.retryCount on its own thread. Each pass blocks in wait() on this object until notified
 * or interrupted, then, under lock, takes whole 29-byte frames from the front of audioBuffer and
 * wraps them in one datagram. Producers should update audioBuffer and bufferedBytes under lock and
 * then notify this object to trigger a send.
 */
package com.tt365.call;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;

import java.net.DatagramPacket;
import java.net.InetAddress;

public final class AudioSender implements Runnable {
    public byte[] audioBuffer = new byte[20480];
    public int bufferedBytes = 0;
    public Object lock = new Object();
    public boolean stopped = false;
    public Thread thread = null;
    public int packetCount = 0;

    public final void start() {
        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.stopped = true;
        Thread t = this.thread;
        if (t != null) {
            // Interrupting wakes the wait() in run; the InterruptedException is swallowed, the
            // pass finishes, and the loop then sees stopped.
            t.interrupt();
        }
        this.thread = null;
    }

    @Override
    public final void run() {
        try {
            while (!this.stopped) {
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (Throwable ex) {
                }
                byte[] ret = null;
                synchronized (this.lock) {
                    // audio is sent in whole 29-byte frames, at least 25 frames at a time
                    if (this.bufferedBytes >= 725) {
                        int audioLen = this.bufferedBytes / 29 * 29;
                        ret = new byte[audioLen];
                        System.arraycopy(this.audioBuffer, 0, ret, 0, audioLen);
                        if (this.bufferedBytes - audioLen > 0) {
                            System.arraycopy(this.audioBuffer, audioLen, this.audioBuffer, 0, this.bufferedBytes - audioLen);
                        }
                        this.bufferedBytes -= audioLen;
                    }
                }
                if (!(ret == null || ret == null || ret.length <= 0)) {
                    this.packetCount++;
                    if (this.packetCount < 5) {
                        System.out.println("PhoneSender, out, ret.length=" + ret.length);
                    }
                    // These header values come from Settings.lastError and Settings.volume, which
                    // SipReceiver sets from a message-id 20 reply.
                    byte[] b8user = ByteCodec.encodeUtf8Prefixed(Settings.lastError);
                    byte[] b32mode = ByteCodec.encodeInt(Settings.volume);
                    byte[] b32len = ByteCodec.encodeInt(ret.length);
                    // tlen counts the id byte and everything after it; the datagram is tlen + 4
                    // bytes: length, id 22, user string, mode, audio length, audio.
                    int tlen = (((b8user.length + 1) + b32mode.length) + b32len.length) + ret.length;
                    byte[] bs = new byte[(tlen + 4)];
                    System.arraycopy(ByteCodec.encodeInt(tlen), 0, bs, 0, 4);
                    bs[4] = (byte) 22;
                    System.arraycopy(b8user, 0, bs, 5, b8user.length);
                    System.arraycopy(b32mode, 0, bs, b8user.length + 5, b32mode.length);
                    System.arraycopy(b32len, 0, bs, (b8user.length + 5) + b32mode.length, b32len.length);
                    System.arraycopy(ret, 0, bs, ((b8user.length + 5) + b32mode.length) + b32len.length, ret.length);
                    // Destination host and port are the proxy values SipReceiver stores from
                    // message id 19.
                    DatagramPacket pack = new DatagramPacket(bs, bs.length, InetAddress.getByName(Settings.sessionId), new Integer(Settings.retryCount).intValue());
                    Settings.socket.send(pack);
                }
            }
        } catch (Throwable ex) {
            // Any failure ends the thread; the dialog appears only if stop was not the cause.
            if (!this.stopped) {
                TT365.mainView.showDialog("Phone run, ex1=" + ex.toString(), 0, null);
            }
        }
    }
}
