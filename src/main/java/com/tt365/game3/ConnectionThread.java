/*
 * Keeps one TCP link to the game server on its own thread, as a small state machine driven by
 * `run`. In state 0 it (re)opens the socket, sends a bare GET request line and skips one reply
 * line, then sends a type-2 login packet or a type-28 reconnect packet. State 1 starts a
 * `ReaderThread` on the input stream, and state 2 drains `outQueue` through `writePacket`, then
 * waits up to 6 s for `enqueuePacket` to notify it. Most failures set state 6, which falls back to
 * 0 for another attempt, spaced at least 2 s apart. States 0 and 1 run while holding
 * `context.lock`, and each frame is written while holding a lock on `out`.
 */
package com.tt365.game3;

import android.util.Log;

import com.tt365.TT365;
import com.tt365.Packet;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Vector;

public final class ConnectionThread extends Thread {
	public ClientContext context = null;
	public ReaderThread reader = null;

	public Socket socket = null;
	public OutputStream out = null;
	public InputStream input = null;
	public boolean stopped = false;
	/**
	 * Packets added by `enqueuePacket` wait here for the state-2 loop; `sentQueue` keeps each
	 * written packet that got a sequence number.
	 */
	public Vector outQueue = new Vector();
	public Vector sentQueue = new Vector();
	/**
	 * 0 means reconnect needed, 1 means the reader must be started, 2 means the send loop is
	 * running, 6 means this attempt failed and state will go back to 0, and 13 is set before
	 * giving up.
	 */
	public int state = 0;
	public boolean loggedIn = false;
	public int attempts = 0;
	public boolean connected = false;
	public short sessionId = 0;
	/**
	 * Last sequence number written; it wraps from Short.MAX_VALUE back to 1.
	 */
	public short sendSeq = 0;
	public short recvSeq = 0;
	public boolean ackSent = false;
	public boolean connectionLost = false;
	public boolean idleTimedOut = false;
	public boolean paused = false;

	public ConnectionThread(ClientContext context) {
		super();
		this.context = context;
	}

	/**
	 * Ring of the times of the last 25 connection attempts; `timestampIndex` is the next slot to
	 * overwrite and `timestampCount` is how many attempts have been stored.
	 */
	public long[] timestamps = new long[25];
	public int timestampIndex = 0;
	public int timestampCount = 0;
	/**
	 * Start time of the previous loop turn, set on every turn, state-2 turns included, and used to
	 * space reconnects.
	 */
	public long lastAttemptTime = 0L;
	
	/**
	 * Writes one frame in one of three forms. Types 127 and 51 go out as the type byte alone. Type
	 * 52 is the type plus the first two payload bytes. Any other type with a payload gets a 5-byte
	 * header: type, 16-bit big-endian length, 16-bit sequence. For example, a 300-byte payload
	 * gives length bytes 0x01 0x2C and a 305-byte frame. When `useFixedSeq` is true,
	 * `packet.retryCount` is used as the sequence and `sendSeq` is not touched.
	 */
	private void writePacket(Packet packet, boolean useFixedSeq) throws IOException {
		if (packet == null) {
			return;
		}
		if ((packet.type == 127) || (packet.type == 51)) {
			byte bytes[] = { packet.type };
			synchronized (this.out) {
				this.out.write(bytes, 0, bytes.length);
				this.out.flush();
			}
			return;
		} else if (packet.type == 52) {
			byte bytes[] = { packet.type, packet.payload[0], packet.payload[1] };
			synchronized (this.out) {
				this.out.write(bytes, 0, bytes.length);
				this.out.flush();
			}
			return;
		} else if (packet.payload != null) {
			final int datalen = packet.payload.length;
			byte bytes[] = new byte[5 + datalen];
			bytes[0] = packet.type;
			bytes[1] = (byte) (datalen >> 8);
			bytes[2] = (byte) (datalen);
			if (useFixedSeq) {
				bytes[3] = (byte) (packet.retryCount >> 8);
				bytes[4] = (byte) (packet.retryCount >> 0);
			} else {
				// For example, 32766 becomes 32767, and the next call sets it to 1.
				if (this.sendSeq < Short.MAX_VALUE) {
					this.sendSeq++;
				} else {
					this.sendSeq = 1;
				}
				bytes[3] = (byte) (this.sendSeq >> 8);
				bytes[4] = (byte) (this.sendSeq >> 0);
				context.startTime = System.currentTimeMillis(); // the user's last activity in the room
			}
			System.arraycopy((packet.payload), 0, bytes, 5,
					(packet.payload).length);
			// The whole frame is written and flushed under the stream lock so frames from
			// different threads cannot interleave.
			synchronized (this.out) {
				this.out.write(bytes, 0, bytes.length);
				this.out.flush();
			}
		}

	}

	/**
	 * Tells the reader to stop, then closes input, output and socket, each in its own try so one
	 * failure does not skip the rest. It nulls each one and resets state to 0 so the next `run`
	 * turn reconnects.
	 */
	public final void closeAll() {
		try {
			if (this.reader != null) {
				this.reader.stopped = true;
			}
		} catch (Throwable t) {
		}
		if (this.input != null) {
			try {
				this.input.close();
			} catch (Throwable t) {
			}
			this.input = null;
		}
		if (this.out != null) {
			try {
				this.out.close();
			} catch (Throwable t) {
			}
			this.out = null;
		}
		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (Throwable t) {
			}
			this.socket = null;
		}
		this.state = 0;
	}

	/**
	 * Appending under the queue lock and then notifying this wakes the `wait(6000)` in state 2, so
	 * the packet is sent without waiting out the timeout.
	 */
	public final void enqueuePacket(final Packet packet) {
		synchronized (this.outQueue) {
			this.outQueue.addElement(packet);
		}
		try {
			synchronized (this) {
				this.notify();
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	@Override
	public final void run() {
		while (this.stopped != true) {
			try {
				boolean f = false;
				synchronized (TT365.childLock) {
					if (this.state == 0) {
						f = true;
					}
				}
				// Reconnects are spaced 2000 ms from the start of the previous turn. If the last
				// turn began 500 ms ago it sleeps 1500 ms. A negative gap, from the clock moving
				// back, is clamped to 0 and gives the full 2 s sleep.
				if (f) {
					long s = System.currentTimeMillis() - lastAttemptTime;
					if (s < 0) {
						s = 0;
					}
					
					if (s < 2000) {
						try {
							Thread.sleep(2000 - s);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					if (this.stopped) {
						break;
					}
				}
				lastAttemptTime = System.currentTimeMillis();
				synchronized (this.context.lock) {
					if (this.state == 0) {
						// An exit request is honoured only here, between connections: it marks the
						// context over and ends the thread.
						if (this.context.exiting == true) {
							this.context.over = true;
							this.stopped = true;
							this.closeAll();
							break;
						}
						Log.i("KKK", "contextStep=" + this.state);
						try {
							this.closeAll();
							this.attempts++;
							
							boolean doLogout = false;
							//检测是不是系统在快速的切换网络
							if (timestampCount >= timestamps.length) {
								// Once 25 attempts are stored, t1 is the newest slot and t2 works
								// out to slot `timestampIndex` itself, the oldest of the 25. With
								// index 3, t1 is slot 2 and t2 is slot 3, so 25 attempts within 55
								// s trigger the give-up.
								long t1 = timestamps[(timestampIndex - 1 + timestamps.length) % timestamps.length];
				                long t2 = timestamps[(timestampIndex - 1 - (timestamps.length - 1) + timestamps.length) % timestamps.length];
								long delta = t1 - t2;
								if (delta < 55000L) {
									doLogout = true;
								}
								
							 }
							
							// Giving up stops the thread for good. Unless the app is exiting, it
							// clears the session, posts a re-login event and shows the idle dialog
							// if `idleTimedOut`, else the connection-lost one. A give-up caused
							// only by the rapid-retry check shows no dialog. The return skips the
							// cleanup at the end of `run`, so the message is queued here.
							if(doLogout || connectionLost) {
								this.state = 13;
								this.closeAll();

								this.loggedIn = false;
								this.stopped = true;
								if (!context.exiting) {
									TT365.clickState = 0;
									TT365.clearSession(context);
									TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + context.serverAddress);
									if (idleTimedOut) {
										TT365.mainView.showDialog("您不活动的时间已达到" + TT365.activeTimeLimit / 60000 + "分钟，自动断开连接，以免浪费流量。", 0, null);
									} else if (connectionLost) {
										TT365.mainView.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null);
									}
								}
								TT365.queueMessage(context.serverAddress);
								return;
							} else {
								timestamps[timestampIndex] = System.currentTimeMillis();
			                    timestampIndex = (timestampIndex + 1) % timestamps.length;
			                    
			                    // When the count reaches Integer.MAX_VALUE it is set back to 25,
			                    // which keeps the ring check active.
			                    if (timestampCount < Integer.MAX_VALUE) {
			                      timestampCount += 1;
			                    } else {
			                      timestampCount = timestamps.length;
			                    }
							}
							
							//检测wifi/2g状态
							boolean wifi = false;
							if (TT365.networkCheckEnabled) {
								wifi = TT365.checkNetworkState();
								TT365.wifiConnected = wifi;
								// If the network check does not report Wi-Fi, it asks for a Wi-Fi
								// reconnect and checks again. If it still fails, the mobile-data
								// tip is shown at most once per 10 s, timed by `TT365.startTime`.
								if (!wifi) {
									TT365.reconnectWifi(false);
									//再次检测状态
									wifi = TT365.checkNetworkState();
									TT365.wifiConnected = wifi;
									if (!wifi) {
										long sysCurTime = System.currentTimeMillis();
										if (sysCurTime - TT365.startTime > 10000L) {
											TT365.startTime = sysCurTime;
											TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
										}
									}
								}
							}
							// The Wi-Fi notice is shown once, then `wifiNoticePending` is cleared.
							if ((wifi) && (TT365.wifiNoticePending)) {
								TT365.startTime = System.currentTimeMillis();
								TT365.wifiNoticePending = false;
								TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
							}
							
							//正式开始2G或者wifi连接，如果连接打开不了就抛出异常
							this.socket = new Socket();
							this.socket.setTcpNoDelay(true);
							SocketAddress socketAddress = new InetSocketAddress(
									context.serverInfo.host, context.serverInfo.port);
							// Connect gives up after 20 s. The 90 s read timeout makes the
							// reader's reads throw if the server stays silent that long.
							this.socket
									.connect(socketAddress, 20 * 1000);
							this.socket.setSoTimeout(90 * 1000);
							this.out = this.socket.getOutputStream();
							String requestLine = "GET " + context.serverInfo.path
									+ " HTTP/1.1\r\n";
							String requestFull = requestLine + "\r\n";
							byte[] requestBytes = requestFull.getBytes();
							out.write(requestBytes, 0, requestBytes.length);
							this.out.flush();

							this.input = this.socket.getInputStream();
							// The request has no headers, and exactly one reply line is consumed
							// before binary frames start.
							StreamUtils.skipLine(this.input);
							this.connected = true;
							Log.i("KKK", "=======hasLogined=" + loggedIn);
							// A first connection sends a login packet. After `loggedIn` is set,
							// every later connection sends a reconnect packet instead.
							if (!this.loggedIn) {
								if (TT365.currentName == null || TT365.currentName.equals("")) {
									// For example, a clock ending in ...12345 ms gives the name
									// "sol_12345".
									TT365.currentName = "sol_" + (System.currentTimeMillis() % 100000L);
								}
								byte[] nameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
								byte[] descriptionBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();

								byte[] sid = TT365.myToken.getBytes();
								byte[] at = TT365.atPrefix.getBytes();
								byte[] clientInfoBytes = ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
								byte[] deviceInfoBytes = ByteCodec.encodeUtf8Prefixed(TT365.deviceInfo);
								if (TT365.latString == null) {
					                TT365.latString = "-1.0";
					            }
								if (TT365.lngText == null) {
					                TT365.lngText = "-1.0";
					            }
								byte[] latBytes = TT365.latString.getBytes();
								byte[] lngBytes = TT365.lngText.getBytes();
								byte[] languageBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
					            byte[] messageBytes = TT365.pendingMessage.getBytes();
								byte[] titleBytes = TT365.currentTitle.getBytes();
								
								// The size must match the copy sequence below. That sequence is:
								// 2-byte name length and name, 2-byte description length and
								// description, 1-byte token length and token, 1-byte length and
								// `atPrefix`, client info and device info with their own prefixes,
								// 1-byte length and latitude, 1-byte length and longitude,
								// prefixed language, 1-byte length and message, `loginByte`, then
								// 1-byte title length and title. Adding a field means changing
								// both.
								byte[] ba = new byte[2 + nameBytes.length + 2 + descriptionBytes.length + 1 + sid.length + 1+ at.length + clientInfoBytes.length + deviceInfoBytes.length + 1 + latBytes.length + 1 + lngBytes.length + languageBytes.length + 1 + messageBytes.length + 1 + 1 + titleBytes.length];
								byte[] nameLength = ByteCodec.encodeShort((short) nameBytes.length);
								System.arraycopy(nameLength, 0, ba, 0, nameLength.length);
								System.arraycopy(nameBytes, 0, ba, 2, nameBytes.length);
								int index=2+nameBytes.length;
								byte[] descriptionLength = ByteCodec.encodeShort((short) descriptionBytes.length);
								System.arraycopy(descriptionLength, 0, ba, index, descriptionLength.length);
								index = index + 2;
								System.arraycopy(descriptionBytes, 0, ba, index, descriptionBytes.length);
								index = index + descriptionBytes.length;
								ba[index] = (byte) (sid.length);
								index = index + 1;
								System.arraycopy(sid, 0, ba, index, sid.length);
								index = index + sid.length;
								ba[index] = (byte) (at.length);
								index = index + 1;
								System.arraycopy(at, 0, ba, index, at.length);
								index = index + at.length;
					            System.arraycopy(clientInfoBytes, 0, ba, index, clientInfoBytes.length);
					            index = index + clientInfoBytes.length;
					            System.arraycopy(deviceInfoBytes, 0, ba, index, deviceInfoBytes.length);
					            index = index + deviceInfoBytes.length;
					            ba[index] = (byte) (latBytes.length);
								index = index + 1;
					            System.arraycopy(latBytes, 0, ba, index, latBytes.length);
					            index = index + latBytes.length;
					            ba[index] = (byte) (lngBytes.length);
								index = index + 1;
					            System.arraycopy(lngBytes, 0, ba, index, lngBytes.length);
					            index = index + lngBytes.length;
					            System.arraycopy(languageBytes, 0, ba, index, languageBytes.length);
					            index = index + languageBytes.length;
					            ba[index] = (byte) (messageBytes.length);
								index = index + 1;
					            System.arraycopy(messageBytes, 0, ba, index, messageBytes.length);
					            index = index + messageBytes.length;
					            ba[index] = TT365.loginByte;
								index = index + 1;
								ba[index] = (byte) (titleBytes.length);
								index = index + 1;
								System.arraycopy(titleBytes, 0, ba, index, titleBytes.length);
								
								Packet loginPacket = new Packet();
								loginPacket.type = (byte) 2;
								loginPacket.payload = ba;
								// Login uses the running counter, so it takes the next `sendSeq`.
								writePacket(loginPacket, false);
							} else {
								Log.i("KKK", "=================ReConn.....");
								// The payload is prefixed user id, device id and token, the 2-byte
								// `sessionId`, a 1-byte title length and title, then the prefixed
								// name.
								Packet reconnectPacket = new Packet();
								reconnectPacket.type = 28;
								byte[] userIdBytes = ByteCodec.encodeUtf8Prefixed(context.userId);
								byte[] deviceIdBytes = ByteCodec.encodeUtf8Prefixed(context.deviceId);
								byte[] tokenBytes = ByteCodec.encodeUtf8Prefixed(context.token);
								byte[] sessionIdBytes = ByteCodec.encodeShort(this.sessionId);

								byte[] titleBytes = TT365.currentTitle.getBytes();
								byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
								byte[] ba = new byte[userIdBytes.length + deviceIdBytes.length + tokenBytes.length + sessionIdBytes.length + 1 + titleBytes.length + nameBytes.length];
								System.arraycopy(userIdBytes, 0, ba, 0,
										userIdBytes.length);
								int idx = 0 + userIdBytes.length;
								System.arraycopy(deviceIdBytes, 0, ba, idx,
										deviceIdBytes.length);
								idx += deviceIdBytes.length;
								System.arraycopy(tokenBytes, 0, ba, idx,
										tokenBytes.length);
								idx += tokenBytes.length;
								System.arraycopy(sessionIdBytes, 0, ba, idx,
										sessionIdBytes.length);
								
								
								idx += sessionIdBytes.length;
					            
					            ba[idx]=(byte)(titleBytes.length);
					            idx++;
					            System.arraycopy(titleBytes, 0, ba, idx, titleBytes.length);
					            idx= idx + titleBytes.length;
					            System.arraycopy(nameBytes, 0, ba, idx, nameBytes.length);
					            
								reconnectPacket.payload = ba;
								// A fixed sequence is used, so the header carries
								// `reconnectPacket.retryCount`, which is not assigned here, and
								// `sendSeq` keeps its value.
								writePacket(reconnectPacket, true);
							}
						} catch (Throwable t) {
							t.printStackTrace();

							// A failure before any login ends the thread with a "cannot connect"
							// dialog. After login, state 6 makes the next turn retry.
							if (!loggedIn) {
								TT365.clickState = 0;
								TT365.queueMessage(context.serverAddress);
								TT365.mainView.showDialog("无法连接服务器！", 0, null);
								closeAll();
								this.stopped = true;
								return;
							}
							this.state = 6;
						}

						// Only an attempt that got through without an exception moves on to start
						// the reader.
						if (this.state != 6) {
							this.state = 1;
						}
					}
					if (this.state == 1) {
						try {
							this.reader = new ReaderThread(this.context,
									this, this.input);
							this.reader.start();
						} catch (Throwable t) {
							t.printStackTrace();
							this.attempts = 5;
							connectionLost = true;
							this.state = 6;
						}
						if (this.state != 6) {
							this.state = 2;
						}
						System.out.println("plistener=" + this.reader
								+ ", contextStep=" + this.state);
					}
				}
				if (this.state == 2) {
					boolean shouldClose;
					try {
						while (true) {
							Packet packet = null;
							synchronized (this.outQueue) {
								if (!this.outQueue.isEmpty()) {
									packet = (Packet) this.outQueue.firstElement();
									this.outQueue.removeElementAt(0);
								}
							}
							if (packet == null) {
								break;
							}
							// Types 127 and 52 are never recorded. Other packets are tagged with
							// the number `writePacket` is about to assign, mirroring its wrap: if
							// `sendSeq` is 41, `retryCount` becomes 42 and the header then carries
							// 42.
							if ((packet.type != 127) && (packet.type != 52)) {
								packet.retryCount = (this.sendSeq < Short.MAX_VALUE) ? this.sendSeq + 1 : 1;
								if (packet != null) {
									try {
										synchronized (this.sentQueue) {
											this.sentQueue.addElement(packet);
										}
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}
							}
							writePacket(packet, false);
							synchronized (this.sentQueue) {
								// When `sentQueue` holds more than 20 packets, a single type-51
								// byte is written, and `ackSent` stops this loop from sending it
								// again.
								if ((!this.ackSent) && (this.sentQueue.size() > 20)) {
									this.ackSent = true;
									Packet ackPacket = new Packet();
									ackPacket.type = 51;
									writePacket(ackPacket, false);
								}
							}
						}
						// A write error sets state 6, which is turned back into 0 below, so the
						// next turn reconnects.
						shouldClose = this.stopped;
					} catch (Throwable t) {
						this.state = 6;
						shouldClose = false;
					}
					if (shouldClose) {
						break;
					}
					try {
						synchronized (this) {
							this.wait(6000); // also wakes to look at the idle time
						}
					} catch (Throwable t) {
					}
					// Both flags are set, and `closeAll` resets state to 0, so the next turn gives
					// up and shows the idle dialog.
					if (context.idle()) { // nothing sent for the time set in 请设置: disconnect
						idleTimedOut = connectionLost = true;
						closeAll();
					}
				}
				if (this.state == 6) {
					this.state = 0;
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		System.out.println("=====================PS, the end============");
		// Reached when `stopped` ends the loop or a break leaves it. The connection is closed and
		// the server address is queued for `TT365`.
		this.closeAll();

		TT365.queueMessage(context.serverAddress);
	}
}
