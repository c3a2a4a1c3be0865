/*
 * Downloads one file over a raw socket into a local file and resumes from the last written byte if
 * an exchange fails after connecting. connect() tries two servers in order and sends an HTTP-style
 * request line. It then sends a binary login packet built from shared client state in TT365 and
 * accepts the session only on a fixed three-byte reply header. run(), the thread body, opens the
 * target file and sends a type-67 request carrying the offset reached so far. It streams the
 * number of bytes the server reports into the file, throttling progress calls to the listener. It
 * always finishes with a type-70 notice to the server, shows status in a dialog unless the
 * transfer completed, and releases the file and socket.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;
import com.tt365.util.TaskListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class FileDownloader extends Thread
{
    /**
     * Set to true once disconnect() has released the streams and socket. connect() clears it after
     * creating a new socket, and disconnect() does nothing while it is true.
     */
    public boolean closed = false;

    public String appTag = "TT365";

    /** 要下载到本地的文件 */
    public File targetFile = null;
    public String fileName = null;
    /**
     * Sent to the server with each request. The bytes actually read are bounded by the size in the
     * server's reply, not by this value.
     */
    public long totalSize = 0;
    public String token = null;
    public String userName = null;
    /**
     * Sent unchanged as the last field of every request and closing notice, and passed to
     * onTimeout when the transfer completes.
     */
    public long resumeOffset = 0;
    /**
     * Set by connect() to the server whose socket opened.
     */
    public String serverHost = null;
    public int serverPort = -1;
    public String serverPath = null;
    /**
     * Static, so all instances share it. run() sets it on entry and clears it after cleanup.
     */
    public static boolean running = false;

    /**
     * Owned by this object: connect() replaces all three, and disconnect() closes and nulls them.
     */
    public Socket socket;
    public OutputStream output;
    public InputStream input;

    /** 进度监听及状态通知接口 */
    public TaskListener listener = null;

    /**
     * Holds the last error text. connect() and run() overwrite or prefix it, and run() shows it in
     * a dialog when the transfer did not complete.
     */
    public String status = "";

    /**
     * Writes the whole array without flushing, so callers flush after the last piece of each
     * message.
     */
    private void write(byte[] data)
                       throws IOException
    {
        this.output.write(data, 0, data.length);
    }

    /**
     * Drops any previous connection, opens a socket to the first server that answers, then
     * performs the handshake and login. It returns true only if the login reply starts with bytes
     * 125, 2, 0, and any exception becomes a status text with a false return.
     */
    private boolean connect() {
        disconnect();
        try {
            int servers = 2;
            String[] hosts = new String[servers];
            int[] ports = new int[servers];
            String[] paths = new String[servers];

            byte sn = 0;
            hosts[sn] = "www.server.example";
            // Both servers take their port from the system property tt365.port, defaulting to 81
            // when it is unset or not a number.
            ports[sn] = Integer.getInteger("tt365.port", 81);
            paths[sn] = "/app/weibo";

            sn = 1;
            // The second host can be replaced through the system property tt365.server.
            hosts[sn] = System.getProperty("tt365.server", "203.0.113.10");
            ports[sn] = Integer.getInteger("tt365.port", 81);
            paths[sn] = "/app/weibo";

            // 检查联网方式，提示是否产生流量费
            boolean wifi = false;
            if (TT365.wifiCheckEnabled) {
                wifi = TT365.isWifiConnected();
                TT365.wifiConnected = wifi;
                if (!wifi) {
                    // The network state is refreshed once before warning, so a stale reading alone
                    // does not trigger the toast.
                    TT365.refreshNetworkState(false);
                    wifi = TT365.isWifiConnected();
                    TT365.wifiConnected = wifi;
                    if (!wifi) {
                        long now = System.currentTimeMillis();
                        // The mobile-data warning is shown at most once every 10 seconds.
                        if (now - TT365.lastNetworkTipTime > 10000L) {
                            TT365.lastNetworkTipTime = now;
                            TT365.mainView.showToast("当前为2G联网，可能产生流量费！");
                        }
                    }
                }
            }
            // The wifi notice appears once while wifiTipPending is set. It also resets
            // lastNetworkTipTime, so no mobile warning can follow within 10 seconds.
            if (wifi && TT365.wifiTipPending) {
                TT365.lastNetworkTipTime = System.currentTimeMillis();
                TT365.wifiTipPending = false;
                TT365.mainView.showToast("当前为wifi联网，不产生流量费！");
            }

            sn = -1;
            // Servers are tried in order with a new Socket for each attempt, a 20 second connect
            // timeout and a 60 second read timeout. The loop stops at the first one that connects.
            for (byte i = 0; i < servers; i++) {
                boolean opened = true;
                try {
                    this.socket = new Socket();
                    this.closed = false;
                    this.socket.setTcpNoDelay(true);
                    this.socket.connect(new InetSocketAddress(
                                                              hosts[i],
                                                              ports[i]),
                                        20000);
                    this.socket.setSoTimeout(60000);
                    this.output = this.socket.getOutputStream();

                    sn = i;
                } catch (Throwable th1) {
                    opened = false;
                }

                if (opened)
                    break;
            }

            // sn stays -1 only if every attempt threw.
            if (sn == -1) {
                throw new Exception("no one server is OK!");
            }

            // A bare request line opens the exchange, and one line of the reply is skipped before
            // the binary protocol begins.
            write(("GET " + paths[sn] + " HTTP/1.1\r\n\r\n").getBytes());
            this.output.flush();
            this.input = this.socket.getInputStream();
            StreamUtils.skipLine(this.input);
            this.serverHost = hosts[sn];
            this.serverPort = ports[sn];
            this.serverPath = paths[sn];

            byte[] myNameBytes = HexCodec.encodeShuffled(ByteCodec
                    .encodeUtf8Prefixed(TT365.currentName)).getBytes();
            byte[] aboutBytes = HexCodec.encodeShuffled(ByteCodec
                    .encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
            byte[] myTokenBytes = TT365.myToken.getBytes();

            byte[] typeBytes = "PC".getBytes();
            // Missing coordinates default to "-1.0" and are stored back in TT365, so later logins
            // send the same value.
            if (TT365.latString == null) {
                TT365.latString = "-1.0";
            }
            if (TT365.lngText == null) {
                TT365.lngText = "-1.0";
            }
            byte[] latBytes = TT365.latString.getBytes();
            byte[] lngBytes = TT365.lngText.getBytes();

            // The language field is written as produced, with no separate length byte, and counted
            // whole in len1.
            byte[] byteLang = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
            byte[] pendingMessageBytes = TT365.pendingMessage.getBytes();
            byte[] titleBytes = TT365.currentTitle.getBytes();

            // len1 is the body size without its own two-byte prefix. The token group's extra 1 is
            // the status byte after it, and the pending-message group's extra 1 is TT365.byteBq.
            // Name and description carry two-byte lengths; every other length is one byte, so
            // those fields must stay under 256 bytes. Example: name 10, description 6, token 32,
            // type 2, latitude 4, longitude 4, language 5, message 0, title 3 gives
            // 12+8+34+3+5+5+5+2+4 = 78.
            int len1 = 2 + myNameBytes.length + (2 + aboutBytes.length) +
                       (1 + myTokenBytes.length + 1) + (1 + typeBytes.length) + (1 + latBytes.length) +
                       (1 + lngBytes.length) + byteLang.length + (1 + pendingMessageBytes.length + 1) + (1 + titleBytes.length);
            // lt holds the prefix plus the body. sn2 is the write position, advanced after each
            // field in the same order as the terms of len1.
            byte[] lt = new byte[2 + len1];
            byte[] lengthBytes = ByteCodec.encodeUnsignedShort(len1);
            System.arraycopy(lengthBytes, 0, lt, 0, lengthBytes.length);
            int sn2 = lengthBytes.length;

            byte[] bs_temp = ByteCodec.encodeShort(( short )
                    myNameBytes.length);
            System.arraycopy(bs_temp, 0, lt, sn2, bs_temp.length);
            sn2 += 2;
            System.arraycopy(myNameBytes, 0, lt, sn2, myNameBytes.length);
            sn2 += myNameBytes.length;
            bs_temp = ByteCodec.encodeShort(( short ) aboutBytes.length);
            System.arraycopy(bs_temp, 0, lt, sn2, bs_temp.length);
            sn2 += 2;
            System.arraycopy(aboutBytes, 0, lt, sn2, aboutBytes.length);
            sn2 += aboutBytes.length;

            lt[sn2] = ( byte ) myTokenBytes.length;
            sn2++;
            System.arraycopy(myTokenBytes, 0, lt, sn2, myTokenBytes.length);
            sn2 += myTokenBytes.length;

            lt[sn2] = ChatManager.defaultStatus;
            sn2++;

            lt[sn2] = ( byte ) typeBytes.length;
            sn2++;
            System.arraycopy(typeBytes, 0, lt, sn2, typeBytes.length);
            sn2 += typeBytes.length;
            lt[sn2] = ( byte ) latBytes.length;
            sn2++;
            System.arraycopy(latBytes, 0, lt, sn2, latBytes.length);
            sn2 += latBytes.length;
            lt[sn2] = ( byte ) lngBytes.length;
            sn2++;
            System.arraycopy(lngBytes, 0, lt, sn2, lngBytes.length);
            sn2 += lngBytes.length;

            System.arraycopy(byteLang, 0, lt, sn2, byteLang.length);
            sn2 += byteLang.length;

            lt[sn2] = ( byte ) pendingMessageBytes.length;
            sn2++;
            System.arraycopy(pendingMessageBytes, 0, lt, sn2, pendingMessageBytes.length);
            sn2 += pendingMessageBytes.length;

            lt[sn2] = TT365.byteBq;
            sn2++;
            lt[sn2] = ( byte ) titleBytes.length;
            sn2++;
            // The title is the last field, so sn2 is not advanced after it.
            System.arraycopy(titleBytes, 0, lt, sn2, titleBytes.length);
            // Type byte 2 goes out on its own, ahead of the length-prefixed body.
            write(new byte[]{2});
            write(lt);
            this.output.flush();

            byte[] rttl = new byte[2];
            StreamUtils.readFully(this.input, rttl, rttl.length);
            short rttLength = ByteCodec.decodeShort(rttl, 0);
            System.out.println("rttL=" + rttLength);

            // A reply length outside 3 to 1000 is rejected before the buffer is allocated.
            if ((rttLength < 3) || (rttLength > 1000)) {
                throw new Exception("rttL=" + rttLength);
            }

            byte[] rts = new byte[rttLength];
            StreamUtils.readFully(this.input, rts, rts.length);
            int[] outLen = new int[1];
            // The message starts after the three header bytes. The session id starts where the
            // message ends: 3 plus the length reported in outLen.
            String rtMsg = ByteCodec.decodeUtf8Prefixed(rts, 3, outLen);
            int sn3 = outLen[0] + 3;
            String sessID = ByteCodec.decodeUtf8Prefixed(rts, sn3, outLen);
            System.out.println("=========sessID=" + sessID);

            System.out.println("rtmsg=" + rtMsg);
            // Only the header 125, 2, 0 counts as a successful login. Both strings are decoded and
            // logged either way.
            if ((rts[0] != 125) || (rts[1] != 2) || (rts[2] != 0)) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            this.status = "ex=" + th.toString();
        }return false;
    }

    /**
     * Closes output, input and socket in that order, each in its own try so that one failure does
     * not skip the rest, and nulls each reference. A second call does nothing until connect()
     * opens a new socket.
     */
    private void disconnect() {
        if (!this.closed) {
            this.closed = true;
            try {
                if (this.output != null) {
                    this.output.close();
                }

            } catch (Throwable th) {
            }
            this.output = null;
            try {
                if (this.input != null) {
                    this.input.close();
                }

            } catch (Throwable th) {
            }
            this.input = null;
            try {
                if (this.socket != null) {
                    this.socket.close();
                }

            } catch (Throwable th) {
            }
            this.socket = null;
        }
    }

    /**
     * Repeats connect and request until the file is complete, the server refuses, or a connect
     * failure or reply check stops it, then sends the closing notice. totalRead carries across
     * reconnects, so each request resumes from the first unwritten byte.
     */
    @Override
    public final void run()
    {
        this.running = true;
        System.out.println("FileDownloadPS is running!");

        boolean finished = false;
        boolean completed = false;
        long totalRead = 0;
        long lastReadTime = 0;
        long lastReportRead = 0;
        RandomAccessFile raf = null;
        boolean reportFrom0 = true;
        try {
            /** 用于对文件写文件数据 */
            raf = new RandomAccessFile(this.targetFile, "rw");

            /** 用于临时存储接收到的二进制数据 */
            byte[] b = new byte[1024 * 24];

            // Request fields are encoded once and reused by every attempt and by the closing
            // notice. Only osl changes, rebuilt from totalRead on each attempt.
            byte[] fnl = ByteCodec.encodeUtf8Prefixed(this.fileName);
            byte[] tfl = ByteCodec.encodeLong(this.totalSize);
            byte[] osl = ByteCodec.encodeLong(0L);
            byte[] tkl = ByteCodec.encodeUtf8Prefixed(this.token);
            byte[] unl = ByteCodec.encodeUtf8Prefixed(this.userName);

            byte[] rrl = ByteCodec.encodeLong(this.resumeOffset);

            /** 记录重连次数 */
            int failConnCount = 0;

            while (true) {
                if (!finished) {
                    // failConnCount counts connects since data last arrived. A successful read
                    // resets it, so only consecutive empty attempts add up.
                    boolean connected = connect();
                    failConnCount++;
                    // A failed connect, or a fifth attempt in a row without a byte, does not
                    // continue. It falls through to the closing notice and ends the loop.
                    if (!connected) {
                        this.status = "connect fail. " + this.status;
                    } else if (failConnCount > 4) {
                        this.status = ("连续" + failConnCount + "重连未传输1个Byte. " +
                                       this.status);
                    } else {
                        if ((this.listener != null) && (reportFrom0)) {
                            reportFrom0 = false;
                            TaskListener listener = this.listener;
                        }

                        try {
                            osl = ByteCodec.encodeLong(totalRead); // asks from the first byte not yet written
                            // The length covers the six fields that follow the three-byte header
                            // of type 67 and two length bytes. Example: fields of 12, 8, 8, 34, 10
                            // and 8 bytes give 80.
                            int fnLen = fnl.length + tfl.length + osl.length +
                                        tkl.length +
                                        unl.length +
                                        rrl.length;
                            byte[] lengthLink = ByteCodec.encodeUnsignedShort(fnLen);

                            // 请求下载
                            write(new byte[]{67, lengthLink[0],
                                             lengthLink[1]});

                            write(fnl);
                            write(tfl);
                            write(osl);
                            write(tkl);
                            write(unl);
                            write(rrl);

                            this.output.flush();

                            byte[] rttl = new byte[2];
                            StreamUtils.readFully(this.input, rttl, rttl.length);
                            short rttLength = ByteCodec.decodeShort(rttl, 0);

                            if ((rttLength < 3) || (rttLength > 1000)) {
                                // Setting finished before throwing makes a bad length end the
                                // download instead of reconnecting.
                                finished = true;

                                throw new Exception("rttL=" + rttLength);
                            }

                            byte[] rbs1 = new byte[rttLength];
                            StreamUtils.readFully(this.input, rbs1, rbs1.length);
                            System.out.println("2, rbs1[0]=" + rbs1[0]);
                            // A first byte of 0 means refusal. Its message, decoded from offset 1,
                            // goes to the listener, and the loop ends without completing.
                            if (rbs1[0] == 0) {
                                finished = true;
                                String msg = ByteCodec.decodeUtf8Prefixed(rbs1, 1, new int[1]);

                                if (this.listener != null) {
                                    this.listener.onStatus(msg);
                                }
                            } else {
                                // Otherwise the size follows at offset 1, and it, not totalSize,
                                // bounds how much is read.
                                long fileSize = ByteCodec.decodeLong(rbs1, 1);
                                // This is 2% of the reported size, for example 20,000 bytes when
                                // fileSize is 1,000,000. Below 50 bytes it becomes 0, so only the 500
                                // ms gate limits reports.
                                int everyStepPX = (int) (2 * fileSize / 100);
                                System.out.println("tfL=" + fileSize);
                                System.out.println("listener=" + this.listener);

                                // Read at most one buffer, and never past fileSize. For example, with
                                // 10,000 bytes left, rl is 10,000 rather than 24,576.
                                int rl = b.length;
                                if (rl > fileSize - totalRead)
                                    rl = (int) (fileSize - totalRead);
                                // Writing resumes at totalRead, where any earlier attempt left the
                                // file.
                                raf.seek(totalRead);
                                long nowTime;
                                while (rl > 0) {
                                    // Each chunk is written right after it is read, so totalRead
                                    // matches the bytes on disk and a later request can resume
                                    // from it.
                                    StreamUtils.readFully(this.input, b, rl);
                                    totalRead += rl;
                                    failConnCount = 0; // 已传输数据, 重连次数归零

                                    raf.write(b, 0, rl);
                                    raf.seek(totalRead);

                                    rl = b.length;
                                    if (rl > fileSize - totalRead)
                                        rl = (int) (fileSize - totalRead);
                                    // A progress call needs at least everyStepPX new bytes and
                                    // more than 500 ms since the previous call. lastReadTime
                                    // starts at 0, so the first time check passes. With 1,000,000
                                    // bytes the step is 20,000, every full 24,576-byte buffer
                                    // meets it, and timing becomes the only limit.
                                    if (totalRead - lastReportRead < everyStepPX) {
                                        continue;
                                    }

                                    nowTime = System.currentTimeMillis();
                                    if (nowTime - lastReadTime <= 500) {
                                        continue;
                                    }
                                    lastReadTime = nowTime;

                                    if (this.listener != null) {
                                        TaskListener listener = this.listener;
                                        String name = this.fileName;
                                        // The listener receives the increment since the last
                                        // report, not the running total.
                                        listener.onProgress(totalRead - lastReportRead);
                                    }
                                    lastReportRead = totalRead;
                                }

                                // Bytes held back by the throttle are reported once after the
                                // loop, so the increments add up to the bytes read in this
                                // attempt.
                                if (lastReportRead != totalRead) {
                                    if (this.listener != null) {
                                        TaskListener listener = this.listener;
                                        String name = this.fileName;
                                        listener.onProgress(totalRead - lastReportRead);
                                    }
                                    lastReportRead = totalRead;
                                }

                                completed = true;
                                finished = true;
                            }
                        } catch (Throwable th) {
                            // An error here leaves finished false unless it was set earlier, so
                            // the loop reconnects and asks again from totalRead.
                            this.status = ("ex=" + th.toString());
                        }
                        // When finished is set, the next pass skips the connect branch and reaches
                        // the closing notice.
                        continue;
                    }
                }

                System.out.println("at last, totalRead=" + totalRead);
                if ((this.listener != null) && (completed)) { // only a full transfer is reported as received
                    TaskListener listener = this.listener;
                    String name = this.fileName;
                    listener.onTimeout(this.resumeOffset);
                }

                // The closing notice, type 70, carries the same fields as the request except the
                // offset.
                byte[] lengthLink = ByteCodec.encodeUnsignedShort(fnl.length + tfl.length + tkl.length +
                        unl.length +
                        rrl.length);

                // 通知服务器结束传输
                write(new byte[]{70, lengthLink[0],
                                 lengthLink[1]});

                write(fnl);
                write(tfl);
                write(tkl);
                write(unl);
                write(rrl);

                this.output.flush();
                break;
            }
        } catch (Throwable th) {
            // A failure outside the inner exchange, such as opening the file or sending the
            // closing notice, replaces status with the localized connect failure text followed by
            // the exception.
            this.status = new StringBuilder(String.valueOf(TT365.strings.lookup(
                    "Connect.fail"))).append(". ex=").append(th.toString())
                    .toString();
        }

        // Refusals, failed connects and errors all show status in a dialog. Only a complete
        // transfer skips it.
        if (!completed) {
            TT365.mainView.showDialog(this.status, 0, null);
        }

        // Cleanup runs on every path, since all exceptions are caught above: the file is synced
        // and closed, the socket is released, and running is cleared.
        FileUtil.syncFile(raf);
        FileUtil.syncAndClose(raf);
        disconnect();
        this.running = false;

        if (this.listener != null) {
            TaskListener listener = this.listener;
        }
    }

}
