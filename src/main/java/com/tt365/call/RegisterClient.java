/*
 * Registers this client with a call server over UDP, then keeps that registration alive by sending
 * queued packets and heartbeats from its own thread. run first calls performRegistration, which
 * builds a length-prefixed login frame, sends it, and waits up to one minute for the reply.
 * Rejection ends the thread, and a missing or unreadable reply triggers another attempt a minute
 * later. On success, the same socket goes to a SipReceiver, and the loop drains the PacketQueue
 * that other threads fill through enqueue. When the queue is empty, the loop adds heartbeats and
 * sleeps until enqueue or wakeUp notifies it.
 */
package com.tt365.call;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Runs as its own thread. Every outgoing frame starts with a two-byte length followed by a
 * one-byte message type, and the length counts the bytes after those two.
 */
public final class RegisterClient extends Thread {

    public TT365 app = null;
    public DatagramSocket socket = null;
    public boolean socketClosed = false;
    public boolean stopped = false;
    /**
     * 0 while registration is pending or got no usable reply, 1 once the server accepts, and -1
     * once the server rejects.
     */
    public byte regResult = 0;
    /**
     * These static values hold the last registration attempt's data, so sendHeartbeat reuses the
     * account and password that performRegistration stored.
     */
    public static int localPort = 0;
    public static String localIp = "";
    public static String account = "";
    public static String password = "";

    public SipReceiver receiver = null;

    /**
     * Guarded by its own monitor; enqueue appends to it and run removes from its head.
     */
    public PacketQueue queue = new PacketQueue();

    public RegisterClient(TT365 midlet) {
        app = midlet;
    }

    private static String getLocalIp() {
        String ipv4 = "127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumer = networkInterface.getInetAddresses(); enumer.hasMoreElements();) {
                    InetAddress ip = enumer.nextElement();
                    if (!ip.isLoopbackAddress() && !ip.getHostAddress().toString().contains(":"))
                        ipv4 = ip.getHostAddress().toString();

                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return ipv4;
    }
    public String serverHost = System.getProperty("tt365.server", "203.0.113.10");
    /**
     * 1 switches the sender loop to a 2-second wait and turns on the direct ping to
     * pingHost:pingPort. It is read and written under this object's lock.
     */
    public int fastPoll = 0;
    public String peerHost = "", pingHost = "";
    public int pingPort = 0;

    public String lastError = "";
    public int lastCode = 0;
    public String lastMessage = "";
    public String clientVersion = "-1.0";
    public String serverVersion = "-1.0";
    public String protocolVersion = "1.00";

    public String remoteIp = "";
    public int remotePort = 0;

    /**
     * Compared against the clock to decide when a heartbeat is due; run resets it to 0 after
     * registering.
     */
    public long lastActivity = System.currentTimeMillis();
    public boolean busy = false;

    private long getLastActivity() {
        synchronized (this) {
            return lastActivity;
        }
    }

    public final void touchActivity() {
        synchronized (this) {
            lastActivity = System.currentTimeMillis();
        }
    }

    private int getFastPoll() {
        synchronized (this) {
            return fastPoll;
        }
    }

    /**
     * Sets fastPoll to 1 and nothing else; the new cadence takes effect when run next checks it.
     */
    public final void enableFastPoll(int mode) {
        synchronized (this) {
            fastPoll = 1;
        }
    }

    /**
     * Builds and sends one type-2 login frame, then parses the reply into regResult, remoteIp and
     * remotePort. Every failure returns early and leaves regResult as it was, so run can retry.
     */
    private void performRegistration() {
        try {
            localIp = getLocalIp();
            account = TT365.currentName;
            password = TT365.currentDescription;
            // Account and password are encoded the same way here and in sendHeartbeat, and they
            // carry two-byte lengths instead of one.
            byte[] accountBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(account)).getBytes();
            byte[] passwordBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(password)).getBytes();
            byte[] tokenBytes = TT365.myToken.getBytes();
            byte[] prefixBytes = TT365.atPrefix.getBytes();
            if (TT365.latString == null) {
                TT365.latString = "-1.0";
            }
            if (TT365.lngText == null) {
                TT365.lngText = "-1.0";
            }
            byte[] latitudeBytes = TT365.latString.getBytes();
            byte[] longitudeBytes = TT365.lngText.getBytes();

            // No length byte is written before the language bytes; they go into the frame exactly
            // as encodeUtf8Prefixed returns them.
            byte[] languageBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);

            byte[] messageBytes = TT365.pendingMessage.getBytes();
            byte[] titleBytes = TT365.currentTitle.getBytes();
            byte[] localIpBytes = localIp.getBytes();

            // Sums each field with its length prefix in write order. The longitude field adds no
            // extra byte for the language bytes, whose length is already inside languageBytes.
            int msgLength = 1 + 2 + accountBytes.length + 2 + passwordBytes.length + 1 + tokenBytes.length + 1 + 1 + prefixBytes.length + 1 + latitudeBytes.length + 1 + longitudeBytes.length + languageBytes.length + 1 + messageBytes.length + 1 + 1 + titleBytes.length + 1 + localIpBytes.length;

            // The two extra bytes hold msgLength itself.
            byte[] bWrite = new byte[msgLength + 2];
            byte[] zz = ByteCodec.encodeUnsignedShort(msgLength);
            System.arraycopy(zz, 0, bWrite, 0, zz.length);
            int m = 0 + zz.length;
            bWrite[m] = (byte) 2;
            m++;
            zz = ByteCodec.encodeShort((short) accountBytes.length);
            System.arraycopy(zz, 0, bWrite, m, zz.length);
            m += 2;
            System.arraycopy(accountBytes, 0, bWrite, m, accountBytes.length);
            m += accountBytes.length;
            zz = ByteCodec.encodeShort((short) passwordBytes.length);
            System.arraycopy(zz, 0, bWrite, m, zz.length);
            m += 2;
            System.arraycopy(passwordBytes, 0, bWrite, m, passwordBytes.length);
            m += passwordBytes.length;
            // Fields with a one-byte length keep only the low 8 bits of their size.
            bWrite[m] = (byte) tokenBytes.length;
            m++;
            System.arraycopy(tokenBytes, 0, bWrite, m, tokenBytes.length);
            m += tokenBytes.length;
            // One flag byte with no length prefix, so msgLength counts it as a bare 1.
            if (TT365.regFlag) {
                bWrite[m] = (byte) 1;
            } else {
                bWrite[m] = (byte) 0;
            }
            m++;
            bWrite[m] = (byte) prefixBytes.length;
            m++;
            System.arraycopy(prefixBytes, 0, bWrite, m, prefixBytes.length);
            m += prefixBytes.length;
            bWrite[m] = (byte) latitudeBytes.length;
            m++;
            System.arraycopy(latitudeBytes, 0, bWrite, m, latitudeBytes.length);
            m += latitudeBytes.length;
            bWrite[m] = (byte) longitudeBytes.length;
            m++;
            System.arraycopy(longitudeBytes, 0, bWrite, m, longitudeBytes.length);
            m += longitudeBytes.length;
            System.arraycopy(languageBytes, 0, bWrite, m, languageBytes.length);
            m += languageBytes.length;
            bWrite[m] = (byte) messageBytes.length;
            m++;
            System.arraycopy(messageBytes, 0, bWrite, m, messageBytes.length);
            m += messageBytes.length;
            // regType is a single raw byte that sits between the message and the title.
            bWrite[m] = TT365.regType;
            m++;
            bWrite[m] = (byte) titleBytes.length;
            m++;
            System.arraycopy(titleBytes, 0, bWrite, m, titleBytes.length);
            m += titleBytes.length;
            bWrite[m] = (byte) localIpBytes.length;
            m++;
            System.arraycopy(localIpBytes, 0, bWrite, m, localIpBytes.length);

            System.out.println("******reg, IP=" + serverHost);
            if (socket != null) {
                socket.close();
            }
            // Each attempt closes the previous socket and opens a new one, so localPort below
            // reflects the socket that actually registered.
            socket = new DatagramSocket();
            DatagramPacket sp = new DatagramPacket(bWrite, bWrite.length, InetAddress.getByName(serverHost), Integer.getInteger("tt365.callPort", 2228));
            socket.send(sp);
            System.out.println("=============after sendSocket.send!");
            byte[] data = new byte[1024];
            DatagramPacket rp = new DatagramPacket(data, data.length);
            // PING_PERIOD is 60000 ms, so receive waits at most a minute. A timeout throws into
            // the catch below, shows the connect-failure tip, and leaves regResult at 0.
            socket.setSoTimeout((int) PING_PERIOD);
            socket.receive(rp);
            // Clearing the timeout leaves the socket blocking with no limit once it is handed to
            // the receiver.
            socket.setSoTimeout(0);
            System.out.println("============after sendSocket.receive!");

            socket.getLocalSocketAddress();
            localPort = socket.getLocalPort();

            data = rp.getData();
            // 取总长度
            int respL = ByteCodec.decodeShort(data, 0);
            System.out.println("============msgL=" + respL);
            // A declared length of 0 or 1 cannot hold the type and result bytes, so the attempt
            // counts as no reply.
            if (respL <= 1) {
                return;
            }
            // 取总长度 完
            respL = respL + 2;
            // respL + 2 adds back the length header. For example, a body of 1030 bytes would
            // exceed the 1024-byte buffer, so the reply is ignored.
            if (respL > data.length) {
                return;
            }
            byte mID = data[2];
            int[] ored = new int[1];
            System.out.println("=========mID=" + mID);
            // Only type 124 is accepted as a reply; data[3] holds the sub-type and data[4] the
            // result.
            if (mID != (byte) 124) {
                // 无效包
                return;
            }
            // 返回登录包
            byte mID2 = data[3];
            byte ret = data[4];
            System.out.println("mID2=" + mID2 + ", ret=" + ret);
            // A reply with another sub-type leaves regResult at 0, and run tries again a minute
            // later.
            if (mID2 == 2) {
                // 登录失败
                if (ret != 0x01) {
                    // Any result other than 1 is a rejection. The reason string that starts at
                    // offset 5 is only logged.
                    regResult = -1;
                    String why = ByteCodec.decodeUtf8Prefixed(data, 5, ored);
                    System.out.println("why=" + why);
                    return;
                }
                System.out.println("=========so, regok=true!");
                // 登录成功
                String passengerName = ByteCodec.decodeUtf8Prefixed(data, 5, ored);
                int num = 5 + ored[0];
                String driverName = ByteCodec.decodeUtf8Prefixed(data, num, ored);
                num += ored[0];
                regResult = 1;

                // The server's second name is used as the title only when the local title is
                // empty.
                if ((TT365.currentTitle == null) || TT365.currentTitle.equals("")) {
                    TT365.currentTitle = driverName;
                }
                // 服务器返回来的公网IP和端口
                remoteIp = ByteCodec.decodeUtf8Prefixed(data, num, ored);
                // The int port follows directly after the IP string.
                remotePort = ByteCodec.decodeInt(data, num + ored[0]);
                System.out.println("myremoteIP=" + remoteIp + ", myremotePort=" + remotePort);
            }
        } catch (Throwable err) {
            // Any exception during an attempt shows the connect-failure tip and leaves regResult
            // unchanged.
            TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
            err.printStackTrace();
        }
    }

    /**
     * socketClosed makes this a one-time close, so the calls from shutdown and from the end of run
     * do not close twice.
     */
    private void closeSocket() {
        if (!socketClosed) {
            socketClosed = true;
            try {
                socket.close();
            } catch (Throwable err) {
            }
            socket = null;
        }
    }

    /**
     * The packet is added under the queue lock, and notifyAll is then called under this object's
     * lock to end the sender's timed wait early. A null packet is ignored.
     */
    public final void enqueue(Packet p) {
        try {
            if (p != null) {
                synchronized (queue) {
                    PacketQueue.addLast(queue, p);
                }
                synchronized (this) {
                    notifyAll();
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    private final static long PING_PERIOD = (1 * 60 * 1000);
    private final static long PING_PERIOD_FAST = 2000;

    public final void wakeUp() {
        try {
            synchronized (this) {
                notifyAll();
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Marks the receiver and this thread stopped before closing the socket, then interrupts both
     * so that blocking calls or waits return.
     */
    public final void shutdown() {
        if (receiver != null) {
            receiver.closed = true;
        }
        stopped = true;
        closeSocket();
        if (receiver != null) {
            try {
                receiver.interrupt();
            } catch (Throwable err) {
            }
            receiver = null;
        }
        try {
            interrupt();
        } catch (Throwable err) {
        }
    }

    /**
     * Builds a type-7 frame that holds only the account and password. For example, a 10-byte
     * account and a 6-byte password give msgLength 1+2+10+2+6 = 21 and a 23-byte buffer. The frame
     * is sent later by run rather than here.
     */
    public final void sendHeartbeat() {
        try {
            byte[] accountBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(account)).getBytes();
            byte[] passwordBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(password)).getBytes();
            int msgLength = 1 + 2 + accountBytes.length + 2 + passwordBytes.length;
            byte[] bWrite = new byte[msgLength + 2];
            byte[] zz = ByteCodec.encodeUnsignedShort(msgLength);
            System.arraycopy(zz, 0, bWrite, 0, zz.length);
            int m = 0 + zz.length;
            bWrite[m] = (byte) 7;
            m++;
            zz = ByteCodec.encodeShort((short) accountBytes.length);
            System.arraycopy(zz, 0, bWrite, m, zz.length);
            m += 2;
            System.arraycopy(accountBytes, 0, bWrite, m, accountBytes.length);
            m += accountBytes.length;
            zz = ByteCodec.encodeShort((short) passwordBytes.length);
            System.arraycopy(zz, 0, bWrite, m, zz.length);
            m += 2;
            System.arraycopy(passwordBytes, 0, bWrite, m, passwordBytes.length);
            Packet p = new Packet();
            p.type = 7;
            p.data = bWrite;
            enqueue(p);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Registers first, retries once a minute while the result stays 0, and stops on rejection or
     * shutdown. After a success it starts the receiver and loops over send, heartbeat and wait
     * until stopped or an error breaks the loop.
     */
    @Override
    public final void run() {
        try {
            performRegistration();
            // On rejection, TT365.registerClient is cleared so that no part of the app keeps using
            // this failed client.
            if (regResult == -1) {
                TT365.registerClient = null;
                closeSocket();
                return;
            }
            while (regResult == 0 && !stopped) {
                try {
                    Thread.sleep(PING_PERIOD);
                } catch (Throwable err) {
                }
                if (stopped) {
                    break;
                }
                performRegistration();
                if (regResult == -1) {
                    TT365.registerClient = null;
                    closeSocket();
                    return;
                }
            }
            // Reached only when shutdown set stopped before any reply arrived.
            if (regResult == 0) {
                closeSocket();
                return;
            }
            System.out.println("=========finish reg=========");
            receiver = new SipReceiver(this, socket);
            receiver.start();
            // Setting lastActivity to 0 makes timeDiff exceed 150000 on the first pass, so a
            // heartbeat is queued right after registering.
            synchronized (this) {
                lastActivity = 0;
            }
            while (!stopped) {
                try {
                    // 搜索写数据包队列，将内容通过socket发出去
                    // 查看是否要心跳
                    Packet p = null;
                    try {
                        synchronized (queue) {
                            if (queue.count > 0) {
                                p = PacketQueue.removeFirst(queue, 0);
                            } else {
                                p = null;
                            }
                        }
                    } catch (Throwable err) {
                    }
                    // Packets with null or empty data are dropped. The continue skips the wait so
                    // that queued packets go out back to back.
                    if (p != null) {
                        if (p.data != null) {
                            if (p.data.length > 0) {
                                DatagramPacket sp = new DatagramPacket(p.data, p.data.length, InetAddress.getByName(serverHost), Integer.getInteger("tt365.callPort", 2228));
                                socket.send(sp);
                            }
                        }
                        // 队列中还有数据包时不等待
                        continue;
                    }
                    try {
                        long lastActivity = getLastActivity();
                        long timeDiff = System.currentTimeMillis() - lastActivity;
                        // 如果超过150秒 没有动静 就要发送心跳包了
                        if (timeDiff > 150000) {
                            try {

                                // The heartbeat frame is [0, 1, -128]: a length of 1 that covers
                                // only the type byte. The loop never updates lastActivity, so each
                                // pass queues another heartbeat until touchActivity is called.
                                Packet pc = new Packet();
                                pc.type = -128;
                                pc.data = new byte[3];
                                pc.data[0] = (byte) 0;
                                pc.data[1] = (byte) 1;
                                pc.data[2] = (byte) -128;
                                enqueue(pc);
                            } catch (Throwable err) {
                                err.printStackTrace();
                            }
                        }
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }
                    // 快速模式，主机心跳
                    if (getFastPoll() == 1) {
                        // In fast mode a three-byte type-14 frame goes straight to
                        // pingHost:pingPort on every pass and bypasses the queue.
                        byte[] msg = new byte[3];

                        msg[0] = (byte) 0;
                        msg[1] = (byte) 1;
                        msg[2] = (byte) 14;

                        DatagramPacket gp = new DatagramPacket(msg, msg.length);
                        gp.setAddress(InetAddress.getByName(pingHost));
                        gp.setPort((new Integer(pingPort)).intValue());
                        socket.send(gp);
                    }
                    // 写socket完毕
                    synchronized (this) {
                        // The wait is 2 s in fast mode and 30 s otherwise. enqueue and wakeUp end
                        // it sooner.
                        if (fastPoll == 1) {
                            wait(PING_PERIOD_FAST);
                        } else {
                            wait(30000L);
                        }
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                    // Any send or wait failure ends the loop, which includes a socket that
                    // shutdown has already closed.
                    break;
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        // Runs on every path out of the try, including after an exception has ended registration.
        closeSocket();
    }
}
