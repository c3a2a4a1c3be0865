/*
 * Runs a dedicated thread that reads the server's byte stream, cuts it into frames and hands each
 * frame to a handler chosen by its one-byte id. run fills a growable receive buffer from the
 * socket and calls processBuffer. processBuffer answers heartbeats and acknowledgements itself,
 * skips frames whose sequence number has already been accepted, and routes the rest to decoders of
 * length-prefixed fields. Those decoders update static application state, chat frames, tree nodes
 * and files on disk, and several of them send replies through ChatManager.sendMessage or the
 * connection queue. While activeTransfer is set, incoming bytes go into that download's file
 * before any frame is parsed. When reading stops, the thread closes an open download and then
 * either closes the connection or sets its state to 6 and notifies it.
 */
package com.tt365.net;

import android.graphics.BitmapFactory;
import com.tt365.BackgroundScreen;
import com.tt365.BackgroundThread;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.ContactEntry;
import com.tt365.LayoutPanel;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.album.FolderItem;
import com.tt365.album.PhotoAlbumView;
import com.tt365.album.PhotoItem;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.FilePacket;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.editor.EditorPanel;
import com.tt365.storage.EtagStore;
import com.tt365.storage.FidStore;
import com.tt365.storage.ThumbnailCache;
import com.tt365.storage.ZuStore;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.DecodeException;
import com.tt365.util.DownloadEntry;
import com.tt365.util.FileInfo;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.Packet;
import com.tt365.util.TextStyle;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import lombok.SneakyThrows;

/**
 * Holds the receive side of one connection. buffer, bufferLength and activeTransfer are read and
 * written by the run loop and the handlers it calls. connected ends that loop, and the logout
 * frame sets it too.
 */
public final class ReceiveThread extends Thread
{
	/** 网络连接 */
    public ConnectionThread connection = null;
    /**
     * Socket stream that run reads into buffer; a read returning -1 ends the loop with an
     * EOFException.
     */
    public InputStream input = null;
	// set once reading is to stop
    public boolean connected = false;
	/** 是否已取消运行 */
    public boolean cancelled = false;
    /**
     * Receive buffer whose first bufferLength bytes are input not yet consumed. run grows it when
     * it is full, up to about 512000 bytes, and swaps in a smaller array once it drains empty.
     */
    public byte[] buffer = new byte[10240];
    /**
     * Count of valid bytes at the front of buffer. run raises it after each read, and discardBytes
     * lowers it after a frame or a file chunk is consumed.
     */
    public int bufferLength = 0;
    /**
     * Set to true once the login reply (id 3) has been handled, and when run leaves its loop
     * through an exception.
     */
    public boolean errored = false;
    /**
     * Download in progress, set by handleFileStart or handleFileOpen. While it is non-null,
     * processBuffer writes raw incoming bytes into its output stream instead of parsing them as
     * frames.
     */
    public DownloadEntry activeTransfer = null;
    /**
     * Time of the latest return from input.read. It is set in a finally block, so it also moves
     * when the read throws.
     */
    public long lastActiveTime = System.currentTimeMillis();
    
    /**
     * Only stores the owning connection and the stream to read; nothing is read until the thread
     * is started and run executes.
     */
    public ReceiveThread(ConnectionThread connection, InputStream input)
    {
        this.connection = connection;
        this.input = input;
    }
    
    /**
     * Decodes a contact name and a status text, each a length-prefixed UTF-8 string, and puts the
     * text on the matching group tree node; names with no node are ignored. After the first decode
     * offsetRef[0] holds the bytes that string consumed, so it is also where the second string
     * starts.
     */
    private static void updateContactText(byte[] data)
    {
        int[] offsetRef = new int[1];
    
        String s = ByteCodec.decodeUtf8Prefixed(data, 0, offsetRef);
        int presenceLen = offsetRef[0];
    
        String presence = ByteCodec.decodeUtf8Prefixed(data, presenceLen, offsetRef);
    
        TreeNode treeNode = TT365.findItemInGroup(s);
        if(treeNode != null) {
            treeNode.statusText = presence;
            // The plaza screen is redrawn only when a node was actually changed.
            TT365.isCurrentMark((LayoutPanel) TT365View.plazaScreen);
        }
    }
    
    /**
     * Decodes four consecutive prefixed strings (account, body type, subject, body) and then an
     * 8-byte time, and passes them to addGgDialog. After each decode, offsetRef[0] moves pos past
     * the field just read.
     */
    private static void notifyMessage(byte[] data)
    {
        int[] offsetRef = new int[1];
    
        String fromUserAccount = ByteCodec.decodeUtf8Prefixed(data, 0, offsetRef);
        int len = offsetRef[0];
        int pos = len + 0;
    
        String bodyType = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        String subject = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        String body = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
        len = offsetRef[0];
        pos += len;
    
        // Nothing is read after the time, so any trailing bytes in the body are ignored.
        long time = ByteCodec.decodeLong(data, pos);
    
        TT365.addGgDialog(fromUserAccount, time, bodyType, subject, body);
    }
    
    /**
     * Parses a search reply. It starts with a state byte; on success a short count follows at
     * offset 1, a short start row at offset 3, and count entries from offset 5. The list and the
     * start row then go to groupSearchList. A zero state shows the server's error text instead. A
     * negative count skips the loop and delivers an empty list.
     */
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
            // Entry layout: prefixed title, short count, prefixed description, 8-byte time,
            // prefixed rating, prefixed score, 8-byte id. pos advances by each field's size in
            // that order, so one misread size shifts every later field.
            BookEntry entry = new BookEntry();
    
            entry.title = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.count = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.desc = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.time = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.rating = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.score = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.cmid = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            items.add(entry);
        }
    
        // Listener failures are printed and swallowed. Otherwise the exception would propagate
        // through processBuffer into run, whose catch ends the receive loop.
        try {
            if(TT365.groupSearchList != null) {
                TT365.groupSearchList.onGroupsLoaded(items, startRow);
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses a second kind of search reply into PhotoEntry objects and passes them to searchPage.
     * The failure case (zero state, then error text) is handled as in handleItemList, and a
     * negative count yields an empty list.
     */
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
    
        short count = ByteCodec.decodeShort(data, pos);
        // the two bytes after the count are skipped; entries start at offset 5
        pos += 4;
    
        ArrayList items = new ArrayList();
    
        for(int i = 0; i < count; i++) {
            PhotoEntry entry = new PhotoEntry();
    
            // Entry layout: prefixed name, type and status bytes, short width, format byte, short
            // height, raCode and prCode bytes, longs cTime, mTime and size, prefixed rating and
            // score, ctCode byte, long cmid. Each entry is at least 40 bytes plus its strings.
            entry.name = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.type = data[pos++];
            entry.status = data[pos++];
            entry.width = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.format = data[pos++];
            entry.height = ByteCodec.decodeShort(data, pos);
            pos += 2;
    
            entry.raCode = data[pos++];
            entry.prCode = data[pos++];
    
            entry.cTime = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.mTime = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.size = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            entry.rating = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.score = ByteCodec.decodeUtf8Prefixed(data, pos, offsetRef);
            pos += offsetRef[0];
    
            entry.ctCode = data[pos++];
    
            entry.cmid = ByteCodec.decodeLong(data, pos);
            pos += 8;
    
            items.add(entry);
        }
    
        try {
            // When searchPage is null or panelActive is false, the decoded list is simply dropped.
            if(TT365.searchPage == null || !TT365.panelActive) {
                return;
            }
            TT365.searchPage.onUsersLoaded(items);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * 处理消息
	 * 
	 * @param msMsg
	 *            消息内容
	 * @throws ImageException
	 * @throws IOException
	 */
	private void handleMessage( byte[] msMsg ) throws ImageException, IOException {
		// Handles the 'a' sub-replies. Byte 0 selects the case. Most cases read a status byte at
		// offset 1 and length-prefixed strings from offset 2, and charNum receives each string's
		// consumed length so that the next offset can be computed. Unknown sub-ids are only
		// logged.
		System.out.println( "******It is msstatus!" );
		// 字符个数
		int[] charNum = new int[ 1 ];
		// 消息ID2
		byte msgid2 = msMsg[0];

		// Sub-id 18 arrives after an avatar upload. It sends a type 50 block carrying the current
		// name as a prefixed string, then resumes and refreshes the main view.
		if( msgid2 == 18 ) {
			DataBlock MuleStatus = new DataBlock();
			MuleStatus.type = 50;
			MuleStatus.data = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
			ChatManager.sendMessage(MuleStatus);
			TT365.mainView.resume(); // the avatar is stored: 请稍等 上传中... closes
			TT365.mainView.isReady2();
			TT365.mainView.isReady2();

			// The animation switch and its notice apply only while ChatManager.sending is false,
			// and this branch sets it true. Later replies therefore skip them for as long as the
			// flag stays set.
			if(!ChatManager.sending && FrameCursor.isValid(EditorPanel.currentImage)) {
				ChatManager.sending = true;
				TT365.enableAvatarAnimation();
				//开启头像动画，并显示消息
				TT365.mainView.showDialog("您上传了一个动画头像，自动打开了头像动画开关。如果要不显示头像动画，请在广场的设置里设置。",0,null);
			}
			
		}
		else if( msgid2 == 29 ) {
			// Sub-id 29 layout: result byte at 1, an 8-byte id at offsets 2 to 9, and a message
			// string from offset 10 that is shown as the dialog text.
			int rs = msMsg[1];
			long groupid = ByteCodec.decodeLong( msMsg, 2);
			String rsname = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum);
			
			// The profile is looked up by the current user's name, not by the decoded groupid.
			// submitting is cleared on failure too, and the profile is stored only when rs is 1.
			ProfileEditor GroupInfoNew = ChatManager.getGroupInfo(TT365.currentName);
			if(GroupInfoNew != null){
				GroupInfoNew.committing = false;
				if(rs == 1){
					GroupInfoNew.storeSaveSetup(groupid);
				}
				// The message appears only when a profile editor for the current name exists;
				// otherwise the reply changes nothing.
				TT365.mainView.showDialog(rsname,0,null);
			}
		}
		// 创建目录返回的消息 
		else if( msgid2 == 30 ) {
			// Sub-id 30 answers a folder creation: a result byte, then owner, folder name and
			// error text as consecutive prefixed strings.
			int rs = msMsg[1];
			//拥有者
			String owner = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum);
			// seek marks the start of the next field: 2 plus the bytes the owner string consumed.
			// For example, a 9-byte encoded owner puts the folder name at offset 11.
			int seek = 2+charNum[0];
			
			//目录名字
			String folderName = ByteCodec.decodeUtf8Prefixed( msMsg, seek, charNum);
			seek += charNum[0];
			//返回错误消息
			String errorMsg = ByteCodec.decodeUtf8Prefixed( msMsg, seek,charNum);
			
			//处理创建目录后的事情
			PhotoAlbumView AlbumNew = ChatManager.getProfile(owner);
			// isReady2 is called before the result is examined, so it runs even when no album view
			// is open for the owner.
			TT365.mainView.isReady2();
			if(rs == 1){
				//通知目录创建成功
				if(AlbumNew != null){
					// The folder count rises only when an album view for the owner is open;
					// otherwise a success leaves the local counters unchanged.
					TT365.dirCount ++;
					AlbumNew.addFolder(folderName);
					AlbumNew.dirty = true;
					AlbumNew.updateTitle();
					TT365.mainView.isReady2();
					TT365.mainView.showDialog("祝贺！创建目录["+folderName+"]成功。",0,null);
				}
			} else{
				//通知创建目录失败
				if(AlbumNew != null){
					TT365.mainView.showDialog("创建目录["+folderName+"]失败！原因："+errorMsg, 0, null);
				}
			}
		}
		else if( msgid2 == 34 ) {
			// Sub-id 34 carries five 4-byte ints at offsets 2, 6, 10, 14 and 18. They are copied
			// into the shared counters only when the result byte is 1; on failure the text is
			// decoded and discarded.
			int rs = msMsg[1];
			if(rs == 1){
				TT365.photoCount = ByteCodec.decodeInt(msMsg, 2);
				TT365.retryCount = ByteCodec.decodeInt(msMsg,6);
				TT365.pageIndex = ByteCodec.decodeInt(msMsg,10);
				TT365.dirCount = ByteCodec.decodeInt(msMsg,14);
				TT365.maxDirCount = ByteCodec.decodeInt(msMsg, 18);
			}else{
				ByteCodec.decodeUtf8Prefixed(msMsg, 2,charNum);
			}
		}
	    // 删除图片信息返回消息
		else if( msgid2 == 35 ) {
			// Sub-id 35 reports a photo deletion. From offset 2 come the owner, one skipped byte,
			// and three prefixed strings; on success the second of these three is passed to
			// removePhoto on the owner's album view.
			int rs = msMsg[1];
			int findex = 2;
			//拥有者
			String owner = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			// The extra +1 skips the single byte between the owner string and the next string.
			findex += charNum[0]+1;
			String className = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			findex += charNum[0];
			String folderName = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			findex += charNum[0];
			String fileNamebb = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			//删除照片后刷新图片
			PhotoAlbumView AlbumNew = ChatManager.getProfile(owner);
			if(rs==1){
				if(AlbumNew != null){
					//删除图片后，更新图片信息
					try{
						// Album view errors are swallowed, so a failed refresh cannot end the
						// receive loop.
						AlbumNew.removePhoto(folderName);
					}catch(Throwable t){
					}
				}
			}
		}
	    //朋友空间删除目录返回消息
	   else if( msgid2 == 36 ) {
			// Sub-id 36 has the same layout as 35. On success it removes the folder named by the
			// second of the three strings from the owner's album view and refreshes.
			int rs = msMsg[1];
			int findex = 2;
			//拥有者
			String folderOwner = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			findex += charNum[0]+1;
			String className = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			findex += charNum[0];
			//目录名称
			String folderName = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			findex += charNum[0];
			String fileNamebb = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			//删除文件夹后刷新图片
			PhotoAlbumView AlbumNew = ChatManager.getProfile(folderOwner);
			if(rs==1){
				if(AlbumNew != null){
					//删除文件夹后，更新图片信息
					try{
						AlbumNew.removeFolder(folderName);
						TT365.mainView.isReady2();
					}catch(Throwable t){
					}
				}
			}
		}
		// 服务器下发的提示文字
		else if( msgid2 == 39 ) {
			// Sub-id 39 reads its text from offset 2; byte 1 is not used.
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, new int[ 1 ] );
			TT365.mainView.showDialog( info, 0, null );
		}
		else if( msgid2 == 37 ) {
			// 序列号
			short seq = ByteCodec.decodeShort( msMsg,2);
			// 确认的序列号
			short ackSeq = ByteCodec.decodeShort( msMsg,4);
			// 时间
			long time = ByteCodec.decodeLong( msMsg,6);
			// Scans the sent-message queue while holding its lock. Head entries whose count lies
			// outside ackSeq to ackSeq+10000 are dropped, and the first entry inside that range
			// ends the scan. If that entry is a type 37 block whose count equals ackSeq,
			// appendOwnMessage draws it into its chat with the lock still held. Example: ackSeq 5
			// with counts 3, 4, 5 at the head drops 3 and 4, then draws 5. The matched entry is
			// not removed here.
			try {
				while (true) {
					synchronized (connection.sentMsgs) {
						if (connection.sentMsgs.isEmpty()) {
							return;
						}
						// 取出队列中的消息
						DataBlock currentMsg = (DataBlock) connection.sentMsgs.firstElement();
						// 如果消息序列号不在当前收到的确认序列号范围内，则直接丢掉
						if (currentMsg.count < ackSeq
								|| currentMsg.count > ackSeq + 10000) {
							connection.sentMsgs.removeElementAt(0);
							continue;
						}
						// 如果能够确定消息，则在这里处理
						else if (currentMsg.type == 37 && currentMsg.count == ackSeq) {
							appendOwnMessage(currentMsg, time, seq);
						}
						return;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// 断线重连
		else if( msgid2 == 6 ) {
			// Sub-id 6 is the reconnect result. A non-zero byte at offset 1 means failure with an
			// optional reason; zero means the session was restored.
			byte ret = msMsg[1];
			System.out.println( "******msgid2 is ReConn! ret=" + ret );
			if( ret != 0 ) {
				String why = "";
				// 断线了
				try {
					// The reason is decoded inside a try, so a reply that carries no text still
					// produces the dialog, with an empty reason.
					why = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				} catch( Throwable e ) {
					why = "";
				}
				TT365.mainView.showDialog( "连接出了问题（原因：" + why + "），请退出程序重新登录！", 0, null );
				System.out.println( "why=" + why );
			} else {
				// 自动重连成功
				// 重新设置值
				String name = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				int offset = 2;
				offset += charNum[0];
				connection.ackSeq = ByteCodec.decodeShort( msMsg,offset);
				TT365.sessionName = name;
				connection.resendBackup();
			}
		}
		else if( msgid2 == 81 ) {
			// Sub-id 81 sets idStatus to the inverse of the status byte (0 gives 1, any other
			// value gives 0) and stores the text. It does this only when errorScreen exists.
			int status = msMsg[ 1 ];
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			if( BackgroundScreen.errorScreen != null ) {
				if( status == 0 ) {
					BackgroundScreen.errorScreen.idStatus = 1;
				} else {
					BackgroundScreen.errorScreen.idStatus = 0;
				}
				BackgroundScreen.errorScreen.message = info;
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
			}
		}
		// 群创建返回
		else if( msgid2 == 82 ) {
			// Sub-id 82 answers a group creation. On success there is an 8-byte id at offset 2,
			// the group id string at offset 10, and an 8-byte code right after that string.
			int status = msMsg[ 1 ];
			TT365.mainView.isReady2();
			// 成功
			if( status == 1 ) {
				long id = ByteCodec.decodeLong( msMsg, 2 );
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum );
				// The code's offset is 10 plus the bytes the group id string took. For example, a
				// string encoding to 7 bytes puts the code at offset 17.
				long groupCode = ByteCodec.decodeLong( msMsg, 10 + charNum[ 0 ] );
				try {
					// Screen errors are swallowed. errorScreen is then cleared on every success
					// path, so a failing submitGroup or release still drops the reference.
					if( BackgroundScreen.errorScreen != null ) {

						BackgroundScreen.errorScreen.groupStamp = id;
						BackgroundScreen.errorScreen.groupKey = groupId;
						BackgroundScreen.errorScreen.submitGroup( true, groupCode );
						BackgroundScreen.errorScreen.release();
					}
				} catch( Throwable e ) {
				}
				BackgroundScreen.errorScreen = null;
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
				TT365.mainView.showDialog( "群创建成功！群ID为：" + groupId, 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showDialog( "群创建失败！原因：" + info, 0, null );
			}
		}
		// 群更新返回
		else if( msgid2 == 104 ) {
			// Sub-id 104 answers a group update. On success the group id string is read at offset
			// 10, which skips bytes 2 to 9.
			int status = msMsg[ 1 ];
			TT365.mainView.isReady2();
			// 成功
			if( status == 1 ) {
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum );

				try {
					if( BackgroundScreen.errorScreen != null ) {
						BackgroundScreen.errorScreen.release();
					}
				} catch( Throwable e ) {
				}
				BackgroundScreen.errorScreen = null;
				// The updated group id is passed to sendFlaggedPacket with a flag of 0 before the
				// plaza screen is redrawn.
				TT365.sendFlaggedPacket(groupId,0);
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
				TT365.mainView.showDialog( "群更新成功！群ID为：" + groupId, 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showDialog( "群更新失败！原因：" + info, 0, null );
			}
		}
		// 删除群返回
		else if( msgid2 == 79 ) {
			// Sub-id 79: on success two strings, a group id and a member name, identify the child
			// item removed from the tree.
			int status = msMsg[ 1 ];
			// 成功
			if( status == 1 ) {
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				String friend = ByteCodec.decodeUtf8Prefixed( msMsg, 2 + charNum[ 0 ], charNum );
				TT365.removeChildItem( groupId, friend );
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
				TT365.mainView.showDialog( "删除群成功！", 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showDialog( "删除群失败！原因：" + info, 0, null );
			}
		}
		// 群签名更新
		else if( msgid2 == 105 ) {
			// Sub-id 105 only reports success or the failure text; no state changes.
			int status = msMsg[ 1 ];
			// 成功
			if( status == 1 ) {
				TT365.mainView.showDialog( "群签名更新成功！", 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showDialog( "群签名更新失败！原因：" + info, 0, null );
			}
		}
		else if( msgid2 == 85 ) {
			// Sub-id 85 reads shorts rather than bytes: invitees online at offset 1, status at
			// offset 3, group name from offset 5. Status 0 means nothing was delivered, worded for
			// one invitee or for several.
			int onlineNumber = ByteCodec.decodeShort( msMsg, 1 );
			int status = ByteCodec.decodeShort( msMsg, 3 );
			String groupName = ByteCodec.decodeUtf8Prefixed( msMsg, 5, charNum );
			String showInfo = null;
			if( status == 0 ) {
				if( onlineNumber == 1 ) {
					showInfo = "消息未发出，被邀请者已离线。";
				} else {
					showInfo = "消息未发出，被邀请者都已离线。";
				}
			} else {
				showInfo = "消息已发给了" + groupName + "。";
			}
			TT365.mainView.showDialog( showInfo, 0, null );
		}
		// 加群好友请求返回
		else if( msgid2 == 77 ) {
			// Sub-id 77 reads its text from offset 3, skipping byte 2, and decodes a second string
			// only to step past it. Statuses 1 and 3 both mean the request went to the group
			// owner.
			int status = msMsg[ 1 ];
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 3, charNum );
			ByteCodec.decodeUtf8Prefixed( msMsg, 3 + charNum[ 0 ], charNum );
			if( status == 1 || status == 3 ) {
				TT365.mainView.showDialog( "消息已发给了群主，等待回复。", 0, null );
			} else {
				TT365.mainView.showDialog( "添加群失败！原因：" + info, 0, null );
			}
		}
		// 群添加结果通知
		else if( msgid2 == 89 ) {
			// Sub-id 89 shows a notice only for status 1; other statuses are ignored silently.
			int status = msMsg[ 1 ];
			String groupName = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			if( status == 1 ) {
				TT365.mainView.showDialog( "您已加入了ID为[" + groupName + "]的群！", 0, null );
			}
		}
		// 删除群成员返回
		else if( msgid2 == 93 ) {
			// Sub-id 93: group name, member name and reason follow one another from offset 2.
			// Success removes the member without a dialog; failure shows the reason.
			int status = msMsg[ 1 ];
			String groupName = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			int offset = 2;
			offset += charNum[ 0 ];
			String friend = ByteCodec.decodeUtf8Prefixed( msMsg, offset, charNum );
			offset += charNum[ 0 ];
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, offset, charNum );
			if( status == 1 ) {
				TT365.removeMember( groupName, friend );
				TT365.mainView.isReady2();
			} else {
				TT365.mainView.showDialog( "删除操作失败！原因：" + info, 0, null );
			}
		}
		// 群动态更新
		else if( msgid2 == 91 ) {
			// Sub-id 91 reads two strings, but the dialog text is replaced in both branches. On
			// failure the first string is shown as the reason.
			int status = msMsg[ 1 ];
			String content = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			int contentLen = 2 + charNum[ 0 ];
			String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, contentLen, charNum );
			if( status == 1 ) {
				showInfo = "群最新动态更新成功！";
				if( BackgroundScreen.groupNewsWindow != null ) {
					// The saved draft is cleared, and the plaza screen redrawn, only while the
					// news window exists.
					GroupNewsPanel.draft = "";
					TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
				}
			} else {
				showInfo = "群最新动态更新失败。原因：" + content;
			}
			TT365.mainView.showDialog( showInfo, 0, null );
		}
		else if( msgid2 == 95 ) {
			String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			TT365.mainView.showDialog( showInfo, 0, null );
		}
		else if( msgid2 == 42 ) {
			// Sub-id 42 names another packet type in byte 1. Only type 85 is handled; its text
			// starts at offset 3.
			int packetType = msMsg[ 1 ];
			if( packetType == 85 ) {
				String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, 3, charNum );
				TT365.mainView.showDialog( showInfo, 0, null );
			}
		}
		// 服务器的回应消息
		else if( msgid2 == 102 ) {
			// 序列号
			short seq = ByteCodec.decodeShort( msMsg,2);
			// 确认的序列号
			short ackSeq = ByteCodec.decodeShort( msMsg,4);
			// 时间
			long time = ByteCodec.decodeLong( msMsg,6);
			// Sub-id 102 confirms a burn image this user sent. The queue scan works as for 37, but
			// break replaces return, so isReady2 still runs afterwards. The matched block's own
			// data is re-parsed to find its chat. A short after the names is compared with seq,
			// and a mismatch is only logged. Then a header line, a BurnImageWidget and a spacer
			// are appended to that chat.
			try {
				while (true) {
					synchronized (connection.sentMsgs) {
						if (connection.sentMsgs.isEmpty()) {
							break;
						}
						// 取出队列中的消息
						DataBlock currentMsg = (DataBlock) connection.sentMsgs.firstElement();
						// 如果消息序列号不在当前收到的确认序列号范围内，则直接丢掉
						if (currentMsg.count < ackSeq
								|| currentMsg.count > ackSeq + 10000) {
							connection.sentMsgs.removeElementAt(0);
							continue;
						}
						// 如果能够确定消息，则在这里处理
						else if (currentMsg.type == 102 && currentMsg.count == ackSeq) {
							String chatId = "";
							String currentUser = "";
							String ownerId = "";
							byte[] msMsgs = currentMsg.data;
							int[] chars = new int[ 1 ];
							int counting = 0;
							// Layout of the re-read block: a chat type byte, then two names for
							// type 3, or else one name plus, for type 2 only, an owner id string.
							byte com = msMsgs[ counting ];
							if( com == 3 ) {
								chatId = ByteCodec.decodeUtf8Prefixed( msMsgs, counting + 1, chars );
								counting += (1 + chars[ 0 ]);
								ownerId = ByteCodec.decodeUtf8Prefixed( msMsgs, counting, chars );
								counting += chars[ 0 ];
							} else {
								currentUser = ByteCodec.decodeUtf8Prefixed( msMsgs, counting + 1, chars );
								counting += chars[ 0 ] + 1;
								if( com == 2 ) {
									ownerId = ByteCodec.decodeUtf8Prefixed( msMsgs, counting, chars );
									counting += chars[ 0 ];
								}
							}
							// One byte after the names is skipped before the short that should
							// equal seq.
							counting++;
							short ackSeqs = ByteCodec.decodeShort( msMsgs,counting);
							if(ackSeqs != seq){
								System.out.println("error!");
							}
							ChatFrame frame = null;
							TreeNode node = null;
							// Frame lookup by chat type: type 0 uses the root contact name, type 2
							// the name within the owner, type 1 a group frame, and type 3 a pair
							// chat.
							if( com == 0 || com == 2 ) {
								if( com == 0 ) {
									node = TT365.findItemInRoot( currentUser );
								} else {
									node = TT365.findNode( currentUser, ownerId );
								}
								frame = ChatManager.getChatFrame( node, com, true );
							}else if( com == 1 ) {
								// 查找联系人
								node = TT365.findItemInGroup( currentUser );
								frame = ChatManager.getOrCreateGgFrame( node );
							}else if(com == 3){
								// In a pair chat the current user may be either member. The frame
								// is then the direct chat with the other member; when the user is
								// neither, it is the frame kept for the pair.
								boolean isCurrent = false;
								String targetUser = "";
								if(chatId.equals(TT365.currentName)){
									isCurrent = true;
									targetUser  = ownerId;
								}else if(ownerId.equals(TT365.currentName)){
									isCurrent = true;
									targetUser = chatId;
								}
								if(isCurrent){
									node = TT365.findItemInRoot(targetUser);
									if(node == null){
										node = TT365.findItemInTree(targetUser);
									}
									frame = ChatManager.getChatFrame( node, com, true );
								}else{
									frame = ChatManager.findPairFrame(chatId,ownerId);
								}
							}
							if( frame != null ) {
								frame.hasNewMessages = true;
								int sizeIndex = ChatLayout.getSizeIndex();
								int size = ChatLayout.textSizes[ sizeIndex ];
								TextStyle sysColor = new TextStyle( ChatLayout.textSize );
								sysColor.foreColor = new ArgbColor( 128, 64, 0 );
								sysColor.fontSize = size;
								FontTable.clampFont( sysColor );
								TextInputMessage sysMsg = new TextInputMessage( frame.leftPanel, ackSeqs, 1, 1 );
								TextInputMessage.appendText( sysMsg, TT365.formatTime( time, false ) + "  ", sysColor );
								sysMsg.lastTime = time;
								TextStyle nameColor = new TextStyle( ChatLayout.textSize );
								nameColor.foreColor = new ArgbColor( 128, 0, 0 );
								nameColor.fontSize = size;
								FontTable.clampFont( nameColor );
								TextInputMessage.appendText( sysMsg, TT365.currentName + ": ", nameColor );
								sysMsg.startTime = TT365.currentItem.id;
								sysMsg.text = TT365.currentName;
								frame.leftPanel.insertElement( sysMsg, false );
								// 在这里压入焚烧控件
								BurnImageWidget burnWidget = new BurnImageWidget( frame.leftPanel, time, ackSeqs, 0 );
								// The widget starts in state 20 and is measured with the current
								// voice state before it is inserted.
								burnWidget.state = 20;
								burnWidget.bounds = burnWidget.computeBounds( ChatFrame.voiceState );
								frame.leftPanel.insertElement( burnWidget, false );
								// 在这里压入消息横条
								frame.leftPanel.insertElement( new PlainMessage(), false );
								// lastSeq records this message's server sequence on the frame, and
								// scrollDirty asks the panel to scroll.
								frame.lastSeq = seq;
								frame.leftPanel.scrollDirty = true;
								// 控制是否发出声音
								if( ChatManager.canSend ) {
									TT365.playSayFile( TT365.currentName, TT365.currentItem.id, TT365.currentItem.history );
								}
								// 判断是否需要烧录
								if( frame.session.history.quota == 1) {// 烧录
									// 焚烧图片
									burnWidget.sendBurnMessage();
								}
							}
						}
						break;
					}
				}
				TT365.mainView.isReady2();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if( msgid2 == 47 ) {
			// Sub-id 47 announces a new comment: a photo name at offset 1, then the commenter's
			// 8-byte id and 8-byte comment time. A throwaway tree node with that id is used to
			// load the commenter's avatar.
			String photoName = ByteCodec.decodeUtf8Prefixed( msMsg, 1, charNum );
			int findex = 1 + charNum[ 0 ];
			long commenterId = ByteCodec.decodeLong( msMsg, findex );
			long commentTime = ByteCodec.decodeLong( msMsg, findex + 8 );
			BitmapHolder fastImage[] = new BitmapHolder[ 1 ];
			TreeNode node = new TreeNode();
			node.id = commenterId;
			node.history = new ChatHistory();
			TT365.updateFriendField( node, TT365.currentIndex );
			FrameCursor image = TreeNode.pickImage( node );
			if( !FrameCursor.isEmpty(image) ) {
				fastImage[ 0 ] = image.frames.frames[ 0 ];
				// Only the avatar's first frame is kept. Frames 1 and up are recycled and nulled
				// so that the avatar strip does not hold them.
				for( int index = 1; index < image.frames.frames.length; ++index ) {
					try {
						BitmapHolder.recycle( image.frames.frames[ index ] );
					} catch( Throwable t ) {
					}
					image.frames.frames[ index ] = null;
				}
			}
			// The first comment starts a one-frame image with a 1000 ms delay, currentIndex pixels
			// square.
			if( TT365.commentAvatars == null ) {
				int delays[] = new int[ 1 ];
				delays[ 0 ] = 1000;
				AnimatedImage ares;
				ares = new AnimatedImage();
				ares.frames = fastImage;
				ares.delays = delays;
				ares.width = TT365.currentIndex;
				ares.height = TT365.currentIndex;
				TT365.commentAvatars = new FrameCursor( ares );
			} else {
				// 这里需要合并
				BitmapHolder[] names = TT365.commentAvatars.frames.frames;
				int[] delays = TT365.commentAvatars.frames.delays;
				BitmapHolder[] namesNew = new BitmapHolder[ names.length + 1 ];
				int[] delaysNew = new int[ names.length + 1 ];
				System.arraycopy( names, 0, namesNew, 0, names.length );
				System.arraycopy( delays, 0, delaysNew, 0, names.length );
				namesNew[ namesNew.length - 1 ] = fastImage[ 0 ];
				delaysNew[ namesNew.length - 1 ] = 1000;
				TT365.commentAvatars.frames.frames = namesNew;
				TT365.commentAvatars.frames.delays = delaysNew;
			}
			TT365.latestPhotoName = photoName;
			TT365.latestCommentTime = commentTime;
			TT365.mainView.isReady2();
		} else {
			System.out.println( "******, what is this msgid2?" );
		}

	}
    
    /**
     * Consumes as many whole units from buffer as it can and leaves the rest for the next read.
     * While a download is active, bytes go into its file. Otherwise byte 0 selects either a short
     * control unit (-128, 9, 8) or a framed message: id, a 2-byte length (4 bytes for 'J', '3' and
     * 'T'), a 2-byte sequence, then the body. Exceptions, including an out-of-range length,
     * propagate into run and end the thread.
     */
    private void processBuffer() throws Exception {

        // 处理缓冲中的数据
        while (bufferLength > 0) {

            // 接收文件数据块
            if (activeTransfer != null) {

                // bytesDone holds the expected size and retryCount the bytes written so far, so
                // needed is what is still missing. For example, 10000 expected with 9000 written
                // needs 1000; from a 4000-byte buffer, 1000 are written and 3000 are left for
                // parsing.
                int needed = (int) (activeTransfer.bytesDone - activeTransfer.retryCount);
                int toWrite = (needed > bufferLength) ? bufferLength : needed;

                activeTransfer.output.write(buffer, 0, toWrite);
                activeTransfer.retryCount += toWrite;

                // The written bytes are removed before the percentage is computed, so the next
                // pass starts at the first byte after the file data.
                discardBytes(toWrite);

                // 计算百分比
                int percent = 0;
                // The percentage is taken against TT365.timeFn and capped at 100; for example, 512
                // bytes against 2048 gives 25. When timeFn is not positive the bar receives 0,
                // even on completion.
                if (TT365.timeFn > 0) {
                    if (activeTransfer.retryCount >= activeTransfer.bytesDone) {
                        percent = 100;
                    } else {
                        percent = (int) (activeTransfer.retryCount * 100 / TT365.timeFn);
                        if (percent > 100) {
                            percent = 100;
                        }
                    }
                }
                TT365View.sendProgressBar2Pro(percent + "");

                // 文件接收完毕
                if (activeTransfer.retryCount >= activeTransfer.bytesDone) {

                    // On completion the stream is synced and closed, and output is cleared before
                    // the task is handed on.
                    FileUtil.syncAndClose(activeTransfer.output);
                    activeTransfer.output = null;

                    // cancelled marks video downloads started by handleFileOpen. These are played
                    // in objectFc and, when objectFb keeps history (quota 1), copied into that
                    // chat's image folder for the current page. The task then ends without a chat
                    // entry.
                    if (activeTransfer.cancelled) {

                        if (TT365.objectFc != null) {
                            try {
                                TT365.objectFc.videoShowing = false;
                                TT365View.sendProgressBar2("Hide");
                                TT365View.sendProgressBar1("Hide");
                                TT365.objectFc.element.localFile = new File(activeTransfer.file.getAbsolutePath());
                                TT365.objectFc.playVideo();
                            } catch (Throwable e) {
                            }
                            TT365.objectFc = null;
                        }

                        // 将视频文件复制到聊天记录的图片目录
                        if (TT365.objectFb != null) {
                            try {
                                ChatFrame chat = TT365.objectFb;
                                if (chat.session.history.quota == 1) {
                                    boolean grouped = false;
                                    String contact = chat.session.name;
                                    // Group chats keep history under fileBV with ggPid as the
                                    // contact; other chats keep it under dataDir2. Either way the
                                    // chat's session id names the folder.
                                    if (chat.chatType == 1) {
                                        grouped = true;
                                        contact = chat.session.ggPid;
                                    }
                                    try {
                                        short curPageN = chat.session.history.pageIndex;
                                        File rootDir;
                                        if (grouped) {
                                            rootDir = new File(TT365.fileBV, chat.session.id + "");
                                        } else {
                                            rootDir = new File(TT365.dataDir2, chat.session.id + "");
                                        }
                                        File chatHisDir = new File(rootDir, "chatHis");
                                        File pageDir = new File(chatHisDir, "page" + curPageN);
                                        File imgsDir = new File(pageDir, "imgs");
                                        if (!imgsDir.exists()) {
                                            imgsDir.mkdirs();
                                        }

                                        // handleFileOpen names the file "<size>_<url>", so the
                                        // part after the last underscore is kept; for example,
                                        // "2048_clip.mp4" becomes "clip.mp4".
                                        String targetName = activeTransfer.file.getName();
                                        int index = targetName.lastIndexOf("_");
                                        if (index != -1) {
                                            targetName = targetName.substring(index + 1);
                                        }

                                        File toFile = new File(imgsDir, targetName);
                                        // Any old copy is deleted and an empty file created before
                                        // copyFile fills it. A failure shows a dialog instead of
                                        // ending the loop.
                                        if (toFile.exists()) {
                                            toFile.delete();
                                        }
                                        if (!toFile.exists()) {
                                            toFile.createNewFile();
                                        }
                                        FileUtil.copyFile(activeTransfer.file, toFile);
                                    } catch (Throwable e) {
                                        TT365.mainView.showDialog("保存视频文件失败！原因：" + e.toString(), 0, null);
                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            TT365.objectFb = null;
                        }

                        // Clearing activeTransfer returns the bytes that follow to frame parsing.
                        activeTransfer = null;

                        continue;
                    }

                    // 添加文件到聊天窗口
                    TreeNode node = null;
                    // Ordinary downloads are announced in their chat. Status 0 finds a root
                    // contact, 2 a contact within tag, and 1 a group frame; any other status
                    // leaves chat null and nothing is shown.
                    ChatFrame chat = null;

                    if (activeTransfer.status == 0
                            || activeTransfer.status == 2) {
                        if (activeTransfer.status == 0) {
                            node = TT365.findItemInRoot(activeTransfer.name);
                        } else {
                            node = TT365.findNode(activeTransfer.name, activeTransfer.tag);
                        }

                        chat = ChatManager.getChatFrame(node,
                                activeTransfer.status, false);
                    } else if (activeTransfer.status == 1) {
                        node = TT365.findItemInGroup(activeTransfer.tag);
                        chat = ChatManager.getOrCreateGgFrame(node);
                    }
                    if (chat != null) {
                        chat.acceptFile(activeTransfer.name, activeTransfer.url, this);
                        // A chat that is not ready gets its node selected and, when the node's
                        // history version is positive, a contact entry queued; a ready chat in
                        // panel state 1 is set back to 0.
                        if (!chat.isReady()) {
                            node.selected = true;

                            if (node.history.version > 0) {
                                ContactEntry op = new ContactEntry(
                                        ContactEntry.TYPE_USER, activeTransfer.status);
                                op.user = node;
                                TT365.enqueueOp(op);
                            }
                        } else {
                            if (chat.chatPanel.state == 1) {
                                chat.chatPanel.state = 0;
                            }
                        }
                    }
                    activeTransfer = null;
                    TT365.mainView.isReady2();
                }
                // Whether or not the file finished, the loop starts again. An unfinished file
                // takes more bytes; a finished one leaves the rest to frame parsing.
                continue;
            }

            // 读取消息ID
            byte id = buffer[0];

            // Byte -128 is a one-byte unit and is answered with an empty type 127 block.
            if (id == (byte) -128) {
                discardBytes(1);
                DataBlock p = new DataBlock();
                p.type = 127;
                connection.enqueue(p);
                continue;
            }

            // 消息确认
            else if (id == (byte) 9) {
                // Id 9 is an acknowledgement made of the id plus a 2-byte sequence. With fewer
                // than 3 bytes buffered, the loop waits for the next read.
                if (bufferLength < 3) {
                    break;
                } else {
                    short clientId = readShortAt(1);
                    discardBytes(3);
                    // backlogWarned is cleared under the sentMsgs lock, the same lock the queue
                    // scans use, and then removeAcked is given the acknowledged sequence.
                    synchronized (connection.sentMsgs) {
                        connection.backlogWarned = false;
                    }
                    connection.removeAcked(clientId);
                    continue;
                }
            }

            // 执行心跳
            else if (id == (byte) 8) {
                // Id 8 is a heartbeat. The reply is a type 9 block carrying connection.clientId,
                // the last sequence accepted.
                discardBytes(1);
                DataBlock p = new DataBlock();
                p.type = 9;
                p.data = ByteCodec.encodeShort(connection.clientId);
                connection.enqueue(p);
                continue;
            }

            // 读取消息内容
            if (3 <= bufferLength) {

                // 'J'、'3'、'T' 的长度为4字节，其余为2字节
                int length, len;
                if (id == 'J' || id == '3' || id == 'T') {

                    // A 4-byte length needs 5 header bytes before it can be read, so a shorter
                    // buffer waits for more data.
                    if (bufferLength < 5) {
                        break;
                    }
                    // readLength always reads bytes 1 to 4, and the header then takes 5 bytes
                    // before the sequence field.
                    length = readLength(1);
                    len = 1 + 4;
                } else {

                    // readShortAt is signed, so a 2-byte length above 32767 reads as negative and
                    // is rejected by the range check.
                    length = readShortAt(1);
                    len = 1 + 2;
                }

                // Lengths below 0 or above 204800 throw. The exception leaves processBuffer and
                // run then ends the receive thread.
                if (length < 0 || length > 204800) {

                    System.out.println("???, 2, throw Exception, msgL=" + length);
                    throw new Exception("msgID=" + id + ", msgL=" + length);
                }

                // The whole frame must be buffered: header, 2-byte sequence and body. A 2-byte
                // length of 10 needs 3 + 10 + 2 = 15 bytes; with fewer, the loop stops and run
                // reads more.
                if (len + length + 2 > bufferLength) {
                    break;
                }

                // The sequence sits right after the length field; after it, len is the offset of
                // the body.
                short msgID = readShortAt(len);
                len += 2;

                byte[] msg = new byte[length];
                System.arraycopy(buffer, len, msg, 0, length);
                len += length;

                // The whole frame leaves the buffer before dispatch, and the handler works only on
                // its own copy in msg.
                discardBytes(len);

                // Any accepted frame resets the connection's failure count; the reset happens
                // under TT365.childLock.
                synchronized (TT365.childLock) {
                    if (connection.failCount > 0) {
                        connection.failCount = 0;
                    }
                }

                // Duplicate filter: a sequence not above the last accepted one is dropped without
                // an acknowledgement, except 1, which is always processed. With clientId 40, for
                // example, 40 and 12 are dropped and 41 is handled.
                if ((msgID != 1 && msgID <= connection.clientId)) {
                    continue;
                }

                // Only a changed sequence is acknowledged with a type 9 block, so a 1 arriving
                // while clientId is already 1 is processed but not acknowledged again.
                if (connection.clientId != msgID) {
                    DataBlock p = new DataBlock();
                    p.type = 9;
                    p.data = ByteCodec.encodeShort(msgID);
                    connection.enqueue(p);
                }
                // clientId is updated before dispatch, so a handler that throws still leaves the
                // frame counted as received.
                connection.clientId = msgID;

                if (id == '&') {
                    handleRecord(msg, msgID);
                }

                else if (id == 'z') {
                    handleStatusUpdate(msg);
                }

                // 设置聊天窗口状态
                else if (id == 'L') {
                    // Id 'L' carries a contact name and one state byte. Only an existing direct
                    // chat is updated, since creation is turned off, and any error is ignored.
                    try {
                        int[] temp = new int[1];
                        String name = ByteCodec.decodeUtf8Prefixed(msg, 0, temp);

                        byte b = msg[0 + temp[0]];

                        TreeNode node = TT365.findItemInRoot(name);

                        ChatFrame chat = ChatManager.getChatFrame(node, 0, false);
                        if (chat != null) {
                            chat.chatPanel.state = b;
                            if (chat.isReady()) {
                                chat.chatPanel.drawToSurface();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                // 读取登录验证返回码
                else if (id == (byte) 3) {

                    // Id 3 ends login. The nickname becomes currentTitle and the long after it
                    // becomes userNumber.
                    int[] temp = new int[1];
                    String nickname = ByteCodec.decodeUtf8Prefixed(msg, 0,
                            temp);
                    TT365.currentTitle = nickname;
                    TT365.userNumber = ByteCodec.decodeLong(msg, temp[0]); // our own id follows the nickname

                    // The status goes back to the default code, and its text is looked up in
                    // statusNames by that code.
                    ChatManager.statusCode = ChatManager.defaultStatus;
                    ChatManager.statusText = ChatManager.statusNames[ChatManager.statusCode];

                    TT365.mainView.resume();

                    TT365.clickState = 0;
                    errored = true;

                    // From here on, reads time out after 180000 ms. A timeout throws out of
                    // input.read and ends run like any other error.
                    connection.socket.setSoTimeout(180 * 1000);
                }

                // 读取联系人组
                else if (id == (byte) 10) {

                    // 从Disk中读取分组
                    long fid = FidStore.readFid(TT365.currentName);
                    // Id 10 loads the contact list. Group names come from the copy stored on disk
                    // under this user's fid; when none is stored, a single default group is
                    // created.
                    TreeNode[] nodes = null;
                    nodes = ZuStore.loadZuList(fid);

                    // 初始化分组
                    FeedItem[] zus = null;
                    if (nodes == null || nodes.length <= 0) {
                        zus = new FeedItem[1];
                        zus[0] = new FeedItem();
                        zus[0].text = "我的好友";
                    } else {
                        zus = new FeedItem[nodes.length];
                        for (int i = 0; i < zus.length; i++) {
                            zus[i] = new FeedItem();
                            zus[i].text = nodes[i].name;
                        }
                    }

                    // 读取好友信息
                    short num = ByteCodec.decodeShort(msg, 4);
                    // Bytes 0 to 3 are skipped; the server's group count is the short at offset 4.
                    int pos = 4 + 2;
                    int[] temp = new int[1];

                    for (int i = 0; i < num; i++) {

                        // The server's group name is read only to step past it; each contact is
                        // placed by the stored grouping further down.
                        ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                        pos += temp[0];

                        short subNum = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        if (subNum > 0) {
                            StatusInfo[] sinfos = null;
                            sinfos = new StatusInfo[subNum];
                            for (int j = 0; j < subNum; j++) {

                                sinfos[j] = new StatusInfo();
                                sinfos[j].title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].type = ByteCodec.decodeShort(msg, pos);
                                pos += 2;

                                sinfos[j].level = msg[pos];
                                pos++;

                                sinfos[j].priority = msg[pos];
                                pos++;

                                // The text uses a one-byte length and the platform default
                                // charset, unlike the prefixed UTF-8 fields around it.
                                byte b1 = msg[pos];
                                pos++;
                                sinfos[j].text = new String(msg, pos, b1);
                                pos += b1;

                                sinfos[j].url = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].extra = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].timestamp = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                sinfos[j].count = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                // Latitude and longitude arrive as strings with one-byte lengths.
                                // If either fails to parse, both are set to -1.
                                byte l1 = msg[pos];
                                pos++;
                                String lat = new String(msg, pos, l1);
                                pos += l1;

                                l1 = msg[pos];
                                pos++;
                                String lng = new String(msg, pos, l1);
                                pos += l1;

                                sinfos[j].updateTime = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                try {
                                    sinfos[j].latitude = Double.parseDouble(lat);
                                    sinfos[j].longitude = Double.parseDouble(lng);
                                } catch (Throwable e) {
                                    sinfos[j].latitude = -1;
                                    sinfos[j].longitude = -1;
                                }
                            }

                            // 在线的好友排在前面
                            for (int p1 = 0; p1 < sinfos.length; p1++) {
                                for (int p2 = p1 + 1; p2 < sinfos.length; p2++) {
                                    // Exchange sort that puts online entries (priority 0 to 5)
                                    // first: a pair is swapped when the earlier entry is offline
                                    // and the later one online. For example, offline X followed by
                                    // online A and B becomes A, X, B after the first swap and A,
                                    // B, X after the second.
                                    boolean v1 = false;
                                    boolean v2 = false;
                                    if (sinfos[p1].priority >= '\000'
                                            && sinfos[p1].priority < '\006') {
                                        v1 = true;
                                    }
                                    if (sinfos[p2].priority >= '\000'
                                            && sinfos[p2].priority < '\006') {
                                        v2 = true;
                                    }

                                    if (!v1 && v2) {
                                        StatusInfo tmp = sinfos[p1];
                                        sinfos[p1] = sinfos[p2];
                                        sinfos[p2] = tmp;
                                    }
                                }
                            }

                            for (int j = 0; j < sinfos.length; j++) {

                                // 分组序号
                                int zu = -1;

                                // A contact goes into the first stored group that has a child with
                                // the same name; the inner break and the zu check stop the search
                                // at that match.
                                if (nodes != null) {
                                    for (int k = 0; k < nodes.length; k++) {
                                        if (nodes[k].children != null) {
                                            for (int l = 0; l < nodes[k].children.length; l++) {
                                                if (nodes[k].children[l].name.equals(sinfos[j].title)) {
                                                    zu = k;
                                                    break;
                                                }
                                            }
                                        }

                                        if (zu != -1) {
                                            break;
                                        }
                                    }
                                }

                                // 默认为第1分组
                                if (zu == -1) {
                                    // Contacts found in no stored group fall into the first group.
                                    zu = 0;
                                }

                                // A group's item list is created the first time a contact is
                                // placed in it.
                                if (zus[zu].items == null) {
                                    zus[zu].items = new ArrayList<StatusInfo>();
                                }

                                zus[zu].items.add(sinfos[j]);
                            }
                        }
                    }

                    // 刷新分组的在线数量
                    for (int i = 0; i < zus.length; i++) {

                        // After placement, each group's count is the number of its entries with
                        // priority 0 to 5.
                        int count = 0;
                        if (zus[i] != null && zus[i].items != null) {
                            for (int k = 0; k < zus[i].items.size(); k++) {
                                StatusInfo sinfo = null;
                                sinfo = (StatusInfo) zus[i].items.get(k);
                                if (sinfo != null && sinfo.priority >= '\000'
                                        && sinfo.priority < '\006') {
                                    count++;
                                }
                            }
                        }

                        if (zus[i] != null) {
                            zus[i].count = count;
                        }
                    }

                    // The tree is rebuilt from these groups before the first group and its first
                    // child are expanded and the list is saved to disk.
                    TT365.rebuildTree(zus);

                    // 设置默认展开的分组
                    if (TT365.rootNode.children != null && TT365.rootNode.children.length > 0
                            && TT365.rootNode.children[0] != null) {
                        // Only the first group and its first child are expanded by default.
                        TT365.rootNode.children[0].expanded = true;
                        if (TT365.rootNode.children[0].children[0] != null) {
                            TT365.rootNode.children[0].children[0].expanded = true;
                        }

                    }

                    TT365.clickState = 0;
                    TT365.mainView.isReady2();

                    // 保存到Disk
                    TT365.saveGroupFile(zus);
                }

                // 读取我的分组列表
                else if (id == (byte) 13) {

                    // Id 13 lists the user's groups: a short count, then that many prefixed names.
                    // They are saved and used to rebuild the group part of the tree before
                    // thumbnails are checked.
                    short num = 0;
                    try {
                        num = ByteCodec.decodeShort(msg, 0);

                        int pos = 2;
                        int[] temp = new int[1];

                        ArrayList<FeedItem> groups = new ArrayList<FeedItem>();

                        for (int i = 0; i < num; i++) {

                            FeedItem info = new FeedItem();
                            info.text = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            groups.add(info);
                        }

                        TT365.saveMyGGroup(groups);
                        TT365.rebuildMyGroups(groups);

                        TT365.hasValidThumb(TT365.selfNode);
                        TT365.allChildrenHaveThumbs(TT365.rootNode.children[0].children[0]);

                        // An empty list resets the connection state here; further down, the
                        // background thread is started if it is not already running.
                        if (num <= 0) {
                            ChatManager.resetConnection();
                        }

                        TT365.mainView.isReady2();

                    } catch (Throwable e) {
                        System.out.println("ex2=" + e.toString());
                        e.printStackTrace();
                    }

                    // loggedOut is cleared even when parsing failed, because this runs outside the
                    // try.
                    ChatManager.loggedOut = false;

                    if (num <= 0) {
                        try {
                            if (!BackgroundThread.running) {
                                BackgroundThread bt = new BackgroundThread();
                                bt.start();
                            }
                        } catch (Throwable e) {
                        }
                    }

                }

                // 读取分组成员信息
                else if (id == (byte) 16) {

                    // Id 16 holds one group's members: two skipped bytes, the group index, its
                    // name, a member count, an 8-byte update time, then entries in the same layout
                    // as id 10.
                    try {
                        int pos = 2;
                        int[] temp = new int[1];

                        short groupN = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        String groupName = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                        pos += temp[0];

                        short num = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        long update = ByteCodec.decodeLong(msg, pos);
                        pos += 8;

                        StatusInfo[] sinfos = new StatusInfo[num];

                        int online = 0;
                        for (int i = 0; i < num; i++) {

                            sinfos[i] = new StatusInfo();
                            sinfos[i].title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].type = ByteCodec.decodeShort(msg, pos);
                            pos += 2;

                            sinfos[i].level = msg[pos];
                            pos++;

                            sinfos[i].priority = msg[pos];
                            pos++;

                            byte b = msg[pos];
                            pos++;

                            sinfos[i].text = new String(msg, pos, b);
                            pos += b;

                            sinfos[i].url = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].extra = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].timestamp = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            sinfos[i].count = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            b = msg[pos];
                            pos++;
                            String lat = new String(msg, pos, b);
                            pos += b;

                            b = msg[pos];
                            pos++;
                            String lng = new String(msg, pos, b);
                            pos += b;

                            sinfos[i].updateTime = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            try {
                                sinfos[i].latitude = Double.parseDouble(lat);
                                sinfos[i].longitude = Double.parseDouble(lng);
                            } catch (Throwable e) {
                                sinfos[i].latitude = -1;
                                sinfos[i].longitude = -1;
                            }

                            // Online members (priority 0 to 5) are counted for the group's header.
                            if (sinfos[i].priority >= '\000' && sinfos[i].priority < '\006') {
                                online++;
                            }
                        }

                        TT365.updateChildren(groupN, sinfos, online);
                        TT365.saveGroupMembers(groupN, groupName, sinfos, update);

                        ChatManager.resetConnection();

                        TT365.mainView.isReady2();

                    } catch (Throwable e) {
                        System.out.println("ex2=" + e.toString());
                        e.printStackTrace();
                    }

                    // The background thread is started, if not already running, whether or not
                    // parsing succeeded.
                    try {
                        if (!BackgroundThread.running) {
                            BackgroundThread bt = new BackgroundThread();
                            bt.start();
                        }
                    } catch (Throwable e) {
                    }
                }

                // 不让看
                else if (id == (byte) 111) {

                    // Id 111 replaces the deny list: a short count, then a name and one byte for
                    // each entry. The list is cleared first, and the current user's own name is
                    // left out.
                    int[] temp = new int[1];
                    int pos = 0;

                    short num = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    System.out.println("GetMoDeny, num=" + num + ", bs.length=" + msg.length);

                    WeiboPage.clearDenyList();

                    if (num >= 0) {
                        for (int i = 0; i < num; i++) {
                            String name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            byte chk = msg[pos];
                            pos++;

                            if (!name.equals(TT365.currentName)) {
                                WeiboPage.addDeny(name, chk);
                            }
                        }
                    }
                }

                // 读取朋友圈信息
                else if (id == (byte) 110) {

                    System.out.println("----It is GetMomentsed!");

                    // Id 110 begins with a type byte and a result byte. Type 0 is the
                    // latest-publishers summary and type 1 a page of items; a result other than 1
                    // carries a reason that is only logged.
                    int[] temp = new int[1];
                    int pos = 0;

                    byte type = msg[pos];
                    pos++;

                    byte ret = msg[pos];
                    pos++;

                    System.out
                            .println("type=" + type + ", ret=" + ret + ", bs.length=" + msg.length);

                    if (type == 0) {

                        if (ret == 1) {
                            // Summary layout: last publisher, an 8-byte time and a short count,
                            // then for each entry a name, an 8-byte time and an 8-byte id.
                            String lastwhopub = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            long lastpubtime = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            short num = ByteCodec.decodeShort(msg, pos);
                            pos += 2;

                            System.out.println("num=" + num + ", lastwhopub=" + lastwhopub
                                    + ", lastpubtime=" + lastpubtime);

                            String[] nwwhopubs = new String[num];
                            long[] nwpubtimes = new long[num];
                            long[] nwfids = new long[num];
                            for (int i = 0; i < num; i++) {

                                nwwhopubs[i] = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                nwpubtimes[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                nwfids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                System.out.println("nwwhopubs[" + i + "]=" + nwwhopubs[i]
                                        + ", nwpubtimes[" + i + "]=" + nwpubtimes[i] + ", nwfids["
                                        + i + "]=" + nwfids[i]);
                            }

                            if (num > 0) {

                                System.out.println("==================================");

                                // Builds one frame per publisher, each shown for 1000 ms, from the
                                // first frame of that publisher's avatar or, when none loads, the
                                // default icon.
                                BitmapHolder[] bimgs = new BitmapHolder[num];
                                int[] time = new int[num];
                                for (int i = 0; i < num; i++) {
                                    time[i] = 1000;

                                    TreeNode found = new TreeNode();
                                    found.history = new ChatHistory();
                                    found.name = nwwhopubs[i];
                                    found.id = nwfids[i];
                                    TT365.updateFriendField(found, TT365.currentIndex);

                                    FrameCursor iigrp = TreeNode.pickImage(found);
                                    System.out.println("IImageGroup.isNull(iigrp)="
                                            + FrameCursor.isEmpty(iigrp));
                                    if (!FrameCursor.isEmpty(iigrp)) {
                                        bimgs[i] = iigrp.frames.frames[0];

                                        // Frames beyond the first are recycled and nulled; the
                                        // finally clears the slot even when recycling throws.
                                        for (int k = 1; k < iigrp.frames.frames.length; k++) {
                                            try {

                                                BitmapHolder.recycle(iigrp.frames.frames[k]);
                                            } catch (Throwable e) {
                                            } finally {

                                                iigrp.frames.frames[k] = null;
                                            }
                                        }
                                    } else {
                                        bimgs[i] = TT365.getDicon150();
                                    }
                                }

                                AnimatedImage bimgg0 = new AnimatedImage();
                                bimgg0.frames = bimgs;
                                bimgg0.delays = time;
                                bimgg0.width = TT365.currentIndex;
                                bimgg0.height = TT365.currentIndex;

                                if (TT365.objectFu != null) {

                                    // The previous strip is released before the new one replaces
                                    // it.
                                    FrameCursor.release(TT365.objectFu);
                                    TT365.objectFu = null;
                                }
                                TT365.objectFu = new FrameCursor(bimgg0);

                                // The first entry becomes the current publisher and time (fpText,
                                // timeFq); the reply's last publisher fills stringFs and timeFt.
                                TT365.fpText = nwwhopubs[0];
                                TT365.timeFq = nwpubtimes[0];

                                TT365.stringFs = lastwhopub;
                                TT365.timeFt = lastpubtime;
                            }
                        } else {
                            String why = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            System.out.println("0, ret=" + ret + ", why why="
                                    + why);
                        }
                    }

                    // 刷新朋友圈条目
                    else if (type == 1) {

                        if (ret == 1) {
                            // Page layout: an 8-byte minimum time and the total, offset and count
                            // as ints, then for each item four ints, a short, two longs, a
                            // prefixed name and a long.
                            long minpubtime = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            int totalNum = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            int offset = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            int num = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            System.out.println("totalNum=" + totalNum + ", offset=" + offset
                                    + ", num=" + num + ", minpubtime=" + minpubtime);

                            int[] nos = new int[num];
                            int[] commentNums0 = new int[num];
                            int[] commentNums = new int[num];
                            int[] likeNums = new int[num];
                            short[] ppsTypes = new short[num];
                            long[] ppsFids = new long[num];
                            long[] ppsDates = new long[num];
                            String[] bywhos = new String[num];
                            long[] fids = new long[num];
                            for (int i = 0; i < num; i++) {

                                nos[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                commentNums0[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                commentNums[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                likeNums[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                ppsTypes[i] = ByteCodec.decodeShort(msg, pos);
                                pos += 2;

                                ppsFids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                ppsDates[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                bywhos[i] = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                fids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                System.out.println("nos[" + i + "]=" + nos[i] + ", commentNums["
                                        + i + "]=" + commentNums[i]
                                        + ", bywhos[" + i + "]=" + bywhos[i] + ", fids[" + i + "]="
                                        + fids[i]);
                            }

                            // 朋友圈列表
                            if (totalNum != -1) {
                                // A total of -1 leaves the stored count unchanged.
                                TT365.myWeiboPage.stats.count = totalNum;
                            }
                            TT365.myWeiboPage.markUpdated(minpubtime);
                            TT365.myWeiboPage.applyItems(offset, num, bywhos, fids, nos, commentNums0,
                                    commentNums, likeNums, ppsTypes, ppsFids, ppsDates);
                            TT365.myWeiboPage.applyItemsFor(TT365.myWeiboPage.name, minpubtime, offset, num, bywhos, fids, nos, commentNums0,
                                    commentNums, likeNums, ppsTypes, ppsFids, ppsDates);

                            // After the page is applied, the current publisher and time are copied
                            // over stringFs and timeFt, and the avatar strip built by type 0 is
                            // released.
                            TT365.timeFt = TT365.timeFq;

                            TT365.stringFs = TT365.fpText;

                            if (TT365.objectFu != null) {

                                FrameCursor.release(TT365.objectFu);
                                TT365.objectFu = null;
                            }
                        } else {
                            String why = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            System.out.println("1, ret=" + ret + ", why why="
                                    + why);
                        }

                    }
                }

                // 头像更新
                else if (id == (byte) '3') {

                    // Id '3' carries an avatar: 2-byte width and height, the owner's name, and
                    // image bytes filling the rest of the body.
                    int pos = 0;
                    int[] temp = new int[1];

                    short width = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    short height = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    // && binds tighter than ||, so only 100x100 and 150x150 are accepted; 100x150,
                    // for example, is ignored.
                    if (width == 100 && height == 100 || width == 150 && height == 150) {
                        File icons = new File(TT365.avatarDir, String.valueOf(TT365.getItemPages(who))); // where the Square's rows read the avatar
                        icons.mkdir();
                        // Files.write with no options creates the file or truncates an existing
                        // one, so the newest avatar replaces the old one.
                        java.nio.file.Files.write(new File(icons, "icon150.ttjpg").toPath(), java.util.Arrays.copyOfRange(msg, pos, msg.length));
                        ThumbnailCache.saveJpgByName(TT365.portraitDir, who, msg, pos, msg.length - pos);
                        // The portrait copy is saved and its thumbnails regenerated before the
                        // etag is recorded for the owner's session.
                        ThumbnailCache.generateThumbnails(who);

                        ChatHistory history = ChatManager.getSessionInfo(who);
                        if (history != null) {
                            EtagStore.saveEtag(who, history);
                        }

                        // For the user's own avatar the old portrait is released. When the editor
                        // holds an image, that image is pinned and reused, and all cached
                        // thumbnails on the self node are dropped.
                        if (who.equals(TT365.currentName)) {
                            FrameCursor.release(TT365.selfPortrait);
                            TT365.selfPortrait = null;
                            if (!FrameCursor.isEmpty(EditorPanel.currentImage)) {
                                EditorPanel.currentImage.frames.pinned = true;
                                TT365.selfPortrait = EditorPanel.currentImage;
                            }
                            TT365.selfNode.thumbHuge = null;
                            TT365.selfNode.thumbXLarge = null;
                            TT365.selfNode.thumbLarge = null;
                            TT365.selfNode.thumbMedium = null;
                            TT365.selfNode.thumbSmall = null;
                            TT365.profileIcon = null; // the card picks the new one
                            TT365.mainView.isReady2();
                        } else {
                            TT365.refreshPortrait(who);
                        }
                    }
                }

                // 读取相册
                else if (id == (byte) 24) {
                    System.out.println("----It is GetPhotosed!");

                    // Id 24 is an album listing: a result byte and the owner's name, then on
                    // success an 8-byte date, file and folder counts, photo entries and folder
                    // entries.
                    int[] temp = new int[1];
                    int pos = 0;

                    byte ret = msg[pos];
                    pos++;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    PhotoAlbumView photos = ChatManager.getProfile(who);
                    // The view resumes only when an album view for the owner is open, and the
                    // listing is applied and saved only in that case.
                    if (photos != null) {
                        TT365.mainView.resume();
                    }

                    System.out.println("ret=" + ret + ", who=" + who);

                    if (ret == 1) {
                        long lastPubDate = ByteCodec.decodeLong(msg, pos);
                        pos += 8;

                        int filen = ByteCodec.decodeInt(msg, pos);
                        pos += 4;

                        int dirn = ByteCodec.decodeInt(msg, pos);
                        pos += 4;

                        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
                        ArrayList<FolderItem> albumLnks = new ArrayList<FolderItem>();

                        System.out.println("filen=" + filen + ", dirn=" + dirn);
                        for (int i = 0; i < filen; i++) {
                            // Photo entry layout: prefixed title, 8-byte size, then order, group
                            // id and priority as ints.
                            PhotoItem item = new PhotoItem();
                            item.title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            item.size = ByteCodec.decodeLong(msg, pos);
                            pos += 8;
                            item.order = ByteCodec.decodeInt(msg, pos);
                            pos += 4;
                            item.groupId = ByteCodec.decodeInt(msg, pos);
                            pos += 4;
                            item.priority = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            photoItems.add(item);
                        }
                        for (int i = 0; i < dirn; i++) {
                            // Folder entry layout: prefixed name, password and path, then a count
                            // as an int.
                            FolderItem link = new FolderItem();
                            link.name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.password = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.path = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.count = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            albumLnks.add(link);
                        }

                        if (photos != null) {
                            photos.folderId = lastPubDate;
                            photos.setPhotos(photoItems);
                            photos.folders = albumLnks;
                            photos.loading = true;

                            TT365.mainView.isReady2();

                            TT365.addRecentItem(who, lastPubDate);

                            FileOutputStream fos = null;
                            try {
                                // save photos file
                                File fileN = new File(TT365.dirPictures, lastPubDate + "");
                                // The cache goes in dirPictures/<date>, with a subfolder named
                                // after the view's currentName when parentPath is set.
                                if (!fileN.exists()) {
                                    fileN.mkdir();
                                }

                                if (photos.parentPath != null) {
                                    fileN = new File(fileN, photos.currentName);
                                    if (!fileN.exists()) {
                                        fileN.mkdir();
                                    }
                                }

                                // Any old list is deleted and a new file created before writing.
                                fileN = new File(fileN, "photos.list");
                                if (fileN.exists()) {
                                    fileN.delete();
                                }
                                fileN.createNewFile();

                                fos = new FileOutputStream(fileN);
                                // The file holds the two counts as ints, then the entries in the
                                // same field order as received, so it can be read back with the
                                // same decoder.
                                fos.write(ByteCodec.encodeInt(filen));
                                fos.write(ByteCodec.encodeInt(dirn));
                                for (int i = 0; i < filen; i++) {
                                    PhotoItem item = photoItems.get(i);
                                    fos.write(ByteCodec.encodeUtf8Prefixed(item.title));
                                    fos.write(ByteCodec.encodeLong(item.size));
                                    fos.write(ByteCodec.encodeInt(item.order));
                                    fos.write(ByteCodec.encodeInt(item.groupId));
                                    fos.write(ByteCodec.encodeInt(item.priority));
                                }
                                for (int i = 0; i < dirn; i++) {
                                    FolderItem link = albumLnks.get(i);
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.name));
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.password));
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.path));
                                    fos.write(ByteCodec.encodeInt(link.count));
                                }
                                fos.flush();

                            } catch (Throwable e) {

                            } finally {

                                // Write errors are ignored, and the stream is synced and closed in
                                // finally whether or not the write completed.
                                FileUtil.syncAndClose(fos);
                            }
                        }
                    } else {
                        ByteCodec.decodeUtf8Prefixed(msg, 1, new int[1]);
                    }
                }

                else if (id == (byte) 28) {
                    try {
                        // Handler errors for ids 28 and 'T' are printed here so that they cannot
                        // end the receive loop.
                        handleUserInfo(msg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                else if (id == (byte) 'T') {
                    try {
                        handleCommand(msg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // 读取微博
                else if (id == (byte) 26) {

                    System.out.println("----It is GetWeiBoed!");
                    handleItemUpdate(msg);
                }

                // 微博点赞
                else if (id == (byte) 63) {

                    System.out.println("----It is GetWeiBoAgree!");
                    handleDataBatch(msg);
                }

                // 赞评论
                else if (id == (byte) 54) {

                    System.out.println("----It is GetWeiBoCommentAgree!");
                    parseDataBatch(msg);
                }

                // 微博评论
                else if (id == (byte) 61) {
                    System.out.println("----It is GetWeiBoCommented!");
                    handleGroupList(msg);
                }

                else if (id == (byte) 40) {
                    handleFriendRequest(msg);
                }

                else if (id == (byte) 96) {
                    handleFriendAdded(msg);
                }

                else if (id == (byte) 86) {
                    handleChatInvite(msg);
                }

                else if (id == (byte) 99) {
                    handleChatGroupDissolved(msg);
                }

                else if (id == (byte) 45) {
                    handleRequestRejected(msg);
                }

                else if (id == (byte) 46) {
                    handleGroupInfo(msg);
                }

                else if (id == (byte) 17) {

                    // Id 17 carries a name, a flag byte, two prefixed strings and two strings with
                    // one-byte lengths in the default charset, all passed to updateFriendDetails.
                    int pos = 0;
                    int[] temp = new int[1];

                    String id1 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte flag = msg[pos];
                    pos++;

                    String info = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String info2 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte b1 = msg[pos];
                    pos++;
                    String extra1 = new String(msg, pos, b1);
                    pos += b1;

                    byte b2 = msg[pos];
                    pos++;
                    String extra2 = new String(msg, pos, b2);

                    TT365.updateFriendDetails(id1, flag, info, info2, extra1, extra2);
                }

                else if (id == (byte) 80) {

                    int[] temp = new int[1];
                    int pos = 0;

                    String name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    TT365.removeEntry(name);
                }

                // 朋友状态
                else if (id == (byte) 58) {

                    // Id 58 is a status change: a name, a state byte and a status text.
                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte state = msg[pos];
                    pos++;

                    String statTxt = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    // States below 0 or in the last two slots of statusNames show as offline; with
                    // 8 names, for example, states 6 and 7 do. An empty text falls back to the
                    // state's name.
                    if (state < 0 || state >= ChatManager.statusNames.length - 2) {
                        statTxt = "离线";
                    } else if (statTxt == null || statTxt.length() <= 0) {
                        statTxt = ChatManager.statusNames[state];
                    }

                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.history.state = state;
                        node.statusText = statTxt;
                        // The parent group's counter is updated. The view refreshes only while
                        // index 0 is the current screen.
                        TT365.updateUnreadCount(node.parent);

                        if (TT365View.currentIndex == 0) {
                            TT365.mainView.isReady2();
                        }
                    }

                    try {
                        if (!who.equals(TT365.currentName)) {
                            ChatManager.doNothing();
                        }
                    } catch (Throwable e) {
                    }
                }

                // 朋友状态文本
                else if (id == (byte) 56) {

                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String statTxt = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    // Ids 56 and '9' set the status text and the signature of a root contact;
                    // unknown names are ignored.
                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.statusText = statTxt;

                        if (TT365View.currentIndex == 0) {
                            TT365.mainView.isReady2();
                        }
                    }
                }

                // 朋友extraInfo
                else if (id == (byte) '9') {

                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String extraInfo = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.signature = extraInfo;

                        if (TT365View.currentIndex == 0) {
                            TT365.mainView.isReady2();
                        }
                    }
                }

                else if (id == (byte) 103) {
                    handleRequest(msg, msgID);
                }

                else if (id == (byte) 7) {

                    int[] temp = new int[1];
                    int pos = 0;
                    String who2 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    TT365.markEntryFailed(who2);
                }

                else if (id == (byte) 48) {
                    sendFile(msg);
                }

                else if (id == (byte) 49) {
                    handleFileChunk(msg);
                }

                else if (id == (byte) 60) {
                    handleFileStart(msg);
                }

                else if (id == (byte) 'l') {
                    handleFileOpen(msg);
                }

                else if (id == (byte) 65) {

                    handleIncoming(id, msg);
                }

                else if (id == (byte) 64) {

                    handleIncoming(id, msg);
                }

                else if (id == (byte) 68) {

                    handleSetTime(msg);
                }

                else if (id == (byte) 69) {

                    handleAck(msg);
                }

                // 读取注销返回码
                else if (id == '{') {

                    // Logout sets connected, so run's loop ends once processBuffer finishes what
                    // is buffered. The sender thread is stopped, its socket closed, and it is
                    // woken and dropped.
                    ChatManager.loggedOut = true;
                    connected = true;

                    if (ChatManager.sendThread != null) {

                        ChatManager.sendThread.stopped = true;
                        ChatManager.sendThread.closeSocket();
                        ChatManager.sendThread.wakeUp();

                        TT365.clickState = 0;

                        ChatManager.sendThread = null;
                    }
                }

                else if (id == (byte) '}') {
                    handleSubscribe(msg);
                }

                else if (id == (byte) 'H') {
                    handleDetailList(msg);
                }

                else if (id == (byte) 'X') {
                    handleItemList(msg);
                }

                else if (id == (byte) 'N') {

                    notifyMessage(msg);
                }

                else if (id == (byte) '\\') {
                    updateContactText(msg);
                }

                else if (id == (byte) 'Y') {
                    handleStatusNotice(msg);
                }

                else if (id == 'Z') {
                    handleOpenClose(msg);
                }

                else if (id == '^') {
                    handleSession(msg);
                }

                else if (id == (byte) 'a') {

                    handleMessage(msg);
                }

                // 已从另一个客户端登录，被迫下线
                else if (id == (byte) 5) {

                    // A forced logout that arrives after this client's own logout (connected
                    // already set) shows no dialog. Otherwise the status becomes the last entry of
                    // statusNames.
                    boolean isOffline = true;
                    if (isOffline && connected) {
                        isOffline = false;
                    }

                    try {
                        // The sender thread is stopped and dropped in both cases, and errors are
                        // ignored.
                        if (ChatManager.sendThread != null) {

                            ChatManager.sendThread.stopped = true;
                            ChatManager.sendThread.closeSocket();
                            ChatManager.sendThread = null;
                        }
                    } catch (Throwable e) {
                    }

                    if (isOffline) {
                        try {
                            ChatManager.statusCode = (byte) (ChatManager.statusNames.length - 1);
                            ChatManager.statusText = TT365.resources.lookup("offlined");

                            if (TT365View.currentIndex == 0) {
                                TT365.mainView.isReady2();
                            }
                        } catch (Throwable e) {
                        }

                        TT365.mainView.showDialog("断线！你已从另外一个客户端登录了。", 0, null);
                    }
                }

                else {
                    // Unknown ids are logged. The frame has already been removed, so parsing
                    // continues with the next frame.
                    System.out.println("----What is this? msgID=" + id);
                }

            } else {
                // Fewer than 3 bytes remain, so the loop waits for the next read.
                break;
            }
        }
    }
    
    /**
     * Handles file-transfer events for direct chats. States below 2 and state 5 carry a full
     * description: substate at 1, time at 2, file id at 10, size at 18, name at 26, then the
     * owner's name and 8-byte id. These add a transfer panel or start an existing one. Other
     * states carry the peer and a file id, and update an existing panel.
     */
    private static void handleIncoming(byte serverState, byte[] payload) {
        byte state = payload[0];
        if (state < 2 || state == 5) {
            byte subState = payload[1];
            int[] consumed = new int[1];
            long sendTime = ByteCodec.decodeLong(payload, 2);
            long fileId = ByteCodec.decodeLong(payload, 10);
            long fileSize = ByteCodec.decodeLong(payload, 18);
            String fileName = ByteCodec.decodeUtf8Prefixed(payload, 26, consumed);
            int pos = 26 + consumed[0];
            String owner = ByteCodec.decodeUtf8Prefixed(payload, pos, consumed);
            pos += consumed[0];
            long ownerId = ByteCodec.decodeLong(payload, pos);
            pos += 8;

            TreeNode ownerNode = TT365.instance.findItemInRoot(owner);
            ChatFrame frame = TT365.connection.getChatFrame(ownerNode, 0, true);
            if (frame == null)
                return;

            // Whether the list was at the bottom is sampled before anything is inserted;
            // scrollDirty is set only in that case.
            boolean invisible = frame.leftPanel.isAtBottom();

            FileTransferPanel transfer = null;
            // The raw payload is cached under the file id before any panel is built.
            ChatFrame.cacheBytes(fileId, payload);

            // A new panel is created for state 0, for state 1 with substate 0, and for state 5.
            // serverState 65 builds it from a file this user queued to send; 64 builds it from the
            // offered description.
            if (state == 0 || (state == 1 && subState == 0) || state == 5) {
                if (serverState == 65) {
                    // Without a matching queued file the event is logged and dropped, with no chat
                    // entry.
                    FileInfo info = TT365.connection.takePendingFile(fileId);
                    if (info == null) {
                        System.out.println("???, tosendF==null");
                        return;
                    }
                    transfer = new FileTransferPanel(1, frame.leftPanel, 0);
                    transfer.fileId = info.length;
                    transfer.file = info.file;
                    transfer.fileName = info.file.getName();
                    transfer.fileSize = info.file.length();
                    transfer.totalBytes = transfer.fileSize;
                    transfer.selfId = TT365.currentName;
                    transfer.peerId = owner;
                    transfer.taskId = ownerId;
                    transfer.state = state;
                } else {
                    transfer = new FileTransferPanel(2, frame.leftPanel, 0);
                    transfer.fileId = fileId;
                    transfer.fileName = fileName;
                    transfer.fileSize = fileSize;
                    transfer.totalBytes = transfer.fileSize;
                    transfer.selfId = owner;
                    transfer.peerId = TT365.currentName;
                    transfer.taskId = ownerId;
                    transfer.state = state;
                    // State 5 also carries an 8-byte resume position right after the owner id.
                    if (state == 5) {
                        transfer.resumePosition = ByteCodec.decodeLong(payload, pos);
                    }
                }

                frame.addTransfer(transfer);

                int idx = ChatLayout.getSizeIndex();
                int size = ChatLayout.textSizes[idx];
                TextStyle style = new TextStyle(ChatLayout.textSize);
                style.foreColor = new ArgbColor(128, 64, 0);
                style.fontSize = size;
                FontTable.clampFont(style);

                TextInputMessage timeMsg = new TextInputMessage(frame.leftPanel, -1, 1, 2);
                TextInputMessage.appendText(timeMsg, TT365.formatTime(sendTime, false) + "  ", style);
                timeMsg.lastTime = sendTime;

                style = new TextStyle(ChatLayout.textSize);
                style.foreColor = new ArgbColor(128, 0, 0);
                style.fontSize = size;
                FontTable.clampFont(style);

                // Role 1 headers show the current user and their id; other headers show the owner.
                if (transfer.role == 1) {
                    TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", style);
                    timeMsg.startTime = TT365.currentItem.id;
                    timeMsg.text = TT365.currentName;
                } else {
                    TextInputMessage.appendText(timeMsg, owner + ": ", style);
                    timeMsg.startTime = ownerId;
                    timeMsg.text = owner;
                }

                frame.leftPanel.insertElement(timeMsg, false);
                transfer.bounds = transfer.layout(ChatFrame.voiceState);
                frame.leftPanel.insertElement(transfer, false);

                PlainMessage spacer = new PlainMessage();
                frame.leftPanel.insertElement(spacer, false);

                // For state 1 with substate 0, the sending side shows the send button and the
                // receiving side doubles totalBytes. State 5 uses the file size. The remaining
                // new-panel case also doubles it, giving 2000 for a 1000-byte file, for example.
                if (state == 1 && subState == 0) {
                    if (serverState == 65) {
                        transfer.sendButton.visible = true;
                    } else {
                        transfer.totalBytes = 2L * transfer.fileSize;
                    }
                } else if (state == 5) {
                    transfer.resendPending = true;
                    transfer.totalBytes = transfer.fileSize;
                } else {
                    transfer.totalBytes = 2L * transfer.fileSize;
                }

                if (invisible) {
                    frame.leftPanel.scrollDirty = true;
                }
            } else if (state == 1 && subState == 1) {
                // State 1 with substate 1 means an offer was accepted, so the existing panel
                // starts sending.
                FileTransferPanel accepted = frame.findMessage(fileId);
                if (accepted != null) {
                    accepted.startSending(1);
                    accepted.state = state;
                }
            } else {
                System.out.println("???, else");
            }

            // A hidden chat selects the owner node and, when its history version is positive,
            // queues it; a visible chat in panel state 1 is set back to 0.
            if (!frame.isReady()) {
                ownerNode.selected = true;
                if (ownerNode.history.version > 0) {
                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, 0);
                    entry.user = ownerNode;
                    TT365.enqueueOp(entry);
                }
            } else if (frame.chatPanel.state == 1) {
                frame.chatPanel.state = 0;
            }

            // Notifications appear only when running in the background and the panel is not this
            // user's own (role 1).
            if (TT365.bkgRunning && transfer != null && transfer.role != 1) {
                TT365.showNotification(owner, owner, "\u53d1\u9001\u6587\u4ef6...");
            }
            TT365.mainView.isReady2();
        } else {
            // Status updates carry the peer at 1 and the file id after it. Only an existing chat
            // and panel are touched, since creation is off, and states 2, 3, 4 and 6 call
            // restoreTask.
            String peerId;
            int[] consumed = new int[1];

            peerId = ByteCodec.decodeUtf8Prefixed(payload, 1, consumed);
            long fileId = ByteCodec.decodeLong(payload, consumed[0] + 1);

            TreeNode peerNode = TT365.instance.findItemInRoot(peerId);
            ChatFrame frame = TT365.connection.getChatFrame(peerNode, 0, false);
            if (frame == null)
                return;

            FileTransferPanel transfer = frame.findMessage(fileId);
            if (transfer == null)
                return;
            transfer.state = state;

            if (!frame.isReady()) {
                peerNode.selected = true;
                if (peerNode.history.version > 0) {
                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, frame.chatType);
                    entry.user = peerNode;
                    TT365.enqueueOp(entry);
                }
            } else if (frame.chatPanel.state == 1) {
                frame.chatPanel.state = 0;
            }

            if (state == 2 || state == 3 || state == 4 || state == 6) {
                transfer.restoreTask();
            }
            if (TT365.bkgRunning && transfer.role != 1) {
                TT365.showNotification(peerId, peerId, "\u53d1\u9001\u6587\u4ef6...");
            }
            TT365.mainView.isReady2();
        }
    }

    /**
     * Removes count bytes from the front of buffer by shifting the rest down. Counts of 0 or less,
     * or larger than the array, are ignored; a count above bufferLength throws through rethrow. An
     * emptied buffer that has grown past 10240 bytes is replaced by a fresh 10240-byte one.
     */
    private void discardBytes(int count) {
        try {
            if (count > 0 && count <= buffer.length) {
                if (bufferLength < count)
                    throw new Exception("bpos<st");
                bufferLength -= count;
                System.arraycopy(buffer, count, buffer, 0, bufferLength);
                if (bufferLength == 0 && buffer.length > 10240) {
                    buffer = new byte[10240];
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so that callers can write throw rethrow(ex). The
        // cast is unchecked and erased, so the original throwable propagates unchanged.
        throw (T) thrown;
    }

    /**
     * Draws one of this user's own sent messages once the server confirms it. The sent block is
     * re-read: chat type, names, one skipped byte, the sequence, an element count and an info id,
     * then elements each prefixed by a 2-byte length. Files attached to the block (block.children)
     * are consumed in element order. When history is kept (quota 1), the record and those files
     * are saved.
     */
    private static void appendOwnMessage(DataBlock block, long timestamp, short sequence) throws IOException {
        System.out.println("=========appendMySay, TT365.myName=" + TT365.currentName);
        byte[] data = block.data;
        int[] consumed = new int[1];
        int pos = 0;

        byte chatType = data[pos]; pos++;
        String target = "";
        String ggidStr = "";
        String sender = "";
        String receiver = "";

        System.out.println("chattype=" + chatType);

        if (chatType == 3) {
            sender = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
            receiver = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
        } else {
            target = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
            pos += consumed[0];
            if (chatType == 2) {
                ggidStr = ByteCodec.decodeUtf8Prefixed(data, pos, consumed);
                pos += consumed[0];
            }
        }

        // The single byte between the names and the sequence is skipped.
        pos += 1;
        short pid = ByteCodec.decodeShort(data, pos); pos += 2;
        // A sequence that differs from the server's is only logged; drawing continues.
        if (pid != sequence) {
            System.out.println("error!");
        }
        short elementCount = ByteCodec.decodeShort(data, pos); pos += 2;
        short infoId = ByteCodec.decodeShort(data, pos); pos += 2;

        System.out.println("chattype=" + chatType + ", towho=" + target + ", postnum=" + infoId + ", elesz=" + elementCount);

        byte[][] elements = new byte[elementCount][];
        for (int i = 0; i < elementCount; i++) {
            short len = ByteCodec.decodeShort(data, pos); pos += 2;
            elements[i] = new byte[len];
            System.arraycopy(data, pos, elements[i], 0, len);
            pos += len;
        }

        ChatFrame chatFrame = null;
        TreeNode itemNode = null;

        if (chatType == 0 || chatType == 2) {
            if (chatType == 0) {
                itemNode = TT365.instance.findItemInRoot(target);
            } else {
                itemNode = TT365.instance.findNode(target, ggidStr);
            }
            chatFrame = TT365.connection.getChatFrame(itemNode, chatType, true);
        } else if (chatType == 1) {
            itemNode = TT365.instance.findItemInGroup(target);
            chatFrame = TT365.connection.getOrCreateGgFrame(itemNode);
        } else if (chatType == 3) {
            boolean isSelf = false;
            String selfName = "";
            if (sender.equals(TT365.currentName)) {
                isSelf = true;
                selfName = receiver;
            } else if (receiver.equals(TT365.currentName)) {
                isSelf = true;
                selfName = sender;
            }
            if (isSelf) {
                itemNode = TT365.instance.findItemInRoot(selfName);
                if (itemNode == null) {
                    itemNode = TT365.instance.findItemInTree(selfName);
                }
                chatFrame = TT365.connection.getChatFrame(itemNode, chatType, true);
            } else {
                chatFrame = TT365.connection.findPairFrame(sender, receiver);
            }
        }

        if (chatFrame == null)
            return;

        chatFrame.hasNewMessages = true;

        int sizeIndex = ChatLayout.getSizeIndex();
        int fontSize = ChatLayout.textSizes[sizeIndex];

        TextStyle headerStyle = new TextStyle(ChatLayout.textSize);
        headerStyle.foreColor = new ArgbColor(128, 64, 0);
        headerStyle.fontSize = fontSize;
        FontTable.clampFont(headerStyle);

        TextStyle bodyStyle = new TextStyle(ChatLayout.textSize);
        bodyStyle.foreColor = new ArgbColor(128, 0, 0);
        bodyStyle.fontSize = fontSize;
        FontTable.clampFont(bodyStyle);

        TextInputMessage timeMsg = new TextInputMessage(chatFrame.leftPanel, pid, 1, 0);
        TextInputMessage.appendText(timeMsg, TT365.formatTime(timestamp, false) + "  ", headerStyle);
        timeMsg.lastTime = timestamp;
        TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", bodyStyle);
        timeMsg.startTime = TT365.currentItem.id;
        timeMsg.text = TT365.currentName;
        chatFrame.leftPanel.insertElement(timeMsg, false);

        ArrayList pendingImages = null;
        ArrayList pendingNames = null;
        int childIndex = 0;
        int textEleNum = elementCount;

        // A trailing image element is drawn first and left out of the element loop. When its flags
        // are positive, its file is children[0] and later files start at index 1.
        if (elementCount > 0 && elements[elementCount - 1][0] == MessageBlock.TYPE_IMAGE) {
            ImageMessage img = (ImageMessage) MessageBlock.parse(elements[elementCount - 1]);
            textEleNum = elementCount - 1;

            File imgFile = null;
            if (img.flags > 0) {
                imgFile = (File) block.children.get(0);
                childIndex = 1;
                if (imgFile != null && imgFile.exists() && itemNode.history.quota == 1) {
                    pendingImages = new ArrayList();
                    pendingNames = new ArrayList();
                    pendingImages.add(imgFile);
                    pendingNames.add(img.description);
                }
            }

            chatFrame.leftPanel.insertHtml(imgFile, img, false);
        } else {
            pendingImages = null;
            pendingNames = null;
        }

        // When the image was drawn and other elements remain, they follow a spacer and a second
        // header.
        if (textEleNum != elementCount && textEleNum > 0) {
            PlainMessage spacer = new PlainMessage();
            chatFrame.leftPanel.insertElement(spacer, false);

            timeMsg = new TextInputMessage(chatFrame.leftPanel, pid, 1, 0);
            TextInputMessage.appendText(timeMsg, TT365.formatTime(timestamp, false) + "  ", headerStyle);
            timeMsg.lastTime = timestamp;
            TextInputMessage.appendText(timeMsg, TT365.currentName + ": ", bodyStyle);
            timeMsg.startTime = TT365.currentItem.id;
            timeMsg.text = TT365.currentName;
            chatFrame.leftPanel.insertElement(timeMsg, false);
        }

        for (int i = 0; i < textEleNum; i++) {
            MessageBlock elem = MessageBlock.parse(elements[i]);

            // Each element kind becomes one panel item. Image packets take one child file, files
            // take two (thumbnail, then local file), and other kinds take none.
            if (elem.kind == MessageBlock.TYPE_PROFILE) {
                ProfilePacket pcu = (ProfilePacket) elem;
                chatFrame.leftPanel.appendText(pcu.nickname, pcu.profile, false);
            } else if (elem.kind == MessageBlock.TYPE_LINK) {
                LinkPacket lcu = (LinkPacket) elem;
                LinkItem linkItem = new LinkItem(lcu, chatFrame.leftPanel, 0);
                linkItem.bounds = linkItem.measure();
                chatFrame.leftPanel.insertElement(linkItem, false);
            } else if (elem.kind == MessageBlock.TYPE_CONTACT) {
                ContactPacket vcu = (ContactPacket) elem;
                CallItem callItem = new CallItem(vcu, chatFrame.leftPanel, 0);
                callItem.bounds = callItem.measure();
                chatFrame.leftPanel.insertElement(callItem, false);
            } else if (elem.kind == MessageBlock.TYPE_COMMAND) {
                CommandPacket dcu = (CommandPacket) elem;
                // The emoticon sheet is loaded on first use and then shared by every emoticon
                // element.
                if (ChatManager.emoticonImage == null) {
                    ChatManager.loadEmoticonImage();
                }
                dcu.attachment = ChatManager.emoticonImage;
                dcu.priority = ChatLayout.lineHeight;
                dcu.channel = ChatLayout.lineHeight;
                chatFrame.leftPanel.insertEmoticon(dcu, false);
            } else if (elem.kind == MessageBlock.TYPE_FILE_ELEMENT) {
                FileElement gcu = (FileElement) elem;
                FrameCursor header = FrameCursor.load(new File(TT365.resourceDir, gcu.fileName));
                gcu.header = header;
                gcu.widthHint = header.frames.width;
                gcu.heightHint = header.frames.height;
                chatFrame.leftPanel.insertFileElement(gcu, false);
            } else if (elem.kind == MessageBlock.TYPE_IMAGE_PACKET) {
                ImagePacket icu = (ImagePacket) elem;
                File imgFile = (File) block.children.get(childIndex);
                childIndex++;
                if (imgFile != null && imgFile.exists()) {
                    ChatFrame.sendImageFile(chatFrame.leftPanel, imgFile, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(imgFile);
                        pendingNames.add(icu.imageId);
                    }
                }
            } else if (elem.kind == MessageBlock.TYPE_AUDIO) {
                FileAttachment fcu = (FileAttachment) elem;
                byte[] raw = elements[i];
                // Audio element layout: the 8-byte data length at offset 5, the file name at 13,
                // and the data right after the name. The name's extension, or "amr" when it has
                // none, sets the temp file's extension.
                long len = ByteCodec.decodeLong(raw, 5);
                int[] outLen = new int[1];
                String name = ByteCodec.decodeUtf8Prefixed(raw, 13, outLen);
                int valOff = 13 + outLen[0];

                String ext = "amr";
                int dot = name.lastIndexOf(".");
                if (dot != -1) {
                    ext = name.substring(dot + 1);
                }

                FileOutputStream fos = null;
                File tmpFile = FileUtil.createTempFile(ext);
                try {
                    fos = new FileOutputStream(tmpFile);
                    fos.write(raw, valOff, (int) len);
                } catch (Throwable ex) {
                } finally {
                    FileUtil.syncAndClose(fos);
                }

                // A temp file is shown, and kept for history, only if it exists.
                if (tmpFile != null && tmpFile.exists()) {
                    fcu.file = tmpFile;
                    chatFrame.leftPanel.insertVoice(fcu, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(tmpFile);
                        pendingNames.add(fcu.fileName);
                    }
                }
            } else if (elem.kind == MessageBlock.TYPE_FILE) {
                FilePacket hcu = (FilePacket) elem;
                File thumbFile = (File) block.children.get(childIndex);
                childIndex++;
                File localFile = (File) block.children.get(childIndex);
                childIndex++;
                if (thumbFile != null && thumbFile.exists()) {
                    hcu.thumbFile = thumbFile;
                    hcu.remoteName = thumbFile.getName();
                    hcu.localFile = localFile;
                    hcu.localName = localFile.getName();
                    hcu.fileInfo = new BitmapHolder();
                    BitmapHolder.loadFromFile(hcu.fileInfo, thumbFile, 1);
                    chatFrame.leftPanel.insertVideo(hcu, false);
                    if (itemNode.history.quota == 1) {
                        if (pendingImages == null) {
                            pendingImages = new ArrayList();
                            pendingNames = new ArrayList();
                        }
                        pendingImages.add(thumbFile);
                        pendingNames.add(thumbFile.getName());
                        pendingImages.add(localFile);
                        pendingNames.add(localFile.getName());
                    }
                }
            } else if (elem.kind == MessageBlock.TYPE_UNKNOWN) {
                // nothing is shown for this element type
            }
        }

        // A spacer closes the message, and lastSeq records the sequence on the frame.
        PlainMessage endSpacer = new PlainMessage();
        chatFrame.leftPanel.insertElement(endSpacer, false);

        chatFrame.lastSeq = sequence;
        chatFrame.leftPanel.scrollDirty = true;

        // Pair chats flush their pending entries after each message.
        if (chatType == 3) {
            chatFrame.flushPending();
        }

        // A hidden chat selects the node and, when its history version is positive, queues it and
        // refreshes; a visible chat other than a pair chat is repainted.
        if (!chatFrame.isReady()) {
            itemNode.selected = true;
            if (itemNode.history.version > 0) {
                ContactEntry entry = new ContactEntry(ContactEntry.TYPE_USER, chatType);
                entry.user = itemNode;
                TT365.enqueueOp(entry);
                TT365.mainView.isReady2();
            }
        } else if (chatType != 3) {
            chatFrame.leftPanel.invalidateView();
        }

        // The raw sent data is appended to history and flagged as a group record for chat type 1.
        if (itemNode.history.quota == 1) {
            boolean isGroup = false;
            if (chatType == 1) {
                isGroup = true;
            }
            ChatHistory.appendRecord(target, itemNode.id, timestamp,
                    1, 1, itemNode.history, block.data, isGroup);

            if (pendingImages != null) {
                try {
                    short page = itemNode.history.pageIndex;
                    // Files go to <dataDir2 or groupDataDir>/<pages>/chatHis/page<N>/imgs, where N
                    // is the history's current page.
                    long pages = TT365.getItemPages(target);
                    File qFile = null;
                    if (isGroup) {
                        qFile = new File(TT365.groupDataDir, String.valueOf(pages));
                    } else {
                        qFile = new File(TT365.dataDir2, String.valueOf(pages));
                    }
                    File hisDir = new File(qFile, "chatHis");
                    File pageDir = new File(hisDir, "page" + page);
                    File imgsDir = new File(pageDir, "imgs");
                    if (!imgsDir.exists()) {
                        imgsDir.mkdirs();
                    }
                    for (int i = 0; i < pendingImages.size(); i++) {
                        File f1 = (File) pendingImages.get(i);
                        String name1 = (String) pendingNames.get(i);
                        File f2 = new File(imgsDir, name1);
                        // A name resolving outside the imgs folder is skipped; an existing copy is
                        // replaced.
                        if (!isInsideDir(imgsDir, f2)) {
                            continue;
                        }
                        if (f2.exists()) {
                            f2.delete();
                        }
                        if (!f2.exists()) {
                            f2.createNewFile();
                        }
                        FileUtil.copyFile(f1, f2);
                    }
                } catch (Throwable ex) {
                    TT365.mainView.showDialog("\u4fdd\u5b58\u804a\u5929\u5386\u53f2\u8bb0\u5f55\u5931\u8d25\uff01\u539f\u56e0\uff1a" + ex.toString(), 0, null);
                }
            }
        }

        // The chat sound plays only when ChatManager.canSend is true.
        if (ChatManager.canSend) {
            TT365.recordChatHistory(TT365.currentName, TT365.currentItem.id, TT365.currentItem.history);
        }
    }
    
	/**
	 * Tells whether f lies under dir by comparing canonical paths, with a trailing separator added
	 * to dir so that a sibling sharing the prefix fails. For example, dir /data/a and file
	 * /data/ab/x compare "/data/ab/x" with "/data/a/", which is false. Any IOException counts as
	 * outside.
	 */
	private static boolean isInside(File dir, File f)
	{
		try
		{
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();

			if (base.endsWith(File.separator) == false)
			{
				base += File.separator;
			}

			return path.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

// Receiver thread. handlePacket handles one incoming chat packet:
// it decodes the peer, the message blocks and the time, builds the chat entries,
// sends an acknowledgement when needed, and stores the record in the chat history.
	public static void handlePacket(byte[] data)
	{
		// len receives each string's consumed bytes, and offset walks the packet in order.
		int[] len = new int[1];
		int offset = 0;

		// Decode sender nick name
		String peer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
		offset += len[0];

		// Decode source mode (sendMode)
		byte sendMode = data[offset++];

		String peer1 = "";
		String peer2 = "";
		String groupPeer = "";
		String roomPeer = "";

		// Mode 3 carries two pair members, mode 1 a group name and mode 2 a room owner; mode 0
		// carries nothing extra.
		if (sendMode == 3)
		{
			peer1 = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
			peer2 = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}
		else if (sendMode == 1)
		{
			groupPeer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}
		else if (sendMode == 2)
		{
			roomPeer = ByteCodec.decodeUtf8Prefixed(data, offset, len);
			offset += len[0];
		}

		// After the names come an 8-byte time, a 2-byte block count, two unused bytes, the blocks
		// (each with a 2-byte length), then an 8-byte start time and a 2-byte message id.
		long stamp = ByteCodec.decodeLong(data, offset);
		offset += 8;

		int count = ByteCodec.decodeShort(data, offset);
		offset += 2;
		offset += 2; // unused short

		byte[][] blocks = new byte[count][];

		for (int i = 0; i < count; i++)
		{
			int blockLen = ByteCodec.decodeShort(data, offset);
			offset += 2;

			blocks[i] = new byte[blockLen];
			System.arraycopy(data, offset, blocks[i], 0, blockLen);

			offset += blockLen;
		}

		long startTime = ByteCodec.decodeLong(data, offset);
		short msgId = ByteCodec.decodeShort(data, offset + 8);

		TreeNode user = null;
		ChatFrame cf = null;

		// The frame is chosen by the same rules as in appendOwnMessage; a pair chat that does not
		// involve the current user goes to the pair's own frame.
		if (sendMode == 0 || sendMode == 2)
		{
			if (sendMode == 0)
			{
				user = TT365.instance.findItemInRoot(peer);
			}
			else
			{
				user = TT365.instance.findNode(peer, roomPeer);
			}

			cf = ChatManager.getChatFrame(user, sendMode, true);
		}
		else if (sendMode == 1)
		{
			user = TT365.instance.findItemInGroup(groupPeer);
			cf = ChatManager.getOrCreateGgFrame(user);
		}
		else if (sendMode == 3)
		{
			boolean discard = true;
			String target = "";

			if (peer1.equals(TT365.currentName))
			{
				discard = false;
				target = peer2;
			}
			else if (peer2.equals(TT365.currentName))
			{
				discard = false;
				target = peer1;
			}

			if (discard == false)
			{
				user = TT365.instance.findItemInRoot(target);

				if (user == null)
				{
					user = TT365.instance.findItemInTree(target);
				}

				cf = ChatManager.getChatFrame(user, sendMode, true);
			}
			else
			{
				cf = ChatManager.findPairFrame(peer1, peer2);
			}
		}

		if (cf != null)
		{
			// Whether the list was at the bottom is sampled before inserting; scrollDirty is set
			// at the end only in that case.
			boolean isEmptyRecord = cf.leftPanel.isAtBottom();

			cf.hasNewMessages = true;

			int index = ChatLayout.getSizeIndex();
			int size = ChatLayout.textSizes[index];

			TextStyle ts1 = new TextStyle(ChatLayout.textSize);

			ts1.foreColor = new ArgbColor(128, 64, 0);
			ts1.fontSize = size;

			FontTable.clampFont(ts1);

			TextStyle ts2 = new TextStyle(ChatLayout.textSize);

			ts2.foreColor = new ArgbColor(128, 0, 0);
			ts2.fontSize = size;

			FontTable.clampFont(ts2);

			String info = peer;

			// The header records the message id with direction code 2; its mode byte is later sent
			// back in the receipt.
			TextInputMessage item = new TextInputMessage(cf.leftPanel, msgId, 2, 0);

			TextInputMessage.appendText(item, (TT365.formatTime(stamp, false) + "  "), ts1);
			item.lastTime = stamp;

			TextInputMessage.appendText(item, (peer + ": "), ts2);
			item.startTime = startTime;
			item.text = peer;

			cf.leftPanel.insertElement(item, false);

			ArrayList<File> files = null;
			ArrayList<String> names = null;

			StringBuffer sbTip = new StringBuffer();
			// sbTip collects one short marker per element for the background notification.
			sbTip.setLength(0);

			// A trailing image info block is shown first and left out of the loop below
			if (count > 0 && blocks[count - 1][0] == MessageBlock.TYPE_IMAGE)
			{
				ImageMessage hdr = (ImageMessage)MessageBlock.parse(blocks[count - 1]);

				count--;

				File f1 = null;

				if (hdr.flags > 0)
				{
					// The image file is looked up in the chat's folder. A name resolving outside
					// that folder gives a null file, which insertHtml still receives, and only an
					// existing file is kept for history.
					File dir1 = TT365.getFolder(sendMode, peer1, peer2, user, false);

					f1 = new File(dir1, hdr.description);

					if (isInside(dir1, f1) == false)
					{
						f1 = null;
					}
					else if (f1.exists())
					{
						if (cf.session.history.quota == 1)
						{
							files = new ArrayList<File>();
							names = new ArrayList<String>();

							files.add(f1);
							names.add(hdr.description);
						}
					}
				}

				sbTip.append("[链接]");

				cf.leftPanel.insertHtml(f1, hdr, false);
			}

			// When the image was drawn and other elements remain, they follow a spacer and a
			// second header with the same id and time.
			if (count != blocks.length && count > 0)
			{
				PlainMessage s = new PlainMessage();
				cf.leftPanel.insertElement(s, false);

				TextInputMessage item2 = new TextInputMessage(cf.leftPanel, msgId, 2, 0);

				TextInputMessage.appendText(item2, (TT365.formatTime(stamp, false) + "  "), ts1);
				item2.lastTime = stamp;

				TextInputMessage.appendText(item2, (peer + ": "), ts2);
				item2.startTime = startTime;
				item2.text = peer;

				cf.leftPanel.insertElement(item2, false);
			}

			for (int i = 0; i < count; i++)
			{
				MessageBlock mb = MessageBlock.parse(blocks[i]);

				if (mb.kind == MessageBlock.TYPE_PROFILE)
				{
					ProfilePacket pp = (ProfilePacket)mb;

					cf.leftPanel.appendText(pp.nickname, pp.profile, false);

					sbTip.append(pp.nickname);
				}
				else if (mb.kind == MessageBlock.TYPE_LINK)
				{
					LinkPacket lp = (LinkPacket)mb;
					LinkItem li = new LinkItem(lp, cf.leftPanel, 0);

					li.bounds = li.measure();
					cf.leftPanel.insertElement(li, false);

					sbTip.append("[链接]");
				}
				else if (mb.kind == MessageBlock.TYPE_CONTACT)
				{
					ContactPacket cp = (ContactPacket)mb;
					CallItem ci = new CallItem(cp, cf.leftPanel, 0);

					ci.bounds = ci.measure();
					cf.leftPanel.insertElement(ci, false);

					sbTip.append("[电话]");
				}
				else if (mb.kind == MessageBlock.TYPE_COMMAND)
				{
					CommandPacket cp = (CommandPacket)mb;

					if (ChatManager.emoticonImage == null)
					{
						ChatManager.loadEmoticonImage();
					}

					cp.attachment = ChatManager.emoticonImage;
					cp.priority = ChatLayout.lineHeight;
					cp.channel = ChatLayout.lineHeight;

					cf.leftPanel.insertEmoticon(cp, false);

					sbTip.append("[表情]");
				}
				else if (mb.kind == MessageBlock.TYPE_FILE_ELEMENT)
				{
					FileElement elm = (FileElement)mb;

					// Custom emoticon files live under dirTemp/<pages of the sender>. Names
					// outside that folder are not drawn, but the marker is still added.
					long itemPage = TT365.getItemPages(peer);
					File dir = new File(TT365.dirTemp, "" + itemPage);
					File fn = new File(dir, elm.fileName);

					if (isInside(dir, fn))
					{
						FrameCursor fc = FrameCursor.load(fn);

						elm.header = fc;
						elm.widthHint = fc.frames.width;
						elm.heightHint = fc.frames.height;

						cf.leftPanel.insertFileElement(elm, false);
					}

					sbTip.append("[自创表情]");
				}
				else if (mb.kind == MessageBlock.TYPE_IMAGE_PACKET)
				{
					ImagePacket ip = (ImagePacket)mb;

					File dir = TT365.getFolder(sendMode, peer1, peer2, user, false);
					File fn = new File(dir, ip.imageId);

					if (isInside(dir, fn) && fn.exists())
					{
						ChatFrame.sendImageFile(cf.leftPanel, fn, false);

						if (cf.session.history.quota == 1)
						{
							if (files == null)
							{
								files = new ArrayList<File>();
								names = new ArrayList<String>();
							}

							files.add(fn);
							names.add(ip.imageId);
						}
					}

					sbTip.append("[图片]");
				}
				else if (mb.kind == MessageBlock.TYPE_AUDIO)
				{
					byte[] buf = blocks[i];

					// The audio layout matches appendOwnMessage: length at 5, name at 13, data
					// after the name. offset is reused here and is reset before the receipt is
					// built.
					offset = 5;

					long audioLength = ByteCodec.decodeLong(buf, offset);
					offset += 8;

					String fileName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);
					offset += len[0];

					int suffix = fileName.lastIndexOf(".");

					String sFile = "amr";

					if (suffix != -1)
					{
						sFile = fileName.substring(suffix + 1);
					}

					// A write failure is ignored; the audio is shown only if the temp file exists.
					File soundFile = FileUtil.createTempFile(sFile);

					FileOutputStream fos = null;

					try
					{
						fos = new FileOutputStream(soundFile);
						fos.write(buf, offset, (int)audioLength);
					}
					catch (Throwable e)
					{
					}

					FileUtil.syncAndClose(fos);

					if (soundFile.exists())
					{
						ChatFrame.sendAudioFile(cf.leftPanel, soundFile, false);
					}

					sbTip.append("[声频]");
				}
				else if (mb.kind == MessageBlock.TYPE_FILE)
				{
					byte[] buf = blocks[i];

					offset = 1;

					// Video layout: an int view type at offset 1, the local name at 13, then 2 + 2
					// + 4 skipped bytes, then the thumbnail file name.
					int viewType = ByteCodec.decodeInt(buf, offset);

					// the local name starts at a fixed position
					offset = 13;

					String vLocalName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);
					offset += len[0] + 2 + 2 + 4;

					String fileName = ByteCodec.decodeUtf8Prefixed(buf, offset, len);

					FilePacket fp = new FilePacket();

					fp.fileInfo = new BitmapHolder();

					File dir = TT365.getFolder(sendMode, peer1, peer2, user, false);
					File ff = new File(dir, fileName);

					if (isInside(dir, ff) && ff.exists())
					{
						// The thumbnail is loaded only when it exists inside the chat folder;
						// otherwise the item is shown with an empty bitmap.
						BitmapHolder.loadFromFile(fp.fileInfo, ff, 1);

						if (cf.session.history.quota == 1)
						{
							if (files == null)
							{
								files = new ArrayList<File>();
								names = new ArrayList<String>();
							}

							files.add(ff);
							names.add(fileName);
						}
					}

					fp.caption = peer;
					fp.offset = startTime;

					fp.finished = true;
					fp.localName = vLocalName;
					fp.localFile = null;
					fp.remoteName = fileName;
					fp.thumbFile = ff;
					fp.fileType = viewType;

					cf.leftPanel.insertVideo(fp, false);

					sbTip.append("[视频]");
				}
				else if (mb.kind == MessageBlock.TYPE_UNKNOWN)
				{
				}
			}

			PlainMessage s = new PlainMessage();
			cf.leftPanel.insertElement(s, false);

			// The panel scrolls only if it was at the bottom before inserting.
			if (isEmptyRecord == true)
			{
				cf.leftPanel.scrollDirty = true;
			}

			if (sendMode == 3)
			{
				cf.flushPending();
			}

			// A hidden chat selects the contact, queues it when its history version is positive,
			// and refreshes the main view.
			if (cf.isReady() == false)
			{
				if (user != null)
				{
					user.selected = true;
				}

				if (user != null && user.history.version > 0)
				{
					ContactEntry pm = new ContactEntry(ContactEntry.TYPE_USER, sendMode);

					pm.user = user;
					TT365.enqueueOp(pm);
				}

				TT365.mainView.isReady2();
			}
			else if (sendMode != 3)
			{
				// A visible chat other than a pair chat marks the header mode 3, so the receipt
				// below carries 3 instead of 2.
				item.mode = 3;

				if (cf.isReady())
				{
					cf.leftPanel.invalidateView();
				}
			}

			// Modes 0, 2 and 4 get a type 121 receipt: the 2-byte message id, the header mode, the
			// send mode, the sender's name and, for mode 2, the room owner. dataLen is the name
			// plus 4 bytes, for example 12 for a name encoded in 8 bytes.
			if (sendMode == 0 || sendMode == 2 || sendMode == 4)
			{
				try
				{
					DataBlock db = new DataBlock();

					db.type = 121;

					byte[] idBytes = ByteCodec.encodeShort(msgId);
					byte[] peerBytes = ByteCodec.encodeUtf8Prefixed(peer);
					byte[] roomBytes = ByteCodec.encodeUtf8Prefixed(roomPeer);

					int dataLen = peerBytes.length + 4;

					if (sendMode == 2)
					{
						dataLen += roomBytes.length;
					}

					db.data = new byte[dataLen];

					System.arraycopy(idBytes, 0, db.data, (offset = 0), idBytes.length);
					offset += idBytes.length;

					db.data[offset++] = item.mode;
					db.data[offset++] = sendMode;

					System.arraycopy(peerBytes, 0, db.data, offset, peerBytes.length);
					offset += peerBytes.length;

					if (sendMode == 2)
					{
						System.arraycopy(roomBytes, 0, db.data, offset, roomBytes.length);
						offset += roomBytes.length;
					}

					ChatManager.sendMessage(db);
				}
				catch (Throwable e)
				{
				}
			}

			// Background notifications show the sender and the collected markers.
			if (TT365.bkgRunning)
			{
				TT365.showNotification(info, info, sbTip.toString());
			}

			if (ChatManager.canSend == true)
			{
				// The sound needs a node. When none is known, a bare node with a fresh history is
				// built from the sender's name.
				if (user == null)
				{
					user = TT365.instance.findItemInRoot(peer);

					if (user == null)
					{
						user = TT365.instance.findItemInTree(peer);
					}

					if (user == null)
					{
						user = new TreeNode();
						user.key = peer;
						user.history = new ChatHistory();
					}
				}

				TT365.playSayFile(peer, user.id, user.history);
			}

			try
			{
				// When history is kept (quota 1), the raw packet is appended, under ggPid for
				// group chats, and the collected files are copied into the current page's imgs
				// folder.
				if (cf.session.history.quota == 1)
				{
					String userId = cf.session.key;

					boolean isGroup = false;

					if (sendMode == 1)
					{
						userId = cf.session.ggPid;
						isGroup = true;
					}

					ChatHistory.appendRecord(userId, cf.session.id, stamp, 1, 0, cf.session.history, data, isGroup);

					if (files != null)
					{
						try
						{
							short pageInt = cf.session.history.pageIndex;
							File pageDir = null;

							if (isGroup)
							{
								pageDir = new File(TT365.groupDataDir, (cf.session.id + ""));
							}
							else
							{
								pageDir = new File(TT365.dataDir2, (cf.session.id + ""));
							}

							File baseDir = new File(pageDir, "chatHis");
							pageDir = new File(baseDir, ("page" + pageInt));
							baseDir = new File(pageDir, "imgs");

							if (baseDir.exists() == false)
							{
								baseDir.mkdirs();
							}

							for (int i = 0; i < files.size(); i++)
							{
								File ff = files.get(i);

								String fName = names.get(i);

								File fChat = new File(baseDir, fName);

								// Names resolving outside the folder are skipped; an existing copy
								// is deleted and recreated before copying.
								if (isInside(baseDir, fChat) == false)
								{
									continue;
								}

								if (fChat.exists())
								{
									fChat.delete();
								}

								if (fChat.exists() == false)
								{
									fChat.createNewFile();
								}

								FileUtil.copyFile(ff, fChat);
							}
						}
						catch (Throwable e)
						{
							String err = "保存聊天历史记录失败！原因：" + e.toString();
							TT365.mainView.showDialog(err, 0, null);
						}
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Same containment test as isInside, except that a null base stands for the current working
	 * directory, which is where new File("") resolves.
	 */
	private static boolean isWithin( File base, File file )
	{
		try {
			String root = ( base == null ? new File( "" ) : base ).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith( root.endsWith( File.separator ) ? root : root + File.separator );
		} catch( IOException e ) {
			return false;
		}
	}
	
	/**
	 * Reads a big-endian 32-bit length from buffer bytes 1 to 4, whatever the argument; fewer than
	 * 5 buffered bytes give -1. Byte 1 supplies the top bits and the sign, so a value with its top
	 * bit set reads as negative and fails the length check.
	 */
	private int readLength( int ignored )
	{
		if( bufferLength < 5 ) {
			return -1;
		}
		return (buffer[1]) << 24
				| ((buffer[ 2 ] & 0xff) << 16)
				| ((buffer[ 3 ] & 0xff) << 8)
				| (buffer[ 4 ] & 0xff);
	}
	
	/**
	 * Handles a chat record whose media may need fetching. Layout: sender, a mode byte, names for
	 * that mode, 8 skipped bytes, a block count, 2 skipped bytes, length-prefixed blocks, and an
	 * 8-byte end time. Missing emoticon files are requested with type 48 and images or files with
	 * type 59, and the record is queued on the frame. With nothing to fetch, it is shown via
	 * handlePacket or queued behind records already pending.
	 */
	private void handleRecord( byte[] data, short msgId )
		throws ImageException
	{
		int offset = 0;
		String _userName,_group,_1,_2;
		int[] size = new int[ 1 ];
		
		_userName=ByteCodec.decodeUtf8Prefixed( data , offset, size );
		offset+=size[0];
		
		_group="";_1="";_2="";
		
		byte kfmode=data[offset];offset+=1;
		if( kfmode == 1 ){
			_group=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}else if( kfmode == 2 ){
			_1=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}else if( kfmode == 3 ){
			_1=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
			_2=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}
		
		// skip 8 bytes not used here
		offset+=8;
		
		short vers=ByteCodec.decodeShort( data , offset );offset+=2;
		
		// skip 2 bytes not used here
		offset+=2;
		
		byte[][] bb = new byte[vers][];
		for( int ww=0; ww < vers; ++ww ){
			short baodd=ByteCodec.decodeShort( data , offset );offset+=2;
			bb[ ww ]=new byte[ baodd ];
			System.arraycopy( data ,offset , bb[ ww ], 0, baodd );
			offset+=baodd;
		}
		
		long endTime=ByteCodec.decodeLong( data , offset );
		
		ChatFrame _chatFrame = null;
		TreeNode _userNode=null;
		if( kfmode == 0 || kfmode == 2 ) {
			if( kfmode == 0 ) {
				_userNode = TT365.findItemInRoot( _userName );
			} else {
				_userNode = TT365.findNode( _userName, _1 );
			}
			_chatFrame = ChatManager.getChatFrame( _userNode, kfmode, true );
		} else if( kfmode == 1 ) {
			_userNode = TT365.findItemInGroup( _group );
			_chatFrame = ChatManager.getOrCreateGgFrame( _userNode );
		} else if( kfmode == 3 ) {
			boolean _getTrue = false;
			String _getName="";
			if( _1.equals( TT365.currentName ) ) {
				_getTrue=true;
				_getName=_2;
			} else if( _2.equals( TT365.currentName ) ) {
				_getTrue=true;
				_getName=_1;
			}
			
			if( _getTrue ) {
				_userNode = TT365.findItemInRoot( _getName);
				if( _userNode == null ) {
					_userNode = TT365.findItemInTree( _getName );
				}
				_chatFrame = ChatManager.getChatFrame( _userNode , kfmode , true );
			} else {
				_chatFrame = ChatManager.findPairFrame( _1, _2 );
			}
		}
		
		int imgSize;
		if( _chatFrame != null ) {
			// The chat panel state is reset to 0 for every record that finds a frame.
			_chatFrame.chatPanel.state=0;
			Packet _02 = null;
			boolean send02=false;
			for( int vv = 0; vv < vers; ++vv ) {
				if( bb[vv][0] == MessageBlock.TYPE_PROFILE ) {
				} else if( bb[vv][0] == MessageBlock.TYPE_LINK ) {
				} else if( bb[vv][0] == MessageBlock.TYPE_FILE_ELEMENT ) {
					
					// Emoticon block: a skipped string at offset 3, the file name, an 8-byte
					// sequence and a 4-byte length that together identify the stored version.
					ByteCodec.decodeUtf8Prefixed( bb[vv] , 3, size );
					int fnp = 3 + size[0];
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[vv] , fnp, size );
					fnp += size[0];
					
					long fseq = ByteCodec.decodeLong( bb[vv] , fnp );
					fnp += 8;
					
					int flen= ByteCodec.decodeInt( bb[vv] , fnp );
					
					
					long pgd = TT365.getItemPages( _userName );
					File zt = new File( TT365.dirTemp , String.valueOf( pgd ) );
					// Names resolving outside the sender's temp folder skip the block entirely.
					if( ! isWithin( zt, new File( zt , fileName ) ) ) {
						continue;
					}
					// omode true means the file must be fetched. That happens when the folder, the
					// file, the sidecar folder or the etag is missing, when the etag is shorter
					// than 12 bytes, or when its sequence and length differ from the block's.
					boolean omode = false;
					if ( ! zt.exists() || ! zt.isDirectory() ) {
						omode = true;
					} else {
						File xml = new File( zt , fileName );
						if ( !xml.exists() ) {
							omode = true;
						} else {
							File metaFile = new File( zt , fileName+ "_" );
							if( metaFile.exists() && metaFile.isDirectory() ) {
								File _etag = new File( metaFile, "etag");
								if( _etag.exists() && _etag.isFile() && _etag.length() >= 12 ){
										// a matching etag (sequence + length) means the file is up to date
										omode = true;
										// The etag is 12 bytes, an 8-byte sequence followed by a
										// 4-byte length, as handleFileChunk writes it; read errors
										// leave omode true.
										FileInputStream input = null;
										try{
											input =new FileInputStream( _etag );
											byte[] _readb = new byte[ 12 ];
											input.read( _readb );
											long _sqe = ByteCodec.decodeLong( _readb, 0 );
											int _flen = ByteCodec.decodeInt( _readb , 8 );
											if( _sqe == fseq && _flen == flen ){
												omode = false;
											}
										}catch(Throwable ignored){
										}
										FileUtil.syncAndClose( input );
										
								} else {
									omode = true;
								}
							} else {
									omode = true;
							}
						}
					}
						
					if( omode ) {
						if( _02 == null ) {
							_02 = new Packet();
							_02.name = _userName;
							_02.data = data;
							_02.code = msgId;
						}
						// Each name enters items once; send02 is set whether or not it was already
						// listed.
						boolean has = false;
						for( int c = 0; c < _02.items.size(); ++c ) {
							if( _02.items.get( c ).equals( fileName ) ) {
								has = true;
								break;
							}
						}
						if( ! has ) {
							_02.items.add( fileName );
							send02=true;
						} else {
							send02=true;
						}
					}
					
				} else if( bb[vv][0] == MessageBlock.TYPE_IMAGE_PACKET ) {
					// Image packet block: size int at offset 5, name at offset 9; only a positive
					// size is fetched.
					imgSize = ByteCodec.decodeInt( bb[ vv ], 5 );
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[ vv ], 9, size );
					if( imgSize > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.name = _userName;
							_02.data = data;
							_02.code = msgId;
						}
						_02.children.add( fileName );
					}
				} else if( bb[vv][0] == MessageBlock.TYPE_IMAGE ) {
					// Image block: the byte at offset 2 and the size int at offset 7 must both be
					// positive; the name starts at offset 11.
					byte voiceSec = bb[vv][2];
					imgSize = ByteCodec.decodeInt( bb[vv] , 7) ;
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[vv] , 11, size );
					if( voiceSec > 0 && imgSize > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.name=_userName;
							_02.data=data;
							_02.code=msgId;
						}
						_02.children.add( fileName );
					}
				} else if( bb[vv][0] == MessageBlock.TYPE_FILE ) {
					// File block: a skipped string at offset 13, 4 more bytes, then a size int and
					// the name to fetch when the size is positive.
					ByteCodec.decodeUtf8Prefixed( bb[vv] , 13, size );
					int fnp = 13 + size[0] + 2 + 2;
					int mfs=ByteCodec.decodeInt( bb[vv] , fnp );
					String tdp=ByteCodec.decodeUtf8Prefixed( bb[vv] , fnp + 4, size );

					if( mfs > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.name=_userName;
							_02.data=data;
							_02.code=msgId;
						}
						_02.children.add( tdp );
					}
				}
			}
			
			if( send02 ) {
				// The record is queued on the frame before the requests go out.
				_chatFrame.applyPacket( _02 );
				for( int zp=0; zp < _02.items.size(); zp++ ) {
					String  _uid= (String) _02.items.get( zp );
					// Type 48 request: sender, mode byte, the group or room owner for modes 1 and
					// 2, the file name, and the current user. len adds exactly these parts.
					DataBlock req = new DataBlock();
					req.type = 48;
					byte[] bfuser=ByteCodec.encodeUtf8Prefixed( _userName );
					byte[] bfuid=ByteCodec.encodeUtf8Prefixed( _uid );
					byte[] _1b=ByteCodec.encodeUtf8Prefixed( TT365.currentName );
					int len=bfuser.length+ 1 + bfuid.length + _1b.length;
					byte[] _2b=null;
					if( kfmode == 1 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _group );
						len+= _2b.length;
					}else if( kfmode == 2 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _1 );
						len+= _2b.length;
					}
					
					req.data = new byte[ len ];
					System.arraycopy( bfuser, 0, req.data , 0, bfuser.length );
					int _3a = bfuser.length + 0;
					req.data[ _3a ] = kfmode;
					++ _3a;
					
					if( kfmode == 1 ) {
						System.arraycopy( _2b , 0, req.data , _3a, _2b.length );
						_3a += _2b.length;	
					}else if( kfmode == 2 ) {
						System.arraycopy( _2b , 0, req.data , _3a, _2b.length );
						_3a += _2b.length;	
					}
					//fileName
					System.arraycopy( bfuid , 0, req.data , _3a, bfuid.length );
					_3a += bfuid.length;
					System.arraycopy( _1b , 0, req.data , _3a, _1b.length );
					
					ChatManager.sendMessage( req );
				}

				for( int zp=0; zp < _02.children.size(); zp++ ) {
					String  _uid= (String) _02.children.get( zp );
					// Type 59 uses the same layout plus the record's 8-byte end time at the end,
					// hence the extra 8 in len.
					DataBlock req = new DataBlock();
					req.type = 59;
					byte[] bfuser=ByteCodec.encodeUtf8Prefixed( _userName );
					byte[] bfuid=ByteCodec.encodeUtf8Prefixed( _uid );
					byte[] _1b=ByteCodec.encodeUtf8Prefixed( TT365.currentName );
					int len=bfuser.length
							+ 1 + bfuid.length
							+ _1b.length + 8;
					byte[] _2b=null;
					if( kfmode == 1 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _group );
						len+= _2b.length;
					}else if( kfmode == 2 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _1 );
						len+= _2b.length;
					}
					
					req.data = new byte[ len ];
					System.arraycopy( bfuser, 0, req.data , 0, bfuser.length );
					int _3a = bfuser.length + 0;
					req.data[ _3a ] = kfmode;
					++ _3a;
					
					if( kfmode == 1 ) {
						System.arraycopy( _2b , 0, req.data , _3a, _2b.length );
						_3a += _2b.length;
					} else if( kfmode == 2 ) {
						System.arraycopy( _2b , 0, req.data , _3a, _2b.length );
						_3a += _2b.length;
					}
					//fileName
					System.arraycopy( bfuid , 0, req.data , _3a, bfuid.length );
					_3a += bfuid.length;
					
					System.arraycopy( _1b , 0, req.data , _3a, _1b.length );
					_3a += _1b.length;
					
					byte[] _fg = ByteCodec.encodeLong( endTime );
					System.arraycopy( _fg , 0, req.data , _3a, _fg.length );
					
					ChatManager.sendMessage( req );
				}
				
			} else {
				// With nothing to fetch, the record is shown at once unless earlier records are
				// pending; in that case it waits in the queue so that order is kept.
				if( _chatFrame.getPendingCount() <= 0 ) {
					handlePacket( data );
				} else {
					Packet msgParser=new Packet();
					msgParser.name = _userName;
					msgParser.data = data;
					msgParser.code = msgId;
					_chatFrame.applyPacket( msgParser );
				}
			}
			if( kfmode == 3  ){
				_chatFrame.flushPending();
			}

			// A hidden chat selects the contact and, when its history version is positive, queues
			// it.
			if( ! _chatFrame.isReady() && _userNode != null ) {
				_userNode.selected = true;
				if( _userNode.history.version > 0 ) {
					ContactEntry chatEntry = new ContactEntry( ContactEntry.TYPE_USER , kfmode );
					chatEntry.user = _userNode;
					TT365.enqueueOp( chatEntry );
				}
			}
			
			TT365.mainView.isReady2();
		}
		
		
	}
	
	
	/**
	 * Shows a received burn image and acknowledges it. Layout: sender, a mode byte, names for that
	 * mode, the open and read seconds, an 8-byte time, a block count, 2 skipped bytes,
	 * length-prefixed blocks, an 8-byte start time and a 2-byte message id. Only image-packet
	 * blocks whose file exists inside the chat folder become widgets.
	 */
	public static void handleImageRecord( final byte[] data )
	{
		int offset = 0;
		String _userName, _1, _2, _3, _group;
		int[] size = new int[1];
		_userName = ByteCodec.decodeUtf8Prefixed( data, offset, size );
		offset += size[0];
		_1 = "";
		_2 = "";
		_3 = "";
		_group = "";
		
		byte kfmode = data[ offset ];
		++ offset;
		
		if( kfmode == 3 ) {
			_1 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
			_2 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		} else if( kfmode == 1 ) {
			_group = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		} else if( kfmode == 2 ) {
			_3 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		}
		
		// the sender's two burn delays: seconds to open, seconds to read
		int _openSeconds = ByteCodec.decodeInt( data, offset ), _readSeconds = ByteCodec.decodeInt( data, offset + 4 );
		offset += 4;
		offset += 4;
		long _flashData = ByteCodec.decodeLong( data, offset );
		offset += 8;
		short rlen = ByteCodec.decodeShort( data, offset );
		offset += 2;
		
		// vf starts 2 bytes past the count, stepping over an unused short before the blocks.
		int vf = offset + 2;
		
		byte[][] abumMmc = new byte[ rlen ][];
		for( int c = 0; c < rlen; ++c ) {
			int _len = ByteCodec.decodeShort( data, vf + 0 );
			vf += 2;
			
			abumMmc[ c ] = new byte[ _len ];
			System.arraycopy( data, vf, abumMmc[ c ], 0, _len );
			vf += _len;
		}
		long _extraData = ByteCodec.decodeLong( data, vf );
		vf+=8;
		short _msgId = ByteCodec.decodeShort( data, vf );
		
		//查找对应的ChatFrame
		ChatFrame _chatFrame = null;
		TreeNode _userNode = null;
		BurnImageWidget burnWidget = null;
		if( kfmode == 0 || kfmode == 2 ) {
			if( kfmode == 0 ) {
				_userNode = TT365.findItemInRoot( _userName );
			} else {
				_userNode = TT365.findNode( _userName, _3 );
			}
			_chatFrame = ChatManager.getChatFrame( _userNode , kfmode, true );
		} else if( kfmode == 1 ) {
			_userNode = TT365.findItemInGroup( _group );
			_chatFrame = ChatManager.getOrCreateGgFrame( _userNode );
		} else if( kfmode == 3 ) {
			boolean _getTrue = false;
			String _getName = "";
			if ( _1.equals( TT365.currentName ) ) {
				_getTrue = true;
				_getName = _2;
			} else if( _2.equals( TT365.currentName ) ) {
				_getTrue = true;
				_getName = _1;
			}
			
			if( _getTrue ) {
				_userNode = TT365.findItemInRoot( _getName );
				if( _userNode == null ) {
					_userNode = TT365.findItemInTree( _getName );
				}
				_chatFrame = ChatManager.getChatFrame( _userNode , kfmode , true );
			} else {
				_chatFrame = ChatManager.findPairFrame( _1, _2 );
			}
		}
		
		if( _chatFrame != null ) {
			boolean atBottom = _chatFrame.leftPanel.isAtBottom();
			
			_chatFrame.hasNewMessages = true;
			
			final int index = ChatLayout.getSizeIndex();
			final int _size = ChatLayout.textSizes[ index ];
			TextStyle _1a = new TextStyle( ChatLayout.textSize );
			_1a.foreColor = new com.tt365.util.ArgbColor( 128, 64, 0 );
			_1a.fontSize = _size;
			FontTable.clampFont( _1a );
			
			// The header uses direction code 2, as in handlePacket.
			TextInputMessage _timeMsg = new TextInputMessage( _chatFrame.leftPanel, _msgId, 2, 1 );
			TextInputMessage.appendText( _timeMsg, TT365.formatTime( _flashData, false ) + "  " ,  _1a );
			_timeMsg.lastTime = _flashData;
			
			
			_1a = new TextStyle( ChatLayout.textSize );
			_1a.foreColor = new com.tt365.util.ArgbColor( 128, 0, 0 );
			_1a.fontSize = _size;
			FontTable.clampFont( _1a );
			TextInputMessage.appendText( _timeMsg, _userName + ": ", _1a );
			_timeMsg.startTime = _extraData;
			_timeMsg.text = _userName;
			_chatFrame.leftPanel.insertElement( _timeMsg, false );
			
			ArrayList<File> _bpfiles = null;
			ArrayList<String> _idfiles = null;
				
			for( int vv = 0; vv < rlen; ++vv ) {
				MessageBlock _badd = MessageBlock.parse( abumMmc[ vv ] );
				if( _badd.kind == MessageBlock.TYPE_IMAGE_PACKET ) {
					ImagePacket _uu = (ImagePacket) _badd;
					File _temp = TT365.getFolder( kfmode , _1 , _2 , _userNode , true );
					File _file = new File( _temp, _uu.imageId );
					if( isWithin( _temp, _file ) && _file.exists() ) {
						// inJustDecodeBounds makes BitmapFactory read only the dimensions into
						// outWidth and outHeight, without allocating pixels.
						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
				        BitmapFactory.decodeFile( _file.getAbsolutePath(), options );
				        final int imageHeight = options.outHeight;
						int imageWidth = options.outWidth;
						// The widget carries both countdowns, the file and its size. When several
						// images arrive, burnWidget ends up holding the last one.
						burnWidget = new BurnImageWidget( _chatFrame.leftPanel, _flashData, _msgId, 0 );
						burnWidget.openSecondsLeft = _openSeconds;
						burnWidget.readSecondsLeft = _readSeconds;
						
						burnWidget.file = _file;
						burnWidget.imageWidth = imageWidth;
						burnWidget.imageHeight = imageHeight;
						burnWidget.bounds = burnWidget.computeBounds( ChatFrame.voiceState );
						
						_chatFrame.leftPanel.insertElement( burnWidget, false );
					
						if( _chatFrame.session.history.quota == 1 ) {
							if( _bpfiles == null ) {
								_bpfiles = new ArrayList<File>();
								_idfiles = new ArrayList<String>();
							}
							_bpfiles.add( _file );
							TT365.getItemPages( _userName );
							_idfiles.add( _uu.imageId );
						}
					}
				}
			}
			
			PlainMessage _bmes = new PlainMessage();
			_chatFrame.leftPanel.insertElement( _bmes, false );
			
			
			if( atBottom ) {
				_chatFrame.leftPanel.scrollDirty = true;
			}
			
			if( kfmode == 3  ){
				_chatFrame.flushPending();
			}
			
			//发送
			try {
				// A type 121 receipt in handlePacket's layout: message id, header mode, mode,
				// sender and, for mode 2, the room owner. Here it is sent whatever the mode, and
				// errors are ignored.
				DataBlock req = new DataBlock();
				req.type = 121;
				byte[] _cp=ByteCodec.encodeShort( _msgId );
				
				byte[] _0= ByteCodec.encodeUtf8Prefixed( _userName );
				byte[] _3b=ByteCodec.encodeUtf8Prefixed( _3 );
				int len= _0.length + 4;
				if( kfmode == 2 ) {
					len+= _3b.length;
				}
				req.data = new byte[ len ];
				System.arraycopy( _cp, 0, req.data, 0, _cp.length );
				int _3a = _cp.length + 0;
				
				req.data[ _3a ] = _timeMsg.mode;
				++ _3a;
				
				req.data[ _3a ] = kfmode;
				++ _3a;
				
				System.arraycopy( _0, 0, req.data, _3a, _0.length );
				_3a += _0.length;
				
				if ( kfmode == 2 ) {
					System.arraycopy( _3b, 0, req.data, _3a, _3b.length );
				}
				
				ChatManager.sendMessage( req );
			} catch ( Throwable ioe ) {
			}
			
			// A hidden chat selects the contact and queues it when its history version is
			// positive; a visible one is repainted.
			if( ! _chatFrame.isReady() ) {
				_userNode.selected = true;
				if( _userNode.history.version > 0 ) {
					ContactEntry chatEntry = new ContactEntry( ContactEntry.TYPE_USER , kfmode );
					chatEntry.user = _userNode;
					
					TT365.enqueueOp( chatEntry );
				}
				TT365.mainView.isReady2();
			} else {
				_chatFrame.leftPanel.invalidateView();
			}
			
			if( TT365.bkgRunning ) {
				TT365.showNotification( _userName , _userName, "[阅后即焚图片]" );
			}
				
			if( ChatManager.canSend ) {
				if( _userNode == null ) {
					_userNode = TT365.findItemInRoot( _userName );
					if( _userNode == null ) {
						_userNode = TT365.findItemInTree( _userName );
					}
					if( _userNode == null ) {
						_userNode = new TreeNode();
						_userNode.name = _userName;
						_userNode.history = new ChatHistory();
					}
					
				}
				TT365.playSayFile( _userName, _userNode.id, _userNode.history );
			}
			
			try {
				// When history is kept, the last widget sends its burn message; errors end the
				// method quietly.
				if( _chatFrame.session.history.quota == 1 && burnWidget != null ) {
					burnWidget.sendBurnMessage();
				}
				return;
			} catch ( Throwable ioe ) {
				return;
			}
		}
	}
    
    /**
     * Decodes a record in the manner of handleRecord but looks only at image-packet blocks. It
     * skips 4 + 4 + 8 header bytes, reads the block count, skips 2 bytes, and takes the final
     * 8-byte id. Each image name, read at offset 9 of its block, is requested with a type 59
     * block, and the record is queued on the chat.
     */
    private static void handleRequest(byte[] packet, short code) throws ImageException {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";
        String seller = "";
        String member2 = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 3) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            member2 = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        // skip fixed-size header fields
        pos += 4;
        pos += 4;
        pos += 8;

        short messageCount = ByteCodec.decodeShort(packet, pos);
        pos += 2;
        pos += 2;

        byte[][] messages = new byte[messageCount][];
        for (int i = 0; i < messageCount; i += 1) {
            messages[i] = new byte[ByteCodec.decodeShort(packet, pos)];
            pos += 2;
            System.arraycopy(packet, pos, messages[i], 0, messages[i].length);
            pos += messages[i].length;
        }

        long msgId = ByteCodec.decodeLong(packet, pos);

        ChatFrame chat = null;
        if (type == 0 || type == 2) {
            TreeNode node = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(node, type, true);
        } else if (type == 1) {
            TreeNode node = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(node);
        } else if (type == 3) {
            TreeNode node = null;
            boolean involvesSelf = false;
            String otherMember = "";
            if (seller.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = member2;
            } else if (member2.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = seller;
            }
            if (involvesSelf) {
                node = TT365.findItemInRoot(otherMember);
                if (node == null) {
                    node = TT365.findItemInTree(otherMember);
                }
                chat = TT365.connection.getChatFrame(node, type, true);
            } else {
                chat = TT365.connection.findPairFrame(seller, member2);
            }
        }

        if (chat == null) {
            return;
        }

        // The chat panel state is reset only when a panel exists.
        if (chat.chatPanel != null) {
            chat.chatPanel.state = 0;
        }

        boolean needFire = false;
        Packet packetInfo = null;

        for (int i = 0; i < messageCount; i += 1) {
            byte[] block = messages[i];
            if (block[0] == MessageBlock.TYPE_IMAGE_PACKET) {
                String childId = ByteCodec.decodeUtf8Prefixed(block, 9, len);
                if (packetInfo == null) {
                    packetInfo = new Packet();
                    packetInfo.type = 2;
                    packetInfo.name = name;
                    packetInfo.data = packet;
                    packetInfo.code = code;
                }
                packetInfo.children.add(childId);
                needFire = true;
            }
        }

        if (needFire) {
            chat.applyPacket(packetInfo);
            for (int i = 0; i < packetInfo.children.size(); i += 1) {
                String childId = (String) packetInfo.children.get(i);

                DataBlock db = new DataBlock();
                db.type = 59;

                byte[] selfId = ByteCodec.encodeUtf8Prefixed(name);
                byte[] otherId = ByteCodec.encodeUtf8Prefixed(childId);
                byte[] selfName = ByteCodec.encodeUtf8Prefixed(TT365.currentName);

                byte[] tagBuf = null;
                byte[] custBuf = null;
                // total is sender + mode byte + name + current user + 8-byte id, plus the group or
                // customer string for types 1 and 2.
                int total = selfId.length + 1 + otherId.length + selfName.length + 8;
                if (type == 1) {
                    tagBuf = ByteCodec.encodeUtf8Prefixed(tag);
                    total += tagBuf.length;
                } else if (type == 2) {
                    custBuf = ByteCodec.encodeUtf8Prefixed(customer);
                    total += custBuf.length;
                }

                db.data = new byte[total];
                int pos2 = 0;
                System.arraycopy(selfId, 0, db.data, pos2, selfId.length);
                pos2 += selfId.length;
                db.data[pos2] = type;
                pos2 += 1;

                if (type == 1) {
                    System.arraycopy(tagBuf, 0, db.data, pos2, tagBuf.length);
                    pos2 += tagBuf.length;
                } else if (type == 2) {
                    System.arraycopy(custBuf, 0, db.data, pos2, custBuf.length);
                    pos2 += custBuf.length;
                }

                System.arraycopy(otherId, 0, db.data, pos2, otherId.length);
                pos2 += otherId.length;
                System.arraycopy(selfName, 0, db.data, pos2, selfName.length);
                pos2 += selfName.length;
                byte[] idBuf = ByteCodec.encodeLong(msgId);
                System.arraycopy(idBuf, 0, db.data, pos2, idBuf.length);

                ChatManager.sendMessage(db);
            }
        }
    }

    /**
     * Returns target when its canonical path lies under base (a null base meaning the working
     * directory) and otherwise throws an IOException naming the file. Each caller lets it
     * propagate, which ends run.
     */
    private static File requireInside(File base, File target) throws IOException {
        File root = (base == null) ? new File("") : base;
        String basePath = root.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + target.getName());
        }
        return target;
    }

    /**
     * Reads a big-endian signed short at offset; for example, bytes 0x01 0x2C give 300 and 0x80
     * 0x00 give -32768. Fewer than offset + 2 buffered bytes return -1, which is also what 0xFF
     * 0xFF decodes to.
     */
    private short readShortAt(int offset) {
        if (bufferLength < offset + 2) {
            return -1;
        }
        return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 0xFF));
    }

    /**
     * Finds the chat that a session packet names, using the same lookup rules as handleRequest. It
     * resets the chat's panel state and flushes pending entries for pair chats; unknown chats are
     * ignored.
     */
    public static void handleSession(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";
        String seller = "";
        String member2 = "";

        // For types 1 and 2, pos is not advanced because nothing is read after that string.
        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        } else if (type == 3) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            member2 = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        ChatFrame chat = null;
        if (type == 0 || type == 2) {
            TreeNode node = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(node, type, true);
        } else if (type == 1) {
            TreeNode node = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(node);
        } else if (type == 3) {
            TreeNode node = null;
            String otherMember = "";
            boolean involvesSelf = false;
            if (seller.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = member2;
            } else if (member2.equals(TT365.currentName)) {
                involvesSelf = true;
                otherMember = seller;
            }
            if (involvesSelf) {
                node = TT365.findItemInRoot(otherMember);
                if (node == null) {
                    node = TT365.findItemInTree(otherMember);
                }
                chat = TT365.connection.getChatFrame(node, type, true);
            } else {
                chat = TT365.connection.findPairFrame(seller, member2);
            }
        }

        if (chat == null) {
            return;
        }

        if (chat.chatPanel != null) {
            chat.chatPanel.state = 0;
        }
        if (type == 3) {
            chat.flushPending();
        }
    }

    /**
     * Transfer acknowledgement: a name, an 8-byte file id, 8 skipped bytes and an 8-byte offset.
     * If the name is the panel's selfId, downloading starts from that offset with totalBytes
     * doubled. If it is the peerId, the panel moves to state 6, is redrawn when visible, and
     * restores its task.
     */
    private static void handleAck(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        long pageId = ByteCodec.decodeLong(packet, pos);
        pos += 8;
        pos += 8;
        long offset = ByteCodec.decodeLong(packet, pos);

        TreeNode node = TT365.findItemInRoot(name);
        ChatFrame chat = TT365.connection.getChatFrame(node, 0, false);
        if (chat == null) {
            return;
        }

        FileTransferPanel ftp = chat.findMessage(pageId);
        if (ftp == null) {
            return;
        }

        if (name.equals(ftp.selfId)) {
            ftp.totalBytes = 2L * ftp.fileSize;
            ftp.startDownload(offset);
        } else if (name.equals(ftp.peerId)) {
            ftp.state = 6;
            if (chat.chatPanel.state == 1) {
                chat.chatPanel.state = 0;
            }
            if (chat.isReady()) {
                ftp.paintToSurface();
                chat.chatPanel.drawToSurface();
            }
            ftp.restoreTask();
        }
    }

    /**
     * Progress update: sets the panel's bytesDone from the 8-byte value after the file id and
     * repaints the panel when the chat is visible.
     */
    private static void handleSetTime(byte[] packet) {
        final int[] len = new int[1];
        int pos = 0;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        long pageId = ByteCodec.decodeLong(packet, pos);
        pos += 8;
        long bytesDone = ByteCodec.decodeLong(packet, pos);

        TreeNode node = TT365.findItemInRoot(name);
        ChatFrame chat = TT365.connection.getChatFrame(node, 0, false);
        if (chat == null) {
            return;
        }

        FileTransferPanel ftp = chat.findMessage(pageId);
        if (ftp == null) {
            return;
        }
        ftp.bytesDone = bytesDone;
        if (chat.isReady()) {
            ftp.paintToSurface();
        }
    }

    /**
     * Starts a file receive. Byte 0 is the code, followed by name, type, tag or customer, path,
     * file name and a 4-byte size. Codes 0 and 0xFF hand the name to the chat. Code 1 creates the
     * target file and sets activeTransfer, so processBuffer writes the following raw bytes into it
     * until size bytes have arrived.
     */
    private void handleFileStart(byte[] packet) throws IOException {
        byte code = packet[0];
        final int[] len = new int[1];
        int pos = 1;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String customer = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            customer = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        String path = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        String fileName = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        int fileSize = ByteCodec.decodeInt(packet, pos);

        TreeNode owner = null;
        ChatFrame chat = null;

        if (type == 0 || type == 2) {
            owner = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, customer);
            chat = TT365.connection.getChatFrame(owner, type, true);
        } else if (type == 1) {
            owner = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(owner);
        }

        switch (code) {
            case (byte) 0xFF:
            case 0x00:
                chat.acceptFile(name, this);
                break;

            case 0x01: {
                String safeName = (name == null) ? "" : name;
                String safeFileName = (fileName == null) ? "" : fileName;
                File baseDir = TT365.getFolder(type, safeName, safeFileName, owner, true);

                DownloadEntry task = new DownloadEntry();
                task.name = name;
                task.url = path;
                task.bytesDone = fileSize;
                task.status = type;
                if (type == 1) {
                    task.tag = tag;
                } else if (type == 2) {
                    task.tag = customer;
                }

                // A path resolving outside the chat folder throws here; an existing file is
                // replaced by an empty one before the stream opens.
                File target = requireInside(baseDir, new File(baseDir, path));
                if (target.exists()) {
                    target.delete();
                }
                target.createNewFile();
                task.file = target;
                task.output = new FileOutputStream(task.file);
                // retryCount counts the bytes written so far and bytesDone holds the expected
                // size; processBuffer compares the two.
                task.retryCount = 0;
                activeTransfer = task;
                break;
            }

            default:
                break;
        }

        if (!chat.isReady()) {
            owner.selected = true;
            if (owner.history.version > 0) {
                ContactEntry chatinfo = new ContactEntry(ContactEntry.TYPE_USER, type);
                chatinfo.user = owner;
                TT365.enqueueOp(chatinfo);
            }
        } else {
            if (chat.chatPanel.state == 1) {
                chat.chatPanel.state = 0;
            }
        }

        TT365.mainView.isReady2();
    }

    /**
     * Starts or cancels a video download. When byte 0 is 1, it is followed by an 8-byte id, a
     * name, an 8-byte size and a url, and the file becomes dataDir/<size>_<url>. The id becomes
     * currentTransferId and bytesDone, the byte count processBuffer waits for. Any other first
     * byte hides the progress bars and drops the pending video targets.
     */
    private void handleFileOpen(byte[] packet) throws IOException {
        if (packet[0] == 1) {
            final int[] len = new int[1];
            long uploadId = ByteCodec.decodeLong(packet, 1);
            int pos = 9;
            String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
            long fs = ByteCodec.decodeLong(packet, pos);
            pos += 8;
            String url = ByteCodec.decodeUtf8Prefixed(packet, pos, len);

            TT365.currentTransferId = uploadId;
            DownloadEntry task = new DownloadEntry();
            // cancelled sends completion down the playback path in processBuffer instead of
            // announcing a chat file.
            task.cancelled = true;

            task.name = name;
            task.size = fs;
            task.url = url;
            task.bytesDone = uploadId;
            task.status = 0;

            // dataDir/"." has the same canonical path as dataDir, so the check is against dataDir
            // itself.
            File target = requireInside(new File(TT365.dataDir, "."),
                    new File(TT365.dataDir, fs + "_" + url));
            if (target.exists()) {
                target.delete();
            }
            target.createNewFile();
            task.file = target;
            task.output = new FileOutputStream(task.file);
            task.retryCount = 0;
            activeTransfer = task;

        } else {
            if (TT365.objectFc != null) {
                TT365.objectFc.videoShowing = false;
            }
            TT365View.sendProgressBar2("Hide");
            TT365View.sendProgressBar1("Hide");
            TT365.objectFb = null;
            TT365.objectFc = null;
        }
    }

    /**
     * Receives an emoticon file inline. Byte 0 is the code, then name, type, tag or seller, and
     * file name. Code 1 adds an 8-byte etag and a 4-byte value, and the rest of the packet is the
     * file content. The file goes to dirTemp/<pages>/<name>, and its sidecar folder <name>_ gets a
     * 12-byte etag file that handleRecord compares.
     */
    private void handleFileChunk(byte[] packet) throws IOException {
        byte code = packet[0];
        final int[] len = new int[1];
        int pos = 1;
        String name = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];
        byte type = packet[pos];
        pos += 1;

        String tag = "";
        String seller = "";

        if (type == 1) {
            tag = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        } else if (type == 2) {
            seller = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
            pos += len[0];
        }

        String fileName = ByteCodec.decodeUtf8Prefixed(packet, pos, len);
        pos += len[0];

        TreeNode owner = null;
        ChatFrame chat = null;

        if (type == 0 || type == 2) {
            owner = (type == 0)
                    ? TT365.findItemInRoot(name)
                    : TT365.findNode(name, seller);
            chat = TT365.connection.getChatFrame(owner, type, true);
        } else if (type == 1) {
            owner = TT365.findItemInGroup(tag);
            chat = TT365.connection.getOrCreateGgFrame(owner);
        }

        switch (code) {
            case (byte) 0xFF:
            case 0x00:
                if (chat != null) {
                    chat.acceptFile(name, this);
                }
                break;

            case 0x01: {
                long etag = ByteCodec.decodeLong(packet, pos);
                pos += 8;
                int offset = ByteCodec.decodeInt(packet, pos);
                pos += 4;

                long couple = TT365.getItemPages(name);
                File dir = new File(TT365.dirTemp, new StringBuilder().append(couple).toString());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Both the file and its sidecar must resolve inside the folder; otherwise an
                // IOException propagates.
                File fileLoaded = requireInside(dir, new File(dir, fileName));
                File prop = requireInside(dir, new File(dir, fileName + "_"));
                if (fileLoaded.exists()) {
                    fileLoaded.delete();
                }
                fileLoaded.createNewFile();

                if (!prop.exists()) {
                    prop.mkdir();
                }

                File info = new File(prop, "etag");
                if (info.exists()) {
                    info.delete();
                }
                info.createNewFile();

                boolean written = false;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileLoaded);
                    fos.write(packet, pos, packet.length - pos);
                    fos.flush();
                    written = true;
                } catch (Throwable t) {
                }
                FileUtil.syncAndClose(fos);

                // The etag is written only after the file itself was written. A failed write
                // leaves an empty etag file, which handleRecord treats as needing a fetch.
                if (written) {
                    fos = null;
                    try {
                        fos = new FileOutputStream(info);
                        byte[] etagBytes = ByteCodec.encodeLong(etag);
                        byte[] offsetBytes = ByteCodec.encodeInt(offset);
                        fos.write(etagBytes);
                        fos.write(offsetBytes);
                        fos.flush();
                    } catch (Throwable t) {
                    }
                    FileUtil.syncAndClose(fos);
                }

                if (chat != null) {
                    chat.acceptFile(name, fileName, this);
                }
                break;
            }

            default:
                break;
        }

        if (chat != null && !chat.isReady()) {
            owner.selected = true;
            if (owner.history.version > 0) {
                ContactEntry chatinfo = new ContactEntry(ContactEntry.TYPE_USER, type);
                chatinfo.user = owner;
                TT365.enqueueOp(chatinfo);
            }
        } else if (chat != null) {
            if (chat.chatPanel.state == 1) {
                chat.chatPanel.state = 0;
            }
        }

        TT365.mainView.isReady2();
    }
    
	/**
	 * Same canonical-prefix test as isInside; it is used for the history image folder and the
	 * emoticon folder.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 把表情文件的信息打包成类型为49的数据发出去；本地已有该文件时，再附上它的最后修改时间、大小和内容。
	 */
	private static void sendFile(byte[] msgContent) throws ImageException {
		// Request layout: the emoticon name, a flag, a second name for flags 1 and 2, and the name
		// to reply under. The reply is type 49: the reply name, a present byte, the current user,
		// the flag, the second name for flags 1 and 2, the emoticon name and, when the file is
		// present, an 8-byte modification time, a 4-byte size and the content.
		int[] strLength = new int[1];
		int offset = 0;
		String biaoq = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		byte flag = msgContent[offset];
		offset += 1;
		String name = "";
		if (flag == 1) {
			name = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
		} else if (flag == 2) {
			name = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
		}

		String renameFile = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);

		File file = new File(TT365.biaoqsDir, biaoq);

		byte[] fname = ByteCodec.encodeUtf8Prefixed(renameFile);
		byte[] biaoqname = ByteCodec.encodeUtf8Prefixed(name);
		byte[] currentName = ByteCodec.encodeUtf8Prefixed(TT365.currentName);// 当前用户名字
		byte[] temp = ByteCodec.encodeUtf8Prefixed(biaoq);// 表情名

		// A name resolving outside the emoticon folder is answered as not present, the same as a
		// missing file.
		if (!file.exists() || !isInsideDir(new File(TT365.biaoqsDir, "."), file)) {// 本地没有该表情文件
			int len = fname.length + 1 + 1 + currentName.length + temp.length;
			if (flag == 1) {
				len += biaoqname.length;
			} else if (flag == 2) {
				len += biaoqname.length;
			}

			byte[] content = new byte[len];

			System.arraycopy(fname, 0, content, 0, fname.length);
			offset = fname.length + 0;

			content[offset] = 0;// 是否本地存在，0为不存在，1为存在。
			offset += 1;

			System.arraycopy(currentName, 0, content, offset, currentName.length);
			offset += currentName.length;

			content[offset] = flag;
			offset += 1;
			if (flag == 1) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			} else if (flag == 2) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			}

			System.arraycopy(temp, 0, content, offset, temp.length);// 表情名

			DataBlock db = new DataBlock();
			db.type = 49;
			db.data = content;

			ChatManager.sendMessage(db);
		} else {
			long time = file.lastModified();

			FileInputStream fis = null;
			int flen = (int) file.length();
			// Length sum: reply name + present byte + flag + 12 (time and size) + current user +
			// emoticon name + content. For example, 5 + 1 + 1 + 12 + 6 + 7 + 100 = 132, before
			// adding the second name.
			int len = fname.length + 1 + 1 + 12 + currentName.length + temp.length + flen;
			if (flag == 1) {
				len += biaoqname.length;
			} else if (flag == 2) {
				len += biaoqname.length;
			}
			byte[] content = new byte[len];

			System.arraycopy(fname, 0, content, 0, fname.length);
			offset = fname.length + 0;

			content[offset] = 1;// 是否本地存在，0为不存在，1为存在。
			offset += 1;

			System.arraycopy(currentName, 0, content, offset, currentName.length);
			offset += currentName.length;

			content[offset] = flag;
			offset += 1;
			if (flag == 1) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			} else if (flag == 2) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			}

			System.arraycopy(temp, 0, content, offset, temp.length);// 表情名
			offset += temp.length;

			byte[] ftime = ByteCodec.encodeLong(time);
			byte[] fleng = ByteCodec.encodeInt(flen);
			System.arraycopy(ftime, 0, content, offset, ftime.length);// 文件最后修改时间。
			offset += ftime.length;

			System.arraycopy(fleng, 0, content, offset, fleng.length);// 文件大小
			offset += fleng.length;

			try {
				fis = new FileInputStream(file);
				new DataInputStream(fis).readFully(content, offset, flen);// 文件内容
			} catch (Throwable t) {
				content[fname.length] = 0;// not read: answered as not there, never as zeros
			}
			FileUtil.syncAndClose(fis);

			DataBlock db = new DataBlock();
			db.type = 49;
			db.data = content;

			ChatManager.sendMessage(db);
		}
	}

	// 接收状态更新结果
	private static void handleStatusUpdate(byte[] msgContent) throws IOException {
		// Layout: a 2-byte message number, a result byte, a chat type, a name, and an owner string
		// for type 2. Only types 0 and 2 are looked up, and without creating a chat.
		int offset = 0;
		ChatFrame chat = null;
		int[] strLength = new int[1];
		short cnt = ByteCodec.decodeShort(msgContent, offset);
		offset += 2;
		byte lov = msgContent[offset];
		offset += 1;
		byte tyt = msgContent[offset];
		offset += 1;// 聊天类型

		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		TreeNode nd = null;
		String myname = "";
		if (tyt == 2) {
			myname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		}
		if (tyt == 0 || tyt == 2) {
			if (tyt == 0) {
				nd = TT365.instance.findItemInRoot(uname);
			} else {
				nd = TT365.instance.findNode(uname, myname);
			}
			chat = ChatManager.getChatFrame(nd, tyt, false);
		}

		if (chat == null) {
			return;
		}

		// The panel is repainted only when the state changed and the chat is visible. When history
		// is kept, the result is also appended to it.
		if (chat.leftPanel.updateMessageState(cnt, lov)) {// 如果结果有状态改变
			if (chat.isReady()) {
				chat.leftPanel.invalidateView();
			}
		}

		if (nd.history.quota == 1) {
			ChatHistory.appendSayNo(uname, nd.id, nd.history, cnt, lov);
		}
	}

	// 拒绝添加好友请求，或者拒绝进入群
	private static void handleRequestRejected(byte[] msgContent) {
		// Byte 0 names the kind of request that was rejected, and the other party's name follows;
		// other kinds show nothing.
		byte tp = msgContent[0];

		int[] strLength = new int[1];
		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, 1, strLength);

		if (tp == 39) {// 别人拒绝了自己的好友邀请
			TT365.mainView.showDialog("[" + uname + "]拒绝了您的添加好友邀请！", 0, null);
		} else if (tp == 77) {// 群主拒绝了申请
			TT365.mainView.showDialog("群主[" + uname + "]拒绝了您的申请！", 0, null);
		} else if (tp == 95 ||
				tp == 85) {
			TT365.mainView.showDialog( "[" + uname + "]拒绝了您的要求！",0,null);
		}
	}

	/**
	 * 接收一个用户的资料并加入列表。
	 */
	private static void handleGroupInfo(byte[] msgContent) {
		// Layout: an owner, then a member entry in the id 10 layout up to its count field, with no
		// location. The entry is added under the owner.
		int[] strLength = new int[1];
		int offset = 0;

		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		StatusInfo si = new StatusInfo();
		si.title = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.type = ByteCodec.decodeShort(msgContent, offset);
		offset += 2;
		si.level = msgContent[offset];
		offset += 1;
		si.priority = msgContent[offset];
		offset += 1;
		si.text = new String(msgContent, offset + 1, (int) msgContent[offset]);// 长度在前一个字节
		// Steps past the one length byte plus the text it measured.
		offset += msgContent[offset] + 1;
		si.url = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.extra = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.timestamp = ByteCodec.decodeLong(msgContent, offset);
		offset += 8;
		si.count = ByteCodec.decodeInt(msgContent, offset);

		TT365.instance.addItem(uname, si);
	}

	/**
	 * 收到被添加为好友的通知，记入待处理消息。
	 */
	private static void handleFriendAdded(byte[] msgContent) {
		// Layout: a kind byte, then name, identity, nickname, user id and remark as prefixed
		// strings, an 8-byte time and an int id, all stored in a notice entry.
		ContactEntry data;

		int[] strLength = new int[1];
		int offset = 0;
		byte jdtp = msgContent[offset];// 交友类别
		offset += 1;
		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String myIdentity = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String skname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String uid = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);// 用户ID
		offset += strLength[0];
		String myMark = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		long time = ByteCodec.decodeLong(msgContent, offset);
		offset += 8;
		int id = ByteCodec.decodeInt(msgContent, offset);

		data = new ContactEntry(ContactEntry.TYPE_NOTICE, jdtp);
		data.name = uname;
		data.tag = myIdentity;
		data.nickname = skname;
		data.token = uid;
		data.remark = myMark;// 备注名
		data.timestamp = time;
		data.id = id;

		TT365.enqueueOp(data);
		TT365.mainView.isReady2();
		if(TT365.bkgRunning){
			TT365.showNotification("被添加", uname, "添加...");
		}
		// The join sound needs a node; a bare one is built when the name is unknown.
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(uname);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(uname);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = uname;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(uname, myfriend.id,myfriend.history);
		}
	}

	/**
	 * 收到聊天组解散或成员离开的消息后，更新对应的聊天窗口。
	 */
	private static void handleChatGroupDissolved(byte[] msgContent) {
		// Three names: the member who left and the two pair members.
		int[] strLength = new int[1];
		int offset = 0;
		boolean removegroup = false;
		boolean removeitemmode = false;
		ChatFrame cf;

		String unm = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String chatgp_1 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String chatgp_2 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);

		String removeitem = "";

		// 当前用户是聊天组的一方时，按另一方查找窗口
		if (chatgp_1.equals(TT365.currentName)) {
			removeitemmode = true;
			removeitem = chatgp_2;
		} else if (chatgp_2.equals(TT365.currentName)) {
			removeitemmode = true;
			removeitem = chatgp_1;
		}
		// 离开的是聊天组的一方时，聊天组解散
		if (unm.equals(chatgp_1) || unm.equals(chatgp_2)) {
			removegroup = true;
		}
		if (removeitemmode) {
			TreeNode nd = TT365.instance.findItemInRoot(removeitem);
			if (nd == null) {
				nd = TT365.instance.findItemInTree(removeitem);
			}
			cf = ChatManager.getChatFrame(nd, (byte) 0, false);
		} else {
			cf = ChatManager.findPairFrame(chatgp_1, chatgp_2);
		}
		// The leaver is removed from the frame, and the view refreshes only when the frame has a
		// group panel.
		if (cf != null) {
			cf.removeContact(unm);
			if (cf.groupPanel != null)
				TT365.mainView.isReady2();
			// When the leaver is a pair member, the chat is marked dissolved. The pair's own frame
			// is unregistered only when it was found by pair, not when it is the current user's
			// direct chat.
			if (removegroup) {
				cf.dissolved = true;
				if (!removeitemmode) {
					ChatManager.removeChatFrame(chatgp_1, chatgp_2);
				}
				TT365.mainView.showDialog("本[" + chatgp_1 + "]---[" + chatgp_2 + "]聊天组已解散！您可以关掉窗口了。", 0, null);
			}
		}
	}

	/**
	 * Invitation: the inviter, two pair members, an id string and an 8-byte time are queued as a
	 * prompt entry.
	 */
	private static void handleChatInvite(byte[] msgContent) {
		int[] strLength = new int[1];
		int offset = 0;
		String inviter = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String chatgp_1 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String chatgp_2 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String uid = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		long lov = ByteCodec.decodeLong(msgContent, offset);
		ContactEntry data = new ContactEntry(ContactEntry.TYPE_PROMPT, (byte) 0x00);
		data.name = inviter;
		data.groupName = chatgp_1;
		data.groupId = chatgp_2;
		data.remark = uid;
		data.timestamp = lov;
		TT365.enqueueOp(data);
		
		if(TT365.bkgRunning ){
			TT365.showNotification("被邀请聊天", inviter, "邀请你参加聊天组...");
		}
		TT365.mainView.isReady2();
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(inviter);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(inviter);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = inviter;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(inviter, myfriend.id,myfriend.history);
		}
	}

	/**
	 * 接收对方添加好友的请求。
	 */
	private static void handleFriendRequest(byte[] msgContent) throws ImageException {

		// Friend request layout: a kind byte, name, identity, nickname, two ints, a signature, two
		// strings with one-byte lengths, and an 8-byte time.
		byte jdtp;

		String uname, skname, myIdentity;
		int myheadid, myid;
		String mysign;
		String contryp, areap;
		long mffs_day;
		int[] strLength = new int[1];
		int offset = 0;
		jdtp = msgContent[offset];
		offset += 1;
		uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);// 对方用户名字
		offset += strLength[0];
		myIdentity = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		skname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		myheadid = ByteCodec.decodeInt(msgContent, offset);
		offset += 4;
		myid = ByteCodec.decodeInt(msgContent, offset);
		offset += 4;
		mysign = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		// 省份与地区，各自前面一个字节是长度
		int qt1 = msgContent[offset];
		offset += 1;
		contryp = new String(msgContent, offset, qt1);
		offset += qt1;
		int qt2 = msgContent[offset];
		offset += 1;
		areap = new String(msgContent, offset, qt2);
		offset += qt2;
		mffs_day = ByteCodec.decodeLong(msgContent, offset);

		// When containsMember matches, a type 42 reply is sent at once (first byte 39, then the
		// name and identity) and nothing is queued.
		if (TT365.containsMember(uname, myIdentity)) { //符合条件时直接回复同意。
			byte[] trequest1 = ByteCodec.encodeUtf8Prefixed(uname);
			byte[] ttname1 = ByteCodec.encodeUtf8Prefixed(myIdentity);
			DataBlock dbb = new DataBlock();
			dbb.type = 42;
			dbb.data = new byte[trequest1.length + 1 + ttname1.length];
			dbb.data[0] = 39;
			System.arraycopy(trequest1, 0, dbb.data, 1,
					trequest1.length);
			System.arraycopy(ttname1, 0, dbb.data, 1
					+ trequest1.length, ttname1.length);
			ChatManager.sendMessage(dbb);
			return;
		}

		ContactEntry data = new ContactEntry(ContactEntry.TYPE_REQUEST,
				(byte) 0x00);
		data.name = uname;
		data.tag = myIdentity;
		data.remark = skname;
		data.flag = jdtp;
		data.level = myheadid;
		data.id = myid;
		data.signature = mysign;
		data.region = contryp;
		data.extra = areap;
		data.timestamp = mffs_day;
		TT365.enqueueOp(data);
		if(TT365.bkgRunning){
			TT365.showNotification("被添加", uname, "要添加你为好友...");
		}
		TT365.mainView.isReady2();
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(uname);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(uname);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = uname;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(uname, myfriend.id,myfriend.history);
		}
	}

	/**
	 * Layout: a page selector byte and a group count, then for each group a title, an int id and
	 * an item count, and for each item a name and two longs. Selector 1 targets weiboPage and any
	 * other value the contact page of the first title. Nothing happens when the count is 0 or no
	 * page is found.
	 */
	private static void handleDataBatch(byte[] msgContent) {
		System.out.println("TTPL, getWeiBoAgreeed!");
		byte diatype;
		long[][] uplen;
		long[][] downlen;

		String[] tltitles;
		String[][] ders1;
		int[] tlids;
		short[] ziders;
		short gpnum;
		int ii;
		int jj;
		int[] strLength = new int[1];
		int offset = 0;

		diatype = msgContent[offset];
		offset += 1;
		gpnum = ByteCodec.decodeShort(msgContent, offset);// 组的个数。
		offset += 2;

		tltitles = new String[gpnum];
		tlids = new int[gpnum];// 组的ID
		ziders = new short[gpnum];// 目录数量
		ders1 = new String[gpnum][];
		uplen = new long[gpnum][];
		downlen = new long[gpnum][];
		for (ii = 0; ii < gpnum; ii++) {
			tltitles[ii] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
			tlids[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			ziders[ii] = ByteCodec.decodeShort(msgContent, offset);
			offset += 2;

			ders1[ii] = new String[ziders[ii]];
			uplen[ii] = new long[ziders[ii]];
			downlen[ii] = new long[ziders[ii]];

			for (jj = 0; jj < ziders[ii]; jj++) {
				ders1[ii][jj] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
				offset += strLength[0];
				uplen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
				downlen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
			}

		}
		if (gpnum > 0) {
			WeiboPage page;
			if (diatype == 1) {
				page = TT365.weiboPage;
			} else {
				page = ChatManager.getContact(tltitles[0]);
			}
			if (page != null) {
				page.setGroupData(tltitles, tlids, ders1, uplen, downlen);
			}
		}
	}

	/**
	 * Decodes the same layout as handleDataBatch, with an extra int after each group id.
	 */
	private static void parseDataBatch(byte[] msgContent) {
		System.out.println("TTPL, getWeiBoAgreeed!");
		byte diatype;
		long[][] uplen;
		long[][] downlen;

		String[] tltitles;
		String[][] ders1;
		int[] tlids;
		int[] tlnums;
		short[] ziders;
		short gpnum;
		int ii;
		int jj;
		int[] strLength = new int[1];
		int offset = 0;

		diatype = msgContent[offset];
		offset += 1;
		gpnum = ByteCodec.decodeShort(msgContent, offset);// 组的个数。
		offset += 2;
		System.out.println("diatype=" + diatype + ", gpnum=" + gpnum);

		tltitles = new String[gpnum];
		tlids = new int[gpnum];// 组的ID
		tlnums = new int[gpnum];
		ziders = new short[gpnum];// 目录数量
		ders1 = new String[gpnum][];
		uplen = new long[gpnum][];
		downlen = new long[gpnum][];
		for (ii = 0; ii < gpnum; ii++) {
			tltitles[ii] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
			tlids[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			tlnums[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			ziders[ii] = ByteCodec.decodeShort(msgContent, offset);
			offset += 2;

			ders1[ii] = new String[ziders[ii]];
			uplen[ii] = new long[ziders[ii]];
			downlen[ii] = new long[ziders[ii]];

			for (jj = 0; jj < ziders[ii]; jj++) {
				ders1[ii][jj] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
				offset += strLength[0];
				uplen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
				downlen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
			}

		}
	}
    
	/**
	 * Layout: a selector byte and a group count, then for each group a name, an int and an item
	 * count. Each item is an int, a name, an 8-byte time, an int-length text, an int read flag and
	 * an 8-byte id. Negative counts, or a text longer than what remains, throw. Items with a
	 * positive flag are then reported back in a type 54 block.
	 */
	private static void handleGroupList(byte[] bodyBuf) throws DecodeException, ImageException
	{
		System.out.println("TTPL, getWeiBoCommnet!");

		int pos = 0;
		int[] textLen = new int[1];

		int diatype = bodyBuf[pos];
		pos++;
		int gpnum = ByteCodec.decodeShort(bodyBuf, pos);
		pos += 2;
		System.out.println("diatype=" + diatype + ", gpnum=" + gpnum);
		if (gpnum < 0)
			throw new IllegalArgumentException("gpnum=" + gpnum);

		String[] bgroup = new String[gpnum];// 群名
		int[] uin = new int[gpnum];
		short[] imlength = new short[gpnum];

		int[][] c_vin = new int[gpnum][];
		String[][] c_vinid = new String[gpnum][];
		long[][] c_vintime = new long[gpnum][];
		byte[][][] c_vintxt = new byte[gpnum][][];
		int[][] c_vivinTread = new int[gpnum][];
		long[][] c_viitemid = new long[gpnum][];

		int tocount = 0;
		for (int i = 0; i < gpnum; i++)
		{

			bgroup[i] = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, textLen);
			pos += textLen[0];
			uin[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;
			imlength[i] = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;
			if (imlength[i] < 0)
				throw new IllegalArgumentException("imlength=" + imlength[i]);

			c_vin[i] = new int[imlength[i]];
			c_vinid[i] = new String[imlength[i]];
			c_vintime[i] = new long[imlength[i]];
			c_vintxt[i] = new byte[imlength[i]][];
			c_vivinTread[i] = new int[imlength[i]];
			c_viitemid[i] = new long[imlength[i]];

			for (int j = 0; j < imlength[i]; j++)
			{
				c_vin[i][j] = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;
				c_vinid[i][j] = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, textLen);
				pos += textLen[0];
				c_vintime[i][j] = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;
				int textLength = ByteCodec.decodeInt(bodyBuf, pos);// 总长度
				pos += 4;
				if (textLength < 0 || textLength > bodyBuf.length - pos)
					throw new IllegalArgumentException("textLength=" + textLength);

				c_vintxt[i][j] = new byte[textLength];
				System.arraycopy(bodyBuf, pos, c_vintxt[i][j], 0, textLength);
				pos += textLength;

				c_vivinTread[i][j] = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;

				c_viitemid[i][j] = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;
				if (c_vivinTread[i][j] > 0)
				{
					tocount++;
				}
			}
		}
		if (gpnum > 0)
		{
			WeiboPage contact;
			if (diatype == 1)
			{
				contact = TT365.myWeiboPage;
			}
			else
			{
				contact = ChatManager.getContact(bgroup[0]);
			}
			if (contact != null)
			{
				contact.update(bgroup, uin,
						c_vin, c_vinid,
						c_vintime, c_vintxt,
						c_viitemid,
						c_vivinTread);

				if (tocount > 0)
				{
					String[] btoken = new String[tocount];
					int[] fromuin = new int[tocount];
					int[] toMsgId = new int[tocount];
					int[] itheadReadFlag = new int[tocount];
					int pos2 = 0;
					for (int i = 0; i < gpnum; i++)
					{
						for (int j = 0; j < imlength[i]; j++)
						{
							if (c_vivinTread[i][j] > 0)
							{
								btoken[pos2] = bgroup[i];
								fromuin[pos2] = uin[i];
								toMsgId[pos2] = c_vin[i][j];
								itheadReadFlag[pos2] = c_vivinTread[i][j];
								pos2++;
							}
						}
					}
					// Reply size is 3 header bytes plus, per item, the name and 18 fixed bytes
					// (two ints, a short and a long); one item with a 6-byte name gives 27.
					int totalLen = 3;
					byte[][] bffromID = new byte[tocount][];

					for (int i = 0; i < tocount; i++)
					{
						bffromID[i] = ByteCodec.encodeUtf8Prefixed(btoken[i]);
						totalLen += bffromID[i].length;
						totalLen += 4;
						totalLen += 4;
						totalLen += 2;
						totalLen += 8;
					}
					byte[] bodys = new byte[totalLen];
					pos = 0;

					bodys[pos] = (byte) diatype;
					pos += 1;

					// Each entry carries the group's int, the item's int, the value 10, and -1 as
					// the time.
					byte[] ivdata = ByteCodec.encodeUnsignedShort(tocount);
					System.arraycopy(ivdata, 0, bodys, pos, ivdata.length);
					pos += ivdata.length;

					for (int i = 0; i < tocount; i++)
					{
						System.arraycopy(bffromID[i], 0, bodys, pos, bffromID[i].length);
						pos += bffromID[i].length;

						byte[] imCodedata = ByteCodec.encodeInt(fromuin[i]);
						System.arraycopy(imCodedata, 0, bodys, pos, imCodedata.length);
						pos += imCodedata.length;

						byte[] imVicodedata = ByteCodec.encodeInt(toMsgId[i]);
						System.arraycopy(imVicodedata, 0, bodys, pos, imVicodedata.length);
						pos += imVicodedata.length;

						byte[] imFlagdata = ByteCodec.encodeUnsignedShort(10);
						System.arraycopy(imFlagdata, 0, bodys, pos, imFlagdata.length);
						pos += imFlagdata.length;

						byte[] imtimedata = ByteCodec.encodeLong(-1L);
						System.arraycopy(imtimedata, 0, bodys, pos, imtimedata.length);
						pos += imtimedata.length;
					}

					DataBlock packet = new DataBlock();
					packet.type = 54;
					packet.data = bodys;
					ChatManager.sendMessage(packet);
				}
			}
		}

	}

	/**
	 * Layout: an owner, an 8-byte time, and the total, offset and count as ints, then for each
	 * item four ints, a short and two longs, 34 bytes per item.
	 */
	private static void handleItemUpdate(byte[] bodyBuf)
	{
		int pos = 0;
		int[] len = new int[1];

		String bot = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);// 用户名
		pos += len[0];

		long itemTime = ByteCodec.decodeLong(bodyBuf, pos);
		pos += 8;

		int di = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;

		int of = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;

		int nb = ByteCodec.decodeInt(bodyBuf, pos);
		pos += 4;
		// The count is bounded by the remaining bytes divided by 34; for example, 100 remaining
		// bytes allow at most 2 items.
		if (nb < 0 || nb > (bodyBuf.length - pos) / 34)
			throw new IllegalArgumentException("nb=" + nb);

		String[] bbot = new String[nb];
		long[] bx = new long[nb];
		int[] bi = new int[nb];
		int[] ai = new int[nb];
		int[] bff = new int[nb];
		int[] xb = new int[nb];
		short[] na = new short[nb];
		long[] np = new long[nb];
		long[] tbb = new long[nb];

		for (int i = 0; i < nb; i++)
		{
			bi[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			ai[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			bff[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			xb[i] = ByteCodec.decodeInt(bodyBuf, pos);
			pos += 4;

			na[i] = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			np[i] = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			tbb[i] = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			bbot[i] = bot;
			bx[i] = itemTime;
		}

		WeiboPage contact = ChatManager.getContact(bot);
		// The items are applied only when the contact page exists and carries the same name.
		if (contact != null && bot.equals(contact.name))
		{

			contact.markUpdated(itemTime);
			if (di != -1)
			{
				contact.stats.count = di;
			}

			for (int i = 0; i < nb; i++)
			{
				// minIndex tracks the lowest first field seen so far, with -1 meaning none yet.
				if (contact.stats.minIndex == -1)
				{
					contact.stats.minIndex = bi[i];
				}
				else if (contact.stats.minIndex > bi[i])
				{
					contact.stats.minIndex = bi[i];
				}
			}
			contact.applyItems(of, nb, bbot, bx, bi, ai, bff, xb, na, np, tbb);
			contact.applyItemsFor(bot, itemTime, of, nb, bbot, bx, bi, ai, bff, xb, na, np, tbb);
		}

	}

	/**
	 * Byte 0 selects the form, and the 8-byte server time that follows sets serverTime and its
	 * offset from the local clock; a server 5000 ms ahead gives 5000. Form 1 carries a full
	 * profile that is stored, shown and written to disk. Other forms only touch an open editor.
	 */
	private static void handleUserInfo(byte[] bodyBuf)
	{

		int pos = 0;
		int[] len = new int[1];
		int diatype = bodyBuf[pos];
		pos += 1;

		final long gatetime = ByteCodec.decodeLong(bodyBuf, pos);
		TT365.serverTime = gatetime;
		TT365.serverTimeOffset = gatetime - System.currentTimeMillis();
		pos += 8;

		SaveData mIentry = new SaveData();
		mIentry.name = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);// 用户名
		pos += len[0];
		if (diatype != 1)
		{
			ProfileEditor contact = ChatManager.getGroupInfo(mIentry.name);
			if (contact != null)
			{

				if (diatype == 0)
				{
					// Form 0 calls copyFrom with the new entry and the editor's profile, then
					// stores the entry and shows it in the editor.
					SaveData.copyFrom(mIentry, contact.profile);
					ChatManager.putPeerInfo(mIentry.name, mIentry);
					contact.setProfile(mIentry);
				}

				TT365.mainView.resume();
				TT365.mainView.isReady2();
			}

		}
		else
		{

			// Form 1 fields follow in a fixed order, and pos advances by each field's size; the
			// final 8-byte user id is also saved with the friend's name.
			mIentry.version = bodyBuf[pos];
			pos++;

			mIentry.count = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.flagA = bodyBuf[pos];
			pos += 1;

			mIentry.flagB = bodyBuf[pos];
			pos += 1;

			mIentry.size = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.mode = bodyBuf[pos];
			pos += 1;

			mIentry.summary = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.rank = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.score = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.tags = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.levelA = bodyBuf[pos];
			pos += 1;

			mIentry.levelB = bodyBuf[pos];
			pos += 1;

			mIentry.keywords = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.path = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.left = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.top = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.right = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.bottom = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.width = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.height = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.depth = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.weight = ByteCodec.decodeShort(bodyBuf, pos);
			pos += 2;

			mIentry.extraA = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraB = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraC = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraD = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraE = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraF = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.extraG = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
			pos += len[0];

			mIentry.timestamp = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			mIentry.enabled = bodyBuf[pos];
			pos += 1;

			final long userId = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			ChatManager.putPeerInfo(mIentry.name, mIentry);

			ProfileEditor contact = ChatManager.getGroupInfo(mIentry.name);
			if (contact != null)
			{
				contact.setUserId(userId);
				contact.setProfile(mIentry);
				TT365.mainView.resume();
				TT365.mainView.isReady2();
			}

			SaveData.writeRecord(mIentry, userId);
			TT365.saveFriendId(mIentry.name, userId);
		}

	}

	@SneakyThrows
	private static void handleCommand(byte[] bodyBuf)
	{
		int pos = 0;

		int[] len = new int[1];
		byte diatype = bodyBuf[pos];
		pos += 1;

		byte rt = bodyBuf[pos];
		pos += 1;

		String ba = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
		pos += len[0];

		final long result_time = ByteCodec.decodeLong(bodyBuf, pos);
		pos += 8;

		// Form 0 only steps past one string. Form 100 with result 0 removes the named node. Form 1
		// reads three strings and keeps the first. Form 2 builds and saves a BookDetail.
		if (diatype == 0)
		{
			ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);

			pos += len[0];

		}
		else if (diatype == 100)
		{
			if (rt == 0)
			{
				TT365.removeNodeNamed(ba);
			}
		}
		else
		{
			String rng = "";

			if (diatype == 1)
			{
				rng = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				String code = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				String baseUrl = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

			}
			else if (diatype == 2)
			{
				BookDetail tinyInfo = new BookDetail();
				tinyInfo.title = ba;
				tinyInfo.storageFlag = rt;

				tinyInfo.id = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				tinyInfo.updateTime = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				tinyInfo.status = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				tinyInfo.category = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.author = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.summary = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.type = bodyBuf[pos];
				pos++;

				tinyInfo.rowLimit = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				tinyInfo.colLimit = ByteCodec.decodeShort(bodyBuf, pos);
				pos += 2;

				int iconLen = ByteCodec.decodeInt(bodyBuf, pos);
				pos += 4;

				tinyInfo.count = iconLen;
				// Icon data is limited to 512000 bytes; a negative or larger length throws.
				if (iconLen < 0 || iconLen > 512000)
					throw new Exception("fL=" + iconLen);

				tinyInfo.iconData = new byte[iconLen];
				System.arraycopy(bodyBuf, pos, tinyInfo.iconData, 0, iconLen);
				pos += iconLen;

				tinyInfo.cover = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.publisher = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				tinyInfo.lastRead = ByteCodec.decodeLong(bodyBuf, pos);
				pos += 8;

				String rating = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				String score = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, len);
				pos += len[0];

				// Rating and score are kept only when neither starts with "-".
				if (!rating.startsWith("-") && !score.startsWith("-"))
				{
					tinyInfo.rating = rating;
					tinyInfo.score = score;
				}

				BookDetail.saveDetail(tinyInfo, result_time);
				if (rt != 0)
					TT365.applyGroupDetail(TT365.findItemInGroup(ba), tinyInfo, result_time);

			}

			// Result 0 refreshes the friend entry; other results go to the group list, and its
			// errors are ignored.
			if (rt == 0)
			{
				TT365.refreshFriend(ba, diatype, rng, result_time);
			}
			else
			{
				try
				{
					if (TT365.groupSearchList != null)
						TT365.groupSearchList.applyGroupInfo(ba, result_time);
				}
				catch (Throwable ex)
				{
					// listener failures are ignored
				}
			}
		}

	}

	/**
	 * Three names: user, manager and member. When the user is the current one, the manager's group
	 * is added with 2; then the user is added as a member and the main screen is shown.
	 */
	private static void handleStatusNotice(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];

		String user = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String manager = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String member = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		if (user.equals(TT365.currentName))
		{

			TT365.addFriendToGroup(manager, 2);

		}

		TT365.addMember(manager, user);

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	/**
	 * Byte 0 chooses between removing the child item (1) and removing the member (any other value)
	 * for the group and name that follow.
	 */
	private static void handleOpenClose(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];
		int diatype = bodyBuf[pos];
		pos += 1;
		String gName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);// 群名
		pos += strlen[0];

		String name = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		if (diatype == 1)
		{
			TT365.removeChildItem(gName, name);
		}
		else
		{
			TT365.removeMember(gName, name);
		}

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	/**
	 * Opens a pair chat from a group name, the two members, a time and a last-read time. When the
	 * current user is a member, the direct chat with the other member joins as a pair; otherwise
	 * the pair's own frame is used. Either frame becomes activeGame.
	 */
	private static void handleSessionOpen(byte[] bodyBuf)
	{
		try
		{
			int pos = 0;
			int[] strLen = new int[1];

			String gName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];
			String caller = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];
			String callee = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strLen);
			pos += strLen[0];

			long result_time = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;
			long lastReadTime = ByteCodec.decodeLong(bodyBuf, pos);
			pos += 8;

			long callerTime = result_time;

			String chat_topic = null;
			boolean setpic = false;

			if (caller.equals(TT365.currentName))
			{
				setpic = true;
				chat_topic = callee;
			}
			else if (callee.equals(TT365.currentName))
			{
				setpic = true;
				chat_topic = caller;
			}

			if (setpic) // the current user is one of the two parties
			{
				TreeNode mainItem = TT365.findItemInRoot(chat_topic);
				final ChatFrame mainForm = ChatManager.getChatFrame(mainItem, 0, true);
				mainForm.joinGroup(3, caller, callee, callerTime);
				mainForm.addContact(chat_topic, TT365.getItemPages(chat_topic));
				mainForm.addContact(gName, lastReadTime);
				mainForm.flushPending();

				BackgroundScreen.activeGame = mainForm;
				TT365.instance.showDialog(TT365View.mainScreen);
			}
			else
			{
				final ChatFrame mainForm = ChatManager.getOrCreatePairFrame(caller, callee, callerTime);
				mainForm.addContact(caller, TT365.getItemPages(caller));
				mainForm.addContact(callee, TT365.getItemPages(callee));
				mainForm.addContact(gName, lastReadTime);
				mainForm.flushPending();

				BackgroundScreen.activeGame = mainForm;
				TT365.instance.showDialog(TT365View.mainScreen);
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			// Rethrowing the Throwable compiles without a throws clause because the try body
			// throws only unchecked exceptions.
			throw ex;
		}
	}

	/**
	 * Reads owner, book and new name, removes the book child from the owner, and shows the main
	 * screen.
	 */
	private static void handleSubscribe(byte[] bodyBuf)
	{
		int pos = 0;
		int[] strlen = new int[1];
		String owner = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String book = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		String newName = ByteCodec.decodeUtf8Prefixed(bodyBuf, pos, strlen);
		pos += strlen[0];

		TT365.removeChildItem(owner, book);

		TT365.instance.showDialog(TT365View.mainScreen);
	}

	/**
	 * Reads until connected is set or an exception occurs, passing the buffer to processBuffer
	 * after each read, then closes the download and hands the connection back.
	 */
	@Override
	public final void run()
	{
		try
		{
			while (!connected)
			{
				// When full, the buffer grows by 20480 bytes while it is 20480 or smaller and by
				// 51200 after that, so 10240 becomes 30720 and then 81920. At 512000 or more it
				// throws instead.
				int space = buffer.length - bufferLength;
				if (space <= 0)
				{
					if (buffer.length >= 512000)
						throw new IOException("buff full, bpos=" + bufferLength + ", recvBuf.length=" + buffer.length);

					byte[] newbuf = new byte[buffer.length + ((buffer.length > 20480) ? 50 * 1024 : 20480)];
					System.arraycopy(buffer, 0, newbuf, 0, buffer.length);
					buffer = newbuf;
					space = buffer.length - bufferLength;
				}

				while (!connected)
				{
					int len;
					try
					{
						// Reads at most space bytes after the unconsumed ones; the inner loop
						// repeats while read returns 0.
						len = input.read(buffer, bufferLength, space);
					}
					finally
					{
						lastActiveTime = System.currentTimeMillis();
					}
					// -1 means the stream ended, and it throws EOFException.
					if (len < 0)
						throw new EOFException("socket close!");
					else if (len > 0)
						bufferLength += len;
					if (len > 0)
						break;
				}
				processBuffer();

				// A drained buffer larger than 5120 bytes is replaced by a 5120-byte one.
				if (bufferLength == 0 && buffer.length > 5 * 1024)
					buffer = new byte[5 * 1024];
			}

		}
		catch (Throwable ex)
		{
			if (!errored)
				errored = true;

			System.out.println("TTPL, ex1=" + ex.toString());

			ex.printStackTrace();
		}
		System.out.println("PL close()! stop=" + connected + ", this=" + this);

		try
		{
			// An unfinished download's stream is closed; the partial file stays on disk.
			if (activeTransfer != null && activeTransfer.output != null)
			{
				FileUtil.syncAndClose(activeTransfer.output);
				activeTransfer.output = null;
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		// connected is set inside synchronized (this) after the loop ends, whatever ended it.
		synchronized (this)
		{
			if (!connected)
				connected = true;
		}

		try
		{
			// A stopped connection is closed and the connect state reset. Otherwise its state
			// becomes 6 under stateLock and the connection object is notified.
			if (connection.stopped)
			{
				connection.closeSocket();

				TT365.connectState = 0;
				if (ChatManager.sendThread == connection) // only its own: a sender a new login started since stays (dropped, the next message's connection put the user offline)
					ChatManager.sendThread = null;
			}
			else
			{
				synchronized (TT365.stateLock)
				{
					connection.state = 6;
				}
				synchronized (connection)
				{
					connection.notify();
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}

		System.out.println("PL the end!");
	}
}
