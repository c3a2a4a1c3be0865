/*
 * Applies saved nearby-search filters by reading NBSearch.txt from TT365.appDir as key=value lines
 * and storing each recognized value into a static field of SearchPage, where later code reads it
 * as the current filter. The return value tells the caller whether the file contributed anything,
 * as opposed to leaving those statics at whatever they held before.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.net.SearchPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Loads nearby-search filter settings from NBSearch.txt into SearchPage statics.
 */
public final class NearbySearchLoader {
    /**
     * Reads NBSearch.txt and applies each "key=value" line to the corresponding
     * {@code SearchPage.*} static. Returns {@code true} only when at least one
     * recognized key was parsed.
     */
    public static boolean loadNearbySettings() {
        FileInputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader reader = null;
        BufferedReader buffered = null;
        boolean loaded = false;

        try {
            File file = new File(TT365.appDir, "NBSearch.txt");
            // Nothing has been opened yet, so returning here leaves no stream to close.
            if (!file.exists()) {
                return false;
            }

            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            reader = new InputStreamReader(dis);
            buffered = new BufferedReader(reader);
            // Reading stops at end of file or at the first empty line.
            while (true) {
                String line = buffered.readLine();
                if (line == null) {
                    break;
                }
                if (line.equals("")) {
                    break;
                }

                // The split is at the first '=', so in "a=b=c" the key is "a" and the value is
                // "b=c".
                int separator = line.indexOf("=");
                if (separator != -1) {
                    String key = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    if (key != null && value != null) {
                        // Surrounding spaces are dropped, so " sex = 1 " sets searchSex to 1;
                        // matching after that is exact and case-sensitive, so "ab" does not match
                        // "AB".
                        key = key.trim();
                        value = value.trim();
                        // Unrecognized keys fall through every branch without setting loaded, so a
                        // file holding only unknown keys returns false.
                        if (key.equals("sex")) {
                            // Byte.parseByte accepts only -128 to 127; a value such as "300"
                            // throws and ends reading for the whole file.
                            SearchPage.searchSex = Byte.parseByte(value);
                            loaded = true;
                        } else if (key.equals("marry")) {
                            SearchPage.searchMarry = Byte.parseByte(value);
                            loaded = true;
                        } else if (key.equals("lowage")) {
                            SearchPage.searchLowAge = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("highage")) {
                            SearchPage.searchHighAge = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("lowhigh")) {
                            SearchPage.searchLowHigh = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("highhigh")) {
                            SearchPage.searchHighHigh = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("nowaddress")) {
                            // The decimal number is turned back into bytes by
                            // ByteCodec.encodeLong, and the shorts at byte offsets 0 and 2 become
                            // province and city, so only the first four bytes of that encoding are
                            // used.
                            final long packed = Long.parseLong(value);
                            byte[] tmp = ByteCodec.encodeLong(packed);
                            SearchPage.nowProvince = ByteCodec.decodeShort(tmp, 0);
                            SearchPage.nowCity = ByteCodec.decodeShort(tmp, 2);
                            loaded = true;
                        } else if (key.equals("homeaddress")) {
                            final long packed = Long.parseLong(value);
                            byte[] tmp = ByteCodec.encodeLong(packed);
                            SearchPage.homeProvince = ByteCodec.decodeShort(tmp, 0);
                            SearchPage.homeCity = ByteCodec.decodeShort(tmp, 2);
                            loaded = true;
                        } else if (key.equals("job")) {
                            SearchPage.job = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("AB")) {
                            SearchPage.bloodType = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("education")) {
                            SearchPage.education = Integer.parseInt(value);
                            loaded = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // read and parse errors are ignored; keys parsed before a failure stay applied
        }

        // Each close sits in its own guard so that a failure closing one wrapper does not stop the
        // remaining streams from being closed.
        if (buffered != null) {
            try {
                buffered.close();
            } catch (Throwable t) {
            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
            }
        }
        FileUtil.closeQuietly(dis);
        FileUtil.syncAndClose(fis);
        // loaded is never reset, so a NumberFormatException on line five still returns true when
        // line one was recognized.
        return loaded;
    }
}
