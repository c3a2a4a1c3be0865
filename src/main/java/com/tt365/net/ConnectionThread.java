/*
 * Runs one client connection as a thread. Each pass of run connects when state is 0, sending a
 * login block the first time and a resume block on later connects, then starts a ReceiveThread on
 * the socket input and drains pendingMsgs through sendMsg. Other threads hand blocks in with
 * enqueue, which wakes the thread from its wait on its own monitor. Most sent blocks stay in
 * sentMsgs under the sequence number sendMsg gives them, until removeAcked drops them or
 * resendBackup sends them again with their old numbers. A failed connect or send moves state to 6
 * and back to 0 for another attempt, until too many attempts switch the client offline through
 * ChatManager and stop the thread.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public final class ConnectionThread extends Thread
{

    /**
     * Started in run once a connection is up, reading from input with a reference back to this
     * thread; closeSocket sets its connected flag to true before closing the streams.
     */
    public ReceiveThread receiver;
    public Socket socket;
    public OutputStream output;
    public InputStream input;
    /**
     * Ends the outer loop of run; it is set when attempts give up, when a first login fails, and
     * after a type-7 block is sent.
     */
    public boolean stopped;
    /**
     * Queue of blocks waiting to be sent, filled by enqueue and emptied from the head by run in
     * state 2; it is accessed under its own lock.
     */
    public Vector pendingMsgs;
    /**
     * Blocks already sent, in send order, each holding the sequence number it went out with;
     * removeAcked trims its head and resendBackup empties it.
     */
    public Vector sentMsgs;
    /**
     * Connection state read by run: 0 connects, 1 starts the receiver, 2 sends queued blocks, 6
     * marks a failure and is turned back to 0 at the end of the pass, and 13 is set when the
     * thread goes offline.
     */
    public int state;
    public boolean hasConnected;
    /**
     * Counts connection attempts, and run gives up once it passes 4; resendBackup and a failed
     * receiver start set it to 5 so the next attempt gives up.
     */
    public int failCount;
    public boolean connected;
    /**
     * Two-byte value placed in the resume block right after the pending message.
     */
    public short clientId;
    /**
     * Number of the last block sent with a fresh sequence; sendMsg advances it before use and
     * wraps 32767 to 1, so the numbers it hands out run from 1 to 32767.
     */
    public short sendSeq;
    /**
     * Read by resendBackup to skip blocks at or up to 10001 below this number.
     */
    public short ackSeq;
    /**
     * Set when the type-8 block is sent for a backlog over 20, so that block goes out once while
     * this stays true.
     */
    public boolean backlogWarned;
    public boolean pendingReset;
    public boolean forceOffline;
    /**
     * Ring buffer of connection attempt times; its 25 slots set the limit at 25 attempts within a
     * minute.
     */
    public long sendTimes[];
    /**
     * Slot the next attempt time is written to; the newest time sits one slot before it.
     */
    public int timeIndex;
    /**
     * How many attempt times have been recorded; once it reaches 25 the ring is full and the
     * per-minute check applies.
     */
    public int timeCount;
    /**
     * Time when run last began a pass, used to keep connection attempts at least two seconds
     * apart.
     */
    public long lastConnectTime;
    public boolean active;

    /**
     * State 0 makes the first pass of run connect, and hasConnected false makes that first connect
     * send a login rather than a resume.
     */
    public ConnectionThread()
    {
        receiver = null;
        socket = null;
        output = null;
        input = null;
        stopped = false;
        pendingMsgs = new Vector();
        sentMsgs = new Vector();
        state = 0;
        hasConnected = false;
        failCount = 0;
        connected = false;
        clientId = 0;
        sendSeq = 0;
        ackSeq = 0;
        backlogWarned = false;
        pendingReset = false;
        forceOffline = false;
        sendTimes = new long[25];
        timeIndex = 0;
        timeCount = 0;
        lastConnectTime = 0L;
        active = false;
    }

    /**
     * Writes one block as a frame. With flag true the block's stored count is its sequence, as
     * resendBackup and the resume block need; with false sendSeq is advanced and used. Types 127
     * and 8 are a bare type byte, 9 is the type plus two data bytes, 18 uploads an icon file, and
     * any other type is type, length, sequence and data, with attached files streamed after types
     * 37 and 102.
     */
    private void sendMsg(DataBlock datablock, boolean flag)
        throws IOException
    {
        if(datablock == null)
            return;
        // These go out as the type byte alone, with no length or sequence, so sendSeq does not
        // move.
        if(datablock.type == 127 || datablock.type == 8)
        {
            byte abyte1[] = new byte[1];
            abyte1[0] = datablock.type;
            synchronized(output)
            {
                output.write(abyte1, 0, abyte1.length);
                output.flush();
                return;
            }
        }
        // Type 9 carries exactly the first two bytes of data, so data must hold at least two; no
        // sequence is written.
        if(datablock.type == 9)
        {
            byte abyte2[] = new byte[3];
            abyte2[0] = datablock.type;
            abyte2[1] = datablock.data[0];
            abyte2[2] = datablock.data[1];
            synchronized(output)
            {
                output.write(abyte2, 0, abyte2.length);
                output.flush();
                return;
            }
        }
        // Type 18 ignores the block's data and sends an icon file from TT365.filesDir instead.
        if(datablock.type == 18)
        {
            File file = TT365.filesDir;
            File file1 = new File(file, "upicon150.jpg");
            File file2 = new File(file, "upicon150.gif");
            File file3 = null;
            // Prefer the newer of the two icon files
            if(file1.exists() && file2.exists())
            {
                // When both files exist, equal modification times pick the gif.
                if(file2.lastModified() >= file1.lastModified())
                    file3 = file2;
                else
                    file3 = file1;
            } else
            if(!file2.exists())
            {
                if(file1.exists())
                    file3 = file1;
            } else
            {
                file3 = file2;
            }
            // With no icon file nothing is written and sendSeq stays unchanged;
            // TT365.mainView.resume() is called instead.
            if(file3 == null || !file3.exists())
            {
                TT365.mainView.resume();
            } else
            {
                // The buffer is sized from the file length cast to int; if opening or reading
                // throws, the trace is printed and the frame still goes out with the buffer as it
                // stands.
                byte abyte4[] = new byte[(int)file3.length()];
                FileInputStream fileinputstream = null;
                try
                {
                    fileinputstream = new FileInputStream(file3);
                    fileinputstream.read(abyte4);
                }
                catch(Throwable throwable2)
                {
                    throwable2.printStackTrace();
                }
                FileUtil.syncAndClose(fileinputstream);
                // The length field counts the two 150 fields and the file but not the sequence, as
                // in the general frame where length covers data only; a 1000-byte icon gives 1004.
                int j2 = abyte4.length + 4;
                byte abyte9[] = new byte[1];
                abyte9[0] = datablock.type;
                byte abyte10[] = ByteCodec.encodeInt(j2);
                byte abyte13[];
                // Resends keep the number stored in count; new sends advance sendSeq, wrapping
                // 32767 to 1.
                if(flag)
                {
                    abyte13 = ByteCodec.encodeShort((short)datablock.count);
                } else
                {
                    if(sendSeq < 32767)
                        sendSeq++;
                    else
                        sendSeq = 1;
                    abyte13 = ByteCodec.encodeShort(sendSeq);
                }
                // Two unsigned-short fields, both fixed at 150, sit between the sequence and the
                // file bytes.
                byte abyte11[] = ByteCodec.encodeUnsignedShort(150);
                byte abyte12[] = ByteCodec.encodeUnsignedShort(150);
                // Frame order is type byte, 4-byte length, 2-byte sequence, the two 150 fields,
                // then the file.
                synchronized(output)
                {
                    output.write(abyte9, 0, abyte9.length);
                    output.write(abyte10, 0, abyte10.length);
                    output.write(abyte13, 0, abyte13.length);
                    output.write(abyte11, 0, abyte11.length);
                    output.write(abyte12, 0, abyte12.length);
                    output.write(abyte4, 0, abyte4.length);
                    output.flush();
                }
                try
                {
                    // The icon file is deleted once written, so a later type 18 finds none unless
                    // a new one is saved; delete errors are ignored.
                    file3.delete();
                }
                catch(Throwable throwable5) { }
            }
            return;
        }
        // Blocks of other types with no data write nothing and use no sequence number.
        if(datablock.data == null)
            return;
        int j = datablock.data.length;
        int k = 2;
        // Types 82 and 104 use a 4-byte length; all others use 2 bytes, which holds data lengths
        // up to 65535.
        if(datablock.type == 82 || datablock.type == 104)
            k = 4;
        // Frame size is type byte, length field, 2-byte sequence and data: for a type-5 block with
        // 3 data bytes, k is 2 and the frame is 8 bytes, with the type at 0, length at 1 and 2,
        // sequence at 3 and 4, and data at 5 to 7.
        byte abyte5[] = new byte[1 + k + 2 + j];
        abyte5[0] = datablock.type;
        byte abyte6[] = null;
        if(k == 2)
            abyte6 = ByteCodec.encodeUnsignedShort(j);
        else
            abyte6 = ByteCodec.encodeInt(j);
        System.arraycopy(abyte6, 0, abyte5, 1, abyte6.length);
        int i = 1 + abyte6.length;
        // The sequence is written high byte first; with flag true the count is used as is, so a
        // resend goes out under its first number.
        if(flag)
        {
            abyte5[i] = (byte)(datablock.count >>> 8);
            i++;
            abyte5[i] = (byte)(datablock.count >>> 0);
            i++;
        } else
        {
            // Same wrap as the icon path: with sendSeq at 32767 the block gets 1, which is the
            // value run stored in its count beforehand.
            if(sendSeq < 32767)
                sendSeq++;
            else
                sendSeq = 1;
            abyte5[i] = (byte)(sendSeq >>> 8);
            i++;
            abyte5[i] = (byte)(sendSeq >>> 0);
            i++;
        }
        System.arraycopy(datablock.data, 0, abyte5, i, datablock.data.length);
        // The frame is written and flushed in one locked step, so another thread's sendMsg write
        // cannot land inside it.
        synchronized(output)
        {
            output.write(abyte5, 0, abyte5.length);
            output.flush();
        }
        // For types 37 and 102, each File in children is streamed raw after the frame, with no
        // header between files.
        if((datablock.type == 37 || datablock.type == 102) && datablock.children != null && datablock.children.size() > 0)
        {
            System.out.println((new StringBuilder("msg.postFiles.size()=")).append(datablock.children.size()).toString());
            byte abyte7[] = new byte[8192];
            // Stream the attached files right after the message
            for(int l = 0; l < datablock.children.size(); l++)
            {
                FileInputStream fileinputstream1 = null;
                try
                {
                    File file4 = (File)datablock.children.get(l);
                    // Length is read once here, and a zero-length file writes nothing.
                    int i1 = (int)file4.length();
                    if(i1 > 0)
                    {
                        fileinputstream1 = new FileInputStream(file4);
                        // Each read asks for at most the bytes still owed, so a file writes no
                        // more than the length taken above: for 20000 bytes the reads ask for
                        // 8192, 8192 and 3616, then the request is 0 and the loop ends, and an
                        // early end of file stops it sooner.
                        int j1 = abyte7.length;
                        if(j1 > i1)
                            j1 = i1;
                        int i2 = 0;
                        while(j1 > 0)
                        {
                            int read = fileinputstream1.read(abyte7, 0, j1);
                            if(read == -1)
                                break;
                            // The output lock is taken per chunk, not for the whole file.
                            synchronized(output)
                            {
                                output.write(abyte7, 0, read);
                            }
                            i2 += read;
                            j1 = abyte7.length;
                            if(j1 > i1 - i2)
                                j1 = i1 - i2;
                        }
                    }
                }
                catch(Throwable throwable1)
                {
                    throwable1.printStackTrace();
                    // The failure is rethrown so the caller's send fails; the finally block still
                    // closes the file stream, and files after this one are not sent.
                    throw throwable1;
                }
                finally
                {
                    FileUtil.syncAndClose(fileinputstream1);
                }
            }

            // One flush after all files pushes out the chunks, which were written without
            // flushing.
            synchronized(output)
            {
                output.flush();
            }
        }
    }

    /**
     * Notifies this thread's monitor, which run waits on in state 2 when pendingMsgs is empty;
     * with nothing waiting the notify has no effect, and any exception is ignored.
     */
    public final void wakeUp()
    {
        try
        {
            synchronized(this)
            {
                notify();
            }
        }
        catch(Throwable throwable) { }
    }

    /**
     * May be called from any thread; blocks are sent in the order queued, and the wake-up lets a
     * waiting run pick this one up.
     */
    public final void enqueue(DataBlock datablock)
    {
        synchronized(pendingMsgs)
        {
            pendingMsgs.addElement(datablock);
        }
        wakeUp();
    }

    /**
     * Drops acknowledged messages from the head of sentMsgs. A head entry stays if its count lies
     * in (ackedSeq, ackedSeq + 10000]. For example, with ackedSeq 100, counts 101 to 10100 are
     * kept and 50 is removed. A type-37 head blocks all removal. This relies on sentMsgs being in
     * send order. The range runs on past the wrap from 32767 to 1: with ackedSeq 32760, counts
     * 32761 to 32767 and 1 to 9993 are kept.
     */
    public final void removeAcked(short ackedSeq)
    {
        try
        {
            while(true)
            {
                // The lock is taken once per head element, so other threads can add to sentMsgs
                // between removals.
                synchronized(sentMsgs)
                {
                    if(sentMsgs.isEmpty())
                        return;
                    DataBlock datablock = (DataBlock)sentMsgs.firstElement();
                    if(datablock.type == 37)
                        return;
                    if(datablock.type == 102) // a burn-after-reading message, too, waits for its echo ('a' 102)
                        return;
                    // A count equal to ackedSeq gives 0 and is removed; with ackedSeq 100 and
                    // count 50, (50 - 100 + 32767) % 32767 is 32717, past 10000.
                    int ahead = (datablock.count - ackedSeq + 32767) % 32767;
                    if(ahead > 0 && ahead <= 10000)
                        return;
                    sentMsgs.removeElementAt(0);
                }
            }
        }
        catch(Throwable throwable) { }
    }

    /**
     * Each call empties sentMsgs from the head without taking its lock; skipped and resent blocks
     * are both removed, so a resent block is no longer held for a later resend.
     */
    public final void resendBackup()
        throws IOException
    {
        try
        {
            for(;;)
            {
                DataBlock datablock = null;
                if(!sentMsgs.isEmpty())
                {
                    datablock = (DataBlock)sentMsgs.firstElement();
                    sentMsgs.removeElementAt(0);
                }
                if(datablock == null)
                    return;
                // Skip messages the server already acknowledged
                if(datablock.count <= ackSeq && datablock.count >= ackSeq - 10001 || datablock.type == 68)
                    continue;
                // flag true keeps the stored number, so the server sees the same sequence as on
                // the first send.
                sendMsg(datablock, true);
            }
        }
        catch(Throwable throwable)
        {
            // Any failure sets failCount to 5, so run's next attempt pushes it past 4 and goes
            // offline; the IOException passes the failure to the caller.
            failCount = 5;
            throw new IOException("after reconnect, can NOT send bkpMsgs!");
        }
    }

    /**
     * Flags the receiver, sets the read timeout to 1 ms, then closes input, output and socket and
     * nulls each field. Every step ignores its own errors and null fields are skipped, so a second
     * call or a call with no connection only repeats harmless steps.
     */
    public final void closeSocket()
    {
        try
        {
            if(receiver != null)
                receiver.connected = true;
        }
        catch(Throwable throwable) { }
        try
        {
            socket.setSoTimeout(1);
        }
        catch(Throwable throwable1) { }
        if(input != null)
        {
            try
            {
                input.close();
            }
            catch(Throwable throwable2) { }
            input = null;
        }
        if(output != null)
        {
            try
            {
                output.close();
            }
            catch(Throwable throwable3) { }
            output = null;
        }
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(Throwable throwable4) { }
            socket = null;
        }
    }

    /**
     * Loops until stopped: each pass waits for a location, connects in state 0, starts the
     * receiver in state 1, and in state 2 sends every queued block before waiting for enqueue to
     * wake it, and a wake-up ends the pass so state and stopped are checked again.
     */
    @Override
    public final void run()
    {
        boolean loggedOut = false;
        outer:
        while(!stopped)
        {
            try
            {
                // Waits up to 30 times 500 ms, about 15 seconds, for TT365.locationReady, and goes
                // ahead without it after that.
                if(!TT365.locationReady)
                {
                    for(int j = 0; j < 30 && !TT365.locationReady; j++)
                    {
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(Throwable throwable) { }
                    }
                }
                // Without a location and with fewer than two requests, the flag is cleared,
                // GetLatLon is logged through mainView, and another wait of up to 15 seconds
                // follows.
                if(!TT365.hasLocation && TT365.locationRequests < 2)
                {
                    TT365.locationReady = false;
                    TT365.mainView.log("GetLatLon");
                    if(!TT365.locationReady)
                    {
                        for(int j = 0; j < 30 && !TT365.locationReady; j++)
                        {
                            try
                            {
                                Thread.sleep(500L);
                            }
                            catch(Throwable throwable) { }
                        }
                    }
                }
                boolean flag1 = false;
                // state is read under TT365.childLock, the same lock held below while it changes.
                synchronized(TT365.childLock)
                {
                    if(state == 0)
                        flag1 = true;
                }
                if(flag1)
                {
                    // Wait at least two seconds between connection attempts
                    long l = System.currentTimeMillis() - lastConnectTime;
                    // A clock set back gives a negative gap, clamped to 0 so the full two seconds
                    // are slept; 500 ms since the last pass sleeps 1500 ms.
                    if(l < 0L)
                        l = 0L;
                    if(l < 2000L)
                        try
                        {
                            Thread.sleep(2000L - l);
                        }
                        catch(Throwable throwable1)
                        {
                            throwable1.printStackTrace();
                        }
                    // A stop set during the sleep ends the loop before a socket is opened.
                    if(stopped)
                        break;
                }
                // Stamped on every pass, including each wake-up in state 2.
                lastConnectTime = System.currentTimeMillis();
                synchronized(TT365.childLock)
                {
                    if(state == 0)
                    {
                        try
                        {
                            // Any earlier socket is closed before a new one is opened.
                            closeSocket();
                            // Counted per attempt: starting from 0, four attempts go ahead and the
                            // fifth gives up.
                            failCount++;
                            boolean giveUp = false;
                            if(failCount > 4)
                            {
                                giveUp = true;
                            } else
                            if(timeCount >= sendTimes.length)
                            {
                                // Too many connection attempts within the last minute
                                long l1 = sendTimes[(timeIndex - 1 + sendTimes.length) % sendTimes.length];
                                if(l1 - sendTimes[(timeIndex - 1 - (sendTimes.length - 1) + sendTimes.length) % sendTimes.length] < 60000L)
                                    giveUp = true;
                            }
                            // Going offline sets state 13, closes the socket, stops the thread and
                            // sets ChatManager to the last status entry with the offlined text, a
                            // logout request and no send thread; returning here skips the closing
                            // steps at the end of run.
                            if(giveUp || forceOffline)
                            {
                                state = 13;
                                closeSocket();
                                pendingReset = false;
                                stopped = true;
                                ChatManager.statusCode = (byte)(ChatManager.statusNames.length - 1);
                                ChatManager.statusText = TT365.strings.lookup("offlined");
                                ChatManager.logoutRequested = true;
                                ChatManager.sendThread = null;
                                TT365.isCurrentMark(TT365View.plazaScreen);
                                ChatManager.scheduleHeartbeat();
                                return;
                            }
                            // Only attempts that go ahead are recorded.
                            sendTimes[timeIndex] = System.currentTimeMillis();
                            timeIndex = (timeIndex + 1) % sendTimes.length;
                            // At Integer.MAX_VALUE the count drops back to 25, which keeps the
                            // ring counted as full.
                            if(timeCount < 0x7fffffff)
                                timeCount++;
                            else
                                timeCount = sendTimes.length;
                            boolean flag = false;
                            try
                            {
                                // With TT365.checkWifi set, the network state is checked, a
                                // reconnect is asked for if it is false, and it is checked again;
                                // a tip is shown when it stays false, at most once per 10 seconds
                                // from TT365.startTime, and mobileWarned is set.
                                if(TT365.checkWifi)
                                {
                                    TT365.wifiConnected = flag = TT365.checkNetworkState();
                                    if(!flag)
                                    {
                                        TT365.reconnectWifi(false);
                                        TT365.wifiConnected = flag = TT365.checkNetworkState();
                                        if(!flag)
                                        {
                                            long l3 = System.currentTimeMillis();
                                            if(l3 - TT365.startTime > 10000L)
                                            {
                                                TT365.startTime = l3;
                                                TT365.mobileWarned = true;
                                                TT365.mainView.showTip("\u5F53\u524D\u4E3A2G\u8054\u7F51\uff0C\u53EF\u80FD\u4EA7\u751F\u6D41\u91CF\u8D39\uFF01");
                                            }
                                        }
                                    }
                                }
                                // When a later check is true after that tip, a second tip is shown
                                // and mobileWarned is cleared; with checkWifi off, flag stays
                                // false and neither tip shows.
                                if(flag && TT365.mobileWarned)
                                {
                                    TT365.startTime = System.currentTimeMillis();
                                    TT365.mobileWarned = false;
                                    TT365.mainView.showTip("\u5F53\u524D\u4E3Awifi\u8054\u7F51\uff0C\u4E0D\u4EA7\u751F\u6D41\u91CF\u8D39\uFF01");
                                }
                                // New socket with 24576-byte buffers, Nagle off, a 20-second
                                // connect timeout and a 30-second read timeout.
                                socket = new Socket();
                                socket.setReceiveBufferSize(24576);
                                socket.setSendBufferSize(24576);
                                socket.setTcpNoDelay(true);
                                socket.connect(new InetSocketAddress(TT365.serverHost, TT365.serverPort), 20000);
                                socket.setSoTimeout(30000);
                            }
                            catch(Throwable throwable2) { }
                            output = socket.getOutputStream();
                            System.out.println((new StringBuilder("sk.getReceiveBufferSize()=")).append(socket.getReceiveBufferSize()).toString());
                            TT365.disconnected = false;
                            // Before any frame, an HTTP/1.1 GET line for TT365.serverPath and an
                            // empty line are written straight to output, and StreamUtils.skipLine
                            // is applied to the input.
                            byte abyte0[] = ("GET " + TT365.serverPath + " HTTP/1.1\r\n\r\n").getBytes();
                            output.write(abyte0, 0, abyte0.length);
                            output.flush();
                            input = socket.getInputStream();
                            StreamUtils.skipLine(input);
                            connected = true;
                            if(!hasConnected)
                            {
                                // First login
                                byte abyte4[] = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                                byte abyte5[] = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                                byte abyte6[] = TT365.myToken.getBytes();
                                byte abyte7[] = TT365.atPrefix.getBytes();
                                // Missing coordinates become "-1.0", and the replacement stays in
                                // the TT365 fields.
                                if(TT365.latString == null)
                                    TT365.latString = "-1.0";
                                if(TT365.lngText == null)
                                    TT365.lngText = "-1.0";
                                // getBytes uses the platform default charset, and each 1-byte
                                // length is a byte cast, so these strings must stay under 256
                                // bytes.
                                byte abyte8[] = TT365.latString.getBytes();
                                byte abyte9[] = TT365.lngText.getBytes();
                                byte abyte10[] = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte abyte11[] = TT365.pendingMessage.getBytes();
                                byte abyte12[] = TT365.currentTitle.getBytes();
                                byte abyte13[] = ByteCodec.encodeUtf8Prefixed(ChatManager.statusNames[ChatManager.defaultStatus]);
                                // The total must match the copies below piece by piece; a new
                                // field needs both this sum and its own copy and offset step.
                                int i1 = 2 + abyte4.length + (2 + abyte5.length) + (1 + abyte6.length) + 1 + (1 + abyte7.length) + (1 + abyte8.length) + (1 + abyte9.length) + abyte10.length + (1 + abyte11.length) + 1 + (1 + abyte12.length) + abyte13.length;
                                byte abyte14[] = new byte[i1];
                                byte abyte15[] = ByteCodec.encodeShort((short)abyte4.length);
                                System.arraycopy(abyte15, 0, abyte14, 0, abyte15.length);
                                System.arraycopy(abyte4, 0, abyte14, 2, abyte4.length);
                                i1 = 2 + abyte4.length;
                                abyte15 = ByteCodec.encodeShort((short)abyte5.length);
                                System.arraycopy(abyte15, 0, abyte14, i1, abyte15.length);
                                i1 += 2;
                                System.arraycopy(abyte5, 0, abyte14, i1, abyte5.length);
                                i1 += abyte5.length;
                                abyte14[i1] = (byte)abyte6.length;
                                i1++;
                                System.arraycopy(abyte6, 0, abyte14, i1, abyte6.length);
                                i1 += abyte6.length;
                                abyte14[i1] = ChatManager.defaultStatus;
                                i1++;
                                abyte14[i1] = (byte)abyte7.length;
                                i1++;
                                System.arraycopy(abyte7, 0, abyte14, i1, abyte7.length);
                                i1 += abyte7.length;
                                abyte14[i1] = (byte)abyte8.length;
                                i1++;
                                System.arraycopy(abyte8, 0, abyte14, i1, abyte8.length);
                                i1 += abyte8.length;
                                abyte14[i1] = (byte)abyte9.length;
                                i1++;
                                System.arraycopy(abyte9, 0, abyte14, i1, abyte9.length);
                                i1 += abyte9.length;
                                System.arraycopy(abyte10, 0, abyte14, i1, abyte10.length);
                                i1 += abyte10.length;
                                abyte14[i1] = (byte)abyte11.length;
                                i1++;
                                System.arraycopy(abyte11, 0, abyte14, i1, abyte11.length);
                                i1 += abyte11.length;
                                abyte14[i1] = TT365.clientType;
                                i1++;
                                abyte14[i1] = (byte)abyte12.length;
                                i1++;
                                System.arraycopy(abyte12, 0, abyte14, i1, abyte12.length);
                                i1 += abyte12.length;
                                System.arraycopy(abyte13, 0, abyte14, i1, abyte13.length);
                                DataBlock datablock3 = new DataBlock();
                                datablock3.type = 2;
                                datablock3.data = abyte14;
                                // Sent with flag false, so the login takes the next sequence
                                // number.
                                sendMsg(datablock3, false);
                            } else
                            {
                                // Reconnect of an existing session
                                socket.setSoTimeout(180000);
                                // Resume payload in order: pending message behind a 1-byte length,
                                // clientId, prefixed name, title and token, the hex of the
                                // prefixed description behind a 2-byte length, the language index
                                // byte, the prefixed language name, the status code byte and the
                                // prefixed status text.
                                DataBlock datablock4 = new DataBlock();
                                datablock4.type = 6;
                                byte abyte16[] = TT365.pendingMessage.getBytes();
                                byte abyte17[] = ByteCodec.encodeShort(clientId);
                                byte abyte18[] = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                byte abyte19[] = ByteCodec.encodeUtf8Prefixed(TT365.currentTitle);
                                byte abyte20[] = ByteCodec.encodeUtf8Prefixed(TT365.myToken);
                                byte abyte21[] = HexCodec.toHexBytes(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription));
                                byte abyte22[] = ByteCodec.encodeShort((short)abyte21.length);
                                byte abyte23[] = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte abyte24[] = ByteCodec.encodeUtf8Prefixed(ChatManager.statusText);
                                // The two lone 1s count the pending-message length byte and the
                                // language index byte, and the 1 beside the status text counts the
                                // status code byte.
                                int j = 1 + abyte16.length + abyte17.length + abyte18.length + abyte19.length + abyte20.length + abyte22.length + abyte21.length + 1 + abyte23.length + (1 + abyte24.length);
                                byte abyte25[] = new byte[j];
                                int k1 = 0;
                                abyte25[k1] = (byte)abyte16.length;
                                k1++;
                                System.arraycopy(abyte16, 0, abyte25, 1, abyte16.length);
                                k1 += abyte16.length;
                                System.arraycopy(abyte17, 0, abyte25, k1, abyte17.length);
                                k1 += abyte17.length;
                                System.arraycopy(abyte18, 0, abyte25, k1, abyte18.length);
                                k1 += abyte18.length;
                                System.arraycopy(abyte19, 0, abyte25, k1, abyte19.length);
                                k1 += abyte19.length;
                                System.arraycopy(abyte20, 0, abyte25, k1, abyte20.length);
                                k1 += abyte20.length;
                                System.arraycopy(abyte22, 0, abyte25, k1, abyte22.length);
                                k1 += abyte22.length;
                                System.arraycopy(abyte21, 0, abyte25, k1, abyte21.length);
                                k1 += abyte21.length;
                                abyte25[k1] = (byte)TT365.languageIndex;
                                k1++;
                                System.arraycopy(abyte23, 0, abyte25, k1, abyte23.length);
                                k1 += abyte23.length;
                                abyte25[k1] = ChatManager.statusCode;
                                k1++;
                                System.arraycopy(abyte24, 0, abyte25, k1, abyte24.length);
                                datablock4.data = abyte25;
                                // flag true sends the block's count rather than advancing sendSeq;
                                // count is not set here.
                                sendMsg(datablock4, true);
                            }
                        }
                        catch(Throwable throwable3)
                        {
                            throwable3.printStackTrace();
                            if(!hasConnected)
                            {
                                closeSocket();
                                stopped = true;
                                return;
                            }
                            state = 6;
                        }
                        // Success sets hasConnected, so every later connect sends the resume
                        // block.
                        if(state != 6)
                        {
                            hasConnected = true;
                            state = 1;
                        }
                    }
                    if(state == 1)
                    {
                        try
                        {
                            // The receiver reads the input opened above; if it cannot start,
                            // failCount 5 and forceOffline make the next pass go offline.
                            receiver = new ReceiveThread(this, input);
                            receiver.start();
                        }
                        catch(Throwable throwable4)
                        {
                            throwable4.printStackTrace();
                            failCount = 5;
                            forceOffline = true;
                            state = 6;
                        }
                        if(state != 6)
                            state = 2;
                        TT365.clickState = 0;
                    }
                }
                // State 2 takes blocks from the head of the queue one at a time and sends them
                // until it is empty.
                if(state == 2)
                {
                    while(true)
                    {
                        DataBlock datablock1 = null;
                        try
                        {
                            synchronized(pendingMsgs)
                            {
                                if(!pendingMsgs.isEmpty())
                                {
                                    datablock1 = (DataBlock)pendingMsgs.firstElement();
                                    pendingMsgs.removeElementAt(0);
                                }
                            }
                            if(datablock1 != null)
                            {
                                // Every type but 127 and 9 is kept in sentMsgs, with count set to
                                // the number sendMsg is about to assign: sendSeq 41 gives 42, and
                                // 32767 gives 1.
                                if(datablock1.type != 127 && datablock1.type != 9)
                                {
                                    // Keep a copy until the server acknowledges it
                                    datablock1.count = sendSeq < 32767 ? sendSeq + 1 : 1;
                                    if(datablock1 != null)
                                        try
                                        {
                                            sentMsgs.addElement(datablock1);
                                        }
                                        catch(Throwable throwable5) { }
                                }
                                sendMsg(datablock1, false);
                                // A type-7 block ends the thread as a logout; any other type goes
                                // on to the backlog check and the next block.
                                if(datablock1.type != 7)
                                {
                                    synchronized(sentMsgs)
                                    {
                                        // More than 20 blocks held in sentMsgs sends one bare
                                        // type-8 block, which goes straight to sendMsg and is not
                                        // stored.
                                        if(!backlogWarned && sentMsgs.size() > 20)
                                        {
                                            backlogWarned = true;
                                            DataBlock datablock5 = new DataBlock();
                                            datablock5.type = 8;
                                            sendMsg(datablock5, false);
                                        }
                                    }
                                    // Keeps draining without waiting.
                                    continue;
                                }
                                loggedOut = true;
                                stopped = true;
                            }
                            // An empty queue with stopped set leaves run entirely.
                            if(stopped)
                                break outer;
                        }
                        catch(Throwable throwable6)
                        {
                            // A send failure marks state 6 and still goes on to the wait below.
                            throwable6.printStackTrace();
                            state = 6;
                        }
                        try
                        {
                            // Emptiness is checked while holding the monitor wakeUp notifies, so a
                            // block queued between the check and wait() still wakes it: the notify
                            // cannot run until wait releases the lock.
                            synchronized(this)
                            {
                                if(pendingMsgs.isEmpty())
                                    wait();
                            }
                        }
                        catch(Throwable throwable7) { }
                        // Any wake-up ends the pass, so the location and state checks run again
                        // before the next drain.
                        break;
                    }
                }
                // A failed pass returns to state 0, so the next pass reconnects after the
                // two-second spacing.
                if(state == 6)
                    state = 0;
            }
            catch(Throwable throwable8)
            {
                // Unexpected errors are printed and the loop goes on to another pass.
                throwable8.printStackTrace();
            }
        }
        // Ending without a logout closes the connection and resets clickState; after a type-7 send
        // the socket and ChatManager.sendThread are left as they are.
        if(!loggedOut)
        {
            closeSocket();
            TT365.clickState = 0;
            if(ChatManager.sendThread == this) // only its own: a stopped one ending late leaves the connection a new login started since
            ChatManager.sendThread = null;
        }
    }

}
