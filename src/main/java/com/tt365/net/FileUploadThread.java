/*
 * Uploads one file to a server over a raw socket and resumes from the last byte written whenever a
 * pass breaks off. run() loops, and each pass calls connect(), which opens the first reachable
 * server, sends a GET line, skips one reply line, sends a length-prefixed login payload and checks
 * a three-byte reply code. run() then sends a 'B' header and streams the file from the current
 * offset. Progress goes to the listener's onStart as byte deltas and the server's completion reply
 * goes to onFinish. The socket and both streams are shared fields that disconnect() closes and
 * nulls.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class FileUploadThread extends Thread {

	/**
	 * Static, so one flag covers every instance: run() sets it at the start and clears it after
	 * cleanup.
	 */
	public static boolean running = false;

	public Socket socket;
	public InputStream input;
	public OutputStream output;

	/**
	 * Makes disconnect() close the streams only once per socket; connect() resets it for each new
	 * socket.
	 */
	public boolean closed = false;

	public String appTag = "TT365";
	public File file = null;
	public String fileName = null;
	public long fileSize = 0;

	public String headerA = null;
	public String headerB = null;

	public String host = null;
	public int port = -1;
	public String path = null;

	public TaskCallback listener = null;

	/**
	 * Holds the failure text that run() shows in a dialog when the upload does not complete.
	 */
	public String lastError = "";

	private void send(byte[] bs) throws IOException {
		output.write(bs, 0, bs.length);
	}

	/**
	 * Returns true only when the login reply starts with 0x7d 0x02 0x00; any exception is stored
	 * in lastError and yields false.
	 */
	private boolean connect() 
	{
		// 先关闭以前的
		disconnect();

		String host2 = null;
		String path1 = null;
		int port1 = -1;
		try {

			// 使用常量
			String[] hosts = new String[2];
			int[] ports = new int[2];
			String[] paths = new String[2];
			hosts[0] = "www.upload.example";
			ports[0] = Integer.getInteger("tt365.port", 81);
			paths[0] = "/tt365/weibo";

			hosts[1] = System.getProperty("tt365.server", "203.0.113.10");
			ports[1] = Integer.getInteger("tt365.port", 81);
			paths[1] = "/tt365/weibo";

			boolean isok = false;

			// When checkWifi is set it tries one Wi-Fi reconnect; if the network is still down,
			// the toast is shown at most once per 10 seconds via TT365.startTime.
			if (TT365.checkWifi) {
				isok = TT365.checkNetworkState();
				TT365.wifiConnected = isok;
				if (!isok) {
					TT365.reconnectWifi(false);
					isok = TT365.checkNetworkState();
					TT365.wifiConnected = isok;

					// 现在为2g联网
					if (!isok) {
						long mintimer = System
								.currentTimeMillis();
						if (mintimer - TT365.startTime > 10000) {
							TT365.startTime = mintimer;
							TT365.mainView
									.showToast("当前为2G联网，可能产生流量费！");
						}
					}

				}
			}
			// Shows the Wi-Fi toast once and clears notifyWifi so it does not repeat.
			if (isok && TT365.notifyWifi) {
				// 由2G 变换到wifi联网
				TT365.startTime = System
						.currentTimeMillis();
				TT365.notifyWifi = false;
				TT365.mainView.showToast("当前为wifi联网，不产生流量费！");
			}

			// Hosts are tried in order with a 20 s connect timeout, and failures are swallowed;
			// host2 stays null only if every host fails.
			for (int k = 0; k < hosts.length; k++) {
				try {
					this.socket = new Socket();
					closed = false;

					this.socket.setTcpNoDelay(true);
					this.socket.connect(new InetSocketAddress(hosts[k],
							ports[k]), 20000);

					// This 60 s read timeout also bounds the completion reply read later in run().
					this.socket.setSoTimeout(60000);
					output = this.socket.getOutputStream();

					host2 = hosts[k];
					port1 = ports[k];
					path1 = paths[k];
					break;

				} catch (Throwable e) {
				}
			}

			if (host2 == null) {
				throw new Exception("no one server is OK!");
			}

			// 开始请求
			send(("GET " + path1 + " HTTP/1.1\r\n\r\n").getBytes());
			output.flush();

			this.input = this.socket.getInputStream();
			StreamUtils.skipLine(this.input);
			this.host = host2;
			this.port = port1;
			this.path = path1;

			byte[] namebs = HexCodec.encodeShuffled(ByteCodec
					.encodeUtf8Prefixed(TT365.currentName)).getBytes();
			byte[] descbs = HexCodec.encodeShuffled(ByteCodec
					.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
			byte[] tokenbs = TT365.myToken.getBytes();
			byte[] clientbs = "PC".getBytes();

			if (TT365.latString == null) {
				TT365.latString = "-1.0";
			}
			if (TT365.lngText == null) {
				TT365.lngText = "-1.0";
			}

			byte[] lat3264 = TT365.latString.getBytes();
			byte[] lnt3264 = TT365.lngText.getBytes();
			byte[] lang = ByteCodec
					.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);

			byte[] msg = TT365.pendingMessage.getBytes();

			byte[] groupTitle = TT365.currentTitle.getBytes();

			// Adds 2 length bytes each for name and description and 8 single bytes (six lengths,
			// status, flag); lang carries its own prefix. For example, name and description of 10
			// each, token 4, client 2, lat and lng 4 each, lang 3 and empty msg and title give 49,
			// so the payload is 51 bytes including the leading total length.
			int rbsLen = namebs.length + 2 + descbs.length + 2 + tokenbs.length
					+ 1 + 1 + clientbs.length + 1 + lat3264.length + 1
					+ lnt3264.length + 1 + lang.length + msg.length + 1
					+ 1 + groupTitle.length + 1;
			byte[] payload = new byte[rbsLen + 2];
			byte[] lenbs = ByteCodec.encodeUnsignedShort(rbsLen);
			System.arraycopy(lenbs, 0, payload, 0, lenbs.length);
			int p = lenbs.length;
			lenbs = ByteCodec.encodeShort((short) namebs.length);
			System.arraycopy(lenbs, 0, payload, p, lenbs.length);
			p += 2;

			System.arraycopy(namebs, 0, payload, p, namebs.length);
			p += namebs.length;
			lenbs = ByteCodec.encodeShort((short) descbs.length);
			System.arraycopy(lenbs, 0, payload, p, lenbs.length);
			p += 2;

			System.arraycopy(descbs, 0, payload, p, descbs.length);
			p += descbs.length;
			payload[p] = (byte) tokenbs.length;
			p += 1;
			System.arraycopy(tokenbs, 0, payload, p, tokenbs.length);
			p += tokenbs.length;
			payload[p] = ChatManager.defaultStatus;
			p++;

			payload[p] = (byte) clientbs.length;
			p += 1;
			System.arraycopy(clientbs, 0, payload, p, clientbs.length);
			p += clientbs.length;

			payload[p] = (byte) lat3264.length;
			p += 1;
			System.arraycopy(lat3264, 0, payload, p, lat3264.length);
			p += lat3264.length;

			payload[p] = (byte) lnt3264.length;
			p += 1;
			System.arraycopy(lnt3264, 0, payload, p, lnt3264.length);
			p += lnt3264.length;

			System.arraycopy(lang, 0, payload, p, lang.length);
			p += lang.length;

			payload[p] = (byte) msg.length;

			p += 1;
			System.arraycopy(msg, 0, payload, p, msg.length);

			p += msg.length;
			payload[p] = TT365.messageFlag;

			p += 1;
			payload[p] = (byte) groupTitle.length;
			System.arraycopy(groupTitle, 0, payload, p + 1, groupTitle.length);

			// 发送控制指令
			send(new byte[] { 2 });

			// 发送流水数据
			send(payload);
			output.flush();

			// 只是读取前两位
			byte[] rttL = new byte[2];
			StreamUtils.readFully(this.input, rttL, rttL.length);
			short rttl = ByteCodec.decodeShort(rttL, 0);
			// At least three bytes are needed because the status check below reads indices 0 to 2.
			if (rttl < 3 || rttl > 1000) {
				throw new Exception("rttL=" + rttl);
			}
			byte[] rbs2 = new byte[rttl];
			StreamUtils.readFully(this.input, rbs2, rbs2.length);

			int[] ints = new int[1];
			ByteCodec.decodeUtf8Prefixed(rbs2, 3, ints);
			ByteCodec.decodeUtf8Prefixed(rbs2, 3 + ints[0], ints);

			if (rbs2[0] == (byte) (0x7d) && rbs2[1] == (byte) (0x02)
					&& rbs2[2] == (byte) (0x00)) {
				return true;
			}
		} catch (Throwable e) {
			lastError = "ex=" + e.toString();
		}

		return false;

	}

	/**
	 * Closes output, input and socket each in its own try so one failure does not stop the rest,
	 * then nulls them.
	 */
	private void disconnect() {
		if (!closed) {
			closed = true;

			try {
				if (output != null) {
					output.close();
				}
			} catch (Throwable e) {
			}
			output = null;
			try {
				if (input != null) {
					input.close();
				}
			} catch (Throwable e) {
			}
			input = null;
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (Throwable e) {
			}
			this.socket = null;
		}
	}

	@Override
	public final void run() {
		this.running = true;

		boolean success = false;
		// 每传输约2%的数据通知一次进度
		int x = (int) ((this.fileSize * 2L) / 100L);
		RandomAccessFile raf = null;
		try {

			this.fileSize = this.file.length();
			raf = new RandomAccessFile(this.file, "r");
			long start = 0;
			byte[] rbs = new byte[0x6000];
			// Counts connects since the last byte was written; data flow resets it, and a fifth
			// connect without data ends the upload.
			int reconn = 0;
			// Set once every byte is written, so the next pass skips reconnecting and reads the
			// completion reply instead.
			boolean next = false;
			boolean first = false;
			int sentbytes = 0;
			int lastLen = 0;
			long lastTime = 0;
			for (;;) {

				if (!next) {
					boolean ok = true;
					boolean connected = connect();
					reconn++;
					// A failed connect ends the loop at once, while a connected pass that breaks
					// off loops back for another connect.
					if (!connected) {
						this.lastError = "connect fail. " + this.lastError;
						ok = false;
					} else {
						if (reconn > 4) {
							// 中断重连次数太多
							this.lastError = "连续" + reconn + "重连未传输1个byte. "
									+ this.lastError;
							ok = false;
						} else {
							if (this.listener != null && !first) {
								first = true;
							}
						}

					}
					if (ok) {
						try {
							byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(this.fileName);
							byte[] fileLen = ByteCodec.encodeLong(this.fileSize);
							byte[] fileStart = ByteCodec.encodeLong(start);
							byte[] headerABytes = ByteCodec.encodeUtf8Prefixed(this.headerA);
							byte[] headerBBytes = ByteCodec.encodeUtf8Prefixed(this.headerB);

							// The length after 'B' counts only the header fields that follow it,
							// not the 3-byte prefix.
							int h = 0;
							h += nameBytes.length;
							h += fileLen.length + fileStart.length;
							h += headerABytes.length;

							byte[] lenbs = ByteCodec.encodeUnsignedShort(h+
									headerBBytes.length);

							send(new byte[] { (byte) 'B', lenbs[0], lenbs[1] });

							send(nameBytes);

							send(fileLen);
							send(fileStart);

							send(headerABytes);

							send(headerBBytes);

							output.flush();

							// Seeking to start makes a resumed pass continue from the first byte
							// not yet written.
							raf.seek(start);

							int rlen = rbs.length;
							long lastsize = this.fileSize - start;

							// Reads are capped by the bytes left; for example, with 30,000 bytes
							// from 0 it reads 24,576, then 5,424, then stops at 0.
							if (rlen > lastsize) {
								rlen = (int) lastsize;
							}
							while (rlen > 0) {
								int bjlen = raf.read(rbs, 0, rlen);
								if (bjlen == -1) {
									break;
								}
								output.write(rbs, 0, bjlen);

								sentbytes += bjlen;

								if (reconn > 0) {
									// 已传输数据, 重连次数归零
									reconn = 0;
								}

								// onStart receives the bytes sent since the last report, but only
								// after at least x more bytes and more than 500 ms.
								if (sentbytes - lastLen >= x) {
									long curTime = System
											.currentTimeMillis();
									if (curTime - lastTime > 500) { // 每0.5秒最多通知一次进度
										lastTime = curTime;
										if (this.listener != null) {
											this.listener.onStart(sentbytes - lastLen);
										}
										lastLen = sentbytes;
									}
								}
								start = start + bjlen;
								raf.seek(start);

								rlen = rbs.length;
								lastsize = this.fileSize - start;
								if (rlen > lastsize) {
									rlen = (int) lastsize;
								}
							}
							// Reports whatever remains below the threshold once the pass ends.
							if (lastLen != sentbytes) {
								if (this.listener != null) {
									this.listener.onStart(sentbytes - lastLen);
								}
								lastLen = sentbytes;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							this.lastError = e.toString();
						}

						// Success means every byte was written; the server's reply is read on the
						// next iteration.
						if (this.fileSize <= start) {
							success = true;
							next = true; // 不需要重连啦
						}
						continue;
					}
					break;
				}

				// 接收下来的数据
				byte[] lenbs = new byte[2];
				// The completion reply has a 2-byte length from 1 to 1000; a first byte of 1 is
				// followed by a long that is passed to onFinish as the last-modified time.
				StreamUtils.readFully(this.input, lenbs, 2);
				short rttl = ByteCodec.decodeShort(lenbs, 0);
				if (rttl <= 0 || rttl > 1000) {
					throw new Exception("rttL=" + rttl);
				}
				byte[] rbs2 = new byte[rttl];
				StreamUtils.readFully(this.input, rbs2, rbs2.length);
				System.out.println("rbs1[0]=" + rbs2[0]);
				if (rbs2[0] == 1) {
					long lastModifiedTime = ByteCodec.decodeLong(rbs2, 1);
					System.out.println("lastmodified=" + lastModifiedTime
							+ ", listener=" + this.listener);
					if (this.listener != null) {
						this.listener.onFinish(this.fileName,
								lastModifiedTime);
					}

				}
				break;

			}
		} catch (Throwable e) {
			// Replaces lastError with the localized failure text, for example when the reply
			// length is out of range.
			lastError = TT365.strings.lookup("Connect.fail") + ". ex="
					+ e.toString();

		}
		// The dialog appears only if the whole file was not written, even when the completion
		// reply later failed.
		if (!success) {

			TT365.mainView.showDialog(lastError, 0, null);

		}
		FileUtil.syncFile(raf);
		FileUtil.syncAndClose(raf);

		// Cleanup runs after the dialog, and running is cleared before onError is called.
		disconnect();
		this.running = false;
		if (this.listener != null) {
			this.listener.onError("");
		}
	}
}
