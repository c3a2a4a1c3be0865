/*
 * Runs the client's socket session on its own thread. run() connects, then sends either a login
 * handshake or a resume line followed by a replay of earlier packets. It then starts an
 * ActionCodes reader on the input stream and drains pendingMessages through sendPacket until a
 * write fails or the reader closes. Other threads hand over packets through enqueueMessage, which
 * wakes the loop waiting on this object. Each framed packet carries a two-byte sequence number,
 * and non-ping packets are kept in sentMessages so a resumed connection can resend them under the
 * same numbers. A lost connection returns state to 0 for another attempt, while 25 attempts within
 * 55 s, a lost network or a failed connect stop the thread.
 */
package com.tt365.game;

import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.QueuedPacket;
import com.tt365.TT365;
import com.tt365.util.ShuffleCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/*
 * Connection worker thread:
 * - creates the TCP connection
 * - keeps outbound messages and sent history
 * - handles reconnect/resume state
 */
public final class ConnectionThread extends Thread {

    /**
     * Session codec supplying the lock held while connecting, lastSendTime, loginName and the
     * server host and port through context.ui.
     */
    public MessageCodec context = null;
    public Socket socket = null;
    public OutputStream outputStream = null;
    public InputStream inputStream = null;
    /**
     * Reader thread built on inputStream once connected; run() treats its closed flag as a dropped
     * connection, and closeSocket shuts it down.
     */
    public ActionCodes writer = null;
    /**
     * Ends the run loop; it is set on give-up, on a failed first connection, and after an EXIT
     * (with closeOnExit) or LOGOUT packet is written.
     */
    public boolean stopped = false;
    /**
     * FIFO of packets waiting to be written, guarded by its own monitor; enqueueMessage appends
     * and the send loop takes from index 0.
     */
    public Vector pendingMessages = new Vector();
    /**
     * Non-ping packets taken from the queue, in send order; on resume they are all written again
     * with their stored numbers, until clearSentMessages empties the list.
     */
    public Vector sentMessages = new Vector();
    public boolean initialized = false;
    // 0 idle, 1 connected, 2 sending, 6 connection lost (reconnect), 13 given up
    public int state = 0;
    /**
     * Incremented once per connection attempt; it is set to 5 when the replay after a resume or
     * the reader start fails.
     */
    public int socketAttempts = 0;
    public boolean connected = false;
    /**
     * The three static resume keys are zeroed by each new ConnectionThread and, with resumeKey4,
     * go into the SetCK2 line sent when resuming.
     */
    public static int resumeKey1 = 0;
    public static int resumeKey2 = 0;
    public static int resumeKey3 = 0;
    public int resumeKey4 = 0;
    /**
     * Last sequence number written into a frame header: it runs from 1 to 32767, then wraps back
     * to 1; a ping reuses it without advancing it.
     */
    public int sequence = 0;
    /**
     * When true, a new connection sends the SetCK2 line and replays sentMessages instead of
     * logging in, and a failure after connecting retries (state 6) instead of stopping.
     */
    public boolean resuming = false;
    public boolean idleFlag = false;
    /**
     * Chooses the inactivity message shown when the thread gives up.
     */
    public boolean idleTimedOut = false;
    /**
     * Makes the next pass through the attempt check give up; a failed reader start sets it.
     */
    public boolean networkLost = false;
    /**
     * Ring buffer of the last 25 connection attempt times; attemptIndex is the next slot to write
     * and attemptCount the number written so far.
     */
    public long[] attemptTimes = new long[25];
    public int attemptIndex = 0;
    public int attemptCount = 0;
    /**
     * Time of the last loop pass, used to space connection attempts 2 s apart.
     */
    public long lastAttemptTime = 0;

    public ConnectionThread(MessageCodec context) {
        this.context = context;
        resumeKey1 = 0;
        resumeKey2 = 0;
        resumeKey3 = 0;
    }

    /**
     * Encodes a packet with its framing header and writes it.
     * 中文说明：编码协议包，并根据 resend 参数决定是否复用原序列号。
     */
    private void sendPacket(QueuedPacket packet, boolean resend) throws IOException {
        byte[] buffer;
        int headerLength;
        int length;

        // A ping is a bare 3-byte frame of [sequence high, sequence low, type], with no length
        // field, and it does not advance the sequence.
        if (packet.type == ActionCodes.PING_TYPE) {
            buffer = new byte[3];
            buffer[2] = packet.type;
            buffer[0] = (byte) (sequence >> 8);
            buffer[1] = (byte) sequence;
            synchronized (outputStream) {
                outputStream.write(buffer, 0, buffer.length);
                outputStream.flush();
            }
            TT365.instance.addTraffic(buffer.length);
            return;
        }

        // length counts the type byte plus the payload. Below 128 it takes one header byte (plus
        // LENGTH_BIAS[0]), otherwise two big-endian bytes. A 5-byte payload gives length 6 and a
        // 9-byte frame; a 200-byte payload gives length 201, length bytes 0x00 0xC9 and a 205-byte
        // frame.
        length = packet.payload != null ? packet.payload.length + 1 : 1;
        if (length < 128) {
            buffer = new byte[length + 2 + 1];
            headerLength = 3;
            buffer[2] = (byte) length;
            buffer[2] += ActionCodes.LENGTH_BIAS[0];
        } else {
            buffer = new byte[length + 2 + 2];
            headerLength = 4;
            buffer[2] = (byte) (length >> 8);
            buffer[3] = (byte) length;
        }

        // headerLength then moves past the type byte, so the payload is copied right after it.
        buffer[headerLength++] = packet.type;
        if (packet.payload != null) {
            System.arraycopy(packet.payload, 0, buffer, headerLength, packet.payload.length);
        }

        // A resend reuses retryCount, the number assigned when the packet was first taken from the
        // queue, so the same sequence number goes out again.
        if (resend) {
            buffer[0] = (byte) (packet.retryCount >> 8);
            buffer[1] = (byte) packet.retryCount;
        } else {
            // Heartbeats do not update context.lastSendTime; every other fresh packet does.
            if (packet.type != ActionCodes.HEARTBEAT) {
                synchronized (this) {
                    context.lastSendTime = System.currentTimeMillis();
                }
            }

            // The sequence advances before use and wraps from 32767 to 1, never 0; run() predicts
            // this same next value into retryCount.
            if (sequence < Short.MAX_VALUE) {
                sequence++;
            } else {
                sequence = 1;
            }

            buffer[0] = (byte) (sequence >> 8);
            buffer[1] = (byte) sequence;
        }

        // Writes here and in sendText lock on outputStream, so their frames are not interleaved
        // with each other.
        synchronized (outputStream) {
            outputStream.write(buffer, 0, buffer.length);
            outputStream.flush();
        }
        TT365.instance.addTraffic(buffer.length);
    }

    /**
     * Sends an encoded text command.
     * 中文说明：把字符串编码后写入输出流。
     */
    private void sendText(String text) throws IOException {
        // Text lines carry no sequence or length header, just the encodeUtf8Prefixed bytes;
        // nothing is sent when the stream, the text or the encoded bytes are null.
        if (outputStream != null && text != null) {
            byte[] payload = ShuffleCodec.encodeUtf8Prefixed(text);
            if (payload != null) {
                synchronized (outputStream) {
                    outputStream.write(payload, 0, payload.length);
                    outputStream.flush();
                }
                TT365.instance.addTraffic(payload.length);
            }
        }
    }

    /**
     * Clears packets already sent to the server.
     * 中文说明：清空待补发记录。
     */
    public final void clearSentMessages() {
        try {
            sentMessages.removeAllElements();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queues a packet for the sender loop.
     * 中文说明：把待发包压入队列，并唤醒发送线程处理。
     */
    public final void enqueueMessage(QueuedPacket packet) {
        // The packet is added under pendingMessages, and notify happens under this. The send loop
        // checks isEmpty and waits while holding this, so a packet added just before it waits
        // still wakes it.
        synchronized (pendingMessages) {
            pendingMessages.addElement(packet);
        }

        try {
            synchronized (this) {
                notify();
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Closes the reader and the current socket and resets transport state.
     * 中文说明：关闭读取线程和当前连接，并恢复到空闲状态。
     */
    public final void closeSocket() {
        Log.i("KKK", "===PS close===");

        boolean shouldNotifyGc = false;
        // Flagging the reader closed makes run() see writer.closed; the catch also covers the case
        // where no reader has been created yet.
        try {
            writer.closed = true;
            writer.shutdown();
        } catch (Throwable ignored) {
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }

            inputStream = null;
            shouldNotifyGc = true;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable ignored) {
            }

            outputStream = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }

            socket = null;
            shouldNotifyGc = true;
        }

        // Garbage collection is requested only when an input stream or socket was actually
        // released.
        if (shouldNotifyGc) {
            try {
                System.gc();
            } catch (Throwable ignored) {
            }
        }

        // Returning to state 0 makes the next pass of run() try to connect again, unless stopped
        // is set.
        state = 0;
    }

    /**
     * Main socket loop: connect, start the reader, write and reconnect.
     * 中文说明：连接线程主循环；负责建连、收发包和断线恢复。
     */
    @Override
    public final void run() {
        mainLoop:
        while (!stopped) {
            try {
                boolean idle;
                synchronized (TT365.stateLock) {
                    idle = state == 0;
                }

                // Spaces attempts at least 2 s apart: if the last pass was 500 ms ago it sleeps
                // 1500 ms, and a negative difference (clock moved back) gives the full 2000 ms.
                if (idle) {
                    long backoff = System.currentTimeMillis() - this.lastAttemptTime;
                    if (backoff < 0L) {
                        backoff = 0L;
                    }

                    if (backoff < 2000L) {
                        try {
                            Thread.sleep(2000L - backoff);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    if (stopped) {
                        break;
                    }
                }

                // This is stamped on every pass, including passes that only send, so the pause
                // counts from the most recent pass.
                this.lastAttemptTime = System.currentTimeMillis();

                // Connection steps run under context.lock and only while still idle.
                synchronized (context.lock) {
                    if (state == 0) {
                        Log.i("KKK", "contextStep=" + state + ", createSocTimes=" + socketAttempts);

                        try {
                            closeSocket();
                            // The newest time is at attemptIndex-1 and the oldest at attemptIndex
                            // itself ((i-1-24+25) mod 25); attemptIndex 3 compares slots 2 and 3.
                            // Because && binds before ||, networkLost alone is enough to give up.
                            ++socketAttempts;

                            // Give up when all recorded attempts fall within 55 seconds, or the network is lost
                            if (attemptCount >= attemptTimes.length
                                    && attemptTimes[(attemptIndex - 1 + attemptTimes.length) % attemptTimes.length]
                                    - attemptTimes[(attemptIndex - 1 - (attemptTimes.length - 1) + attemptTimes.length)
                                            % attemptTimes.length] < 55000L
                                    || networkLost) {
                                state = 13;
                                resuming = false;
                                stopped = true;
                                TT365.clickState = 0;

                                TT365 instance = TT365.instance;
                                TT365.bindCodec(context);
                                TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + context.loginName);
                                // Only an inactivity timeout or a lost network shows a dialog; the
                                // 25-in-55-s case just posts the RLogin event.
                                if (idleTimedOut) {
                                    TT365.mainView.showDialog("您不活动的时间已达到" + TT365.pendingCount + "分钟，自动断开连接，以免浪费流量。", 0, null);
                                } else if (networkLost) {
                                    TT365.mainView.showDialog(
                                            "断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！",
                                            0, null);
                                }
                                TT365.queueMessage(context.loginName);
                                // Returning here skips the closeSocket and queueMessage at the end
                                // of run(); both were already done above.
                                return;
                            }

                            try {
                                // The time is recorded before connecting, so failed attempts count
                                // toward the 25-in-55-s limit.
                                attemptTimes[attemptIndex] = System.currentTimeMillis();
                                attemptIndex = (attemptIndex + 1) % attemptTimes.length;
                                // attemptCount drops back to 25 instead of overflowing, which
                                // keeps the ring-buffer check active.
                                if (attemptCount < Integer.MAX_VALUE) {
                                    ++attemptCount;
                                } else {
                                    attemptCount = attemptTimes.length;
                                }

                                boolean isWifi = false;
                                // Without wifi it tries reconnectWifi once and checks again; the
                                // mobile-data tip appears at most once per 10 s, tracked in
                                // TT365.startTime.
                                if (TT365.wifiCheckEnabled) {
                                    isWifi = TT365.checkNetworkState();
                                    TT365.onWifi = isWifi;
                                    if (!isWifi) {
                                        TT365.reconnectWifi(false);
                                        isWifi = TT365.checkNetworkState();
                                        TT365.onWifi = isWifi;
                                        if (!isWifi) {
                                            long currentTime = System.currentTimeMillis();
                                            if (currentTime - TT365.startTime > 10000L) {
                                                TT365.startTime = currentTime;
                                                TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                            }
                                        }
                                    }
                                }

                                // The wifi tip is shown once, after which showWifiNotice is
                                // cleared.
                                if (isWifi && TT365.showWifiNotice) {
                                    TT365.startTime = System.currentTimeMillis();
                                    TT365.showWifiNotice = false;
                                    TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                                }

                                socket = new Socket();
                                socket.setTcpNoDelay(true);
                                Log.i("KKK", "IP=" + context.ui.serverHost + ", port=" + context.ui.serverPort);
                                // The connect waits up to 20 s, and later reads time out after 55
                                // s.
                                socket.connect(new InetSocketAddress(context.ui.serverHost, context.ui.serverPort),
                                        20000);
                                socket.setSoTimeout(55000);
                            } catch (Throwable t) {
                                t.printStackTrace();
                                try {
                                    state = 13;
                                    closeSocket();
                                    resuming = false;
                                    stopped = true;
                                    TT365.clickState = 0;

                                    TT365 instance = TT365.instance;
                                    TT365.bindCodec(context);
                                    TT365.queueMessage(context.loginName);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + context.loginName);
                                    TT365.warnNetworkProblem("连接失败！");
                                } catch (Throwable ignored) {
                                }
                                return;
                            }

                            connected = true;
                            TT365.resetPending(false);
                            outputStream = socket.getOutputStream();
                            TT365.disconnected = false;

                            // A resume sends the SetCK2 line with the four keys and the session
                            // code, then writes every packet in sentMessages again with its
                            // original sequence number.
                            if (resuming) {
                                sendText("SetCK2=" + resumeKey1 + "=" + resumeKey2 + "=" + resumeKey3 + "="
                                        + resumeKey4 + "=Sock2=" + ChatLayout.sessionCode);
                                try {
                                    int replayIndex = 0;
                                    while (true) {
                                        QueuedPacket packet = null;
                                        if (replayIndex < sentMessages.size()) {
                                            packet = (QueuedPacket) sentMessages.elementAt(replayIndex++);
                                        }

                                        if (packet == null) {
                                            break;
                                        }

                                        sendPacket(packet, true);
                                    }
                                } catch (Throwable t) {
                                    // A replay failure becomes an IOException, so the outer catch,
                                    // with resuming set, moves to state 6 and retries.
                                    Log.i("KKK", "PS, 1, set createSocTimes=5");
                                    socketAttempts = 5;
                                    throw new IOException("after reconnect, can NOT send bkpMsgs!");
                                }
                            } else {
                                // A missing name becomes sol_ plus the clock in ms modulo 100000;
                                // for example 123456789 gives sol_56789.
                                if (TT365.currentName == null || TT365.currentName.equals("")) {
                                    TT365.currentName = "sol_" + System.currentTimeMillis() % 100000L;
                                }

                                // A fresh login sends the handshake line, then one UTFLN3Sex line
                                // whose fields are joined with TT365.appDataPath. Name and
                                // description are hex-shuffle encoded, and gender 1 maps to M,
                                // anything else to F.
                                sendText("I am Socket2!");
                                String name = ShuffleCodec
                                        .encodeHexShuffled(ShuffleCodec.encodeUtf8Prefixed(TT365.currentName));
                                String desc = ShuffleCodec
                                        .encodeHexShuffled(ShuffleCodec.encodeUtf8Prefixed(TT365.currentDescription));
                                String sex = TT365.gender == 1 ? "M" : "F";
                                sendText("UTFLN3Sex " + name + TT365.appDataPath + desc + TT365.appDataPath + TT365.loginInfo
                                        + TT365.appDataPath + ChatLayout.sessionCode + TT365.appDataPath + TT365.pendingMessage
                                        + TT365.appDataPath + sex + TT365.appDataPath + TT365.myToken + TT365.appDataPath);
                            }

                            // The input stream is taken last; the reader started below consumes
                            // it.
                            inputStream = socket.getInputStream();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // A failure before any session exists stops the thread with a dialog;
                            // while resuming it moves to state 6 and tries again.
                            if (!resuming) {
                                TT365.clickState = 0;
                                TT365.queueMessage(context.loginName);
                                TT365.mainView.showDialog("无法连接服务器！", 0, null);
                                closeSocket();
                                stopped = true;
                                return;
                            }

                            state = 6;
                        }

                        if (state != 6) {
                            state = 1;
                        }
                    }
                }

                // State 1 starts the reader; if that fails, networkLost is set, so the next
                // attempt gives up.
                if (state == 1) {
                    try {
                        writer = new ActionCodes(context, this, inputStream);
                        writer.start();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.i("KKK", "PS, 2, set createSocTimes=5");
                        socketAttempts = 5;
                        networkLost = true;
                        state = 6;
                    }

                    if (state != 6) {
                        state = 2;
                    }
                }

                // A closed reader means the connection dropped; state 6 becomes 0 at the end of
                // this pass.
                if (writer.closed) {
                    state = 6;
                }

                // The send loop drains the queue in order, and when it is empty waits on this
                // until enqueueMessage notifies.
                if (state == 2) {
                    while (true) {
                        QueuedPacket packet;
                        try {
                            synchronized (pendingMessages) {
                                if (!pendingMessages.isEmpty()) {
                                    packet = (QueuedPacket) pendingMessages.firstElement();
                                    pendingMessages.removeElementAt(0);
                                } else {
                                    packet = null;
                                }
                            }

                            if (packet != null) {
                                // Pings are neither numbered ahead of time nor kept for replay.
                                if (packet.type != ActionCodes.PING_TYPE) {
                                    // retryCount takes the next sequence number before sending, so
                                    // a resend can put that number back in the header. The packet
                                    // stays in sentMessages even if the write fails.
                                    packet.retryCount = sequence < Short.MAX_VALUE ? sequence + 1 : 1;
                                    if (packet != null) {
                                        try {
                                            sentMessages.addElement(packet);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }

                                sendPacket(packet, false);
                                // The loop stops after writing a LOGOUT packet, or an EXIT packet
                                // when closeOnExit is set; any other packet goes on to the next
                                // one.
                                if (!(TT365.closeOnExit && packet.type == ActionCodes.EXIT
                                        || packet.type == ActionCodes.LOGOUT)) {
                                    continue;
                                }
                                stopped = true;
                            }
                        } catch (Throwable t) {
                            // Any send error, a failed write included, marks the connection as
                            // lost.
                            state = 6;
                        }

                        // Nothing left to send: wait until a packet is queued
                        if (!stopped) {
                            try {
                                synchronized (this) {
                                    // The check and the wait both hold this, matching the notify
                                    // in enqueueMessage; in state 6 the wait is skipped so the
                                    // loop moves on to reconnect.
                                    if (state != 6 && pendingMessages.isEmpty()) {
                                        wait();
                                    }
                                }
                            } catch (Throwable t) {
                            }
                            // After a wake-up the outer loop re-checks writer.closed and returns
                            // here while state stays 2.
                            break;
                        }
                        // This is reached only when an EXIT or LOGOUT write set stopped, and it
                        // skips the rest of the pass.
                        break mainLoop;
                    }
                }

                if (writer.closed) {
                    state = 6;
                }

                // A lost connection falls back to idle, so the next pass waits out the pause and
                // reconnects.
                if (state == 6) {
                    state = 0;
                }
            } catch (Throwable t) {
                // Any unexpected error is logged and the loop simply runs again.
                Log.i("KKK", "ex1=" + t.toString());
            }
        }

        // After the loop stops, the connection is released and the login name is handed to
        // TT365.queueMessage.
        closeSocket();
        TT365.queueMessage(context.loginName);
    }
}
