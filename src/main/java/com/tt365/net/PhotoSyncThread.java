/*
 * Runs one network exchange on a worker thread: it connects to the first reachable server, sends a
 * login packet and checks the reply, then works according to `mode`. Modes 1, 8 and 9 request each
 * listed item, fill the matching `PictureStore` in `group` and save its images. Mode 2 requests
 * one image per `PhotoItem` in `entries` and saves it under `albumId`. Every image is stored with
 * a random-length header holding its first two and last two bytes, which are overwritten with 't'
 * in the body. Streams and socket are closed once at the end of `run`.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.blacklist.data.PictureStore;
import com.tt365.blacklist.data.TreeNode;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.album.PhotoItem;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.RandomUtil;
import com.tt365.util.StreamUtils;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class PhotoSyncThread extends Thread {
	/**
	 * Opened by `connect` and closed together at the end of `run`; `input` is set only after the
	 * GET line has been sent.
	 */
	public Socket socket = null;
	public InputStream input = null;
	public OutputStream output = null;
	/**
	 * Makes the cleanup at the end of `run` happen at most once.
	 */
	public boolean closed = false;
	public String tag = "TT365";
	/**
	 * `paths`, `itemIds` and `albumIds` are parallel arrays indexed by item; an id of -1 skips
	 * that index.
	 */
	public String[] paths = null;
	public int[] itemIds = null;
	/**
	 * Item i is written into `children[height + i]`, while the mode 8 and 9 callbacks report
	 * `children[0]`.
	 */
	public TreeNode group = null;
	/*
	 * 1, 8 or 9: fetch the items listed in paths/itemIds; 2: download the images of entries
	 */
	public int mode = 1;
	/**
	 * Holds `PhotoItem` objects in mode 2; only their `title` is sent.
	 */
	public ArrayList entries = null;
	/**
	 * Receives `onFinish` once per entry the server answered with status 1, whether or not its
	 * image was stored.
	 */
	public TaskCallback listener = null;
	public String key = null;
	public int sessionId = -1;
	public PictureStore current = null;
	public WeiboPage callback = null;
	/**
	 * `albumId` names the image directory in mode 2; `albumIds[i]` names it in the other modes and
	 * becomes the item timestamp.
	 */
	public long albumId = 0;
	public long[] albumIds = null;

	/**
	 * The first argument is not used; this constructor always selects mode 2.
	 */
	public PhotoSyncThread(int dumb, long albumId) {
		this.mode = 2;
		this.albumId = albumId;
	}

	public PhotoSyncThread(int mode, long[] albumIds) {
		this.mode = mode;
		this.albumIds = albumIds;
	}

	/**
	 * Writes the whole buffer without flushing; callers flush after the last part of a request.
	 */
	private void send(byte[] buff) throws IOException {
		output.write(buff, 0, buff.length);
	}

	/**
	 * Resolves `name` inside `dir` and throws if its canonical path does not start with `dir`'s
	 * canonical path plus a separator, so a server-supplied name such as "../x" is rejected before
	 * any file is created.
	 */
	private static File childFile(File dir, String name) throws IOException {
		File f = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!f.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("invalid file name: " + name);
		}
		return f;
	}

	/**
	 * Returns true only when the server accepts the login; it throws when no server connects or
	 * the reply length is out of range.
	 */
	private boolean connect() throws Exception {
		boolean okFlagOne = false;
		String hostname[] = null;
		int hostport[] = null;
		String command[] = null;
		hostname = new String[2];
		hostport = new int[2];
		command = new String[2];
		hostname[0] = "www.server.example";
		// Both entries read the same `tt365.port` system property, defaulting to 81.
		hostport[0] = Integer.getInteger("tt365.port", 81);
		command[0] = "/tt365/weibo";
		hostname[1] = System.getProperty("tt365.server2", "203.0.113.120");
		hostport[1] = Integer.getInteger("tt365.port", 81);
		command[1] = "/tt365/weibo";
		// If the first network check fails, Wi-Fi is reconnected and checked again before the tip
		// is shown.
		if (TT365.networkCheck) {
			okFlagOne = TT365.checkNetworkState();
			TT365.wifiActive = okFlagOne;
			if (!okFlagOne) {
				TT365.reconnectWifi(false);
				okFlagOne = TT365.checkNetworkState();
				TT365.wifiActive = okFlagOne;
				if (!okFlagOne) {
					long currTime = System.currentTimeMillis();
					// The tip is shown at most once per 10 seconds, using `TT365.startTime` as the
					// last-shown time.
					if (currTime - TT365.startTime > 1000 * 10) {
						TT365.startTime = currTime;
						TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
					}
				}
			}
		}
		// The Wi-Fi tip is shown once, then `wifiTipPending` is cleared; it also resets the
		// 10-second throttle.
		if (okFlagOne && TT365.wifiTipPending) {
			TT365.startTime = System.currentTimeMillis();
			TT365.wifiTipPending = false;
			TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
		}
		// try the servers in order and use the first one that accepts the connection
		int server = -1;
		for (int i = 0; i < hostname.length; i++) {
			boolean conned = false;
			try {
				socket = new Socket();
				socket.setTcpNoDelay(true);
				// Connect waits up to 20 s per server, and each later read waits up to 60 s before
				// failing.
				socket.connect(new InetSocketAddress(hostname[i], hostport[i]), 20 * 1000);
				socket.setSoTimeout(60 * 1000);
				output = socket.getOutputStream();
				conned = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (conned) {
				server = i;
				break;
			}
		}
		if (server == -1) {
			throw new Exception("no one server is OK!");
		}
		send(("GET " + command[server] + " HTTP/1.1\r\n\r\n").getBytes());
		output.flush();
		input = socket.getInputStream();
		// Discards one line of the server's answer to the GET line before the binary exchange
		// starts.
		StreamUtils.skipLine(input);
		// Name and description are hex-encoded text, each sent after a 2-byte length.
		byte[] nameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
		byte[] musicBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription))
				.getBytes();
		byte[] tokenBytes = TT365.myToken.getBytes();
		byte[] atBytes = TT365.atPrefix.getBytes();
		// Missing coordinates are stored back as "-1.0", so later logins send the same default.
		if (TT365.latString == null) {
			TT365.latString = "-1.0";
		}
		if (TT365.lngText == null) {
			TT365.lngText = "-1.0";
		}
		byte[] latBytes = TT365.latString.getBytes();
		byte[] lngBytes = TT365.lngText.getBytes();
		byte[] langBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
		byte[] msgBytes = TT365.pendingMessage.getBytes();
		byte[] gpsBytes = TT365.currentTitle.getBytes();
		// The fixed overhead is 12 bytes plus the field bytes. For example, with name 8,
		// description 8, token 4, lat and lng 4 each, language 5 and other fields empty: 12 + 8 +
		// 8 + 4 + 4 + 4 + 5 = 45, so the buffer is 47 bytes.
		int len = 0;
		len += nameBytes.length + 2;
		len += musicBytes.length + 2;
		len += tokenBytes.length + 1;
		len += 1;
		len += atBytes.length + 1;
		len += latBytes.length + 1;
		len += lngBytes.length + 1;
		len += langBytes.length;
		len += msgBytes.length + 1;
		len += 1;
		len += gpsBytes.length + 1;
		// The first 2 bytes carry `len`, which excludes themselves.
		byte[] lenBytes = new byte[len + 2];
		byte[] lenByte = ByteCodec.encodeUnsignedShort(len);
		System.arraycopy(lenByte, 0, lenBytes, 0, lenByte.length);
		int lastLen = lenByte.length;
		byte[] eLenByte = ByteCodec.encodeShort((short) nameBytes.length);
		System.arraycopy(eLenByte, 0, lenBytes, lastLen, eLenByte.length);
		lastLen += eLenByte.length;
		System.arraycopy(nameBytes, 0, lenBytes, lastLen, nameBytes.length);
		lastLen += nameBytes.length;
		eLenByte = ByteCodec.encodeShort((short) musicBytes.length);
		System.arraycopy(eLenByte, 0, lenBytes, lastLen, eLenByte.length);
		lastLen += eLenByte.length;
		System.arraycopy(musicBytes, 0, lenBytes, lastLen, musicBytes.length);
		lastLen += musicBytes.length;
		lenBytes[lastLen] = (byte) tokenBytes.length;
		lastLen += 1;
		System.arraycopy(tokenBytes, 0, lenBytes, lastLen, tokenBytes.length);
		lastLen += tokenBytes.length;
		lenBytes[lastLen] = ChatManager.defaultStatus;
		lastLen += 1;
		lenBytes[lastLen] = (byte) atBytes.length;
		lastLen += 1;
		System.arraycopy(atBytes, 0, lenBytes, lastLen, atBytes.length);
		lastLen += atBytes.length;
		lenBytes[lastLen] = (byte) latBytes.length;
		lastLen += 1;
		System.arraycopy(latBytes, 0, lenBytes, lastLen, latBytes.length);
		lastLen += latBytes.length;
		lenBytes[lastLen] = (byte) lngBytes.length;
		lastLen += 1;
		System.arraycopy(lngBytes, 0, lenBytes, lastLen, lngBytes.length);
		lastLen += lngBytes.length;
		// Language bytes are copied as produced by `encodeUtf8Prefixed`, with no extra length
		// byte.
		System.arraycopy(langBytes, 0, lenBytes, lastLen, langBytes.length);
		lastLen += langBytes.length;
		lenBytes[lastLen] = (byte) msgBytes.length;
		lastLen += 1;
		System.arraycopy(msgBytes, 0, lenBytes, lastLen, msgBytes.length);
		lastLen += msgBytes.length;
		lenBytes[lastLen] = TT365.loginMode;
		lastLen += 1;
		lenBytes[lastLen] = (byte) gpsBytes.length;
		// The title's length byte goes at `lastLen` and its bytes follow at `lastLen + 1`, filling
		// the buffer exactly.
		System.arraycopy(gpsBytes, 0, lenBytes, lastLen + 1, gpsBytes.length);
		// Command byte 2 precedes the packet and is not counted in its length.
		send(new byte[] { 2 });
		send(lenBytes);
		output.flush();
		byte[] rttL = new byte[2];
		StreamUtils.readFully(input, rttL, 2);
		int rtlen = ByteCodec.decodeShort(rttL, 0);
		if (rtlen < 3 || rtlen > 1000) {
			throw new Exception("rttL=" + rtlen);
		}
		byte[] rtt = new byte[rtlen];
		StreamUtils.readFully(input, rtt, rtlen);
		int[] size = new int[1];
		// Both strings are decoded and discarded.
		ByteCodec.decodeUtf8Prefixed(rtt, 0 + 3, size);
		ByteCodec.decodeUtf8Prefixed(rtt, 0 + 3 + size[0], size);
		// Login succeeds only when the reply starts with 125, 2, 0.
		if (rtt[0] == 125 && rtt[1] == 2 && rtt[2] == 0) {
			return true;
		}
		return false;
	}

	@Override
	public final void run() {
		// Set only by the outer catch, so `resume` at the end runs on failure; the modes 1, 8 and
		// 9 path resumes by itself.
		boolean okFlagOne = false;
		try {
			switch (mode) {
			case 1:
				// Returning here skips cleanup, which is harmless because no socket exists yet;
				// modes 8 and 9 have no check.
				if (paths == null || itemIds == null || group == null) {
					return;
				}
				break;
			default:
				switch (mode) {
				case 2:
					if (entries == null || sessionId == -1 || key == null) {
						return;
					}
					break;
				default:
					break;
				}
				break;
			}
			// A rejected login skips all work but still falls through to cleanup.
			if (connect()) {
				System.out.println("WBGetPS, type=" + mode);
				switch (mode) {
				case 1:
				case 8:
				case 9:
					for (int i = 0; i < itemIds.length; i++) {
						if (itemIds[i] == -1) {
							continue;
						}
						byte[] pathBytes = ByteCodec.encodeUtf8Prefixed(paths[i]);
						byte[] idb = ByteCodec.encodeInt(itemIds[i]);
						// Request: command 25, a 2-byte length, a 4-byte id, then the path; e.g. a
						// 10-byte encoded path gives length 14.
						int len = idb.length + pathBytes.length;
						byte[] it = new byte[3];
						byte[] len1 = ByteCodec.encodeUnsignedShort(len);
						it[0] = 25;
						it[1] = len1[0];
						it[2] = len1[1];
						send(it);
						send(idb);
						send(pathBytes);
						output.flush();
						// Response: a 4-byte body length, then the body; image bytes, if any,
						// follow the body on the stream.
						byte[] ble = new byte[4];
						StreamUtils.readFully(input, ble, 4);
						int length = ByteCodec.decodeInt(ble, 0);
						byte[] b = new byte[length];
						StreamUtils.readFully(input, b, length);
						int[] size = new int[1];
						String errmsg = ByteCodec.decodeUtf8Prefixed(b, 1, size);
						int pos = 1 + size[0];
						// Status 0 means failure; the item is skipped and nothing further is read
						// for it.
						if (b[0] == 0) {
							System.out.println("fail, why=" + errmsg);
							continue;
						}
						// After the status and error string come id, width, height and rotation (4
						// bytes each), tag count (2), size and crc (8 each) and a 2-byte data
						// length, 36 bytes before the data.
						int id = ByteCodec.decodeInt(b, pos);
						pos += 4;
						PictureStore wbitem = group.children[group.height + i];
						wbitem.caption = paths[i];
						wbitem.timestamp = albumIds[i];
						wbitem.index = id;
						wbitem.width = ByteCodec.decodeInt(b, pos);
						pos += 4;
						wbitem.height = ByteCodec.decodeInt(b, pos);
						pos += 4;
						wbitem.rotation = ByteCodec.decodeInt(b, pos);
						pos += 4;
						wbitem.tagCount = ByteCodec.decodeShort(b, pos);
						pos += 2;
						wbitem.size = ByteCodec.decodeLong(b, pos);
						pos += 8;
						wbitem.crc = ByteCodec.decodeLong(b, pos);
						pos += 8;
						short s = ByteCodec.decodeShort(b, pos);
						pos += 2;
						System.out.println("sayL=" + s + ", phnum=" + wbitem.tagCount);
						// Copies the inline data; `s` comes from the server as a short.
						wbitem.data = new byte[s];
						System.arraycopy(b, pos, wbitem.data, 0, s);
						pos += s;
						if (wbitem.tags == null) {
							wbitem.tags = new ArrayList<>();
						}
						// Called before the new images are written.
						PictureStore.deleteFolder(albumIds[i], id);
						String[] names = new String[wbitem.tagCount];
						int[] xlen = new int[wbitem.tagCount];
						// Each tag entry is a name followed by the 4-byte length of its image on
						// the stream.
						for (int k = 0; k < wbitem.tagCount; k++) {
							names[k] = ByteCodec.decodeUtf8Prefixed(b, pos, size);
							pos += size[0];
							wbitem.tags.add(names[k]);
							xlen[k] = ByteCodec.decodeInt(b, pos);
							pos += 4;
						}
						System.out.println("wbitem.phnum=" + wbitem.tagCount);
						if (wbitem.tagCount > 0) {
							byte[] sdk = new byte[1024 * 24];
							// `mkdir` creates one level at a time, so the path
							// `dirExtra/albumId/id/img150s` is built step by step.
							File rmsDir = new File(TT365.dirExtra, "" + albumIds[i]);
							if (!rmsDir.exists()) {
								rmsDir.mkdir();
							}
							rmsDir = new File(rmsDir, "" + id);
							if (!rmsDir.exists()) {
								rmsDir.mkdir();
							}
							rmsDir = new File(rmsDir, "img150s");
							if (!rmsDir.exists()) {
								rmsDir.mkdir();
							}
							int which = 0;
							for (int k = 0; k < wbitem.tagCount; k++) {
								RandomAccessFile raf = null;
								File rms = null;
								try {
									String imgname = names[k];
									// The extension is replaced, so "p.jpg" becomes "p.ttjpg" and
									// a name without a dot simply gains ".ttjpg".
									int dot = imgname.lastIndexOf('.');
									if (dot != -1) {
										imgname = imgname.substring(0, dot);
									}
									imgname += ".ttjpg";
									rms = childFile(rmsDir, imgname);
									if (rms.exists()) {
										rms.delete();
									}
									rms.createNewFile();
									int yuSize = xlen[k];
									int allLen = xlen[k];
									raf = new RandomAccessFile(rms, "rw");
									// header of random length; its last 4 bytes receive the masked bytes
									int skip = RandomUtil.randomIndex(9);
									byte read[] = new byte[skip + 1 + 4];
									read[0] = (byte) skip;
									for (int j = 1; j <= skip; j++) {
										int level = RandomUtil.randomIndex(9);
										read[j] = (byte) level;
									}
									raf.seek(0);
									raf.write(read);
									read = new byte[4];
									which = 0;
									// `which` is the absolute offset, so masking works across 24
									// KB chunks. For a 10-byte image b0..b9 and `skip` 3, the file
									// becomes 3, r1, r2, r3, b9, b8, b1, b0, then t, t, b2..b7, t,
									// t.
									while (yuSize > 0) {
										int len2 = 0;
										if (yuSize >= sdk.length) {
											len2 = sdk.length;
											StreamUtils.readFully(input, sdk, sdk.length);
										} else {
											len2 = yuSize;
											StreamUtils.readFully(input, sdk, yuSize);
										}
										// the first two and the last two bytes of the image are replaced by 't'
										if (which < 2) {
											for (int j = 0; j < len2; j++) {
												if (which + j == 0) {
													read[3] = sdk[j];
													sdk[j] = 't';
												} else if (which + j == 1) {
													read[2] = sdk[j];
													sdk[j] = 't';
												} else if (which + j > 1) {
													break;
												}
											}
										}
										// True only when this chunk reaches index `allLen - 2`, so
										// only the final chunk or chunks are scanned backwards.
										if (which + len2 > allLen - 3) {
											for (int j = len2 - 1; j >= 0; j--) {
												if (which + j == allLen - 2) {
													read[1] = sdk[j];
													sdk[j] = 't';
												} else if (which + j == allLen - 1) {
													read[0] = sdk[j];
													sdk[j] = 't';
												} else if (which + j >= allLen - 2) {
													continue;
												} else {
													break;
												}
											}
										}
										raf.write(sdk, 0, len2);
										yuSize -= len2;
										which += len2;
									}
									// The saved bytes fill the 4 slots reserved after the random
									// header, in the order last, second last, second, first.
									raf.seek(skip + 1);
									raf.write(read);
								} catch (Throwable e) {
									e.printStackTrace();
									FileUtil.syncAndClose(raf);
									if (rms != null) {
										rms.delete();
									}
									throw e;
								}
								FileUtil.syncAndClose(raf);
							}
							// The picture list is rebuilt from disk after all images are written.
							wbitem.pictureList = PictureStore.loadPictures(albumIds[i], id);
						}
						PictureStore.savePicture(albumIds[i], wbitem);
					}
					// Runs after all items, including skipped ones, before the callback is
					// notified.
					TT365.mainView.resume();
					if (callback != null) {
						if (mode == 1) {
							callback.onGroupLoaded(group);
						} else {
							if (mode == 8) {
								callback.onItemLoaded(group.children[0], null);
							} else {
								callback.onItemReloaded(group.children[0], null);
							}
						}
						// `isReady2` is called only when the callback's screen is the currently
						// selected listener.
						if (callback.screen != null && callback.screen == TT365View.getSelectedListener()) {
							TT365.mainView.isReady2();
						}
					}
					break;
				default:
					switch (mode) {
					case 2:
						if (entries == null) {
							break;
						}
						// Key and session are encoded once and reused in every entry's request.
						byte[] keyBytes = ByteCodec.encodeUtf8Prefixed(key);
						byte[] sessionBytes = ByteCodec.encodeUnsignedShort(sessionId);
						for (int i = 0; i < entries.size(); i++) {
							byte[] title = ByteCodec
									.encodeUtf8Prefixed(((PhotoItem) entries.get(i)).title);
							byte[] len1 = ByteCodec.encodeUnsignedShort(keyBytes.length
									+ sessionBytes.length + title.length);
							// Request: command 52, a 2-byte length covering key, session and
							// title, then those three parts.
							send(new byte[] { 52 });
							send(len1);
							send(keyBytes);
							send(sessionBytes);
							send(title);
							output.flush();
							byte[] rttL = new byte[2];
							StreamUtils.readFully(input, rttL, 2);
							// Read as a signed short, so lengths above 32767 are negative and
							// rejected with the 0 and above-1000 cases.
							short rtlen = ByteCodec.decodeShort(rttL, 0);
							if (rtlen <= 0 || rtlen > 1000) {
								throw new Exception("rttL=" + rtlen);
							}
							byte[] rtt = new byte[rtlen];
							StreamUtils.readFully(input, rtt, rtlen);
							int k = 0;
							// Any status other than 1 skips the entry without reading image bytes.
							if (rtt[k] == 1) {
								int sz = 0;
								k++;
								sz = ByteCodec.decodeInt(rtt, k);
								k += 4;
								// The folder is read from the first 2 of the next 4 bytes, and `k`
								// then moves past all 4.
								short folder = ByteCodec.decodeShort(rtt, k);
								k += 4;
								int[] l = new int[1];
								// Skips one string; the following string is the image name.
								ByteCodec.decodeUtf8Prefixed(rtt, k, l);
								k += l[0];
								String logo = ByteCodec.decodeUtf8Prefixed(rtt, k, l);
								int dot = logo.lastIndexOf(".");
								if (dot != -1) {
									logo = logo.substring(0, dot) + ".ttjpg";
								}
								try {
									File mobi = new File(TT365.dirExtra, "" + albumId);
									if (!mobi.exists()) {
										mobi.mkdir();
									}
									// Images go to `dirExtra/albumId/folder/imgs`, one `mkdir` per
									// level.
									mobi = new File(mobi, "" + (int) folder);
									if (!mobi.exists()) {
										mobi.mkdir();
									}
									mobi = new File(mobi, "imgs");
									if (!mobi.exists()) {
										mobi.mkdir();
									}
									File f = childFile(mobi, logo);
									if (f.exists()) {
										f.delete();
									}
									if (!f.exists()) {
										f.createNewFile();
									}
									// Counts down as chunks arrive; a nonzero value after the loop
									// means the read stopped early.
									int remaining = sz;
									RandomAccessFile raf = null;
									try {
										raf = new RandomAccessFile(f, "rw");
										byte[] read = null;
										// header of random length; its last 4 bytes receive the masked bytes
										int skip = RandomUtil.randomIndex(9);
										read = new byte[skip + 1 + 4];
										read[0] = (byte) skip;
										for (int j = 1; j <= skip; j++) {
											int level = RandomUtil.randomIndex(9);
											read[j] = (byte) level;
										}
										raf.seek(0);
										raf.write(read);
										read = new byte[4];
										byte[] sdk = new byte[1024];
										int which = 0;
										while (remaining > 0) {
											int len2 = 0;
											if (remaining >= sdk.length) {
												len2 = sdk.length;
												StreamUtils.readFully(input, sdk, sdk.length);
											} else {
												len2 = remaining;
												StreamUtils.readFully(input, sdk, remaining);
											}
											// the first two and the last two bytes of the image are replaced by 't'
											if (which < 2) {
												for (int j = 0; j < len2; j++) {
													if (which + j == 0) {
														read[3] = sdk[j];
														sdk[j] = 't';
													} else if (which + j == 1) {
														read[2] = sdk[j];
														sdk[j] = 't';
													} else if (which + j > 1) {
														break;
													}
												}
											}
											if (which + len2 > sz - 3) {
												for (int j = len2 - 1; j >= 0; j--) {
													if (which + j == sz - 2) {
														read[1] = sdk[j];
														sdk[j] = 't';
													} else if (which + j == sz - 1) {
														read[0] = sdk[j];
														sdk[j] = 't';
													} else if (which + j >= sz - 2) {
														continue;
													} else {
														break;
													}
												}
											}
											raf.write(sdk, 0, len2);
											remaining -= len2;
											which += len2;
										}
										raf.seek(skip + 1);
										raf.write(read);
									} catch (Throwable e) {
										e.printStackTrace();
									}
									FileUtil.syncAndClose(raf);
									// an incompletely received image is removed
									if (remaining != 0) {
										f.delete();
									}
								} catch (Throwable e) {
									// failures while storing the image are ignored
								}
								// Called even if storing failed, but not for entries whose status
								// was not 1.
								if (listener != null) {
									listener.onFinish(logo, 0L);
								}
							}
						}
						break;
					default:
						break;
					}
					break;
				}
			}
		} catch (Throwable e) {
			// Any failure in validation, login or transfer shows the connect-failure tip and leads
			// to `resume` and cleanup.
			TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
			e.printStackTrace();
			okFlagOne = true;
		}
		if (okFlagOne) {
			TT365.mainView.resume();
		}
		// Each close is wrapped separately so a failure on one still lets the others run, and the
		// fields are nulled afterwards.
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
				if (socket != null) {
					socket.close();
				}
			} catch (Throwable e) {
			}
			socket = null;
		}
	}
}
