/*
 * Runs as a reader thread for one lobby connection. It reads raw bytes from the socket stream into
 * a buffer that can grow, splits them into messages and routes each by its first byte. Some
 * messages are answered at once (heartbeat, sequence query, file requests). Others update the
 * lobby's tables, user cache, games and chat views, or stop the connection. The buffer and
 * bufferCount are shared only by run and processBuffer. The connection's transactionBox queue of
 * sent packets is always touched under its own lock, and reconnect fields under lobby.lock. When
 * reading ends for any reason, stopAndNotify wakes the connection thread.
 */
package com.tt365.chess2;

import android.util.Log;

import com.tt365.LayoutPanel;
import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.net.ChatManager;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.TextStyle;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// 消息接收线程类
public final class MessageReceiver extends Thread
{
	/**
	 * Used both to send replies and to look up games, user info and the slot panel; its lock
	 * object guards the connection's reconnect fields.
	 */
	public Connection lobby=null;
	public ConnectionThread connection=null;
	public InputStream input=null;
	/**
	 * Checked by both the read loop in run and the dispatch loop in processBuffer. It is set by
	 * the re-login (27), login error (4) and exit (123) messages and by stopAndNotify.
	 */
	public boolean stopped=false;
	/**
	 * Only the starting capacity: processBuffer replaces buffer with a larger copy when a framed
	 * message needs more room.
	 */
	private static final int MAX_PACKET = 5 * 1024; // 接收缓冲区大小

	/**
	 * Unconsumed bytes always start at index 0; bufferCount says how many are valid, and consume
	 * shifts the rest down after each message.
	 */
	public byte[] buffer= new byte[MAX_PACKET];
	public int bufferCount=0;
	/**
	 * Set to 1 only while a message 22/30 state replay is being applied, and set back to 0 when
	 * that branch reaches its end.
	 */
	public byte continuing=(byte)0;
	
	/**
	 * Only stores the three references; the caller still has to start the thread.
	 */
	public MessageReceiver(Connection conn, ConnectionThread connThread, InputStream inputStream)
	{
		this.lobby=conn;
		this.connection=connThread;
		this.input=inputStream;
	}

	// 0=黑方，其余为红方
	public static String sideName(String side)
	{
		// Integer.parseInt throws NumberFormatException on a non-numeric side; "0" selects the
		// first label and any other number selects the second.
		return Integer.parseInt(side) == 0 ? "\u9ed1\u65b9" : "\u7ea2\u65b9";
	}
	
	// 处理缓冲区中已收到的数据
	private void processBuffer() throws Exception {
	    // Each branch either consumes a whole message and continues, or breaks to wait for more
	    // bytes; no branch leaves a partly consumed message behind.
	    while (bufferCount > 0 && !stopped) {
	        byte msgID = buffer[0];
	        // ---------------------------------------------------------
	        // 1. 心跳处理 (Heartbeat)
	        // ---------------------------------------------------------
	        if(msgID == (byte) 0x80) {
	            consume(1);
	            
	            PlainRecord pa5 = new PlainRecord();
	            pa5.type = (byte) 0x7f;
	            lobby.sendPacket(pa5);
	            continue; // 继续循环，处理剩余数据
	        }

	        // ---------------------------------------------------------
	        // 2. 确认序号：清理已被服务器确认的待发消息
	        // ---------------------------------------------------------
	        if (msgID == (byte) 0x34) {
	            // Acknowledgement frame is 3 bytes: the ID plus a 2-byte big-endian count; with
	            // fewer bytes the loop waits.
	            if (bufferCount < 3)
	                break;
	            short return_count = readShort(1);
	            consume(3);

	            synchronized (this.connection.transactionBox) {
	                // Cleared under the same lock that guards the outgoing queue, so the sender
	                // sees it consistently with the queue contents.
	                this.connection.underControl = false;
	            }

	            ConnectionThread bkp = this.connection;
	            try {
	                // Drops acknowledged packets from the head of the queue. It stops at the first
	                // chat packet (0x11/0x13) or the first packet whose retryCount lies in (count,
	                // count+10000]. The && binds tighter than ||. Example: count 5 removes a head
	                // with retryCount 3 but stops at one with retryCount 6. The lock is taken once
	                // per removal so the sender is never blocked for the whole scan.
	                while (true) {
	                    synchronized (bkp.transactionBox) {
	                        if (bkp.transactionBox.isEmpty()) {
	                            break;
	                        }
	                        Packet msgi = (Packet) bkp.transactionBox.firstElement();
	                        
	                        // 聊天包 (17/19) 或 序号在确认范围内时保留
	                        if ((msgi.type == (byte) 0x11)
	                                || (msgi.type == (byte) 0x13)
	                                || (msgi.retryCount > return_count)
	                                && (msgi.retryCount <= return_count + 10000)) {
	                            break;
	                        }
	                        bkp.transactionBox.removeElementAt(0);
	                    }
	                }
	            } catch (Throwable eee) {
	                eee.printStackTrace();
	            }
	            continue;
	        }
	        // ---------------------------------------------------------
	        // 3. 序号查询：回送当前序号
	        // ---------------------------------------------------------
	        if (msgID == (byte) 0x33) {
	            consume(1);
	            Packet msgo = new Packet();
	            msgo.type = (byte) 0x34;
	            msgo.payload = ByteCodec.encodeShort(this.connection.sessionNumber);
	            lobby.sendPacket(msgo);
	            continue;
	        }
	        
	        // ---------------------------------------------------------
	        // 4. 带长度的普通消息：1字节ID + 2字节长度 + 2字节序号 + 内容
	        // ---------------------------------------------------------
	        if (this.bufferCount < 3)
	        	break;
	    	// readShort returns a signed short, so a length with the high bit set arrives negative
	    	// and aborts the connection through the exception.
	    	int msgLength = this.readShort(1);
	    	if ((msgLength < 0) || (msgLength > 204800))
	    		throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);

	    	// Header plus payload must all be buffered. If they cannot fit, the buffer is enlarged
	    	// first so run has room to read the rest. Example: length 6000 needs 6005 bytes, more
	    	// than 5120, so the buffer grows to 6005 and the loop breaks.
	    	if (msgLength + 3 + 2 > this.bufferCount) {
	    		if (msgLength + 3 + 2 > this.buffer.length)
	    			this.buffer = Arrays.copyOf(this.buffer, msgLength + 3 + 2);
	    		break; // 消息未收全
	    	}

	    	// The sequence number sits at bytes 3-4 and the payload starts at byte 5.
	    	short mid = readShort(3);
	    	byte[] mcx = new byte[msgLength];
	    	System.arraycopy(buffer, 5, mcx, 0, msgLength);
	    	// The frame is removed before dispatch, so every branch below may continue without
	    	// reprocessing it and may not read buffer again.
	    	consume(msgLength + 5);
	    	synchronized (this.lobby.lock) {
	    		// Any complete framed message proves the link works, so the reconnect counter is
	    		// reset.
	    		if (this.connection.reconnectTimes > 0)
	    			this.connection.reconnectTimes = 0;
	    	}
	    	// Duplicate filter: sequence 1 is always accepted, otherwise the number must exceed
	    	// the last one seen. Example: last seen 10, so 10 is dropped and 11 is processed. The
	    	// comparison is on signed shorts.
	    	if (mid != 1 && mid <= this.connection.sessionNumber)
	    		continue; // 丢掉该消息

	    	this.connection.sessionNumber = mid; // 更新序号
	    	Log.i("KKK","=========msgID=" + (int)msgID);
	    	// Moves 78 and 80 carry the table number in their first two bytes; true marks them as
	    	// live rather than replayed (see the replay loop at 485).
	    	if ((msgID == 78) || (msgID == 80)) {
	    		Log.i("KKK", "It is Moved!");
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			laLib.applyMove(msgID, mcx, true);
	    		}
	    	} else if (msgID == 71) {
	    		// Messages 71, 72, 26 and 70 are wrapped the same way: a Packet with the raw
	    		// payload and enabled set, handed to the game's applyPacket.
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			Packet msgi = new Packet();
	    			msgi.type = 71;
	    			msgi.payload = mcx;
	    			msgi.enabled = true;
	    			laLib.applyPacket(msgi);
	    		}
	    	} else if (msgID == 72) {
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			Packet msgi = new Packet();
	    			msgi.type = 72;
	    			msgi.payload = mcx;
	    			msgi.enabled = true;
	    			laLib.applyPacket(msgi);
	    		}
	    	} else if (msgID == 3) // 登录成功
	    	{
	    		System.out.println("It is Logined!");
	    		// Login payload: table count (2), own user number (2), a length byte, then that
	    		// many title bytes decoded with the platform default charset.
	    		short tableNum = ByteCodec.decodeShort(mcx, 0);
	    		this.lobby.tableCount = tableNum;
	    		short userNo = ByteCodec.decodeShort(mcx, 2);
	    		this.lobby.userId = userNo;
	    		// The user number is also used as the initial seat and turn value.
	    		this.lobby.seatId = this.lobby.currentTurn = userNo;
	    		// The length is a signed byte, so a title longer than 127 bytes gives a negative
	    		// length and String throws.
	    		byte dbf_len = mcx[4];
	    		TT365.currentTitle = new String(mcx, 5, dbf_len);
	    		this.connection.hasLogined = true;
	    		// Login steps run in this order: lobby login hook, view resume, board setup,
	    		// binding this lobby to its server address, attempt counter reset, address queued,
	    		// then lobby opened.
	    		this.lobby.onLogin();
	    		TT365.mainView.resume();
	    		this.lobby.initBoard();
	    		TT365.bindConnection(this.lobby.serverAddress, this.lobby);
	    		TT365.reconnectAttempts = 0;
	    		TT365.queueMessage(this.lobby.serverAddress);
	    		this.lobby.openLobby();
	    	} else if (msgID == 34)
	    	{
	    		// Payload for 34/36/38: table id (2), seat number (2), up/down flag (1). 34 calls
	    		// setSlot with 0, 36 with 1, 38 clears the slot.
	    		short[] bxx = new short[3];// 0=tableid,1=序号,2=up/down
	    		try {
	    			bxx[0] = ByteCodec.decodeShort(mcx, 0);
	    			bxx[1] = ByteCodec.decodeShort(mcx, 2);
	    			bxx[2] = mcx[4];
	    			this.lobby.mySlotPanel.setSlot(bxx, 0, (byte) 1);
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}

	    	} else if (msgID == 36)
	    	{
	    		short[] bxx = new short[3];// 0=tableid,1=序号,2=up/down
	    		try {
	    			bxx[0] = ByteCodec.decodeShort(mcx, 0);
	    			bxx[1] = ByteCodec.decodeShort(mcx, 2);
	    			bxx[2] = mcx[4];
	    			this.lobby.mySlotPanel.setSlot(bxx, 1, (byte) 1);
	    		} catch (Throwable ee) {

	    		}
	    	} else if (msgID == 38)
	    	{
	    		short[] bxx = new short[3];// 0=tableid,1=序号,2=up/down
	    		try {
	    			bxx[0] = ByteCodec.decodeShort(mcx, 0);
	    			bxx[1] = ByteCodec.decodeShort(mcx, 2);
	    			bxx[2] = mcx[4];
	    			this.lobby.mySlotPanel.clearSlot(bxx);
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}
	    	} else if (msgID == 63) // 邀请
	    	{
	    		try {
	    			System.out.println("It is YaoQinged!");
	    			// Invitation payload holds three 2-byte numbers; only the second is compared
	    			// with our user id, so invitations for other users are ignored.
	    			short bux = ByteCodec.decodeShort(mcx, 0);
	    			short ywrx = ByteCodec.decodeShort(mcx, 2);
	    			short urx = ByteCodec.decodeShort(mcx, 4);
	    			if (ywrx == this.lobby.userId) {
	    				if (this.lobby.isLoged) {
	    					String tub = bux + "-" + ywrx + "-" + urx;
	    					// If the slot panel is the selected view a dialog event is posted at
	    					// once; otherwise the "a-b-c" string is queued on the panel for later.
	    					if (TT365View.getSelectedListener() == this.lobby.mySlotPanel)
	    						TT365.mainView.postEvent("TT_AskDia2",
	    								"DT_YaoQinged:"
	    										+ this.lobby.serverAddress
	    										+ ":" + tub);
	    					else
	    						this.lobby.mySlotPanel.queueMessage(tub);
	    				} else {
	    					// 未就绪时回复拒绝
	    					Packet msgir = new Packet();
	    					// When not logged in, a refusal of type 49 is returned. It is 7 bytes:
	    					// marker 62 at byte 0, then the three invitation numbers at bytes 1, 3
	    					// and 5.
	    					msgir.type = 49;
	    					byte[] puti = ByteCodec.encodeShort(bux);
	    					byte[] puti2 = ByteCodec.encodeShort(ywrx);
	    					byte[] puti3 = ByteCodec.encodeShort(urx);
	    					msgir.payload = new byte[7];
	    					msgir.payload[0] = 62;
	    					System.arraycopy(puti, 0, msgir.payload, 1,
	    							2);
	    					System.arraycopy(puti2, 0, msgir.payload, 3,
	    							2);
	    					System.arraycopy(puti3, 0, msgir.payload, 5,
	    							2);
	    					this.lobby.sendPacket(msgir);
	    				}

	    			}
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}

	    	} else if (msgID == 39) // 清桌
	    	{
	    		System.out.println("It is ClearTable!");
	    		// Clear-table carries only the table number; clearSlot failures are ignored.
	    		short bux = ByteCodec.decodeShort(mcx, 0);
	    		try {
	    			this.lobby.mySlotPanel.clearSlot(bux);
	    		} catch (Throwable ex3) {
	    		}
	    	} else if (msgID == 15) // 棋友信息
	    	{
	    		handleUserInfo(mcx);
	    	} else if (msgID == 16)
	    	{
	    		Log.i("KKK","It is EUR! hasEUR="+this.connection.dataPending);
	    		try {
	    			// Setting dataPending makes later user-info messages (15) also add names to
	    			// the left list, as handleUserInfo checks this flag.
	    			if (!this.connection.dataPending)
	    				this.connection.dataPending = true;
	    			this.lobby.mySlotPanel.menuEnabled = false;
	    			this.lobby.mySlotPanel.leftPanelHandler.clampScroll();
	    			this.lobby.mySlotPanel.leftPanelHandler.listData.dirty = true;
	    			TT365.isCurrentMark((LayoutPanel) this.lobby.mySlotPanel);
	    		} catch (Throwable HH) {
	    		}
	    	} else if (msgID == 40)
	    	{
	    		Log.i("KKK","It is Matched!");
	    		// Plays the match sound only for a found game that has not ended and is still
	    		// awaiting a match.
	    		ChessGame laLib = this.lobby.findGameByRecord(mcx, false);
	    		if ((laLib != null) && (!laLib.ended)) {
	    			if (laLib.awaitingMatch) {
	    					TT365.recordEvent( R.raw.tiptoe_thru_the_tulips);
	    			}
	    		}
	    	} else if (msgID == 24)
	    	{
	    		System.out.println("It is TableOver!");
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			short userNo = ByteCodec.decodeShort(mcx, 2);
	    			// Finds the seat whose occupant index equals the user number and falls back to
	    			// seat 0 when none matches. Example: seat indexes [7, 9] with user 9 finish
	    			// seat 1, and with user 4 finish seat 0.
	    			int seat = 0;
	    			while (true) {
	    				if (seat >= laLib.seats.length) {
	    					seat = 0; // 未找到时按0处理
	    				} else if (userNo != laLib.seats[seat].index) {
	    					seat++;
	    					continue;
	    				}
	    				laLib.finishTable(seat);
	    				break;
	    			}
	    		}
	    	} else if (msgID == 48)
	    	{
	    		Log.i("KKK", "It is Agreeed!");
	    		// A first byte of 62 marks an answer to an invitation; agreement to one needs no
	    		// message, other agreements go to showAgreeResult.
	    		if (mcx[0] != 62) {
	    			showAgreeResult(msgID, mcx);
	    		}
	    	} else if (msgID == 50)
	    	{
	    		Log.i("KKK", "It is DisAgreeed!");
	    		if (mcx[0] == 62) {
	    			// For a refused invitation the refusing user's number follows the 62 marker
	    			// and the table number, at offset 3. The dialog names the user when their info
	    			// is cached and uses generic text otherwise.
	    			short userNo = ByteCodec.decodeShort(mcx, 3);
	    			Book frid = this.lobby.findInfoById(userNo);
	    			String tip = frid == null ? "\u60a8\u7684\u9080\u8bf7\u88ab\u62d2\u7edd\uff01"
	    					: "[" + frid.title + "]\u62d2\u7edd\u4e86\u60a8\u7684\u9080\u8bf7\uff01";
	    			TT365.mainView.showDialog(tip, 0, null);
	    		} else {
	    			showAgreeResult(msgID, mcx);
	    		}
	    	} else if (msgID == 122)
	    	{
	    		System.out.println("It is Stoped!");
	    		try {
	    			short gam_no = ByteCodec.decodeShort(mcx, 0);
	    			this.lobby.createPanel(gam_no, false);
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 31)
	    	{
	    		System.out.println("It is Disconnected!");
	    		try {
	    			short gam_no = ByteCodec.decodeShort(mcx, 0);
	    			short userNo = ByteCodec.decodeShort(mcx, 2);
	    			if (this.lobby.findGame(gam_no) != null) {
	    				this.lobby.findInfoById(userNo);
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 32)
	    	{
	    		System.out.println("It is Resumed!");
	    		try {
	    			short gam_no = ByteCodec.decodeShort(mcx, 0);
	    			short userNo = ByteCodec.decodeShort(mcx, 2);
	    			ChessGame laLib = this.lobby.findGame(gam_no);
	    			if (laLib != null) {
	    				Book frid = this.lobby.findInfoById(userNo);
	    				if (frid != null) {
	    					Object[] row = new Object[4];
	    					synchronized (laLib) {
	    						// The seat byte at offset 4 picks which away flag to clear, the
	    						// reverse of the flags message 42 sets.
	    						if (mcx[4] == laLib.mySeat) {
	    							row[0] = "\u4e0b\u5bb6";
	    							laLib.nextSeatAway = false;
	    						} else {
	    							row[0] = "\u4e0a\u5bb6";
	    							laLib.prevSeatAway = false;
	    						}
	    					}
	    					row[1] = frid.title;
	    					row[2] = String.valueOf(frid.score);
	    					row[3] = frid.note;
	    				}
	    			}
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}
	    	} else if (msgID == 26)
	    	{
	    		Log.i("KKK", "It is Begined!");
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			Packet msgi = new Packet();
	    			msgi.type = 26;
	    			msgi.payload = mcx;
	    			msgi.enabled = true;
	    			laLib.applyPacket(msgi);
	    		}
	    	} else if (msgID == 70)
	    	{
	    		System.out.println("It is FirstLead!");
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			Packet msgi = new Packet();
	    			msgi.type = 70;
	    			msgi.payload = mcx;
	    			msgi.enabled = true;
	    			laLib.applyPacket(msgi);
	    		}
	    	} else if (msgID == 46)
	    	{
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			byte code = mcx[2];
	    			// The table's tag and the code byte at offset 2 are passed on as a
	    			// colon-separated command string with fixed "AG:45" and trailing 0 fields.
	    			String cmd = this.lobby.serverAddress + ":" + laLib.tableTag + ":AG:45" + ":" + code + ":0";
	    			TT365View.sendDBF(cmd);
	    		}
	    	} else if (msgID == 44) // the other side resigned (43): table, its seat
	    	{
	    		short gam_no = ByteCodec.decodeShort(mcx, 0);
	    		ChessGame laLib = this.lobby.findGame(gam_no);
	    		if (laLib != null) {
	    			laLib.finishTable(mcx[2]);
	    		}
	    	} else if ((msgID == 22) || (msgID == 30))
	    	{
	    		// Layout after the record findGameByRecord reads: two clock values at offsets 7
	    		// and 9, then a flag at 11 and an optional 30-byte side block, then a second flag
	    		// and optional 30-byte block, then a turn byte. Example: both flags 0 puts the
	    		// flags at 11 and 12, the turn at 13 and the move list at 14. Both set puts the
	    		// second flag at 42, the turn at 73 and the list at 74.
	    		this.continuing = 1;
	    		if (msgID == 22) {
	    			System.out.println("It is OnLooked!");
	    		} else {
	    			System.out.println("It is Continued!");
	    		}
	    		ChessGame laLib = this.lobby.findGameByRecord(mcx, true);
	    		if (laLib != null) {
	    			int offset = 7;
	    			for (int side = 0; side < 2; side++) {
	    				laLib.clockTimes[side] = ByteCodec.decodeShort(mcx, offset);
	    				offset += 2;
	    			}
	    			if (mcx[11] == 1) {
	    				byte[] sideData = new byte[30];
	    				System.arraycopy(mcx, 12, sideData, 0, sideData.length);
	    				offset = sideData.length + 12;
	    				laLib.loadSide(0, sideData, false);
	    			} else {
	    				offset++;
	    			}
	    			if (mcx[offset] == 1) {
	    				offset++;
	    				byte[] sideData = new byte[30];
	    				System.arraycopy(mcx, offset, sideData, 0, sideData.length);
	    				offset += sideData.length;
	    				laLib.loadSide(1, sideData, false);
	    			} else {
	    				offset++;
	    			}
	    			byte turn = mcx[offset];
	    			offset++;
	    			// A turn byte of -1 leaves the current turn unchanged.
	    			if (turn != -1) {
	    				laLib.setTurn(turn);
	    			}
	    			// Each replayed move has a 2-byte length that includes its type byte, then the
	    			// type and length-1 data bytes. Only 78/80 are applied, with false for replay.
	    			// Example: length 5 means a type plus 4 data bytes, and pos moves 7 bytes on.
	    			if (mcx.length > 19) {
	    				// 补发已走的着法
	    				short moveCount = ByteCodec.decodeShort(mcx, offset);
	    				int pos = offset + 2;
	    				for (int k = 0; k < moveCount; k++) {
	    					short moveLen = ByteCodec.decodeShort(mcx, pos);
	    					pos += 2;
	    					byte moveType = mcx[pos];
	    					int dataPos = pos + 1;
	    					byte[] moveData = new byte[moveLen - 1];
	    					System.arraycopy(mcx, dataPos, moveData, 0, moveData.length);
	    					pos = dataPos + moveData.length;
	    					if (moveType == 78 || moveType == 80) {
	    						laLib.applyMove(moveType, moveData, false);
	    					}
	    				}
	    			}
	    			TT365.isCurrentMark((LayoutPanel) laLib);
	    		}
	    		this.continuing = 0;
	    	} else if (msgID == 41)
	    	{
	    		System.out.println("It is AddObservered!");
	    		try {
	    			short gam_no = ByteCodec.decodeShort(mcx, 0);
	    			short userNo = ByteCodec.decodeShort(mcx, 2);
	    			ChessGame laLib = this.lobby.findGame(gam_no);
	    			// An observer is added only once. A table row is added only when the board's
	    			// table data exists and the user is cached. The board redraws only when it is
	    			// the selected panel, needs a redraw or is in view mode 2, and is not
	    			// animating.
	    			if (laLib != null && !laLib.hasObserver(String.valueOf(userNo))) {
	    				laLib.addObserver(String.valueOf(userNo));
	    				if (laLib.boardPanel != null && laLib.boardPanel.tableData != null) {
	    					Book frid = this.lobby.findInfoById(userNo);
	    					if (frid != null) {
	    						String[] row = {"\u65c1\u89c2", frid.title,
	    								String.valueOf(frid.score),
	    								frid.note};
	    						laLib.boardPanel.tableData.addRow(row);
	    						laLib.boardPanel.tableData.sortOrder();
	    						LayoutPanel isc = TT365View.getSelectedListener();
	    						if (isc != null && isc == laLib.activePanel && (laLib.pendingRedraw || laLib.viewMode == 2)
	    								&& !laLib.isAnimating()) {
	    							laLib.boardPanel.redraw();
	    							laLib.showGameBoard();
	    						}
	    					}
	    				}
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 42)
	    	{
	    		System.out.println("It is RemoveObservered!");
	    		try {
	    			short gam_no = ByteCodec.decodeShort(mcx, 0);
	    			short userNo = ByteCodec.decodeShort(mcx, 2);
	    			ChessGame laLib = this.lobby.findGame(gam_no);
	    			if (laLib != null) {
	    				// The observer is removed first; row removal failures are swallowed so the
	    				// seat check below still runs.
	    				laLib.removeObserver(String.valueOf(userNo));
	    				try {
	    					if (laLib.boardPanel != null && laLib.boardPanel.tableData != null) {
	    						Book frid = this.lobby.findInfoById(userNo);
	    						if (frid != null) {
	    							laLib.boardPanel.tableData.removeRow(frid.title, 1);
	    							laLib.boardPanel.tableData.sortOrder();
	    							LayoutPanel isc = TT365View.getSelectedListener();
	    							if (isc != null && isc == laLib.activePanel && (laLib.pendingRedraw || laLib.viewMode == 2)
	    									&& !laLib.isAnimating()) {
	    								laLib.boardPanel.redraw();
	    								laLib.showGameBoard();
	    							}
	    						}
	    					}
	    				} catch (Throwable ee) {}
	    				// Only the first two seats are searched, and seat -1 means the user was an
	    				// observer. A leaving player sets nextSeatAway when in mySeat and
	    				// prevSeatAway otherwise, the flags message 32 clears.
	    				int seat = 0;
	    				while (true) {
	    					if (seat >= 2) {
	    						seat = -1;
	    					} else if (userNo != laLib.seats[seat].index) {
	    						seat++;
	    						continue;
	    					}
	    					if (seat != -1) {
	    						if (seat == laLib.mySeat) {
	    							laLib.nextSeatAway = true;
	    						} else {
	    							laLib.prevSeatAway = true;
	    						}
	    						TT365.isCurrentMark((LayoutPanel) laLib);
	    					}
	    					break;
	    				}
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 29)
	    	{
	    		// Zone message: zone number (2) followed by a length-prefixed UTF-8 title.
	    		short zone = ByteCodec.decodeShort(mcx, 0);
	    		TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(mcx, 2, new int[1]);
	    		this.connection.zoneNo = zone;
	    	} else if (msgID == 27)
	    	{
	    		System.out.println("It is RLogin!");
	    		try {
	    			// Another login took over: reading stops, and under lobby.lock the connection
	    			// is marked disconnected with reconnectTimes 5 and contextStep 6. The
	    			// connection thread waiting on its own monitor is then woken.
	    			this.stopped = true;
	    			synchronized (this.lobby.lock) {
	    				this.connection.disconnected = true;
	    				this.connection.reconnectTimes = 5;
	    				this.connection.contextStep = 6;
	    			}
	    			try {
	    				synchronized (this.connection) {
	    					this.connection.notify();
	    				}
	    			} catch (Throwable ee) {}
	    		} catch (Throwable ee) {
	    			continue;
	    		}
	    		try {
	    			if (this.lobby.games != null) {
	    				// Every open game is flagged to resynchronise once the connection is
	    				// rebuilt.
	    				for (int x = 0; x < this.lobby.games.size(); x++) {
	    					ChessGame laLib = (ChessGame) this.lobby.games.get(x);
	    					if (laLib != null) {
	    						laLib.needsResync = true;
	    					}
	    				}
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 4)
	    	{
	    		System.out.println("It is ErrLogin!");
	    		try {
	    			// The error text is length-prefixed UTF-8 at offset 0; a null decode falls
	    			// back to a fixed message.
	    			String errmsg = ByteCodec.decodeUtf8Prefixed(mcx, 0, new int[1]);
	    			if (errmsg == null) {
	    				errmsg = "\u767b\u5f55\u9519\u8bef\uff01";
	    			}
	    			Log.i("KKK", "errmsg=" + errmsg);
	    			TT365.mainView.resume();
	    			TT365.mainView.showDialog(errmsg, 0, null);
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}
	    		try {
	    			// Shutdown order matters: stopAndNotify reads this.connection, so the field is
	    			// cleared only after it runs.
	    			this.stopped = true;
	    			this.lobby.exited = true;
	    			if (this.connection != null) {
	    				this.connection.canceled = true;
	    				this.connection.closeConnection();
	    			}
	    			stopAndNotify();
	    			this.connection = null;
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 124)
	    	{
	    		System.out.println("It is Status!");
	    		try {
	    			// Status text begins at offset 2; an empty or null string shows no dialog.
	    			String status = ByteCodec.decodeUtf8Prefixed(mcx, 2, new int[1]);
	    			if (status != null && !status.equals("")) {
	    				TT365.mainView.showDialog(status, 0, null);
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 123)
	    	{
	    		System.out.println("It is Exited!");
	    		try {
	    			// The connection is marked canceled before its waiting thread is woken, so it
	    			// can see the exit when it resumes.
	    			this.lobby.exited = true;
	    			this.stopped = true;
	    			if (this.connection != null) {
	    				this.connection.canceled = true;
	    			}
	    			synchronized (this.connection) {
	    				this.connection.notify();
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 59)
	    	{
	    		try {
	    			// The packet is kept on the slot panel with the 2-byte value at offset 1 as
	    			// the row, and chatView points at the panel before the event is logged.
	    			Packet msgi = new Packet();
	    			msgi.type = 59;
	    			msgi.payload = mcx;
	    			this.lobby.mySlotPanel.outgoingMessage = msgi;
	    			this.lobby.mySlotPanel.lastCellRow = ByteCodec.decodeShort(mcx, 1);
	    			TT365.mainView.chatView = this.lobby.mySlotPanel;
	    			TT365.mainView.log("TT_NDTSetPass");
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}
	    	} else if (msgID == 125)
	    	{
	    		Log.i("KKK", "It is MSStatus!");
	    		ackMessage(mcx);
	    	} else if (msgID == 18)
	    	{
	    		try {
	    			Log.i("KKK", "It is ZoneChated, app.hasDTChat=" + this.lobby.hasDTChat);
	    			// 18 is zone chat, shown only when the lobby has it enabled and passed with
	    			// table=true; 20 carries a leading table number and is passed with false.
	    			if (this.lobby.hasDTChat) {
	    				handleFileList(mcx, mid, true);
	    				if (TT365.soundEnabled) {
	    					TT365.playSecondarySnd(R.raw.bird1);
	    				}
	    			}
	    		} catch (Throwable ee) {
	    			ee.printStackTrace();
	    		}
	    	} else if (msgID == 20)
	    	{
	    		try {
	    			handleFileList(mcx, mid, false);
	    			if (TT365.soundEnabled) {
	    				TT365.playSecondarySnd(R.raw.bird1);
	    			}
	    		} catch (Throwable ee) {
	    		}
	    	} else if (msgID == 64)
	    	{
	    		// 对方请求本地文件：不存在时回送标记0，存在时回送标记1、时间、长度和文件内容
	    		Log.i("KKK", "It is AskZCBQ!");
	    		int[] tbhk = new int[1];
	    		// Request payload: file name then asker name, both length-prefixed; tbhk[0]
	    		// returns each field's byte size to find the next one.
	    		String fileName = ByteCodec.decodeUtf8Prefixed(mcx, 0, tbhk);
	    		String asker = ByteCodec.decodeUtf8Prefixed(mcx, tbhk[0] + 0, tbhk);
	    		File file = new File(TT365.dirFiles, fileName);
	    		byte[] askerBytes = ByteCodec.encodeUtf8Prefixed(asker);
	    		byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
	    		byte[] fileBytes = ByteCodec.encodeUtf8Prefixed(fileName);
	    		// The resolved path must stay within the files directory and exist; otherwise a 65
	    		// reply is sent with flag 0: asker, 0, our name, file name.
	    		if (!isInside(new File(TT365.dirFiles, "."), file) || !file.exists()) {
	    			byte[] reply = new byte[askerBytes.length + 1 + nameBytes.length + fileBytes.length];
	    			System.arraycopy(askerBytes, 0, reply, 0, askerBytes.length);
	    			int offset = askerBytes.length + 0;
	    			reply[offset] = 0;
	    			offset++;
	    			System.arraycopy(nameBytes, 0, reply, offset, nameBytes.length);
	    			System.arraycopy(fileBytes, 0, reply, offset + nameBytes.length, fileBytes.length);
	    			Packet msgi = new Packet();
	    			msgi.type = 65;
	    			msgi.payload = reply;
	    			this.lobby.sendPacket(msgi);
	    			continue;
	    		}
	    		long lastModified = file.lastModified();
	    		int fileLen = (int) file.length();
	    		// The 13 extra bytes are the flag (1), modification time (8) and length (4).
	    		// Example: asker 5, name 6, file 7 and a 100-byte file give 131 bytes.
	    		byte[] reply = new byte[askerBytes.length + 13 + nameBytes.length + fileBytes.length + fileLen];
	    		System.arraycopy(askerBytes, 0, reply, 0, askerBytes.length);
	    		int offset = askerBytes.length + 0;
	    		reply[offset] = 1;
	    		offset++;
	    		System.arraycopy(nameBytes, 0, reply, offset, nameBytes.length);
	    		offset += nameBytes.length;
	    		System.arraycopy(fileBytes, 0, reply, offset, fileBytes.length);
	    		offset += fileBytes.length;
	    		byte[] timeBytes = ByteCodec.encodeLong(lastModified);
	    		byte[] lenBytes = ByteCodec.encodeInt(fileLen);
	    		System.arraycopy(timeBytes, 0, reply, offset, timeBytes.length);
	    		offset += timeBytes.length;
	    		System.arraycopy(lenBytes, 0, reply, offset, lenBytes.length);
	    		offset += lenBytes.length;
	    		FileInputStream stream = null;
	    		try {
	    			stream = new FileInputStream(file);
	    			new java.io.DataInputStream(stream).readFully(reply, offset, fileLen);
	    		} catch (Throwable ee) {
	    			// If the content cannot be read, only the flag byte after the asker is reset
	    			// to 0; the reply keeps its full size.
	    			reply[askerBytes.length] = 0;
	    		}
	    		FileUtil.syncAndClose(stream);
	    		Packet msgi = new Packet();
	    		msgi.type = 65;
	    		msgi.payload = reply;
	    		this.lobby.sendPacket(msgi);
	    	} else if (msgID == 65)
	    	{
	    		// 收到请求的文件：保存文件内容及其 etag（时间+长度）
	    		Log.i("KKK", "It is AskZCBQed!");
	    		// Reply payload: result byte, owner name, file name, then for result 1 time (8),
	    		// length (4) and the file bytes. Result -1 or 0 reports the file missing.
	    		byte result = mcx[0];
	    		int[] tbhk = new int[1];
	    		String owner = ByteCodec.decodeUtf8Prefixed(mcx, 1, tbhk);
	    		int offset = tbhk[0] + 1;
	    		String fileName = ByteCodec.decodeUtf8Prefixed(mcx, offset, tbhk);
	    		offset = tbhk[0] + offset;
	    		if (result == -1 || result == 0) {
	    			this.lobby.onFileMissing(owner, this);
	    			continue;
	    		}
	    		if (result == 1) {
	    			long ttim = ByteCodec.decodeLong(mcx, offset);
	    			offset += 8;
	    			int len = ByteCodec.decodeInt(mcx, offset);
	    			offset += 4;
	    			// Files are stored in the temp directory under a subdirectory named by the
	    			// owner's timestamp, with a sibling "name_" directory holding the etag.
	    			File lf = new File(TT365.dirTemp, "" + this.lobby.getTimestamp(owner));
	    			File target = new File(lf, fileName);
	    			// Both the owner directory and the target must resolve inside their parents,
	    			// so a file name with ".." is refused.
	    			if (!isInside(new File(TT365.dirTemp, "."), lf) || !isInside(lf, target)) {
	    				this.lobby.onFileMissing(owner, this);
	    				continue;
	    			}
	    			if (!lf.exists()) {
	    				lf.mkdirs();
	    			}
	    			if (target.exists()) {
	    				target.delete();
	    			}
	    			// The target is recreated empty before writing so no bytes from an older copy
	    			// remain.
	    			target.createNewFile();
	    			File tagDir = new File(lf, fileName + "_");
	    			if (!tagDir.exists()) {
	    				tagDir.mkdir();
	    			}
	    			File etag = new File(tagDir, "etag");
	    			if (etag.exists()) {
	    				etag.delete();
	    			}
	    			etag.createNewFile();
	    			FileOutputStream stream = null;
	    			boolean written = false;
	    			try {
	    				stream = new FileOutputStream(target);
	    				// Everything after the 12-byte tag is written; the length field is stored
	    				// in the etag but not used to limit the write.
	    				stream.write(mcx, offset, mcx.length - offset);
	    				stream.flush();
	    				written = true;
	    			} catch (Throwable ee) {
	    			}
	    			FileUtil.syncAndClose(stream);
	    			// After a failed write the partial file is deleted. The etag stays 0 bytes,
	    			// below the 12 handleFileList requires, so the file is asked for again next
	    			// time.
	    			if (!written) {
	    				target.delete();
	    				this.lobby.onFileMissing(owner, this);
	    				continue;
	    			}
	    			// The etag holds exactly the 8-byte time and 4-byte length, which
	    			// handleFileList compares with the values in later chat blocks.
	    			FileOutputStream tagStream = null;
	    			try {
	    				tagStream = new FileOutputStream(etag);
	    				byte[] timeBytes = ByteCodec.encodeLong(ttim);
	    				byte[] lenBytes = ByteCodec.encodeInt(len);
	    				tagStream.write(timeBytes);
	    				tagStream.write(lenBytes);
	    				tagStream.flush();
	    			} catch (Throwable ee) {
	    			}
	    			FileUtil.syncAndClose(tagStream);
	    			this.lobby.onFileReceived(owner, fileName, this);
	    		}
	    	} else {
	    		System.out.println("What is this? msgID=" + (int) msgID);
	    	}
	    }
	}

	// 判断 f 是否位于目录 base 之下
	private static boolean isInside(File base, File f)
	{
		try {
			String root = base.getCanonicalPath();
			if (!root.endsWith(File.separator))
				root = root + File.separator;
			return f.getCanonicalPath().startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}

	// 同意/不同意的回复提示
	private void showAgreeResult(byte msgID, byte[] mcx)
	{
		short gam_no = ByteCodec.decodeShort(mcx, 1);
		ChessGame laLib = this.lobby.findGame(gam_no);
		if (laLib != null) {
			laLib.awaitingAnswer = false;
			byte side = mcx[3];
			String who = "[" + (side == 0 ? "\u7ea2\u65b9" : "\u9ed1\u65b9") + "]";
			String tip;
			if (msgID == 48) {
				tip = who + "\u540c\u610f";
			} else {
				tip = who + "\u4e0d\u540c\u610f";
			}
			// Kind 45 is a draw offer: its text gets a suffix and agreement to it ends the game in
			// a draw.
			if (mcx[0] == 45) {
				tip = tip + "\u548c\u68cb\uff01";
			}
			if (msgID == 48 && mcx[0] == 45) {
				byte[] unused = {0, 0};
				laLib.endInDraw(true);
			}
			TT365.mainView.showDialog(tip, 0, null);
		}
	}
	
	// 服务器确认已收到聊天消息，回显对应的待发消息
	private void ackMessage(final byte[] buffer)
	{
		byte _1=buffer[0];
		if ((_1==(byte)17)||(_1==(byte)19))
		{
			int bc = 1;
			if (_1==(byte)19)
				bc=3;
			short tableNo_=ByteCodec.decodeShort(buffer,++bc);
			bc+=2;
			short boClient=ByteCodec.decodeShort(buffer,bc);
			long tm = ByteCodec.decodeLong(buffer, bc+2);
	        try 
	        {
	        	// Entries whose retryCount is outside [client, client+10000] are dropped as stale.
	        	// The first entry in range is echoed only if its number matches exactly and it is
	        	// a 17/19 chat packet; it stays at the head of the queue.
	        	while (true)
	        	{
		        	synchronized(this.connection.transactionBox)
		        	{
			            if (this.connection.transactionBox.isEmpty())
			               return;
			            Packet msgi = (Packet) this.connection.transactionBox.firstElement();
			            if ((msgi.retryCount>=boClient)&&(msgi.retryCount<=boClient+10000))
			            {
				            if ((msgi.type==(byte)17)&&(msgi.retryCount== boClient))
				            {
				            	handleReplay(msgi,tm,tableNo_,true);
				                if (TT365.soundEnabled)
			                        TT365.playSecondarySnd(R.raw.bird1);
				                return;
				            }
				            if ((msgi.type==(byte)19)&&(msgi.retryCount== boClient))
				            {
				            	handleReplay(msgi,tm,tableNo_,false);
				                if (TT365.soundEnabled)
			                        TT365.playSecondarySnd(R.raw.bird1);
				                return;
				            }
			            	System.out.println("error, msgi.id="+(int)msgi.type+", msgi.bkpSendMsgno="+msgi.retryCount);
			            	return;
			            }
			            this.connection.transactionBox.removeElementAt(0); //已过期的消息
		        	}
	        	}
	        }
	        catch (Throwable eee)
	        { 
	        	eee.printStackTrace();
	        }
		}

	}
	/**
	 * Drops len bytes from the front by moving the rest down. Non-positive or oversized len does
	 * nothing, and more than is buffered throws. Example: 10 buffered, consume 3 moves bytes 3..9
	 * to 0..6 and leaves 7.
	 */
	private void consume(final int len) throws Exception
	{
		if ((len<=0)||(len>buffer.length))
			return;
		if (this.bufferCount <len)
		   throw new Exception("bpos<st");
		this.bufferCount-=len;
		System.arraycopy(buffer,len ,buffer, 0,this.bufferCount);
	}

    // 从缓冲区 position 处读取2字节短整型，数据不足时返回 -1
    private short readShort(final int position) {
        if (bufferCount >= position + 2) {
            int a1 = buffer[position + 0];
            short a = (short) ((a1 << 8) + (buffer[position + 1] & 0x0ff));
            return a;
        } else
            return (short) -1;
    }

	// 回显自己发出的聊天消息
	private void handleReplay(final Packet msgi, long sn, short cx,boolean table)
	{
		byte[] mcx=msgi.payload;
	    int offset=0;
		int[] tbhk=new int[1];
		ChessGame laLib=null;
		if (!table)
		{
	 	    short gam_no=ByteCodec.decodeShort( mcx,0); //跟随的桌号
		    offset=2;
			laLib = this.lobby.findGame(gam_no);
		}
		String xswf=ByteCodec.decodeUtf8Prefixed(mcx,offset,tbhk);
	    offset+=tbhk[0];
	    offset++;
	    short dbob = ByteCodec.decodeShort( mcx,offset);
	    offset+=2;
	    if (dbob!=cx)
	    	System.out.println("error!");
	    //读取消息块个数
	    short abcde = ByteCodec.decodeShort( mcx,offset);
	    offset+=2;
	    offset+=2;
	    byte[][] blocks=new byte[abcde][];
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	    	short nnn = ByteCodec.decodeShort( mcx,offset);
	    	offset+=2;
	    	blocks[ttt]=new byte[nnn];
	    	System.arraycopy(mcx,offset,blocks[ttt],0,nnn);
		    offset+=nnn;
	    }
		// The header line is a 10-point timestamp then a 12-point "name: ", each in a fixed colour
		// clamped by FontTable.
		TextStyle sd = new TextStyle(ChatLayout.textSize);
	    sd.foreColor =  new ArgbColor(128, 64, 0);
	    sd.fontSize =10;
	    FontTable.clampFont( sd);
        TextInputMessage tm=null;
     	if (table)
     		tm=new TextInputMessage(this.lobby.mySlotPanel.activeLayer,-1,1,0);
     	else
     		tm=new TextInputMessage(laLib.chatLayer,-1,1,0);

	    TextInputMessage.appendText(tm, TT365.formatTime(sn, false) + "  ", sd);
	    tm.lastTime=sn;
	    
	    sd = new TextStyle(ChatLayout.textSize);
	    sd.foreColor = new ArgbColor( 128, 0, 0);
	    sd.fontSize = 12;
	    FontTable.clampFont(sd);
        TextInputMessage.appendText(tm, xswf + ": ", sd);
        tm.startTime=this.lobby.getTimestamp(xswf);
        tm.text=xswf;
	    if (table)
	       this.lobby.mySlotPanel.activeLayer.insertElement(tm,false);
	    else if (laLib!=null)
	       laLib.chatLayer.insertElement(tm,false);
	    //解析各消息块：
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	      byte[] blk=blocks[ttt];
	      byte kind=blk[0];
	      if (kind==MessageBlock.TYPE_PROFILE)
	      {
	    	  TextStyle st = new TextStyle(ChatLayout.textSize);
	    	  st.fontName = ByteCodec.decodeUtf8Prefixed(blk, 1, tbhk);
	    	  int p = tbhk[0] + 1;
	    	  st.fontSize = ByteCodec.decodeShort(blk, p);
	    	  p += 2;
	    	  st.bold = blk[p];
	    	  p++;
	    	  st.italic = blk[p];
	    	  p++;
	    	  st.underline = blk[p];
	    	  p++;
	    	  int fore = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  int back = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  st.ascentOffset = ByteCodec.decodeShort(blk, p);
	    	  st.foreColor = new ArgbColor(fore, false);
	    	  st.backColor = new ArgbColor(back, false);
	    	  String text = ByteCodec.decodeUtf8Prefixed(blk, p + 2, tbhk);
	    	  FontTable.clampFont(st);
	    	  if (table)
	    		  this.lobby.mySlotPanel.activeLayer.appendText(text,st,false);
	    	  else if (laLib!=null)
	    		  laLib.chatLayer.appendText(text,st,false);
	      }
	      else if (kind==MessageBlock.TYPE_LINK)
	      {
	    	  TextStyle st = new TextStyle(ChatLayout.textSize);
	    	  st.fontName = ByteCodec.decodeUtf8Prefixed(blk, 1, tbhk);
	    	  int p = tbhk[0] + 1;
	    	  st.fontSize = ByteCodec.decodeShort(blk, p);
	    	  p += 2;
	    	  st.bold = blk[p];
	    	  p++;
	    	  st.italic = blk[p];
	    	  p++;
	    	  st.underline = blk[p];
	    	  p++;
	    	  int fore = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  int back = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  st.ascentOffset = ByteCodec.decodeShort(blk, p);
	    	  st.foreColor = new ArgbColor(fore, false);
	    	  st.backColor = new ArgbColor(back, false);
	    	  String text = ByteCodec.decodeUtf8Prefixed(blk, p + 2, tbhk);
	    	  FontTable.clampFont(st);
	    	  LinkPacket ki = new LinkPacket();
	    	  ki.label = text;
	    	  ki.info = st;
	    	  if (table)
	    	  {
	    		  LinkItem lix = new LinkItem(ki,this.lobby.mySlotPanel.activeLayer,0);
	    		  lix.bounds = lix.measure();
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(lix,false);
	    	  }
		      else if (laLib!=null)
		      {
		    	  LinkItem lix = new LinkItem(ki,laLib.chatLayer,0);
		    	  lix.bounds = lix.measure();
		          laLib.chatLayer.insertElement(lix,false);
		      }
	      }
	      else if (kind==MessageBlock.TYPE_CONTACT)
		  {
	    	  TextStyle st = new TextStyle(ChatLayout.textSize);
	    	  st.fontName = ByteCodec.decodeUtf8Prefixed(blk, 1, tbhk);
	    	  int p = tbhk[0] + 1;
	    	  st.fontSize = ByteCodec.decodeShort(blk, p);
	    	  p += 2;
	    	  st.bold = blk[p];
	    	  p++;
	    	  st.italic = blk[p];
	    	  p++;
	    	  st.underline = blk[p];
	    	  p++;
	    	  int fore = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  int back = ByteCodec.decodeInt(blk, p);
	    	  p += 4;
	    	  st.ascentOffset = ByteCodec.decodeShort(blk, p);
	    	  st.foreColor = new ArgbColor(fore, false);
	    	  st.backColor = new ArgbColor(back, false);
	    	  String text = ByteCodec.decodeUtf8Prefixed(blk, p + 2, tbhk);
	    	  FontTable.clampFont(st);
	    	  ContactPacket ki = new ContactPacket();
	    	  ki.label = text;
	    	  ki.info = st;
	    	  if (table)
	    	  {
	    		  CallItem lix = new CallItem(ki,this.lobby.mySlotPanel.activeLayer,0);
	    		  lix.bounds = lix.measure();
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(lix,false);
	    	  }
		      else if (laLib!=null)
		      {
		    	  CallItem lix = new CallItem(ki,laLib.chatLayer,0);
		    	  lix.bounds = lix.measure();
		          laLib.chatLayer.insertElement(lix,false);
		      }
		  }
	      else if (kind==MessageBlock.TYPE_COMMAND)
	      {
	    	  // A command block skips a prefixed string at offset 3 and reads a 2-byte code. The
	    	  // shared emoticon image is loaded once on first use.
	    	  ByteCodec.decodeUtf8Prefixed(blk, 3, tbhk);
	    	  short code = ByteCodec.decodeShort(blk, tbhk[0] + 3);
	    	  CommandPacket ete = new CommandPacket(code);
	    	  if (ChatManager.emoticonImage==null)
	    		  ChatManager.loadEmoticonImage();
	    	  ete.attachment= ChatManager.emoticonImage;
	    	  ete.priority=ChatLayout.lineHeight;
	    	  ete.channel=ChatLayout.lineHeight;
	    	  if (table)
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(ete,false);
	    	  else if (laLib!=null)
	    		  laLib.chatLayer.insertElement(ete,false);
	      }
	      else if (kind==MessageBlock.TYPE_FILE_ELEMENT)
	      {
	    	  // Our own file elements are loaded from the files directory, unlike received ones in
	    	  // showChatMessage, which come from the per-sender temp directory.
	    	  ByteCodec.decodeUtf8Prefixed(blk, 3, tbhk);
	    	  String fileName = ByteCodec.decodeUtf8Prefixed(blk, tbhk[0] + 3, tbhk);
	    	  File fdir = new File(TT365.dirFiles, fileName);
	    	  FileElement ete = new FileElement();
	    	  FrameCursor cursor = FrameCursor.load(fdir);
	    	  ete.header = cursor;
	    	  ete.widthHint=cursor.frames.width;
	    	  ete.heightHint=cursor.frames.height;
	    	  if (table)
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(ete,false);
	    	  else if (laLib!=null)
	              laLib.chatLayer.insertElement(ete,false);
	      }
	      else if (kind==MessageBlock.TYPE_IMAGE)
	      {
	    	  System.out.println("It is IMG!");
	      }
	      else if (kind==MessageBlock.TYPE_FILE)
	      {
	    	  System.out.println("It is FILE!");
	      }
	    }

	    // A PlainMessage is inserted after all blocks, then the layer is flagged for scrolling and
	    // its view refreshed.
	    PlainMessage mleaf=new PlainMessage();
 	    if (table)
 	    {
 	    	this.lobby.mySlotPanel.activeLayer.insertElement(mleaf,false);
 	    	this.lobby.mySlotPanel.activeLayer.scrollDirty=true;
 		    this.lobby.mySlotPanel.setDirty(false);
 	    }
 	    else if (laLib!=null)
 	    {
 	    	laLib.chatLayer.insertElement(mleaf,false);
 	    	laLib.chatLayer.scrollDirty=true;
 		    laLib.refreshChat(false);
 	    }
	}
	//处理棋友信息
	private void handleUserInfo(final byte[] mcx)
	{
		try 
		{
			int[] tbhk=new int[1];
			String xswf=ByteCodec.decodeUtf8Prefixed(mcx,0,tbhk);
	    	int offset = tbhk[0]+0;
			long dbf_id= ByteCodec.decodeLong(mcx,offset);
		    offset+=8;
	    	String pf=ByteCodec.decodeUtf8Prefixed(mcx,offset,tbhk); //平台:
			offset+=tbhk[0];
	    	String desc=ByteCodec.decodeUtf8Prefixed(mcx,offset,tbhk); //备注:
			offset+=tbhk[0];
			int win=ByteCodec.decodeInt(mcx,offset);
	    	offset+=4;
			int lose=ByteCodec.decodeInt(mcx,offset);
	    	offset+=4;
			int fork=ByteCodec.decodeInt(mcx,offset);
	    	offset+=4;
			// The ratio is lose*100/(lose+other), set only when the other count is nonzero and
			// stays 100 otherwise. Example: lose 3, other 1 gives 75.
			byte emble=100;
			int total=lose+fork;
			if ((total>0)&&(fork!=0))
				emble=(byte)(lose*100/total);
			Book frid = new Book(xswf,pf,desc,win,lose,fork,emble);
			
			frid.timestamp=dbf_id;
			
		    frid.index= ByteCodec.decodeShort( mcx,offset);
		    offset+=2;

			short sz1= ByteCodec.decodeShort( mcx,offset);
		    offset+=2;
		    short[] pageX=new short[sz1];
		    byte[] bookX=new byte[sz1];
			// Page entries come as all 2-byte numbers first, then one byte each, so sz1 numbers
			// are followed by sz1 bytes.
			if (sz1>0)
			{
			    for (int io=0;io<pageX.length; io++)
			    {
			    	pageX[io] = ByteCodec.decodeShort( mcx,offset);
				    offset+=2;
			    }
			    System.arraycopy(mcx,offset,bookX,0,sz1); 
			    offset+=sz1;
			}
			
			short sz3= ByteCodec.decodeShort( mcx,offset);
		    offset+=2;
		    short[] markX=new short[sz3];
		    for (int io=0;io<markX.length; io++)
		    {
		    	markX[io] = ByteCodec.decodeShort( mcx,offset);
			    offset+=2;
		    }
		    short ctab= ByteCodec.decodeShort( mcx,offset);
		    offset+=2;
		    byte bitc=mcx[offset];
		    offset++;
		    byte bitx=mcx[offset];
		    offset++;
		    byte comL=mcx[offset];
		    offset++;
		    byte comM=mcx[offset];
		    offset++;
		    
		    frid.status = comL;
		    // Status is limited to 1 or 2; zero, negative or larger values become 2.
		    if ((frid.status<=0)||(frid.status>2))
		    	frid.status = 2;
		    frid.playing = comM;
	    	int lenLo = (int)mcx[offset];
	    	offset++;
	    	frid.latitude =  new String(mcx,offset,lenLo);
	    	offset+=lenLo;
	    	lenLo = (int)mcx[offset];
	    	offset++;
	    	frid.longitude =  new String(mcx,offset,lenLo);
	    	// Empty coordinates become "-1.0", so the startsWith("-") check below treats them as
	    	// unknown.
	    	if ((frid.latitude==null)||(frid.latitude.equals("")))
	    		frid.latitude="-1.0";
	    	if ((frid.longitude==null)||(frid.longitude.equals("")))
	    		frid.longitude="-1.0";
	    	
			// A negative current table means the user is not seated, so no page is added for it.
			if (ctab>=0)
			   Book.addPage(frid,ctab,bitc); 
		    
		    for (int io=0; io<pageX.length; io++)
		        Book.addPage(frid,pageX[io],bookX[io]); 
            
		    for (int io=0; io<markX.length; io++)
		        Book.addMark(frid,markX[io]); 
	        // Distance is -1 when either position is unknown, 0 for our own name, and otherwise
	        // the meter distance from GeoUtils, with negatives and parse failures also mapped to
	        // -1.
	        if ((TT365.latitude<0.0)||(TT365.longitude<0.0)||(frid.latitude.startsWith("-"))||(frid.longitude.startsWith("-")))
	        	frid.distance=-1;
	        else if (xswf.equals(TT365.currentName))
	    	    frid.distance=0; 
	        else 
	        {
				try 
				{
					double lati=Double.parseDouble(frid.latitude);
					double longi=Double.parseDouble(frid.longitude);
			        int dist= GeoUtils.distanceMeters(TT365.latitude,TT365.longitude,lati, longi);
			        frid.distance=dist<0?-1:dist;
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
					frid.distance=-1;
				}
	        }
	        
	        this.lobby.cacheInfo(frid);
	        BoardView lk=this.lobby.mySlotPanel;
	        if (lk==null)
	        	return;
	        // Each valid listed table and seat (seat 0 or 1) gets this user's index with count 2.
	        // The current table below gets the received count instead. A "PC" platform sets the
	        // seat flag.
	        for (int io=0; io<pageX.length; io++)
	        {
	        	if ((pageX[io]>=0)&&(pageX[io]<this.lobby.tableCount))
	        	{
		        	if ((bookX[io]>=0)&&(bookX[io]<2))
		        	{
	        			synchronized(this.lobby.mySlotPanel)
	        			{
	        				this.lobby.mySlotPanel.cells[pageX[io]].targets[bookX[io]] = frid.index;
	        				this.lobby.mySlotPanel.cells[pageX[io]].counts[bookX[io]] = 2;
	        				this.lobby.mySlotPanel.cells[pageX[io]].levels[bookX[io]] = comL;
	        				if ((pf!=null)&&(pf.equals("PC")))
	        				   this.lobby.mySlotPanel.cells[pageX[io]].flags[bookX[io]] = true;
	        				else
	        				   this.lobby.mySlotPanel.cells[pageX[io]].flags[bookX[io]] = false;
	        	        }
	        			
		        	}
	        	}
	        }
	        if ((ctab>=0)&&(ctab<this.lobby.tableCount)&&(bitc>=0)&&(bitc<2))
	        {
        		synchronized(this.lobby.mySlotPanel)
        		{
        			this.lobby.mySlotPanel.cells[ctab].targets[bitc] = frid.index;
        			this.lobby.mySlotPanel.cells[ctab].counts[bitc] = bitx;
        			this.lobby.mySlotPanel.cells[ctab].levels[bitc] = comL;
        			if ((pf!=null)&&(pf.equals("PC")))
        			   this.lobby.mySlotPanel.cells[ctab].flags[bitc] = true;
        			else
        			   this.lobby.mySlotPanel.cells[ctab].flags[bitc] = false;
        	    }
	        }
            LayoutPanel isc=TT365View.getSelectedListener();
	        // Names are added to the left list only after message 16 set dataPending. The list
	        // redraws only when the slot panel is selected, showing chat or in mode 2, and not
	        // busy.
	        if (this.connection.dataPending)
	        {
	        	try
	        	{
		        	if ((this.lobby.mySlotPanel!=null)&&(this.lobby.mySlotPanel.leftPanelHandler!=null))
		        	{
		        		this.lobby.mySlotPanel.leftPanelHandler.listData.add(frid.title);
		                if ((isc!=null)&&(isc==this.lobby.mySlotPanel))
		                {
		                	if ((this.lobby.mySlotPanel.chatVisible)||(this.lobby.mySlotPanel.panelMode==2))
		                	{
		                	    if (!this.lobby.mySlotPanel.isBusy())
		                	    {
		                	    	this.lobby.mySlotPanel.leftPanelHandler.redraw();
		                		    this.lobby.mySlotPanel.flushPopups();
		                	    }
		                	}
		                }
		        	}
	        	}
	        	catch (Throwable e)
	        	{
	        	}
	        }

        	synchronized (this.lobby.games)
       	    {
		        for (int x=0; x<this.lobby.games.size(); x++)
		        {
		        	boolean mainc=false;
		        	// facx 2 means the user holds a seat or observes and the game is re-marked; 1
		        	// means only listed on the board and a redraw may happen; 0 means unrelated.
		        	int facx=0; //0=无关，1=在棋盘玩家列表中，2=入座或旁观
		        	ChessGame laLib=(ChessGame)this.lobby.games.get(x);
		        	if (laLib==null)
		        		continue;
		        	for (int y=0; y<2; y++)
		        	{
		        		// A seat is filled only when its index matches and it has no title yet;
		        		// the seat object is then replaced by the cached info.
		        		if ((laLib.seats[y].index==frid.index)&&((laLib.seats[y].title==null)||(laLib.seats[y].title.equals(""))))
		        		{
		        			laLib.seats[y].title= xswf;
		        		    laLib.seats[y]=frid;
		        		    mainc=true;
		        		    facx=2;
		        		    break;
		        		}
		        	}
		        	
		        	if (!mainc)
		        	{
		        		int size=laLib.observerIds.size();
		        		for (int y=0; y<size; y++)
		        		{
		        		   String nik=(String)laLib.observerIds.get(y);
		        		   if ((nik!=null)&&(nik.equals(String.valueOf(frid.index))))
		        		   {
		        			   facx=2;
		        			   break;
		        		   }
		        		}
		        	}
		        	
		        	try 
		        	{
		        		if ((laLib.boardPanel!=null)&&(laLib.boardPanel.listData.contains(frid.title))&&(facx==0))
	        			   facx=1;
					} 
		        	catch (Throwable e) 
		        	{
					}
		        	
		        	if ((facx>0)&&(isc!=null)&&(isc==laLib.activePanel))
		        	{
		        		if (facx==2)
		        			TT365.isCurrentMark((LayoutPanel) laLib);
		        		else
		        		{
		        			if (laLib.pendingRedraw||(laLib.viewMode==2))
			        		{
			        			if (!laLib.isAnimating())
			        			{
			        				laLib.boardPanel.redraw();
			        				laLib.showGameBoard();
			        			}
			        		}
		        		}
		        		
		        	}
				}
        	}
        }
		catch (Throwable eee) 
		{
			eee.printStackTrace();
		}
	}
	
	// 检查聊天消息中的文件是否已在本地，缺失的先向对方请求，否则直接显示
	private void handleFileList(final byte[] mcx, final short cx, boolean table)
	{
	    int offset=0;
		int[] tbhk=new int[1];
		if (!table)
		{
	 	    short gam_no=ByteCodec.decodeShort( mcx,0); //跟随的桌号
		    offset=2;
			this.lobby.findGame(gam_no);
		}
		String xswf=ByteCodec.decodeUtf8Prefixed(mcx,offset,tbhk);
	    // The sender name is followed by an 8-byte time, then the block count and 2 skipped bytes.
	    offset+=tbhk[0]+8; //跳过时间

	    //读取消息块个数
	    short abcde = ByteCodec.decodeShort( mcx,offset);
	    offset+=2+2;
	    byte[][] blocks=new byte[abcde][];
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	    	short nnn = ByteCodec.decodeShort( mcx,offset);
	    	offset+=2;
	    	blocks[ttt]=new byte[nnn];
	    	System.arraycopy(mcx,offset,blocks[ttt],0,nnn);
		    offset+=nnn;
	    }
	    com.tt365.util.Packet msgi = null;
	    boolean asking = false;
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	      byte[] blk=blocks[ttt];
	      byte kind=blk[0];
	      // Only file element blocks pass this test; they hold a skipped string at offset 3, the
	      // file name, an 8-byte time and a 4-byte length.
	      if (kind!=MessageBlock.TYPE_PROFILE && kind!=MessageBlock.TYPE_COMMAND && kind==MessageBlock.TYPE_FILE_ELEMENT)
	      {
	    	  ByteCodec.decodeUtf8Prefixed(blk,3,tbhk);
	    	  int p=tbhk[0]+3;
	    	  String fileName=ByteCodec.decodeUtf8Prefixed(blk,p,tbhk);
	    	  p+=tbhk[0];
	    	  long ttim= ByteCodec.decodeLong(blk,p);
	    	  int len=ByteCodec.decodeInt(blk,p+8);
			  File lf=new File(TT365.dirTemp,""+this.lobby.getTimestamp(xswf));
		      boolean download;
		      // No download is needed only if the directory, the file, its "name_" directory and
		      // an etag of at least 12 bytes all exist and the etag's time and length match this
		      // block.
		      if (lf.exists()&&lf.isDirectory())
		      {
		    	  if (!new File(lf,fileName).exists())
		    	  {
		    		  download=true;
		    	  }
		    	  else
		    	  {
		    		  File ldir=new File(lf,fileName+"_");
		    		  if (ldir.exists()&&ldir.isDirectory())
		    		  {
		    			  //处理文件标记
		    			  File etag=new File(ldir,"etag");
		    			  if (etag.exists()&&etag.isFile()&&(etag.length()>=12L))
		    			  {
		    				  download=true;
		    				  FileInputStream fis=null;
		    				  try 
		    				  {
								 fis=new FileInputStream(etag);
								 byte[] outs=new byte[12];
								 fis.read(outs);
		    				     long dbf_temp= ByteCodec.decodeLong(outs,0);
								 int  bitTemp = ByteCodec.decodeInt(outs,8);
		    				     if ((dbf_temp==ttim)&&(bitTemp==len))
		    				    	 download=false;
							  } 
		    				  catch (Throwable e) 
		    				  {
							  }
		    				  FileUtil.syncAndClose(fis);
		    			  }
		    			  else
		    				  download=true;
		    		  }
		    		  else
		    			  download=true;
		    	  }
		      }
		      else
		    	  download=true;
		      if (download)
		      {
		    	  // One request record covers the whole message, listing each missing file name
		    	  // once even if several blocks share it.
		    	  if (msgi==null)
		    	  {
		    		  msgi=new com.tt365.util.Packet();
		    		  msgi.name=xswf;
		    		  msgi.data=mcx;
		    		  msgi.code=cx;
		    		  msgi.valid = table;
		    	  }
		    	  
		          boolean hadFile=false;
	        	  for (int j=0;j<msgi.items.size(); j++)
	        	  {
	        		  String gdf = (String)msgi.items.get(j);
	        		  if (gdf.equals(fileName))
	        		  {
	        			  hadFile=true;
	        			  break;
	        		  }
	        	  }
	        	  if (!hadFile)
	        	      msgi.items.add(fileName); //文件名
		          asking=true;
		      }
	      }
	    }
	      
	    if (!asking)
	    {
	    	if (this.lobby.sizeFileAsking()<=0)
	        	showChatMessage(mcx,table);
	        else
	        {
	        	com.tt365.util.Packet req = new com.tt365.util.Packet();
				req.name=xswf;
				req.data=mcx;
				req.code=cx;
				req.valid = table;
	        	this.lobby.addFileAsking(req);
	        }
	    }
	    else
	    {
	    	this.lobby.addFileAsking(msgi);
	    	// A 64 request goes out for each listed file: owner name, file name and our name, all
	    	// length-prefixed. The owner answers with a 65 as handled above.
	    	for (int x=0; x<msgi.items.size(); x++)
	    	{
				String fileName=(String)msgi.items.get(x);
			  	Packet ask=new Packet();
			  	ask.type = 64;
				byte[] abx = ByteCodec.encodeUtf8Prefixed(xswf);
				byte[] bbx = ByteCodec.encodeUtf8Prefixed(fileName);
				byte[] cbt = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				ask.payload = new byte[abx.length+bbx.length+cbt.length];

				offset=0;
				System.arraycopy(abx,0,ask.payload,offset,abx.length);
				offset+=abx.length;
				System.arraycopy(bbx,0,ask.payload,offset,bbx.length);
				offset+=bbx.length;
				System.arraycopy(cbt,0,ask.payload,offset,cbt.length);
			  	this.lobby.sendPacket(ask);
	    	}
	    }
	}

	// 显示收到的聊天消息
	public final void showChatMessage(final byte[] mcx, boolean table)
	{
		int[] tbhk=new int[1];
	    int offset;
		ChessGame laLib;
		if (!table)
		{
	 	    short gam_no=ByteCodec.decodeShort( mcx,0); //跟随的桌号
			laLib = this.lobby.findGame(gam_no);
		    offset=2;
		}
		else
		{
			offset=0;
			laLib=null;
		}
		String xswf=ByteCodec.decodeUtf8Prefixed(mcx,offset,tbhk);
	    offset+=tbhk[0];
	    long sn=ByteCodec.decodeLong(mcx,offset);
	    offset+=8;
	    //读取消息块个数
	    short abcde = ByteCodec.decodeShort( mcx,offset);
	    offset+=2;
	    offset+=2;
	    byte[][] blocks=new byte[abcde][];
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	    	short nnn = ByteCodec.decodeShort( mcx,offset);
	    	offset+=2;
	    	blocks[ttt]=new byte[nnn];
	    	System.arraycopy(mcx,offset,blocks[ttt],0,nnn);
		    offset+=nnn;
	    }
		TextStyle sd = new TextStyle(ChatLayout.textSize);
	    sd.foreColor =  new ArgbColor(128, 64, 0);
	    sd.fontSize =10;
	    FontTable.clampFont( sd);
        TextInputMessage tm=null;
     	if (table)
     		tm=new TextInputMessage(this.lobby.mySlotPanel.activeLayer,-1,1,0);
     	else
     		tm=new TextInputMessage(laLib.chatLayer,-1,1,0);

        String timstamp= TT365.formatTime(sn, false);
        timstamp+="  ";
	    TextInputMessage.appendText(tm, timstamp, sd); 
	    tm.lastTime=sn;
	    
	    sd = new TextStyle(ChatLayout.textSize);
	    sd.foreColor = new ArgbColor( 128, 0, 0);
	    sd.fontSize = 12;
	    FontTable.clampFont(sd);
	    String xswf1=xswf+": ";
        TextInputMessage.appendText(tm, xswf1, sd); 
        tm.startTime=this.lobby.getTimestamp(xswf);
        tm.text=xswf;
	    if (table)
	       this.lobby.mySlotPanel.activeLayer.insertElement(tm,false);
	    else if (laLib!=null)
	       laLib.chatLayer.insertElement(tm,false);
	    //解析各消息块：
	    for (int ttt=0; ttt<abcde; ttt++)
	    {
	      MessageBlock madt=MessageBlock.parse(blocks[ttt]);
	      if (madt.kind==MessageBlock.TYPE_PROFILE)
	      {
	        	ProfilePacket proxi3 = (ProfilePacket)madt;
	        	if (table)
	        		this.lobby.mySlotPanel.activeLayer.appendText(proxi3.nickname,proxi3.profile,false);
	        	else if (laLib!=null)
	        		laLib.chatLayer.appendText(proxi3.nickname,proxi3.profile,false);
		  }
	      else if (madt.kind==MessageBlock.TYPE_LINK)
	      {
	    	  LinkPacket ki = (LinkPacket)madt;
	    	  if (table)
	    	   {
	    		  LinkItem lix = new LinkItem(ki,this.lobby.mySlotPanel.activeLayer,0);
	    		  lix.bounds = lix.measure();
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(lix,false);
	    	   }
		       else if (laLib!=null)
		       {
		    	  LinkItem lix = new LinkItem(ki,laLib.chatLayer,0);
		    	  lix.bounds = lix.measure();
		          laLib.chatLayer.insertElement(lix,false);
		       }
	      }
	      else if (madt.kind==MessageBlock.TYPE_CONTACT)
		  {
	    	  ContactPacket ki = (ContactPacket)madt;
	    	  if (table)
	    	  {
	    		  CallItem lix = new CallItem(ki,this.lobby.mySlotPanel.activeLayer,0);
	    		  lix.bounds = lix.measure();
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(lix,false);
	    	  }
		      else if (laLib!=null)
		      {
		    	CallItem lix = new CallItem(ki,laLib.chatLayer,0);
		    	lix.bounds = lix.measure();
		        laLib.chatLayer.insertElement(lix,false);
		      }
		  }
	      else if (madt.kind==MessageBlock.TYPE_COMMAND)
	      {
	        CommandPacket ete=(CommandPacket)madt;
	        if (ChatManager.emoticonImage==null)
	       	   ChatManager.loadEmoticonImage();
	        ete.attachment= ChatManager.emoticonImage;
	        ete.priority=ChatLayout.lineHeight;
	        ete.channel=ChatLayout.lineHeight;
	    	if (table)
	    		this.lobby.mySlotPanel.activeLayer.insertElement(ete,false);
	    	else if (laLib!=null)
	            laLib.chatLayer.insertElement(ete,false);
	      }
	      else if (madt.kind==MessageBlock.TYPE_FILE_ELEMENT)
	      {
	    	  FileElement ete=(FileElement)madt;
	      	  // Files are read from the temp directory named by the sender's timestamp, where
	      	  // message 65 saved them.
	      	  File lf=new File( TT365.dirTemp,""+this.lobby.getTimestamp(xswf));
	      	  FrameCursor cursor = FrameCursor.load(new File( lf,ete.fileName));
	      	  ete.header = cursor;
	    	  ete.widthHint=cursor.frames.width;
	    	  ete.heightHint=cursor.frames.height;
	    	  if (table)
	    		  this.lobby.mySlotPanel.activeLayer.insertElement(ete,false);
	    	  else if (laLib!=null)
	              laLib.chatLayer.insertElement(ete,false);
	      }
	      else if (madt.kind==MessageBlock.TYPE_IMAGE)
	      {
	    	  System.out.println("It is IMG!");
	      }
	      else if (madt.kind==MessageBlock.TYPE_FILE)
	      {
	    	  System.out.println("It is FILE!");
	      }
	    }

	    PlainMessage mleaf=new PlainMessage();
 	    if (table)
 	    {
 	    	this.lobby.mySlotPanel.activeLayer.insertElement(mleaf,false);
 	    	// Scrolling is flagged only when the layer allows it. The zone view refreshes only
 	    	// with zone chat enabled, and a game only while its chat is visible.
 	    	if (!this.lobby.mySlotPanel.activeLayer.scrollDisabled)
 	    		this.lobby.mySlotPanel.activeLayer.scrollDirty=true;
 	    	if (this.lobby.hasDTChat)
 	    		this.lobby.mySlotPanel.setDirty(false);
 	    }
 	    else if (laLib!=null)
 	    {
 	    	laLib.chatLayer.insertElement(mleaf,false);
 	    	if (!laLib.chatLayer.scrollDisabled)
 	    		laLib.chatLayer.scrollDirty=true;
 	    	if (laLib.chatVisible)
 	    		laLib.refreshChat(false);
 	    }
	}

	/**
	 * Marks the reader stopped. Only when this thread is still the connection's reader does it set
	 * contextStep 6 and wake the connection thread waiting on its monitor. A null connection makes
	 * the check throw, and the catch swallows it.
	 */
	private void stopAndNotify()
	{
		synchronized (this) {
			if (!this.stopped)
				this.stopped = true;
		}
		try 
		{
			if (this==this.connection.reader)
			{
				synchronized (this.lobby.lock)
				{
					this.connection.contextStep=6;
				}
                synchronized(this.connection)
       		    {
       		      this.connection.notify();
       			}
			}
		}
		catch (Throwable lhy)
		{
		}
	}
	
	/**
	 * Reads into the free tail of the buffer, then lets processBuffer consume complete messages.
	 * End of stream, a full buffer or any error from processing ends the loop, and stopAndNotify
	 * always runs afterward.
	 */
	@Override
	public final void run()
	{
	    try 
		{
	        while (!stopped) 
	        {
	            // 计算可用的 buffer 空间
	            int remain = this.buffer.length - this.bufferCount;
	            // The buffer is full only if unconsumed bytes fill it; processBuffer grows it for
	            // incomplete large messages before this check is reached again.
	            if(remain <= 0) {
	                throw new IOException("buff full, bpos=" + bufferCount + ", recvBuf.length=" + buffer.length);
	            }

	            // 阻塞读取，直到读到数据
	            while(!stopped) {
	                // A read returning 0 bytes is retried. -1 means the peer closed the stream and
	                // is turned into an EOFException.
	                int count = input.read(buffer, bufferCount, remain);
	                if(count < 0) { 
	                    throw new EOFException("socket close!");
	                }
	                if(count > 0) {
	                    bufferCount += count;
	                }
	                if(count > 0) {
	                    break;
	                }
	            }
	            
	            processBuffer();
	        }
		} 
		catch (Throwable e) 
		{
			System.out.println("PL, ex1=" + e.toString());
			e.printStackTrace();
		}
		System.out.println("====================PL, the end=============");
		stopAndNotify();
	}
	
}
