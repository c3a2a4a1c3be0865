package com.tt365.net;

import com.tt365.BackgroundScreen;
import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.editor.EditorPanel;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageException;
import com.tt365.util.TextStyle;
import java.io.IOException;

/**
 * 接收线程类
 * 
 */
public final class ReceiveThread extends Thread {
	/** 网络连接 */
	public ConnectionThread connection = null;

	/** 是否已取消运行 */
	public boolean cancelled = false;

	/**
	 * 处理消息
	 * 
	 * @param msMsg
	 *            消息内容
	 * @throws ImageException
	 * @throws IOException
	 */
	private void handleMessage( byte[] msMsg ) throws ImageException, IOException {
		// Dispatches on the sub-id in byte 0. Most replies carry a status byte at 1 and then
		// length-prefixed UTF-8 strings. charNum is shared: each decode writes the bytes it
		// consumed into charNum[0], and the next offset is built from it.
		System.out.println( "******It is msstatus!" );
		// 字符个数
		int[] charNum = new int[ 1 ];
		// 消息ID2
		byte msgid2 = msMsg[0];

		if( msgid2 == 18 ) {
			DataBlock MuleStatus = new DataBlock();
			MuleStatus.type = 50;
			// Answers with a type-50 packet that carries the current user name.
			MuleStatus.data = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
			ChatManager.sendMessage(MuleStatus);
			TT365.mainView.refreshScreen();
			TT365.mainView.updateView();

			// The sending flag limits the avatar-animation notice to the first time an animated
			// image is present.
			if(!ChatManager.sending && FrameCursor.isValid(EditorPanel.currentImage)) {
				ChatManager.sending = true;
				TT365.enableAvatarAnimation();
				//开启头像动画，并显示消息
				TT365.mainView.showMessage("您上传了一个动画头像，自动打开了头像动画开关。如果要不显示头像动画，请在广场的设置里设置。",0,null);
			}
			
		}
		else if( msgid2 == 29 ) {
			int rs = msMsg[1];
			long groupid = ByteCodec.decodeLong( msMsg, 2);
			String rsname = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum);
			
			// The profile is looked up by the current item's group id, not by the decoded groupid.
			// submitting is cleared on failure too, and the profile is stored only when rs is 1.
			ProfileEditor GroupInfoNew = ChatManager.getGroupInfo(TT365.currentItem.groupId);
			if(GroupInfoNew != null){
				GroupInfoNew.submitting = false;
				if(rs == 1){
					GroupInfoNew.storeProfile(groupid);
				}
				TT365.mainView.showMessage(rsname,0,null);
			}
		}
		// 创建目录返回的消息 
		else if( msgid2 == 30 ) {
			int rs = msMsg[1];
			//拥有者
			String owner = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum);
			int seek = 2+charNum[0];
			
			//目录名字
			String folderName = ByteCodec.decodeUtf8Prefixed( msMsg, seek, charNum);
			seek += charNum[0];
			//返回错误消息
			String errorMsg = ByteCodec.decodeUtf8Prefixed( msMsg, seek,charNum);
			
			//处理创建目录后的事情
			PhotoAlbumView AlbumNew = ChatManager.getProfile(owner);
			TT365.mainView.refreshScreen();
			if(rs == 1){
				//通知目录创建成功
				if(AlbumNew != null){
					// The folder count is incremented only when the owner's album view exists.
					TT365.folderCount ++;
					AlbumNew.addFolder(folderName);
					AlbumNew.dirty = true;
					AlbumNew.updateTitle();
					TT365.mainView.updateView();
					TT365.mainView.showMessage("祝贺！创建目录["+folderName+"]成功。",0,null);
				}
			} else{
				//通知创建目录失败
				if(AlbumNew != null){
					TT365.mainView.showMessage("创建目录["+folderName+"]失败！原因："+errorMsg, 0, null);
				}
			}
		}
		else if( msgid2 == 34 ) {
			int rs = msMsg[1];
			if(rs == 1){
				// Five 4-byte ints at offsets 2, 6, 10, 14 and 18.
				TT365.spaceTotal = ByteCodec.decodeInt(msMsg, 2);
				TT365.retryCount = ByteCodec.decodeInt(msMsg,6);
				TT365.pageIndex = ByteCodec.decodeInt(msMsg,10);
				TT365.folderCount = ByteCodec.decodeInt(msMsg,14);
				TT365.spaceSize = ByteCodec.decodeInt(msMsg, 18);
			}else{
				ByteCodec.decodeUtf8Prefixed(msMsg, 2,charNum);
			}
		}
	    // 删除图片信息返回消息
		else if( msgid2 == 35 ) {
			int rs = msMsg[1];
			int findex = 2;
			//拥有者
			String owner = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			// One extra byte after the owner string is skipped before className.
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
						AlbumNew.removePhoto(folderName);
					}catch(Throwable t){
					}
				}
			}
		}
	    //朋友空间删除目录返回消息
	   else if( msgid2 == 36 ) {
			int rs = msMsg[1];
			int findex = 2;
			//拥有者
			String folderOwner = ByteCodec.decodeUtf8Prefixed( msMsg, findex,charNum);
			// One extra byte after the owner string is skipped, as in sub-id 35.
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
						TT365.mainView.updateView();
					}catch(Throwable t){
					}
				}
			}
		}
		// 服务器下发的提示文字
		else if( msgid2 == 39 ) {
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, new int[ 1 ] );
			TT365.mainView.showMessage( info, 0, null );
		}
		else if( msgid2 == 37 ) {
			// 序列号
			short seq = ByteCodec.decodeShort( msMsg,2);
			// 确认的序列号
			short ackSeq = ByteCodec.decodeShort( msMsg,4);
			// 时间
			long time = ByteCodec.decodeLong( msMsg,6);
			try {
				// Checks only the queue head. Out-of-range heads are removed. The loop then stops
				// at the first in-range entry, whether or not it matches, and leaves it queued. An
				// empty queue returns from the whole method.
				while (true) {
					synchronized (connection.sentMsgs) {
						if (connection.sentMsgs.isEmpty()) {
							return;
						}
						// 取出队列中的消息
						DataBlock currentMsg = (DataBlock) connection.sentMsgs.firstElement();
						// 如果消息序列号不在当前收到的确认序列号范围内，则直接丢掉
						if (currentMsg.seq < ackSeq
								|| currentMsg.seq > ackSeq + 10000) {
							connection.sentMsgs.removeElementAt(0);
							continue;
						}
						// 如果能够确定消息，则在这里处理
						else if (currentMsg.type == 37 && currentMsg.seq == ackSeq) {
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
			byte ret = msMsg[1];
			System.out.println( "******msgid2 is ReConn! ret=" + ret );
			// A non-zero ret means reconnection failed. If the reason string cannot be decoded, an
			// empty reason is shown.
			if( ret != 0 ) {
				String why = "";
				// 断线了
				try {
					why = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				} catch( Throwable e ) {
					why = "";
				}
				TT365.mainView.showMessage( "连接出了问题（原因：" + why + "），请退出程序重新登录！", 0, null );
				System.out.println( "why=" + why );
			} else {
				// 自动重连成功
				// 重新设置值
				String name = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				int offset = 2;
				offset += charNum[0];
				// The session values are restored from the reply before resendBackup is called.
				connection.ackSeq = ByteCodec.decodeShort( msMsg,offset);
				TT365.sessionName = name;
				connection.resendBackup();
			}
		}
		else if( msgid2 == 81 ) {
			int status = msMsg[ 1 ];
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			if( BackgroundScreen.errorScreen != null ) {
				// Status 0 maps to level 1, and any other status to level 0.
				if( status == 0 ) {
					BackgroundScreen.errorScreen.level = 1;
				} else {
					BackgroundScreen.errorScreen.level = 0;
				}
				BackgroundScreen.errorScreen.message = info;
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.homeScreen);
			}
		}
		// 群创建返回
		else if( msgid2 == 82 ) {
			int status = msMsg[ 1 ];
			TT365.mainView.refreshScreen();
			// 成功
			if( status == 1 ) {
				long id = ByteCodec.decodeLong( msMsg, 2 );
				// The group id string follows the 8-byte id at offset 2. The group code long
				// follows the string.
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum );
				long groupCode = ByteCodec.decodeLong( msMsg, 10 + charNum[ 0 ] );
				try {
					if( BackgroundScreen.errorScreen != null ) {

						BackgroundScreen.errorScreen.groupId = id;
						BackgroundScreen.errorScreen.groupName = groupId;
						BackgroundScreen.errorScreen.finish( true, groupCode );
						BackgroundScreen.errorScreen.dismiss();
					}
				} catch( Throwable e ) {
				}
				// Cleared even if finish or dismiss threw.
				BackgroundScreen.errorScreen = null;
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.homeScreen);
				TT365.mainView.showMessage( "群创建成功！群ID为：" + groupId, 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showMessage( "群创建失败！原因：" + info, 0, null );
			}
		}
		// 群更新返回
		else if( msgid2 == 104 ) {
			int status = msMsg[ 1 ];
			TT365.mainView.refreshScreen();
			// 成功
			if( status == 1 ) {
				// Bytes 2 to 9 are not read; the group id string starts at offset 10.
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 10, charNum );

				try {
					if( BackgroundScreen.errorScreen != null ) {
						BackgroundScreen.errorScreen.dismiss();
					}
				} catch( Throwable e ) {
				}
				BackgroundScreen.errorScreen = null;
				TT365.sendFlaggedPacket(groupId,0);
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.homeScreen);
				TT365.mainView.showMessage( "群更新成功！群ID为：" + groupId, 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showMessage( "群更新失败！原因：" + info, 0, null );
			}
		}
		// 删除群返回
		else if( msgid2 == 79 ) {
			int status = msMsg[ 1 ];
			// 成功
			if( status == 1 ) {
				String groupId = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				// The member name follows the group id string.
				String friend = ByteCodec.decodeUtf8Prefixed( msMsg, 2 + charNum[ 0 ], charNum );
				TT365.removeChildItem( groupId, friend );
				TT365.instance.isCurrentMark((LayoutPanel)TT365View.homeScreen);
				TT365.mainView.showMessage( "删除群成功！", 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showMessage( "删除群失败！原因：" + info, 0, null );
			}
		}
		// 群签名更新
		else if( msgid2 == 105 ) {
			int status = msMsg[ 1 ];
			// 成功
			if( status == 1 ) {
				TT365.mainView.showMessage( "群签名更新成功！", 0, null );
			} else {
				String info = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
				TT365.mainView.showMessage( "群签名更新失败！原因：" + info, 0, null );
			}
		}
		else if( msgid2 == 85 ) {
			// This reply has no status byte. Two shorts sit at offsets 1 and 3, and the group name
			// starts at 5.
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
			TT365.mainView.showMessage( showInfo, 0, null );
		}
		// 加群好友请求返回
		else if( msgid2 == 77 ) {
			int status = msMsg[ 1 ];
			// The strings start at offset 3, so byte 2 is not read. Status 1 and 3 both count as
			// forwarded to the group owner.
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, 3, charNum );
			ByteCodec.decodeUtf8Prefixed( msMsg, 3 + charNum[ 0 ], charNum );
			if( status == 1 || status == 3 ) {
				TT365.mainView.showMessage( "消息已发给了群主，等待回复。", 0, null );
			} else {
				TT365.mainView.showMessage( "添加群失败！原因：" + info, 0, null );
			}
		}
		// 群添加结果通知
		else if( msgid2 == 89 ) {
			int status = msMsg[ 1 ];
			String groupName = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			if( status == 1 ) {
				TT365.mainView.showMessage( "您已加入了ID为[" + groupName + "]的群！", 0, null );
			}
		}
		// 删除群成员返回
		else if( msgid2 == 93 ) {
			int status = msMsg[ 1 ];
			String groupName = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			int offset = 2;
			offset += charNum[ 0 ];
			String friend = ByteCodec.decodeUtf8Prefixed( msMsg, offset, charNum );
			offset += charNum[ 0 ];
			String info = ByteCodec.decodeUtf8Prefixed( msMsg, offset, charNum );
			if( status == 1 ) {
				TT365.removeMember( groupName, friend );
				TT365.mainView.updateView();
			} else {
				TT365.mainView.showMessage( "删除操作失败！原因：" + info, 0, null );
			}
		}
		// 群动态更新
		else if( msgid2 == 91 ) {
			int status = msMsg[ 1 ];
			String content = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			int contentLen = 2 + charNum[ 0 ];
			// On failure the first string is shown as the reason. On success both strings are
			// replaced by a fixed text.
			String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, contentLen, charNum );
			if( status == 1 ) {
				showInfo = "群最新动态更新成功！";
				if( BackgroundScreen.groupNewsWindow != null ) {
					// The draft is cleared only while the group news window exists.
					GroupNewsPanel.draft = "";
					TT365.instance.isCurrentMark((LayoutPanel)TT365View.homeScreen);
				}
			} else {
				showInfo = "群最新动态更新失败。原因：" + content;
			}
			TT365.mainView.showMessage( showInfo, 0, null );
		}
		else if( msgid2 == 95 ) {
			String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, 2, charNum );
			TT365.mainView.showMessage( showInfo, 0, null );
		}
		else if( msgid2 == 42 ) {
			// Byte 1 holds a nested packet type. Only type 85 is shown, with its text at offset 3.
			int packetType = msMsg[ 1 ];
			if( packetType == 85 ) {
				String showInfo = ByteCodec.decodeUtf8Prefixed( msMsg, 3, charNum );
				TT365.mainView.showMessage( showInfo, 0, null );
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
			try {
				// Same head-trimming as sub-id 37. Here an empty queue breaks instead of
				// returning, so updateView still runs.
				while (true) {
					synchronized (connection.sentMsgs) {
						if (connection.sentMsgs.isEmpty()) {
							break;
						}
						// 取出队列中的消息
						DataBlock currentMsg = (DataBlock) connection.sentMsgs.firstElement();
						// 如果消息序列号不在当前收到的确认序列号范围内，则直接丢掉
						if (currentMsg.seq < ackSeq
								|| currentMsg.seq > ackSeq + 10000) {
							connection.sentMsgs.removeElementAt(0);
							continue;
						}
						// 如果能够确定消息，则在这里处理
						else if (currentMsg.type == 102 && currentMsg.seq == ackSeq) {
							String chatId = "";
							String currentUser = "";
							String ownerId = "";
							byte[] msMsgs = currentMsg.data;
							int[] chars = new int[ 1 ];
							int counting = 0;
							// Reads back the packet this client queued. Byte 0 is the chat kind.
							// Kind 3 holds two ids (chatId, ownerId). Kinds 0 and 1 hold one user
							// id, and kind 2 adds an owner id after it.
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
							// Skips one byte before the 2-byte sequence number.
							counting++;
							short ackSeqs = ByteCodec.decodeShort( msMsgs,counting);
							// A mismatch with the server's seq is only logged, and the message is
							// still shown.
							if(ackSeqs != seq){
								System.out.println("error!");
							}
							ChatFrame frame = null;
							TreeNode node = null;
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
								frame = ChatManager.getOrCreateGroupFrame( node );
							}else if(com == 3){
								// For kind 3, if the current user is either party, the frame is
								// opened with the other party. Otherwise only an already existing
								// pair frame is used.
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
								frame.unread = true;
								int sizeIndex = ChatLayout.getSizeIndex();
								int size = ChatLayout.textSizes[ sizeIndex ];
								TextStyle sysColor = new TextStyle( ChatLayout.textSize );
								sysColor.foreColor = new ArgbColor( 128, 64, 0 );
								sysColor.fontSize = size;
								FontTable.clampFont( sysColor );
								// Items are added in display order: timestamp and name line, then
								// the burn widget, then the separator bar.
								TextInputMessage sysMsg = new TextInputMessage( frame.leftPanel, ackSeqs, 1, 1 );
								TextInputMessage.appendText( sysMsg, TT365.formatTime( time, false ) + "  ", sysColor );
								sysMsg.lastTime = time;
								TextStyle nameColor = new TextStyle( ChatLayout.textSize );
								nameColor.foreColor = new ArgbColor( 128, 0, 0 );
								nameColor.fontSize = size;
								FontTable.clampFont( nameColor );
								TextInputMessage.appendText( sysMsg, TT365.currentName + ": ", nameColor );
								sysMsg.startTime = TT365.currentItem.chatId;
								sysMsg.text = TT365.currentName;
								frame.leftPanel.addItem( sysMsg, false );
								// 在这里压入焚烧控件
								BurnImageWidget burnWidget = new BurnImageWidget( frame.leftPanel, time, ackSeqs, 0 );
								burnWidget.state = 20;
								burnWidget.width = burnWidget.calcContentHeight( ChatFrame.voiceState );
								frame.leftPanel.addItem( burnWidget, false );
								// 在这里压入消息横条
								frame.leftPanel.addItem( new PlainMessage(), false );
								frame.lastSeq = seq;
								frame.leftPanel.autoScroll = true;
								// 控制是否发出声音
								if( ChatManager.canSend ) {
									TT365.playSayFile( TT365.currentName, TT365.currentItem.chatId, TT365.currentItem.history );
								}
								// 判断是否需要烧录
								if( node.history.quota == 1) {// 烧录
									// 焚烧图片
									burnWidget.sendBurnMessage();
								}
							}
						}
						// The handled entry is not removed from sentMsgs here.
						break;
					}
				}
				TT365.mainView.updateView();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if( msgid2 == 47 ) {
			String photoName = ByteCodec.decodeUtf8Prefixed( msMsg, 1, charNum );
			int findex = 1 + charNum[ 0 ];
			long commenterId = ByteCodec.decodeLong( msMsg, findex );
			long commentTime = ByteCodec.decodeLong( msMsg, findex + 8 );
			BitmapHolder fastImage[] = new BitmapHolder[ 1 ];
			// A temporary node is used only to look up the commenter's avatar. Only its first
			// frame is kept, and the other frames are recycled and cleared.
			TreeNode node = new TreeNode();
			node.chatId = commenterId;
			node.history = new ChatHistory();
			TT365.updateFriendField( node, TT365.currentIndex );
			FrameCursor image = TreeNode.pickImage( node );
			if( !FrameCursor.isEmpty(image) ) {
				fastImage[ 0 ] = image.frames.frames[ 0 ];
				for( int index = 1; index < image.frames.frames.length; ++index ) {
					try {
						BitmapHolder.recycle( image.frames.frames[ index ] );
					} catch( Throwable t ) {
					}
					image.frames.frames[ index ] = null;
				}
			}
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
			TT365.mainView.updateView();
		} else {
			System.out.println( "******, what is this msgid2?" );
		}

	}
}
