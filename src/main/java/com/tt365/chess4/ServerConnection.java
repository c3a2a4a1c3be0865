/*
 * Runs one background thread that keeps a socket to the game server open, logs in or rejoins, and
 * writes queued packets, while a ReceiveThread it starts reads the same socket. Other threads call
 * queuePacket, which appends to sendQueue and wakes this thread. The run loop connects and logs
 * in, starts the reader, then drains the queue and waits, falling back to reconnecting after a
 * failure. Sent packets other than types 127 and 52 are also kept in pendingQueue. Too many fast
 * reconnects, a network failure or idling end the thread and ask the UI to log in again.
 */
package com.tt365.chess4;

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

public final class ServerConnection
        extends Thread {

    public GameSession game = null;
    public ReceiveThread reader = null;

    public Socket socket = null;
    public OutputStream output = null;
    public InputStream input = null;

    public boolean stopped = false;

    public Vector sendQueue = new Vector();
    public Vector pendingQueue = new Vector();

    /**
     * Stage read by run: 0 needs a new socket and login, 1 needs the reader started, 2 is sending,
     * 6 marks a failed pass that the end of the pass turns back into 0, and 13 means the thread
     * gave up.
     */
    public int contextStep = 0;
    /**
     * Chooses between a full login (type 2) and a rejoin (type 28) on connect; while false, a
     * failed connect ends the thread instead of retrying.
     */
    public boolean hasLogined = false;
    public int retryCount = 0;
    public boolean connected = false;

    public short sessionCode = (short) 0;
    /**
     * Last sequence number written into a packet header; it counts from 1 to 32767 and then wraps
     * back to 1.
     */
    public short seqNo = (short) 0;
    public short lastSeq = (short) 0;

    /**
     * Set when pendingQueue first exceeds 20 entries, so the type 51 packet goes out once; nothing
     * in this class clears it.
     */
    public boolean flowControlSent = false;
    public boolean networkFailed = false;
    public boolean idleTimeout = false;
    public boolean closing = false;

    /**
     * Ring of connection attempt times; timeIndex is the next slot to write and timeCount how many
     * were written, both used by the give-up check in run.
     */
    public long[] timestamps = new long[25];
    public int timeIndex = 0;
    public int timeCount = 0;
    /**
     * Start time of the latest run-loop pass, used to space connect attempts at least 2 s apart.
     */
    public long lastConnectTime = 0L;

    // The room accepted the lobby (EUR), the room title number, and a relogin from elsewhere.
    public boolean hasEur = false;
    public short titleId = 0;
    public boolean reloginRequested = false;

    public ServerConnection(GameSession aGame) {
        this.game = aGame;
    }

    /**
     * Writes one packet under the output stream's lock. Types 127 and 51 go out as the bare type
     * byte, and type 52 as the type plus its first two payload bytes. Any other type gets a 5-byte
     * header (type, big-endian payload length, big-endian sequence number) followed by the
     * payload. A packet of another type with no payload writes nothing. With aFlag the header uses
     * the packet's retryCount instead of taking a new sequence number.
     */
    private void sendPacket(Packet pkt, boolean aFlag)
            throws IOException {

        byte[] datas = null;
        int aLen = 0;

        if (pkt != null) {

            if (pkt.type != (byte) 127 && pkt.type != (byte) 51) {
                if (pkt.type == (byte) 52) {
                    datas = new byte[3];
                    datas[0] = pkt.type;
                    datas[1] = pkt.payload[0];
                    datas[2] = pkt.payload[1];
                    synchronized (this.output) {
                        this.output.write(datas, 0, datas.length);
                        this.output.flush();
                    }
                }
                else if (pkt.payload != null) {
                    aLen = pkt.payload.length;
                    datas = new byte[aLen + 5];
                    datas[0] = pkt.type;
                    // Example: a 300-byte payload gives the length bytes 0x01 and 0x2C.
                    datas[1] = (byte) (aLen >> 8);
                    datas[2] = (byte) aLen;

                    // Flagged sends such as the rejoin reuse a number and do not refresh
                    // game.startTime, so they neither advance the sequence nor count as user
                    // activity.
                    if (aFlag) {
                        datas[3] = (byte) (pkt.retryCount >> 8);
                        datas[4] = (byte) (pkt.retryCount >> 0);
                    }
                    else {
                        // seqNo starts at 0, so the first fresh packet carries 1; after 32767 it
                        // restarts at 1, so 0 is never taken as a fresh number.
                        if (this.seqNo < 32767) {
                            this.seqNo++;
                        }
                        else {
                            this.seqNo = (short) 1;
                        }

                        datas[3] = (byte) (this.seqNo >> 8);
                        datas[4] = (byte) (this.seqNo >> 0);
                        game.startTime = System.currentTimeMillis(); // the user's last activity in the room
                    }

                    System.arraycopy(pkt.payload, 0, datas, 5, pkt.payload.length);
                    synchronized (this.output) {
                        this.output.write(datas, 0, datas.length);
                        this.output.flush();
                    }
                }
            }
            else {
                datas = new byte[1];
                datas[0] = pkt.type;
                synchronized (this.output) {
                    this.output.write(datas, 0, datas.length);
                    this.output.flush();
                }
            }
        }
    }

    /**
     * Tears down the current socket without ending the thread. The reader is told to stop, and the
     * input, output and socket are closed with errors ignored and set to null. contextStep goes
     * back to 0, so the next loop pass reconnects unless stopped is set.
     */
    public final void closeConnection() {

        try {
            if (this.reader != null) {
                this.reader.stopped = true;
            }
        }
        catch (Throwable tx) {
        }

        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (Throwable tx) {
            }

            this.input = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (Throwable tx) {
            }

            this.output = null;
        }

        if (this.socket != null) {
            try {
                this.socket.close();
            }
            catch (Throwable tx) {
            }

            this.socket = null;
        }

        this.contextStep = 0;
    }

    /** Stops the thread for good: the connection is closed and the waiting run loop woken. */
    public final void close() {
        this.stopped = true;
        closeConnection();
        synchronized (this) {
            notify();
        }
    }

    /**
     * Appends under the sendQueue lock, then notifies on this object to cut short the run loop's
     * wait of up to 6 s; because the add comes first, the woken loop finds the packet.
     */
    public final void queuePacket(Packet aPkt) {
        synchronized (this.sendQueue) {
            this.sendQueue.addElement(aPkt);
        }

        try {
            synchronized (this) {
                notify();
            }
        }
        catch (Throwable tx) {
            tx.printStackTrace();
        }
    }

    /**
     * Loops until stopped. A failed pass sets contextStep to 6, which the end of the pass turns
     * into 0, so the next pass reconnects. The give-up and first-connect-failure paths return
     * directly and skip the close and queueMessage at the end of the method, because they do both
     * themselves.
     */
    @Override
    public final void run() {

        // Set once the reconnect-rate check trips and never cleared, though the thread ends in
        // that same pass.
        boolean aFlag = false;
        Packet aPkt = null;

        while (!this.stopped) {
            try {
                boolean flag = false;

                // contextStep is read under TT365.childLock here, but the connect step below reads
                // and changes it under game.lock.
                synchronized (TT365.childLock) {
                    if (this.contextStep == 0) {
                        flag = true;
                    }
                }

                if (flag) {
                    long period = System.currentTimeMillis() - this.lastConnectTime;

                    if (period < 0L) {
                        period = 0L;
                    }

                    // Keeps connect attempts at least 2 s apart: if the last pass started 500 ms
                    // ago the thread sleeps 1500 ms, and a clock that moved backwards counts as 0
                    // ms elapsed, so the full 2 s is slept.
                    if (period < 2000L) {
                        try {
                            Thread.sleep(2000L - period);
                        }
                        catch (Throwable tx) {
                            tx.printStackTrace();
                        }
                    }

                    // close() may have run during the sleep, so this is checked before connecting.
                    if (this.stopped) {
                        break;
                    }
                }

                // Recorded on every pass, including sending passes, so the spacing above is
                // measured from the start of the previous pass.
                this.lastConnectTime = System.currentTimeMillis();

                // game.lock stays held through connect and login, so other holders of it can block
                // for up to the 20 s connect timeout.
                synchronized (this.game.lock) {
                    if (this.contextStep == 0) {
                        // An exiting session ends the thread by break, so the close and
                        // queueMessage at the end of run still happen.
                        if (this.game.exiting) {
                            this.game.over = true;
                            this.stopped = true;
                            this.closeConnection();
                            break;
                        }

                        Log.i("KKK", "contextStep=" + contextStep);

                        try {
                            this.closeConnection();
                            this.retryCount++;

                            // Give up when the last 25 connection attempts all fell within 55 seconds.
                            if ((this.timeCount >= this.timestamps.length)
                                    && (this.timestamps[(this.timeIndex - 1 + this.timestamps.length) % this.timestamps.length]
                                    - this.timestamps[(this.timeIndex - 1 - (this.timestamps.length - 1) + this.timestamps.length) % this.timestamps.length] < 55000L)) {
                                // Example: after 25 or more attempts with timeIndex 3, slot 2
                                // holds the newest attempt and slot 3 the oldest; if they are 40 s
                                // apart, the thread gives up.
                                aFlag = true;
                            }
                            // Giving up sets stage 13 and stops the thread. Unless the session is
                            // exiting, it also clears the game, asks the UI to log in again to the
                            // same server, and explains an idle or network disconnect in a dialog.
                            // The reconnect-rate case shows no dialog of its own.
                            if ((aFlag) || (this.networkFailed)) {
                                this.contextStep = 13;
                                this.closeConnection();
                                this.hasLogined = false;
                                this.stopped = true;

                                if (!this.game.exiting) {
                                    TT365.clickState = 0;
                                    TT365.clearGame(this.game);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + this.game.serverAddress);
                                    if (this.idleTimeout) {
                                        TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 + "分钟，自动断开连接，以免浪费流量。", 0, null);
                                    }
                                    else if (this.networkFailed) {
                                        TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
                                    }
                                }

                                TT365.queueMessage(this.game.serverAddress);
                                return;
                            }

                            // The attempt time is stored only after the give-up check, so the
                            // check compares earlier attempts; at the largest int, timeCount drops
                            // back to 25, which still passes the full-ring test.
                            this.timestamps[this.timeIndex] = System.currentTimeMillis();
                            this.timeIndex = ((this.timeIndex + 1) % this.timestamps.length);
                            if (this.timeCount < 2147483647) {
                                this.timeCount += 1;
                            }
                            else {
                                this.timeCount = this.timestamps.length;
                            }

                            boolean isWifi = false;

                            // With checkWifi on, a missing wifi link triggers one reconnect
                            // attempt and a second check; if wifi is still absent, a mobile-data
                            // tip is shown at most once per 10 s, timed by TT365.startTime.
                            if (TT365.checkWifi) {
                                isWifi = TT365.checkNetworkState();
                                TT365.wifiConnected = isWifi;
                                if (!TT365.wifiConnected) {
                                    TT365.reconnectWifi(false);
                                    isWifi = TT365.checkNetworkState();
                                    TT365.wifiConnected = isWifi;
                                    if (!TT365.wifiConnected) {
                                        long now = System.currentTimeMillis();

                                        if (now - TT365.startTime > 10000L) {
                                            TT365.startTime = now;
                                            TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                        }
                                    }
                                }
                            }

                            // The wifi notice is shown once, after which wifiNoticePending is
                            // cleared.
                            if ((isWifi) && (TT365.wifiNoticePending)) {
                                TT365.startTime = System.currentTimeMillis();
                                TT365.wifiNoticePending = false;
                                TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                            }

                            // The connect has a 20 s timeout and every later read a 90 s timeout;
                            // Nagle's algorithm is disabled so small packets go out at once.
                            this.socket = new Socket();
                            this.socket.setTcpNoDelay(true);
                            this.socket.connect(new InetSocketAddress(this.game.serverInfo.host, this.game.serverInfo.port), 20000);
                            this.socket.setSoTimeout(90000);
                            this.output = this.socket.getOutputStream();
                            // The socket opens with an HTTP GET for the server path followed by an
                            // empty line, and one reply line is skipped before the packet stream
                            // is read.
                            String fileInfo = "GET " + this.game.serverInfo.path + " HTTP/1.1\r\n\r\n";
                            byte[] aData = fileInfo.getBytes();
                            this.output.write(aData, 0, aData.length);
                            this.output.flush();
                            this.input = this.socket.getInputStream();

                            StreamUtils.skipLine(this.input);

                            this.connected = true;
                            Log.i("KKK", "=======hasLogined=" + this.hasLogined);

                            if (!this.hasLogined) {
                                // A missing or empty name gets a generated one: a clock reading
                                // ending in 1234567 gives "sol_34567".
                                if ((TT365.currentName == null) || (TT365.currentName.equals(""))) {
                                    TT365.currentName = "sol_" + System.currentTimeMillis() % 100000L;
                                }

                                byte[] nickName = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                                byte[] desStr = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                                byte[] token = TT365.myToken.getBytes();
                                byte[] atStr = TT365.atPrefix.getBytes();
                                byte[] loginInfo = ByteCodec.encodeUtf8Prefixed(TT365.loginInfo);
                                byte[] loginExtra = ByteCodec.encodeUtf8Prefixed(TT365.loginExtra);

                                // Absent coordinates are sent as "-1.0".
                                if (TT365.latString == null) {
                                    TT365.latString = "-1.0";
                                }

                                if (TT365.lngText == null) {
                                    TT365.lngText = "-1.0";
                                }

                                byte[] locateStr = TT365.latString.getBytes();
                                byte[] lngText = TT365.lngText.getBytes();
                                byte[] language = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte[] pendingStr = TT365.pendingMessage.getBytes();
                                byte[] zoneStr = TT365.currentTitle.getBytes();

                                // Size is every field plus its length prefix: two bytes each for
                                // name and description; one byte each for token, prefix, latitude,
                                // longitude, pending message and zone; and one byte for loginFlag.
                                // loginInfo, loginExtra and language arrive already prefixed.
                                aData = new byte[2 + nickName.length + 2 + desStr.length + 1 + token.length + 1 + atStr.length + loginInfo.length + loginExtra.length + 1 + locateStr.length + 1 + lngText.length + language.length + 1 + pendingStr.length + 1 + 1 + zoneStr.length];

                                byte[] aTmp = ByteCodec.encodeShort((short) nickName.length);
                                System.arraycopy(aTmp, 0, aData, 0, aTmp.length);
                                System.arraycopy(nickName, 0, aData, 2, nickName.length);
                                int aLen = 2 + nickName.length;

                                aTmp = ByteCodec.encodeShort((short) desStr.length);
                                System.arraycopy(aTmp, 0, aData, aLen, aTmp.length);
                                aLen += 2;
                                System.arraycopy(desStr, 0, aData, aLen, desStr.length);
                                aLen += desStr.length;
                                aData[aLen] = ((byte) token.length);
                                aLen++;
                                System.arraycopy(token, 0, aData, aLen, token.length);
                                aLen += token.length;
                                aData[aLen] = ((byte) atStr.length);
                                aLen++;
                                System.arraycopy(atStr, 0, aData, aLen, atStr.length);
                                aLen += atStr.length;
                                System.arraycopy(loginInfo, 0, aData, aLen, loginInfo.length);
                                aLen += loginInfo.length;
                                System.arraycopy(loginExtra, 0, aData, aLen, loginExtra.length);
                                aLen += loginExtra.length;
                                aData[aLen] = ((byte) locateStr.length);
                                aLen++;
                                System.arraycopy(locateStr, 0, aData, aLen, locateStr.length);
                                aLen += locateStr.length;
                                aData[aLen] = ((byte) lngText.length);
                                aLen++;
                                System.arraycopy(lngText, 0, aData, aLen, lngText.length);
                                aLen += lngText.length;
                                System.arraycopy(language, 0, aData, aLen, language.length);
                                aLen += language.length;
                                aData[aLen] = ((byte) pendingStr.length);
                                aLen++;
                                System.arraycopy(pendingStr, 0, aData, aLen, pendingStr.length);
                                aLen += pendingStr.length;
                                aData[aLen] = TT365.loginFlag;
                                aLen++;
                                aData[aLen] = (byte) zoneStr.length;
                                System.arraycopy(zoneStr, 0, aData, aLen + 1, zoneStr.length);

                                aPkt = new Packet();
                                aPkt.type = 2;
                                aPkt.payload = aData;
                                // The login packet takes a fresh sequence number and counts as
                                // user activity.
                                sendPacket(aPkt, false);
                            }
                            else {
                                // The rejoin packet holds the room, user and seat numbers as
                                // unsigned shorts, the sessionCode, a one-byte-prefixed zone and
                                // the prefixed name; it is written with aFlag, so no new sequence
                                // number is taken.
                                Log.i("KKK", "=================ReConn.....");
                                aPkt = new Packet();
                                aPkt.type = 28;
                                byte[] idStr = ByteCodec.encodeUnsignedShort(this.game.roomId);
                                byte[] userId = ByteCodec.encodeUnsignedShort(this.game.myUserId);
                                byte[] gameNo = ByteCodec.encodeUnsignedShort(this.game.seatId);
                                byte[] connStr = ByteCodec.encodeShort(this.sessionCode);
                                byte[] byZone = TT365.currentTitle.getBytes();
                                byte[] nickStr = ByteCodec.encodeUtf8Prefixed(TT365.currentName);

                                aData = new byte[idStr.length + userId.length + gameNo.length + connStr.length + 1 + byZone.length + nickStr.length];

                                System.arraycopy(idStr, 0, aData, 0, idStr.length);
                                int aLen = 0 + idStr.length;
                                System.arraycopy(userId, 0, aData, aLen, userId.length);
                                aLen += userId.length;
                                System.arraycopy(gameNo, 0, aData, aLen, gameNo.length);
                                aLen += gameNo.length;
                                System.arraycopy(connStr, 0, aData, aLen, connStr.length);
                                aLen += connStr.length;
                                aData[aLen] = ((byte) byZone.length);
                                System.arraycopy(byZone, 0, aData, aLen + 1, byZone.length);
                                aLen += 1 + byZone.length;
                                System.arraycopy(nickStr, 0, aData, aLen, nickStr.length);
                                aPkt.payload = aData;
                                sendPacket(aPkt, true);
                            }
                        }
                        catch (Throwable tz) {
                            // Before login a connect error is final: the user is told the server
                            // cannot be reached and the thread ends. After login the pass is
                            // marked 6, so the loop retries after the 2 s spacing.
                            tz.printStackTrace();
                            if (!this.hasLogined) {
                                TT365.clickState = 0;
                                TT365.queueMessage(this.game.serverAddress);
                                TT365.mainView.showDialog("无法连接服务器！", 0, null);
                                this.closeConnection();
                                this.stopped = true;
                                return;
                            }

                            this.contextStep = 6;
                        }

                        // Reaching here without error moves on to starting the reader in the same
                        // pass.
                        if (this.contextStep != 6) {
                            this.contextStep = 1;
                        }
                    }

                    // The reader works on the same input stream; if it cannot be started,
                    // networkFailed is set, so the next connect pass gives up instead of retrying.
                    if (this.contextStep == 1) {
                        try {
                            this.reader = new ReceiveThread(this.game, this, this.input);
                            this.reader.start();
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                            this.retryCount = 5;
                            this.networkFailed = true;
                            this.contextStep = 6;
                        }

                        if (this.contextStep != 6) {
                            this.contextStep = 2;
                        }

                        System.out.println("plistener=" + this.reader + ", contextStep=" + this.contextStep);
                    }
                }

                // Sending runs outside game.lock, so other holders of that lock are not held up
                // while packets are written.
                if (this.contextStep == 2) {
                    boolean sendFailed = false;

                    while (true) {
                        try {
                            aPkt = null;

                            synchronized (this.sendQueue) {
                                if (!this.sendQueue.isEmpty()) {
                                    aPkt = (Packet) this.sendQueue.firstElement();
                                    this.sendQueue.removeElementAt(0);
                                }
                            }

                            if (aPkt == null) {
                                break;
                            }

                            // Types 127 and 52 are sent without being kept. Every other packet
                            // gets a retryCount one above the current seqNo (8 when seqNo is 7)
                            // and is kept in pendingQueue.
                            if ((aPkt.type != (byte) 127) && (aPkt.type != (byte) 52)) {
                                aPkt.retryCount = (this.seqNo + 1);

                                if (aPkt != null) {
                                    try {
                                        synchronized (this.pendingQueue) {
                                            this.pendingQueue.addElement(aPkt);
                                        }
                                    }
                                    catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }

                            sendPacket(aPkt, false);

                            synchronized (this.pendingQueue) {
                                // Once more than 20 packets are pending, a bare type 51 packet is
                                // sent, and only once while flowControlSent stays set.
                                if ((!this.flowControlSent) && (this.pendingQueue.size() > 20)) {
                                    this.flowControlSent = true;
                                    Packet aPktLimit = new Packet();
                                    aPktLimit.type = 51;
                                    sendPacket(aPktLimit, false);
                                }
                            }
                        }
                        catch (Throwable tx) {
                            // Any write error, including a stream already closed and nulled by
                            // closeConnection, ends the draining and marks the pass failed.
                            this.contextStep = 6;
                            sendFailed = true;
                            break;
                        }
                    }

                    // A clean drain after close() ends the loop; after a send failure the code
                    // still goes through the wait and the idle check.
                    if (!sendFailed && this.stopped) {
                        break;
                    }

                    // Emptiness is tested while holding this monitor, which queuePacket also needs
                    // in order to notify, so a packet added after the test still wakes the wait.
                    try {
                        synchronized (this) {
                            if (this.sendQueue.isEmpty()) {
                                wait(6000); // also wakes to look at the idle time
                            }
                        }
                    }
                    catch (Throwable t) {
                    }
                    if (game.idle()) { // nothing sent for the time set in 请设置: disconnect
                        // closeConnection sets contextStep to 0; because the idle case is also
                        // marked as a network failure, the next pass takes the give-up path and
                        // shows the idle message.
                        this.idleTimeout = this.networkFailed = true;
                        closeConnection();
                    }
                }

                try {
                    // A failed pass becomes a reconnect on the next iteration.
                    if (this.contextStep == 6) {
                        this.contextStep = 0;
                    }
                }
                catch (Throwable tx) {
                }
            }
            catch (Throwable aTT) {
                // Unexpected errors are printed and the loop carries on at the current stage.
                aTT.printStackTrace();
            }
        }

        // Reached by break or when stopped is set between passes; closes the socket and queues the
        // server address with TT365.queueMessage.
        System.out.println("=====================PS, the end============");
        closeConnection();
        TT365.queueMessage(this.game.serverAddress);
    }
}
