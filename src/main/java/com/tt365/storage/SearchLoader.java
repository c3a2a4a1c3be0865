/*
 * Restores search filters by reading Search.txt from TT365.appDir as key=value lines and assigning
 * each recognized value to a static field of SearchResultPage. It accepts the same keys and number
 * formats as NearbySearchLoader but fills a separate set of fields from a separate file, so the
 * two filter sets can differ.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.net.SearchResultPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class SearchLoader {
    /**
     * Loads search-filter settings from Search.txt into SearchResultPage fields.
     * @return true if at least one known key was recognized
     */
    public static boolean loadSearchSettings() {
        FileInputStream fis = null;
        DataInputStream dis = null;
        InputStreamReader reader = null;
        BufferedReader buffered = null;
        boolean loaded = false;

        try {
            File file = new File(TT365.appDir, "Search.txt");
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

                // Only the first '=' splits the line, so "job=1=2" yields value "1=2", which then
                // fails Integer.parseInt.
                int separator = line.indexOf("=");
                if (separator != -1) {
                    String key = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    if (key != null && value != null) {
                        // Trimming lets " lowage = 20 " match; after that, comparison is exact and
                        // case-sensitive, and unknown keys leave loaded unchanged.
                        key = key.trim();
                        value = value.trim();
                        if (key.equals("sex")) {
                            // Byte.parseByte rejects anything outside -128 to 127, and the thrown
                            // exception stops reading the rest of the file.
                            SearchResultPage.sex = Byte.parseByte(value);
                            loaded = true;
                        } else if (key.equals("marry")) {
                            SearchResultPage.marry = Byte.parseByte(value);
                            loaded = true;
                        } else if (key.equals("lowage")) {
                            SearchResultPage.lowAge = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("highage")) {
                            SearchResultPage.highAge = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("lowhigh")) {
                            // The file keys do not follow the field names: "lowhigh" and
                            // "highhigh" fill lowHeight and highHeight, and "AB" fills
                            // affiliation, so renaming fields leaves the file format unchanged.
                            SearchResultPage.lowHeight = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("highhigh")) {
                            SearchResultPage.highHeight = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("nowaddress")) {
                            // ByteCodec.encodeLong turns the decimal value back into bytes, and
                            // the shorts at offsets 0 and 2 become the A and B parts, so only the
                            // first four bytes of that encoding are read.
                            final long nowAddr = Long.parseLong(value);
                            byte[] tmp = ByteCodec.encodeLong(nowAddr);
                            SearchResultPage.nowAddressA = ByteCodec.decodeShort(tmp, 0);
                            SearchResultPage.nowAddressB = ByteCodec.decodeShort(tmp, 2);
                            loaded = true;
                        } else if (key.equals("homeaddress")) {
                            final long homeAddr = Long.parseLong(value);
                            byte[] tmp = ByteCodec.encodeLong(homeAddr);
                            SearchResultPage.homeAddressA = ByteCodec.decodeShort(tmp, 0);
                            SearchResultPage.homeAddressB = ByteCodec.decodeShort(tmp, 2);
                            loaded = true;
                        } else if (key.equals("job")) {
                            SearchResultPage.job = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("AB")) {
                            SearchResultPage.affiliation = Integer.parseInt(value);
                            loaded = true;
                        } else if (key.equals("education")) {
                            SearchResultPage.education = Integer.parseInt(value);
                            loaded = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // read and parse errors are ignored; keys parsed before a failure stay applied
        }

        // Every close is guarded on its own so one failure cannot skip the others; the readers are
        // closed before the DataInputStream and FileInputStream beneath them.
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
        // Stays true once any recognized key was applied, even when a later line failed.
        return loaded;
    }
}
