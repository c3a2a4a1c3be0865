/*
 * Runs one session's server link as a loop driven by contextStep. At step 0 it waits until 2 s
 * have passed since the last attempt and opens a socket. It sends a GET line and reads past the
 * reply, then sends a full login frame if not yet logged in, or a reconnect frame otherwise. Step
 * 1 starts a MessageReceiver on the input stream. Step 2 drains outQueue, filled by enqueue from
 * other threads, into framed writes. Failures set step 6, which becomes 0 for another attempt.
 * Rapid repeated reconnects, disconnected or idleness end the thread and close the session.
 */
package com.tt365.board;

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
 * 服务器连接线程：负责连接、登录或重连，并发送队列中的报文
 */
public final class ConnectionThread extends Thread {
	public ChatSession owner;
	public MessageReceiver listener;
	public Socket socket;
	public OutputStream outputStream;
	public InputStream inputStream;
	public boolean stopped;
	/**
	 * Packets waiting to be written; guarded by its own monitor because enqueue runs on other
	 * threads.
	 */
	public Vector outQueue;
	/**
	 * Written packets tagged with their expected serial; its size drives the single 0x33 warning
	 * in run.
	 */
	public Vector sentQueue;
	/**
	 * Only this thread moves between steps, except that close resets to 0.
	 */
	public int contextStep;//0 未连接；1 启动接收线程；2 连接服务器成功；6 重新连接；13 停止重连
	public boolean hasLogined;
	public int attempts;
	public boolean isConnected;
	public short sessionKey;
	public short sendSeq;
	public short zoneNo;
	public boolean connWarned;
	/**
	 * When true at the next step-0 pass, the thread gives up instead of reconnecting.
	 */
	public boolean disconnected;
	/**
	 * Chooses the inactivity message over the network-lost message when giving up.
	 */
	public boolean isIdle;
	public boolean contextSaved;
	/**
	 * Ring of the last 25 connect-attempt times; connTimeIdx is the next slot and connCount shows
	 * when the ring is full.
	 */
	public long[] connTime;
	public int connTimeIdx;
	public int connCount;
	public long lastConnTime;
	
	public ConnectionThread(ChatSession session) {
		owner = null;
		listener = null;
		socket = null;
		outputStream = null;
		inputStream = null;
		stopped = false;
		outQueue = new Vector();
		sentQueue = new Vector();
		contextStep = 0;
		hasLogined = false;
		attempts = 0;
		isConnected = false;
		sessionKey = 0;
		sendSeq = 0;
		zoneNo = 0;
		connWarned = false;
		disconnected = false;
		isIdle = false;
		contextSaved = false;
		connTime = new long[25];
		connTimeIdx = 0;
		connCount = 0;
		lastConnTime = 0L;
		owner = session;
	}

	/**
	 * Writes one packet under the outputStream lock. Types 0x7f and 0x33 go out as the bare type
	 * byte, and 0x34 as the type plus the first two payload bytes. Any other type is framed as
	 * type, big-endian 16-bit payload length, 16-bit serial and payload; a null payload writes
	 * nothing. Example: a 300-byte payload gives length bytes 1 and 44.
	 */
	private void sendPacket(Packet pkt, boolean flag) throws IOException {
		if (pkt == null)
			return;
		
		if(pkt.type==(byte)0x7f || pkt.type ==(byte)0x33){
			byte[] b=new byte[1];
			b[0]=pkt.type;
			synchronized (outputStream) {
			outputStream.write(b, 0, b.length);
			outputStream.flush();;
			}
		}
		else
		if (pkt.type==(byte)0x34)
		{
			byte[] b=new byte[3];
			b[0]=pkt.type;
			b[1]=pkt.payload[0];
			b[2]=pkt.payload[1];
			synchronized (outputStream) {
			outputStream.write(b, 0, b.length);;
			outputStream.flush();
			}
		}
		else
		{
			if (pkt.payload != null) {
				int i = pkt.payload.length;
				byte[] buf = new byte[5 + i];
				buf[0] = pkt.type;//消息类型
				buf[1] = (byte) (i >> 8);//消息长度
				buf[2] = (byte) i;
				// With flag set, the caller's retryCount is the serial and sendSeq is left unchanged.
				if (flag) { //指定
					buf[3] = (byte) (pkt.retryCount >> 8);
					buf[4] = (byte) (pkt.retryCount >> 0);
				} else { //系统默认
					// sendSeq cycles 1..32767, so the written serial never has its sign bit set.
					if (sendSeq < 32767)
						sendSeq++;
					else
						sendSeq = 1;
					buf[3] = (byte) (sendSeq >> 8);
					buf[4] = (byte) (sendSeq >> 0);
					owner.startTime = System.currentTimeMillis(); // the user's last activity in the room
				}

				System.arraycopy(pkt.payload, 0, buf, 5, pkt.payload.length);
				synchronized (outputStream) {
				outputStream.write(buf, 0, buf.length);;
				outputStream.flush();
				}

			}
		}
	}

	/**
	 * Flags the receiver closed, then closes input, output and socket, ignoring errors, and nulls
	 * each one. Returning to step 0 makes the next run pass reconnect unless stopped is set.
	 */
	public final void close() {
		try {
			if (this.listener != null) {
				this.listener.closed = true;
			}
		} catch (Throwable exception) {
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Throwable throwable) {
			}
			inputStream = null;
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Throwable throwable1) {
			}
			outputStream = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable throwable2) {
			}
			socket = null;
		}
		contextStep = 0;
	}

	/**
	 * Adds under the queue lock, then notifies this thread so that run's 6 s wait ends at once.
	 */
	public final void enqueue(Packet pkt) {
		synchronized (outQueue) {
			outQueue.addElement(pkt);
		}
		try {
			synchronized(this){
			this.notify();		
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void run() {
		while (stopped == false) {
			try {
				boolean idle = false;
				// connectionLock is held only to read the step and decide whether to throttle.
				synchronized (TT365.connectionLock) {
					if (contextStep == 0) {
						idle = true;
					}
				}
				if (idle) {
					//两次连接之间至少间隔2秒
					long elapsed = System.currentTimeMillis() - lastConnTime;
					// If the clock went backwards the gap would be negative; clamping to 0 makes
					// it wait the full 2 s.
					if (elapsed < 0L) {
						elapsed = 0L;
					}
					if (elapsed < 2000L) {
						try {
							Thread.sleep(2000L - elapsed);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					if (stopped) {
						break;
					}
				}
				lastConnTime = System.currentTimeMillis();
				// Connecting and starting the receiver are serialized with other code locking
				// owner.lock.
				synchronized (owner.lock) {
					if (contextStep == 0) {
						// A finished game stops reconnecting and flags that a fresh login is
						// needed.
						if (owner.gameOvered) {
							owner.needLogin = true;
							stopped = true;
							close();
							break;
						}
						Log.i("KKK","contextStep="+contextStep);
						try {
							close();
							attempts++;
							boolean flag1 = false;
							if (connCount >= connTime.length) { //最近25次连接都在55秒之内则不再重连
								// Newest slot is connTimeIdx-1 and oldest is connTimeIdx-25, both
								// wrapped; e.g. connTimeIdx 3 gives slots 2 and 3, since
								// (3-1-24+25)%25 is 3. If 25 attempts spanned under 55 s, it gives
								// up.
								long l3 = connTime[(connTimeIdx - 1 + connTime.length)
										% connTime.length];
								long l = connTime[(connTimeIdx - 1 - (connTime.length - 1) + connTime.length)
										% connTime.length];
								if (l3 - l < 55000L) {
									flag1 = true;
								}
							}
							// Giving up sets step 13, forgets the login and stops the thread; the
							// user is told why only while the game is still running.
							if (flag1 || disconnected == true) {
								contextStep = 13;
								close();
								hasLogined = false;
								stopped = true;
								if (!owner.gameOvered) {
									TT365.clickState = 0;
									
									TT365 app=TT365.instance;
									TT365.removeSession(owner);
									TT365.mainView.postEvent("TT_AskDia2",
											"RLogin:" + owner.sessionName);
									if (isIdle) {
										TT365.mainView.showDialog("您不活动的时间已达到"+TT365.activeTimeLimit / 60000+"分钟，自动断开连接，以免浪费流量。", 0,
												null);
									} else if (disconnected) {
										TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0,
												null);
									}
								}
								TT365.closeSession(owner.sessionName);
								return;
							}
							long time = System.currentTimeMillis();
							// The attempt is recorded before connecting, so failed connects also
							// count toward the 25-in-55 s limit.
							connTime[connTimeIdx] = time;
							connTimeIdx = (connTimeIdx + 1) % connTime.length;
							// At int max the count drops to 25, still at least the ring size, so
							// the rapid-reconnect check stays active.
							if (connCount < 2147483647)
								connCount++;
							else
								connCount = connTime.length;
							//判断网络状态
							boolean flag = false;
							// With checking on, one failed check triggers reconnectWifi and a
							// recheck; a second failure shows the mobile-data toast at most once
							// per 10 s.
							if (TT365.networkCheckEnabled) {
								flag = TT365.checkNetworkState();
								TT365.wifiConnected = flag;
								if (!flag) {
									TT365.reconnectWifi(false);
									flag = TT365.checkNetworkState();
									TT365.wifiConnected = flag;
									if (!flag) {
										time = System.currentTimeMillis();
										if (time - TT365.startTime > 10000L) {
											TT365.startTime = time;
											TT365.mainView.showToast("当前为2G联网，可能产生流量费！");
										}
									}

								}
							}
							// The wifi notice shows once, only when pending and the check passed.
							if (flag && TT365.wifiNoticePending) {
								TT365.startTime = System.currentTimeMillis();
								TT365.wifiNoticePending = false;
								TT365.mainView.showToast("当前为wifi联网，不产生流量费！");
							}
							socket = new Socket();
							socket.setTcpNoDelay(true);
							// Connect gives up after 20 s; afterwards a blocked read throws
							// SocketTimeoutException after 90 s.
							int timeout = 20000;
							socket.connect(new InetSocketAddress(owner.serverInfo.host, owner.serverInfo.port),
									timeout);
							//读取输入流超时为90秒
							socket.setSoTimeout(90000);
							outputStream = socket.getOutputStream();
							// The stream opens with a GET line for the server path; skipLine is
							// called on the reply before binary frames begin.
							String s = "GET " + owner.serverInfo.path+" HTTP/1.1\r\n\r\n";
							byte[] request = s.getBytes();
							outputStream.write(request, 0, request.length);
							outputStream.flush();
							inputStream = socket.getInputStream();
							
							StreamUtils.skipLine(inputStream);
							isConnected = true;
							
							
							Log.i("KKK","=======hasLogined="+hasLogined);
							
							if (!hasLogined) {
								// An empty or null name becomes sol_ plus the current milliseconds
								// mod 100000, e.g. ...94271 ms gives sol_94271.
								if (TT365.currentName == null || TT365.currentName.equals("")) {
									TT365.currentName = "sol_"
											+ System.currentTimeMillis() % 100000L;
								}
								byte[] abyte4 = HexCodec.encodeShuffled(ByteCodec
										.encodeUtf8Prefixed(TT365.currentName)).getBytes();
								byte[] abyte5 = HexCodec.encodeShuffled(ByteCodec
										.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
								byte[] abyte6 = TT365.myToken.getBytes();
								byte[] abyte7 = TT365.atPrefix.getBytes();
								byte[] abyte8 = ByteCodec.encodeLong(TT365.userNumber);
								byte[] abyte9 = ByteCodec.encodeLong(TT365.clientNumber);
								if (TT365.latString == null) {
									TT365.latString = "-1.0";
								}
								if (TT365.lngText == null) {
									TT365.lngText = "-1.0";
								}
								
								byte[] abyte10 = TT365.latString.getBytes();
								byte[] abyte11 = TT365.lngText.getBytes();
								byte[] abyte12 = ByteCodec
										.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
								byte[] abyte14 = TT365.pendingMessage.getBytes();
								byte[] abyte13 = TT365.currentTitle.getBytes();
								
								
								
								// Frame size: name and description each take a 2-byte length plus
								// bytes; token, prefix, latitude, longitude, pending message and
								// title each take a 1-byte length plus bytes. The two encoded
								// longs and the prefixed language name add their own lengths, and
								// the final 1 is the login flag. This must equal what the copies
								// below write.
								int k1 = 0
										+ (abyte4.length + 2)
										+ (abyte5.length + 2)
										+ (abyte6.length + 1)
										+ (abyte7.length + 1)
										+ abyte8.length
										+ abyte9.length
										+ (abyte10.length + 1)
										+ (abyte11.length + 1)
										+ abyte12.length
										+ (abyte14.length + 1)
										+ 1
										+(abyte13.length + 1);
										
								byte[] abyte15 = new byte[k1];
								// Fields are copied in the order the sum lists them, with i4 as
								// the write offset; this assumes encodeShort yields 2 bytes.
								byte[] abyte20 = ByteCodec.encodeShort((short) abyte4.length);
								System.arraycopy(abyte20, 0, abyte15, 0, abyte20.length);
								int i4 = abyte20.length + 0;
								System.arraycopy(abyte4, 0, abyte15, i4, abyte4.length);
								i4 += abyte4.length;
								abyte20 = ByteCodec.encodeShort((short) abyte5.length);
								System.arraycopy(abyte20, 0, abyte15, i4, abyte20.length);
								i4 += abyte20.length;
								System.arraycopy(abyte5, 0, abyte15, i4, abyte5.length);
								i4 += abyte5.length;
								// The cast keeps only the low 8 bits, so the 1-byte length fields
								// hold 0..255.
								abyte15[i4] = (byte) abyte6.length;
								i4++;
								System.arraycopy(abyte6, 0, abyte15, i4, abyte6.length);
								i4 += abyte6.length;
								abyte15[i4] = (byte) abyte7.length;
								i4++;
								System.arraycopy(abyte7, 0, abyte15, i4, abyte7.length);
								i4 += abyte7.length;
								System.arraycopy(abyte8, 0, abyte15, i4, abyte8.length);
								i4 += abyte8.length;
								System.arraycopy(abyte9, 0, abyte15, i4, abyte9.length);
								i4 += abyte9.length;
								abyte15[i4] = (byte) abyte10.length;
								i4++;
								System.arraycopy(abyte10, 0, abyte15, i4, abyte10.length);
								i4 += abyte10.length;
								abyte15[i4] = (byte) abyte11.length;
								i4++;
								System.arraycopy(abyte11, 0, abyte15, i4, abyte11.length);
								i4 += abyte11.length;
								System.arraycopy(abyte12, 0, abyte15, i4, abyte12.length);
								i4 += abyte12.length;
								abyte15[i4] = (byte) abyte14.length;
								i4++;
								System.arraycopy(abyte14, 0, abyte15, i4, abyte14.length);
								i4 += abyte14.length;
		                        //标记
								abyte15[i4] = TT365.loginFlag;
								i4++;
								//标题
								abyte15[i4] = (byte) abyte13.length;
								i4++;
								System.arraycopy(abyte13, 0, abyte15, i4, abyte13.length);
								i4 += abyte13.length;
								
								
								Packet pkt = new Packet();
								pkt.type = 2;
								pkt.payload = abyte15;
								// false: sendPacket assigns the next sendSeq serial and stamps the
								// session's activity time.
								sendPacket(pkt, false);
							} else {
								Log.i("KKK","=================ReConn.....");
								// Reconnect frame type 28: userId, roomId, tableId, sessionKey, a
								// title with a 1-byte length, then the prefixed name.
								Packet pkt = new Packet();
								pkt.type = 28;
								byte abyte0[] = ByteCodec.encodeInt(owner.userId);
								byte abyte1[] = ByteCodec.encodeInt(owner.roomId);
								byte abyte2[] = ByteCodec.encodeInt(owner.tableId);
								byte abyte3[] = ByteCodec.encodeShort(sessionKey);
								byte[] abyte13 = TT365.currentTitle.getBytes();
								byte[] abyte14 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
								int k1 = 0 + abyte0.length + abyte1.length + abyte2.length + abyte3.length+1+abyte13.length+abyte14.length;
								byte abyte4[] = new byte[k1];
								int i1 = 0;
								System.arraycopy(abyte0, 0, abyte4, i1, abyte0.length);
								i1 += abyte0.length;
								System.arraycopy(abyte1, 0, abyte4, i1, abyte1.length);
								i1 += abyte1.length;
								System.arraycopy(abyte2, 0, abyte4, i1, abyte2.length);
								i1 += abyte2.length;
								System.arraycopy(abyte3, 0, abyte4, i1, abyte3.length);
								i1 += abyte3.length;
								//标题
								abyte4[i1] = (byte) abyte13.length;
								i1++;
								System.arraycopy(abyte13, 0, abyte4, i1, abyte13.length);
								i1 += abyte13.length;
								System.arraycopy(abyte14, 0, abyte4, i1, abyte14.length);
								i1 += abyte14.length;
								
								pkt.payload = abyte4;
								// true: the serial comes from pkt.retryCount, so sendSeq does not
								// advance and no activity time is recorded.
								sendPacket(pkt, true);
							}
						} catch (Throwable throwable) {
							throwable.printStackTrace();
							// Failing before the first login ends the session with an error
							// dialog; after login it falls to step 6 so the next pass reconnects.
							if (!hasLogined) {
								TT365.clickState = 0;
								TT365.closeSession(owner.sessionName);
								TT365.mainView.showDialog("无法连接服务器！", 0, null);
								close();
								stopped = true;
								return;
							}
							contextStep = 6;
						}
						// Step 1 means the handshake frame went out and the receiver can start.
						if (contextStep != 6) {
							contextStep = 1;//记录连接成功状态步骤
						}
					}
					if (contextStep == 1) {
						try {
							// The receive thread gets the input stream only after the login frame
							// has gone out. If it can't start, disconnected makes the next pass
							// give up.
							listener = new MessageReceiver(owner, this, inputStream);
							listener.start();
						} catch (Throwable t) {
							t.printStackTrace();
							attempts = 5;
							disconnected = true;
							contextStep = 6;
						}
						if (contextStep != 6) {
							contextStep = 2; //表示连接服务器成功
						}
						System.out.println("plistener=" + listener + ", contextStep="
								+ contextStep);
					}
				}
				if (contextStep == 2) {
					boolean done;
					//报文处理
					try {
						while (true) {
							Packet pkt = null;
							synchronized (outQueue) {
								if (!outQueue.isEmpty()) {
									pkt = (Packet) outQueue.firstElement();
									outQueue.removeElementAt(0);
								}
							}
							if (pkt == null) {
								break;
							}
							// Packets other than 0x7f and 0x34 are kept in sentQueue, tagged with
							// sendSeq + 1. That matches the serial sendPacket assigns next while sendSeq is
							// below 32767.
							if (pkt.type!=(byte)0x7f && pkt.type!=(byte)0x34) {
								pkt.retryCount = sendSeq < 32767 ? sendSeq + 1 : 1;
								if (pkt != null) {
									try {
										synchronized (sentQueue) {
											sentQueue.addElement(pkt);
										}
									} catch (Throwable throwable) {
										throwable.printStackTrace();
									}
								}

							}
							sendPacket(pkt, false);
							synchronized (sentQueue) {
								// Once more than 20 packets sit in sentQueue, one 0x33 byte is
								// written; connWarned keeps it to a single time for this thread.
								int sendpktnum = 20;

								if (!connWarned && sentQueue.size() > sendpktnum) {
									connWarned = true;
									Packet pkt1 = new Packet();
									pkt1.type =(byte) 0x33;
									sendPacket(pkt1, false);
								}

							}
						}
						// After the queue empties, leave only if stopped; a write error instead
						// sets step 6 to reconnect.
						done = stopped;
					} catch (Throwable t) {
						contextStep = 6;
						done = false;
					}
					if (done)
						break;
					try {
						synchronized (this) {
							// Sleeps until enqueue notifies it, or 6 s to look at the idle time.
							if (outQueue.isEmpty())
								this.wait(6000);
						}
				
					} catch (Throwable _ex) {
					}
					if (owner.idle()) { // nothing sent for the time set in 请设置: disconnect
						// With disconnected set, close returns to step 0, and that pass gives up
						// and shows the inactivity message.
						isIdle = disconnected = true;
						close();
					}
				}
				// Step 6 becomes 0 so the next pass reconnects after the 2 s spacing.
				if (contextStep == 6) {
					contextStep = 0;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Reached once stopped: release the socket and close the session.
		System.out.println("=====================PS, the end============");
		close();
		TT365.closeSession(owner.sessionName);
	}
}
