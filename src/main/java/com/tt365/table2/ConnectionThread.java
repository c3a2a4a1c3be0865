/*
 * Runs one table connection as a state machine in contextStep. Step 0 opens a socket to the
 * owner's callback host, writes a GET request line and sends either a full login (type 0x02) or a
 * reconnect (type 0x1c). Step 1 starts a PacketReader on the input. Step 2 drains the pending
 * queue, which other threads fill through enqueue, framing each packet in sendPacket. Step 6 marks
 * a failure and drops back to 0. Connection tries are spaced at least two seconds apart, and the
 * thread gives up after 25 tries within 55 seconds or when connectionLost is set.
 */
package com.tt365.table2;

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
	public TableManager owner = null;
	
	/**
	 * A new reader is created for each connection, and closeStreams only sets its stopped flag.
	 */
	public PacketReader reader = null;
	
	public Socket socket = null;
	public OutputStream out = null;
	public InputStream input = null;
	
	/**
	 * Checked at the top of each loop pass and after the connect delay; once true, run ends.
	 */
	public boolean stopped = false;
	
	//送信待ちパケットキュー
	public Vector pending = new Vector();
	//送信済みパケット
	public Vector sent = new Vector();
	
	/**
	 * Values used are 0 (connect), 1 (start reader), 2 (send loop), 6 (failed, reset to 0) and 13
	 * (given up). It is read under TT365.childLock but written under owner.lock.
	 */
	public int contextStep = 0;
	
	public int attempts = 0;
	
	public boolean connected = false;
	
	/**
	 * Sent in the reconnect payload.
	 */
	public short sessionId = 0;
	/**
	 * Advanced once per newly framed packet, and wraps from Short.MAX_VALUE to 1, so 0 is never
	 * sent as a sequence.
	 */
	public short sendSeq = 0;
	public short recvSeq = 0;
	
	//送信済みパケットが20を超えたときの通知を送ったかどうか
	public boolean overflowWarned = false;
	
	//falseならログイン、trueなら再接続のパケットを送る
	public boolean firstLogin = false;
	
	//接続が切れたことを示す。次の接続処理で接続を止める
	public boolean connectionLost = false;
	
	//ユーザが長時間操作しないため、接続状態が中断されています
	public boolean idleTimeout = false;
	
	public boolean closing = false;
	
	//接続を行った時刻のリングバッファ
	public long[] attemptTimes = new long[25];	
	/**
	 * attemptIndex is the next slot to fill in attemptTimes, and attemptCount is the total number
	 * of tries, capped so it never overflows.
	 */
	public int attemptIndex = 0, attemptCount = 0;
	public long lastAttemptTime = 0;
	
	/**
	 * Types 0x7f and 0x33 go out as a single byte, and 0x34 as its type plus the first two payload
	 * bytes. Any other type gets a 5-byte header: type, big-endian 16-bit payload length, then a
	 * 16-bit sequence. For example, a 300-byte payload puts 1 and 44 in the length bytes. A null
	 * packet, or a null payload on a framed type, sends nothing.
	 */
	private void sendPacket(Packet packet,
						   boolean retry) throws IOException {
		if (packet == null) {
			return;
		}
		
		if (packet.type == 0x7f || packet.type == 0x33) {
			byte[] bs = new byte[] { packet.type };
			
			synchronized (out) {
				out.write(bs, 0, bs.length);
				out.flush();
			}
			TT365.instance.addTraffic(bs.length);
			return;
		} else if (packet.type == 0x34) {
			byte[] bs = new byte[] {
					packet.type, packet.payload[0],
					packet.payload[1],
			};
			synchronized (out) {
				out.write(bs, 0, bs.length);
				out.flush();
			}
			TT365.instance.addTraffic(bs.length);
			return;
		}
		
		
		if (packet.payload == null) {
			return;
		}
		
		int clen = packet.payload.length;
		
		byte[] bs = new byte[clen + 5];
		
		bs[0] = packet.type;
		bs[1] = (byte) (clen >> 8);
		bs[2] = (byte) clen;
		
		if (retry) {
			//パケット自身のシーケンス番号を使い、累計は増加しません。
			bs[3] = (byte) (packet.retryCount >> 8);
			bs[4] = (byte) (packet.retryCount >> 0);
		} else {
			// New packets take the next sequence. A retry reuses the number stored in the packet,
			// so the peer can match it to the first send.
			if (sendSeq < Short.MAX_VALUE) {
				sendSeq++;
			} else {
				sendSeq = 1;
			}
			bs[3] = (byte) (sendSeq >> 8);
			bs[4] = (byte) (sendSeq >> 0);
			owner.startTime = System.currentTimeMillis(); // the user's last activity in the room
		}
		
		System.arraycopy(packet.payload, 0,
						 bs, 5, packet.payload.length);
		
		// Locking on out keeps a single-byte control packet from being interleaved inside a framed
		// packet.
		synchronized (out) {
			out.write(bs, 0, bs.length);
			out.flush();
		}
		TT365.instance.addTraffic(bs.length);
	}
	
	/**
	 * Errors while closing are swallowed, and each stream is nulled so a second call does nothing.
	 */
	public final void closeStreams() {
		try { 
			if (reader != null) {
				reader.stopped = true; }
		} catch (Throwable ignored) {}
		
		if (this.input != null) {
			try {
				this.input.close();
			} catch (Throwable ignored) {}
			this.input = null;
		}

		if (this.out != null) {
			try {
				this.out.close();
			} catch (Throwable ignored) {}
			this.out = null;
		}
		
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Throwable ignored) {}
			this.socket = null;
		}
		
		// Resetting to step 0 makes the next run pass reconnect, or give up if connectionLost is
		// set.
		contextStep = 0;
	}
	
	/**
	 * Safe to call from any thread: notify wakes the six-second wait in step 2 so the packet is
	 * sent at once.
	 */
	public final void enqueue(Packet packet) {
		synchronized (pending) {
			pending.addElement(packet);
		}
		
		try {
			synchronized (this) {
				notify();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each loop pass does at most one connect, one reader start and one drain of the queue, and
	 * any exception ends only that pass.
	 */
	@Override
	public final void run() {
		while (!this.stopped) {
			try {
				boolean needWait = false;
				synchronized (TT365.childLock) {
					if (contextStep == 0) {
						needWait = true;
					}
				}
				if (needWait) {
					//前回の接続から2秒以上空ける
					long asolong1 = System.currentTimeMillis() - lastAttemptTime;
					if (asolong1 < 0) {
						asolong1 = 0;
					}
					if (asolong1 < 2000L) {
						try {
							Thread.sleep(2000L - asolong1);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					if (stopped) {
						break;
					}
				}
				lastAttemptTime = System.currentTimeMillis();
				// Steps 0 and 1 run while holding owner.lock, and the send loop runs outside it.
				synchronized (owner.lock) {
					if (contextStep == 0) {
						Log.i("KKK", "PS run, contextStep==0!");
						// A locked table ends the thread without reconnecting.
						if (owner.tableLocked) {
							owner.over = true;
							stopped = true;
							closeStreams();
							break;
						}
						try {
							closeStreams();
							attempts++;
							//直近の接続がすべて55秒以内に行われていたら、接続を止める
							boolean cilu = false;
							// Once 25 times are recorded, the newest slot is attemptIndex - 1 and
							// the oldest is attemptIndex itself. With attemptIndex 3, slot 2 minus
							// slot 3 is compared with 55000 ms.
							if (attemptCount >= attemptTimes.length
									&& attemptTimes[(attemptIndex - 1 + attemptTimes.length)
											% attemptTimes.length]
									- attemptTimes[(attemptIndex - 1 - (attemptTimes.length - 1)
											+ attemptTimes.length) % attemptTimes.length] < 55000L) {
								cilu = true;
							}
							
							// Giving up sets step 13 and returns, which skips the cleanup after
							// the loop; the server address is queued here instead.
							if (cilu || connectionLost) {
								contextStep = 13;
								closeStreams();
								firstLogin = false;
								stopped = true;
								if (! owner.tableLocked) {
									TT365.clickState = 0;
									TT365.refreshEditor(owner);
									TT365.mainView.postEvent("TT_AskDia2", "RLogin:"
											+ owner.serverAddress);
									
									
									if (idleTimeout) {
										TT365.mainView.showDialog(
												"您不活动的时间已达到" + TT365.activeTimeLimit / 60000
												+ "分钟，自动断开连接，以免浪费流量。",
												0, null);
									} else if (connectionLost) {
										TT365.mainView.showDialog(
												"断线！请重进。请检查网络连接设置。" +
												"请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，" +
												"然后再重新开启！",
												0, null);
									}
								}
								TT365.queueMessage(owner.serverAddress);
								return;
							}
							
							attemptTimes[attemptIndex] = System.currentTimeMillis();
							attemptIndex = (attemptIndex + 1) % attemptTimes.length;
							// On overflow, the count falls back to the ring size so that the
							// full-ring test stays true.
							if (attemptCount < Integer.MAX_VALUE) {
								attemptCount++;
							} else {
								attemptCount = attemptTimes.length;
							}
							boolean wififlow = false;
							
							// When WiFi is down, one reconnect is tried before the mobile-data tip
							// is shown, and TT365.startTime limits that tip to once per 10 s.
							if (TT365.checkWifi) {
								wififlow = TT365.checkNetworkState();
								TT365.onWifi = wififlow;
								if (! wififlow) {
									TT365.reconnectWifi(false);
									wififlow = TT365.checkNetworkState();
									TT365.onWifi = wififlow;
									//2G接続の通知は10秒に1回まで
									if (! wififlow) {
										long currTime = System.currentTimeMillis();
										if (currTime - TT365.startTime > 10000) {
											TT365.startTime = currTime;
											TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
										}
									}
								}
							}								
							if (wififlow && TT365.wifiNoticePending) {
								TT365.startTime = System.currentTimeMillis();
								TT365.wifiNoticePending = false;
								TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
							}
							
							
							// Connect timeout is 20 s and read timeout is 90 s, so a silent server
							// makes reads fail after 90 s.
							socket = new Socket();
							socket.setTcpNoDelay(true);
							socket.connect(new InetSocketAddress(
									owner.callback.host,
									owner.callback.port), 20000);
							socket.setSoTimeout(90000);
							out = socket.getOutputStream();
							
							// The request line ends with a blank line, and one response line is
							// passed to skipLine before the reader takes the input.
							String sth = "GET " + owner.callback.path
												+ " HTTP/1.1\r\n\r\n";

							byte[] bs = sth.getBytes();
							
							out.write(bs, 0, bs.length);
							out.flush();
							
							input = socket.getInputStream();
							StreamUtils.skipLine(input);

							connected = true;
							if (! firstLogin) {
								// A missing name becomes "sol_" plus the last five digits of the
								// clock in milliseconds.
								if (TT365.currentName==null || TT365.currentName.equals("")) {
									TT365.currentName = "sol_" + (System.currentTimeMillis() % 100000);
								}		
								System.out.println("TT365.ttapp.myName=" + TT365.currentName);

								byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
								System.out.println("first, bs1.length=" + nameBytes.length);
								String str1 = HexCodec.encodeShuffled(nameBytes);
								System.out.println("str1=" + str1);
								nameBytes = str1.getBytes();
								System.out.println("then, bs1.length=" + nameBytes.length);
								byte[] passwordBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentDescription);
								
								
								passwordBytes = HexCodec.encodeShuffled(passwordBytes).getBytes();
								
								byte tokenBytes[] = TT365.myToken.getBytes();
								byte bs4[] = TT365.atPrefix.getBytes();
								byte[] localityMain = ByteCodec.encodeUtf8Prefixed(TT365.localityMain);
								byte[] localitySub = ByteCodec.encodeUtf8Prefixed(TT365.localitySub);
								if (TT365.latString == null) {
									TT365.latString = "-1.0";
								}
								if (TT365.lngText == null) {
									TT365.lngText = "-1.0";
								}
								byte[] latitude = TT365.latString.getBytes();
								byte[] longitude = TT365.lngText.getBytes();
								
								byte[] preferredLanguage = ByteCodec.encodeUtf8Prefixed(
											TT365.languageNames[TT365.languageIndex]);
								
								byte[] pm = TT365.pendingMessage.getBytes();
								byte[] ve = TT365.currentTitle.getBytes();
								
								
								
								// Name and password carry two-byte lengths. Token, prefix,
								// latitude, longitude, message and title carry one-byte lengths,
								// and loginFlag takes one byte. The locality and language fields
								// already hold their own length prefix. One-byte lengths are cast,
								// so values above 255 wrap.
								byte[] loginPayload = new byte[2 + nameBytes.length
										+ 2 + passwordBytes.length
										+ 1 + tokenBytes.length
										+ 1 + bs4.length
										+ localityMain.length
										+ localitySub.length
										+ 1 + latitude.length
										+ 1 + longitude.length
										+ preferredLanguage.length
										+ 1 + pm.length + 1 + 1 + ve.length
										];
								
								
								Packet packet = new Packet();
								packet.type = 0x02;
								byte[] lenBytes = ByteCodec.encodeShort((short) nameBytes.length);
								System.arraycopy(lenBytes, 0, loginPayload, 0, lenBytes.length);
								System.arraycopy(nameBytes, 0, loginPayload, 2, nameBytes.length);
								lenBytes = ByteCodec.encodeShort((short) passwordBytes.length);
								System.arraycopy(lenBytes, 0, loginPayload,
										2 + nameBytes.length, lenBytes.length);
								System.arraycopy(passwordBytes, 0, loginPayload, 2 + nameBytes.length + 2, passwordBytes.length);
								// offsetValue is the write cursor and moves past each field in the
								// order the size was counted.
								int offsetValue = 2 + nameBytes.length + 2 + passwordBytes.length;
								loginPayload[offsetValue] = (byte) tokenBytes.length;
								offsetValue++;
								System.arraycopy(tokenBytes, 0,
										loginPayload, offsetValue, tokenBytes.length);
								offsetValue += tokenBytes.length;
								loginPayload[offsetValue] = (byte) bs4.length;
								offsetValue++;
								System.arraycopy(bs4, 0, loginPayload, offsetValue, bs4.length);
								offsetValue += bs4.length;
								System.arraycopy(localityMain, 0, loginPayload, offsetValue, localityMain.length);
								offsetValue += localityMain.length;
								System.arraycopy(localitySub, 0, loginPayload, offsetValue, localitySub.length);
								offsetValue += localitySub.length;
								
								
								loginPayload[offsetValue] = (byte) latitude.length;
								offsetValue++;
								System.arraycopy(latitude, 0, loginPayload, offsetValue, latitude.length);
								offsetValue += latitude.length;
								loginPayload[offsetValue] = (byte) longitude.length;
								offsetValue++;
								System.arraycopy(longitude, 0, loginPayload, offsetValue, longitude.length);
								offsetValue += longitude.length;
								
								System.arraycopy(preferredLanguage, 0, loginPayload, offsetValue, preferredLanguage.length);
								offsetValue += preferredLanguage.length;
								loginPayload[offsetValue] = (byte) pm.length;
								offsetValue++;
								System.arraycopy(pm, 0, loginPayload, offsetValue, pm.length);
								offsetValue += pm.length;
								loginPayload[offsetValue] = TT365.loginFlag;
								offsetValue++;
								loginPayload[offsetValue] = (byte) ve.length;
								offsetValue++;
								System.arraycopy(ve, 0,
										loginPayload, offsetValue, ve.length);
								packet.payload = loginPayload;
								
								// Sent without retry, so the login takes a fresh sequence number.
								sendPacket(packet, false);
							} else {
								//再接続
								Packet packet = new Packet();
								// Payload order is room id, seat, current turn, session id, then
								// the one-byte title length with the title, then the prefixed
								// name.
								packet.type = 0x1c;
								
								byte[] roomNumber = ByteCodec.encodeLong(owner.roomId);
								byte[] asours = ByteCodec.encodeUnsignedShort(owner.seatId);
								byte[] bs8 = ByteCodec.encodeUnsignedShort(owner.currentTurn);
								byte[] sb3 = ByteCodec.encodeShort(sessionId);
								byte[] ve = TT365.currentTitle.getBytes();
								byte[] bs9 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
								
								System.out.println("Reconn, TT365.sessID=***");
								
								
								byte[] close = new byte[roomNumber.length + asours.length
				       					                + bs8.length + sb3.length
				       					                + 1 + ve.length
				       					                + bs9.length];
								
								System.arraycopy(roomNumber, 0, close, 0, roomNumber.length);
								int offsetValue = 0 + roomNumber.length;
								System.arraycopy(asours, 0, close, offsetValue, asours.length);
								offsetValue += asours.length;
								System.arraycopy(bs8, 0, close, offsetValue, bs8.length);
								offsetValue += bs8.length;
								System.arraycopy(sb3, 0, close, offsetValue, sb3.length);
								offsetValue += sb3.length;
								close[offsetValue] = (byte) ve.length;
								offsetValue++;
								System.arraycopy(ve, 0, close, offsetValue, ve.length);
								offsetValue += ve.length;
								System.arraycopy(bs9, 0, close, offsetValue, bs9.length);
								packet.payload = close;
								
								// Sent as a retry, so the header carries packet.retryCount and
								// sendSeq does not advance.
								sendPacket(packet, true);
							}
							
							
						} catch (Throwable e) {
							e.printStackTrace();
							// A failed reconnect falls back to step 6 and tries again. A failed
							// first login shows an error dialog and ends the thread.
							if (firstLogin) {
								this.contextStep = 6;
							} else {
								TT365.clickState = 0;
								TT365.queueMessage(owner.serverAddress);
								TT365.mainView.showDialog("无法连接服务器！", 0, null);
								
								closeStreams();
								stopped = true;
								
								return;
							}
						}
						
						// Only a successful connect moves on to starting the reader.
						if (contextStep != 6) {
							contextStep = 1;
						}
					}
					
					if (contextStep == 1) {
						try {
							reader = new PacketReader(owner, this, input);
							reader.start();
						} catch (Throwable e) {
							e.printStackTrace();
							// Setting connectionLost makes the next step-0 pass take the give-up
							// path.
							this.attempts = 5;
							this.connectionLost = true;
							this.contextStep = 6;
						}

						if (this.contextStep != 6) {
							this.contextStep = 2;
						}
						
						System.out.println("plistener=" + reader
								+ ", contextStep=" + contextStep);
					}
					
				}
				
				// The queue is drained in FIFO order, with each element removed under the pending
				// lock before it is sent.
				if (this.contextStep == 2) {
					boolean sendFailed = false;
					try {
						//キューが空になるまで送信する
						while (true) {
							Packet next;
							synchronized (pending) {
								if (pending.isEmpty()) {
									next = null;
								} else {
									next = (Packet) pending.firstElement();
									pending.removeElementAt(0);
								}
							}
							
							if (next == null) {
								break;
							}
							
							// Every type except 0x7f and 0x34 is kept in sent, stamped with the
							// sequence sendPacket is about to assign (sendSeq + 1, or 1 after the
							// wrap), so that a resend can reuse it.
							if (next.type != 0x7f && next.type != 0x34) {
								next.retryCount = sendSeq < Short.MAX_VALUE ? sendSeq + 1 : 1;
								if (next != null) {
									try {
										synchronized (sent) {
											sent.addElement(next);
										}
									} catch (Throwable e) {
										e.printStackTrace();
									}
								}
							}
	
							sendPacket(next, false);
							
							synchronized (sent) {
								// The 0x33 notice goes out once, when sent first holds more than
								// 20 packets; the flag is not cleared here.
								if (!overflowWarned && sent.size() > 20) {
									overflowWarned = true;
									Packet warning = new Packet();
									warning.type = 0x33;
									sendPacket(warning, false);
								}
							}
						}
					} catch (Throwable e) {
						// Any write error sends the thread back through step 6 to reconnect.
						this.contextStep = 6;
						sendFailed = true;
					}
					// A failed send skips the stop check, so the loop passes through step 6 before
					// stopped is tested again.
					if (!sendFailed && this.stopped) {
						break;
					}
					try {
						synchronized (this) {
							wait(6000); // also wakes to look at the idle time
						}
					} catch (Throwable ignored) {}
					if (owner.idle()) { // nothing sent for the time set in 请设置: disconnect
						// closeStreams resets to step 0, and connectionLost then sends that pass
						// down the give-up path with the idle dialog.
						idleTimeout = connectionLost = true;
						closeStreams();
					}
				}
				
				if (contextStep == 6) {
					Log.i("KKK", "PS, 1, to set contextStep=0");
					contextStep = 0;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("=====================PS, the end============")
		;
		// Reached when stopped breaks the loop, so streams are closed and the server address is
		// queued once.
		closeStreams();

		TT365.queueMessage(owner.serverAddress);
		
		return;
	}
	
	/**
	 * The thread is not started here, and run reads the owner's lock, callback and room data.
	 */
	public ConnectionThread(TableManager owner) {
		this.owner = owner;
		
	}
}
