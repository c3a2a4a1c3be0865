/*
 * Keeps one TCP link to a game server open on its own thread: it connects, logs in or reconnects,
 * starts a MessageReader on the input, and then writes queued packets until stopped. run is a loop
 * driven by contextStep. Step 0 throttles attempts and opens the socket, 1 starts the reader, 2
 * drains sendQueue through sendPacket, and 6 marks a failure that sends the loop back to 0. Other
 * threads hand packets over through enqueue, which wakes the six-second wait in step 2.
 * closeStreams tears the link down and resets the step to 0, which makes the next pass reconnect.
 */
package com.tt365.game2;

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

public final class ServerConnection extends Thread {

    public AppContext app = null;
    /**
     * Reader thread started in step 1 on the current input; closeStreams sets its stopped flag.
     */
    public MessageReader listener = null;
    public Socket socket = null;
    public OutputStream output = null;
    public InputStream input = null;
    /**
     * Ends the run loop; set on exit, on giving up after failures, or on a failed first connect.
     */
    public boolean stopped = false;
    /**
     * Packets waiting to be written; filled by enqueue, emptied in step 2, and locked on itself by
     * both.
     */
    public Vector sendQueue = new Vector();
    /**
     * Every sent packet except types 0x7f and 0x34 is added here, with its wire sequence in
     * retryCount; over 20 entries triggers the one-time 0x33 notice.
     */
    public Vector pendingQueue = new Vector();
    /**
     * Connection state for run: 0 connect, 1 start reader, 2 send loop, 6 failed and due to
     * reconnect, 13 finished after giving up (no branch handles 13).
     */
    public int contextStep = 0;
    /**
     * Picks the full login packet (0x02) when false and the reconnect packet (0x1c) when true;
     * nothing in this class sets it true.
     */
    public boolean hasLogined = false;
    public int connectCount = 0;
    public boolean connected = false;
    /**
     * Written into the reconnect payload as a two-byte value.
     */
    public short sessionId = 0;
    /**
     * Last sequence number put in a frame header; it stays 0 until the first sequenced send.
     */
    public short sequence = 0;
    public short ackSequence = 0;
    /**
     * Ensures the 0x33 overflow notice is sent once, since nothing here clears it.
     */
    public boolean overflowWarned = false;
    /**
     * When set, the next connect pass ends the thread instead of reconnecting.
     */
    public boolean disconnected = false;
    public boolean idleTimeout = false;
    public boolean pendingExit = false;
    // Set by the reader: the user list has ended (type 16), and beats missed since the last frame.
    public boolean hasEUR = false;
    public int missedBeats = 0;

    /**
     * Ring buffer of the last 25 connect-attempt times, used to detect attempts that come too
     * often.
     */
    public long[] connectTimes = new long[25];
    /**
     * Slot that the next attempt time is written to; the newest time sits one slot before it.
     */
    public int connectTimesIndex = 0;
    /**
     * Number of attempts recorded; saturates so the 25-slot window check stays active.
     */
    public int connectTimesCount = 0;
    /**
     * Time of the previous loop pass, used for the two-second throttle before reconnecting.
     */
    public long lastConnectTime = 0L;

    public ServerConnection(AppContext app) {
        this.app = app;
    }

    /**
     * Builds one frame from packet and writes it. When upDisco is true the header carries
     * packet.retryCount and the sequence is left as it is; when false the next sequence is used. A
     * null packet, or a packet of another type with a null payload, writes nothing.
     */
    private void sendPacket(Packet packet, boolean upDisco) throws IOException {
        byte[] bs = null;

        if (packet != null) {
            // Types 0x7f and 0x33 go out as one bare type byte with no header.
            if (packet.type == (byte) 0x7f || packet.type == (byte) 0x33) {
                byte[] bs2 = new byte[1];
                bs2[0] = packet.type;
                // If closeStreams has nulled output, synchronizing on it throws
                // NullPointerException; the step-2 catch in run then turns that into a reconnect.
                synchronized (output) {
                    output.write(bs2, 0, bs2.length);
                    output.flush();
                }
            } else if (packet.type == (byte) 0x34) {
                bs = new byte[3];
                bs[0] = packet.type;
                bs[1] = packet.payload[0];
                bs[2] = packet.payload[1];
                synchronized (output) {
                    output.write(bs, 0, bs.length);
                    output.flush();
                }
            } else if (packet.payload != null) {
                byte[] bs3 = new byte[5 + packet.payload.length];
                bs3[0] = packet.type;
                int packetLength = packet.payload.length;
                bs3[1] = (byte) (packetLength >> 8);
                bs3[2] = (byte) (packetLength >> 0);

                if (upDisco) {
                    bs3[3] = (byte) (packet.retryCount >> 8);
                    bs3[4] = (byte) (packet.retryCount >> 0);
                } else {
                    // The sequence wraps from 32767 back to 1, so 0 is never sent once sending has
                    // begun. Step 2 relies on this same rule when it predicts the number in
                    // retryCount.
                    if (sequence < Short.MAX_VALUE) {
                        ++sequence;
                    } else {
                        sequence = 1;
                    }

                    bs3[3] = (byte) (sequence >> 8);
                    bs3[4] = (byte) (sequence >> 0);
                    app.startTime = System.currentTimeMillis(); // the user's last activity in the room
                }

                System.arraycopy(packet.payload, 0, bs3, 5, packet.payload.length);
                synchronized (output) {
                    output.write(bs3, 0, bs3.length);
                    output.flush();
                }
            }
        }
    }

    /**
     * Tears down the link: it flags the reader to stop, then closes input, output and socket,
     * ignoring close errors and nulling each field. Resetting contextStep to 0 makes run reconnect
     * on its next pass.
     */
    public final void closeStreams() {
        Log.i("KKK", "PS close!");
        try {
            if (listener != null)
                listener.stopped = true;
        } catch (Throwable throwable2) {
        }

        if (input != null) {
            try {
                input.close();
            } catch (Throwable throwable) {
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Throwable throwable) {
            }
            output = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable throwable) {
            }
            socket = null;
        }

        contextStep = 0;
    }

    /**
     * Queues a packet under the sendQueue lock, then notifies this object so that step 2's
     * wait(6000) returns early and the packet is written without waiting out the timeout.
     */
    public final void enqueue(Packet packet) {

        synchronized (sendQueue) {
            sendQueue.addElement(packet);
        }

        try {
            synchronized (this) {
                this.notify();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // One pass per iteration. Steps 0 and 1 run under app.lock; step 2 runs outside it, so its
        // wait does not block other holders of app.lock. Any throwable escaping a pass is printed
        // and the loop continues.
        while (!stopped) {
            try {
                boolean flag = false;
                // The step is read under TT365.childLock, but only to decide whether to throttle.
                synchronized (TT365.childLock) {
                    if (contextStep == 0)
                        flag = true;
                }
                
                if (flag) {
                    // Time since the previous pass, clamped to 0 if the clock went backwards. For
                    // example, if it is 500 ms the thread sleeps 1500 ms, so connect attempts
                    // start at least two seconds apart.
                    long time1 = System.currentTimeMillis() - lastConnectTime;

                    if (time1 < 0L)
                        time1 = 0;

                    if (time1 < 2000L)
                        try {
                            Thread.sleep(2000L - time1);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                    if (stopped)
                        break;
                }

                // Updated on every pass, not only on connect passes, so the throttle counts from
                // the previous pass whatever step that pass was in.
                lastConnectTime = System.currentTimeMillis();
                synchronized (app.lock) {
                    if (contextStep == 0) {
                        // An exit request seen while disconnected reports exitDone and stops the
                        // thread here without reconnecting.
                        if (app.willExit) {
                            app.exitDone = true;
                            stopped = true;
                            closeStreams();
                            break;
                        }
                        
                        Log.i("KKK", "contextStep=" + contextStep);
                        try {
                            boolean flag1 = false;
                            // Clears anything left over from the previous link before opening a
                            // new one.
                            closeStreams();
                            ++connectCount;

                            // The last connectTimes.length attempts all fell within 55 seconds
                            if (connectTimesCount >= connectTimes.length &&
                                    connectTimes[(connectTimesIndex - 1 + connectTimes.length) % connectTimes.length] -
                                    connectTimes[(connectTimesIndex - 1 - (connectTimes.length - 1) + connectTimes.length) % connectTimes.length] < 55000L) {
                                // The newest time is at index-1 and the oldest of the last 25 is
                                // at index-25, modulo 25. For example, with index 3 the newest is
                                // slot 2 and the oldest is slot 3; if slot2 - slot3 < 55000 ms,
                                // attempts are too frequent.
                                flag1 = true;
                            }

                            Log.i("KKK", "oftenFail=" + flag1 + ", createSocTimes=" + connectCount + ", disconnect=" + disconnected);
                            
                            // Gives up on either frequent attempts or the disconnected flag (set
                            // by the idle timeout or by a failed reader start). It returns the app
                            // to login and tells the user why, unless the app is already exiting.
                            // The return skips the cleanup after the loop, so the same cleanup is
                            // done here.
                            if (flag1 || disconnected) {

                                contextStep = 13;
                                closeStreams();
                                hasLogined = false;
                                stopped = true;
                                Log.i("KKK", "app.willExit=" + app.willExit);
                                if (!app.willExit) {
                                    TT365.connectionState = 0;
                                    TT365 instance = TT365.instance;
                                    TT365.returnToLogin(app);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + app.loginName);

                                    if (idleTimeout) {
                                        // The limit is shown in minutes; for example, an
                                        // activeTimeLimit of 600000 ms shows 10.
                                        TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 + "分钟，自动断开连接，以免浪费流量。", 0, null);
                                    } else if (disconnected) {
                                        Log.i("KKK", "here!");
                                        TT365.mainView.showDialog("1, 断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
                                    }
                                }
                                TT365.queueMessage(app.loginName);
                                return;
                            }
                            
                            // Recorded before the attempt, so failed attempts count toward the
                            // frequency window too.
                            connectTimes[connectTimesIndex] = System.currentTimeMillis();
                            connectTimesIndex = (connectTimesIndex + 1) % connectTimes.length;
                            
                            // Saturates instead of overflowing; on reaching Integer.MAX_VALUE it
                            // drops back to 25, which is still large enough for the window check.
                            if (connectTimesCount < Integer.MAX_VALUE) {
                                ++connectTimesCount;
                            } else {
                                connectTimesCount = connectTimes.length;
                            }
                            
                            boolean flag2 = false;
                            // When the check is enabled and the network state is false, it tries
                            // reconnecting wifi once. If the state is still false, it shows the
                            // charges tip at most once every 10 seconds, using TT365.startTime as
                            // the timer.
                            if (TT365.wifiCheckEnabled) {
                                flag2 = TT365.checkNetworkState();
                                TT365.wifiConnected = flag2;

                                if (!flag2) {
                                    TT365.reconnectWifi(false);
                                    flag2 = TT365.checkNetworkState();
                                    TT365.wifiConnected = flag2;
                                    if (!flag2) {
                                        long l = System.currentTimeMillis();
                                        if (l - TT365.startTime > 10000L) {
                                            TT365.startTime = l;
                                            TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                        }
                                    }
                                }
                            }

                            // The wifi tip is shown once, then suppressed until something sets
                            // wifiNoticePending again.
                            if (flag2 && TT365.wifiNoticePending) {
                                TT365.startTime = System.currentTimeMillis();
                                TT365.wifiNoticePending = false;
                                TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                            }

                            // Uses a 20-second connect timeout and a 90-second read timeout; the
                            // read timeout also governs the reader's blocking reads on this input.
                            // An HTTP GET line with no headers is written first, and
                            // StreamUtils.skipLine reads from the input before any login frame is
                            // sent.
                            socket = new Socket();
                            socket.setTcpNoDelay(true);
                            socket.connect(new InetSocketAddress(app.callback.host, app.callback.port), 20000);
                            socket.setSoTimeout(90000);
                            output = socket.getOutputStream();
                            byte[] httpRequest = ("GET " + app.callback.path + " HTTP/1.1\r\n\r\n").getBytes();
                            output.write(httpRequest, 0, httpRequest.length);
                            output.flush();
                            input = socket.getInputStream();
                            StreamUtils.skipLine(input);
                            connected = true;
                            Log.i("KKK", "=======hasLogined=" + hasLogined);
                            if (!hasLogined) {
                                // An empty or null name becomes "sol_" plus the clock in ms modulo
                                // 100000; for example, a clock ending in 12345 gives "sol_12345".
                                if (TT365.currentName == null || TT365.currentName.equals(""))
                                    TT365.currentName = "sol_" + (System.currentTimeMillis() % 100000L);

                                // Name and description are UTF-8 encoded with encodeUtf8Prefixed,
                                // then passed through HexCodec.encodeShuffled into text bytes;
                                // each gets a two-byte length in the payload.
                                byte[] bsEncodedName = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                                byte[] bsEncodedDesc = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                                byte[] bsToken = TT365.myToken.getBytes();
                                byte[] bsAtPrefix = TT365.atPrefix.getBytes();
                                byte[] bsBytesCm = ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
                                byte[] bsBytesCn = ByteCodec.encodeUtf8Prefixed(TT365.clientExtraInfo);
                                
                                // Missing coordinates are sent as "-1.0".
                                if (TT365.latString == null) {
                                    TT365.latString = "-1.0";
                                }

                                if (TT365.lngText == null) {
                                    TT365.lngText = "-1.0";
                                }

                                byte[] bsLatText = TT365.latString.getBytes();
                                byte[] bsLngText = TT365.lngText.getBytes();
                                byte[] bsLang = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte[] bsPendMsg = TT365.pendingMessage.getBytes();
                                byte[] bsTitle = TT365.currentTitle.getBytes();
                                
                                // Size must match the copies below exactly. Token, atPrefix,
                                // latitude, longitude, pending message and title each get a
                                // one-byte length. The Cm, Cn and language arrays go in as
                                // encodeUtf8Prefixed returns them, with no extra length byte. The
                                // final 1 + 1 covers loginFlag and the title length.
                                byte[] bsFinalMsg = new byte[        
                                          2 + bsEncodedName.length
                                        + 2 + bsEncodedDesc.length
                                        + 1 + bsToken.length
                                        + 1 + bsAtPrefix.length
                                        + bsBytesCm.length
                                        + bsBytesCn.length
                                        + 1 + bsLatText.length
                                        + 1 + bsLngText.length
                                        + bsLang.length
                                        + 1 + bsPendMsg.length
                                        + 1 + 1 + bsTitle.length
                                ];

                                byte[] bs2 = ByteCodec.encodeShort((short) bsEncodedName.length);
                                System.arraycopy(bs2, 0, bsFinalMsg, 0, bs2.length);
                                System.arraycopy(bsEncodedName, 0, bsFinalMsg, 2, bsEncodedName.length);
                                int offset = 0 + 2 + bsEncodedName.length;
                                bs2 = ByteCodec.encodeShort((short) bsEncodedDesc.length);
                                System.arraycopy(bs2, 0, bsFinalMsg, offset, bs2.length);
                                offset += 2;
                                System.arraycopy(bsEncodedDesc, 0, bsFinalMsg, offset, bsEncodedDesc.length);
                                offset += bsEncodedDesc.length;
                                // Only the low 8 bits of the length are stored, so a field over
                                // 255 bytes would not match its length byte.
                                bsFinalMsg[offset] = (byte) bsToken.length;
                                ++offset;
                                System.arraycopy(bsToken, 0, bsFinalMsg, offset, bsToken.length);
                                offset += bsToken.length;
                                bsFinalMsg[offset] = (byte) bsAtPrefix.length;
                                ++offset;
                                System.arraycopy(bsAtPrefix, 0, bsFinalMsg, offset, bsAtPrefix.length);
                                offset += bsAtPrefix.length;
                                System.arraycopy(bsBytesCm, 0, bsFinalMsg, offset, bsBytesCm.length);
                                offset += bsBytesCm.length;
                                System.arraycopy(bsBytesCn, 0, bsFinalMsg, offset, bsBytesCn.length);
                                offset += bsBytesCn.length;
                                bsFinalMsg[offset] = (byte) bsLatText.length;
                                ++offset;
                                System.arraycopy(bsLatText, 0, bsFinalMsg, offset, bsLatText.length);
                                offset += bsLatText.length;
                                bsFinalMsg[offset] = (byte) bsLngText.length;
                                ++offset;
                                System.arraycopy(bsLngText, 0, bsFinalMsg, offset, bsLngText.length);
                                offset += bsLngText.length;
                                System.arraycopy(bsLang, 0, bsFinalMsg, offset, bsLang.length);
                                offset += bsLang.length;
                                bsFinalMsg[offset] = (byte) bsPendMsg.length;
                                ++offset;
                                System.arraycopy(bsPendMsg, 0, bsFinalMsg, offset, bsPendMsg.length);
                                offset += bsPendMsg.length;
                                bsFinalMsg[offset] = TT365.loginFlag;
                                ++offset;
                                bsFinalMsg[offset] = (byte) bsTitle.length;
                                ++offset;
                                System.arraycopy(bsTitle, 0, bsFinalMsg, offset, bsTitle.length);

                                Packet packet = new Packet();
                                packet.type = (byte) 0x02;
                                packet.payload = bsFinalMsg;
                                // Sent with upDisco false, so the login takes the next sequence
                                // number.
                                sendPacket(packet, false);
                            } else {
                                Log.i("KKK", "=================ReConn.....");
                                // Reconnect payload in order: user name, password, device name,
                                // sessionId, title length byte plus title, then the current name.
                                Packet packet = new Packet();
                                packet.type = (byte) 0x1c;

                                byte[] bs2 = ByteCodec.encodeUtf8Prefixed(app.userName);
                                byte[] bs6 = ByteCodec.encodeUtf8Prefixed(app.password);
                                byte[] bsDeviceName = ByteCodec.encodeUtf8Prefixed(app.deviceName);
                                byte[] bs10 = ByteCodec.encodeShort(sessionId);
                                byte[] bsTitle2 = TT365.currentTitle.getBytes();
                                byte bTitle = (byte) bsTitle2.length;
                                byte[] bs13 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                byte[] b2 = new byte[
                                          bs2.length
                                        + bs6.length
                                        + bsDeviceName.length
                                        + bs10.length
                                        + 1 + bsTitle2.length
                                        + bs13.length
                                ];

                                System.arraycopy(bs2, 0, b2, 0, bs2.length);
                                int offset = 0 + bs2.length;
                                System.arraycopy(bs6, 0, b2, offset, bs6.length);
                                offset += bs6.length;
                                System.arraycopy(bsDeviceName, 0, b2, offset, bsDeviceName.length);
                                offset += bsDeviceName.length;
                                System.arraycopy(bs10, 0, b2, offset, bs10.length);
                                offset += bs10.length;
                                b2[offset] = bTitle;
                                ++offset;
                                System.arraycopy(bsTitle2, 0, b2, offset, bsTitle2.length);
                                offset += bsTitle2.length;
                                System.arraycopy(bs13, 0, b2, offset, bs13.length);
                                packet.payload = b2;
                                // upDisco true puts retryCount into the header and leaves sequence
                                // as it is.
                                sendPacket(packet, true);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();

                            // Failing before login ends the thread with an error dialog; after
                            // login it marks step 6 so the next pass retries.
                            if (!hasLogined) {
                                TT365.connectionState = 0;
                                TT365.queueMessage(app.loginName);
                                TT365.mainView.showDialog("无法连接服务器！", 0, null);
                                closeStreams();
                                stopped = true;
                                return;
                            }
                            
                            contextStep = 6;
                        }

                        // Step 6 stays set so that the code below skips the reader and the loop
                        // resets to 0.
                        if (contextStep != 6)
                            contextStep = 1;
                    }
                    
                    if (contextStep == 1) {
                        try {
                            // The reader gets the freshly opened input. If it cannot start,
                            // disconnected is set, so the next connect pass gives up instead of
                            // retrying.
                            listener = new MessageReader(app, this, input);
                            listener.start();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            connectCount = 5;
                            disconnected = true;
                            contextStep = 6;
                        }

                        if (contextStep != 6)
                            contextStep = 2;

                        System.out.println("plistener=" + listener + ", contextStep=" + contextStep);
                    }
                }
                
                // Drains the whole queue, then waits. A write failure anywhere in the drain sets
                // step 6, and the loop reconnects.
                if (contextStep == 2) {
                    try {
                        while (true) {
                            Packet packet = null;

                            synchronized (sendQueue) {
                                if (!sendQueue.isEmpty()) {
                                    packet = (Packet) sendQueue.firstElement();
                                    sendQueue.removeElementAt(0);
                                }
                            }

                            if (packet == null)
                                break;

                            // retryCount gets the sequence that sendPacket is about to assign (the
                            // same wrap from 32767 to 1), so the pending entry matches the number
                            // sent on the wire.
                            if (packet.type != (byte) 0x7f && packet.type != (byte) 0x34) {
                                packet.retryCount = sequence < Short.MAX_VALUE ? sequence + 1 : 1;
                                if (packet != null) {
                                    try {
                                        synchronized (pendingQueue) {
                                            pendingQueue.addElement(packet);
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                            
                            sendPacket(packet, false);
                            synchronized (pendingQueue) {
                                // Too many unacknowledged packets: tell the server once
                                if (!overflowWarned && pendingQueue.size() > 20) {
                                    overflowWarned = true;
                                    packet = new Packet();
                                    packet.type = (byte) 0x33;
                                    sendPacket(packet, false);
                                }
                            }
                        }

                        // Checked after each drain so that a stop request ends the loop without
                        // waiting again.
                        if (stopped)
                            break;
                    } catch (Throwable throwable) {
                        contextStep = 6;
                    }
                    
                    try {
                        synchronized (this) {
                            // Returns after six seconds or as soon as enqueue notifies.
                            this.wait(6000); // also wakes to look at the idle time
                        }
                    } catch (Throwable throwable) {
                    }
                    if (app.idle()) { // nothing sent for the time set in 请设置: disconnect
                        // closeStreams resets the step to 0, so on the next pass the connect
                        // branch sees disconnected and ends the thread with the idle dialog.
                        idleTimeout = disconnected = true;
                        closeStreams();
                    }
                }
                
                // A failure becomes step 0, so the next pass reconnects after the two-second
                // throttle.
                if (contextStep == 6)
                    contextStep = 0;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        Log.i("KKK", "=====================PS, the end============");
        // Normal end after stopped is set: closes the link and calls TT365.queueMessage with the
        // login name, as the give-up paths do.
        closeStreams();
        TT365.queueMessage(app.loginName);
    }
}
