/*
 * Connects on a background thread to the first reachable of two servers and sends an HTTP-style
 * GET line followed by a binary login packet built from TT365 static state. If the reply starts
 * with the expected header, it sends the titles of the Book list and stores the returned
 * timestamps back into those books. Network checks may show a tip first, and any failure is shown
 * as a connect-failure tip. The streams and socket are closed afterwards, and callback.reset runs
 * only when timestamps were stored.
 */
package com.tt365;

import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;

public final class ServerConnector extends Thread {
	public Socket socket;
	public InputStream inputStream;
	public OutputStream outputStream;
	public boolean closed = false;
	/**
	 * Entries must be Book instances; with a null list run returns at once.
	 */
	public ArrayList items = null;
	public UpdateListener callback = null;

	public ServerConnector(ArrayList entries) {
		items = entries;
	}

	private void writeBytes(byte[] bytes) throws IOException {
		outputStream.write(bytes, 0, bytes.length);
	}

	@Override
	public final void run() {
		if (items == null)
			return;

		boolean updated = false;

		try {
			String[] hosts = new String[2];
			int[] ports = new int[2];
			String[] paths = new String[2];
			hosts[0] = "www.server.example";
			// Integer.getInteger reads the system property and falls back to 81; both hosts share
			// the same port property.
			ports[0] = Integer.getInteger("tt365.port", 81);
			paths[0] = "/service/weibo";
			hosts[1] = System.getProperty("tt365.server", "203.0.113.10");
			ports[1] = Integer.getInteger("tt365.port", 81);
			paths[1] = "/service/weibo";
			boolean hostFound = false;
			int hostIndex = -1;
			boolean wifi = false;

			// When network checking is on and the state check fails, one reconnect is tried; if it
			// still fails, a tip is shown no more than once every 10 seconds, timed through
			// TT365.startTime.
			if (TT365.checkNetwork) {
				wifi = TT365.checkNetworkState();
				TT365.wifiConnected = wifi;
				if (!wifi) {
					TT365.reconnectWifi(false);
					wifi = TT365.checkNetworkState();
					TT365.wifiConnected = wifi;
					if (!wifi) {
						long now = System.currentTimeMillis();
						if (now - TT365.startTime > 10 * 1000) {
							TT365.startTime = now;
							TT365.mainView.showTip("\u5f53\u524d\u4e3a2G\u8054\u7f51\uff0c\u53ef\u80fd\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
						}
					}
				}
			}

			if (wifi && TT365.showWifiTip) {
				TT365.startTime = System.currentTimeMillis();
				TT365.showWifiTip = false;
				TT365.mainView.showTip("\u5f53\u524d\u4e3awifi\u8054\u7f51\uff0c\u4e0d\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
			}

			// Hosts are tried in order with a 20-second connect timeout and a 30-second read
			// timeout, and the first success stops the loop.
			for (int i = 0; i < hosts.length; i++) {
				try {
					hostFound = false;
					socket = new Socket();
					socket.setTcpNoDelay(true);
					SocketAddress endpoint = new InetSocketAddress(hosts[i], ports[i]);
					socket.connect(endpoint, 20 * 1000);
					socket.setSoTimeout(30 * 1000);
					outputStream = socket.getOutputStream();
					hostFound = true;
					hostIndex = i;
				} catch (Throwable t) {
					hostFound = false;
				}
				if (hostFound)
					break;
			}

			// hostIndex stays -1 only if every connect failed; the exception goes to the outer
			// catch.
			if (hostIndex == -1)
				throw new Exception("no one server is OK!");

			byte[] buffer = ("GET " + paths[hostIndex] + " HTTP/1.1\r\n\r\n").getBytes();
			writeBytes(buffer);
			outputStream.flush();

			inputStream = socket.getInputStream();
			// Only the first response line is consumed before the binary exchange begins.
			StreamUtils.skipLine(inputStream);

			byte cmdType = 2;
			byte[] title = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
			byte[] author = ByteCodec.encodeUtf8Prefixed(TT365.currentDescription);

			// Name and description are length-prefixed UTF-8, then converted by
			// HexCodec.encodeShuffled and turned into bytes with the default charset.
			byte[] titleBytes = HexCodec.encodeShuffled(title).getBytes();
			byte[] authorBytes = HexCodec.encodeShuffled(author).getBytes();
			byte[] tokenBytes = TT365.myToken.getBytes();

			if (TT365.latString == null)
				TT365.latString = "-1.0";
			if (TT365.lngText == null)
				TT365.lngText = "-1.0";
			String osName = "PC";

			byte[] latGot = TT365.latString.getBytes();
			byte[] lngGot = TT365.lngText.getBytes();
			byte[] osBytes = osName.getBytes();
			String langName = TT365.languageNames[TT365.languageIndex];
			byte[] langBytes = ByteCodec.encodeUtf8Prefixed(langName);
			byte[] msgBytes = TT365.pendingMessage.getBytes();
			byte[] nameBytes2 = TT365.currentTitle.getBytes();

			// the trailing 8 bytes carry the user id
			int contentLen = 2 + titleBytes.length + 2 + authorBytes.length + 1 + tokenBytes.length + 1
					+ 1 + osBytes.length + 1 + latGot.length + 1 + lngGot.length + langBytes.length + 1 + msgBytes.length
					+ 1 + 1 + nameBytes2.length + 8;
			// The packet is a 2-byte length that excludes itself, then contentLen bytes of fields;
			// the one-byte length fields keep only the low 8 bits, so those values are expected to
			// stay below 256.
			int totalLen = 2 + contentLen;
			byte[] dataToBe = new byte[totalLen];

			byte[] lenBytes = ByteCodec.encodeUnsignedShort(contentLen);
			System.arraycopy(lenBytes, 0, dataToBe, 0, lenBytes.length);
			int pos = 0 + lenBytes.length;

			// Name and description carry 2-byte lengths, and most other fields carry 1-byte
			// lengths; the language bytes already include their own prefix from
			// encodeUtf8Prefixed.
			byte[] thisLen = ByteCodec.encodeShort((short) titleBytes.length);
			System.arraycopy(thisLen, 0, dataToBe, pos, thisLen.length);
			pos += 2;
			System.arraycopy(titleBytes, 0, dataToBe, pos, titleBytes.length);
			pos += titleBytes.length;

			thisLen = ByteCodec.encodeShort((short) authorBytes.length);
			System.arraycopy(thisLen, 0, dataToBe, pos, thisLen.length);
			pos += 2;
			System.arraycopy(authorBytes, 0, dataToBe, pos, authorBytes.length);
			pos += authorBytes.length;

			dataToBe[pos] = (byte) tokenBytes.length;
			pos++;
			System.arraycopy(tokenBytes, 0, dataToBe, pos, tokenBytes.length);
			pos += tokenBytes.length;

			// The status byte has no length prefix.
			dataToBe[pos] = ChatManager.defaultStatus;
			pos++;

			dataToBe[pos] = (byte) osBytes.length;
			pos++;
			System.arraycopy(osBytes, 0, dataToBe, pos, osBytes.length);
			pos += osBytes.length;

			dataToBe[pos] = (byte) latGot.length;
			pos++;
			System.arraycopy(latGot, 0, dataToBe, pos, latGot.length);
			pos += latGot.length;

			dataToBe[pos] = (byte) lngGot.length;
			pos++;
			System.arraycopy(lngGot, 0, dataToBe, pos, lngGot.length);
			pos += lngGot.length;

			System.arraycopy(langBytes, 0, dataToBe, pos, langBytes.length);
			pos += langBytes.length;

			dataToBe[pos] = (byte) msgBytes.length;
			pos++;
			System.arraycopy(msgBytes, 0, dataToBe, pos, msgBytes.length);
			pos += msgBytes.length;

			dataToBe[pos] = TT365.clientFlag;
			pos++;

			dataToBe[pos] = (byte) nameBytes2.length;
			pos++;
			System.arraycopy(nameBytes2, 0, dataToBe, pos, nameBytes2.length);
			pos += nameBytes2.length;

			// The 8-byte user id fills the last bytes, so pos reaches totalLen exactly.
			byte[] userIdBytes = ByteCodec.encodeLong(TT365.getUserId(TT365.currentName));
			System.arraycopy(userIdBytes, 0, dataToBe, pos, userIdBytes.length);

			// The command byte 2 goes out on its own, ahead of the length-prefixed packet.
			buffer = new byte[1];
			buffer[0] = cmdType;
			writeBytes(buffer);
			writeBytes(dataToBe);
			outputStream.flush();

			buffer = new byte[2];
			StreamUtils.readFully(inputStream, buffer, 2);
			short sj = ByteCodec.decodeShort(buffer, 0);
			// A reply length outside 3 to 1000 aborts the run.
			if (sj < 3 || sj > 1000)
				throw new Exception("rttL=" + sj);
			byte[] rttBytes = new byte[sj];
			StreamUtils.readFully(inputStream, rttBytes, sj);
			int[] rttToBe = new int[1];
			// Two prefixed strings are read from offset 3, with rttToBe[0] added to bo to reach
			// the second one.
			int bo = 3;
			ByteCodec.decodeUtf8Prefixed(rttBytes, bo, rttToBe);
			bo += rttToBe[0];
			ByteCodec.decodeUtf8Prefixed(rttBytes, bo, rttToBe);

			// Only a reply starting with '}', 2, 0 moves on to the book exchange.
			if (rttBytes[0] == '}' && rttBytes[1] == 2 && rttBytes[2] == 0) {
				int count = items.size();
				byte[][] eBytes = new byte[count][];
				// The length counts the 2-byte count field plus each encoded title, so two titles
				// of 7 and 9 bytes give 18; the message is type 19, the length, the count and then
				// the titles.
				int totalBytes = 2;
				for (int i = 0; i < count; i++) {
					eBytes[i] = ByteCodec.encodeUtf8Prefixed(((Book) items.get(i)).title);
					totalBytes += eBytes[i].length;
				}

				byte[] buf = ByteCodec.encodeUnsignedShort(totalBytes);
				writeBytes(new byte[] { 19 });
				writeBytes(buf);
				writeBytes(ByteCodec.encodeUnsignedShort(count));

				for (int i = 0; i < count; i++) {
					writeBytes(eBytes[i]);
				}
				outputStream.flush();

				buffer = new byte[2];
				StreamUtils.readFully(inputStream, buffer, 2);
				short replyLen = ByteCodec.decodeShort(buffer, 0);
				buffer = new byte[replyLen];
				StreamUtils.readFully(inputStream, buffer, replyLen);
				byte replyType = buffer[0];
				short replyCount = ByteCodec.decodeShort(buffer, 1);
				// In a type-3 reply the count sits at offset 1 and 8-byte timestamps follow from
				// offset 3, assigned to the books in list order.
				if (replyType == 3) {
					bo = 3;
					for (int i = 0; i < replyCount; i++) {
						((Book) items.get(i)).timestamp = ByteCodec.decodeLong(buffer, bo);
						bo += 8;
					}
					updated = true;
				}
			}
		} catch (Throwable t) {
			// Any failure is shown as a tip here, and cleanup still runs.
			TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
			t.printStackTrace();
		}

		// The closed flag stops a second close, and each close has its own catch so one failure
		// does not skip the others.
		if (!closed) {
			closed = true;
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Throwable ignored) {
			}
			outputStream = null;
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Throwable ignored) {
			}
			inputStream = null;
			try {
				if (socket != null)
					socket.close();
			} catch (Throwable ignored) {
			}
			socket = null;
		}
		// The callback runs only after the connection is closed and only when timestamps were
		// stored.
		if (updated && callback != null) {
			try {
				callback.reset();
			} catch (Throwable ignored) {
			}
		}
	}
}
