package com.tt365.net;

import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.util.ByteCodec;
import com.tt365.util.DownloadEntry;
import java.io.InputStream;
import java.util.ArrayList;

public final class ReceiveThread extends Thread
{
    public ConnectionThread connection = null;
    public InputStream input = null;
    public boolean connected = false;
    public boolean cancelled = false;
    public byte[] buffer = new byte[10240];
    public int bufferLength = 0;
    public boolean errored = false;
    public DownloadEntry activeTransfer = null;
    public long lastActiveTime = System.currentTimeMillis();
    
    public ReceiveThread(ConnectionThread connection, InputStream input)
    {
        this.connection = connection;
        this.input = input;
    }
    
    private static void updateContactText(byte[] data)
    {
        int[] offsetRef = new int[1];
    
        // offsetRef[0] receives the bytes this field consumed, so starting at 0 it is also where
        // the presence string begins.
        String s = ByteCodec.decodeUtf8Prefixed(data, 0, offsetRef);
        int presenceLen = offsetRef[0];
    
        String presence = ByteCodec.decodeUtf8Prefixed(data, presenceLen, offsetRef);
    
        TreeNode treeNode = TT365.findItemInGroup(s);
        if(treeNode != null) {
            treeNode.presence = presence;
            TT365.isCurrentMark((LayoutPanel) TT365View.fmScreen);
        }
    }
    
    private static void notifyMessage(byte[] data)
    {
        int[] offsetRef = new int[1];
    
        String fromUserAccount = ByteCodec.decodeUtf8Prefixed(data, 0, offsetRef);
        int len = offsetRef[0];
        int pos = len + 0;
    
        // Each field starts where the previous one ended: four prefixed strings, then an 8-byte
        // time.
        String bodyType = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        String subject = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        String body = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        long time = ByteCodec.decodeLong(data, pos);
    
        TT365.addGgDialog(fromUserAccount, time, bodyType, subject, body);
    }
    
    private static void handleItemList(byte[] data)
    {
        int[] offsetRef = new int[1];
        int pos = 0;
    
        byte state = data[pos++];
    
        // a zero state means failure, followed by the error text
        if (state == 0) {
            String errMsg = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            int len = offsetRef[0];
            pos += len;
    
            TT365.mainView.showDialog("查找失败。原因：" + errMsg, 0, null);
            return;
        }
    
        //1: 3
        short count = ByteCodec.decodeShort(data, pos);
        pos += 2;
    
        //3: 5
        short startRow = ByteCodec.decodeShort(data, pos);
        pos += 2;
    
        ArrayList items = new ArrayList();
    
        //5:
        for (int i = 0; i < count; i++) {
            BookEntry entry = new BookEntry();
    
            // Each entry is owner, childCount (2 bytes), title, editTime (8), content, authors,
            // uploadTime (8): 18 fixed bytes plus four strings, read strictly in this order.
            entry.owner = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.childCount = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.title = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.editTime = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.content = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.authors = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.uploadTime = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            items.add(entry);
        }
    
        // Handler failures are printed and swallowed so they never escape the parser.
        try {
            if(TT365.itemListHandler != null) {
                TT365.itemListHandler.showItemList(items, startRow);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    private static void handleDetailList(byte[] data)
    {
        int[] offsetRef = new int[1];
        int pos = 0;
    
        byte state = data[pos++];
    
        // a zero state means failure, followed by the error text
        if(state == 0) {
            String errMsg = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            int len = offsetRef[0];
            pos += len;
    
            TT365.mainView.showDialog("查找失败。原因：" + errMsg, 0, null);
            return;
        }
    
        // The count is a signed short; a negative value yields an empty list rather than an error.
        short count = ByteCodec.decodeShort(data, pos);
        // the two bytes after the count are skipped; entries start at offset 5
        pos += 4;
    
        ArrayList items = new ArrayList();
    
        for(int i = 0; i < count; i++) {
            PhotoEntry entry = new PhotoEntry();
    
            entry.serial = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            // Each entry has 42 fixed bytes (four single bytes from here to contentChanged, two
            // shorts, three longs, version, editTime) plus three length-prefixed strings; the read
            // order must match the wire order exactly.
            entry.useLatex = data[pos++];
            entry.renderType = data[pos++];
            entry.renderVersion = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.docType = data[pos++];
            entry.contentFileSize = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.anonymity = data[pos++];
            entry.contentChanged = data[pos++];
    
            entry.parent = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.noteCount = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.creation = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.owner = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.authors = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.version = data[pos++];
    
            entry.editTime = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            items.add(entry);
        }
    
        // A throwing handler is only logged, so the exception does not leave this method.
        try {
            // Entries are always parsed, even when the handler is missing or disabled; only
            // delivery is skipped.
            if(TT365.detailListHandler == null || !TT365.detailListEnabled) {
                return;
            }
            TT365.detailListHandler.showDetailList(items);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
