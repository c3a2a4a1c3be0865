/*
 * Keeps one client connection alive as a thread. Its step field drives the loop: 0 connects and
 * logs in or resumes, 1 starts a ReceiveThread on the input, and 2 drains the send queue that
 * enqueue fills from other threads and then waits. Step 6 marks a failure and becomes 0, and step
 * 13 gives up for good. Attempts are spaced at least two seconds apart, and reconnecting stops
 * after a disconnect or when recorded attempts come too close together. Written packets other than
 * types 127 and 52 are kept in pendingQueue.
 */
package com.tt365.board2;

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

public final class ServerConnection extends Thread
{
	/**
	 * Provides the lock, shutdown flags, server address and user credentials that the loop reads.
	 */
	public Connection manager = null;
	public ReceiveThread reader = null;
	public Socket socket = null;
	public OutputStream output = null;
	public InputStream input = null;
	/**
	 * Ends the run loop when set; checked on each pass, after the two-second spacing and after
	 * each drain.
	 */
	public boolean stopped = false;
	/**
	 * Holds packets waiting to be written; enqueue adds and step 2 removes, both while holding its
	 * monitor.
	 */
	public Vector sendQueue = new Vector();
	/**
	 * Keeps written packets under the sequence number they went out with; once it holds more than
	 * 20, one type-51 packet is sent.
	 */
	public Vector pendingQueue = new Vector();
	public int step = 0;
	/**
	 * When set, a reconnect sends a type-28 resume in place of the type-2 login, and a failed
	 * connect retries instead of ending the thread.
	 */
	public boolean resuming = false;
	public int retryCount = 0;
	public boolean connected = false;
	public short sessionId = 0;
	/**
	 * Last sequence number written; it runs from 1 to 32767 and then wraps back to 1.
	 */
	public short sendSeq = 0;
	public short lastSeq = 0;
	/**
	 * Set when the type-51 packet goes out, which stops further ones.
	 */
	public boolean flowWarned = false;
	/**
	 * Makes the next reconnect pass give up; the idle timeout sets it together with idleTimedOut.
	 */
	public boolean disconnected = false;
	public boolean idleTimedOut = false;
	public boolean closing = false;
	/**
	 * Ring of the 25 most recent connect times: timeIndex is the next slot to write and
	 * connectCount the number of attempts so far.
	 */
	public long[] connectTimes = new long[25];
	public int timeIndex = 0;
	public int connectCount = 0;
	public long lastConnectTime = 0;
	
	public ServerConnection(Connection connection)
	{
		this.manager = connection;
	}

	/**
	 * A 127 or 51 frame is the lone type byte, and a 52 frame is the type plus the first two
	 * payload bytes. Any other type with a payload gets a 5-byte header (type, two-byte length,
	 * two-byte sequence) followed by the payload. A packet with no payload writes nothing.
	 */
	private void writePacket(Packet packet, boolean resend)
			throws IOException {
		if ((packet != null)) {
			if ((packet.type == (byte) 127) || (packet.type == (byte) 51)) {
				byte[] packetData = new byte[] {
						packet.type
				};
				// Writes and flushes under the stream's monitor so the frame goes out whole with
				// respect to other writers holding that monitor.
				synchronized (this.output) {
					this.output.write(packetData, 0, packetData.length);
					this.output.flush();
				}
			} else if (packet.type == (byte) 52) {
				byte[] packetData = new byte[] {
						packet.type,
						packet.payload[0],
						packet.payload[1]
				};
				synchronized (this.output) {
					this.output.write(packetData, 0, packetData.length);
					this.output.flush();
				}
			} else if (packet.payload != null) {
				int bodyLength = packet.payload.length;
				byte[] packetData = new byte[5 + bodyLength];
				packetData[0] = packet.type;
				// The length is stored high byte first; a 300-byte payload gives 0x01 then 0x2C.
				packetData[1] = (byte) (bodyLength >> 8);
				packetData[2] = (byte) bodyLength;
				// On a resend the sequence comes from packet.retryCount, and sendSeq is left
				// alone.
				if (resend) {
					packetData[3] = (byte) (packet.retryCount >> 8);
					packetData[4] = (byte) (packet.retryCount >> 0);
				} else {
					// After 32767 the next packet carries 1, so sequence 0 never appears once
					// sending has started.
					if (this.sendSeq < 32767) {
						sendSeq++;
					} else {
						sendSeq = 1;
					}
					packetData[3] = (byte) (this.sendSeq >> 8);
					packetData[4] = (byte) (this.sendSeq >> 0);
					manager.startTime = System.currentTimeMillis(); // the user's last activity in the room
				}

				System.arraycopy(packet.payload, 0, packetData, 5,
						packet.payload.length);
				synchronized (this.output) {
					this.output.write(packetData, 0, packetData.length);
					this.output.flush();
				}
			}
		}
	}

	/**
	 * Tells the reader to stop, then closes input, output and socket in that order, ignoring each
	 * close failure and clearing each field. Step is reset to 0, so the run loop reconnects on its
	 * next pass unless stopped.
	 */
	public final void closeConnection() {
		try {
			if (this.reader != null)
				this.reader.stopped = true;
		} catch (Throwable ignored) {
		}
		if (this.input != null) {
			try {
				this.input.close();
			} catch (Throwable ignored) {
			}
			this.input = null;
		}
		if (this.output != null) {
			try {
				this.output.close();
			} catch (Throwable ignored) {
			}
			this.output = null;
		}
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Throwable ignored) {
			}
			this.socket = null;
		}
		this.step = 0;
	}

	/**
	 * Queues a packet and wakes the run thread from its 6-second wait in step 2 so the packet is
	 * sent without waiting out the timeout.
	 */
	public final void enqueue(Packet packet) {
		synchronized (this.sendQueue) {
			this.sendQueue.addElement(packet);
		}
		try {
			synchronized (this) {
				this.notify();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void run() {
		while (!this.stopped) {
			try {
				// Step is read under the global state lock to decide whether this pass starts with
				// a reconnect.
				boolean needReconnect = false;
				synchronized (TT365.stateLock) {
					if (this.step == 0)
						needReconnect = true;
				}
				if (needReconnect) {
					// A negative gap counts as 0, so the sleep never exceeds 2000 ms; for example,
					// 500 ms elapsed gives a 1500 ms sleep.
					long startTime = System.currentTimeMillis() - this.lastConnectTime;
					if (startTime < 0L)
						startTime = 0L;
					// 两次连接之间至少间隔2秒
					if (startTime < 2000L) {
						try
						{
							Thread.sleep(2000L - startTime);
						}
						catch(Throwable th)
						{
							th.printStackTrace();
						}
					}
					if(this.stopped)
						break;
				}
				// Set on every pass, whatever the step, so the spacing is measured from the
				// previous pass.
				this.lastConnectTime = System.currentTimeMillis();

				// Connecting and starting the reader happen under the manager's lock; the send
				// loop of step 2 runs outside it.
				synchronized(this.manager.lock)
				{
					if(this.step == 0)
					{
						// A shutdown requested by the manager ends the thread here and marks the
						// manager as over.
						if(this.manager.shuttingDown)
						{
							this.manager.over = true;
							this.stopped = true;
							closeConnection();
							break;
						}
						try
						{
							closeConnection();//关闭网络连接
							this.retryCount++;
							// 最近25次连接的间隔不足55秒时放弃重连
							int timeCount = 0;
							// Once 25 attempts are recorded, compares the newest slot
							// (timeIndex-1) with slot timeIndex-24 and gives up if they are under
							// 55 s apart. For example, timeIndex 3 compares slots 2 and 4.
							if(this.connectCount >= this.connectTimes.length)
							{
								long lastTime = this.connectTimes[(-1 + this.timeIndex + this.connectTimes.length)
								% this.connectTimes.length];
								timeCount = lastTime - this.connectTimes[(-24 + this.timeIndex + this.connectTimes.length)
								% this.connectTimes.length] < 55000L ? 1 : 0;
							}
							// Giving up sets step 13, releases the manager and posts a relogin
							// request unless a shutdown is under way. A dialog appears only when
							// the cause was idle time or a lost connection.
							if(timeCount != 0 || this.disconnected)
							{
								this.step = 13;
								closeConnection();
								this.resuming = false;
								this.stopped = true;
								if(!this.manager.shuttingDown)
								{
									TT365.clickState = 0;
									TT365.releaseConnection(this.manager);
									TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + this.manager.loginName);
									if(this.idleTimedOut)
										TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 +
										"分钟，自动断开连接，以免浪费流量。", 0, null);
									else if(this.disconnected)
										TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。" +
										"请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
					            }
								TT365.queueMessage(this.manager.loginName);
								return;
							}
							// Records this attempt in the ring and advances timeIndex modulo 25.
							this.connectTimes[this.timeIndex] = System.currentTimeMillis();
							this.timeIndex = (1+this.timeIndex) % this.connectTimes.length;
							// At Integer.MAX_VALUE the count drops back to 25, which still passes
							// the full-ring test above.
							if(this.connectCount < Integer.MAX_VALUE)
							{
								this.connectCount++;
							}
							else
							{
								this.connectCount = this.connectTimes.length;
							}
							boolean nets = false;
				            // With the wifi check on, being off wifi leads to one reconnectWifi
				            // call and a recheck; if still off wifi, a mobile-data tip shows at
				            // most once every 10 s.
				            if(TT365.wifiCheckEnabled)
				            {
				                nets = TT365.checkNetworkState();
				                TT365.onWifi = nets;//是否在wifi上网
				                if(!nets)//2G上网
				                {
				                	TT365.reconnectWifi(false);
				                	nets = TT365.checkNetworkState();
				                	TT365.onWifi = nets;
				                	if(!nets)//在2G上上网
				                	{
				                		long currentTimeMillis = System.currentTimeMillis();
				                		if(currentTimeMillis - TT365.startTime > 10000L)
				                		{
				                			TT365.startTime = currentTimeMillis;
				                			TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
				                		}
				                	}
				                }
				            }
				            
				            //当前处于wifi联网状态
				            if((nets) && (TT365.wifiNoticePending))
				            {
				            	 TT365.startTime = System.currentTimeMillis();
								 TT365.wifiNoticePending = false;
								 TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
				            }
				            	
				            // Nagle is disabled so small frames go out at once; the connect
				            // timeout is 20 s and the read timeout 90 s.
				            this.socket = new Socket();
			            	this.socket.setTcpNoDelay(true);
			            	this.socket.connect(new InetSocketAddress(
			            	this.manager.serverInfo.host, this.manager.serverInfo.port), 20000);
			                this.socket.setSoTimeout(90000);
			                this.output = this.socket.getOutputStream();
			                // Sends a bare GET request line with an empty header block, then skips
			                // one line of the reply before binary frames begin.
			                byte[] requestBytes = ("GET " + this.manager.serverInfo.path + " HTTP/1.1\r\n\r\n")
							.getBytes();
			                this.output.write(requestBytes, 0, requestBytes.length);
			                this.output.flush();
			                this.input = this.socket.getInputStream();
			                StreamUtils.skipLine(this.input);
			                this.connected = true;
			                
							if (!this.resuming) 
							{
								// An empty or missing name becomes one based on the clock; a time
								// ending in 12345 gives sol_12345.
								if ((TT365.currentName == null) || (TT365.currentName.equals(""))){
									TT365.currentName = ("sol_" + System
											.currentTimeMillis() % 100000L);
								}
									
								byte[] currentNameBytes = HexCodec.encodeShuffled(ByteCodec
										.encodeUtf8Prefixed(TT365.currentName)).getBytes();
								byte[] currentDesBytes = HexCodec.encodeShuffled(ByteCodec
										.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
								byte[] tokenBytes = TT365.myToken.getBytes();
								byte[] atPrefixBytes = TT365.atPrefix.getBytes();
								byte[] clientInfoBytes = ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
								byte[] clientDetailBytes = ByteCodec.encodeUtf8Prefixed(TT365.clientDetail);
								// Missing coordinates are sent as the text -1.0.
								if (TT365.latString == null){
									TT365.latString = "-1.0";
								}
									
								if (TT365.lngText == null){
									TT365.lngText = "-1.0";
								}
								byte[] latStringBytes = TT365.latString.getBytes();
								byte[] lngTextBytes = TT365.lngText.getBytes();
								byte[] languageNameBytes = ByteCodec
										.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
								byte[] messageBytes = TT365.pendingMessage.getBytes();
								byte[] titleBytes = TT365.currentTitle.getBytes();
								// The name and description each get a 2-byte length. Token,
								// prefix, both coordinates, message and title each get a 1-byte
								// length, and the flag byte takes one more. The clientInfo,
								// clientDetail and language fields are copied as they are, with no
								// added length.
								byte[] targetPacketData = new byte[2
										+ currentNameBytes.length + 2
										+ currentDesBytes.length + 1
										+ tokenBytes.length + 1
										+ atPrefixBytes.length + clientInfoBytes.length
										+ clientDetailBytes.length + 1 + latStringBytes.length + 1
										+ lngTextBytes.length + languageNameBytes.length + 1 + messageBytes.length
										+ 1 + 1 + titleBytes.length];
								
								byte[] nameLengthBytes = ByteCodec
										.encodeShort((short) currentNameBytes.length);
								System.arraycopy(nameLengthBytes,
										0, targetPacketData, 0, nameLengthBytes.length);
								
								System.arraycopy(currentNameBytes, 0,
										targetPacketData, 2,
										currentNameBytes.length);
								
								int length = currentNameBytes.length + 2;
								
								byte[] desLengthBytes = ByteCodec
										.encodeShort((short) currentDesBytes.length);
								System.arraycopy(desLengthBytes,
										0, targetPacketData, length, desLengthBytes.length);
								
								System.arraycopy(currentDesBytes, 0,
										targetPacketData, length + 2,
										currentDesBytes.length);
								
								length = length + 2 + currentDesBytes.length;

								// Single-byte length fields carry only the low 8 bits of each
								// count.
								targetPacketData[length] = (byte) tokenBytes.length;
								
								System.arraycopy(tokenBytes, 0,
										targetPacketData, length + 1,
										tokenBytes.length);
								
								length = length + 1 + tokenBytes.length;

								targetPacketData[length] = (byte) atPrefixBytes.length;
								
								System.arraycopy(atPrefixBytes, 0,
										targetPacketData, length + 1,
										atPrefixBytes.length);
								
								length = length + 1 + atPrefixBytes.length;
								
								System.arraycopy(clientInfoBytes, 0,
										targetPacketData, length,
										clientInfoBytes.length);
								
								length = length + clientInfoBytes.length;
								
								System.arraycopy(clientDetailBytes, 0,
										targetPacketData, length,
										clientDetailBytes.length);
								
								length = length + clientDetailBytes.length;

								targetPacketData[length] = (byte) latStringBytes.length;
								
								System.arraycopy(latStringBytes, 0,
										targetPacketData, length + 1,
										latStringBytes.length);
								
								length = length + 1 + latStringBytes.length;

								targetPacketData[length] = (byte) lngTextBytes.length;
								
								System.arraycopy(lngTextBytes, 0,
										targetPacketData, length + 1,
										lngTextBytes.length);
								
								length = length + 1 + lngTextBytes.length;
								
								System.arraycopy(languageNameBytes, 0,
										targetPacketData, length,
										languageNameBytes.length);
								
								length = length + languageNameBytes.length;

								targetPacketData[length] = (byte) messageBytes.length;
								
								System.arraycopy(messageBytes, 0,
										targetPacketData, length + 1,
										messageBytes.length);
								
								length = length + 1 + messageBytes.length;

								targetPacketData[length] = TT365.clientFlag;
								
								length = length + 1;

								targetPacketData[length] = (byte) titleBytes.length;
								
								System.arraycopy(titleBytes, 0,
										targetPacketData, length + 1,
										titleBytes.length);
								
								Packet packet = new Packet();
								packet.type = 2;
								packet.payload = targetPacketData;
								// The login frame is written straight to the socket with a new
								// sequence number, ahead of anything already in sendQueue.
								writePacket(packet, false);
							}
							else
							{
								Packet packet = new Packet();
								packet.type = 28;
								byte[] userKeyBytes = ByteCodec
										.encodeUtf8Prefixed(this.manager.userKey);
								byte[] userTagBytes = ByteCodec
										.encodeUtf8Prefixed(this.manager.userTag);
								byte[] userSignBytes = ByteCodec
										.encodeUtf8Prefixed(this.manager.userSign);
								byte[] sessionIdBytes = ByteCodec
										.encodeShort(this.sessionId);
								byte[] titleBytes = TT365.currentTitle.getBytes();
								byte[] currentNameBytes = ByteCodec
										.encodeUtf8Prefixed(TT365.currentName);
								// The payload is the three encoded user fields, the two-byte
								// sessionId, a one-byte title length and the title, then the
								// encoded name.
								byte[] payload = new byte[userKeyBytes.length
										+ userTagBytes.length
										+ userSignBytes.length
										+ sessionIdBytes.length + 1
										+ titleBytes.length + currentNameBytes.length];
								
								System.arraycopy(userKeyBytes, 0, payload,
										0, userKeyBytes.length);
								
								int length = 0 + userKeyBytes.length;
								
								System.arraycopy(userTagBytes, 0, payload,
										length, userTagBytes.length);
								
								length = length + userTagBytes.length;
								
								System.arraycopy(userSignBytes, 0, payload,
										length, userSignBytes.length);
								
								length = length + userSignBytes.length;
								
								System.arraycopy(sessionIdBytes, 0,
										payload, length,
										sessionIdBytes.length);
								
								length = length + sessionIdBytes.length;

								payload[length] = (byte) titleBytes.length;
								
								System.arraycopy(titleBytes, 0, payload,
										length + 1, titleBytes.length);
								
								System.arraycopy(currentNameBytes, 0,
										payload, length + 1
												+ titleBytes.length,
										currentNameBytes.length);
								
								packet.payload = payload;
								writePacket(packet, true);
							}
						}
						catch(Throwable connectError)
						{
							connectError.printStackTrace();
							// A failed first login ends the thread with an error dialog; a failed
							// resume sets step 6 so a later pass tries again.
							if(!this.resuming)
							{
								TT365.clickState = 0;
								TT365.queueMessage(this.manager.loginName);
								TT365.mainView.showDialog("无法连接服务器！", 0, null);
								closeConnection();
								this.stopped = true;
								return;
						    }
							this.step = 6;//这个步骤会立马重连服务器  这种步骤属于意外情况 否则会步骤为13 程序结束
						}
						// Step becomes 1 only after success; step 6 skips the reader start and
						// falls through to the reset at the end of the pass.
						if(this.step != 6)
							this.step = 1;
					}
					if(this.step == 1)
					{
						try {
					         this.reader = new ReceiveThread(this.manager,
					         this, this.input);
					         this.reader.start();//开启数据接收线程
					        }
					        catch (Throwable t)
					        {
					          t.printStackTrace();
					          // When the reader cannot start, the connection is marked
					          // disconnected, so the next reconnect pass gives up.
					          this.retryCount = 5;
					          this.disconnected = true;
					          this.step = 6;
					        }
						if(this.step != 6)
							this.step = 2;
						System.out.println("plistener=" + this.reader + ", contextStep=" + this.step);
					}
				}
				
				if (this.step == 2)
			    {
					boolean stopNow;
					try
					{
						// Takes one packet at a time while holding the queue lock but writes it
						// outside that lock, so enqueue is not held up by socket writes.
						while (true)
					    { Packet packet = null;
					      synchronized (this.sendQueue)
					      {
					        if (!this.sendQueue.isEmpty())
					        {
					          packet = (Packet)this.sendQueue.firstElement();
					          this.sendQueue.removeElementAt(0);
					        }
					      }
					      if (packet == null) {
					        break;
					      }
					      // Tracked packets enter pendingQueue before the write, with retryCount
					      // set to the sequence number writePacket is about to assign.
					      if ((packet.type != Byte.MAX_VALUE) && (packet.type != 52))
					      {
					        packet.retryCount = (1 + this.sendSeq);
					        if (packet != null) {
					          try
					          {
					            synchronized (this.pendingQueue)
					            {
					              this.pendingQueue.addElement(packet);
					            }
					          }
					          catch (Throwable queueError)
					          {
					            queueError.printStackTrace();
					          }
					        }
					      }
					      writePacket(packet, false);
					      synchronized (this.pendingQueue)
					      {
					        // More than 20 pending packets trigger a single type-51 frame, written
					        // as the lone type byte.
					        if ((!this.flowWarned) && (this.pendingQueue.size() > 20))
					        {
					          this.flowWarned = true;
					          Packet flowPacket = new Packet();
					          flowPacket.type = 51;
					          writePacket(flowPacket, false);
					        }
					      }
					    }
						stopNow = this.stopped;
					}
					catch (Throwable sendError)
					{
						// Any write failure goes through step 6 to a reconnect; stopNow is false
						// so the loop carries on.
						this.step = 6;
						stopNow = false;
					}
					if (stopNow)
						break;
					// 等待新的数据包入队
					try
					{
						synchronized(this)
						{
							wait(6000); // also wakes to look at the idle time
						}
					}
					catch(Throwable ignored)
					{
					}
					if(this.manager.idle()) // nothing sent for the time set in 请设置: disconnect
					{
						// closeConnection also sets step to 0, so with disconnected set the next
						// pass takes the give-up branch.
						this.idleTimedOut = this.disconnected = true;
						closeConnection();
					}
				}
				// Step 6 becomes 0 here, so a failure is retried on the next pass after the
				// two-second spacing.
				if (this.step == 6)
				{
					this.step = 0;
				}
			}
			catch (Throwable loopError)
			{
				// Errors not caught above are printed, and the loop carries on with the current
				// step.
				loopError.printStackTrace();
			}
		}
		System.out.println("=====================PS, the end============");
		// Reached after stop, shutdown or a break: streams are closed again and the login name is
		// queued, as on the give-up path.
		closeConnection();
		TT365.queueMessage(this.manager.loginName);
	}
}
