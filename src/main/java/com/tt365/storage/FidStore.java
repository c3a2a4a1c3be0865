/*
 * Keeps a small name-to-number table in me_fids.txt under TT365.appDir, stored as an int count
 * followed by alternating length-prefixed key and value strings. readFid scans the table for an
 * exact key match and parses its value as a long. It gives 0 when the file is absent, outside the
 * accepted size range, unparsable or lacks the key. saveFid loads the whole table into parallel
 * arrays, replaces or appends one entry, and rewrites the entire file unless the stored value
 * already matches. Both methods walk the bytes with one running offset, so their field order must
 * stay identical.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Persistent mapping (userName -> fid) stored in me_fids.txt.
 *
 * File format (encoded via ByteCodec):
 *   int   count
 *   repeat count times:
 *     length-prefixed string  userName
 *     length-prefixed string  fid
 */
public final class FidStore {
    /**
     * Returns the stored fid for {@code userName}, or 0 if unknown.
     */
    public static long readFid(String userName) {
        long result = 0L;
        FileInputStream in = null;
        try {
            File file = new File(TT365.appDir, "me_fids.txt");
            if (file.exists()) {
                // Files shorter than 7 bytes or longer than 100 * 1024 = 102400 bytes are not
                // parsed, so result stays 0.
                int len = (int) file.length();
                if (len >= 7 && len <= 100 * 1024) {
                    byte[] data = new byte[len];
                    in = new FileInputStream(file);
                    in.read(data);
                    // One-element array through which decodeUtf8Prefixed reports how many bytes it
                    // consumed; adding read[0] to off moves to the next field.
                    int[] read = new int[1];
                    int off = 0;
                    int count = ByteCodec.decodeInt(data, off);
                    off += 4;
                    // A count of zero or below, or of 2000 and above, is treated as a bad header
                    // and nothing is scanned.
                    if (count > 0 && count < 2000) {
                        for (int i = 0; i < count; i++) {
                            String key = ByteCodec.decodeUtf8Prefixed(data, off, read);
                            off += read[0];
                            String value = ByteCodec.decodeUtf8Prefixed(data, off, read);
                            off += read[0];
                            if (key != null && key.equals(userName)) {
                                // A value that is not a decimal long throws NumberFormatException,
                                // which the catch below prints, leaving result at 0.
                                result = Long.parseLong(value);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        FileUtil.syncAndClose(in);
        return result;
    }

    /**
     * Updates or inserts the {@code fid} for {@code userName}, persisting the
     * file only when the value actually changes.
     */
    public static void saveFid(String userName, long fid) {
        FileOutputStream out = null;
        try {
            File file = new File(TT365.appDir, "me_fids.txt");
            String[] keys = null;
            String[] values = null;
            int count = 0;
            if (file.exists()) {
                int len = (int) file.length();
                if (len >= 7 && len < 100 * 1024) {
                    byte[] data = new byte[len];
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(file);
                        in.read(data);
                        int[] read = new int[1];
                        int off = 0;
                        int entries = ByteCodec.decodeInt(data, off);
                        off += 4;
                        if (entries > 0 && entries < 2000) {
                            // One spare slot past the stored entries leaves room to append a new
                            // key at index count without reallocating, e.g. 3 stored entries give
                            // arrays of length 4.
                            keys = new String[entries + 1];
                            values = new String[entries + 1];
                            for (int i = 0; i < entries; i++) {
                                String key = ByteCodec.decodeUtf8Prefixed(data, off, read);
                                off += read[0];
                                String value = ByteCodec.decodeUtf8Prefixed(data, off, read);
                                off += read[0];
                                keys[i] = key;
                                values[i] = value;
                            }
                            count = entries;
                        }
                    } catch (Throwable e) {
                        // count stays 0, so the file is rewritten with a single entry
                    }
                    FileUtil.syncAndClose(in);
                }
            }
            // Stays true in every case except an existing key whose stored string already equals
            // the new value; only then is the write skipped.
            boolean dirty = true;
            if (count != 0) {
                boolean found = false;
                for (int i = 0; i < count; i++) {
                    String key = keys[i];
                    if (userName.equals(key)) {
                        found = true;
                        // The fid is kept as decimal text, e.g. 42L becomes "42", which is the
                        // form readFid parses back.
                        if (values[i].equals("" + fid)) {
                            dirty = false;
                        } else {
                            values[i] = "" + fid;
                        }
                        break;
                    }
                }
                if (!found) {
                    // Appends into the spare slot; for a stored table {"a"="5"}, saveFid("b", 7)
                    // yields count 2 with "b"="7" at index 1.
                    keys[count] = userName;
                    values[count] = "" + fid;
                    count++;
                }
            } else {
                // Reached when there is no file, it is out of range, or it failed to decode, so
                // the rewritten file holds only this one entry.
                keys = new String[1];
                values = new String[1];
                keys[0] = userName;
                values[0] = "" + fid;
                count++;
            }
            if (!dirty) {
                return;
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening without append truncates the file, so the loop below must write every entry,
            // not just the changed one.
            out = new FileOutputStream(file);
            out.write(ByteCodec.encodeInt(count));
            for (int i = 0; i < count; i++) {
                byte[] keyBytes = ByteCodec.encodeUtf8Prefixed(keys[i]);
                byte[] valueBytes = ByteCodec.encodeUtf8Prefixed(values[i]);
                out.write(keyBytes);
                out.write(valueBytes);
            }
            out.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        FileUtil.syncAndClose(out);
    }
}
