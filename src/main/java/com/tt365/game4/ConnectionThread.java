/*
 * Runs one game connection on its own thread. A state loop in run() opens a socket, sends an
 * HTTP-style GET line and skips one response line. It then sends either a login packet or a rejoin
 * packet and starts a PacketReader on the input stream. Other threads call enqueue(), which
 * appends to sendQueue and notifies this object; run() drains that queue through sendPacket and
 * keeps sequenced packets in pkts0, then waits up to six seconds. contextStep carries the state
 * between passes (0 connect, 1 start reader, 2 send, 6 disconnected, 13 given up), and close()
 * drops the streams and socket and resets it to 0.
 */
package com.tt365.game4;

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
 * Fields are public; the PacketReader built in run() is handed this object along with the context
 * and input stream.
 */
public final class ConnectionThread extends Thread {
	/** 上下文对象 */
    public GameManager context;
	
	/**
	 * Created in step 1 of run(); close() only sets its closed flag and does not wait for it.
	 */
	public PacketReader plistener;     //独立的监听线程
	/**
	 * Replaced on each connect; close() closes and nulls the socket and both streams.
	 */
	public Socket server;
	/**
	 * sendPacket locks this stream for every write, so it must be non-null before any send.
	 */
	public OutputStream pouts;     
	public InputStream pins;                  
	
    /**
     * Ends the run() loop; it is checked after the connect delay and after each queue drain.
     */
    public boolean stopped;		// 停止标志
    /**
     * enqueue() appends and run() removes from the head, both while holding this Vector's monitor.
     */
    public Vector sendQueue;	// 等待发送的数据包队列
	/**
	 * Sequenced packets are appended here just before they are sent; more than 20 entries triggers
	 * one type 51 packet.
	 */
	public Vector pkts0;		// 发送出去，等待确认接收的数据包列表
	
    /**
     * 0 means connect next, 1 start the reader, 2 send queued packets, 6 connection lost (turned
     * back into 0 at the end of the pass), 13 given up.
     */
    public int contextStep;
    /**
     * Incremented on each connect attempt; set to 5 when the reader thread fails to start.
     */
    public int connectCount;
    public boolean connected;
    /**
     * Sent as the short field of the type 28 rejoin packet.
     */
    public short sessionId;
    /**
     * Last sequence number written; it starts at 0 and then cycles through 1..32767, so a normal
     * packet never carries 0.
     */
    public short sendSeq;
    public short recvSeq;
    /**
     * Set once pkts0 exceeds 20 entries, so only one type 51 packet goes out while it stays true.
     */
    public boolean ackWarned;
    
    /**
     * False selects the type 2 login packet and makes a failed connect end the thread; true
     * selects the type 28 rejoin and lets a failed connect retry.
     */
    public boolean firstLogin;
    /**
     * When true, the next step-0 pass gives up with step 13 instead of connecting.
     */
    public boolean connectFailed;
    /**
     * Set together with connectFailed when context.idle() is true; at give-up it selects the
     * inactivity dialog.
     */
    public boolean idleTimeout;
    public boolean closing;
    /**
     * Ring buffer of the start times of the last 25 connect attempts, used to detect reconnect
     * loops.
     */
    public long[] connectTimes;
    /**
     * timeIndex is the next slot to write; timeCount is how many times have been recorded and
     * stays at 25 or more once the buffer is full.
     */
    public int timeIndex, timeCount;
    /**
     * Start of the latest connect pass; run() keeps passes at least 2 seconds apart using it.
     */
    public long lastConnectTime;
    
	/**
	 * 构造函数
	 * 
	 * @param gm 所属的GameManager对象
	 */
	public ConnectionThread(GameManager gm) {
		super();		//调用父类的构造函数
		
		//初始化成员
		this.context = null;
		
		this.plistener = null;		//独立的监听线程
		
		//网络连接的数据流
		this.server = null;
		this.pouts = null;
		this.pins = null;
		
		this.stopped = false;
		this.sendQueue = new Vector();	//等待发送的数据包队列
		this.pkts0 = new Vector();		//发送出去，等待确认接收的数据包列表
		
		this.contextStep = 0;
		this.connectCount = 0;
		this.connected = false;
		this.sessionId = 0;
		this.sendSeq = 0;
		this.recvSeq = 0;
		this.ackWarned = false;
		
		this.firstLogin = false;
		this.connectFailed = false;
		this.idleTimeout = false;
		this.closing = false;
		this.connectTimes = new long[25];
		this.timeIndex = 0;
		this.timeCount = 0;
		this.lastConnectTime = 0;

		
		this.context = gm;
	}
	
	/**
	 * 向服务器发送数据包
	 * 
	 * @param pkt 数据包
	 * 
	 * 数据包格式定义
	 * 
	 * 包类型 (1字节，127是心跳包，没有长度和内容，51是重发流控制包，只有类型无长度和内容，52是确认包，只有类型和一个short表示确认到的是哪个数据包)
	 * 包长度 (2字节，short)，不包括类型和包长度这3个字节，即，只计算内容的长度
	 * 包序号 (2字节，short)
	 *             如果是为了实现重连而重发的包，那么此处不是新的包序号，而是包中保存的序号
	 * 包内容 ({包长度}字节，byte[])
	 */
	private void sendPacket(Packet pkt, boolean cvt) throws IOException
	{
	    // A null packet is ignored without error.
	    if (pkt == null) return;
	    
	    //针对心跳包和重发流控制包
        if ((pkt.type == 51) || (pkt.type == 127))
        {
            byte[] bBuf = new byte[1];
            bBuf[0] = pkt.type;
            
            synchronized (pouts)
            {
                pouts.write(bBuf, 0, bBuf.length);
                pouts.flush();
            }
            
            return;
        }
        
        //针对确认包
        if (pkt.type == 52)
        {
            // A type 52 packet is the type byte followed by the first two payload bytes, which
            // name the confirmed sequence number; the payload must hold at least two bytes.
            byte[] bBody = new byte[3];
            bBody[0] = pkt.type;
            bBody[1] = pkt.payload[0];
            bBody[2] = pkt.payload[1];
            
            synchronized (pouts)
            {
                pouts.write(bBody, 0, bBody.length);
                pouts.flush();
            }
            
            return;
        }

        //别的包
        if (pkt.payload == null) return;
        
        //只计算内容的长度，此处将类型和长度也发过去
	    int dlen = pkt.payload.length;
	    // Five header bytes: type, a two-byte big-endian payload length and a two-byte sequence.
	    // For example, a 300-byte payload gives length bytes 0x01 0x2C and a 305-byte buffer.
	    byte[] bBuf = new byte[dlen+5];
	    
        bBuf[0] = pkt.type;
        bBuf[1] = (byte)(dlen>>8);
        bBuf[2] = (byte)(dlen>>0);
	    
	    //重连业务的包，填入的是包中保存的序号
        if (!cvt)
        {
            //下一个sendSeq，达到32767后回到1
            //最小是1，0值保留
            if (this.sendSeq < 32767)
                this.sendSeq++;
            else this.sendSeq = 1;

            // New packets take the next sendSeq: from 32766 this writes 32767, and from 32767 it
            // wraps and writes 1.
            bBuf[3] = (byte)(this.sendSeq>>8);
            bBuf[4] = (byte)(this.sendSeq>>0);
            // Only packets sent with cvt false refresh context.startTime.
            context.startTime = System.currentTimeMillis(); // the user's last activity in the room
        }
        else
        {
            // With cvt true, sendSeq is left alone and the low 16 bits of pkt.retryCount are
            // written as the sequence.
            bBuf[3] = (byte)(pkt.retryCount>>8);
            bBuf[4] = (byte)(pkt.retryCount>>0);
        }

        System.arraycopy(pkt.payload, 0, bBuf, 5, pkt.payload.length);

        synchronized (pouts)
        {
            pouts.write(bBuf, 0, bBuf.length);
            pouts.flush();
        }
	}
	
	/**
	 * 关闭，回收所有资源
	 */
	public final void close()
	{
		// The reader is only flagged here; it is not stopped or joined.
		try
		{
			//首先通知监听线程，需要退出
		    if (this.plistener != null) this.plistener.closed = true;
		}catch (Throwable ee){}
    
		//关闭数据流
        if (this.pins != null)
		{
            // Each close is wrapped on its own, so a failure on one stream still lets the other
            // stream and the socket be closed and nulled.
            try {this.pins.close();} catch (Throwable ex) {}
            this.pins = null;
		}
		if (this.pouts != null)
		{
            try {this.pouts.close();} catch (Throwable ex) {}
            this.pouts = null;
		}
		
        //关闭连接
        if (this.server != null)
		{
            try {this.server.close();} catch (Throwable ex) {}
            this.server = null;
		}
        
        // Step 0 makes the next run() pass reconnect.
        this.contextStep = 0;
	}
	
	/**
	 * 将数据包添加到发送队列并继续发送
	 */
	public final void enqueue(Packet pkt)
	{
		//添加到数据包列表尾并设置继续的信号量
        synchronized (this.sendQueue)
        {
            // The packet is appended under the queue's monitor, the same one run() takes to remove
            // packets.
            this.sendQueue.addElement(pkt);
        }

        try
        {
            // notify() needs this object's monitor. It wakes run() from its wait(6000), so queued
            // packets go out without waiting for the timeout.
            synchronized (this)
            {
                this.notify();
            }
        }catch (Throwable ee)
        {
            ee.printStackTrace();
        }
	}

	/**
	 * 线程主循环
	 */
	@Override
	public final void run()
	{
	    //循环发送队列中的数据包，直到被停止为止
	    while ( !this.stopped)
	    {
	        try
	        {
                //是否需要等待最小连接间隔
                boolean needDelay = false;
                synchronized (TT365.stepLock)
                {
                    // Only a pass that must connect is held back by the 2-second spacing.
                    if (this.contextStep == 0) needDelay = true;
                }
                if (needDelay)
                {
                    //最小连接间隔，2秒
                    long tt = System.currentTimeMillis() - this.lastConnectTime;
                    // A clock set backwards gives a negative gap, which is treated as 0, so the
                    // sleep never exceeds 2 seconds. If the previous pass started 500 ms ago, the
                    // sleep is 1500 ms.
                    if (tt < 0) tt = 0;
                    if (tt < 2000)
                    {
                        try {Thread.sleep(2000 -tt);} catch (Throwable ee) {ee.printStackTrace();}
                    }
                    //休眠后，要判断是否被停止了
                    if (this.stopped) break;
                }
                    
                //接下来的连接
                this.lastConnectTime = System.currentTimeMillis();

                //同步
                synchronized (this.context.lock)
                {
                    // Steps 0 and 1 both run while holding context.lock.
                    if (this.contextStep == 0)
                    {
                        Log.i("KKK", "PS run, contextStep==0!");
                        
                        //应用程序是否已经被关闭了
                        if (this.context.stopped)
                        {
                            // over tells the context this thread has finished; close() runs before
                            // the loop is left.
                            this.context.over = true;
                            this.stopped = true;
                            this.close();
                            break;
                        }

                        try
                        {
                            //连接之前先关闭连接
                            this.close();

                            //重连次数+1
                            this.connectCount += 1;
                            
                            //最近25次连接发生在55秒内
                            boolean doSuican = (this.timeCount < this.connectTimes.length) ? 
                                    false : ((this.connectTimes[(this.timeIndex-1+this.connectTimes.length)%this.connectTimes.length] - 
                                            this.connectTimes[(this.timeIndex-1-(this.connectTimes.length-1)+this.connectTimes.length)%this.connectTimes.length]) < 10000*5.5);
                            // doSuican needs 25 recorded connects and then compares the newest and
                            // oldest of them. With the ring full and timeIndex 3, slot 2 is the
                            // newest and slot 3 the oldest. If they are under 55000 ms apart the
                            // thread gives up, and it also gives up when connectFailed is set.
                            if (doSuican || this.connectFailed)
                            {
                                // Step 13 ends the thread for good: stopped is set and the method
                                // returns without the cleanup after the loop, so close() and
                                // closeNotification are called here instead.
                                this.contextStep = 13;

                                //关闭连接
                                this.close();

                                //不再自动连接
                                this.firstLogin = false;
                                
                                this.stopped = true;

                                //应用程序是否已经被关闭了
                                if (!this.context.stopped)
                                {
                                    // The dialogs appear only while the app is still open. When
                                    // both flags are set the inactivity message wins, and it shows
                                    // activeTimeLimit divided by 60000 as minutes.
                                    TT365.clickState = 0;
                                    TT365 app = TT365.instance;
                                    TT365.onDisconnected(this.context);
                                    TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + this.context.serverAddress);
                                    
                                    //如果因长时间不活动被断开，则提示
                                    if (this.idleTimeout)
                                        TT365.mainView.showDialog("您不活动的时间已达到" +TT365.activeTimeLimit / 60000 +"分钟，自动断开连接，以免浪费流量。", 0, null);
                                    else if (this.connectFailed) TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
                                }
                                
                                //关闭通知
                                TT365.closeNotification(context.serverAddress);

                                return;
                            }

                            // The time is recorded only after the give-up check passes, and the
                            // index then advances modulo 25.
                            this.connectTimes[this.timeIndex] = System.currentTimeMillis();
                            this.timeIndex = (this.timeIndex+1)%this.connectTimes.length;
                            // Below Integer.MAX_VALUE the count grows by one; at the maximum it is
                            // set to exactly 25, which keeps the loop check active.
                            this.timeCount += (this.timeCount < Integer.MAX_VALUE) ? 1 : (this.connectTimes.length - this.timeCount);

                            /**
                             * 此处需判断当前是WIFI连接还是2G流量
                             */
                            boolean wifiState = false;
                            // With checkWifi on, a missing wifi link gets one reconnectWifi(false)
                            // try and a recheck. The mobile-data toast is limited to one per 10
                            // seconds through TT365.startTime.
                            if (TT365.checkWifi)
                            {
                                wifiState = TT365.checkNetworkState();
                                TT365.wifiConnected = wifiState;
                                if (!wifiState)
                                {
                                    TT365.reconnectWifi(false);
                                    wifiState = TT365.checkNetworkState();
                                    TT365.wifiConnected = wifiState;
                                    if (!wifiState)
                                    {
                                        //距上次提示超过10秒，提示用户当前为2G连接
                                        long nowz = System.currentTimeMillis();
                                        if (nowz - TT365.startTime > 10*1000)
                                        {
                                            TT365.startTime = nowz;
                                            TT365.mainView.showToast("当前为2G联网，可能产生流量费！");
                                        }
                                    }
                                }
                            }
                            // The wifi toast needs wifiHintPending and shows once, because the
                            // flag is cleared. It also restarts the 10-second spacing of the
                            // mobile-data toast.
                            if (wifiState && TT365.wifiHintPending)
                            {
                                TT365.startTime = System.currentTimeMillis();
                                TT365.wifiHintPending = false;
                                TT365.mainView.showToast("当前为wifi联网，不产生流量费！");
                            }
                            
                            String ip = context.serverInfo.host;
                            int port = context.serverInfo.port;
                            // TCP_NODELAY stops small writes such as heartbeats from being held
                            // back. connect may wait up to 20 s, and each later read times out
                            // after 90 s.
                            this.server = new Socket();
                            this.server.setTcpNoDelay(true);
                            this.server.connect(new InetSocketAddress(ip, port), 20000);
                            this.server.setSoTimeout(90000);
                            //心跳时，send后会立刻flush
                            this.pouts = this.server.getOutputStream();
                            
                            //先按照http协议发请求
                            String httpProtocol = context.serverInfo.path;
                            // The server is first addressed with an HTTP/1.1 GET request line
                            // followed by the empty line that ends the headers.
                            String s = "GET "+httpProtocol+" HTTP/1.1\r\n\r\n";
                            byte[] bHttp = s.getBytes();
                            this.pouts.write(bHttp, 0, bHttp.length);
                            this.pouts.flush();

                            this.pins = this.server.getInputStream();
                            
                            //先读取http的响应，然后才是我们自己的数据
                            StreamUtils.skipLine(this.pins);

                            //连接成功
                            this.connected = true;
                            
                            // 登录包
                            if (!this.firstLogin)
                            {
                                // A null or empty name is replaced by "sol_" plus
                                // currentTimeMillis() modulo 100000, for example sol_42917.
                                if (TT365.currentName == null || TT365.currentName.equals("")) TT365.currentName = "sol_"+(System.currentTimeMillis()%100000);
                                System.out.println("TT365.ttapp.myName="+TT365.currentName);
                                
                                // The name and description are UTF-8 encoded with a prefix, passed
                                // through HexCodec.encodeShuffled, and the resulting string's
                                // bytes are sent.
                                byte[] bAppName_ = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                System.out.println("first, bs1.length="+bAppName_.length);
                                String encodeStr = HexCodec.encodeShuffled(bAppName_);
                                System.out.println("str1="+encodeStr);
                                bAppName_ = encodeStr.getBytes();
                                System.out.println("then, bs1.length="+bAppName_.length);
                                
                                byte[] bAppDe_ = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();

                                byte[] bApp_ = TT365.myToken.getBytes();
                                byte[] bApp1_ = TT365.atPrefix.getBytes();
                                byte[] bApp2_ = ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
                                byte[] bApp3_ = ByteCodec.encodeUtf8Prefixed(TT365.deviceInfo);

                                // Missing coordinates are sent as the text -1.0.
                                if (TT365.latString == null) TT365.latString = "-1.0";
                                if (TT365.lngText == null) TT365.lngText = "-1.0";
                                byte[] bApp4_ = TT365.latString.getBytes();
                                byte[] bApp5_ = TT365.lngText.getBytes();
                                byte[] bLang_ = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                                byte[] bPend_ = TT365.pendingMessage.getBytes();
                                byte[] bTitle_ = TT365.currentTitle.getBytes();
                                // The size counts every field and its length header: 2 bytes each
                                // before name and description; 1 byte before token, prefix,
                                // latitude, longitude, pending message and title; none for the
                                // already prefixed fields; plus 1 for clientFlag. The copies below
                                // must follow exactly this order.
                                byte[] bs_ = new byte[2+bAppName_.length+2+bAppDe_.length+(1+bApp_.length)+(1+bApp1_.length)+bApp2_.length+bApp3_.length+(1+bApp4_.length)+(1+bApp5_.length)+bLang_.length+(1+bPend_.length)+1+(1+bTitle_.length)];
                                byte[] b2_ = ByteCodec.encodeShort((short)bAppName_.length);
                                System.arraycopy(b2_, 0, bs_, 0, b2_.length);
                                System.arraycopy(bAppName_, 0, bs_, 2, bAppName_.length);
                                int index = 2 + bAppName_.length;
                                b2_ = ByteCodec.encodeShort((short)bAppDe_.length);
                                System.arraycopy(b2_, 0, bs_, index, b2_.length);
                                index += 2;
                                System.arraycopy(bAppDe_, 0, bs_, index, bAppDe_.length);
                                index += bAppDe_.length;
                                // One-byte lengths come from a (byte) cast, which keeps only the
                                // low 8 bits.
                                bs_[index] = (byte)bApp_.length;
                                index++;
                                System.arraycopy(bApp_, 0, bs_, index, bApp_.length);
                                index += bApp_.length;
                                bs_[index] = (byte)bApp1_.length;
                                index++;
                                System.arraycopy(bApp1_, 0, bs_, index, bApp1_.length);
                                index += bApp1_.length;
                                System.arraycopy(bApp2_, 0, bs_, index, bApp2_.length);
                                index += bApp2_.length;
                                System.arraycopy(bApp3_, 0, bs_, index, bApp3_.length);
                                index += bApp3_.length;
                                bs_[index] = (byte)bApp4_.length;
                                index++;
                                System.arraycopy(bApp4_, 0, bs_, index, bApp4_.length);
                                index += bApp4_.length;
                                bs_[index] = (byte)bApp5_.length;
                                index++;
                                System.arraycopy(bApp5_, 0, bs_, index, bApp5_.length);
                                index += bApp5_.length;
                                System.arraycopy(bLang_, 0, bs_, index, bLang_.length);
                                index += bLang_.length;
                                bs_[index] = (byte)bPend_.length;
                                index++;
                                System.arraycopy(bPend_, 0, bs_, index, bPend_.length);
                                index += bPend_.length;
                                // clientFlag sits between the pending message and the title
                                // length.
                                bs_[index] = TT365.clientFlag;
                                index++;
                                bs_[index] = (byte)bTitle_.length;
                                index++;
                                System.arraycopy(bTitle_, 0, bs_, index, bTitle_.length);
                                
                                //构造登录包
                                Packet pkt = new Packet();  
                                // The type 2 login goes out with cvt false, so it takes a fresh
                                // sequence number.
                                pkt.type = 2;
                                pkt.payload = bs_;
                                this.sendPacket(pkt, false);
                                
                            }
                            else	//重连
                            {
                                //重进包，类型28
                                Packet pkt = new Packet();  
                                // The type 28 rejoin carries room, table and seat ids, the session
                                // id, a one-byte-length title and the prefixed name. It is sent
                                // with cvt true, so sendSeq does not advance.
                                pkt.type = 28;

                                byte[] b01_ = ByteCodec.encodeInt(this.context.roomId);
                                byte[] b02_ = ByteCodec.encodeInt(this.context.tableId);
                                byte[] b03_ = ByteCodec.encodeInt(this.context.seatId);
                                byte[] b04_ = ByteCodec.encodeShort(this.sessionId);
                                
                                byte[] sessName_ = TT365.currentTitle.getBytes();
                                byte[] myName_ = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                                System.out.println("Reconn, TT365.sessID="+TT365.currentTitle);
                                
                                //构造数据包
                                byte[] b0_ = new byte[b01_.length + b02_.length + b03_.length + b04_.length + 1 + sessName_.length + myName_.length];
                                int indx_ = 0;
                                System.arraycopy(b01_, 0, b0_, indx_, b01_.length);
                                indx_ += b01_.length;
                                System.arraycopy(b02_, 0, b0_, indx_, b02_.length);
                                indx_ += b02_.length;
                                System.arraycopy(b03_, 0, b0_, indx_, b03_.length);
                                indx_ += b03_.length;
                                System.arraycopy(b04_, 0, b0_, indx_, b04_.length);
                                indx_ += b04_.length;
                                b0_[indx_] = (byte)sessName_.length;
                                indx_ += 1; 
                                System.arraycopy(sessName_, 0, b0_, indx_, sessName_.length);
                                indx_ += sessName_.length;
                                System.arraycopy(myName_, 0, b0_, indx_, myName_.length);
                                
                                pkt.payload = b0_;
                                this.sendPacket(pkt, true);
                            }
                        }
                        catch (Throwable ex)
                        {
                            // Any failure during socket setup, the HTTP exchange or the first
                            // packet lands here.
                            ex.printStackTrace();
                            
                            //首次登录失败，不再自动连接
                            if (!this.firstLogin)
                            {
                                // On a first login the thread shows a dialog and ends. Otherwise
                                // step 6 sends the loop back to step 0 for another try after the
                                // 2-second spacing.
                                TT365.clickState = 0;

                                //关闭通知
                                TT365.closeNotification(context.serverAddress);

                                TT365.mainView.showDialog("无法连接服务器！", 0, null);

                                //关闭
                                this.close();
                                this.stopped = true;
                                return;
                            }
                            else
                                this.contextStep = 6;
                        }
                        
                        // The step moves on to 1 unless the catch chose 6.
                        if (this.contextStep != 6) this.contextStep = 1;
                    }
                    
                    if (this.contextStep == 1)
                    {
                        //启动数据包读取线程
                        try
                        {
                            // The reader gets the context, this thread and the input stream opened
                            // by the connect step.
                            this.plistener = new PacketReader(context, this, this.pins);
                            this.plistener.start();
                        }
                        catch (Throwable ex)
                        {
                            ex.printStackTrace();
                            // If the reader fails to start, connectFailed is set, so the next
                            // step-0 pass gives up.
                            this.connectCount = 5;
                            this.connectFailed = true;
                            this.contextStep = 6;
                        }
                        if (this.contextStep != 6) this.contextStep = 2;
                        
                        System.out.println("plistener="+plistener+", contextStep="+this.contextStep);
                    }
                }
                
                
                //最后周期性地读取队列，检查是否有数据包需要发送
                if (this.contextStep == 2)
                {
                    //循环发送待发送队列中的数据包
                    try
                    {
                        Packet pkt;
                        
                        // The queue is drained one packet at a time, each taken under its own
                        // short lock, so enqueue() is never blocked for the whole send.
                        while (true)
                        {
                            //从列表中获取第一个数据包
                            pkt = null;

                            synchronized (this.sendQueue)
                            {
                                //如果队列不为空
                                if (!this.sendQueue.isEmpty())
                                {
                                    //从列表中获取第一个数据包
                                    pkt = (Packet)this.sendQueue.firstElement();
                                    // Removing index 0 keeps the order first-in, first-out.
                                    this.sendQueue.removeElementAt(0);
                                }
                            }
                            
                            //如果数据包为null，说明队列已经空了
                            if (pkt == null) break;
                            
                            //心跳包和确认包不需要保存
                            if ((pkt.type != 127) && (pkt.type != 52))
                            {
                                //记录这个包将要使用的序号
                                pkt.retryCount = (this.sendSeq < 32767) ? (int) this.sendSeq+1 : 1;

                                //用list保存已发送的Packet，以便重连之后的再次发送
                                try
                                {
                                    // retryCount was set to the next sequence number, the one sendPacket
                                    // is about to assign, and the packet is listed before it is sent.
                                    synchronized (this.pkts0)
                                    {
                                        //添加到发送完的列表尾
                                        if (pkt != null)
                                        {
                                            // For example, with sendSeq at 32767 the recorded
                                            // number is 1, the same value sendPacket writes after
                                            // wrapping.
                                            this.pkts0.addElement(pkt);
                                        }
                                    }
                                }catch (Throwable ex) {ex.printStackTrace();}
                            }

                            //发送这个数据包
                            this.sendPacket(pkt, false);
                            // The size check follows each send and counts the packet just listed.
                            synchronized (this.pkts0)
                            {
                                //未确认的包过多时，只提醒一次
                                if (!this.ackWarned && (this.pkts0.size() > 20))
                                {
                                    this.ackWarned = true;

                                    Packet pktA = new Packet();
                                    pktA.type = 51;

                                    //发出流控制包，告诉服务器尽快确认
                                    this.sendPacket(pktA, false);
                                }
                            }
                        }
                        
                    	//结束发送
                        if (this.stopped) break;
                    }
                    catch (Throwable ex)
                    {
                        // A failed write counts as a lost connection; step 6 becomes 0 after this
                        // pass.
                        this.contextStep = 6;
                    }
                    
                    //再次等待，直到被通知为止
                    try
                    {
                        // The wait is on this object, matching the notify in enqueue(), and ends
                        // early when a packet is queued.
                        synchronized (this)
                        {
                            //发送完成之后再进行wait，这样，就能不让别的线程停留在同步块中太久
                            this.wait(6000); // also wakes to look at the idle time
                        }
                    }catch (Throwable ee){}
                    if (context.idle()) // nothing sent for the time set in 请设置: disconnect
                    {
                        // Setting both flags and calling close() returns the state to step 0. The
                        // next pass then takes the give-up branch because connectFailed is set,
                        // and the idle flag picks the inactivity dialog.
                        this.idleTimeout = this.connectFailed = true;
                        this.close();
                    }
                }
	        }
	        catch (Throwable ex)
	        {
	            ex.printStackTrace();
	            // continue starts the next pass at once and skips the step 6 reset below.
	            continue;
	        }

            //连接已断开，回到需要重新连接的状态
            if (this.contextStep == 6)
            {
            	Log.i("KKK", "PS, 1, to set contextStep=0");
                // Step 6 becomes 0 so the next pass reconnects; step 13 never reaches here because
                // that branch returns.
                this.contextStep = 0;
            }
	    }
		
	    // Reached only through a break: the app was closed, or stopped was set during the delay or
	    // a drain.
	    System.out.println("=====================PS, the end============");
	    //关闭连接
        this.close();
        
        //关闭通知
        TT365.closeNotification(context.serverAddress);
	}
}
