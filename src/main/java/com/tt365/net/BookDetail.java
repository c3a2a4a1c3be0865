/*
 * Holds one book's metadata and stores it as a detail.gp record plus square icon files in a per-id
 * folder under dirUsers or dirItems, with storageFlag choosing the folder. saveDetail writes the
 * record fields in a fixed order and scales 100, 80, 60, 40 and 20 pixel icons from the 150 one.
 * loadDetail decodes the fields in that same order, so a change to one needs the matching change
 * in the other. findIdByTitle reads back only the leading id and title of records under dirUsers,
 * and loadIcon puts one saved icon size onto a TreeNode.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.storage.ThumbnailCache;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Fields are public and changed in place; loadDetail fills an existing instance rather than
 * returning a new one.
 */
public final class BookDetail {
    /**
     * Written as the first 8 bytes of detail.gp; findIdByTitle returns this stored value, not the
     * folder name it found it in.
     */
    public long id = 0L;
    public String title = "";
    public String author = "";
    public String publisher = "";
    public String category = "";
    public long lastRead = 0L;
    public long updateTime = 0L;
    public short status = 0;

    public byte type = 0;
    public short rowLimit = 50;

    /**
     * Encoded 150-pixel icon; when non-empty, saveDetail writes it to icon150.ttjpg and scales the
     * smaller sizes from it, and when empty no icon file is touched.
     */
    public byte[] iconData = new byte[0];

    public String cover = "";

    /**
     * Not part of detail.gp, nor are colLimit, storageFlag, sequence or iconData, so loadDetail
     * leaves these as they were.
     */
    public int count = 0;

    public String summary = "";

    public String rating = "-1.0";
    public String score = "-1.0";

    public short colLimit = 50;

    /** 存储标记: 1=dirUsers, 其他=dirItems */
    public byte storageFlag = 0;

    public long sequence = 0L;

    /**
     * With a non-zero id only dirUsers/<id> is checked; with id 0 every folder in dirUsers is
     * scanned for a record whose stored title equals title. Either way a match needs icon150.ttjpg
     * beside detail.gp, and 0 means not found.
     */
    public static long findIdByTitle(String title, long id, int lock) {
        if(id != 0L) {
            File dir = new File(TT365.dirUsers, "" + id);
            File fileBdp = new File(dir, "icon150.ttjpg");
            if(!fileBdp.exists())
                return 0;
            fileBdp = new File(dir, "detail.gp");
            if(fileBdp.exists()) {
                int len = (int)fileBdp.length();
                // The file must be longer than the 8-byte id that leads it. It must also be under
                // 20480 bytes.
                if(len > 8 && len < 20480) {
                    // Only the leading 8-byte id is read; the rest of the record is not needed
                    // here.
                    byte[] data2 = new byte[8];
                    FileInputStream fis2 = null;
                    try {
                        fis2 = new FileInputStream(fileBdp);
                        fis2.read(data2);
                    } catch(Throwable _ex) { }
                    FileUtil.syncAndClose(fis2);
                    return ByteCodec.decodeLong(data2, 0);
                }
            }
            return 0;
        }
        // listFiles gives null when dirUsers can't be listed, and the null check below then yields
        // 0.
        File[] dirl = TT365.dirUsers.listFiles();
        boolean tag = false;
        if(dirl != null) {
            for(int i = 0; i < dirl.length; i++)
                if(!tag && dirl[i] != null && dirl[i].isDirectory()) {
                    File fil = new File(dirl[i], "detail.gp");
                    if(fil.exists()) {
                        int k = (int)fil.length();
                        if(k > 8 && k < 20480) {
                            // The title comes right after the id, so at most 70 bytes are read to
                            // cover the id and the title that follows; for example a 300-byte file
                            // is read as 70 bytes, a 40-byte file whole.
                            if(k > 70)
                                k = 70;
                            byte[] data2 = new byte[k];
                            FileInputStream fis2 = null;
                            try {
                                fis2 = new FileInputStream(fil);
                                fis2.read(data2);
                            } catch(Throwable _ex) { _ex.printStackTrace(); }
                            FileUtil.syncAndClose(fis2);
                            try {
                                int[] iii = new int[1];
                                // iii receives the bytes consumed and is not used here; a decode
                                // error is printed and the scan goes on to the next folder.
                                String tt = ByteCodec.decodeUtf8Prefixed(data2, 8, iii);
                                if(tt != null && tt.equals(title)) {
                                    tag = true;
                                    File fileBdp = new File(dirl[i], "icon150.ttjpg");
                                    // A title match without the icon ends the search with 0
                                    // instead of checking further folders.
                                    if(!fileBdp.exists())
                                        return 0;
                                    long cc = ByteCodec.decodeLong(data2, 0);
                                    return cc;
                                }
                            } catch(Throwable _ex) { _ex.printStackTrace(); }
                        }
                    }
                }
        }
        return 0;
    }

    /**
     * Reads dirItems/<b.name>/icon<size>.ttjpg; a missing file leaves b unchanged, and any error
     * is dropped silently.
     */
    public static void loadIcon(TreeNode b, int size) {
        try {
            File dir = new File(TT365.dirItems, "" + b.name);
            File file2 = new File(dir, "icon" + size + ".ttjpg");
            if(file2.exists()) {
                FrameCursor kfb = FrameCursor.load(file2);
                // The node's earlier images are released before the new cursor is stored in the
                // field for this size.
                TreeNode.releaseImages(b);
                if(size == 150)
                    b.thumbHuge = kfb;
                else if(size == 100)
                    b.thumbXLarge = kfb;
                else if(size == 80)
                    b.thumbLarge = kfb;
                else if(size == 60)
                    b.thumbMedium = kfb;
                else if(size == 40)
                    b.thumbSmall = kfb;
                else if(size == 20)
                    b.thumbTiny = kfb;
            }
        } catch(Throwable _ex) { return; }
    }

    /**
     * Does nothing for a null detail or an id of 0. The record goes to <dir>/<id>/detail.gp with
     * dir picked by storageFlag, and any error is printed and swallowed.
     */
    public static void saveDetail(BookDetail detail, long id) {
        if(detail != null && id != 0L) {
            try {
                File dir;
                if(detail.storageFlag == 1)
                    dir = new File(TT365.dirUsers, id + "");
                else
                    dir = new File(TT365.dirItems, id + "");
                // mkdir creates only the last folder, so dirUsers or dirItems itself must already
                // exist.
                if(!dir.exists())
                    dir.mkdir();
                File file = new File(dir, "detail.gp");
                if(file.exists())
                    file.delete();
                file.createNewFile();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // The write order is the file format: id, title, rating, score, author, cover,
                    // publisher, type, rowLimit, summary, updateTime, status, category, lastRead,
                    // and loadDetail reads in exactly this order.
                    fos.write(ByteCodec.encodeLong(detail.id));

                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.title));
                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.rating));
                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.score));
                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.author));
                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.cover));
                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.publisher));
                    // type takes one raw byte; rowLimit and status take 2 bytes each and the two
                    // times 8 bytes each.
                    fos.write(new byte[] { detail.type });

                    fos.write(ByteCodec.encodeShort(detail.rowLimit));

                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.summary));
                    fos.write(ByteCodec.encodeLong(detail.updateTime));

                    fos.write(ByteCodec.encodeShort(detail.status));

                    fos.write(ByteCodec.encodeUtf8Prefixed(detail.category));
                    fos.write(ByteCodec.encodeLong(detail.lastRead));
                    fos.flush();
                } catch(Throwable _ex) { _ex.printStackTrace(); }
                // Closed whether or not the writes succeeded, before any icon file is made.
                FileUtil.syncAndClose(fos);
                if(detail.iconData != null && detail.iconData.length > 0) {
                    File file2 = new File(dir, "icon150.ttjpg");
                    if(file2.exists())
                        file2.delete();
                    file2.createNewFile();
                    // The 150-pixel file is written first because every smaller size is scaled
                    // from it as read back from disk.
                    ThumbnailCache.writeEncodedJpg(file2, detail.iconData, 0, detail.iconData.length);
                    AnimatedImage k100 = null, k080 = null, k060 = null, k040 = null, k020 = null, k150 = null;
                    try {
                        file2 = new File(dir, "icon150.ttjpg");
                        if(!file2.exists())
                            return;
                        k150 = AnimatedImage.loadFromFile(file2);
                        // An icon that decodes to nothing stops here, so older smaller icon files
                        // stay in place.
                        if(AnimatedImage.isEmpty(k150))
                            return;
                        file2 = new File(dir, "icon100.ttjpg");
                        FileUtil.deleteQuietly(file2);
                        if(!file2.exists())
                            file2.createNewFile();
                        // Each size takes the same steps: delete the old file, scale from the 150
                        // image, save, then recycle both images. Since recycling frees k150, it is
                        // loaded again from icon150.ttjpg before the next size.
                        k100 = AnimatedImage.scale(k150, 100, 100);
                        AnimatedImage.saveScrambled(k100, file2);
                        AnimatedImage.recycleFrames(k150);
                        AnimatedImage.recycleFrames(k100);
                        k150 = AnimatedImage.loadFromFile(file2 = new File(dir, "icon150.ttjpg"));
                        file2 = new File(dir, "icon80.ttjpg");
                        FileUtil.deleteQuietly(file2);
                        if(!file2.exists())
                            file2.createNewFile();
                        k080 = AnimatedImage.scale(k150, 80, 80);
                        AnimatedImage.saveScrambled(k080, file2);
                        AnimatedImage.recycleFrames(k150);
                        AnimatedImage.recycleFrames(k080);
                        k150 = AnimatedImage.loadFromFile(file2 = new File(dir, "icon150.ttjpg"));
                        file2 = new File(dir, "icon60.ttjpg");
                        FileUtil.deleteQuietly(file2);
                        if(!file2.exists())
                            file2.createNewFile();
                        k060 = AnimatedImage.scale(k150, 60, 60);
                        AnimatedImage.saveScrambled(k060, file2);
                        AnimatedImage.recycleFrames(k150);
                        AnimatedImage.recycleFrames(k060);
                        k150 = AnimatedImage.loadFromFile(file2 = new File(dir, "icon150.ttjpg"));
                        file2 = new File(dir, "icon40.ttjpg");
                        FileUtil.deleteQuietly(file2);
                        if(!file2.exists())
                            file2.createNewFile();
                        k040 = AnimatedImage.scale(k150, 40, 40);
                        AnimatedImage.saveScrambled(k040, file2);
                        AnimatedImage.recycleFrames(k150);
                        AnimatedImage.recycleFrames(k040);
                        k150 = AnimatedImage.loadFromFile(file2 = new File(dir, "icon150.ttjpg"));
                        file2 = new File(dir, "icon20.ttjpg");
                        FileUtil.deleteQuietly(file2);
                        if(!file2.exists())
                            file2.createNewFile();
                        k020 = AnimatedImage.scale(k150, 20, 20);
                        AnimatedImage.saveScrambled(k020, file2);
                    } catch(Throwable _ex) { _ex.printStackTrace(); }
                    // Runs after the try so that images still held when a step throws are
                    // released; k150 and k020 from the last step are released only here.
                    AnimatedImage.recycleFrames(k150);
                    AnimatedImage.recycleFrames(k100);
                    AnimatedImage.recycleFrames(k080);
                    AnimatedImage.recycleFrames(k060);
                    AnimatedImage.recycleFrames(k040);
                    AnimatedImage.recycleFrames(k020);
                }
            } catch(Throwable _ex) { _ex.printStackTrace(); }
        }
    }

    /**
     * Returns 1 when every field decoded and 0 otherwise. storageFlag must be set before the call
     * because it picks dirUsers or dirItems. Fields decoded before a failure stay changed in
     * detail.
     */
    public static int loadDetail(BookDetail detail, long id) {
        if(detail != null && id != 0L) {
            File dir = null;
            File file;
            try {
                if(detail.storageFlag == 1)
                    dir = new File(TT365.dirUsers, id + "");
                else
                    dir = new File(TT365.dirItems, id + "");
                if(!dir.exists())
                    return 0;
                file = new File(dir, "detail.gp");
                if(!file.exists())
                    return 0;
            } catch(Throwable _ex) { return 0; }
            byte[] data = null;
            FileInputStream fis = null;
            try {
                int len = (int)file.length();
                // Files shorter than the 8-byte id are rejected. There is no upper limit, matching
                // saveDetail, which places no limit on the size it writes.
                if(len < 8)
                    return 0;
                data = new byte[len];
                fis = new FileInputStream(file);
                fis.read(data);
                // iii[0] receives the bytes each prefixed string took and pos advances by it; for
                // example if the title took n bytes, rating starts at 8 + n.
                int[] iii = new int[1];
                int pos = 0;
                detail.id = ByteCodec.decodeLong(data, pos);
                pos += 8;
                // the title is skipped, only its length is used
                ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.rating = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.score = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.author = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.cover = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.publisher = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                // Fixed-width fields advance pos by their size: 1 for type, 2 for each short, 8
                // for each long.
                detail.type = data[pos];
                pos++;
                detail.rowLimit = ByteCodec.decodeShort(data, pos);
                pos += 2;
                detail.summary = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.updateTime = ByteCodec.decodeLong(data, pos);
                pos += 8;
                detail.status = ByteCodec.decodeShort(data, pos);
                pos += 2;
                detail.category = ByteCodec.decodeUtf8Prefixed(data, pos, iii);
                pos += iii[0];
                detail.lastRead = ByteCodec.decodeLong(data, pos);
                FileUtil.syncAndClose(fis);
                return 1;
            } catch(Throwable _ex) { }
            FileUtil.syncAndClose(fis);
            return 0;
        } else {
            return 0;
        }
    }

    public BookDetail() {
    }
}
