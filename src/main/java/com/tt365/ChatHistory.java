/*
 * Persists one contact's or group's chat history as paged files under dataDir2 or groupDataDir,
 * then userId, then chatHis, then the item id that TT365.getItemPages returns for
 * TT365.currentName. Each page folder holds ct.txt, which gets length-prefixed records, and
 * ct.rcv, which gets 3-byte say-number markers; currhisID.txt and sayno.txt beside the pages hold
 * the current page index and the say number as encoded shorts. Every append method runs the same
 * steps: load or default pageIndex, move to the next page once ct.txt reaches PAGE_SIZE_LIMIT,
 * then open, write and close the file. The steps that touch the ChatHistory's fields lock on that
 * instance, which loadPageBytes and loadMessages also lock on. Per-contact join and say sounds
 * live under a separate sounds folder as one-byte ids with an optional prefixed file name.
 */
package com.tt365;

import com.tt365.net.PhotoInfo;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Holds per-conversation state; the static methods read and update pageIndex, filePosition, file,
 * quota and the sound fields of the instance passed in.
 */
public final class ChatHistory {
	/**
	 * Byte threshold for ct.txt: a page is closed only when its length is already at or above this
	 * before an append, so the record written while the length is, say, 2040 still lands on that
	 * page and can push it past 2048.
	 */
	public static int PAGE_SIZE_LIMIT = 1024 * 2;	// 2K
	public double startTime = -1;
	public double endTime = -1;
	public int lastId = -1;
	public short mode = 0;
	public byte status = 0;
	public byte state = -1;
	public String clientType = "PC";
	public byte version = 2;
	public byte kind = 0;
	/**
	 * The append methods return without writing anything when this is zero or below.
	 */
	public byte quota = 1;
	public long timestamp = 0;
	public int count = 0;
	public byte format = 1;
	public boolean loaded = false;
	
	// for storing sayno.
	public short lastSayNo = -1;
	public String name =null;
	
	public String title = null;
	/**
	 * -1 means not yet resolved; the first append loads it from currhisID.txt and falls back to
	 * page 1.
	 */
	public short pageIndex = -1;
	/**
	 * Reset to ct.txt's length before each write and advanced by the bytes written, so records are
	 * always appended at the end.
	 */
	public int filePosition  = 0;
	/**
	 * Null between appends, because each append closes and clears it; the page rollover check runs
	 * only while it is null.
	 */
	public RandomAccessFile file = null;
	public byte joinSoundId = -2;	// -2: not loaded, -1: no sound, 6: custom sound file.
	public String joinSoundName = null;
	public byte saySoundId = -2;	// -2: not loaded, -1: no sound, 6: custom sound file.
	public String saySoundName = null;
	
	/**
	 * Writes ch.pageIndex as an encoded short to currhisID.txt, creating any missing folder on the
	 * way; userId 0 is a no-op and every failure is swallowed.
	 */
	public static void saveCurrentPageIndex(long userId, ChatHistory ch, boolean isGroup) {
		if (userId ==0) return;
		// save current page index.
		try {
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) dir.mkdir();
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) dir2.mkdir();
			// The item id is taken from the current name, so the same userId keeps separate
			// histories under different item ids.
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) dir3.mkdir();
			
			File f = new File(dir3, "currhisID.txt");
			
			// Deleting first and recreating means the file never keeps bytes from an older, longer
			// write.
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
			FileOutputStream fo = null;
			try {
				byte[] bpi = ByteCodec.encodeShort(ch.pageIndex);
				fo = new FileOutputStream(f);	
				fo.write(bpi);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);	
			}
		} catch(Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Reverse of saveCurrentPageIndex: it returns -1 when any folder or the file is missing or the
	 * read throws, and never creates folders. Decoded values below -1 are clamped, so a stored -5
	 * comes back as -1, which callers treat as "start at page 1".
	 */
	public static short loadCurrentPageIndex(long userId, boolean isGroup) {
		short ret = -1;
		if (userId ==0) return ret;
		try {
			
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) return ret;
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) return ret;
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) return ret;
			
			// current page index.
			File f = new File(dir3, "currhisID.txt");
			if (!f.exists()) return ret;
			
			byte[] bidbuff = new byte[2];
			FileInputStream fi = null;
			try {
				
				fi = new FileInputStream(f);
				// The byte count from read is not checked; bytes it does not fill stay zero in
				// bidbuff.
				fi.read(bidbuff, 0, bidbuff.length);
				ret = ByteCodec.decodeShort(bidbuff, 0);
			} catch (Throwable t) {
				ret = -1;
			} finally {
				FileUtil.syncAndClose(fi);				
			}
		
		} catch(Throwable t) {
			t.printStackTrace();
		}
		if (ret < -1) {
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Same path as saveCurrentPageIndex but writes sayno.txt; opening a FileOutputStream truncates
	 * an existing file, so no delete is needed for the 2-byte overwrite.
	 */
	public static void saveSayNo(long userId, boolean isGroup, short sayno) {
		if (userId ==0) return;
		// save say number.
		try {
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) dir.mkdir();
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) dir2.mkdir();
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) dir3.mkdir();
			
			File f = new File(dir3, "sayno.txt");
			
			if (!f.exists()) f.createNewFile();
			FileOutputStream fo = null;
			try {
				byte[] bpi = ByteCodec.encodeShort(sayno);
				fo = new FileOutputStream(f);	
				fo.write(bpi);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);	
			}
		} catch(Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Returns 0, not -1, as its default; it also returns 0 when the item id is 0, and clamps any
	 * negative stored value up to 0.
	 */
	public static short loadSayNo(long userId, boolean isGroup) {
		short ret = 0;
		if (userId ==0) return ret;
		try {
			
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) return ret;
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) return ret;
			long itemid = TT365.getItemPages(TT365.currentName);
			if (itemid==0) return ret;
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) return ret;
			
			// saved say number.
			File f = new File(dir3, "sayno.txt");
			if (!f.exists()) return ret;
			
			byte[] bidbuff = new byte[2];
			FileInputStream fi = null;
			try {
				
				fi = new FileInputStream(f);
				fi.read(bidbuff, 0, bidbuff.length);
				ret = ByteCodec.decodeShort(bidbuff, 0);
			} catch (Throwable t) {
				t.printStackTrace();
				ret = 0;
			} finally {
				FileUtil.syncAndClose(fi);				
			}
		
		} catch(Throwable t) {
			t.printStackTrace();
		}
		if (ret < 0) {
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Returns null when userId is 0 or any folder or ct.txt is missing, and otherwise an array
	 * sized to the file's length as read under ch's lock, so it cannot interleave with an append.
	 * If the read throws after allocation, the array is still returned with its unread bytes left
	 * zero.
	 */
	public static byte[] loadPageBytes(long userId, int pageIndex, ChatHistory ch, boolean isGroup) {
		byte[] ret = null;
		if (userId == 0) {
			return ret;
		}
		File dir;
		if (isGroup){
			dir = new File(TT365.groupDataDir, userId + "");
		} else {
			dir = new File(TT365.dataDir2, userId + "");
		}
		if (!dir.exists()) return ret;
		File dir2 = new File(dir, "chatHis");
		if (!dir2.exists()) return ret;
		long itemid = TT365.getItemPages(TT365.currentName);
		File dir3 = new File(dir2, itemid + "");
		if (!dir3.exists()) return ret;
		
		File dir4 = new File(dir3, "page" + pageIndex + "");
		if (!dir4.exists()) return ret;
		
		File f = new File(dir4, "ct.txt");
		if (!f.exists()) return ret;
		// From here on the result is non-null, letting callers tell "no page" (null) from "page
		// exists".
		ret = new byte[0];
		FileInputStream fi = null;
		try {
			synchronized (ch) {
				int length = (int)f.length();
				
				ret = new byte[length];
				fi = new FileInputStream(f);
				fi.read(ret, 0, length);				
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			FileUtil.syncAndClose(fi);
		}
		return ret;
	}
	
	/**
	 * Reads page markers from ct.rcv, always under dataDir2 with no group variant. Unlike the
	 * other readers it creates chatHis and the item folder when they are missing, but it still
	 * returns null for an absent user folder, an item id of 0, a missing page folder or a missing
	 * ct.rcv.
	 */
	public static SortedEntryList loadMessages(long userId, int pageIndex, ChatHistory ch){
		SortedEntryList ret = null;
		if (userId ==0) return ret;
		
		File dir = new File(TT365.dataDir2, userId + "");
		if (!dir.exists()) return ret;
		File dir2 = new File(dir, "chatHis");
		if (!dir2.exists()) dir2.mkdir();
		long itemid = TT365.getItemPages(TT365.currentName);
		if (itemid==0) return ret;
		File dir3 = new File(dir2, itemid + "");
		if (!dir3.exists()) dir3.mkdir();
		
		File dir4 = new File(dir3, "page" + pageIndex + "");
		if (!dir4.exists()) return ret;
		
		// dat file.
		File f = new File(dir4, "ct.rcv");
		if (!f.exists()) return ret;
		FileInputStream fi = null;
		try {
			synchronized (ch) {
				int length = (int)f.length();
				// Reads at most 51200 bytes of markers.
				if (length > 51200) {
					length = 51200;
				}
				byte[] buff = new byte[length];
				fi = new FileInputStream(f);
				fi.read(buff, 0, length);
				
				// 3-byte records: 2-byte index followed by 1-byte level.
				ret = new SortedEntryList(buff.length / 3);
				for (int i = 0; i < buff.length; i += 3) {
					Marker m = new Marker();
					m.index = ByteCodec.decodeShort(buff, i);
					m.level = buff[i + 2];
					// Markers with a negative index are dropped rather than inserted.
					if (m.index >= 0) {
						SortedEntryList.insert(ret, m);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			FileUtil.syncAndClose(fi);
		}
		return ret;
	}
	
	/**
	 * Appends a type-3 record with a fixed 26-byte payload to the current page's ct.txt. It works
	 * in three locked phases, and saveCurrentPageIndex runs between them outside the lock.
	 */
	public static void appendMessageHeader(String uid, long userId, long timeInMillis, int level, int seq, ChatHistory ch, boolean isGroup, int messageNo, int data2, int sendTimeout, int fileSize, short sayNo) 
	throws IOException {
		if (userId == 0) {
			return;
		}
		boolean ss = false;
		synchronized (ch) {
			if (ch.quota <= 0) {
				return;
			}
			// Decide under the lock, then do the file read outside it, so the lock is not held
			// during loadCurrentPageIndex.
			if (ch.pageIndex == -1) {
				ss = true;
			}
		}
		if (ss) {
			// load page index					
			short lPageIndex = loadCurrentPageIndex(userId, isGroup);
			boolean ss2 = false;
			synchronized (ch) {
				ch.pageIndex = lPageIndex;
				if (ch.pageIndex == -1) {
					// A history with no stored index starts at page 1 and persists that index at
					// once.
					ch.pageIndex = 1;
					ss2 = true;
				}
			}
			if (ss2) {
				saveCurrentPageIndex(userId, ch, isGroup);
			}
		}
		boolean ss3 = false;
		synchronized (ch) {
			// Rollover check: it creates the page path if needed and measures ct.txt. For example,
			// page 3 at 2050 bytes moves pageIndex to 4 and saves it; the next phase then creates
			// page4 and writes at offset 0.
			if (ch.file == null) {
				File dir;
				if (isGroup){
					dir = new File(TT365.groupDataDir, userId + "");
				} else {
					dir = new File(TT365.dataDir2, userId + "");
				}
				if (!dir.exists()) {
					dir.mkdir();
				}
				File dir2 = new File(dir, "chatHis");
				if (!dir2.exists()) {
					dir2.mkdir();
				}
				long itemid = TT365.getItemPages(TT365.currentName);
				File dir3 = new File(dir2, itemid + "");
				if (!dir3.exists()) {
					dir3.mkdir();
				}
				File dir4 = new File(dir3, "page" + ch.pageIndex + "");
				if (!dir4.exists()) {
					dir4.mkdir();
				}
				File f = new File(dir4, "ct.txt");
				if (!f.exists()) {
					f.createNewFile();
				}
				ch.filePosition = (int)f.length();
				if (ch.filePosition >= PAGE_SIZE_LIMIT) {
					ch.pageIndex++;
					ss3 = true;
				}
			}
		}
		if (ss3) {
			saveCurrentPageIndex(userId, ch, isGroup);						
		}
		
		// Rebuilds the path from the possibly advanced pageIndex; the folders are re-created in
		// case the earlier phase was skipped because a file was open.
		synchronized (ch) {
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) {
				dir.mkdir();
			}
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) {
				dir2.mkdir();
			}
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) {
				dir3.mkdir();
			}
			File dir4 = new File(dir3, "page" + ch.pageIndex + "");
			if (!dir4.exists()) {
				dir4.mkdir();
			}
			File f = new File(dir4, "ct.txt");
			if (!f.exists()) {
				f.createNewFile();
			}
			ch.filePosition = (int)f.length();
			// Mode "rw" creates the file if it is absent and keeps the existing content, so the
			// seek to the old length appends.
			ch.file = new RandomAccessFile(f, "rw");
			
			// Payload layout: messageNo at bytes 0 to 3, data2 at 4 to 7, sendTimeout at 8 to 11,
			// fileSize at 12 to 15, userId at 16 to 23 and sayNo at 24 to 25.
			byte[] data = new byte[26];
			
			byte[] messageNoBuf = ByteCodec.encodeInt(messageNo);
			byte[] data2Buf = ByteCodec.encodeInt(data2);
			byte[] sendTimeoutBuf = ByteCodec.encodeInt(sendTimeout);
			byte[] fileSizeBuf = ByteCodec.encodeInt(fileSize);
			byte[] userIdBuf = ByteCodec.encodeLong(userId);
			byte[] sayNoBuf = ByteCodec.encodeShort(sayNo);
			
			System.arraycopy(messageNoBuf, 0, data, 0, 4);
			System.arraycopy(data2Buf, 0, data, 4, 4);
			System.arraycopy(sendTimeoutBuf, 0, data, 8, 4);
			System.arraycopy(fileSizeBuf, 0, data, 12, 4);
			System.arraycopy(userIdBuf, 0, data, 16, 8);
			System.arraycopy(sayNoBuf, 0, data, 24, 2);
			
			// header: 4-byte size, 8-byte time, 1-byte record type, 1-byte seq.
			byte[] dataHeader = new byte[14];
			byte[] sendDataBuf = ByteCodec.encodeLong(timeInMillis);
			// The size field counts everything after itself: 8 time bytes, the type byte, the seq
			// byte and the payload, so 10 + 26 = 36, and 40 bytes are written in all.
			System.arraycopy(ByteCodec.encodeInt(10 + data.length), 0, dataHeader, 0, 4);
			System.arraycopy(sendDataBuf, 0, dataHeader, 4, 8);
			dataHeader[12] = 3;
			// The cast keeps only the low 8 bits of seq.
			dataHeader[13] = (byte)seq;
			try {
			
			ch.file.seek(ch.filePosition);
			ch.file.write(dataHeader, 0, dataHeader.length);
			ch.filePosition += dataHeader.length;
			
			ch.file.seek(ch.filePosition);
			ch.file.write(data, 0, data.length);
			ch.filePosition += data.length;
			
			} finally {
				// Closing and clearing the field in finally, even when a write fails, is what lets
				// the next append run the rollover check again.
				FileUtil.syncAndClose(ch.file);
				ch.file = null;
			}
		}
	}
	
	/**
	 * Same three-phase flow as appendMessageHeader, but the header type is 1 and the payload is
	 * the caller's data as given. A 20-byte data array gives a size field of 30 and 34 bytes on
	 * disk.
	 */
	public static void appendRecord(String uid, long userId, long timeInMillis, int level, int seq, ChatHistory ch, byte[] data, boolean isGroup) 
	throws IOException {
		if (userId == 0) {
			return;
		}
		boolean ss = false;
		synchronized (ch) {
			if (ch.quota <= 0) {
				return;
			}
			if (ch.pageIndex == -1) {
				ss = true;
			}
		}
		if (ss) {
			// load page index					
			short lPageIndex = loadCurrentPageIndex(userId, isGroup);
			boolean ss2 = false;
			synchronized (ch) {
				ch.pageIndex = lPageIndex;
				if (ch.pageIndex == -1) {
					ch.pageIndex = 1;
					ss2 = true;
				}
			}
			if (ss2) {
				saveCurrentPageIndex(userId, ch, isGroup);
			}
		}
		boolean ss3 = false;
		synchronized (ch) {
			if (ch.file == null) {
				File dir;
				if (isGroup){
					dir = new File(TT365.groupDataDir, userId + "");
				} else {
					dir = new File(TT365.dataDir2, userId + "");
				}
				if (!dir.exists()) {
					dir.mkdir();
				}
				File dir2 = new File(dir, "chatHis");
				if (!dir2.exists()) {
					dir2.mkdir();
				}
				long itemid = TT365.getItemPages(TT365.currentName);
				File dir3 = new File(dir2, itemid + "");
				if (!dir3.exists()) {
					dir3.mkdir();
				}
				File dir4 = new File(dir3, "page" + ch.pageIndex + "");
				if (!dir4.exists()) {
					dir4.mkdir();
				}
				File f = new File(dir4, "ct.txt");
				if (!f.exists()) {
					f.createNewFile();
				}
				ch.filePosition = (int)f.length();
				if (ch.filePosition >= PAGE_SIZE_LIMIT) {
					ch.pageIndex++;
					ss3 = true;
				}
			}
		}
		if (ss3) {
			saveCurrentPageIndex(userId, ch, isGroup);						
		}
		
		synchronized (ch) {
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) {
				dir.mkdir();
			}
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) {
				dir2.mkdir();
			}
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) {
				dir3.mkdir();
			}
			File dir4 = new File(dir3, "page" + ch.pageIndex + "");
			if (!dir4.exists()) {
				dir4.mkdir();
			}
			File f = new File(dir4, "ct.txt");
			if (!f.exists()) {
				f.createNewFile();
			}
			ch.filePosition = (int)f.length();
			ch.file = new RandomAccessFile(f, "rw");
			
			
			byte[] dataHeader = new byte[14];
			byte[] sendDataBuf = ByteCodec.encodeLong(timeInMillis);
			System.arraycopy(ByteCodec.encodeInt(10 + data.length), 0, dataHeader, 0, 4);
			System.arraycopy(sendDataBuf, 0, dataHeader, 4, 8);
			dataHeader[12] = 1;
			dataHeader[13] = (byte)seq;
			try {
			
			ch.file.seek(ch.filePosition);
			ch.file.write(dataHeader, 0, dataHeader.length);
			ch.filePosition += dataHeader.length;
			
			ch.file.seek(ch.filePosition);
			ch.file.write(data, 0, data.length);
			ch.filePosition += data.length;
			
			} finally {
				FileUtil.syncAndClose(ch.file);
				ch.file = null;
			}
		}
	}
	
	/**
	 * Same three-phase flow with header type 2; the payload is the caller's data followed by a
	 * trailer made of the fileId byte, f's absolute path as a prefixed UTF-8 string, and the
	 * 8-byte userId.
	 */
	public static void appendFileRecord(String uid, long userId, long timeInMillis, int level, int seq, ChatHistory ch, byte[] data, boolean isGroup, int fileId, File f) 
	throws IOException {
		if (userId == 0) {
			return;
		}
		
		boolean ss = false;
		synchronized (ch) {
			if (ch.quota <= 0) {
				return;
			}
			if (ch.pageIndex == -1) {
				ss = true;
			}
		}
		if (ss) {
			// load page index					
			short lPageIndex = loadCurrentPageIndex(userId, isGroup);
			boolean ss2 = false;
			synchronized (ch) {
				ch.pageIndex = lPageIndex;
				if (ch.pageIndex == -1) {
					ch.pageIndex = 1;
					ss2 = true;
				}
			}
			if (ss2) {
				saveCurrentPageIndex(userId, ch, isGroup);
			}
		}
		boolean ss3 = false;
		synchronized (ch) {
			if (ch.file == null) {
				File dir;
				if (isGroup){
					dir = new File(TT365.groupDataDir, userId + "");
				} else {
					dir = new File(TT365.dataDir2, userId + "");
				}
				if (!dir.exists()) {
					dir.mkdir();
				}
				File dir2 = new File(dir, "chatHis");
				if (!dir2.exists()) {
					dir2.mkdir();
				}
				long itemid = TT365.getItemPages(TT365.currentName);
				File dir3 = new File(dir2, itemid + "");
				if (!dir3.exists()) {
					dir3.mkdir();
				}
				File dir4 = new File(dir3, "page" + ch.pageIndex + "");
				if (!dir4.exists()) {
					dir4.mkdir();
				}
				// Named f2 because the parameter f is the attached file whose path is stored.
				File f2 = new File(dir4, "ct.txt");
				if (!f2.exists()) {
					f2.createNewFile();
				}
				ch.filePosition = (int)f2.length();
				if (ch.filePosition >= PAGE_SIZE_LIMIT) {
					ch.pageIndex++;
					ss3 = true;
				}
			}
		}
		if (ss3) {
			saveCurrentPageIndex(userId, ch, isGroup);						
		}
		
		synchronized (ch) {
			File dir;
			if (isGroup){
				dir = new File(TT365.groupDataDir, userId + "");
			} else {
				dir = new File(TT365.dataDir2, userId + "");
			}
			if (!dir.exists()) {
				dir.mkdir();
			}
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) {
				dir2.mkdir();
			}
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) {
				dir3.mkdir();
			}
			File dir4 = new File(dir3, "page" + ch.pageIndex + "");
			if (!dir4.exists()) {
				dir4.mkdir();
			}
			File f2 = new File(dir4, "ct.txt");
			if (!f2.exists()) {
				f2.createNewFile();
			}
			ch.filePosition = (int)f2.length();
			ch.file = new RandomAccessFile(f2, "rw");
			try {
			
			byte[] fileBuf;
			if (f != null) {
				fileBuf = ByteCodec.encodeUtf8Prefixed(f.getAbsolutePath());
			} else {
				// With no attached file an empty string is encoded, so the trailer keeps the same
				// structure.
				fileBuf = ByteCodec.encodeUtf8Prefixed("");
			}
			byte[] userIdBuf = ByteCodec.encodeLong(userId);
			byte[] data2 = new byte[1+fileBuf.length+userIdBuf.length];
			// The cast keeps only the low 8 bits of fileId.
			data2[0] = (byte)fileId;
			System.arraycopy(fileBuf, 0, data2, 1, fileBuf.length);
			System.arraycopy(userIdBuf, 0, data2, 1+fileBuf.length, userIdBuf.length);
					
			
			byte[] dataHeader = new byte[14];
			byte[] sendDataBuf = ByteCodec.encodeLong(timeInMillis);
			// The size field covers both arrays: for 20 data bytes and a 15-byte trailer it is 10
			// + 20 + 15 = 45.
			System.arraycopy(ByteCodec.encodeInt(10 + data.length + data2.length), 0, dataHeader, 0, 4);
			System.arraycopy(sendDataBuf, 0, dataHeader, 4, 8);
			dataHeader[12] = 2;
			dataHeader[13] = (byte)seq;
			
			ch.file.seek(ch.filePosition);
			ch.file.write(dataHeader, 0, dataHeader.length);
			ch.filePosition += dataHeader.length;
			
			ch.file.seek(ch.filePosition);
			ch.file.write(data, 0, data.length);
			ch.filePosition += data.length;
			
			ch.file.seek(ch.filePosition);
			ch.file.write(data2, 0, data2.length);
			ch.filePosition += data2.length;
			
			} finally {
				FileUtil.syncAndClose(ch.file);
				ch.file = null;
			}
		}
	}
	
	/**
	 * Appends one 3-byte marker (say number, then seq) to the current page's ct.rcv; this is the
	 * layout loadMessages reads back as index and level. Only the non-group folders are used.
	 */
	public static void appendSayNo(String uid, long userId, ChatHistory ch, short sayNo, byte seq) throws IOException {
		if (userId == 0) {
			return;
		}
		// Negative say numbers and seq values below 2 are not recorded.
		if (sayNo < 0) return;
		if (seq < 2) return;
		boolean ss = false;
		synchronized (ch) {
			if (ch.quota <= 0) {
				return;
			}
			if (ch.pageIndex == -1) {
				ss = true;
			}
		}
		if (ss) {
			// load page index					
			short lPageIndex = loadCurrentPageIndex(userId, false);
			boolean ss2 = false;
			synchronized (ch) {
				ch.pageIndex = lPageIndex;
				if (ch.pageIndex == -1) {
					ch.pageIndex = 1;
					ss2 = true;
				}
			}
			if (ss2) {
				saveCurrentPageIndex(userId, ch, false);
			}
		}
		
		// Unlike the record appends, this creates no folders and does no rollover: it returns
		// quietly unless the current page folder already exists, which the first record append on
		// that page creates.
		synchronized (ch) {
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) {
				return;
			}
			File dir2 = new File(dir, "chatHis");
			if (!dir2.exists()) {
				return;
			}
			long itemid = TT365.getItemPages(TT365.currentName);
			File dir3 = new File(dir2, itemid + "");
			if (!dir3.exists()) {
				return;
			}
			File dir4 = new File(dir3, "page" + ch.pageIndex + "");
			if (!dir4.exists()) {
				return;
			}
			File f = new File(dir4, "ct.rcv");
			if (!f.exists()) {
				f.createNewFile();
			}
			// Writing at the current length appends the marker after any earlier ones.
			int filePosition = (int)f.length();
			
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(f, "rw");
			} catch (Throwable t) {
				// ignored
			}
			try {
				byte[] sayNoBuf = ByteCodec.encodeShort(sayNo);
				byte[] data = new byte[sayNoBuf.length + 1];
				System.arraycopy(sayNoBuf, 0, data, 0, sayNoBuf.length);
				// The seq byte follows the two encoded say-number bytes, which gives the same
				// offsets as loadMessages' buff[i + 2].
				data[2] = seq;
				
				file.seek(filePosition);
				file.write(data, 0, data.length);
			} catch (Throwable t2) {
				// ignored
			} finally {
				FileUtil.syncAndClose(file);				
			}
		}		
	}
	
	/**
	 * Loads sounds/join.indx into ch: the first byte becomes joinSoundId and any remaining bytes
	 * are decoded as the prefixed sound name. The id is set to -1 before any file check, so a
	 * missing folder or file reads as no sound.
	 */
	public static void loadJoinSound(String name, long userId, ChatHistory ch) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			ch.joinSoundId = -1;
			File dir = new File(TT365.dataDir2, userId + "");
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) return;
			File f = new File(dir2, "join.indx");
			if (!f.exists()) return;
			
			int length = (int)f.length();
			// Empty files and files over 1000 bytes are rejected, which leaves the id at -1.
			if (length <= 0 || length > 1000) return;
			
			FileInputStream fi = null;
			try {
				byte[] data = new byte[length];
				fi = new FileInputStream(f);
				fi.read(data);
				ch.joinSoundId = data[0];
				// A one-byte index, as saveJoinSoundId writes, sets only the id and leaves
				// joinSoundName as it was.
				if (data.length > 1) {
					int[] len = new int[1];
					ch.joinSoundName = ByteCodec.decodeUtf8Prefixed(data, 1, len);
				}
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fi);				
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Writes a bare one-byte id with no name to join.indx; ch's fields are not changed, so the new
	 * id shows only after loadJoinSound runs.
	 */
	public static void saveJoinSoundId(String name, long userId, ChatHistory ch, int id) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			if (ch == null) return;
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) dir.mkdir(); // the contact's folder, as the chat history's save makes it
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) dir2.mkdir();
			File f = new File(dir2, "join.indx");
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
					
			FileOutputStream fo = null;
			try {
				byte[] data = new byte[1];
				data[0] = (byte)id;
				fo = new FileOutputStream(f);
				fo.write(data);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Copies sf into sounds/join under its own name, replacing any file of that name, then writes
	 * join.indx as id 6 plus the prefixed name. If the copy throws, the outer catch skips the
	 * index and ch keeps its old values.
	 */
	public static void saveJoinSound(String name, long userId, ChatHistory ch, File sf) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			if (ch == null) return;
			if (sf == null) return;
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) dir.mkdir(); // the contact's folder, as the chat history's save makes it
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) dir2.mkdir();
			
			File dirj = new File(dir2, "join");
			if (!dirj.exists()) dirj.mkdir();
			File df = new File(dirj, sf.getName());
			if (df.exists()) df.delete();
			df.createNewFile();
			FileUtil.copyFile(sf, df);
			
			File f = new File(dir2, "join.indx");
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
				
			// Set before the index write, so ch reflects the custom sound even if that write then
			// fails.
			ch.joinSoundId = (byte)6;	// customized sound.
			ch.joinSoundName = sf.getName();
			
			FileOutputStream fo = null;
			try {
				byte[] data1 = new byte[1];
				data1[0] = ch.joinSoundId;
				byte[] data2 = ByteCodec.encodeUtf8Prefixed(ch.joinSoundName);
				
				fo = new FileOutputStream(f);
				fo.write(data1);
				fo.write(data2);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);
			}
			
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Say-sound counterpart of loadJoinSound, reading sounds/say.indx into saySoundId and
	 * saySoundName under the same 1000-byte limit.
	 */
	public static void loadSaySound(String name, long userId, ChatHistory ch) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			ch.saySoundId = -1;
			File dir = new File(TT365.dataDir2, userId + "");
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) return;
			File f = new File(dir2, "say.indx");
			if (!f.exists()) return;
			
			int length = (int)f.length();
			if (length <= 0 || length > 1000) return;
			
			FileInputStream fi = null;
			try {
				byte[] data = new byte[length];
				fi = new FileInputStream(f);
				fi.read(data);
				ch.saySoundId = data[0];
				if (data.length > 1) {
					int[] len = new int[1];
					ch.saySoundName = ByteCodec.decodeUtf8Prefixed(data, 1, len);
				}
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fi);				
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Reads the same say.indx but stores into a PhotoInfo: the id byte goes to info.syncState and
	 * the name to info.saySoundName.
	 */
	public static void loadSaySound(String name, long userId, PhotoInfo info) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			info.syncState = -1;
			File dir = new File(TT365.dataDir2, userId + "");
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) return;
			File f = new File(dir2, "say.indx");
			if (!f.exists()) return;
			
			int length = (int)f.length();
			if (length <= 0 || length > 1000) return;
			
			FileInputStream fi = null;
			try {
				byte[] data = new byte[length];
				fi = new FileInputStream(f);
				fi.read(data);
				info.syncState = data[0];
				if (data.length > 1) {
					int[] len = new int[1];
					info.saySoundName = ByteCodec.decodeUtf8Prefixed(data, 1, len);
				}
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fi);				
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Writes a bare one-byte id to say.indx without touching ch's fields.
	 */
	public static void saveSaySoundId(String name, long userId, ChatHistory ch, int id) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			if (ch == null) return;
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) dir.mkdir(); // the contact's folder, as the chat history's save makes it
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) dir2.mkdir();
			File f = new File(dir2, "say.indx");
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
					
			FileOutputStream fo = null;
			try {
				byte[] data = new byte[1];
				data[0] = (byte)id;
				fo = new FileOutputStream(f);
				fo.write(data);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * PhotoInfo overload that writes the same one-byte say.indx; info is only null-checked and not
	 * updated.
	 */
	public static void saveSaySoundId(String name, long userId, PhotoInfo info, int id) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			if (info == null) return;
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) dir.mkdir(); // the contact's folder, as the chat history's save makes it
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) dir2.mkdir();
			File f = new File(dir2, "say.indx");
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
					
			FileOutputStream fo = null;
			try {
				byte[] data = new byte[1];
				data[0] = (byte)id;
				fo = new FileOutputStream(f);
				fo.write(data);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);
			}
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Copies sf into sounds/say, replacing any same-named file, then records id 6 and the name in
	 * say.indx and in ch.
	 */
	public static void saveSaySound(String name, long userId, ChatHistory ch, File sf) {
		try {
			if (name == null) return;
			if (userId == 0) return;
			if (ch == null) return;
			if (sf == null) return;
			File dir = new File(TT365.dataDir2, userId + "");
			if (!dir.exists()) dir.mkdir(); // the contact's folder, as the chat history's save makes it
			File dir2 = new File(dir, "sounds");
			if (!dir2.exists()) dir2.mkdir();
			
			File dirj = new File(dir2, "say");
			if (!dirj.exists()) dirj.mkdir();
			File df = new File(dirj, sf.getName());
			if (df.exists()) df.delete();
			df.createNewFile();
			FileUtil.copyFile(sf, df);
			
			File f = new File(dir2, "say.indx");
			if (f.exists()) f.delete();
			if (!f.exists()) f.createNewFile();
				
			ch.saySoundId = (byte)6;	// customized sound.
			ch.saySoundName = sf.getName();
			
			FileOutputStream fo = null;
			try {
				byte[] data1 = new byte[1];
				data1[0] = ch.saySoundId;
				byte[] data2 = ByteCodec.encodeUtf8Prefixed(ch.saySoundName);
				
				fo = new FileOutputStream(f);
				fo.write(data1);
				fo.write(data2);
				fo.flush();
			} catch (Throwable t) {
				// ignored
			} finally {
				FileUtil.syncAndClose(fo);
			}
			
		} catch (Throwable t) {
			// ignored
		}
	}
	
	/**
	 * Maps seq 1 to 5 to raw sound resources passed to TT365.instance.recordEventSecondary; for
	 * seq 1, isSeq1 picks between two resources, and any other seq does nothing.
	 */
	public static void playSoundEffect(int seq, boolean isSeq1) {
		if (seq == 1) {
			if (isSeq1) {
				TT365.instance.recordEventSecondary(R.raw.ao);
			} else {
				TT365.instance.recordEventSecondary(R.raw.bird0);
			}
		} else if (seq == 2) {
			TT365.instance.recordEventSecondary(R.raw.dog);
		} else if (seq == 3) {
			TT365.instance.recordEventSecondary(R.raw.cow);
		} else if (seq == 4) {
			TT365.instance.recordEventSecondary(R.raw.wolf);
		} else if (seq == 5) {
			TT365.instance.recordEventSecondary(R.raw.tiptoe_thru_the_tulips);
		}
	}
	
}
