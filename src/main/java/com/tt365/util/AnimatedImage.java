/*
 * Holds a still or animated image as an array of BitmapHolder frames plus a parallel array of
 * per-frame delays, with width and height normally copied from the first frame. The loaders first
 * try GIF decoding and fall back to loading one still bitmap when the decoder returns no frames.
 * scale builds a thumbnail copy that keeps the source bitmaps as rawBitmap, the recycle methods
 * release bitmaps unless the image is pinned, and the save methods write one frame as a JPEG and
 * several as a GIF. Every multi-frame path indexes delays with the frame index, so delays must be
 * at least as long as frames.
 */
package com.tt365.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.tt365.gif.GifDecoder;
import com.tt365.gif.GifEncoder;
import com.tt365.gif.GifFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * delays[i] belongs to frames[i]; both public arrays are read and replaced directly by the static
 * helpers below, and frames can be null after recycleFrames.
 */
public final class AnimatedImage {
    public BitmapHolder[] frames;
    public int[] delays;
    public int width;
    public int height;
    /**
     * Only recycleFrames reads this flag; when it is true that method returns without touching any
     * frame.
     */
    public boolean pinned; //to prevent recycling image

    /**
     * Zero-length arrays rather than null, so isEmpty reports true and loops over frames run zero
     * times.
     */
    public AnimatedImage() {
        frames = new BitmapHolder[0];
        delays = new int[0];
        width = 0;
        height = 0;
        pinned = false;
    }

    /**
     * The single delay stays 0. A null holder makes the frames[0].width read throw
     * NullPointerException.
     */
    public AnimatedImage(BitmapHolder holder) {
        this.frames = new BitmapHolder[1];
        this.frames[0] = holder;
        this.delays = new int[1];
        if ((frames != null) && (frames.length > 0)) {
            width = frames[0].width;
            height = frames[0].height;
        }
    }

    /**
     * Both arrays are stored by reference, not copied, so later changes by the caller show in this
     * image; with null or empty holders width and height stay 0.
     */
    public AnimatedImage(BitmapHolder[] holders, int[] delays) {
        this.frames = holders;
        this.delays = delays;
        if ((frames != null) && (frames.length > 0)) {
            width = frames[0].width;
            height = frames[0].height;
        }
    }

    /**
     * One frame counts as a still image; two or more are needed.
     */
    public static boolean isAnimated(AnimatedImage image) {
        return (image != null)
                && (image.frames != null)
                && (image.frames.length >= 2);
    }

    /**
     * Returns null on a failure such as a missing asset, because every Throwable is caught and
     * printed before the image is built.
     */
    public static AnimatedImage loadFromAssets(AssetManager manager, String fileName) {
        AnimatedImage image = null;
        InputStream inputStream = null;
        try {
            boolean loaded;
            BitmapHolder[] holders;
            int[] frameDelays;

            //load gif from asset
            inputStream = manager.open(fileName);
            GifFrame[] frames2 = GifDecoder.decode(inputStream);
            // A null or empty decoder result selects the still-bitmap branch below.
            if ((frames2 != null) && (frames2.length > 0)) {
                final int frameCount = frames2.length;
                holders = new BitmapHolder[frameCount];
                frameDelays = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    GifFrame frame = frames2[i];
                    holders[i] = new BitmapHolder();
                    BitmapHolder.setBitmap(holders[i], frame.bitmap, 1);
                    // Delays are filled in the same loop so delays[i] stays matched with
                    // holders[i].
                    frameDelays[i] = frame.delay;
                }
                loaded = true;
            } else {
                loaded = false;
                frameDelays = null;
                holders = null;
            }

            //load bitmap
            if (!loaded) {
                // The still image keeps a single delay of 0; BitmapHolder.loadFromAssets is given
                // the asset name again rather than the already opened inputStream.
                frameDelays = new int[1];
                holders = new BitmapHolder[1];
                holders[0] = new BitmapHolder();
                BitmapHolder.loadFromAssets(holders[0], manager, fileName, 1);
            }

            image = new AnimatedImage(holders, frameDelays);
            if ((holders != null) && (holders.length > 0)) {
                image.width = holders[0].width;
                image.height = holders[0].height;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs after the catch, so the stream is passed to closeQuietly on both success and
        // failure.
        FileUtil.closeQuietly(inputStream);
        return image;
    }

    /**
     * A null or missing file returns null without decoding; otherwise the GIF-first,
     * still-bitmap-second order matches loadFromAssets.
     */
    public static AnimatedImage loadFromFile(File file) {
        AnimatedImage image = null;
        if (file == null) {
            image = null;
        } else if (!file.exists()) {
            image = null;
        } else {
            try {
                //load gif first
                boolean loaded;
                BitmapHolder[] holders;
                int[] frameDelays;

                GifFrame[] frames2 = GifDecoder.decode(file);
                if ((frames2 != null) && (frames2.length > 0)) {
                    final int frameCount = frames2.length;
                    holders = new BitmapHolder[frameCount];
                    frameDelays = new int[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        GifFrame frame = frames2[i];
                        holders[i] = new BitmapHolder();
                        BitmapHolder.setBitmap(holders[i], frame.bitmap, 1);
                        frameDelays[i] = frame.delay;
                    }
                    loaded = true;
                } else {
                    loaded = false;
                    holders = null;
                    frameDelays = null;
                }

                //load bitmap
                if (!loaded) {
                    frameDelays = new int[1];
                    holders = new BitmapHolder[1];
                    holders[0] = new BitmapHolder();
                    // endsWith is case-sensitive, so a name ending in ".TTJPG" goes through
                    // loadFromFile instead.
                    if (file.getName().endsWith(".ttjpg")) {
                        BitmapHolder.loadFromFileSafe(holders[0], file, 1);
                    } else {
                        BitmapHolder.loadFromFile(holders[0], file, 1);
                    }
                }

                image = new AnimatedImage(holders, frameDelays);
                if ((holders != null) && (holders.length > 0)) {
                    image.width = holders[0].width;
                    image.height = holders[0].height;
                }
            } catch (Throwable e) {
                // Throwables, including OutOfMemoryError, are caught here, so a failure before the
                // image is built yields null instead of propagating.
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Returns null for a null image or null frames. The result shares the source delays array, and
     * each new frame keeps the source bitmap as rawBitmap, so recycling a scaled frame with
     * recycleFrame also recycles the source frame's bitmap.
     */
    public static AnimatedImage scale(final AnimatedImage image, final int width, final int height) {
        AnimatedImage result = null;
        if ((image == null) || (image.frames == null)) {

        } else {
            result = new AnimatedImage();
            result.frames = new BitmapHolder[image.frames.length];
            result.delays = image.delays;
            // The image-level size is the requested one, while each frame records the size of the
            // thumbnail bitmap actually returned.
            result.width = width;
            result.height = height;
            try {
                for (int i = 0; i < image.frames.length; i++) {
                    result.frames[i] = new BitmapHolder();
                    result.frames[i].bitmap = BitmapHolder.thumbnail(image.frames[i].bitmap, width, height);
                    result.frames[i].drawable = new BitmapDrawable(result.frames[i].bitmap);
                    result.frames[i].rawBitmap = image.frames[i].bitmap;
                    int bitmapWidth = result.frames[i].bitmap.getWidth();
                    int bitmapHeight = result.frames[i].bitmap.getHeight();
                    result.frames[i].width = bitmapWidth;
                    result.frames[i].height = bitmapHeight;
                    result.frames[i].thumbWidth = bitmapWidth;
                    result.frames[i].thumbHeight = bitmapHeight;
                }
            } catch (Throwable e) {

            }
        }
        return result;
    }

    /**
     * Null is ignored and any Throwable from recycle is swallowed.
     */
    public static void recycleBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Throwable e) {
                // Ignore
            }
        }

    }

    /**
     * Afterwards frames is null, so isEmpty returns true; delays, width and height are left as
     * they were.
     */
    public static void recycleFrames(final AnimatedImage image) {
        if ((image != null)
                && (image.frames != null)) {
            if (image.pinned) {

            } else {
                try {
                    for (int i = 0; i < image.frames.length; i++) {
                        try {
                            BitmapHolder.recycle(image.frames[i]);
                        } catch (Throwable e) {
                            // Ignore
                        }
                        // The slot is cleared even when BitmapHolder.recycle threw, so no frame
                        // reference survives.
                        image.frames[i] = null;
                    }
                } catch (Throwable e) {
                    // Ignore
                }
                // Placed after the outer catch, so a throw inside the loop still ends with frames
                // null.
                image.frames = null;
            }
        }
    }

    /**
     * Recycles rawBitmap, then bitmap, and drops the drawable; each field is nulled, so a second
     * call does nothing. For a frame built by scale, rawBitmap is the source image's frame bitmap.
     */
    public static void recycleFrame(final BitmapHolder bmpHolder) {
        if (bmpHolder != null) {
            if (bmpHolder.rawBitmap != null) {
                try {
                    bmpHolder.rawBitmap.recycle();
                } catch (Throwable e) {
                    // Ignore
                }
                bmpHolder.rawBitmap = null;
            }
            if (bmpHolder.bitmap != null) {
                try {
                    bmpHolder.bitmap.recycle();
                } catch (Throwable e) {
                    // Ignore
                }
                bmpHolder.bitmap = null;
            }
            bmpHolder.drawable = null;
        }
    }

    public static void recycleBitmaps(final Bitmap[] bmps) {
        if ((bmps != null) && (bmps.length > 0)) {
            for (int i = 0; i < bmps.length; i++) {
                try {
                    // A null entry throws NullPointerException here, which is caught, so the loop
                    // goes on and every slot ends null.
                    bmps[i].recycle();
                } catch (Throwable e) {
                    // Ignore
                }
                bmps[i] = null;
            }
        }
    }

    /**
     * Returns false without writing when the file does not already exist or there are no frames.
     * One frame is saved as a quality-100 JPEG; two or more go through GifEncoder with delays[i]
     * per frame.
     */
    public static boolean saveImage(final AnimatedImage image, final File file) {
        if ((image == null) || (file == null) || (!file.exists()) || (image.frames == null) || (image.frames.length <= 0)) {
            return false;
        }
        if (image.frames.length == 1) {
            boolean result = true;
            ByteArrayOutputStream outStream = null;
            FileOutputStream fOut = null;
            try {
                outStream = new ByteArrayOutputStream();
                // Compressing into memory first means the file is opened only after compression,
                // so an exception there leaves the file unchanged.
                image.frames[0].bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                byte[] bytes = outStream.toByteArray();
                fOut = new FileOutputStream(file);
                fOut.write(bytes);
                fOut.flush();
            } catch (Throwable e) {
                result = false;
            }
            FileUtil.closeQuietly(outStream);
            FileUtil.syncAndClose(fOut);
            return result;
        } else {
            boolean result = true;
            try {
                GifEncoder gif = new GifEncoder();
                gif.setRepeat(0);
                gif.setOutput(file.getAbsolutePath());
                for (int i = 0; i < image.frames.length; i++) {
                    // A delays array shorter than frames throws ArrayIndexOutOfBoundsException,
                    // caught below as a false result.
                    gif.setDelay(image.delays[i]);
                    gif.addFrame(image.frames[i].bitmap);
                }
                gif.finish();
            } catch (Throwable e) {
                result = false;
            }
            return result;
        }
    }

    /**
     * No file check here: a null file makes new FileOutputStream throw, which is caught as false.
     * result becomes true only after write and flush both succeed.
     */
    public static boolean saveJpeg(final Bitmap bitmap, final File file) {
        boolean result = false;
        if (bitmap != null) {
            ByteArrayOutputStream outStream = null;
            FileOutputStream fout = null;
            try {
                outStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                byte[] bytes = outStream.toByteArray();
                fout = new FileOutputStream(file);
                fout.write(bytes);
                fout.flush();
                result = true;
            } catch (Throwable e) {
                // Ignore
            }
            FileUtil.closeQuietly(outStream);
            FileUtil.syncAndClose(fout);
        }
        return result;
    }

    /**
     * Needs at least two bitmaps and an existing file, and delays must be at least as long as
     * images; errors are printed and give false.
     */
    public static boolean saveGif(final Bitmap[] images, final int[] delays, final File file) {
        boolean result = false;
        if ((images == null)
                || (file == null)
                || (images.length < 2)
                || (!file.exists())) {

        } else {
            try {
                GifEncoder gif = new GifEncoder();
                gif.setRepeat(0);
                gif.setOutput(file.getAbsolutePath());
                for (int i = 0; i < images.length; i++) {
                    gif.setDelay(delays[i]);
                    gif.addFrame(images[i]);
                }
                gif.finish();
                result = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isEmpty(final AnimatedImage image) {
        return image == null || image.frames == null || image.frames.length <= 0;
    }

    /**
     * Same preconditions as saveImage. One frame becomes a JPEG preceded by a header: a count byte
     * n, n filler bytes from RandomUtil, then the JPEG's last, second-to-last, second and first
     * bytes; those four body positions are then overwritten with 't'. With n = 2 the header is [2,
     * f1, f2, b[len-1], b[len-2], b[1], b[0]], 7 bytes, so the body is restored by reading n,
     * skipping n bytes and putting the next four back.
     */
    public static boolean saveScrambled(final AnimatedImage image, final File file) {
        if ((image == null) || (file == null) || (!file.exists()) || (image.frames == null) || (image.frames.length <= 0)) {

        } else if (image.frames.length == 1) {
            boolean result = true;
            ByteArrayOutputStream outStream = null;
            FileOutputStream fOut = null;
            try {
                outStream = new ByteArrayOutputStream();
                image.frames[0].bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                byte[] bytes = outStream.toByteArray();
                fOut = new FileOutputStream(file);
                int headerCount = RandomUtil.randomIndex(9);
                byte[] headers = new byte[1 + headerCount + 4];
                headers[0] = (byte) headerCount;
                for (int i = 1; i <= headerCount; i++) {
                    headers[i] = (byte) (RandomUtil.randomIndex(9));
                }
                // These copies must be taken before the 't' overwrites below, which destroy the
                // original values.
                headers[1 + headerCount + 0] = bytes[bytes.length - 1];
                headers[1 + headerCount + 1] = bytes[bytes.length - 2];
                headers[1 + headerCount + 2] = bytes[1];
                headers[1 + headerCount + 3] = bytes[0];
                fOut.write(headers);
                bytes[0] = 't';
                bytes[1] = 't';
                bytes[bytes.length - 1] = 't';
                bytes[bytes.length - 2] = 't';
                fOut.write(bytes);
                fOut.flush();
            } catch (Throwable e) {
                result = false;
            }
            FileUtil.closeQuietly(outStream);
            FileUtil.syncAndClose(fOut);
            return result;
        } else {
            boolean result = true;
            File tempFile = null;
            try {
                // Several frames are encoded to a temporary GIF first, and FileUtil.copyWithHeader
                // then writes it into file.
                tempFile = FileUtil.createTempFile("gif");
                GifEncoder gif = new GifEncoder();
                gif.setRepeat(0);
                gif.setOutput(tempFile.getAbsolutePath());
                for (int i = 0; i < image.frames.length; i++) {
                    gif.setDelay(image.delays[i]);
                    gif.addFrame(image.frames[i].bitmap);
                }
                gif.finish();
                FileUtil.copyWithHeader(tempFile, file);
            } catch (Throwable e) {
                result = false;
            }
            // Runs on success and failure alike, so the temporary GIF is deleted either way;
            // tempFile is still null if createTempFile threw.
            FileUtil.deleteQuietly(tempFile);
            return result;
        }
        // Reached only when a precondition failed.
        return false;
    }
}
