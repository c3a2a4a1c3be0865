/*
 * Describes an image message and serialises it in several forms. getRaw caches a header with the
 * from and to ids, the source file size and the image id. getEncoded caches the source size alone.
 * encodeThumbnail creates a thumbnail file when none is set and returns an uncached payload that
 * also carries the thumbnail size.
 */
package com.tt365.chat.msg;

import com.tt365.TT365;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.io.IOException;

// 图片块
public final class ImagePacket extends MessageBlock {
    public String imageId = null;
    public File sourceFile = null;
    public File thumbFile = null;
    public int index = 0;
    public int fromId = 0;
    public int toId = 0;
    public int sizeHint = 0;
    public int flags = 0;
    public FrameCursor mediaInfo = null;
    public FrameCursor mediaSource = null;

    public ImagePacket() {
        kind = CODE_4;
    }

    @Override
    public final byte[] getRaw() {
        if(rawBytes != null) return rawBytes;
        // A missing source file gives size 0 here. getEncoded, by contrast, needs sourceFile to be
        // set.
        int longi = sourceFile != null ? (int)sourceFile.length() : 0;
        byte[] fb = ByteCodec.encodeUnsignedShort(this.fromId);
        byte[] tb = ByteCodec.encodeUnsignedShort(toId);
        byte[] lb = ByteCodec.encodeInt(longi);
        byte[] caption = ByteCodec.encodeUtf8Prefixed(imageId);
        rawBytes = new byte[9 + caption.length]; // 2+2+4+1+caption.length
        rawBytes[0] = kind;
        System.arraycopy(fb, 0, rawBytes, 1, fb.length);
        System.arraycopy(tb, 0, rawBytes, 3, tb.length);
        System.arraycopy(lb, 0, rawBytes, 5, lb.length);
        System.arraycopy(caption, 0, rawBytes, 9, caption.length);
        return rawBytes;
    }

    @Override
    public final byte[] getEncoded() {
        if(encodedBytes != null) return encodedBytes;
        int thumbSize = (int)sourceFile.length();
        encodedBytes = ByteCodec.encodeInt(thumbSize);
        return encodedBytes;
    }

    public final byte[] encodeThumbnail() throws IOException {
        if(thumbFile == null) {
            // The extension is gif when FrameCursor.isValid accepts mediaSource and jpg otherwise.
            // An existing file of the same name is deleted and recreated empty, and frames are
            // written only when mediaSource is not empty, so the thumbnail can be a zero-length
            // file.
            String ext = FrameCursor.isValid(mediaSource) ? "gif" : "jpg";
            File tf = new File(TT365.dataDir, "img150_" + imageId + "." + ext);
            if(tf.exists()) {
                tf.delete();
            }
            tf.createNewFile();
            if(!FrameCursor.isEmpty(mediaSource)) {
                AnimatedImage.saveImage(mediaSource.frames, tf);
            }
            // Storing thumbFile makes later calls reuse this file instead of writing it again.
            thumbFile = tf;
        }
        int longi = sourceFile != null ? (int)sourceFile.length() : 0;
        int step = thumbFile != null ? (int)thumbFile.length() : 0;
        byte[] fb = ByteCodec.encodeUnsignedShort(this.fromId);
        byte[] tb = ByteCodec.encodeUnsignedShort(toId);
        byte[] db = ByteCodec.encodeUtf8Prefixed(this.imageId);
        byte[] sb = ByteCodec.encodeInt(step);
        byte[] lb = ByteCodec.encodeInt(longi);
        // Unlike getRaw, the thumbnail size sits at offset 5 and the source size at offset 9, and
        // the id starts at offset 13. An id that encodes to 6 bytes gives a 19-byte payload.
        byte[] payload = new byte[13 + db.length]; // 1+2+2+4+4+db.length
        payload[0] = kind;
        System.arraycopy(fb, 0, payload, 1, fb.length);
        System.arraycopy(tb, 0, payload, 3, tb.length);
        System.arraycopy(sb, 0, payload, 5, sb.length);
        System.arraycopy(lb, 0, payload, 9, lb.length);
        System.arraycopy(db, 0, payload, 13, db.length);
        return payload;
    }
}
