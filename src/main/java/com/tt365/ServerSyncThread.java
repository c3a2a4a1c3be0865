/*
 * Runs one synchronisation session on its own thread. After an optional network check, it connects
 * to the first reachable of two servers, sends a GET line and then a type-2 packet built from
 * TT365 profile fields. If the reply starts with bytes 125, 2, 0, each TimedText in items is sent
 * in turn with its cached 12-byte etag. A type-3 reply brings a replacement image, which is saved
 * to the thumbnail cache along with a fresh etag file. Afterwards the socket and streams are
 * closed once, and listener learns whether any image was updated.
 */
package com.tt365;

import com.tt365.net.ChatManager;
import com.tt365.storage.EtagStore;
import com.tt365.storage.ThumbnailCache;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class ServerSyncThread extends Thread {
	public Socket socket = null;
	public InputStream inputStream;
	public OutputStream outputStream2;
	/**
	 * Set true by the cleanup block so that the streams and socket are closed only once.
	 */
	public boolean closed = false;
	/**
	 * TimedText entries to sync. When this is null, run does nothing at all and doesn't notify the
	 * listener.
	 */
	public ArrayList items = null;
	/**
	 * Optional. It gets onVisibilityChanged(updated, true) after the session, whether the session
	 * succeeded or failed.
	 */
	public VisibilityListener listener = null;

	public ServerSyncThread(ArrayList itemList2) {
		this.items = itemList2;
	}

	/**
	 * Writes the whole array without flushing; run flushes after each complete message.
	 */
	private void write(byte[] packetData) throws IOException {
		outputStream2.write(packetData, 0, packetData.length);
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
	 * ends early. The buffer starts at no more than 8192 bytes, so a large declared length doesn't
	 * allocate everything up front. A length of zero returns an empty array.
	 */
	private static byte[] readPayload(InputStream in, int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}

	@Override
	public final void run() {
		if (this.items != null) {
			// Becomes true only after at least one type-3 reply has been stored.
			boolean updated = false;
			byte[] packetData;
			try {
				String[] hosts;
				int[] ports;
				String[] paths;
				boolean retry;
				boolean networkReady = false;
				int connectedIndex = -1;
				hosts = new String[2];
				ports = new int[2];
				paths = new String[2];
				hosts[0] = "www.chat-server.example";
				ports[0] = Integer.getInteger("tt365.port", 81);
				paths[0] = "/app/weibo";
				hosts[1] = System.getProperty("tt365.server", "203.0.113.10");
				ports[1] = Integer.getInteger("tt365.port", 81);
				paths[1] = "/app/weibo";
				// When wifi checking is on, a failed check triggers reconnectWifi(false) and one
				// recheck. If the network is still down, a tip is shown at most once per 10
				// seconds, using TT365.startTime as the throttle.
				if (TT365.checkWifi) {
					networkReady = TT365.checkNetworkState();
					TT365.wifiConnected = networkReady;
					if (!networkReady) {
						TT365.reconnectWifi(false);
						networkReady = TT365.checkNetworkState();
						TT365.wifiConnected = networkReady;
						if (!networkReady) {
							long nowTime2 = System.currentTimeMillis();
							if (nowTime2 - TT365.startTime > 10000) {
								TT365.startTime = nowTime2;
								TT365.mainView.showTip("\u5f53\u524d\u4e3a2G\u8054\u7f51\uff0c\u53ef\u80fd\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
							}
						}
					}
				}
				// The wifi notice is shown once and clears its flag. It appears only when checking
				// was on and passed, since networkReady stays false otherwise.
				if (networkReady && TT365.showWifiNotice) {
					TT365.startTime = System.currentTimeMillis();
					TT365.showWifiNotice = false;
					TT365.mainView.showTip("\u5f53\u524d\u4e3awifi\u8054\u7f51\uff0c\u4e0d\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
				}
				retry = false;
				// once a host has failed, all remaining hosts are tried
				for (int n = 0; n < hosts.length; n++) {
					try {
						// Each attempt uses a fresh socket with Nagle disabled, a 15 s connect
						// timeout and a 60 s read timeout. The index of the host that connected
						// selects the path used in the request line.
						this.socket = new Socket();
						this.socket.setTcpNoDelay(true);
						this.socket.connect(new InetSocketAddress(hosts[n], ports[n]), 15000);
						this.socket.setSoTimeout(60000);
						this.outputStream2 = this.socket.getOutputStream();
						connectedIndex = n;
					} catch (Throwable th2) {
						retry = true;
					}
					if (!retry)
						break;
				}
				// Without any connection, this throws into the outer handler, which shows the
				// connect-failure tip and goes straight to cleanup.
				if (connectedIndex == -1) {
					throw new Exception("no one server is OK!");
				}
				// The request line is followed directly by a blank line with no headers. One
				// response line is then skipped before the binary exchange starts.
				write(("GET " + paths[connectedIndex] + " HTTP/1.1\r\n\r\n").getBytes());
				this.outputStream2.flush();
				this.inputStream = this.socket.getInputStream();
				StreamUtils.skipLine(this.inputStream);
				// Nickname and description go through encodeUtf8Prefixed and then encodeShuffled
				// before being turned into bytes.
				byte[] nicknameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
				byte[] descriptionBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription))
						.getBytes();
				byte[] uqBytes = TT365.myToken.getBytes();
				byte[] languageBytes = TT365.atPrefix.getBytes();
				// Missing coordinates are replaced with "-1.0" in TT365 itself, so later reads see
				// that default as well.
				if (TT365.latString == null) {
					TT365.latString = "-1.0";
				}
				if (TT365.lngText == null) {
					TT365.lngText = "-1.0";
				}
				byte[] latBytes = TT365.latString.getBytes();
				byte[] lngBytes = TT365.lngText.getBytes();
				byte[] languageNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
				byte[] addressBytes = TT365.pendingMessage.getBytes();
				byte[] phoneBytes = TT365.currentTitle.getBytes();
				// Adds up every field with its prefix: two length bytes each for nickname and
				// description, and one length byte each for token, prefix, latitude, longitude,
				// pending message and title. It also counts one byte each for status and client
				// flag, languageNameBytes as they are, and 8 bytes for the trailing long. The
				// array adds 2 bytes for the length header itself.
				int packetLength = (nicknameBytes.length + 2) + (descriptionBytes.length + 2) + (uqBytes.length + 1) + 1
						+ (languageBytes.length + 1) + (latBytes.length + 1) + (lngBytes.length + 1)
						+ languageNameBytes.length + (addressBytes.length + 1) + 1 + (phoneBytes.length + 1) + 8;
				packetData = new byte[(packetLength + 2)];
				// The header holds packetLength, which excludes the header's own two bytes. From
				// here on, offset tracks the next write position.
				byte[] unusedBytes = ByteCodec.encodeUnsignedShort(packetLength);
				int offset = 0 + unusedBytes.length;
				System.arraycopy(unusedBytes, 0, packetData, 0, unusedBytes.length);
				unusedBytes = ByteCodec.encodeShort((short) nicknameBytes.length);
				System.arraycopy(unusedBytes, 0, packetData, offset, unusedBytes.length);
				offset += 2;
				System.arraycopy(nicknameBytes, 0, packetData, offset, nicknameBytes.length);
				offset += nicknameBytes.length;
				unusedBytes = ByteCodec.encodeShort((short) descriptionBytes.length);
				System.arraycopy(unusedBytes, 0, packetData, offset, unusedBytes.length);
				offset += 2;
				System.arraycopy(descriptionBytes, 0, packetData, offset, descriptionBytes.length);
				offset += descriptionBytes.length;
				packetData[offset] = (byte) uqBytes.length;
				offset++;
				System.arraycopy(uqBytes, 0, packetData, offset, uqBytes.length);
				offset += uqBytes.length;
				// One status byte from ChatManager follows the token, with no length prefix.
				packetData[offset] = ChatManager.defaultStatus;
				offset++;
				packetData[offset] = (byte) languageBytes.length;
				offset++;
				System.arraycopy(languageBytes, 0, packetData, offset, languageBytes.length);
				offset += languageBytes.length;
				packetData[offset] = (byte) latBytes.length;
				offset++;
				System.arraycopy(latBytes, 0, packetData, offset, latBytes.length);
				offset += latBytes.length;
				packetData[offset] = (byte) lngBytes.length;
				offset++;
				System.arraycopy(lngBytes, 0, packetData, offset, lngBytes.length);
				offset += lngBytes.length;
				// Copied without an added length byte, unlike the neighbouring fields.
				System.arraycopy(languageNameBytes, 0, packetData, offset, languageNameBytes.length);
				offset += languageNameBytes.length;
				packetData[offset] = (byte) addressBytes.length;
				offset++;
				System.arraycopy(addressBytes, 0, packetData, offset, addressBytes.length);
				offset += addressBytes.length;
				packetData[offset] = TT365.clientFlag;
				offset++;
				packetData[offset] = (byte) phoneBytes.length;
				offset++;
				System.arraycopy(phoneBytes, 0, packetData, offset, phoneBytes.length);
				offset += phoneBytes.length;
				// The last 8 bytes hold getItemPages for the current name. They end exactly at the
				// end of packetData, so offset isn't advanced.
				unusedBytes = ByteCodec.encodeLong(TT365.getItemPages(TT365.currentName));
				System.arraycopy(unusedBytes, 0, packetData, offset, unusedBytes.length);
				// A single type byte 2 is written before the packet, and one flush sends both.
				write(new byte[] { 2 });
				write(packetData);
				this.outputStream2.flush();
				byte[] lenBytes = new byte[2];
				// The reply starts with a 2-byte length. A value below 3 or above 1000 aborts the
				// session through the failure path.
				StreamUtils.readFully(this.inputStream, lenBytes, 2);
				int returnedLength = ByteCodec.decodeShort(lenBytes, 0);
				if (returnedLength < 3 || returnedLength > 1000) {
					throw new Exception("rttL=" + returnedLength);
				}
				byte[] responseData = new byte[returnedLength];
				StreamUtils.readFully(this.inputStream, responseData, returnedLength);
				int[] pos = new int[1];
				ByteCodec.decodeUtf8Prefixed(responseData, 3, pos);
				ByteCodec.decodeUtf8Prefixed(responseData, pos[0] + 3, pos);
				// Only this exact three-byte status starts the per-item exchange. Any other reply
				// ends the session quietly with updated still false.
				if (responseData[0] == 125 && responseData[1] == 2 && responseData[2] == 0) {
					int i = 0;
					while (true) {
						if (i >= this.items.size()) {
							break;
						}
						TimedText item = (TimedText) this.items.get(i);
						// A stored etag is dropped when the item's time is 0 or its .ttjpg image
						// is missing from dirCacheG, so the request then goes out without an etag.
						byte[] etagData = EtagStore.readEtag(item.time);
						if (etagData != null) {
							if (item.time == 0) {
								etagData = null;
							} else if (!new File(TT365.dirCacheG, item.time + ".ttjpg").exists()) {
								etagData = null;
							}
						}
						byte[] textData = ByteCodec.encodeUtf8Prefixed(item.text);
						// The request length counts the text, plus the etag only when it is
						// exactly 12 bytes. The header is byte 73 followed by that length in two
						// bytes, so a 20-byte text with a valid etag gives a length of 32.
						int packetEnd = textData.length;
						if (etagData != null && etagData.length == 12) {
							packetEnd += etagData.length;
						}
						byte[] lastLenBytes = new byte[3];
						byte[] packetLen = ByteCodec.encodeUnsignedShort(packetEnd);
						lastLenBytes[0] = (byte) 73;
						lastLenBytes[1] = packetLen[0];
						lastLenBytes[2] = packetLen[1];
						write(lastLenBytes);
						write(textData);
						if (etagData != null && etagData.length == 12) {
							write(etagData);
						}
						this.outputStream2.flush();
						lenBytes = new byte[4];
						StreamUtils.readFully(this.inputStream, lenBytes, 4);
						// Each reply is framed by a 4-byte length that must be at least 1, which
						// also guarantees that responseData[0] exists.
						int len4 = ByteCodec.decodeInt(lenBytes, 0);
						if (len4 < 1) {
							throw new Exception("rttL=" + len4);
						}
						responseData = readPayload(this.inputStream, len4);
						// A type-3 reply needs 13 header bytes: the type byte, an 8-byte etag at
						// offset 1 and a 4-byte crc at offset 9. The image bytes follow from
						// offset 13.
						if (responseData[0] == 3 && responseData.length < 13) {
							throw new Exception("rttL=" + len4);
						}
						int[] posLen = new int[1];
						if (responseData[0] == 3) {
							long newEtag = ByteCodec.decodeLong(responseData, 1);
							int newCrc = ByteCodec.decodeInt(responseData, 9);
							// The image is saved for every type-3 reply, but the etag file is
							// written only when the time is nonzero.
							ThumbnailCache.saveJpgById(TT365.dirCacheG, item.time, responseData, 13,
									responseData.length - 13);
							long itemTime = item.time;
							if (itemTime != 0) {
								if (itemTime != 0) {
									try {
										File etagFile = new File(TT365.dirCacheH, itemTime + ".etag");
										if (!etagFile.exists()) {
											etagFile.createNewFile();
										}
										// The etag file holds 12 bytes, the long followed by the
										// int, which matches the 12-byte length a stored etag
										// needs in order to be sent.
										byte[] newData = new byte[12];
										byte[] timeBytes = ByteCodec.encodeLong(newEtag);
										byte[] crcBytes = ByteCodec.encodeInt(newCrc);
										System.arraycopy(timeBytes, 0, newData, 0, 8);
										System.arraycopy(crcBytes, 0, newData, 8, 4);
										// Write failures are ignored, and syncAndClose is still
										// called, even with a null stream when opening failed.
										FileOutputStream out = null;
										try {
											out = new FileOutputStream(etagFile);
											out.write(newData, 0, newData.length);
											out.flush();
										} catch (Throwable th) {
										}
										FileUtil.syncAndClose(out);
									} catch (Throwable th22) {
										th22.printStackTrace();
									}
								}
							}
							updated = true;
						} else {
							// Other reply types leave the cache untouched, and the loop moves on
							// to the next item.
							ByteCodec.decodeUtf8Prefixed(responseData, 1, posLen);
						}
						i++;
					}
				}
			} catch (Throwable th222) {
				// Any error, including a timeout or a rejected length, shows the localized
				// Connect.fail tip and skips the remaining items. updated keeps whatever the
				// earlier items set.
				TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
				th222.printStackTrace();
			}
			// Cleanup runs after both success and failure. Each close is attempted separately so
			// that one failing close doesn't stop the others, and each reference is nulled
			// afterwards.
			if (!this.closed) {
				this.closed = true;
				try {
					if (this.outputStream2 != null) {
						this.outputStream2.close();
					}
				} catch (Throwable th3) {
				}
				this.outputStream2 = null;
				try {
					if (this.inputStream != null) {
						this.inputStream.close();
					}
				} catch (Throwable th2222) {
				}
				this.inputStream = null;
				try {
					if (this.socket != null) {
						this.socket.close();
					}
				} catch (Throwable th22222) {
				}
				this.socket = null;
			}
			// The listener is notified after cleanup, and its exceptions are swallowed so the
			// thread always ends normally.
			if (this.listener != null) {
				try {
					this.listener.onVisibilityChanged(updated, true);
				} catch (Throwable th222222) {
				}
			}
		}
	}
}
