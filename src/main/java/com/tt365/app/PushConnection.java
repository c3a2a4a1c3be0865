/*
 * Keeps one room's push connection alive on its own thread. The run loop opens a socket, sends an
 * HTTP GET line and skips one reply line, then logs in with a type 2 packet or resumes with a type
 * 28 packet. It then starts a MessageReader on the input stream and drains sendQueue to the
 * socket. Other threads hand packets over through enqueue, which notifies this thread. Field step
 * moves the loop from connecting to starting the reader to sending; failures pass through step 6
 * back to 0 for a reconnect. Too many quick reconnects, a forced disconnect or a stopped room end
 * the thread instead.
 */
package com.tt365.app;

import android.util.Log;

import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Each instance serves the single RoomController given to its constructor and is driven only by
 * its own run method.
 */
public final class PushConnection extends Thread {
    public RoomController context = null;
    public MessageReader reader = null;
    public Socket socket = null;
    public OutputStream output = null;
    public InputStream input = null;
    /**
     * Checked at the top of every pass of the run loop and again after the reconnect wait, so
     * setting it ends the thread at the next check.
     */
    public boolean stopped = false;

    /**
     * FIFO of packets waiting to be written, guarded by its own monitor; enqueue appends and only
     * the step 2 send loop removes.
     */
    public Vector sendQueue = new Vector();
    /**
     * Sequenced packets already handed to sendPacket; its size is watched by the send loop to
     * decide on the one-time type 51 notice.
     */
    public Vector pendingQueue = new Vector();

    // 0: (re)connect needed, 1: start reader, 2: sending, 6: failed, 13: given up
    public int step = 0;
    /**
     * Counts connection attempts; here it is only shown in the give-up dialog, and it is set to 5
     * when the reader cannot start.
     */
    public int createSocketTimes = 0;
    public boolean connected = false;
    /**
     * Written into the type 28 resume packet as its fourth short.
     */
    public short sessionSeq = (short) 0;
    /**
     * Last number stamped by sendPacket with mode false; it runs 1..32767 and then wraps to 1.
     */
    public short sendSeq = (short) 0;
    public short reserved = (short) 0;
    /**
     * Makes the type 51 notice go out at most once per instance, since nothing here resets it.
     */
    public boolean overflowWarned = false;
    /**
     * Chooses resume over full login on connect, and decides whether a failed connect is retried
     * (true) or ends the thread (false).
     */
    public boolean sessionReady = false;
    /**
     * When true, the next step 0 pass gives up instead of reconnecting; set on idle timeout and
     * when the reader cannot start.
     */
    public boolean disconnected = false;
    /**
     * Selects the idle-time message in the give-up dialog instead of the network message.
     */
    public boolean idleTimeout = false;
    public boolean pausedFlag = false;

    // Ring buffer of the most recent connection attempt times.
    public long[] connectTimes = new long[25];
    /**
     * connectIndex is the next slot to overwrite, so the slot just before it holds the newest time
     * and connectIndex itself holds the oldest once the ring is full.
     */
    public int connectIndex = 0;
    /**
     * Number of recorded attempts; the give-up check only trusts the ring once this reaches 25.
     */
    public int connectCount = 0;
    /**
     * Start time of the last loop pass, used to keep at least two seconds between reconnect
     * attempts.
     */
    public long lastConnectTime = 0;

    public PushConnection(RoomController ctx) {
        context = ctx;
    }

    // Frames and writes a packet: type byte, then for data packets a 16-bit
    // payload length, a 16-bit sequence number and the payload.
    private void sendPacket(Packet p, boolean mode) throws IOException {
        // With mode true the packet keeps its own number (retryCount); otherwise sendSeq is advanced and stamped.
        // Types 127 and 51 go out as one byte and 52 as three, so a type 52 payload needs at least
        // two bytes. A packet of any other type with a null payload is not written. Writes are
        // serialized on the output stream.
        byte[] packetBytes;
        // A null packet is silently ignored.
        if (p != null) {
            if (p.type == 127 || p.type == 51) {
                // Single-byte control packet.
                packetBytes = new byte[1];
                packetBytes[0] = p.type;
                synchronized (output) {
                    output.write(packetBytes, 0, packetBytes.length);
                    output.flush();
                }
                return;
            } else if (p.type == 52) {
                // Type plus two payload bytes, no header.
                packetBytes = new byte[3];
                packetBytes[0] = p.type;
                packetBytes[1] = p.payload[0];
                packetBytes[2] = p.payload[1];
                synchronized (output) {
                    output.write(packetBytes, 0, packetBytes.length);
                    output.flush();
                }
                return;
            } else if (p.payload != null) {
                final int length = p.payload.length;
                packetBytes = new byte[length + 5];
                packetBytes[0] = p.type;
                // The length goes out big-endian in two bytes: a 300-byte payload gives 0x01 then
                // 0x2C.
                packetBytes[1] = (byte) (length >> 8);
                packetBytes[2] = (byte) (length);
                if (mode) {
                    packetBytes[3] = (byte) (p.retryCount >> 8);
                    packetBytes[4] = (byte) (p.retryCount >> 0);
                } else {
                    // Example: sendSeq 5 becomes 6 and is stamped; sendSeq 32767 becomes 1 instead
                    // of overflowing to a negative short.
                    if (this.sendSeq < 32767)
                        this.sendSeq = (short) (this.sendSeq + 1);
                    else
                        this.sendSeq = (short) 1;
                    packetBytes[3] = (byte) (this.sendSeq >> 8);
                    packetBytes[4] = (byte) (this.sendSeq >> 0);
                    context.startTime = System.currentTimeMillis(); // the user's last activity in the room
                }
                // The 5-byte header (type, length, sequence) comes first, so the payload starts at
                // offset 5.
                System.arraycopy(p.payload, 0, packetBytes, 5, p.payload.length);
                // Locking the stream keeps whole frames from interleaving if two threads write at
                // once.
                synchronized (output) {
                    output.write(packetBytes, 0, packetBytes.length);
                    output.flush();
                }
            }
        }
    }

    /**
     * Releases the reader, streams and socket; each close has its own catch so one failure cannot
     * skip the rest, and the fields are nulled so a second call does nothing to them. Resetting
     * step to 0 makes the run loop reconnect on its next pass unless it has been stopped.
     */
    public final void closeStreams() {
        try {
            // The reader is flagged closed before its input stream is closed under it.
            if (reader != null)
                reader.closed = true;
        } catch (Throwable t) {
        }
        if (input != null) {
            try {
                input.close();
            } catch (Throwable t) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Throwable t) {
            }
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable t) {
            }
            socket = null;
        }
        step = 0;
    }

    /**
     * Callable from any thread: the packet is queued under the queue lock, then notify wakes the
     * run loop from its six-second wait so it is sent without delay. If the loop is not waiting,
     * the packet stays queued and goes out on the next drain.
     */
    public final void enqueue(Packet p) {
        synchronized (sendQueue) {
            sendQueue.addElement(p);
        }
        try {
            synchronized (this) {
                notify();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return;
    }

    @Override
    public final void run() {
        while (!stopped) {
            try {
                // Only the step 0 check runs under TT365.childLock; the sleep happens outside
                // every lock.
                boolean polling = false;
                synchronized (TT365.childLock) {
                    if (step == 0) {
                        polling = true;
                    }
                }
                if (polling) {
                    // Wait at least two seconds between connection attempts.
                    long elapsed = System.currentTimeMillis() - lastConnectTime;
                    // A clock set backwards gives a negative difference, clamped so the sleep
                    // never exceeds 2000 ms. Example: last pass 500 ms ago sleeps 1500 ms.
                    if (elapsed < 0)
                        elapsed = 0;
                    if (elapsed < 2000) {
                        try {
                            Thread.sleep(2000 - elapsed);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // check again
                    if (stopped)
                        break;
                }

                // Stamped on every pass, so after a failure in step 2 the two-second wait counts
                // from the start of that pass.
                lastConnectTime = System.currentTimeMillis();

                // Connecting, logging in and starting the reader all run while holding
                // context.lock; the step 2 send loop below runs outside it.
                synchronized (context.lock) {
                    if (step == 0) {
                        Log.i("KKK", "PS run, contextStep==0!");
                        // A stopped room ends this thread for good: the room is marked over and
                        // the loop breaks to the final cleanup.
                        if (context.stopped) {
                            context.over = true;
                            stopped = true;
                            closeStreams();
                            break;
                        }
                        try {
                            closeStreams();
                            createSocketTimes++;
                            boolean oftenFail = false;
                            // Compares the newest recorded attempt with the oldest of the last 25:
                            // (connectIndex - 1 + 25) % 25 is the newest and (connectIndex - 1 -
                            // 24 + 25) % 25 reduces to connectIndex, the oldest. Example: 25
                            // attempts within 50 s give 50000 < 55000, so the thread gives up. The
                            // current attempt is not yet recorded at this point.
                            if (connectCount >= connectTimes.length && connectTimes[(connectIndex - 1 + connectTimes.length) % connectTimes.length] - connectTimes[(connectIndex - 1 - (connectTimes.length - 1) + connectTimes.length) % connectTimes.length] < 55000)
                                oftenFail = true;

                            // Giving up resets the room, asks for a fresh login through TT_AskDia2
                            // and shows a dialog only if the room itself is not stopped.
                            if (oftenFail || disconnected) {
                                // Too many reconnects in a short time, or a forced disconnect: give up.
                                step = 13;
                                closeStreams();
                                sessionReady = false;
                                stopped = true;
                                if (!context.stopped) {
                                    TT365.clickState = 0;
                                    TT365.resetRoom(context);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + context.serverAddress);
                                    if (idleTimeout)
                                        TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 + "分钟，自动断开连接，以免浪费流量。", 0, null);
                                    else if (disconnected)
                                        TT365.mainView.showDialog("oftenFail=" + oftenFail + ", createSocTimes=" + createSocketTimes + ", disconnect=" + disconnected + "，断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
                                }
                                // Reported on every exit path; this return skips the cleanup after
                                // the loop, so it is done here.
                                TT365.queueMessage(context.serverAddress);
                                return;
                            }
                            // Records this attempt in the ring, overwriting the oldest once all 25
                            // slots are used.
                            connectTimes[connectIndex] = System.currentTimeMillis();
                            connectIndex = (connectIndex + 1) % connectTimes.length;
                            // At Integer.MAX_VALUE the count drops back to 25 rather than
                            // overflowing, which keeps the ring counted as full.
                            if (connectCount < Integer.MAX_VALUE)
                                connectCount++;
                            else
                                connectCount = connectTimes.length;
                            boolean flag_wifi = false;
                            // With the check on and no wifi, one wifi reconnect is tried; if that
                            // fails too, a mobile-data tip is shown at most once per 10 s,
                            // throttled through TT365.startTime.
                            if (TT365.wifiCheckEnabled) {
                                flag_wifi = TT365.checkNetworkState();
                                TT365.wifiConnected = flag_wifi;
                                if (!flag_wifi) {
                                    TT365.reconnectWifi(false);
                                    flag_wifi = TT365.checkNetworkState();
                                    TT365.wifiConnected = flag_wifi;
                                    if (!flag_wifi) {
                                        long curr_time = System.currentTimeMillis();
                                        if (curr_time - TT365.startTime > 10000) {
                                            TT365.startTime = curr_time;
                                            TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                        }
                                    }
                                }
                            }
                            // The wifi tip is shown only while wifiNoticePending is set, and
                            // clearing it makes that a one-time message.
                            if (flag_wifi && TT365.wifiNoticePending) {
                                TT365.startTime = System.currentTimeMillis();
                                TT365.wifiNoticePending = false;
                                TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                            }

                            socket = new Socket();
                            socket.setTcpNoDelay(true);
                            // The connect may block up to 20 s; the 90 s read timeout makes a
                            // silent server raise an exception in whoever reads the input.
                            socket.connect(new InetSocketAddress(context.serverInfo.host, context.serverInfo.port), 20000);
                            socket.setSoTimeout(1000 * 90);

                            output = socket.getOutputStream();
                            // A bare request line ending in a blank line; the reply's first line
                            // is then skipped before packets are exchanged.
                            String request = "GET " + context.serverInfo.path + " HTTP/1.1\r\n\r\n";
                            final byte[] requestBytes = request.getBytes();
                            output.write(requestBytes, 0, requestBytes.length);
                            output.flush();
                            input = socket.getInputStream();
                            StreamUtils.skipLine(input);

                            connected = true;
                            // An established session is resumed rather than logged in again.
                            if (sessionReady) {
                                // Resume the existing session.
                                Packet recon = new Packet();
                                recon.type = 28;
                                byte[] r0 = ByteCodec.encodeShort(context.roomId);
                                byte[] r1 = ByteCodec.encodeShort(context.seatId);
                                byte[] r2 = ByteCodec.encodeShort(context.currentTurn);
                                byte[] r3 = ByteCodec.encodeShort(this.sessionSeq);
                                byte[] r4 = TT365.currentTitle.getBytes();
                                byte[] r2_ex = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                System.out.println("Reconn, TT365.sessID=***");
                                // Layout: room, seat, turn and session sequence as encoded shorts,
                                // one length byte, the title bytes, then the length-prefixed name.
                                byte[] data = new byte[r0.length + r1.length + r2.length + r3.length + 1 + r4.length + r2_ex.length];
                                System.arraycopy(r0, 0, data, 0, r0.length);
                                int pos = 0 + r0.length;
                                System.arraycopy(r1, 0, data, pos, r1.length);
                                pos += r1.length;
                                System.arraycopy(r2, 0, data, pos, r2.length);
                                pos += r2.length;
                                System.arraycopy(r3, 0, data, pos, r3.length);
                                pos += r3.length;
                                data[pos] = (byte) r4.length;
                                pos += 1;
                                System.arraycopy(r4, 0, data, pos, r4.length);
                                pos += r4.length;
                                System.arraycopy(r2_ex, 0, data, pos, r2_ex.length);
                                recon.payload = data;
                                // Mode true stamps recon.retryCount as the sequence number and
                                // leaves sendSeq unchanged.
                                sendPacket(recon, true);
                            } else {
                                // First login on this connection.
                                if (TT365.currentName == null || TT365.currentName.equals("")) {
                                    // Example: a clock ending in ...123456789 ms gives the name
                                    // sol_56789.
                                    TT365.currentName = "sol_" + System.currentTimeMillis() % 100000L;
                                }
                                Packet sessIdClient = new Packet();
                                sessIdClient.type = 2;
                                // Name and description are hex-shuffled and each gets a 16-bit
                                // length prefix; token and prefix get single length bytes.
                                byte[] F0 = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                                byte[] F1 = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                                byte[] F2 = TT365.myToken.getBytes();
                                byte[] F3 = TT365.atPrefix.getBytes();
                                byte[] F4 = ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
                                byte[] F5 = ByteCodec.encodeUtf8Prefixed(TT365.clientExtra);
                                // Missing coordinates are sent as "-1.0" rather than failing on
                                // null.
                                if (TT365.latString == null)
                                    TT365.latString = "-1.0";
                                if (TT365.lngText == null)
                                    TT365.lngText = "-1.0";
                                byte[] F6 = TT365.latString.getBytes();
                                byte[] F7 = TT365.lngText.getBytes();
                                byte[] LS = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte[] f2 = TT365.pendingMessage.getBytes();
                                byte[] f3 = TT365.currentTitle.getBytes();

                                // Each 2 is a short length prefix and each 1 is a length byte or
                                // the loginFlag byte; this size must match the writes below
                                // exactly or an arraycopy throws and the connect counts as failed.
                                byte[] sessIdBody = new byte[2 + F0.length + 2 + F1.length + 1 + F2.length + 1 + F3.length + F4.length + F5.length + 1 + F6.length + 1 + F7.length + LS.length + 1 + f2.length + 1 + 1 + f3.length];

                                byte[] f0 = ByteCodec.encodeShort((short) F0.length);
                                System.arraycopy(f0, 0, sessIdBody, 0, f0.length);
                                int pos = f0.length;
                                System.arraycopy(F0, 0, sessIdBody, pos, F0.length);
                                pos += F0.length;

                                byte[] f1 = ByteCodec.encodeShort((short) F1.length);
                                System.arraycopy(f1, 0, sessIdBody, pos, f1.length);
                                pos += f1.length;
                                System.arraycopy(F1, 0, sessIdBody, pos, F1.length);
                                pos += F1.length;

                                sessIdBody[pos] = (byte) F2.length;
                                pos += 1;
                                System.arraycopy(F2, 0, sessIdBody, pos, F2.length);
                                pos += F2.length;

                                sessIdBody[pos] = (byte) F3.length;
                                pos += 1;
                                System.arraycopy(F3, 0, sessIdBody, pos, F3.length);
                                pos += F3.length;

                                System.arraycopy(F4, 0, sessIdBody, pos, F4.length);
                                pos += F4.length;

                                System.arraycopy(F5, 0, sessIdBody, pos, F5.length);
                                pos += F5.length;

                                sessIdBody[pos] = (byte) F6.length; // latitude
                                pos += 1;
                                System.arraycopy(F6, 0, sessIdBody, pos, F6.length);
                                pos += F6.length;

                                sessIdBody[pos] = (byte) F7.length; // longitude
                                pos += 1;
                                System.arraycopy(F7, 0, sessIdBody, pos, F7.length);
                                pos += F7.length;

                                System.arraycopy(LS, 0, sessIdBody, pos, LS.length);
                                pos += LS.length;

                                sessIdBody[pos] = (byte) f2.length;
                                pos += 1;
                                System.arraycopy(f2, 0, sessIdBody, pos, f2.length);
                                pos += f2.length;

                                // loginFlag sits between the pending message and the title, both
                                // of which carry one-byte lengths.
                                sessIdBody[pos] = TT365.loginFlag;
                                pos += 1;
                                sessIdBody[pos] = (byte) f3.length;
                                pos += 1;
                                System.arraycopy(f3, 0, sessIdBody, pos, f3.length);

                                sessIdClient.payload = sessIdBody;

                                // Mode false advances sendSeq, so the login packet takes the next
                                // sequence number.
                                sendPacket(sessIdClient, false);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // Without a session a failed connect is final: the user sees a dialog
                            // and the thread ends. With a session, step 6 leads to a reconnect.
                            if (!sessionReady) {
                                TT365.clickState = 0;
                                TT365.queueMessage(context.serverAddress);
                                TT365.mainView.showDialog("无法连接服务器！", 0, null);
                                closeStreams();
                                stopped = true;
                                return;
                            }
                            step = 6;
                        }
                        if (step != 6)
                            step = 1;
                    }

                    if (step == 1) {
                        try {
                            // The reader reads the input on its own thread and receives this
                            // connection as well as the room.
                            reader = new MessageReader(context, this, input);
                            reader.start();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // A reader that cannot start forces disconnected, so the reconnect
                            // pass after step 6 gives up.
                            createSocketTimes = 5;
                            disconnected = true;
                            step = 6;
                        }
                        if (step != 6)
                            step = 2;
                        System.out.println("plistener=" + reader + ", contextStep=" + step);
                    }
                }
                // Drains the whole queue, then waits; any write failure moves to step 6 and a
                // reconnect.
                if (step == 2) {
                    try {
                        while (true) {
                            Packet next = null;
                            synchronized (sendQueue) {
                                if (!sendQueue.isEmpty()) {
                                    // Packets leave in the order they were enqueued.
                                    next = (Packet) sendQueue.firstElement();
                                    sendQueue.removeElementAt(0);
                                }
                            }
                            if (next != null) {
                                // Keep sequenced packets until they are acknowledged.
                                if (next.type != 127 && next.type != 52) {
                                    // Set before sendPacket advances sendSeq, so seq is the number
                                    // that sendPacket stamps next, wrapping to 1 after 32767.
                                    next.retryCount = sendSeq < 32767 ? sendSeq + 1 : 1;
                                    if (next != null)
                                        try {
                                            synchronized (pendingQueue) {
                                                pendingQueue.addElement(next);
                                            }
                                        } catch (Throwable t2) {
                                            t2.printStackTrace();
                                        }
                                }
                                sendPacket(next, false);
                                synchronized (pendingQueue) {
                                    // More than 20 unacknowledged packets sends a one-byte type 51
                                    // notice, once per instance.
                                    if (!overflowWarned && pendingQueue.size() > 20) {
                                        overflowWarned = true;
                                        Packet lagNotice = new Packet();
                                        lagNotice.type = 51;
                                        sendPacket(lagNotice, false);
                                    }
                                }
                            } else   // Flushed
                                break;
                        }
                        if (stopped)
                            break;
                    } catch (Throwable ex) {
                        // The failed packet has already left sendQueue; step 6 resets to 0 below
                        // and the next pass reconnects.
                        step = 6;
                    }
                    // Blocks until enqueue notifies, or 6 s to look at the idle time.
                    try {
                        synchronized (this) {
                            this.wait(6000);
                        }
                    } catch (Throwable t2) {
                    }
                    // On idle the streams are closed and step returns to 0; the next pass then
                    // sees disconnected and gives up with the idle dialog.
                    if (context.idle()) { // nothing sent for the time set in 请设置: disconnect
                        idleTimeout = disconnected = true;
                        closeStreams();
                    }
                }
                // Step 6 is only a marker for failure; it always becomes 0 on the same pass.
                if (step == 6) {
                    Log.i("KKK", "PS, 1, to set contextStep=0");
                    step = 0;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        System.out.println("=====================PS, the end============");
        // Reached only through break; the paths that return handle their own cleanup.
        closeStreams();
        TT365.queueMessage(context.serverAddress);
    }
}
