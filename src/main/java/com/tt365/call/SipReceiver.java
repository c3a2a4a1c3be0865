/*
 * Runs the signalling receive loop on a DatagramSocket: each datagram carries a 2-byte length, a
 * message-id byte at offset 2 and fields built from ByteCodec prefixed strings and ints.
 * handlePacket dispatches on the id, updating shared Settings fields, the parent RegisterClient
 * and the call panel in TT365.netClient, and queues replies through parent.enqueue in the same
 * length-id-fields layout. An incoming call (id 13) stamps lastStatusTime, and a later proxy
 * address (id 20) can defer showPhonePanel through a PanelTask held in mTimer until 15 seconds
 * have passed. Ending the loop closes the socket and cancels any pending timer.
 */
package com.tt365.call;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Timer;

public final class SipReceiver extends Thread {
    /**
     * Static, set when an id 13 message arrives; the id 20 handler measures its 15-second wait
     * from it.
     */
    public static long lastStatusTime = 0L;
    public RegisterClient parent = null;
    public DatagramSocket socket = null;
    public byte[] receiveBuffer = new byte[2048];
    /**
     * Set when run ends; PanelTask checks it so a deferred panel is not shown afterwards, and the
     * id 20 handler schedules no new one.
     */
    public boolean closed = false;
    /**
     * The pending PanelTask timer; PanelTask nulls it when it fires.
     */
    public Timer mTimer = null;

    public SipReceiver(RegisterClient par, DatagramSocket paramDatagramSocket) {
        this.parent = par;
        this.socket = paramDatagramSocket;
        this.closed = false;
    }

    /**
     * Shows the call panel and announces it to the peer; reached from the id 20 handler, directly
     * or after a delay through PanelTask.
     */
    final void showPhonePanel() {
        System.out.println("**************showPhonePanel********par.loginName=" + RegisterClient.account);
        PhoneCallPanel panel = new PhoneCallPanel(false, 0);
        // autoReconnect picks whether password or account names the peer; the id 13 handler clears
        // it after storing the caller as account.
        if (Settings.autoReconnect) {
            Settings.timestamp = TT365.findPeerId(Settings.password);
        } else {
            Settings.timestamp = TT365.findPeerId(Settings.account);
        }
        // When findPeerId yields less than 1, the PhoneCallPanel caller-id table is tried instead,
        // loaded only while callerNames is still null.
        if (Settings.timestamp < 1L) {
            if (PhoneCallPanel.callerNames == null) {
                PhoneCallPanel.loadCallerIds();
            }
            if (Settings.autoReconnect) {
                Settings.timestamp = PhoneCallPanel.getCallerId(Settings.password);
            } else {
                Settings.timestamp = PhoneCallPanel.getCallerId(Settings.account);
            }
        }
        // State 2 is set before the panel becomes TT365.netClient, which the other handlers read;
        // a panel in state 1 stops id 20 from showing another.
        panel.callState = 2;
        TT365.netClient = panel;
        panel.layoutPanel();
        TT365View.setOverlay(panel, true);
        byte[] accountBytes = ByteCodec.encodeUtf8Prefixed(Settings.account);
        byte[] localIpBytes = ByteCodec.encodeUtf8Prefixed(Settings.localIp);
        byte[] localPortBytes = ByteCodec.encodeInt(Settings.localPort);
        byte[] passwordBytes = ByteCodec.encodeUtf8Prefixed(Settings.password);
        // Example: account 6 bytes, IP 12, port 4, password 8 gives tlen 6+1+12+4+8 = 31 and a
        // 33-byte message: length at 0-1, id 21 at 2, account 3-8, IP 9-20, port 21-24, password
        // 25-32.
        int tlen = (((accountBytes.length + 1) + localIpBytes.length) + localPortBytes.length) + passwordBytes.length;
        Packet msg = new Packet();
        msg.type = 21;
        msg.data = new byte[(tlen + 2)];
        byte[] btlen = ByteCodec.encodeUnsignedShort(tlen);
        System.arraycopy(btlen, 0, msg.data, 0, btlen.length);
        msg.data[2] = (byte) 21;
        System.arraycopy(accountBytes, 0, msg.data, 3, accountBytes.length);
        System.arraycopy(localIpBytes, 0, msg.data, accountBytes.length + 3, localIpBytes.length);
        System.arraycopy(localPortBytes, 0, msg.data, (accountBytes.length + 3) + localIpBytes.length, localPortBytes.length);
        System.arraycopy(passwordBytes, 0, msg.data, ((accountBytes.length + 3) + localIpBytes.length) + localPortBytes.length, passwordBytes.length);
        // Queued for the parent to send, not sent here; the tone and caller-id save follow
        // regardless.
        parent.enqueue(msg);
        PhoneCallPanel.playTone();
        if (Settings.autoReconnect) {
            PhoneCallPanel.saveCallerId(Settings.password, Settings.timestamp);
        } else {
            PhoneCallPanel.saveCallerId(Settings.account, Settings.timestamp);
        }
    }

    private void handlePacket(DatagramPacket p) {
        try {
            // getData returns the shared 2048-byte receiveBuffer, so the length check below is
            // against the buffer size, not the received datagram length.
            byte[] bs = p.getData();
            int[] lens = new int[1];
            int msgLength = ByteCodec.decodeShort(bs, 0);
            System.out.println("=========msgL=" + msgLength + ", bs.length=" + bs.length);
            // Rejects a zero or negative length, or one whose 2-byte header plus body would run
            // past the buffer; such packets are ignored without counting as activity.
            if (msgLength > 0 && (msgLength = msgLength + 2) <= bs.length) {
                // Any accepted packet, whatever its id, counts as activity for the parent.
                parent.touchActivity();
                int pos;
                // Ids are compared as signed bytes; unknown ids fall through with no effect.
                int mid = bs[2];
                System.out.println("mID=" + mid);
                if (mid == (byte) 13) {
                    byte hasvideo;
                    String heName;
                    String heIP;
                    String diaedname;
                    System.out.println("**********It is Diaed!");
                    // Stamped before parsing so a later id 20 can delay the panel relative to this
                    // call.
                    lastStatusTime = System.currentTimeMillis();
                    hasvideo = bs[3];
                    // lens[0] receives the bytes each decode consumed, so pos advances field by
                    // field: video flag, name, IP, 4-byte port, dialled name.
                    heName = ByteCodec.decodeUtf8Prefixed(bs, 4, lens);
                    pos = lens[0] + 4;
                    heIP = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                    pos += lens[0];
                    int hePort = ByteCodec.decodeInt(bs, pos);
                    pos += 4;
                    diaedname = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                    System.out.println("isvedio=" + hasvideo + ", name=" + heName + ", heIP=" + heIP + ", hePort=" + hePort + ", diaedname=" + diaedname);
                    System.out.println("PhoneData.diaing=" + Settings.muted);
                    // Records the caller as account and the dialled name as password, with
                    // autoReconnect false so showPhonePanel looks the peer up by account.
                    Settings.autoReconnect = false;
                    Settings.account = heName;
                    Settings.password = diaedname;
                    // With Settings.muted the reply is id 15, otherwise id 18; both echo the same
                    // four fields in the same layout.
                    if (Settings.muted) {
                        byte[] heNameBytes = ByteCodec.encodeUtf8Prefixed(heName);
                        byte[] heIpBytes = ByteCodec.encodeUtf8Prefixed(heIP);
                        byte[] hePortBytes = ByteCodec.encodeInt(hePort);
                        byte[] diaednameBytes = ByteCodec.encodeUtf8Prefixed(diaedname);
                        int tlen = (((heNameBytes.length + 1) + heIpBytes.length) + hePortBytes.length) + diaednameBytes.length;
                        Packet msg = new Packet();
                        msg.type = 15;
                        msg.data = new byte[(tlen + 2)];
                        byte[] btlen = ByteCodec.encodeUnsignedShort(tlen);
                        System.arraycopy(btlen, 0, msg.data, 0, btlen.length);
                        msg.data[2] = (byte) 15;
                        System.arraycopy(heNameBytes, 0, msg.data, 3, heNameBytes.length);
                        System.arraycopy(heIpBytes, 0, msg.data, heNameBytes.length + 3, heIpBytes.length);
                        System.arraycopy(hePortBytes, 0, msg.data, (heNameBytes.length + 3) + heIpBytes.length, hePortBytes.length);
                        System.arraycopy(diaednameBytes, 0, msg.data, ((heNameBytes.length + 3) + heIpBytes.length) + hePortBytes.length, diaednameBytes.length);
                        parent.enqueue(msg);
                        return;
                    }
                    byte[] heNameBytes = ByteCodec.encodeUtf8Prefixed(heName);
                    byte[] heIpBytes = ByteCodec.encodeUtf8Prefixed(heIP);
                    byte[] hePortBytes = ByteCodec.encodeInt(hePort);
                    byte[] diaednameBytes = ByteCodec.encodeUtf8Prefixed(diaedname);
                    int tlen = (((heNameBytes.length + 1) + heIpBytes.length) + hePortBytes.length) + diaednameBytes.length;
                    Packet msg = new Packet();
                    msg.type = 18;
                    msg.data = new byte[(tlen + 2)];
                    byte[] btlen = ByteCodec.encodeUnsignedShort(tlen);
                    System.arraycopy(btlen, 0, msg.data, 0, btlen.length);
                    msg.data[2] = (byte) 18;
                    System.arraycopy(heNameBytes, 0, msg.data, 3, heNameBytes.length);
                    System.arraycopy(heIpBytes, 0, msg.data, heNameBytes.length + 3, heIpBytes.length);
                    System.arraycopy(hePortBytes, 0, msg.data, (heNameBytes.length + 3) + heIpBytes.length, hePortBytes.length);
                    System.arraycopy(diaednameBytes, 0, msg.data, ((heNameBytes.length + 3) + heIpBytes.length) + hePortBytes.length, diaednameBytes.length);
                    parent.enqueue(msg);
                    return;
                } else if (mid == (byte) 124) {
                    byte ostate;
                    String meIPed;
                    String mename;
                    String diaeder;
                    String remoteIPed;
                    System.out.println("**********It is Status!");
                    // Only sub-type 12 is handled; ostate at byte 4 selects failure (0 or below)
                    // or success (1), and other values do nothing.
                    if (bs[3] == (byte) 12) {
                        ostate = bs[4];
                        System.out.println("It is Dia! ret=" + ostate);
                        String why;
                        if (ostate <= (byte) 0) {
                            why = ByteCodec.decodeUtf8Prefixed(bs, 5, lens);
                            System.out.println("why=" + why);
                            // Returns the panel in TT365.netClient to state 0, marks it for
                            // relayout, and shows the reason string from the message in a dialog.
                            TT365.netClient.callState = 0;
                            TT365.netClient.layoutDirty = true;
                            TT365.mainView.isReady2();
                            TT365.mainView.showDialog("\u547c\u53eb\u5931\u8d25\uff01\u539f\u56e0\uff1a" + why, 0, null);
                        } else if (ostate == (byte) 1) {
                            String versioned = null;
                            String pcType;
                            int localPort;
                            // Fields follow in order, each int 4 bytes: peer host, ping IP, ping
                            // port, own IP, port, then five strings; mename is read at lens[0] +
                            // pos, the same as advancing pos first, and is only logged.
                            diaeder = ByteCodec.decodeUtf8Prefixed(bs, 5, lens);
                            pos = lens[0] + 5;
                            remoteIPed = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            pos += lens[0];
                            int remotePort = ByteCodec.decodeInt(bs, pos);
                            pos += 4;
                            meIPed = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            pos += lens[0];
                            localPort = ByteCodec.decodeInt(bs, pos);
                            pos += 4;
                            pcType = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            pos += lens[0];
                            String clientVersion = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            pos += lens[0];
                            String serverVersion = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            pos += lens[0];
                            versioned = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                            mename = ByteCodec.decodeUtf8Prefixed(bs, lens[0] + pos, lens);
                            System.out.println("diaeder=" + diaeder + ", remoteIPed=" + remoteIPed + ", remotePorted=" + remotePort);
                            System.out.println("meIPed=" + meIPed + ", melocalPorted=" + localPort + ", pcTypeed=" + pcType + ", latstred=" + clientVersion + ", lonstred=" + serverVersion);
                            System.out.println("versioned=" + versioned + ", mename=" + mename);
                            // The parsed values go onto parent fields, then fast polling is
                            // enabled and the parent woken to act on them.
                            parent.peerHost = diaeder;
                            parent.pingHost = remoteIPed;
                            parent.pingPort = remotePort;
                            parent.lastError = meIPed;
                            parent.lastCode = localPort;
                            parent.lastMessage = pcType;
                            parent.clientVersion = clientVersion;
                            parent.serverVersion = serverVersion;
                            parent.protocolVersion = versioned;
                            System.out.println("par.remoteIPed=" + parent.pingHost + ", par.myremoteIP=" + parent.remoteIp);
                            System.out.println("par.meIPed=" + parent.lastError + ", par.meIP=" + RegisterClient.localIp);
                            parent.enableFastPoll(1);
                            parent.wakeUp();
                            return;
                        }
                        return;
                    }
                    return;
                } else if (mid == (byte) 19) {
                    System.out.println("**********It is Proxy!");
                    // Layout: proxy host, 4-byte proxy port, codec string, 1-byte gain, then two
                    // entries of name, IP and 4-byte port.
                    String proxy = ByteCodec.decodeUtf8Prefixed(bs, 3, lens);
                    pos = lens[0] + 3;
                    int pport = ByteCodec.decodeInt(bs, pos);
                    pos += 4;
                    System.out.println("proxy=" + proxy + ", pport=" + pport);
                    String xieyi = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                    pos += lens[0];
                    byte gain = bs[pos];
                    pos++;
                    System.out.println("xieyi=" + xieyi + ", gain=" + gain + ", par.loginName=" + RegisterClient.account);
                    String[] names = new String[2];
                    String[] IPs = new String[2];
                    int[] ports = new int[2];
                    for (int j = 0; j < 2; j++) {
                        names[j] = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                        pos += lens[0];
                        IPs[j] = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                        pos += lens[0];
                        ports[j] = ByteCodec.decodeInt(bs, pos);
                        pos += 4;
                        System.out.println("names[" + j + "]=" + names[j] + ", IPs[" + j + "]=" + IPs[j] + ", ports[" + j + "]=" + ports[j]);
                        // The entry whose name differs from RegisterClient.account is stored as
                        // Settings.serverHost, localIp and localPort; if both differ the second
                        // wins, and if both match the fields keep their old values.
                        if (!names[j].equals(RegisterClient.account)) {
                            Settings.serverHost = names[j];
                            Settings.localIp = IPs[j];
                            Settings.localPort = ports[j];
                            System.out.println("then, PhoneData.heName=" + Settings.serverHost + ", PhoneData.heIP=" + Settings.localIp + ", PhoneData.hePort=" + Settings.localPort);
                        }
                    }
                    // sessionId and retryCount become the host and port AudioSender sends to.
                    Settings.sessionId = proxy;
                    Settings.retryCount = pport;
                    Settings.codecName = xieyi;
                    Settings.channelCount = gain;
                    // nickname is checked after createProxy; when null or empty no id 20 reply is
                    // queued.
                    PhoneCallPanel.createProxy();
                    System.out.println("PhoneData.proxyMeIP=" + Settings.nickname);
                    if (Settings.nickname == null || Settings.nickname.equals("")) {
                        System.out.println("1");
                        return;
                    }
                    System.out.println("2");
                    byte[] accountBytes = ByteCodec.encodeUtf8Prefixed(RegisterClient.account);
                    byte[] b8proxyMeIP = ByteCodec.encodeUtf8Prefixed(Settings.nickname);
                    byte[] b32proxyMePort = ByteCodec.encodeInt(Settings.mode);
                    byte[] serverHostBytes = ByteCodec.encodeUtf8Prefixed(Settings.serverHost);
                    byte[] localIpBytes = ByteCodec.encodeUtf8Prefixed(Settings.localIp);
                    byte[] localPortBytes = ByteCodec.encodeInt(Settings.localPort);
                    System.out.println("heName=" + Settings.serverHost + ", heIP=" + Settings.localIp + ", hePort=" + Settings.localPort);
                    System.out.println("par.loginName=" + RegisterClient.account + ", proxyMeIP=" + Settings.nickname + ", proxyMePort=" + Settings.mode);
                    // Body is account, nickname, mode as int, then the stored host, IP and port;
                    // tlen adds 1 for the id byte.
                    int tlen = (((accountBytes.length + 1) + b8proxyMeIP.length) + b32proxyMePort.length) + (serverHostBytes.length + localIpBytes.length + localPortBytes.length);
                    Packet msg = new Packet();
                    msg.type = 20;
                    msg.data = new byte[(tlen + 2)];
                    byte[] btlen = ByteCodec.encodeUnsignedShort(tlen);
                    System.arraycopy(btlen, 0, msg.data, 0, btlen.length);
                    msg.data[2] = (byte) 20;
                    System.arraycopy(accountBytes, 0, msg.data, 3, accountBytes.length);
                    System.arraycopy(b8proxyMeIP, 0, msg.data, accountBytes.length + 3, b8proxyMeIP.length);
                    System.arraycopy(b32proxyMePort, 0, msg.data, (accountBytes.length + 3) + b8proxyMeIP.length, b32proxyMePort.length);
                    System.arraycopy(serverHostBytes, 0, msg.data, ((accountBytes.length + 3) + b8proxyMeIP.length) + b32proxyMePort.length, serverHostBytes.length);
                    System.arraycopy(localIpBytes, 0, msg.data, (((accountBytes.length + 3) + b8proxyMeIP.length) + b32proxyMePort.length) + serverHostBytes.length, localIpBytes.length);
                    System.arraycopy(localPortBytes, 0, msg.data, ((((accountBytes.length + 3) + b8proxyMeIP.length) + b32proxyMePort.length) + serverHostBytes.length) + localIpBytes.length, localPortBytes.length);
                    parent.enqueue(msg);
                    return;
                } else if (mid == (byte) 20) {
                    String name;
                    String proxyIP;
                    int proxyPort;
                    System.out.println("**********It is ProxyIP!");
                    name = ByteCodec.decodeUtf8Prefixed(bs, 3, lens);
                    pos = lens[0] + 3;
                    proxyIP = ByteCodec.decodeUtf8Prefixed(bs, pos, lens);
                    pos += lens[0];
                    proxyPort = ByteCodec.decodeInt(bs, pos);
                    System.out.println("name=" + name + ", proxyIP=" + proxyIP + ", proxyport=" + proxyPort);
                    // Stored for AudioSender, which embeds lastError and volume in each audio
                    // datagram's header.
                    Settings.lastError = proxyIP;
                    Settings.volume = proxyPort;
                    // The panel is shown only when nickname is non-empty and no current panel is
                    // in state 1.
                    if (!(Settings.nickname == null || Settings.nickname.equals("") || (TT365.netClient != null && TT365.netClient.callState == (byte) 1))) {
                        long currTime = System.currentTimeMillis();
                        // Within 15 seconds of the last id 13 the panel is deferred. Example: 4000
                        // ms after it, delay = 15000 - 4000 = 11000 ms; at 15000 ms or later it is
                        // shown at once.
                        if (currTime - lastStatusTime < 15000L) {
                            long delay = 15000L - (currTime - lastStatusTime);
                            if (!closed) {
                                // Replacing any pending timer keeps at most one deferred panel.
                                if (mTimer != null) {
                                    cancelRetryTimer();
                                }
                                mTimer = new Timer();
                                mTimer.schedule(new PanelTask(this), delay);
                                return;
                            }
                            return;
                        }
                        showPhonePanel();
                    }
                } else if (mid == (byte) 21) {
                    System.out.println("**********It is ShowPhonePanel!");
                    // Both strings are decoded only to walk the message; their values are unused.
                    ByteCodec.decodeUtf8Prefixed(bs, 3, lens);
                    ByteCodec.decodeUtf8Prefixed(bs, lens[0] + 3, lens);
                    // A tone plays only while the current panel is in state 1.
                    if (!(TT365.netClient == null || TT365.netClient.callState != (byte) 1)) {
                        PhoneCallPanel.playTone();
                        return;
                    }
                    return;
                } else if (mid == (byte) 17 || mid == (byte) 16) {
                    System.out.println("**********It is AcceptPhone or StopPhone!");
                    // ostate and the two strings are read for the log only; the id alone decides
                    // the action.
                    byte ostate = bs[3];
                    ByteCodec.decodeUtf8Prefixed(bs, 4, lens);
                    ByteCodec.decodeUtf8Prefixed(bs, lens[0] + 4, lens);
                    System.out.println("ostate=" + ostate);
                    // Id 16 ends the call: the pending panel timer is cancelled, the panel moves
                    // to state 4 and recording stops. Id 17 moves it to state 3 and starts
                    // recording. With no panel, neither does more.
                    if (mid == (byte) 16) {
                        cancelRetryTimer();
                        if (TT365.netClient != null) {
                            TT365.netClient.callState = (byte) 4;
                            TT365.netClient.redraw();
                            PhoneCallPanel.stopRecording();
                            return;
                        }
                        return;
                    } else if (TT365.netClient != null) {
                        TT365.netClient.callState = (byte) 3;
                        TT365.netClient.redraw();
                        PhoneCallPanel.startRecording();
                        return;
                    } else {
                        return;
                    }
                } else if (mid == 123) {
                    System.out.println("*************Exited***********");
                    // Only the parent's flag is set; this loop continues.
                    parent.stopped = true;
                    return;
                } else {
                    return;
                }
            }
        } catch (Throwable ex) {
            // Parse failures, such as reading past the buffer, are reported as a tip and the
            // packet is dropped; the receive loop continues.
            TT365.mainView.showTip("ex1=" + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Swallows errors from cancel and always clears mTimer, so it can be called with no timer
     * pending.
     */
    private void cancelRetryTimer() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
            }
        } catch (Throwable th) {
        }
        mTimer = null;
    }

    @Override
    public final void run() {
        try {
            System.out.println("SIPUDPReceiveThread is running!");
            while (!this.closed) {
                DatagramPacket packet = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
                // Blocks until a datagram arrives; an exception here, such as from a closed
                // socket, ends the loop.
                this.socket.receive(packet);
                System.out.println("============SIPUDPReceiveThread, I received!");
                handlePacket(packet);
                try {
                    // Packets are handled one at a time with a 500 ms pause between them; nothing
                    // further is read until the pause ends.
                    Thread.sleep(500L);
                } catch (Throwable th) {
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Set on every exit path so a PanelTask that fires later clears mTimer instead of showing
        // a panel.
        this.closed = true;
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Throwable th2) {
        }
        cancelRetryTimer();
    }
}
