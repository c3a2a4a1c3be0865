/*
 * Stores theme data per shop or chat under themeDir/<name>. The current background image name is
 * kept in currbg/curr.bg, and named color sets are kept in <theme>.pt files, where the theme name
 * loses its last extension. writeTheme and readTheme share the .pt layout: one index byte, a
 * four-byte codepage, then four bytes per color. getThemeColors returns fixed values by type
 * without touching any file.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * .bg / .pt theme file IO.
 */
public final class ThemeStore {
	public static String readBackground(String shopOrChat) {
		String imgName = null;
		byte[] res = null;

		try {
			if(shopOrChat == null) {
				return imgName;
			}
			File fBE = new File(TT365.themeDir, shopOrChat);
			if(!fBE.exists()) {
				return imgName;
			}
			File file = new File(fBE, "currbg");
			if(!file.exists()) {
				return imgName;
			}
			file = new File(file, "curr.bg");
			if(!file.exists() || file.length() < 1) {
				return imgName;
			}
			FileInputStream fStream = null;
			try {
				fStream = new FileInputStream(file);
				int size = (int)file.length();
				res = new byte[size];
				fStream.read(res);
			}
			catch(Throwable e) {}
			FileUtil.syncAndClose(fStream);
			// curr.bg holds a single length-prefixed UTF-8 string, as written by saveBackground.
			imgName = ByteCodec.decodeUtf8Prefixed(res, 0, new int[1]);
		}
		catch(Throwable e) {
		}
		return imgName;
	}

	public static void writeTheme(String shopName, String themeName, int backIndex, int codepage, ArgbColor[] colors) {
		try {
			if(shopName == null) {
				return;
			}
			if(themeName == null) {
				return;
			}
			File fBE = new File(TT365.themeDir, shopName);
			if(!fBE.exists()) {
				fBE.mkdir();
			}
			// Only the last extension is removed, so "ocean.jpg" becomes ocean.pt and "a.b.png"
			// becomes a.b.pt; readTheme applies the same rule.
			int p = themeName.lastIndexOf('.');
			String t;
			if(p != -1) {
				t = themeName.substring(0, p);
			}
			else {
				t = themeName;
			}
			File ptfile = new File(fBE, t + ".pt");
			try {
				if(ptfile.exists()) {// In case the record already exists
					ptfile.delete();
				}
				ptfile.createNewFile();
			}
			catch(Throwable e) {
				
			}
			FileOutputStream fStream = null;
			try {
				fStream = new FileOutputStream(ptfile);
				// 1 byte index, 4 bytes codepage, then 4 bytes per color
				byte[] writer = new byte[5 + 4 * colors.length];
				// Only the low eight bits of backIndex are kept.
				writer[0] = (byte)backIndex;
				byte[] encodedCodepage = ByteCodec.encodeInt(codepage);
				System.arraycopy(encodedCodepage, 0, writer, 1, 4);
				int length = 5;
				byte tempArray[];
				for(int i = 0; i < colors.length; i++) {
					tempArray = ByteCodec.encodeInt(colors[i].getArgb());
					System.arraycopy(tempArray, 0, writer, length, 4);
					length += 4;
				}
				fStream.write(writer, 0, writer.length);
				fStream.flush();
			}
			catch(Throwable e) {
				e.printStackTrace();
			}
			FileUtil.syncAndClose(fStream);
		}
		catch(Throwable e) {
		}
	}

	public static int[] getThemeColors(int type) {
		// Types 3, 5, 6 and 7 replace all six entries, and any other type gets these defaults.
		int[] res = {0, 0, 0xffff00, 0xff00ff, 0xff00ff, 0xff00ff};
		if(type == 3) {
			res[0] = -1;
			res[1] = 60;
			res[2] = 0x00ff00;
			res[3] = 0x00ffff;
			res[4] = 0x00ffff;
			res[5] = 0x00ffff;
		}
		else if(type == 5) {
			res[0] = -1;
			res[1] = 75;
			res[2] = 0xff0000;
			res[3] = 0xff00ff;
			res[4] = 0xff00ff;
			res[5] = 0xff00ff;
		}
		else if(type == 6) {
			res[0] = -1;
			res[1] = 60;
			res[2] = 0x00ffff;
			res[3] = 0x00ff00;
			res[4] = 0x00ff00;
			res[5] = 0x00ff00;
		}
		else if(type == 7) {
			res[0] = -1;
			res[1] = 80;
			res[2] = 0xff0000;
			res[3] = 0xff00ff;
			res[4] = 0xff00ff;
			res[5] = 0xff00ff;
		}
		return res;
	}

	public static int[] readTheme(String shopOrChat, String themename) {
		int[] colors = null;
		byte[] res = null;
		File ptfile;

		try {
			if(shopOrChat == null) {
				return colors;
			}
			if(themename == null) {
				return colors;
			}
			File fBE = new File(TT365.themeDir, shopOrChat);
			if(!fBE.exists()) {
				return colors;
			}
			int p = themename.lastIndexOf('.');
			String t;
			if(p != -1) {
				t = themename.substring(0, p);
			}
			else {
				t = themename;
			}
			ptfile = new File(fBE, t + ".pt");
			if(!ptfile.exists()) {// In case the record not exists
				return colors;
			}
			if(ptfile.length() < 5) {
				return colors;
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
			return colors;
		}
		FileInputStream fStream = null;
		try {
			int size = (int)ptfile.length();
			// The read is capped at 100 bytes, so at most 23 colors are decoded.
			if(size > 100) {
				size = 100;
			}
			fStream = new FileInputStream(ptfile);
			res = new byte[size];
			fStream.read(res);
			// A 25-byte file gives cc = 5 and a 7-entry array: the index byte, the codepage, then
			// five colors.
			int cc = (res.length - 5) / 4;
			int[] readColors = new int[cc + 1 + 1];
			// The index byte is sign-extended, so a stored 200 reads back as -56.
			readColors[0] = res[0];
			int begin = 1;
			for(int i = 1; i < readColors.length; i++) {
				readColors[i] = ByteCodec.decodeInt(res, begin);
				begin += 4;
			}
			colors = readColors;
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		FileUtil.syncAndClose(fStream);
		return colors;
	}

	/**
	 * Replaces themeDir/<shopOrChat>/currbg/curr.bg with img as a prefixed UTF-8 string, creating
	 * the folders if needed.
	 */
	public static void saveBackground(String shopOrChat, String img) {
		try {
			if(shopOrChat == null) {
				return;
			}
			if(img == null) {
				return;
			}
			File fBE = new File(TT365.themeDir, shopOrChat);
			if(!fBE.exists()) {
				fBE.mkdir();
			}
			File file = new File(fBE, "currbg");
			if(!file.exists()) {
				file.mkdir();
			}
			File f = new File(file, "curr.bg");
			try {
				if(f.exists()) {// In case the record already exists
					f.delete();
				}
				f.createNewFile();
			}
			catch(Throwable e) {

			}
			FileOutputStream fStream = null;
			try {
				fStream = new FileOutputStream(f);
				byte[] b = ByteCodec.encodeUtf8Prefixed(img);
				fStream.write(b, 0, b.length);
				fStream.flush();
			}
			catch(Throwable e) {

			}
			FileUtil.syncAndClose(fStream);
		}
		catch(Throwable e) {
		}
	}
}
