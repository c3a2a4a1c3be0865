/*
 * Loads and saves the chat text style in TT365_ChatFont.txt under appDir. loadChatFont fills
 * TT365.chatFont from the file and copies the result into savedChatFont. saveChatFont writes only
 * when isFontChanged finds a field that differs between the two, so savedChatFont is the baseline
 * that decides whether a save happens. The record is a two-byte length, then the style flags,
 * size, two colors and a length-prefixed font name.
 */
package com.tt365.storage;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.TextStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Read/write of {@code TT365_ChatFont.txt}.
 *
 * On-disk layout:
 * <pre>
 *   bytes 0..1 : record length tL
 *   byte  2    : bold
 *   byte  3    : italic
 *   byte  4    : underline
 *   bytes 5..6 : font size (short)
 *   bytes 7..10: fore color (int)
 *   bytes 11..14: back color (int)
 *   bytes 15.. : font name
 * </pre>
 */
public final class ChatFontStore {
	public static void loadChatFont() {
		try {
			File cft = new File(TT365.appDir, "TT365_ChatFont.txt");
			// 21 bytes is the two-byte length prefix plus the smallest accepted record of 19
			// bytes.
			if(!cft.exists() || (int)cft.length() < 21) {// In case the record not exists
				return;
			}
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(cft);
				byte[] u = new byte[2];
				fInputStream.read(u);
				int tL = ByteCodec.decodeShort(u, 0);
				// tL counts the bytes after the prefix: 13 fixed bytes plus the encoded name.
				if(tL < 19 || tL > 80) {
					throw new Exception("tL="+tL);
				}
				// Offsets in u are file offsets minus 2, so bold is u[0], size is at u[3], the
				// colors are at u[5] and u[9], and the name is at u[13].
				u = new byte[tL];
				fInputStream.read(u);
				// ascentOffset is taken from the layout, not from the file.
				TT365.chatFont.ascentOffset = ChatLayout.textSize;
				TT365.chatFont.bold = u[0];
				TT365.chatFont.italic = u[1];
				TT365.chatFont.underline = u[2];
				TT365.chatFont.fontSize = ByteCodec.decodeShort(u, 3);
				int fcolor = ByteCodec.decodeInt(u, 5);
				TT365.chatFont.foreColor = new ArgbColor(fcolor, false);
				int bcolor = ByteCodec.decodeInt(u, 9);
				TT365.chatFont.backColor = new ArgbColor(bcolor, false);
				String tname = ByteCodec.decodeUtf8Prefixed(u, 13, new int[1]);
				TT365.chatFont.fontName = tname;
				TT365.chatFontLoaded = true;
				// Keep a copy of the loaded font to detect later changes
				if(TT365.chatFont != null && TT365.savedChatFont != null) {
					try {
						TextStyle tileA = TT365.chatFont;
						TextStyle tileB = TT365.savedChatFont;
						// The name is shared, but the colors get fresh ArgbColor objects rather
						// than the same references.
						tileB.fontName = tileA.fontName;// Same object
						tileB.fontSize = tileA.fontSize;
						tileB.bold = tileA.bold;
						tileB.italic = tileA.italic;
						tileB.underline = tileA.underline;
						tileB.foreColor = new ArgbColor(TT365.chatFont.foreColor.getArgb(), false);
						tileB.backColor = new ArgbColor(TT365.chatFont.backColor.getArgb(), false);
					}
					catch(Throwable e) {
						e.printStackTrace();
					}
				}
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			FileUtil.syncAndClose(fInputStream);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public static void saveChatFont() {
		try {
			// Skips the write when every field still matches the loaded baseline.
			if(!isFontChanged()) {
				return;
			}
			File cft = new File(TT365.appDir, "TT365_ChatFont.txt");
			if(!cft.exists()) {
				cft.createNewFile();
			}
			FileOutputStream fStream = null;
			try {
				fStream = new FileOutputStream(cft);
				// The 13 header bytes are three flag bytes, a two-byte size and two four-byte
				// colors. For an 8-byte encoded name, len is 21 and the buffer is 23 bytes, with
				// the name copied at offset 15.
				int hsize = 13;
				byte[] tfName = ByteCodec.encodeUtf8Prefixed(TT365.chatFont.fontName);
				int len = tfName.length + hsize;
				byte[] sizeA = ByteCodec.encodeUnsignedShort(len);
				byte[] tb = new byte[len + sizeA.length];
				System.arraycopy(sizeA, 0, tb, 0, 2);// bytes 0..1 -> tL
				tb[2] = TT365.chatFont.bold;
				tb[3] = TT365.chatFont.italic;
				tb[4] = TT365.chatFont.underline;
				byte[] sizeS = ByteCodec.encodeUnsignedShort(TT365.chatFont.fontSize);
				System.arraycopy(sizeS, 0, tb, 5, 2);
				byte[] fcolor = ByteCodec.encodeInt(TT365.chatFont.foreColor.argb);
				System.arraycopy(fcolor, 0, tb, 7, 4);
				byte[] bcolor = ByteCodec.encodeInt(TT365.chatFont.backColor.argb);
				System.arraycopy(bcolor, 0, tb, 11, 4);
				System.arraycopy(tfName, 0, tb, 15, tfName.length);
				fStream.write(tb);
				fStream.flush();
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			FileUtil.syncAndClose(fStream);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	private static boolean isFontChanged() {
		try {
			// The font names are compared as references; they match after loadChatFont because
			// both fields point to the same String.
			if(
			(TT365.savedChatFont.fontName == TT365.chatFont.fontName) //
					&& (TT365.savedChatFont.fontSize == TT365.chatFont.fontSize) //
					&& (TT365.savedChatFont.bold == TT365.chatFont.bold) //
					&& (TT365.savedChatFont.italic == TT365.chatFont.italic) //
					&& (TT365.savedChatFont.underline == TT365.chatFont.underline) //
					&& (TT365.savedChatFont.foreColor.argb == TT365.chatFont.foreColor.argb) //
					&& (TT365.savedChatFont.backColor.argb == TT365.chatFont.backColor.argb) //
			) {
				return false;
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		// Any exception during the comparison, such as a null style or color, also ends here, so
		// the font counts as changed.
		return true;
	}
}
