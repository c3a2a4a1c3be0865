/*
 * Runs one session on its own thread: it connects to the first of two servers that answers, sends
 * a request line, skips one reply line, then logs in with a length-prefixed binary packet built
 * from TT365 static state. After an accepted login it sends each ImageInfo in imageFiles, with a
 * 150-bounded thumbnail first for larger images. It then requests each entry of syncItems and
 * fetchItems and saves the returned bytes to local files whose first and last two bytes are moved
 * into a header. run reads the public fields, so they are set before start. Progress and results
 * go to listener and TT365.mainView.
 */
package com.tt365.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;

import com.tt365.TT365;
import com.tt365.album.PhotoAlbumView;
import com.tt365.album.PhotoItem;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.ImageInfo;
import com.tt365.util.RandomUtil;
import com.tt365.util.StreamUtils;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 上传文件的线程
 * 
 */
public final class UploadThread extends Thread {
    /**
     * 是否已经关闭套接字
     */
    public boolean closed = false;

    public String appName = "TT365";
    /**
     * 上传的照片及其信息
     */
    public ArrayList imageFiles;
    
    /**
     * 套接字
     */
    public Socket socket;
    /**
     * 输出流
     */
    public OutputStream output;
    /**
     * 输入流
     */
    public InputStream input;

    /**
     * A null sessionId selects flag byte 1 in every upload, sync and fetch request, and any other
     * value selects 2. While it is null and path is still "root", run also rewrites path to "/".
     */
    public String sessionId;
    /**
     * 目标路径
     */
    public String path;
    /**
     * 同步项目和获取项目
     */
    public ArrayList syncItems, fetchItems;
    /**
     * Sent first in each sync and fetch request body, encoded with encodeUtf8Prefixed once per
     * item.
     */
    public String userId;
    /**
     * 本地保存目录所用的编号
     */
    public long uploadId;
    /**
     * 任务回调
     */
    public TaskCallback listener;
    /**
     * 任务实例
     */
    public PhotoAlbumView task;
    
    /**
     * 创建实例
     * @param task 实例
     */
    public UploadThread(PhotoAlbumView task, long uploadId) {

        // Every field is reset before task and uploadId are stored. path starts as "root", which
        // run turns into "/" the first time it builds a request while sessionId is null.
        this.imageFiles = null;
        this.listener = null;
        this.sessionId = null;
        this.path = "root";
        this.syncItems = null;
        this.userId = null;
        this.fetchItems = null;
        this.task = null;
        
        this.task = task;
        // uploadId names the per-session subfolder created under dirDownloads, dirSaves and
        // dirPictures for sync and fetch results.
        this.uploadId = uploadId;
        
        return;
    }
    
    /**
     * Writes the whole array with no framing; callers write their own type and length bytes before
     * calling it.
     */
    private void writeBytes(byte[] bs) throws IOException {
        output.write(bs, 0, bs.length);
        return;
    }
    /**
     * Writes len bytes taken from the front of bs. Both streaming loops pass 0 for off and the
     * count the last file read returned, which sits at the start of buf.
     */
    private void writeBytes(byte[] bs, int off, int len) throws IOException {
        output.write(bs, 0, len);
        return;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. f counts as inside base only when it is base itself or starts with base plus a
     * separator. The separator keeps a base such as "/a/12" from accepting "/a/123". run uses this
     * to keep the server-supplied cr and a names inside the uploadId folder.
     */
    private static boolean isWithin(File base, File f) throws IOException {
        final String b = base.getCanonicalPath();
        final String p = f.getCanonicalPath();
        // A base that already ends in a separator, such as a filesystem root, is used as it stands
        // so the separator is not doubled.
        return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Reads and discards n bytes of content from input.
     */
    private void skipContent(int n) throws Exception {
        // Drains the data in slices of at most 1024 bytes so the next 2-byte reply length is read
        // from the right place. For example, n 2500 reads 1024, 1024 and then 452. An n of zero or
        // less reads nothing.
        final byte[] sk = new byte[1024];
        while (n > 0) {
            final int len = Math.min(n, sk.length);
            StreamUtils.readFully(input, sk, len);
            n -= len;
        }
    }

    /**
     * Two labelled blocks shape the flow. break session ends all work after a rejected login, and
     * break images skips uploads when imageFiles is null but still lets sync and fetch run. Any
     * exception goes to the outer catch, which shows a failure tip and dialog before finally
     * closes the connection.
     */
    @Override
    public final void run() {
        
        System.out.println("==================UploadPS2 is running!");
        
        // gkey holds the caption of the image being handled, so onError reports the last image
        // reached. It stays empty when no image was reached.
        String gkey = "";
        
        // svridx stays -1 until a connect succeeds; the check after the loop relies on this to
        // tell that no server was reached.
        int svridx = -1;
        
        try {
            
            // The two candidates are tried in order. The second host and both ports can be
            // overridden with the tt365.server and tt365.port system properties, and the port
            // defaults to 81.
            String[] svrs = new String[2];
            int[] ports = new int[2];
            String[] paths = new String[2];

            svrs[0] = "www.upload.example";
            ports[0] = Integer.getInteger("tt365.port", 81);
            paths[0] = "/app/weibo";
            
            svrs[1] = System.getProperty("tt365.server", "203.0.113.10");
            ports[1] = Integer.getInteger("tt365.port", 81);
            paths[1] = "/app/weibo";
            
            {
                // flag ends true only when checkNetworkState says so, either at once or after
                // reconnectWifi. With checkNetworkType off, flag stays false and neither tip
                // appears. The upload goes ahead in every case.
                boolean flag = false;
                
                if (TT365.checkNetworkType) {

                    // Each check result is also written to the shared TT365.wifiConnected.
                    flag = TT365.checkNetworkState();
                    TT365.wifiConnected = flag;
                    
                    if (!flag) {

                        // A single reconnect attempt is made before the state is checked again.
                        TT365.reconnectWifi(false);

                        flag = TT365.checkNetworkState();
                        TT365.wifiConnected = flag;
                        
                        if (!flag) {

                            // The cost tip is throttled. It shows only when more than 10000 ms
                            // have passed since TT365.startTime, and showing it resets that time.
                            long cur = System.currentTimeMillis();
                            
                            if (cur - TT365.startTime > 10000L) {
                                
                                TT365.startTime = cur;

                                TT365.mainView.showTip("\u5f53\u524d\u4e3a2G\u8054\u7f51\uff0c\u53ef\u80fd\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
                                
                            }
                            
                        }
                    }    
                }    
                if (flag) {

                    // wifiNoticePending lets the Wi-Fi notice show once. Clearing the flag and
                    // resetting startTime also hold off the cost tip for the next 10 s.
                    if (TT365.wifiNoticePending) {
                
                        TT365.startTime = System.currentTimeMillis();
                        
                        TT365.wifiNoticePending = false;
                        
                        TT365.mainView.showTip("\u5f53\u524d\u4e3awifi\u8054\u7f51\uff0c\u4e0d\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
                    }
                }
            }
            
            boolean connected;
            
            connected = false;
            
            // Each candidate gets a fresh Socket with TCP_NODELAY on, a 20 s connect timeout and a
            // 60 s read timeout. Any failure is swallowed and the next candidate is tried. The
            // first success records svridx and stops the loop.
            for (int i = 0; i < svrs.length; i ++) {
                
                connected = false;
                
                try {
                    // socket is assigned before connect, so when every attempt fails the field
                    // still holds the last socket, which finally then closes.
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(svrs[i], ports[i]), 20000);
                    socket.setSoTimeout(60000);
                    output = socket.getOutputStream();

                    svridx = i;
                    
                    connected = true;
                    
                } catch (Throwable ex) {
                }
                
                if (connected) {

                    break;    
                }
            }
            
            // This exception goes to the outer catch, which shows the failure tip and dialog.
            if (svridx == -1) {
                
                throw new Exception("no one server is OK!");
            }

            // nn is the write offset into tbs while the login packet is built. Later it is reused
            // as a sync or fetch body length and as a dot index.
            int nn;
            
            // Breaking out of session skips image, sync and fetch work and falls through to
            // cleanup and onError.
            session: {
                {
                    String ts;
                    byte[] tbs;
                    byte[] bbs;
                    byte[] tls;
                    
                    byte[] ntbs;
                    byte[] dstr;
                    
                    final StringBuilder reqBuf = new StringBuilder();
                    // A request line followed by an empty header block. After the single reply
                    // line is skipped, every later read treats the stream as binary frames.
                    reqBuf.append("GET ").append(paths[svridx]).append(" HTTP/1.1\r\n\r\n");
                    
                    final byte[] requestBytes;
                    requestBytes = new String(reqBuf).getBytes();
                    writeBytes(requestBytes);
                    output.flush();
                    
                    // input is taken only after the request line is flushed.
                    input = socket.getInputStream();

                    // Only one line is discarded. The next bytes are read as the 2-byte login
                    // reply length.
                    StreamUtils.skipLine(input);

                    ts = TT365.currentName;
                    // Name and description are prefixed UTF-8, then hex-encoded with
                    // HexCodec.encodeShuffled, then turned into bytes in the default charset.
                    // Their lengths go into 2-byte fields.
                    ntbs = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(ts)).getBytes();
                    ts = TT365.currentDescription;
                    dstr = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(ts)).getBytes();
                    
                    final byte[] tokenBytes = TT365.myToken.getBytes();
                    final byte[] atPrefixBytes = TT365.atPrefix.getBytes();
                    
                    // Missing coordinates are written back into TT365 as "-1.0", so the shared
                    // state keeps that value after this call.
                    if (TT365.latString == null) {

                        TT365.latString = "-1.0";
                    }
                    if (TT365.lngText == null) {

                        TT365.lngText = "-1.0";
                    }
                    final byte[] lat = TT365.latString.getBytes();
                    final byte[] lng = TT365.lngText.getBytes();
                    final byte[] lang = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                    final byte[] pendingMessageBytes = TT365.pendingMessage.getBytes();
                    final byte[] titleBytes = TT365.currentTitle.getBytes();
                    
                    int tbslen = 0;
                    
                    // Body length = every field plus its own length prefix. Name and description
                    // take 2 bytes of length each. Token, atPrefixBytes, lat, lng, pendingMessageBytes and titleBytes take 1 byte
                    // each. Status and clientFlag are single bytes with no prefix, and lang
                    // already carries its own prefix. The item id adds 8. Example: name 10,
                    // description 6, token 32, atPrefixBytes 4, lat 4, lng 4, lang 5, pendingMessageBytes 0, titleBytes 3 gives
                    // 88.
                    tbslen = 2+ ntbs.length;
                    tbslen = tbslen+ 2+ dstr.length;
                    tbslen = tbslen+ 1+ tokenBytes.length;
                    tbslen = tbslen+ 1;
                    tbslen = tbslen+ 1+ atPrefixBytes.length;
                    tbslen = tbslen+ 1+ lat.length;
                    tbslen = tbslen+ 1+ lng.length;
                    tbslen = tbslen+ lang.length;
                    
                    tbslen = tbslen+ 1+ pendingMessageBytes.length;

                    tbslen = tbslen+ 1;
                    tbslen = tbslen+ 1+ titleBytes.length;

                    tbslen = tbslen+ 8;
                    
                    // 前两个字节为包体长度
                    tbs = new byte[tbslen+ 2];

                    // tbs holds the 2-byte header and then the body. nn walks it field by field in
                    // the same order the lengths were summed above, so a field added or moved here
                    // must be added or moved in that sum too, or arraycopy overruns tbs or leaves
                    // trailing zeros.
                    nn = 0;
                    // The header counts only the body, not itself. With the 88-byte example above,
                    // tbs is 90 bytes long.
                    bbs = ByteCodec.encodeUnsignedShort(tbslen);
                    System.arraycopy(bbs, 0, tbs, nn, bbs.length);
                    nn += bbs.length;
                    // The 2-byte length fields take the length cast to short.
                    bbs = ByteCodec.encodeShort((short) ntbs.length);
                    System.arraycopy(bbs, 0, tbs, nn, bbs.length);
                    nn += bbs.length;
                    System.arraycopy(ntbs, 0, tbs, nn, ntbs.length);
                    nn += ntbs.length;
                    bbs = ByteCodec.encodeShort((short) dstr.length);
                    System.arraycopy(bbs, 0, tbs, nn, bbs.length);
                    nn += bbs.length;
                    System.arraycopy(dstr, 0, tbs, nn, dstr.length);
                    nn += dstr.length;

                    // Single-byte length fields keep only the low 8 bits of the length. For
                    // example, a 300-byte token would be announced as 44.
                    tbs[nn ++] = (byte) tokenBytes.length;
                    System.arraycopy(tokenBytes, 0, tbs, nn, tokenBytes.length);
                    nn += tokenBytes.length;
                    
                    // The status byte is written bare, with no length prefix.
                    tbs[nn ++] = ChatManager.defaultStatus;
                    
                    tbs[nn ++] = (byte) atPrefixBytes.length;
                    System.arraycopy(atPrefixBytes, 0, tbs, nn, atPrefixBytes.length);
                    nn += atPrefixBytes.length;
                    
                    tbs[nn ++] = (byte) lat.length;
                    System.arraycopy(lat, 0, tbs, nn, lat.length);
                    nn += lat.length;
                    tbs[nn ++] = (byte) lng.length;
                    System.arraycopy(lng, 0, tbs, nn, lng.length);
                    nn += lng.length;
                    
                    System.arraycopy(lang, 0, tbs, nn, lang.length);
                    nn += lang.length;
                    
                    tbs[nn ++] = (byte) pendingMessageBytes.length;
                    System.arraycopy(pendingMessageBytes, 0, tbs, nn, pendingMessageBytes.length);
                    nn += pendingMessageBytes.length;

                    // clientFlag is another bare byte with no prefix.
                    tbs[nn ++] = TT365.clientFlag;
                    
                    tbs[nn ++] = (byte) titleBytes.length;
                    System.arraycopy(titleBytes, 0, tbs, nn, titleBytes.length);
                    nn += titleBytes.length;

                    // The 8-byte id of TT365.currentItem closes the body; these are the 8 bytes
                    // added last to tbslen.
                    tls = ByteCodec.encodeLong(TT365.currentItem.id);
                    System.arraycopy(tls, 0, tbs, nn, tls.length);
                    nn += tls.length;
                    
                    // The frame type byte 2 goes out ahead of tbs and is not counted in its length
                    // header, so the server receives 1 + 2 + tbslen bytes.
                    writeBytes(new byte[]{2});
                    
                    writeBytes(tbs);
                    output.flush();

                    // rtb is reused for every 2-byte reply length in this session.
                    final byte rtb[] = new byte[2];
                    StreamUtils.readFully(input, rtb, 2);
                    // The length is decoded as a signed short, so a value above 32767 comes back
                    // negative and fails the range check below.
                    short rawReplyLength = ByteCodec.decodeShort(rtb, 0);
                    
                    int replyLength = rawReplyLength;

                    final int[] b;
                    byte[] rbs1;

                    // The login reply needs at least the 3 status bytes checked below. Anything
                    // shorter, or longer than 1000, throws and ends the session through the outer
                    // catch.
                    if ((replyLength < 3) || (replyLength > 1000)) {
                        
                        throw new Exception("rttL="+ replyLength);
                    }

                    rbs1 = new byte[replyLength];
                    StreamUtils.readFully(input, rbs1, replyLength);
                    
                    // b is a one-element out-parameter. Each decodeUtf8Prefixed call leaves in
                    // b[0] the number of bytes its string took, and the next call adds that to its
                    // offset.
                    b = new int[1];
                    // The two strings after the status bytes are decoded, but their values are not
                    // kept.
                    ByteCodec.decodeUtf8Prefixed(rbs1, 3, b);
                    ByteCodec.decodeUtf8Prefixed(rbs1, 3 + b[0], b);

                    // Login counts as accepted only when the first three bytes are 125, 2 and 0.
                    // Otherwise every upload, sync and fetch is skipped with no failure dialog,
                    // though onError still runs after cleanup.
                    if (((rbs1[0] != 125) || (rbs1[1] != 2)) ||
                        (rbs1[2] != 0)) {

                        break session;
                    }

                    System.out.println("toFileImgs="+ imageFiles);
                    
                    images: {
                    
                    // A null list skips straight to sync; an empty list runs no iterations.
                    if (imageFiles == null) {
                        
                        break images;
                    }

                    File tempFile;
                    
                    {
                        tempFile = TT365.dataDir;
                    }

                    tempFile = null;
                    
                    final int imageCount = imageFiles.size();
                    
                    // A 24576-byte buffer shared by the thumbnail and original streaming loops of
                    // every image.
                    final byte[] buf = new byte[24576];
                    
                    {
                        System.out.println("tfsz="+ imageCount);
                        
                        // Images are sent from the last list entry to the first.
                        for (int i = imageCount- 1; i >= 0; i --) {
                            
                            int totalSize;
                            
                            int type;
                            
                            ImageInfo fi2;
                            
                            fi2 = (ImageInfo) imageFiles.get(i);
                            // gkey is updated before any work on this image, so a failure part-way
                            // still reports this caption to onError.
                            gkey = fi2.caption;
                            
                            // type is 1 when the original goes alone. It becomes 2 once a
                            // thumbnail branch runs, even if drawing or encoding the thumbnail
                            // failed, and it is then written twice in the original's header.
                            type = 1;
                            
                            tempFile = null;

                            // Only an image wider or taller than 150 gets a thumbnail, so a
                            // 150x150 image goes straight to the original upload.
                            if ((fi2.width > 150) || 
                                (fi2.height > 150)) {

                                // ns holds the thumbnail width and height that FileUtil.fitSize
                                // derives from the image size and the 150 bound.
                                int[] ns = FileUtil.fitSize(fi2.width, fi2.height, 150);
                                
                                // Animated images have every frame redrawn at the thumbnail size
                                // and saved as a GIF with the original delays. Still images have
                                // only frame 0 saved as a JPEG.
                                if (AnimatedImage.isAnimated(fi2.frames)) {

                                    tempFile = FileUtil.createTempFile("gif");
                                    
                                    final BitmapHolder[] frames = fi2.frames.frames;
                                    
                                    final Bitmap[] bmps = new Bitmap[frames.length];
                                    
                                    try {
                                        for (int j = 0; j < bmps.length; j ++) {
                                            Canvas cvs = null;
                                            
                                            final BitmapHolder h = frames[j];
                                            
                                            // Frames whose drawable is not opaque get ARGB_8888 to
                                            // keep alpha. Opaque ones use RGB_565, which takes
                                            // half the memory per pixel.
                                            bmps[j] = Bitmap.createBitmap(
                                                ns[0], ns[1], 
                                                ((h.drawable.getOpacity() != PixelFormat.OPAQUE) ? (Bitmap.Config.ARGB_8888) : (Bitmap.Config.RGB_565))
                                            );
                                            cvs = new Canvas(bmps[j]);
                                            
                                            // setBounds sets the drawable to exactly ns[0] by
                                            // ns[1], so draw fills the whole thumbnail bitmap.
                                            h.drawable.setBounds(0, 0, ns[0], ns[1]);
                                            h.drawable.draw(cvs);
                                        }
                                        
                                        AnimatedImage.saveGif(bmps, fi2.frames.delays, tempFile);
                                        
                                    } catch (Throwable ex2) {
                                        
                                        // A failure here is only logged. The GIF temp file is
                                        // still announced and sent below with whatever length it
                                        // has.
                                        ex2.printStackTrace();
                                    
                                    } finally {
                                        
                                        // The frame bitmaps are recycled in finally, after saveGif
                                        // has used them or after a failure.
                                        AnimatedImage.recycleBitmaps(bmps);
                                    }
                                    
                                    type = 2;

                                } else {

                                    tempFile = FileUtil.createTempFile("jpg");
                                    
                                    Canvas cvs = null;
                                    
                                    Bitmap bmp = null;
                                    
                                    try {
                                        final BitmapHolder h = fi2.frames.frames[0];
                                        
                                        bmp = Bitmap.createBitmap(
                                            ns[0], ns[1], 
                                            ((h.drawable.getOpacity() != PixelFormat.OPAQUE) ? (Bitmap.Config.ARGB_8888) : (Bitmap.Config.RGB_565))
                                        );
                                        cvs = new Canvas(bmp);
                                        
                                        h.drawable.setBounds(0, 0, ns[0], ns[1]);
                                        h.drawable.draw(cvs);
                                        
                                        AnimatedImage.saveJpeg(bmp, tempFile);
                                        
                                    } catch (Throwable ex2) {
                                    } finally {
                                        
                                        // The scaled bitmap is recycled once the JPEG has been
                                        // written or the attempt has failed.
                                        AnimatedImage.recycleBitmap(bmp);
                                    }
                                    
                                    type = 2;
                                }
                            }
                            
                            // onStart gets the thumbnail and original byte counts together,
                            // because the onProgress2 totals below run across both files and end
                            // at that sum.
                            if (listener != null) {
                                
                                int ttlen = 0;

                                if (tempFile != null) {
                                    
                                    ttlen = (int) tempFile.length();    
                                }

                                listener.onStart((int) (ttlen+ fi2.file.length()));
                            }
                            {
                                // last3 is the time of the last progress callback. updateStep0 is
                                // 1% of the original file's length: a 500000-byte file reports
                                // after every 5000 new bytes, and no sooner than 500 ms after the
                                // previous report. A file under 100 bytes gives a step of 0, so
                                // only the time limit applies.
                                long last3, curTime;
                                int updateStep0 = 0;
                                long lastUploadSize;
                                long uploadTotal = 0;
                                
                                int tsize = 0;
                                
                                lastUploadSize = 0;
                                
                                last3 = 0L;
                                updateStep0 = (int) (fi2.file.length() / 100L);    
                                
                                // 大图先上传缩略图
                                if ((fi2.width > 150) || 
                                    (fi2.height > 150)) {
                                    
                                    // tsize is the thumbnail file's length when it is measured.
                                    // The loop below sends at most that many bytes.
                                    tsize = (int) tempFile.length();
                                    
                                    final byte[] captionBytes = ByteCodec.encodeUtf8Prefixed(fi2.caption);

                                    // The first request built while sessionId is null turns the
                                    // default "root" into "/". The change stays in the field for
                                    // every later request on this thread.
                                    if ((sessionId == null) &&
                                        (path.equals("root"))) {

                                        path = "/";
                                    }
                                    final byte[] pathBytes = ByteCodec.encodeUtf8Prefixed(path);
                                    
                                    {
                                        // The announced length covers the three fixed bytes after
                                        // it, three 4-byte ints, the caption, the flag byte and
                                        // the path: 3 + 12 = 15, plus caption, plus 1, plus path.
                                        // For example, a 7-byte caption and a 3-byte path give 26.
                                        final byte[] blen = ByteCodec.encodeUnsignedShort(15 + captionBytes.length+ 1+ pathBytes.length);
                                        
                                        // 31 is the upload frame type. The bytes 1, 2, 1 set this
                                        // header apart from the original's header, which sends
                                        // type, type, 0.
                                        writeBytes(new byte[]{(byte) 31, blen[0], blen[1], 1, 2, 1});

                                        // The announced width and height are those of fi2.frames,
                                        // not the ns thumbnail size. The original's header uses
                                        // fi2.width and fi2.height instead.
                                        int width = fi2.frames.width,
                                            height = fi2.frames.height;
                                        
                                        {
                                            final byte[] sizeBytes = ByteCodec.encodeInt(tsize);
                                            final byte[] widthBytes = ByteCodec.encodeInt(width);
                                            final byte[] heightBytes = ByteCodec.encodeInt(height);
                                            
                                            writeBytes(sizeBytes);
                                            writeBytes(widthBytes);
                                            writeBytes(heightBytes);
                                            
                                            writeBytes(captionBytes);
                                        }
                                        
                                        // The flag byte is 1 while sessionId is null and 2 once it
                                        // is set.
                                        writeBytes(new byte[]{(byte) ((sessionId == null) ? (1) : (2))});
                                        writeBytes(pathBytes);
                                        output.flush();
                                    }
                                    
                                    // The header has already announced tsize bytes. The loop reads
                                    // the file in slices until tsize bytes have gone or the file
                                    // ends early, in which case fewer bytes than announced are
                                    // sent.
                                    FileInputStream fis = null;
                                    
                                    try {
                                        fis = new FileInputStream(tempFile);
                                        
                                        int offset = 0;
                                        
                                        int remain = buf.length;
                                        
                                        int dd = 0;
                                        // remain starts as the smaller of the buffer size and
                                        // tsize; offset is 0 here, so the sum is just tsize.
                                        if (remain > tsize+ offset) {
                                            
                                            remain = tsize+ offset;    
                                        }
                                        
                                        while (remain > 0) {
                                            
                                            boolean flag = false;
                                            
                                            dd = fis.read(buf, 0, remain);

                                            if (dd == -1) {

                                                break;
                                            }
                                            
                                            writeBytes(buf, 0, dd);
                                            uploadTotal += dd;
                                            
                                            // A report needs at least updateStep0 new bytes since
                                            // the last report and more than 500 ms since the
                                            // previous one. lastUploadSize moves only when a
                                            // report is actually sent.
                                            if ((uploadTotal- lastUploadSize >= updateStep0)) {
                                                
                                                flag = true;    
                                            }
                                            
                                            if (flag) {
                                                
                                                curTime = System.currentTimeMillis();
                                                
                                                if (curTime- last3 > 500L) {
                                                    
                                                    if (listener != null) {

                                                        listener.onProgress2((int) uploadTotal);
                                                    }
                                                    
                                                    last3 = curTime;

                                                    lastUploadSize = uploadTotal;
                                                }   
                                            }
                                            
                                            offset += dd;
                                            
                                            remain = buf.length;
                                            // The next slice is the smaller of the buffer size and
                                            // what is left. For example, tsize 30000 gives 24576,
                                            // then 5424, then 0, which ends the loop.
                                            if (remain > tsize- offset) {
                                                
                                                remain = tsize- offset;    
                                            }
                                        }    
                                        {

                                            // One last report after the loop, so the listener sees
                                            // the full thumbnail count even if the throttle held
                                            // back the final slice.
                                            if (listener != null) {
                                                
                                                listener.onProgress2((int) uploadTotal);
                                            }
                                        }
                                        
                                    } catch (Throwable e2) {

                                        // Any read or write error closes the file and rethrows as
                                        // a plain Exception. That ends the whole session through
                                        // the outer catch, including the remaining images, sync
                                        // and fetch.
                                        e2.printStackTrace();

                                        FileUtil.syncAndClose(fis);
                                        
                                        throw new Exception("ex3="+ e2.toString());
                                    }

                                    // The file is closed here only on the normal path, since the
                                    // catch closes it before rethrowing.
                                    FileUtil.syncAndClose(fis);

                                    // The thumbnail temp file is removed once its bytes have been
                                    // sent.
                                    FileUtil.deleteQuietly(tempFile);
                                }

                                // 原图的进度接着缩略图的字节数计算
                                totalSize = (int) uploadTotal;

                                // tsize now switches to the original file's length. When no
                                // thumbnail was made, uploadTotal and therefore totalSize start at
                                // 0.
                                tsize = (int) fi2.file.length();
                                
                                {
                                    final byte[] captionBytes = ByteCodec.encodeUtf8Prefixed(fi2.caption);

                                    if ((sessionId == null) &&
                                        (path.equals("root"))) {

                                        path = "/";
                                    }
                                    final byte[] pathBytes = ByteCodec.encodeUtf8Prefixed(path);
                                    
                                    {
                                        final byte[] blen = ByteCodec.encodeUnsignedShort(15 + captionBytes.length+ 1+ pathBytes.length);
                                        
                                        // The same 31 frame and length rule as the thumbnail. type
                                        // is written twice, and the last byte is 0 here, where the
                                        // thumbnail header has 1.
                                        writeBytes(new byte[]{(byte) 31, blen[0], blen[1], (byte) type, (byte) type, 0});

                                        int width = fi2.width,
                                            height = fi2.height;
                                        
                                        {
                                            final byte[] sizeBytes = ByteCodec.encodeInt(tsize);
                                            final byte[] widthBytes = ByteCodec.encodeInt(width);
                                            final byte[] heightBytes = ByteCodec.encodeInt(height);
                                            
                                            writeBytes(sizeBytes);
                                            writeBytes(widthBytes);
                                            writeBytes(heightBytes);
                                            
                                            writeBytes(captionBytes);
                                        }
                                        
                                        writeBytes(new byte[]{(byte) ((sessionId == null) ? (1) : (2))});
                                        writeBytes(pathBytes);
                                        output.flush();
                                    }
                                    
                                    FileInputStream fis = null;
                                    
                                    try {
                                        fis = new FileInputStream(fi2.file);
                                        
                                        int offset = 0;
                                        
                                        int remain = buf.length;
                                        
                                        int dd = 0;
                                        if (remain > tsize+ offset) {
                                            
                                            remain = tsize+ offset;    
                                        }
                                        
                                        while (remain > 0) {
                                            
                                            boolean flag = false;
                                            
                                            dd = fis.read(buf, 0, remain);

                                            if (dd == -1) {

                                                break;
                                            }
                                            
                                            writeBytes(buf, 0, dd);
                                            totalSize += dd;
                                            
                                            // In this loop uploadTotal plays the role
                                            // lastUploadSize had above: it stores the total at the
                                            // last report, and the step is counted from there.
                                            if ((totalSize- uploadTotal >= updateStep0)) {
                                                
                                                flag = true;    
                                            }
                                            
                                            if (flag) {
                                                
                                                curTime = System.currentTimeMillis();
                                                
                                                if (curTime- last3 > 500L) {
                                                    
                                                    if (listener != null) {

                                                        listener.onProgress2(totalSize);
                                                    }
                                                    
                                                    last3 = curTime;

                                                    uploadTotal = totalSize;
                                                }   
                                            }
                                            
                                            offset += dd;
                                            
                                            remain = buf.length;
                                            if (remain > tsize- offset) {
                                                
                                                remain = tsize- offset;    
                                            }
                                        }    
                                        {

                                            // A final report so the listener ends at thumbnail
                                            // plus original bytes.
                                            if (listener != null) {
                                                
                                                listener.onProgress2(totalSize);
                                            }
                                        }
                                        
                                    } catch (Throwable e2) {

                                        e2.printStackTrace();

                                        FileUtil.syncAndClose(fis);
                                        
                                        throw new Exception("ex3="+ e2.toString());
                                    }

                                    FileUtil.syncAndClose(fis);
                                }
                                
                                // One reply follows the frames of each image: a length from 1 to
                                // 1000, then a body whose first byte is 1 on success, with an
                                // 8-byte new image id after it.
                                StreamUtils.readFully(input, rtb, 2);
                                rawReplyLength = ByteCodec.decodeShort(rtb, 0);
                                
                                replyLength = rawReplyLength;

                                if ((replyLength <= 0) || (replyLength > 1000)) {
                                    
                                    throw new Exception("rttL="+ replyLength);
                                }

                                rbs1 = new byte[replyLength];
                                StreamUtils.readFully(input, rbs1, replyLength);

                                System.out.println("rbs1[0]="+ rbs1[0]);

                                // A failure reply only shows a dialog. The loop goes on with the
                                // next image, and onFinish is not called for this one.
                                if (rbs1[0] == 1) {

                                    long newImageId;

                                    newImageId = ByteCodec.decodeLong(rbs1, 1);

                                    TT365.mainView.resume();
                                    TT365.mainView.showDialog("\u4e0a\u4f20\u6210\u529f\uff01", 0, null);
                                    
                                    if (listener != null) {
                                        
                                        // onFinish receives the caption and the server's id for
                                        // this image.
                                        listener.onFinish(fi2.caption, newImageId);    
                                    }
                                    
                                } else {
                                    
                                    TT365.mainView.resume();
                                    TT365.mainView.showDialog("\u4e0a\u4f20\u5931\u8d25\uff01", 0, null);
                                }
                                
                            }    
                        }
                    }
                    }
                    
                    // Sync runs after the images and only after an accepted login. Each item sends
                    // frame type 32 with userId, the flag byte, path and the item title, then
                    // reads one reply.
                    if (syncItems != null) {
                        
                        for (int i = 0; i < syncItems.size(); i ++) {
                            
                            final PhotoItem pi = (PhotoItem) syncItems.get(i);
                            
                            final byte[] userIdBytes = ByteCodec.encodeUtf8Prefixed(userId);
                            
                            if ((sessionId == null) && (path.equals("root"))) {
                                
                                path = "/";    
                            }
                            
                            final byte[] bd = ByteCodec.encodeUtf8Prefixed(path);
                            
                            final byte[] flagb = new byte[]{(byte) ((sessionId == null) ? (1) : (2))};
                            
                            final byte[] itemNameBytes = ByteCodec.encodeUtf8Prefixed(pi.title);
                            
                            // The body length leaves out the type byte and the 2-byte length
                            // itself. For example, prefixed userId 6, path 3 and title 9 give 6 +
                            // 1 + 3 + 9 = 19.
                            nn = userIdBytes.length+ 1+ bd.length+ itemNameBytes.length;
                            writeBytes(new byte[]{(byte) 32});    
                            writeBytes(ByteCodec.encodeUnsignedShort(nn));
                            
                            writeBytes(userIdBytes);
                            writeBytes(flagb);
                            writeBytes(bd);

                            writeBytes(itemNameBytes);

                            output.flush();

                            StreamUtils.readFully(input, rtb, 2);
                            rawReplyLength = ByteCodec.decodeShort(rtb, 0);

                            replyLength = rawReplyLength;

                            if ((replyLength <= 0) || (replyLength > 1000)) {

                                throw new Exception("rttL="+ replyLength);
                            }

                            rbs1 = new byte[replyLength];
                            StreamUtils.readFully(input, rbs1, replyLength);

                            String a, cr;
                            
                            int bsize,
                                btpf,
                                off;

                            // When the first byte is not 1, no content is read for this item and
                            // the loop moves to the next one.
                            if (rbs1[0] == 1) {
                                
                                // The reply body holds the status byte, a 4-byte content size
                                // bsize, a prefixed string that is skipped, one byte btpf, the
                                // subfolder cr and the file name a.
                                bsize = ByteCodec.decodeInt(rbs1, 1);
                                
                                ByteCodec.decodeUtf8Prefixed(rbs1, 5, b);
                                off = 5+ b[0];
                                // btpf is read unsigned. Only 2 makes cr a subfolder; any other
                                // value puts the file straight into the uploadId folder.
                                btpf = rbs1[off] & 255;
                                off += 1;
                                cr = ByteCodec.decodeUtf8Prefixed(rbs1, off, b);
                                off += b[0];
                                a = ByteCodec.decodeUtf8Prefixed(rbs1, off, b);
                                
                                File tmpFile;
                                
                                try {
                                    // The extension is cut at the last dot, so "photo.jpg" becomes
                                    // "photo" and then "photo.ttjpg". A name without a dot keeps
                                    // its whole text.
                                    nn = a.lastIndexOf(".");
                                    
                                    if (nn != -1) {
                                        
                                        a = a.substring(0, nn);    
                                    }
                                    
                                    // Downloads go under dirDownloads/uploadId. mkdir creates only
                                    // that last level.
                                    File dir = new File(TT365.dirDownloads, ""+ uploadId);
                                    if (!dir.exists()) {

                                        dir.mkdir();    
                                    }
                                    
                                    // base is fixed before cr is applied, so both the subfolder
                                    // and the file are checked against the uploadId folder.
                                    final File base = dir;
                                    
                                    if (btpf == 2) {
                                        
                                        dir = new File(dir, cr);
                                        // A cr or a that resolves outside base throws, and the
                                        // catch below then skips this item's content.
                                        if (!isWithin(base, dir)) {
                                            
                                            throw new IOException("cr="+ cr);
                                        }
                                        if (!dir.exists()) {
                                            
                                            dir.mkdir();    
                                        }
                                    }
                                    
                                    ts = a+ ".ttjpg";
                                    
                                    tmpFile = new File(dir, ts);
                                    if (!isWithin(base, tmpFile)) {
                                        
                                        throw new IOException("a="+ a);
                                    }
                                    
                                    // An existing file of the same name is deleted and recreated
                                    // empty, so writing starts from an empty file.
                                    if (tmpFile.exists()) {
                                        
                                        tmpFile.delete();    
                                    }
                                    if (!tmpFile.exists()) {
                                        
                                        tmpFile.createNewFile();        
                                    }
                                } catch (Throwable e) {
                                    
                                    e.printStackTrace();
                                    
                                    // Whenever the file cannot be prepared, the bsize content
                                    // bytes are still read and dropped so the next reply length
                                    // lines up. No etag is written for this item.
                                    skipContent(bsize);
                                    
                                    continue;
                                }

                                {
                                    RandomAccessFile oup = null;
                                    // remain counts content bytes still to be read. It reaching 0
                                    // is the only sign the download completed.
                                    int remain = bsize;
                                    try {
                                        int q;
                                        byte[] head, saved, dbuf;
                                        
                                        oup = new RandomAccessFile(tmpFile, "rw");
                                        
                                        // 文件头：随机长度的随机字节，之后留 4 字节存放被替换的原始字节
                                        q = RandomUtil.randomIndex(9);
                                        // The header is q, then q random bytes, then 4 placeholder
                                        // bytes at offset q+1 that later receive saved. For
                                        // example, q 3 gives an 8-byte header: content starts at
                                        // offset 8, and saved goes to offsets 4 to 7.
                                        head = new byte[q+ 1+ 4];
                                        head[0] = (byte) q;
                                        for (int i2 = 1; i2 <= q; i2 ++) {

                                            head[i2] = (byte) RandomUtil.randomIndex(9);
                                        }
                                        oup.seek(0);
                                        oup.write(head);

                                        saved = new byte[4];
                                        dbuf = new byte[1024];
                                        
                                        int p2 = 0;
                                        
                                        // Content is read in 1024-byte slices, with the last slice
                                        // holding the rest. For example, bsize 2500 reads 1024,
                                        // 1024 and then 452.
                                        while (remain > 0) {
                                            
                                            int len;
                                            
                                            if (remain >= dbuf.length) {
                                                
                                                len = dbuf.length;
                                                StreamUtils.readFully(input, dbuf, dbuf.length);
                                            } else {
                                                
                                                StreamUtils.readFully(input, dbuf, remain);
                                                len = remain;
                                            }

                                            // 头两个和末两个字节替换为 't'，原值存入文件头
                                            if (p2 < 2) {
                                                
                                                // p2 is the content offset of dbuf[0]. Content bytes
                                                // 0 and 1 go to saved[3] and saved[2] and are
                                                // replaced by 't' (116) before the slice is written.
                                                for (int j = 0; j < len; j ++) {
                                                    
                                                    if (p2+ j == 0) {
                                                        
                                                        saved[3] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j == 1) {

                                                        saved[2] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j > 1) {

                                                        break; 
                                                    }    
                                                }
                                            }
                                            
                                            // The test passes once this slice reaches the last two
                                            // content bytes. With bsize 2500 and the last slice at
                                            // p2 2048, len 452: index 2499 goes to saved[0], index
                                            // 2498 to saved[1], and index 2497 stops the backward
                                            // scan.
                                            if (p2+ len > bsize- 3) {

                                                for (int j = len- 1; j >= 0; j --) {
                    
                                                    if (p2+ j == bsize- 2) {
                                                        
                                                        saved[1] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j == bsize- 1) {

                                                        saved[0] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j < bsize- 2) {

                                                        break; 
                                                    }    
                                                }
                                            }
                                            
                                            oup.write(dbuf, 0, len);
                                            remain -= len;
                                            p2 += len;
                                        }
                                        
                                        // After the content, the code seeks back into the header
                                        // placeholder and writes saved, which holds the last byte,
                                        // the second to last, byte 1 and byte 0, in that order.
                                        oup.seek(q+ 1);
                                        oup.write(saved);
                                        
                                    } catch (Throwable e) {
                                        
                                        // A failure is logged only; remain then stays above 0 and
                                        // is handled below.
                                        e.printStackTrace();
                                    }
                                    
                                    FileUtil.syncAndClose(oup);
                                    
                                    // A short download removes the partial file and skips the etag
                                    // step for this item.
                                    if (remain != 0) {
                                        
                                        FileUtil.deleteQuietly(tmpFile);
                                        
                                        continue;    
                                    }
                                }

                                {
                                    try {
                                        // The etag record goes in a parallel tree under
                                        // dirSaves/uploadId, with the same cr subfolder rule and
                                        // the name a plus ".etag".
                                        File dir = new File(TT365.dirSaves, ""+ uploadId);
                                        if (!dir.exists()) {

                                            dir.mkdir();    
                                        }
                                        
                                        final File base = dir;
                                        
                                        if (btpf == 2) {
                                            
                                            dir = new File(dir, cr);
                                            if (!isWithin(base, dir)) {
                                                
                                                throw new IOException("cr="+ cr);
                                            }
                                            if (!dir.exists()) {
                                                
                                                dir.mkdir();    
                                            }
                                        }
                                        
                                        ts = a+ ".etag";
                                        
                                        tmpFile = new File(dir, ts);
                                        // The same containment check as for the download, made
                                        // against the dirSaves folder.
                                        if (!isWithin(base, tmpFile)) {
                                            
                                            throw new IOException("a="+ a);
                                        }
                                        
                                        if (tmpFile.exists()) {
                                            
                                            tmpFile.delete();    
                                        }
                                        if (!tmpFile.exists()) {
                                            
                                            tmpFile.createNewFile();        
                                        }

                                        FileOutputStream fos = null;
                                        
                                        try {
                                            fos = new FileOutputStream(tmpFile);
                                            
                                            // Record layout: the 8-byte etag (size), then order, groupId
                                            // and priority as 4-byte ints each, the 20 bytes setPhotos
                                            // checks. The values come from the local PhotoItem, not
                                            // from the reply.
                                            fos.write(ByteCodec.encodeLong(pi.size));
                                            fos.write(ByteCodec.encodeInt(pi.order));
                                            fos.write(ByteCodec.encodeInt(pi.groupId));
                                            fos.write(ByteCodec.encodeInt(pi.priority));
                                            
                                            fos.flush();
                                        } catch (Throwable e) {
                                            
                                            // Write failures are logged; the stream is still
                                            // closed below.
                                            e.printStackTrace();
                                        }
                                        
                                        FileUtil.syncAndClose(fos);
                                        
                                    } catch (Throwable e) {
                                        
                                        // Failures while preparing the etag file are logged only.
                                        // The downloaded file is kept and the loop continues.
                                        e.printStackTrace();
                                    }
                                }
                                
                            }
                        }
                        
                        // After all sync items, one onFinish call with an empty caption and id 0,
                        // unlike the per-image call.
                        if (listener != null) {

                            listener.onFinish("", 0L);
                        }
                    }

                    // Fetch runs after sync with the same request body but frame type 33. It
                    // stores content under dirPictures/uploadId and writes no etag record.
                    if (fetchItems != null) {
                        
                        for (int i = 0; i < fetchItems.size(); i ++) {
                            
                            final PhotoItem pi = (PhotoItem) fetchItems.get(i);
                            
                            final byte[] userIdBytes = ByteCodec.encodeUtf8Prefixed(userId);
                            
                            if ((sessionId == null) && (path.equals("root"))) {
                                
                                path = "/";    
                            }
                            
                            final byte[] bd = ByteCodec.encodeUtf8Prefixed(path);
                            
                            final byte[] flagb = new byte[]{(byte) ((sessionId == null) ? (1) : (2))};
                            
                            final byte[] itemNameBytes = ByteCodec.encodeUtf8Prefixed(pi.title);

                            // The body length is computed the same way as for sync.
                            nn = userIdBytes.length+ 1+ bd.length+ itemNameBytes.length;
                            writeBytes(new byte[]{33});
                            writeBytes(ByteCodec.encodeUnsignedShort(nn));
                            writeBytes(userIdBytes);
                            writeBytes(flagb);
                            writeBytes(bd);

                            writeBytes(itemNameBytes);

                            output.flush();

                            StreamUtils.readFully(input, rtb, 2);
                            rawReplyLength = ByteCodec.decodeShort(rtb, 0);

                            replyLength = rawReplyLength;

                            if ((replyLength <= 0) || (replyLength > 1000)) {

                                throw new Exception("rttL="+ replyLength);
                            }

                            rbs1 = new byte[replyLength];
                            StreamUtils.readFully(input, rbs1, replyLength);

                            String a, cr;
                            
                            int bsize,
                                btpf,
                                off;

                            if (rbs1[0] == 1) {
                                
                                bsize = ByteCodec.decodeInt(rbs1, 1);
                                
                                // The reply layout is the same as for sync: status, 4-byte size, a
                                // skipped prefixed string, btpf, cr and a.
                                off = 1+ 4;
                                ByteCodec.decodeUtf8Prefixed(rbs1, off, b);
                                off += b[0];
                                btpf = rbs1[off] & 255;
                                off += 1;
                                cr = ByteCodec.decodeUtf8Prefixed(rbs1, off, b);
                                off += b[0];
                                a = ByteCodec.decodeUtf8Prefixed(rbs1, off, b);
                                
                                {
                                    File tmpFile;
                                    
                                    try {
                                        // Here the folders are made before the extension is cut
                                        // from a, the reverse of the sync order; the cut does not
                                        // touch the folder, so the resulting path is built the
                                        // same way.
                                        File dir = new File(TT365.dirPictures, ""+ uploadId);
                                        if (!dir.exists()) {

                                            dir.mkdir();    
                                        }
                                        final File base = dir;
                                        if (btpf == 2) {
                                            
                                            dir = new File(dir, cr);
                                            if (!isWithin(base, dir)) {
                                                
                                                throw new IOException("cr="+ cr);
                                            }
                                            if (!dir.exists()) {

                                                dir.mkdir();        
                                            }
                                        }
                                        
                                        nn = a.lastIndexOf(".");
                                        if (nn != -1) {
                                            
                                            a = a.substring(0, nn);
                                        }
                                        ts = a+ ".ttjpg";
                                        
                                        tmpFile = new File(dir, ts);
                                        if (!isWithin(base, tmpFile)) {
                                            
                                            throw new IOException("a="+ a);
                                        }
                                        
                                        if (tmpFile.exists()) {
                                            
                                            tmpFile.delete();    
                                        }
                                        if (!tmpFile.exists()) {
                                            
                                            tmpFile.createNewFile();        
                                        }
                                    } catch (Throwable e) {
                                        
                                        // Unlike sync, the failure is not logged. The content is
                                        // drained so the stream stays aligned, and the next item
                                        // starts.
                                        skipContent(bsize);
                                        continue;
                                    }
                                    
                                    RandomAccessFile oup = null;
                                    int remain = bsize;
                                    try {
                                        int q;
                                        byte[] head, saved, dbuf;
                                        
                                        oup = new RandomAccessFile(tmpFile, "rw");
                                        
                                        // 文件头：随机长度的随机字节，之后留 4 字节存放被替换的原始字节
                                        q = RandomUtil.randomIndex(9);
                                        // The same header layout as in sync: q, q random bytes,
                                        // then 4 placeholder bytes at offset q+1.
                                        head = new byte[q+ 1+ 4];
                                        head[0] = (byte) q;
                                        for (int i2 = 1; i2 <= q; i2 ++) {

                                            head[i2] = (byte) RandomUtil.randomIndex(9);
                                        }
                                        oup.seek(0);
                                        oup.write(head);

                                        saved = new byte[4];
                                        dbuf = new byte[1024];
                                        
                                        int p2 = 0;
                                        
                                        while (remain > 0) {
                                            
                                            int len;
                                            
                                            if (remain >= dbuf.length) {
                                                
                                                len = dbuf.length;
                                                StreamUtils.readFully(input, dbuf, dbuf.length);
                                            } else {
                                                
                                                StreamUtils.readFully(input, dbuf, remain);
                                                len = remain;
                                            }

                                            // 头两个和末两个字节替换为 't'，原值存入文件头
                                            if (p2 < 2) {
                                                
                                                // The same first-two-bytes swap into saved[3] and
                                                // saved[2] as in sync.
                                                for (int j = 0; j < len; j ++) {
                                                    
                                                    if (p2+ j == 0) {
                                                        
                                                        saved[3] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j == 1) {

                                                        saved[2] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j > 1) {

                                                        break; 
                                                    }    
                                                }
                                            }
                                            
                                            if (p2+ len > bsize- 3) {

                                                // The same last-two-bytes swap into saved[1] and
                                                // saved[0] as in sync.
                                                for (int j = len- 1; j >= 0; j --) {
                    
                                                    if (p2+ j == bsize- 2) {
                                                        
                                                        saved[1] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j == bsize- 1) {

                                                        saved[0] = dbuf[j];
                                                        dbuf[j] = 116;
                                                    } else if (p2+ j < bsize- 2) {

                                                        break; 
                                                    }    
                                                }
                                            }
                                            
                                            oup.write(dbuf, 0, len);
                                            remain -= len;
                                            p2 += len;
                                        }
                                        
                                        oup.seek(q+ 1);
                                        oup.write(saved);
                                    
                                    } catch (Throwable e) {
                                        
                                        e.printStackTrace();
                                    }
                                    
                                    FileUtil.syncAndClose(oup);
                                    
                                    // A short download deletes the partial file; nothing else
                                    // follows for this item.
                                    if (remain != 0) {
                                        
                                        tmpFile.delete();
                                    }
                                }
                                
                            }
                        }
                        
                        if (listener != null) {

                            // One onFinish call with an empty caption and id 0 after all fetch
                            // items.
                            listener.onFinish("", 0L);
                        }
                    }
                }
            }
            
        } catch (Throwable ex) {

            // Reached from any exception in connect, login, upload, sync or fetch, which ends all
            // remaining work. The tip text comes from TT365.strings. The dialog calls are wrapped,
            // so a failure there is dropped.
            TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
            
            ex.printStackTrace();
            
            try {
                TT365.mainView.resume();
                TT365.mainView.showDialog("\u64cd\u4f5c\u5931\u8d25\uff01", 0, null);
            } catch (Throwable ex2) {}
            
        } finally {

            try {
                // closed lets the close sequence run once. Each close is guarded on its own, so a
                // failure on one still lets the others close, and each field is set to null
                // afterwards.
                if (!closed) {
    
                    closed = true;
                        
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (Throwable e) {}
                    
                    output = null;
                    
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Throwable e) {}
                    
                    input = null;
                    
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Throwable e) {}
                    
                    socket = null;
                }    
            } catch (Exception e) {}
        }

        // onError runs after the socket is closed, on success, on failure and after a rejected
        // login alike.
        if (listener != null) {
            
            listener.onError(gkey);    
        }
        return;
    }
}
