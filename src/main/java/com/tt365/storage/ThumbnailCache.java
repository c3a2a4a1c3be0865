/*
 * Writes cached images as .ttjpg files named by an item's number, with a short header that holds
 * four bytes moved out of the image. saveJpgByName maps an item name to that number and calls
 * saveJpgById, which replaces the file and calls writeEncodedJpg for the byte layout.
 * generateThumbnails reads the full image from TT365.dirCacheA and writes scaled copies at 100,
 * 80, 60, 40 and 20 pixels into dirCacheB through dirCacheF.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.util.AnimatedImage;

public final class ThumbnailCache
{
    public static void saveJpgById(java.io.File cacheFolder, long itemPages, byte[] image, int offset, int length)
    {
        try
        {
            // 0 marks an item without a number, so nothing is written.
            if (itemPages == 0) return;
            java.io.File iconUserFile = new java.io.File(cacheFolder, itemPages + ".ttjpg");
            com.tt365.util.FileUtil.deleteQuietly(iconUserFile);
            iconUserFile.createNewFile();
            writeEncodedJpg(iconUserFile, image, offset, length);
        }
        catch (Throwable tx) { /*ignored*/ }
    }

    public static void saveJpgByName(java.io.File cacheFolder, String toItem, byte[] image, int offset, int length)
    {
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            saveJpgById(cacheFolder, itemPages, image, offset, length);
        }
        catch (Throwable tx) { /*ignored*/ }
    }

    /**
     * The saved bytes come in the order last, second-to-last, second, first. With a noise count n
     * of 3 the header is 1 + 3 + 4 = 8 bytes and the image starts at file offset 8. The caller's
     * array is changed in place, and length must be at least 2 for the four positions to fall
     * inside the slice.
     */
    public static void writeEncodedJpg(java.io.File iconUserFile, byte[] image, int offset, int length)
    {
        java.io.FileOutputStream fos_jpg = null;
        try
        {
            fos_jpg = new java.io.FileOutputStream(iconUserFile);
            // header: noise length, random noise, then the four image bytes that get overwritten with 't'
            int randomBlockLength = com.tt365.util.RandomUtil.randomIndex(9);
            // Sized for the count byte, n noise bytes and the four saved image bytes.
            byte[] signature = new byte[1 + randomBlockLength + 4];
            signature[0] = (byte)randomBlockLength;
            for (int i = 1; i <= randomBlockLength; i++)
            {
                signature[i] = (byte)com.tt365.util.RandomUtil.randomIndex(9);
            }
            int temp = 1 + randomBlockLength;
            // Copied before the lines below overwrite them with 't'; the header is where the
            // original values survive.
            signature[temp++] = image[offset + length - 1];
            signature[temp++] = image[offset + length - 2];
            signature[temp++] = image[offset + 1];
            signature[temp++] = image[offset];
            fos_jpg.write(signature);
            image[offset] = (byte)'t';
            image[offset + 1] = (byte)'t';
            image[offset + length - 1] = (byte)'t';
            image[offset + length - 2] = (byte)'t';
            fos_jpg.write(image, offset, length);
            fos_jpg.flush();
        }
        catch (Throwable ty) { ty.printStackTrace(); }
        com.tt365.util.FileUtil.syncAndClose(fos_jpg);
    }

    /**
     * Each size follows the same steps: remove the old thumbnail, create the file, scale the
     * source to a square of that size, save it with AnimatedImage.saveScrambled, then recycle the
     * frames. A missing or empty source returns before any thumbnail is touched.
     */
    public static void generateThumbnails(String toItem)
    {
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            if (itemPages == 0) return;
            AnimatedImage srcImage = null;
            AnimatedImage dstImage100, dstImage80, dstImage60, dstImage40, dstImage20;
            dstImage100 = dstImage80 = dstImage60 = dstImage40 = dstImage20 = null;
            try
            {
                java.io.File srcFile = new java.io.File(TT365.dirCacheA, itemPages + ".ttjpg");
                if (!srcFile.exists()) return;
                srcImage = AnimatedImage.loadFromFile(srcFile);
                if (AnimatedImage.isEmpty(srcImage)) return;
                java.io.File thumbFile_100 = new java.io.File(TT365.dirCacheB, itemPages + ".ttjpg");
                com.tt365.util.FileUtil.deleteQuietly(thumbFile_100);
                if (!thumbFile_100.exists()) thumbFile_100.createNewFile();
                dstImage100 = AnimatedImage.scale(srcImage, 100, 100);
                AnimatedImage.saveScrambled(dstImage100, thumbFile_100);
                AnimatedImage.recycleFrames(srcImage);
                AnimatedImage.recycleFrames(dstImage100);
                // Reloaded after the recycle calls above, so the next scale does not work from the
                // recycled source.
                srcImage = AnimatedImage.loadFromFile(srcFile);
                java.io.File thumbFile_80 = new java.io.File(TT365.dirCacheC, itemPages + ".ttjpg");
                com.tt365.util.FileUtil.deleteQuietly(thumbFile_80);
                if (!thumbFile_80.exists()) thumbFile_80.createNewFile();
                dstImage80 = AnimatedImage.scale(srcImage, 80, 80);
                AnimatedImage.saveScrambled(dstImage80, thumbFile_80);
                AnimatedImage.recycleFrames(srcImage);
                AnimatedImage.recycleFrames(dstImage80);
                srcImage = AnimatedImage.loadFromFile(srcFile);
                java.io.File thumbFile_60 = new java.io.File(TT365.dirCacheD, itemPages + ".ttjpg");
                com.tt365.util.FileUtil.deleteQuietly(thumbFile_60);
                if (!thumbFile_60.exists()) thumbFile_60.createNewFile();
                dstImage60 = AnimatedImage.scale(srcImage, 60, 60);
                AnimatedImage.saveScrambled(dstImage60, thumbFile_60);
                AnimatedImage.recycleFrames(srcImage);
                AnimatedImage.recycleFrames(dstImage60);
                srcImage = AnimatedImage.loadFromFile(srcFile);
                java.io.File thumbFile_40 = new java.io.File(TT365.dirCacheE, itemPages + ".ttjpg");
                com.tt365.util.FileUtil.deleteQuietly(thumbFile_40);
                if (!thumbFile_40.exists()) thumbFile_40.createNewFile();
                dstImage40 = AnimatedImage.scale(srcImage, 40, 40);
                AnimatedImage.saveScrambled(dstImage40, thumbFile_40);
                AnimatedImage.recycleFrames(srcImage);
                AnimatedImage.recycleFrames(dstImage40);
                srcImage = AnimatedImage.loadFromFile(srcFile);
                java.io.File thumbFile_20 = new java.io.File(TT365.dirCacheF, itemPages + ".ttjpg");
                com.tt365.util.FileUtil.deleteQuietly(thumbFile_20);
                if (!thumbFile_20.exists()) thumbFile_20.createNewFile();
                dstImage20 = AnimatedImage.scale(srcImage, 20, 20);
                AnimatedImage.saveScrambled(dstImage20, thumbFile_20);
                System.out.println("save ok!");
            }
            catch (Throwable tx)
            {
                tx.printStackTrace();
            }
            // Runs whether the scaling finished or threw part way, so frames from an interrupted
            // step are recycled too.
            AnimatedImage.recycleFrames(srcImage);
            AnimatedImage.recycleFrames(dstImage100);
            AnimatedImage.recycleFrames(dstImage80);
            AnimatedImage.recycleFrames(dstImage60);
            AnimatedImage.recycleFrames(dstImage40);
            AnimatedImage.recycleFrames(dstImage20);
        }
        catch (Throwable tx)
        {
            tx.printStackTrace();
        }
    }
}
