/*
 * Background thread that keeps one TCP link to a game server open and reconnects when it drops.
 * Each pass of run() moves state from 0 (connect, then log in or resume the session) to 1 (start a
 * MessageReader on the input) to 2 (drain outQueue and write frames), and a failure sets 6 so a
 * later pass reconnects. Other threads hand packets over through enqueuePacket, which queues them
 * and wakes the thread from its 6-second wait. Reconnecting is abandoned after 25 quick attempts,
 * an idle timeout, a reader that cannot start or a failed first login, and the user is told why.
 */
package com.tt365.chess3;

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

public final class ConnectionThread extends Thread {
    /**
     * Server address, connection info and locks shared with the rest of the session; context.lock
     * guards each connect pass.
     */
    public ConnectionContext context=null;
    /**
     * MessageReader started on the input stream once a connection is made; closeConnection flags
     * it closed before shutting the streams.
     */
    public MessageReader reader =null;
    public Socket socket=null;
	public OutputStream output=null;
	public InputStream input=null;
	/**
	 * Ends the run loop; set on exit, when reconnecting is abandoned and when the first login
	 * cannot connect.
	 */
	public boolean stopped=false;
    /**
     * FIFO of packets awaiting transmission, guarded by its own monitor; enqueuePacket appends and
     * run drains it only while state is 2, so earlier packets wait for a running reader.
     */
    public Vector outQueue=new Vector();
    /**
     * Holds every packet run takes from outQueue except types 127 and 52, tagged with the sequence
     * number its frame carries.
     */
    public Vector sentQueue=new Vector(); 
    // 0 not connected, 1 socket open, 2 reader running, 6 failed, 13 stopped after too many reconnects
    public int state=0;
    /**
     * Chooses, on each connect, between the full login packet of type 2 and the session resume
     * packet of type 28.
     */
    public boolean loggedIn=false;
	public int retryCount=0;
    public boolean connected=false;
    public short sessionId=0;
    /**
     * Sequence number of the last sequenced frame; it runs from 1 to 32767 and then wraps to 1, so
     * after the first send it is never 0.
     */
    public short sequence=0;
    public short ackSeq=0;
    /**
     * Makes the type-51 packet go out at most once for this thread, the first time sentQueue
     * passes 20 entries.
     */
    public boolean overflowWarned=false;
    /**
     * When set, the next connect pass abandons reconnecting and tells the user.
     */
    public boolean disconnected=false;
    /**
     * Selects the idle-timeout dialog over the plain disconnect dialog when reconnecting is
     * abandoned.
     */
    public boolean idleTimedOut=false;
    public boolean closing=false;
    /**
     * Ring of the start times, in ms, of the last 25 connect attempts.
     */
    public long[] connectTimes=new long[25];
    /**
     * Next slot to overwrite, which once the ring is full is also its oldest entry.
     */
    public int timeIndex=0;
    /**
     * Attempts recorded so far; on reaching Integer.MAX_VALUE it drops back to 25, so a full ring
     * stays marked full.
     */
    public int timeCount=0;
    public long lastAttemptTime=0;
    
    public ConnectionThread(ConnectionContext context) {
        this.context=context;
    }
    
    /**
     * Writes one frame. Types 127, 51 and 52 are short control frames; any other type with a
     * payload becomes type, 2-byte big-endian payload length, 2-byte sequence and the payload,
     * while such a packet with a null payload writes nothing. Null packets are ignored.
     */
    private void sendPacket(Packet p, boolean first)
        throws IOException {
        if (p == null) {
            return;
        }
        // control packets 127 and 51 are sent as a single byte, 52 with two payload bytes
        if (p.type == 127) {
            byte[] header = new byte[1];
            header[0] = p.type;
            // Each frame is written and flushed under the output monitor, and its byte count goes
            // into the TT365 traffic total.
            synchronized (output) {
                output.write(header, 0, header.length);
                output.flush();
            }
            TT365.instance.addTraffic(header.length);
        } else if (p.type == 51) {
            byte[] header = new byte[1];
            header[0] = p.type;
            synchronized (output) {
                output.write(header, 0, header.length);
                output.flush();
            }
            TT365.instance.addTraffic(header.length);
        } else if (p.type == 52) { 
            // Only the first two payload bytes travel, so a type-52 packet needs at least two.
            byte[] header = new byte[3];
            header[0] = p.type;
            header[1] = p.payload[0];
            header[2] = p.payload[1];
            synchronized (output) {
                output.write(header, 0, header.length);
                output.flush();
            }
            TT365.instance.addTraffic(header.length);
        } else if (p.payload != null) {
            int packetLength = p.payload.length;
            // Example: a 3-byte payload gives an 8-byte buffer of type, 0, 3, two sequence bytes,
            // then the payload.
            byte[] buf = new byte[packetLength + 5];
            buf[0] = p.type;
            buf[1] = (byte) (packetLength >> 8);
            buf[2] = (byte) (packetLength >> 0);
            // With first set, the header carries p.retryCount as given and sequence is left
            // unchanged; the resume packet uses this.
            if (first) {
                buf[3] = (byte) (p.retryCount >> 8);
                buf[4] = (byte) (p.retryCount >> 0);
            } else {
                if (sequence < Short.MAX_VALUE) { // wrap before it overflows
                    sequence++;
                } else {
                    sequence = 1;
                }                
                buf[3] = (byte) (sequence >> 8);
                buf[4] = (byte) (sequence >> 0);
                context.startTime = System.currentTimeMillis(); // the user's last activity in the room
            }
            System.arraycopy(p.payload, 0, buf, 5, p.payload.length);
            synchronized (output) {
                output.write(buf, 0, buf.length);
                output.flush();
            }
            TT365.instance.addTraffic(buf.length);
        }
    }


    /**
     * Flags the reader closed, then closes input, output and socket in that order, ignoring any
     * error and nulling each; state drops to 0, so run reconnects on its next pass unless it is
     * stopped.
     */
    public final void closeConnection() {
        try { 
            if(reader!=null)
                    reader.closed=true;       
        } catch (Throwable e) {}     
        if (input != null) {
            try {
                input.close();
            } catch (Throwable g) {}
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Throwable g) {}
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable g) {}
            socket = null;
        }  
        state = 0;
    }
    
    /**
     * May be called from any thread: the packet is appended under the queue monitor and notify
     * wakes run from its 6-second wait, so the packet can go out without waiting for the timeout.
     */
    public final void enqueuePacket(Packet p) {
        synchronized (outQueue) {
            outQueue.addElement(p);
        }
        try {
            synchronized (this) {
                notify();
            }
        } catch (Throwable t) {	
            t.printStackTrace();
        }
    }    

    @Override
    public final void run() {
    	// Each pass connects if needed, starts the reader, drains outQueue and then waits; a
    	// failure in any step makes a later pass reconnect.
    	while (!stopped) {
    		Packet p = null;
            try {
                boolean mark = false;
                synchronized (TT365.childLock) { 
                    if (state == 0) {
                        mark = true;
                    }
                } 
                if (mark) { 
                    // Example: if the previous pass began 500 ms ago the thread sleeps 1500 ms; a
                    // negative gap, from the clock moving back, counts as 0.
                    long duration = System.currentTimeMillis()-lastAttemptTime;
                    if (duration<0) {
                        duration=0;
                    }
                    if (duration < 2000) { 
                        try {
                            Thread.sleep(2000 - duration);
                        } catch (Throwable T3) {
                            T3.printStackTrace();
                        }
                    }
                    if (stopped) {
                        break;
                    }
                } 
                // Refreshed on every pass, including ones in state 2, so the 2-second spacing
                // counts from the last pass rather than the last connect.
                lastAttemptTime = System.currentTimeMillis();

                // Connecting and starting the reader happen under context.lock, so they do not
                // overlap other code that holds it.
                synchronized (context.lock) {
                	if (state == 0) {
                	    if (context.exiting) { 
                	        context.over = true;
                	        stopped = true;
                	        closeConnection();
                	        break;
                	    }
                	    Log.i("KKK", "contextStep="+state);
                	    try {
                	        closeConnection();
                            retryCount++;
                            mark = false;
                            // too many reconnects: the last 25 attempts lie within 55 seconds
                            if (timeCount >= connectTimes.length) {
                                // The newest time is at timeIndex-1 and the oldest at timeIndex;
                                // with timeIndex 3 these are slots 2 and 3. The check runs before
                                // the current attempt is recorded, so the 26th quick attempt is
                                // the first one refused.
                                if (connectTimes[(timeIndex - 1 + connectTimes.length) % connectTimes.length] 
                                               - connectTimes[(timeIndex - 1 - (connectTimes.length - 1) + connectTimes.length) % connectTimes.length] < 55000) {
                                    mark = true;
                                }
                            }
                            
                            // Giving up: forget the login and, unless exiting, reset the
                            // connection in TT365, post an RLogin event for this server and
                            // explain why in a dialog; TT365.queueMessage is called either way
                            // before run returns.
                            if (mark || disconnected) {
                                state = 13;
                                closeConnection();
                                loggedIn = false;
                                stopped = true;
                                if (!context.exiting) {
                                    TT365.clickState = 0;
                                    TT365.resetConnection(context);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + context.serverAddress);
                                    if (idleTimedOut) {
                                            // Minutes come from integer division, so an
                                            // activeTimeLimit of 600000 ms shows 10.
                                            TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 + "分钟，自动断开连接，以免浪费流量。", 
                                                            0, null);                                            
                                    } 
                                    else if(disconnected) {
                                            TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
                                    }
                                }
                                TT365.queueMessage(context.serverAddress);
                                return;
                            }

                              connectTimes[timeIndex]=System.currentTimeMillis();
                              timeIndex = (timeIndex + 1) % connectTimes.length;
                              if (timeCount < Integer.MAX_VALUE) {
                                  timeCount++;
                              } else {
                                  timeCount = connectTimes.length;
                              }

                            // If the network check fails, wifi is restarted once and checked
                            // again; a second failure shows the mobile-data tip, at most once
                            // every 10 seconds through TT365.startTime.
                            if (TT365.checkNetwork)  {
                                mark=TT365.checkNetworkState();
                                TT365.networkOk=mark;
                                if (!mark) {
                                    TT365.reconnectWifi(false);
                                    mark=TT365.checkNetworkState();
                                    TT365.networkOk=mark;  
                                    if(!mark) {
                                    long interval=System.currentTimeMillis();
                                    if(interval-TT365.startTime>10*1000) {                                     
                                        TT365.startTime=interval;
                                        TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                    }
                                    }
                                }
                            }
                            // mark is false here unless the network check ran and passed, since
                            // the give-up branch has already returned; the wifi tip then shows
                            // once, as showWifiNotice is cleared.
                            if(mark && TT365.showWifiNotice) {
                                 TT365.startTime=System.currentTimeMillis();
                                 TT365.showWifiNotice=false;
                                 TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                            }                           
                            // TCP with Nagle off, a 20-second connect timeout and a 90-second read
                            // timeout, so blocking reads on this socket fail after 90 s of
                            // silence.
                            this.socket = new Socket();
                            this.socket.setTcpNoDelay(true);
                            this.socket.connect(new InetSocketAddress(context.serverInfo.host, context.serverInfo.port), 20000);       
                            this.socket.setSoTimeout(90000);  
                            output = socket.getOutputStream();
                            // The link opens with an HTTP GET request line for the configured path
                            // and a blank line; StreamUtils.skipLine is applied to the reply
                            // before MessageReader takes the stream.
                            String header = "GET "+context.serverInfo.path+" HTTP/1.1\r\n" +
                                              "\r\n";
                            byte[] headerBytes = header.getBytes();
                            output.write(headerBytes, 0, headerBytes.length);
                            output.flush();
                            this.input = socket.getInputStream();
                            StreamUtils.skipLine(input);
                            connected=true;
                            
                            Log.i("KKK", "=======hasLogined="+loggedIn);
                            
                            // A first connect sends the full login packet; after login the session
                            // is resumed instead.
                            if (!loggedIn) {
                            if (TT365.currentName == null || TT365.currentName.equals("")) {
                                // A missing name becomes sol_ plus the clock's last five digits
                                // without leading zeros, so a time ending in 00042 gives sol_42.
                                TT365.currentName = "sol_" + System.currentTimeMillis() % 100000; 
                            }
                            byte[] encoded = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                            byte[] description = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                            byte[] token = TT365.myToken.getBytes();
                            byte[] phType=TT365.atPrefix.getBytes();
                            Log.i("KKK", "TT365.phType="+TT365.atPrefix);    
                            byte[] encodedInfo=ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
                            byte[] encodedDetail=ByteCodec.encodeUtf8Prefixed(TT365.clientDetail);
                            if (TT365.latString == null) {
                                TT365.latString = "-1.0";
                            }
                            if (TT365.lngText == null) {
                                TT365.lngText = "-1.0";                     
                            }
                            byte[] lat =TT365.latString.getBytes();
                            byte[] lng =TT365.lngText.getBytes();
                            byte[] langName=ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                            byte[] dna=TT365.pendingMessage.getBytes();
                            byte[] name2=TT365.currentTitle.getBytes();
                            // The size is the sum of all fields below, in order; the lone 1 is the
                            // clientFlag byte.
                            byte[] msg = new byte[2 + encoded.length +
                                                  2 + description.length +
                                                  1 + token.length +
                                                  1 + phType.length +   
                                                  encodedInfo.length +
                                                  encodedDetail.length +
                                                  1 + lat.length +   
                                                  1 + lng.length + 
                                                  langName.length +
                                                  1 + dna.length +
                                                  1 +
                                                  1 + name2.length]; 
                            
                                // Name and description are hex-encoded with HexCodec and carry
                                // 2-byte lengths, while token, prefix, coordinates, pending
                                // message and title carry 1-byte lengths; the two info fields and
                                // the language name rely on encodeUtf8Prefixed's own framing.
                                System.arraycopy(ByteCodec.encodeShort((short) encoded.length), 0, msg, 0, 2);
                                System.arraycopy(encoded, 0, msg, 2, encoded.length);
                                int offset=2 + encoded.length;
                                System.arraycopy(ByteCodec.encodeShort((short) description.length), 0, 
                                        msg, offset, 2);
                                offset+=2;
                                System.arraycopy(description, 0, msg, offset, description.length);
                                offset+=description.length;
                                msg[offset] = (byte) token.length;
                                offset+=1;
                                System.arraycopy(token, 0, msg, offset, token.length);
                                offset+=token.length;    
                                msg[offset] = (byte) phType.length; 
                                offset += 1;
                                System.arraycopy(phType, 0, msg, offset, phType.length);                                              
                                offset += phType.length; 
                                System.arraycopy(encodedInfo, 0, msg, offset, encodedInfo.length);
                                offset+=encodedInfo.length;
                                System.arraycopy(encodedDetail, 0, msg, offset, encodedDetail.length);
                                offset+=encodedDetail.length;
                                msg[offset] = (byte) lat.length; 
                                offset += 1;
                                System.arraycopy(lat, 0, msg, offset, lat.length);                                              
                                offset += lat.length; 
                                msg[offset] = (byte) lng.length; 
                                offset += 1;
                                System.arraycopy(lng, 0, msg, offset, lng.length);                                              
                                offset += lng.length;                                   
                                System.arraycopy(langName, 0, msg, offset, langName.length);
                                offset+=langName.length;
                                msg[offset] = (byte) dna.length; 
                                offset += 1;
                                System.arraycopy(dna, 0, msg, offset, dna.length);                                              
                                offset += dna.length; 
                                msg[offset] = TT365.clientFlag;
                                offset += 1;
                                msg[offset] = (byte) name2.length; 
                                offset += 1;
                                System.arraycopy(name2, 0, msg, offset, name2.length);                                              
                                Packet p1 = new Packet();
                                p1.type = 2;
                                p1.payload = msg;
                                // Sent directly, not through outQueue, so it takes the next
                                // sequence number but is not put in sentQueue.
                                sendPacket(p1, false);                               
                            } else {
                                Log.i("KKK", "=================ReConn.....");           
                                // Resume layout: myId, userKey, deviceId, sessionId, a
                                // 1-byte-length title, then the name.
                                Packet p1 = new Packet();
                                p1.type = 28;   
                                byte[] byte8 = ByteCodec.encodeUnsignedShort(context.myId);
                                byte[] byte16 = ByteCodec.encodeLong(context.userKey);
                                byte[] byte17 = ByteCodec.encodeUtf8Prefixed(context.deviceId);
                                byte[] byte18 = ByteCodec.encodeShort(sessionId);
                                byte[] byte19 = TT365.currentTitle.getBytes();
                                byte[] byte22 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                byte[] bBuf = new byte[byte8.length + byte16.length + byte17.length + byte18.length
                                                                        + 1 + byte19.length + byte22.length];
                                int AP = 0;
                                System.arraycopy(byte8, 0, bBuf, AP, byte8.length);
                                AP += byte8.length;
                                System.arraycopy(byte16, 0, bBuf, AP, byte16.length);
                                AP += byte16.length;
                                System.arraycopy(byte17, 0, bBuf, AP, byte17.length);
                                AP += byte17.length;
                                System.arraycopy(byte18, 0, bBuf, AP, byte18.length);
                                AP += byte18.length;
                                bBuf[AP] = (byte) byte19.length;
                                AP += 1;
                                System.arraycopy(byte19, 0, bBuf, AP, byte19.length);
                                AP += byte19.length;                             
                                System.arraycopy(byte22, 0, bBuf, AP, byte22.length);                              
                                p1.payload = bBuf;
                                // Sent with first set, so the header takes p1.retryCount and
                                // sequence does not move.
                                sendPacket(p1, true);
                            }
                        }  catch (Throwable t2) {
                             t2.printStackTrace();
                             if (!loggedIn) {
                                 TT365.clickState = 0;
                                 TT365.queueMessage(context.serverAddress);
                                 TT365.mainView.showDialog("无法连接服务器！", 0, null);
                                 closeConnection();
                                 stopped = true;
                                 return;
                             } else {
                                state = 6;
                             }
                        }  
                        if (state != 6) {
                            state = 1;
                        }
                    	}
                  	if (state == 1) {
                  	    try {
                  	        reader = new MessageReader(context, this, input);
                  	        reader.start();
                  	    } catch (Throwable t3) { 
                  	        t3.printStackTrace();
                  	        // Setting disconnected means that once state 6 turns back to 0 the
                  	        // next pass gives up instead of retrying.
                  	        retryCount = 5;
                  	        disconnected=true;
                  	        state = 6;
                  	    }
                        if (state != 6) {
                            state = 2; 
                        }
                  	    System.out.println("plistener=" + reader + ", contextStep=" + state);
                    }
                } 
                
                // Only state 2 goes on to send; state 6 is reset so the next pass reconnects.
                if (state != 2) {
                    if (state == 6) {
                        state = 0;
                    }
                    continue;
                }
          
                try {
                    while (true) {
                        p = null;
                        
                        // The head is taken under the queue monitor so enqueuePacket can keep
                        // adding while this thread writes.
                        synchronized (outQueue) {
                            if (!outQueue.isEmpty()) {
                                p = (Packet) outQueue.firstElement();
                                outQueue.removeElementAt(0);
                            }
                        }
                        
                        if (p == null) {
                            break;
                        }                    
                        if (p.type != 127 && p.type != 52) {
                            // retryCount is set to the number sendPacket is about to write: with
                            // sequence 5 it is 6, with 32767 it wraps to 1.
                            p.retryCount = sequence < Short.MAX_VALUE ? sequence + 1 : 1;  
                            if (p != null) {
                               try {
                                   synchronized (sentQueue) {
                                       sentQueue.addElement(p);
                                   }
                               } catch (Throwable t) {
                                   t.printStackTrace();
                               }
                           }
                        }
                        sendPacket(p, false); 
                        synchronized (sentQueue) {
                            if (!overflowWarned) {
                                // Once more than 20 packets sit in sentQueue a single type-51
                                // frame is sent, and overflowWarned keeps it from repeating.
                                if (sentQueue.size() > 20) {
                                    overflowWarned=true;
                                    Packet p2 = new Packet();
                                    p2.type = 51; 
                                    sendPacket(p2, false);
                                }
                            }                        
                        }
                        
                    }
                    if (stopped) {
                        break;
                    }
                } catch (Throwable t4) { 
                    // A write failure sets state 6; the pass still waits and checks idle time
                    // before reconnecting.
                    state = 6;
                }  
                                                                                                      
                // Waits until enqueuePacket or another notify wakes it, or 6 s to look at the idle time. This
                // applies after a write failure too.
                try {
                    synchronized (this) {
                        this.wait(6000);
                    }
                } catch (Throwable t6) {}
                if (context.idle()) { // nothing sent for the time set in 请设置: disconnect
                    // Both flags make the next pass give up with the idle dialog; closeConnection
                    // has already set state 0 for that pass.
                    idleTimedOut = disconnected = true;
                    closeConnection();
                }
                if (state == 6) {
                    state = 0;
                }
            } catch (Throwable t7) {
                t7.printStackTrace();
            }
    	}
    	// Reached when the loop ends without returning: the link is closed and TT365.queueMessage
    	// is called for this server.
    	System.out.println("=====================PS, the end============");
        closeConnection();
           TT365.queueMessage(context.serverAddress);       
    }

}
