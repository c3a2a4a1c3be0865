/*
 * Runs as a background thread that reads a framed byte stream from the server, splits it into
 * messages and applies each one to the session, its room view and its open games. run fills
 * recvBuf from the input stream and calls processBuffer, which handles every complete frame at the
 * front of the buffer and leaves a partial one in place for the next read. Acknowledgement frames
 * trim the ConnectionThread's shared sentQueue under that queue's own lock. Login, reconnect and
 * exit frames change ConnectionThread flags under app.lock and wake threads waiting on the
 * ConnectionThread monitor. Chat frames go through requestFiles, which first asks for any emoticon
 * files not yet cached on disk, and then through handleChat; the user's own sent chat lines are
 * redrawn by appendSay once their acknowledgement arrives.
 */
package com.tt365.board;

import android.util.Log;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.GeoUtils;
import com.tt365.Packet;
import com.tt365.ChatLayout;
import com.tt365.BaseView;
import com.tt365.BoardView;
import com.tt365.ListItem;
import com.tt365.Book;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.TextStyle;
import com.tt365.util.FontTable;
import com.tt365.util.ArgbColor;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.PlainMessage;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 消息数据包接收线程。
 */
public final class MessageReceiver extends Thread
{
	/**
	 * Session whose room, games, send method and lock every handler works through.
	 */
	public ChatSession app = null;
	/**
	 * Connection state shared with the sending side: sentQueue, sessionKey, attempts and the login
	 * and context flags. It is set to null after a login error.
	 */
	public ConnectionThread state = null;
	public InputStream cin = null;
	/**
	 * Checked by both run and processBuffer; once it is true, no further frame is processed and
	 * the read loop ends.
	 */
	public boolean closed = false; // 本线程是否已经关闭。
	/**
	 * Holds received bytes not yet consumed, starting at index 0. It starts at 5 KB, and
	 * processBuffer enlarges it with Arrays.copyOf when a frame announces a larger length.
	 */
	public byte[] recvBuf = new byte[1024 * 5];
	/**
	 * Number of valid bytes at the front of recvBuf; run appends after them and consume shifts the
	 * rest down.
	 */
	public int bufLen = 0;
	/**
	 * Set to 1 only while a game-opening frame (ids 22 and 30) is parsed and its moves replayed,
	 * then set back to 0.
	 */
	public byte busy = 0; // 本线程是否正在处理一个消息。
	
	public MessageReceiver(ChatSession app, ConnectionThread state, InputStream cin){
		// Only stores the references; the thread does nothing until start() runs run.
		this.app = app;
		this.state = state;
		this.cin = cin;
	}
	
	
	/**
	 * Colour code 0 gives the white-side text; every other value, including negatives, gives the
	 * black-side text.
	 */
	public static String colorName(int c){
		return c == 0 ? "白方" : "黑方";
	}
	
	/**
	 * Parses a decimal string and defers to the int overload; text that is not a number throws
	 * NumberFormatException.
	 */
	public static String colorName(String p){
		return colorName(Integer.parseInt(p));
	}
	
	/**
	 * 处理缓冲区中的所有完整的消息包(Packet)，遇到不完整的消息包时停止。
	 */
	private void processBuffer() throws Exception{
		// Every frame starts with a one-byte id. Ids -128 and 51 are one byte long, and id 52
		// carries a two-byte number, 3 bytes in all. Every other id has a two-byte payload length
		// and a two-byte message number before the payload, 5 + length bytes in all. The loop
		// stops at the first frame that is not fully buffered, or as soon as a handler sets
		// closed.
		while(this.bufLen > 0 && !this.closed)
		{
			byte msgID = this.recvBuf[0];
			if(msgID == -128)
			{
				// The id is consumed before replying, so the answer is sent once per received
				// byte.
				consume(1);
				BoardStub st = new BoardStub();
				st.type = 127;
				// The one-byte frame is answered at once with a BoardStub of type 127, sent
				// through the session.
				this.app.send(st);
				continue;
			}
			if(msgID == 52)
			{
				// With fewer than 3 bytes buffered, the break leaves the id in place so the next
				// read can complete the frame.
				if(this.bufLen >= 3)
				{
					short recvno = peekShort(1);
					consume(3);
					synchronized(this.state.sentQueue)
					{
						// Any such frame clears the connection warning. The write happens under
						// the sentQueue lock, which the sending side also uses.
						this.state.connWarned = false;
					}
					
					try
					{
						boolean todo_1 = true;
						// Drops acknowledged packets from the head of sentQueue until one is kept,
						// taking the lock again for each element. Types 17 and 19 are never
						// removed here; handleAck handles those. A head goes when its retryCount
						// is at most recvno or more than 10000 above it, so far-ahead numbers
						// count as wrapped-around old ones. With recvno 200, retryCount 150 or
						// 30000 is removed and 201 stops the loop.
						while(todo_1)
						{
							synchronized(this.state.sentQueue)
							{
								if(this.state.sentQueue.isEmpty())
								{
									todo_1 = false;
									continue;
								}
								Packet packet = (Packet)this.state.sentQueue.firstElement();
								if(packet.type != 17 && packet.type != 19 && (packet.retryCount <= recvno || packet.retryCount > recvno + 10000))
									this.state.sentQueue.removeElementAt(0); // 移除一个发送消息，因为这个消息已经发送成功了。
								else
									todo_1 = false;
							}
						}
					}
					catch(Throwable ex)
					{
						// A failure while trimming is only printed; the frame stays consumed and
						// parsing continues.
						ex.printStackTrace();
					}
					continue;
				}
				break;
			}
			if(msgID == 51)
			{
				// Answered with a type 52 packet whose payload is sessionKey, the last accepted
				// message number, as two bytes.
				consume(1);
				Packet snd = new Packet();
				snd.type = 52;
				snd.payload = ByteCodec.encodeShort(this.state.sessionKey);
				
				this.app.send(snd);
				continue;
			}
			
			// Header is 1 id byte, 2 length bytes and 2 message-number bytes. A length of 10 means
			// a 15-byte frame; with bufLen 12 the code falls through to the break and waits for
			// more bytes.
			if(3 <= this.bufLen){
				int msgLength = peekShort(1);
				// A negative length, or one over 200 KB, throws; the exception ends run and with
				// it this receiver.
				if(msgLength < 0 || msgLength > 1024 * 200)
					throw new Exception("msgID==MMS.Logined, msgL=" + msgLength);
				// Grows the buffer so the whole frame fits; without this, a frame larger than
				// recvBuf could never be completed and run would fail with a full buffer.
				if(3 + 2 + msgLength > this.recvBuf.length)
					this.recvBuf = Arrays.copyOf(this.recvBuf, 3 + 2 + msgLength);
				if(3 + msgLength + 2 <= this.bufLen)
				{
					short msgno = peekShort(3);
					// The payload starts at offset 5 and is copied out before consume shifts the
					// buffer over it.
					byte[] bs = new byte[msgLength];
					System.arraycopy(this.recvBuf, 3 + 2, bs, 0, msgLength);
					consume(3 + 2 + msgLength);
					// Any complete frame resets the reconnect attempts counter, under app.lock.
					synchronized(this.app.lock)
					{
						if(this.state.attempts > 0){
							this.state.attempts = 0;
						}
					}
					
					// Duplicate filter. A frame is handled only if its number is 1 or higher than
					// sessionKey, the last accepted number. With sessionKey 7, number 7 is
					// skipped, 8 is applied and becomes the new key, and 1 restarts the sequence.
					// A skipped frame has already been consumed.
					if(msgno == 1 || msgno > this.state.sessionKey){
						this.state.sessionKey = msgno;
					}
					else
					{
						continue;
					}
					
					Log.i("KKK", "=========msgID=" + msgID);
					if(msgID == 78 || msgID == 80)
					{
						Log.i("KKK", "It is Moved!");
						// Move payloads start with the game id; the whole payload goes to that
						// game's applyMove, and moves for an unknown game are dropped.
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							wB.applyMove(msgID, bs, true);
						}
					}
					else if(msgID == 3)
					{
						System.out.println("It is Logined!");
						// Login reply layout: table count (2 bytes), user id (2 bytes), title
						// length (1 byte), then the title bytes, decoded with the platform default
						// charset. The user id also seeds seatId and currentTurn.
						short tableCount = ByteCodec.decodeShort(bs, 0);
						this.app.tableCount = tableCount;
						short userId = ByteCodec.decodeShort(bs, 2);
						this.app.userId = userId;
						this.app.seatId = this.app.currentTurn = userId;
						byte titleL = bs[4];
						TT365.currentTitle = new String(bs, 5, titleL);
						// hasLogined is set before the session callbacks run. The session is then
						// bound under its id, and its id is queued with the main view.
						this.state.hasLogined = true;
						this.app.onLogined();
						
						TT365.mainView.resume();
						
						this.app.refreshTables();
						
						TT365.bindSession(this.app.sessionId, this.app);
						
						TT365.clickState = 0;
						TT365.queueMessage(this.app.sessionId);
						this.app.onReady();
					}
					else if(msgID == 34)
					{
						// Layout shared by ids 34, 36 and 38: two shorts and one byte, packed into
						// a three-element coordinate for the room view. Id 34 sets slot index 0
						// with value 1.
						short[] coordi = new short[3];
						try
						{
							coordi[0] = ByteCodec.decodeShort(bs, 0);
							coordi[1] = ByteCodec.decodeShort(bs, 2);
							coordi[2] = bs[4];
							this.app.room.setSlot(coordi, 0, (byte)1);
							
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
						
					}
					else if(msgID == 36)
					{
						// Same coordinate layout, but slot index 1 is set; errors here are
						// swallowed without a trace.
						short[] coordi = new short[3];
						try
						{
							coordi[0] = ByteCodec.decodeShort(bs, 0);
							coordi[1] = ByteCodec.decodeShort(bs, 2);
							coordi[2] = bs[4];
							this.app.room.setSlot(coordi, 1, (byte)1);
							
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 38)
					{
						// Same coordinate layout; the room clears the slot instead of setting it.
						short[] coordi = new short[3];
						try
						{
							coordi[0] = ByteCodec.decodeShort(bs, 0);
							coordi[1] = ByteCodec.decodeShort(bs, 2);
							coordi[2] = bs[4];
							this.app.room.clearSlot(coordi);
							
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else if(msgID == 63)
					{
						try
						{
							System.out.println("It is YaoQinged!");
							// Invitation layout: table id, invited user and inviting user, two
							// bytes each. Only invitations addressed to this user's id are acted
							// on.
							short tableId = ByteCodec.decodeShort(bs, 0);
							short toUserID = ByteCodec.decodeShort(bs, 2);
							short fromUserID = ByteCodec.decodeShort(bs, 4);
							if(toUserID == this.app.userId){
								// A visible session shows the invitation as a dialog when the room
								// is the selected listener, and otherwise queues it in the room.
								// The key is "table-to-from", e.g. "12-5-9".
								if(this.app.visible){
									String name = new StringBuilder().append(tableId).append("-").append(toUserID).append("-").append(fromUserID).toString();
									if(TT365View.getSelectedListener() == this.app.room){
										TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + this.app.sessionId + ":" + name);
									}else
										this.app.room.queueMessage(name);
									
								}
								else
								{// 回应这个邀请!
									// A hidden session answers on its own with a 7-byte type 49
									// packet: marker byte 62, then the same three shorts in the
									// same order. Frames 48 and 50 whose first byte is 62 take
									// separate paths below.
									Packet snd = new Packet();
									snd.type = 49;
									byte[] s2 = ByteCodec.encodeShort(tableId);
									byte[] t2 = ByteCodec.encodeShort(toUserID);
									byte[] s3 = ByteCodec.encodeShort(fromUserID);
									snd.payload = new byte[7];
									snd.payload[0] = 62;
									System.arraycopy(s2, 0, snd.payload, 1, 2);
									System.arraycopy(t2, 0, snd.payload, 3, 2);
									System.arraycopy(s3, 0, snd.payload, 5, 2);
									
									this.app.send(snd);
								}
							}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else if(msgID == 39)
					{
						System.out.println("It is ClearTable!");
						// The whole table is cleared by its id; errors from the room are
						// swallowed.
						short tableId = ByteCodec.decodeShort(bs, 0);
						try
						{
							this.app.room.clearSlot((int)tableId);
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 15)
					{
						this.handlePlayerInfo(bs);
					}
					else if(msgID == 16)
					{
						Log.i("KKK", "It is EUR! hasEUR=" + this.state.contextSaved);
						try
						{
							// Marks the player-list context as received; after this,
							// handlePlayerInfo also adds each player's title to the room's left
							// list. Drag and scroll state are reset and the list is marked dirty
							// so it redraws.
							if(!this.state.contextSaved)
							{
								this.state.contextSaved = true;
							}
							this.app.room.dragging = false;
							this.app.room.leftPanelHandler.clampScroll();
							this.app.room.leftPanelHandler.listData.dirty = true;
							TT365.isCurrentMark(this.app.room);
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 40)
					{
						Log.i("KKK", "It is Matched!");
						// openFrame with false builds the game frame for a match. The start sound
						// plays only for a seated player, not an observer, and only when the
						// game's playStartSound is set.
						ChessGame wB = this.app.openFrame(bs, false);
						if(wB != null)
						{
							wB.setReadyFlag(true);
							
							if(!wB.observing && wB.playStartSound){
								TT365.recordEvent(R.raw.tiptoe_thru_the_tulips);
							}
						}
					}
					else if(msgID == 24)
					{
						System.out.println("It is TableOver!");
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							short userId = ByteCodec.decodeShort(bs, 2);
							// Finds the seat whose player index equals the leaving user; if none
							// matches, seat 0 is passed to onPlayerExit.
							int j = 0;
							for(; j < wB.playerInfos.length; j++){
								if(userId == wB.playerInfos[j].index)
									break;
							}
							if(j >= wB.playerInfos.length)j = 0;
							wB.onPlayerExit(j);
						}
					}
					else if(msgID == 48)
					{
						Log.i("KKK", "It is Agreeed!");
						// Agreement frames whose first byte is 62 are ignored here; all others go
						// to handleDecision.
						if(bs[0] != 62)
							this.handleDecision(msgID, bs);
					}
					else if(msgID == 50)
					{
						Log.i("KKK", "It is DisAgreeed!");
						if(bs[0] != (byte)62)
						{
							this.handleDecision(msgID, bs);
							
						}
						else
						{
							// Invitation refusal: the user id at offset 3 is looked up to name the
							// refuser in the dialog; without a match a generic refusal text is
							// shown.
							short userId = ByteCodec.decodeShort(bs, 3);
							Book player = this.app.findInfoById(userId);
							String errmsg = "您的邀请被拒绝！";
							if(player != null)
							{
								errmsg = "[" + player.title + "]拒绝了您的邀请！";
							}
							TT365.mainView.showDialog(errmsg, 0, null);
						}
					}
					else if(msgID == 122)
					{
						System.out.println("It is Stoped!");
						try
						{
							short stopTm = ByteCodec.decodeShort(bs, 0);
							// The stop value is the first short of the payload; any error from the
							// session is swallowed.
							this.app.handleStop(stopTm);
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 31)
					{
						System.out.println("It is Disconnected!");
						try
						{
							// 掉线！
							short gameID = ByteCodec.decodeShort(bs, 0);
							short userID = ByteCodec.decodeShort(bs, 2);
							ChessGame wB = this.app.findGame(gameID);
							if(wB != null)
							{
								this.app.findInfoById(userID);
							}
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 32)
					{
						System.out.println("It is Resumed!");
						try
						{
							short gameID = ByteCodec.decodeShort(bs, 0);
							short userID = ByteCodec.decodeShort(bs, 2);
							ChessGame wB = this.app.findGame(gameID);
							if(wB != null)
							{
								Book from = this.app.findInfoById(userID);
								if(from != null)
								{
									Object[] os = new Object[4];
									synchronized(wB)
									{
										// Runs under the game's monitor. If the byte at offset 4
										// equals this client's seat, pauseRequested is cleared,
										// otherwise resignOffered. Frame 42 sets the same two
										// flags when a seated player leaves.
										if(bs[4] == wB.seat)
										{
											os[0] = "下家";
											wB.pauseRequested = false;
										}
										else
										{
											os[0] = "上家";
											wB.resignOffered = false;
										}
									}
									os[1] = from.title;
									os[2] = new StringBuilder(String.valueOf(from.score)).toString();
									os[3] = from.level;
								}
							}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else if(msgID == 26)
					{
						Log.i("KKK", "It is Begined!");
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							// The begin frame is wrapped as a type 26 Packet around the raw
							// payload and queued on the game instead of being handled on this
							// thread.
							Packet pk = new Packet();
							pk.type = 26;
							pk.payload = bs;
							wB.enqueueEvent(pk);
						}
					}
					else if(msgID == 71)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							// The shorts after the game id are the new bounds, and element 4 also
							// becomes the clock state. The view is then told "session:game:ST:1",
							// e.g. "3:17:ST:1" for session 3 and game 17.
							short[] bounds2 = ByteCodec.decodeShorts(bs, 2);
							wB.clockState = (byte)bounds2[4];
							wB.setBounds(bounds2);
							
							String s = new StringBuilder().append(this.app.sessionId).append(":").append(gameId).append(":ST:").append("1").toString();
							TT365View.sendDBF(s);
						}
					}
					else if(msgID == 83)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							short[] bounds2 = ByteCodec.decodeShorts(bs, 2);
							// Same bounds update as id 71, followed by a time-control reload and
							// setGameOver(true).
							wB.setBounds(bounds2);
							
							wB.loadTimeControl();
							wB.setGameOver(true);
						}
					}
					else if(msgID == 46 || msgID == 73)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							// For id 46 the view gets code 45 and a board state of 0. For id 73 it
							// gets code 72 and the short at offset 3. Session 3, game 17, type
							// byte 1 and id 73 with state 40 give "3:17:AG:72:1:40".
							byte undoType = bs[2];
							short boardState = 0;
							int number = 45;
							if(msgID == 73)
							{
								number = 72;
								undoType = bs[2];
								boardState = ByteCodec.decodeShort(bs, 3);
							}
							
							String str = new StringBuilder().append(this.app.sessionId).append(":").append(wB.gameId).append(":AG:").append(number).append(":").append(undoType).append(":").append(boardState).toString();
							TT365View.sendDBF(str);
						}
					}
					else if(msgID == 75)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							// The byte at offset 2 is the timed-out colour. It names the side in
							// the text, and 2 minus it goes to endGame, so 0 gives 2 and 1 gives
							// 1.
							String colorName = colorName(bs[2]);
							
							wB.endGame(2 - bs[2], "[" + colorName + "]超时被判负！");
						}
					}
					else if(msgID == 44)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							// Same colour arithmetic as the timeout branch, with the resignation
							// text.
							String colorName = colorName(bs[2]);
							
							int color = (2 - bs[2]);
							wB.endGame(color, "[" + colorName + "]认输了！");
						}
					}
					else if(msgID == 24)
					{
						short gameId = ByteCodec.decodeShort(bs, 0);
						ChessGame wB = this.app.findGame(gameId);
						if(wB != null)
						{
							wB.onPlayerExit(ByteCodec.decodeShorts(bs, 2)[0]);
						}
					}
					else if(msgID == 22 || msgID == 30)
					{
						// busy stays 1 while the opening frame is parsed and its moves replayed,
						// and returns to 0 even when openFrame returns null.
						this.busy = 1;
						if(msgID == 22)
							System.out.println("It is OnLooked!");
						else
							System.out.println("It is Continued!");
						ChessGame wB = this.app.openFrame(bs, true);
						if(wB != null)
						{
							// Offsets: two used times at 7 and 9, then for each side a minutes
							// value and a move count, at 11/13 and 15/17. Minutes become
							// milliseconds, so 10 gives 600000 ms. Both sides' time left starts
							// from side 0's value.
							int p = 7;
							for(int i = 0; i < 2; i++){
								wB.usedTimes[i] = ByteCodec.decodeShort(bs, p);
								p += 2;
							}
							for(int i = 0; i < 2; i++){
								wB.willTimeN[i] = ByteCodec.decodeShort(bs, p);
								wB.willTimeMs[i] = wB.willTimeN[i] * 60 * 1000;
								p += 2;
								wB.willMoveN[i] = ByteCodec.decodeShort(bs, p);
								wB.movesLeft[i] = wB.willMoveN[i];
								p += 2;
								System.out.println("wB.willTimeN[" + i + "]=" + wB.willTimeN[i] + ", wB.willMoveN[" + i + "]=" + wB.willMoveN[i]);
							}
							wB.timeLeft[0] = wB.timeLeft[1] = wB.willTimeMs[0];
							// Bytes 19 to 22 hold the countdown flag, a seat state, and whether
							// that state applies to seat 0 and to seat 1. The p increments keep p
							// in step so that it reaches 23 before the move count.
							if(bs[19] == 1)
								wB.countdown = true;
							else
								wB.countdown = false;
							p++;
							byte seatState = bs[20];
							p++;
							if(bs[21] == 1)
								wB.setSeatState(0, seatState, false);
							p++;
							if(bs[22] == 1)
								wB.setSeatState(1, seatState, false);
							p++;
							if(bs.length > 19)
							{
								// The move count is at offset 23 and moves start at 25, each one
								// id byte plus 11 bytes, so move i begins at 25 + 12 * i. Only ids
								// 78 and 80 are replayed through applyMove; other ids still
								// advance p.
								short msz = ByteCodec.decodeShort(bs, 23);
								p += 2;
								System.out.println("msz=" + msz);
								// 逐个重放已经走过的棋步。
								for(int i = 0; i < msz; i++){
									byte moveId = bs[p];
									p++;
									byte[] move = new byte[11];
									System.out.println("bs.length=" + bs.length + ", p=" + p);
									System.arraycopy(bs, p, move, 0, move.length);
									p += move.length;
									if(moveId == 78 || moveId == 80)
									{
										System.out.println("It is Moved!");
										wB.applyMove(moveId, move, true);
									}
								}
							}
							TT365.isCurrentMark((BaseView)wB);
						}
						this.busy = 0;
					}
					else if(msgID == 41)
					{
						System.out.println("It is AddObservered!");
						try
						{
							// Observers are stored as the decimal text of the user id, and a user
							// already listed is not added again. The overlay gets a row of
							// observer label, title, score and level and is re-sorted. It is
							// redrawn only when this game's panel is selected, drawable and free
							// of dialogs.
							short gameID = ByteCodec.decodeShort(bs, 0);
							short userID = ByteCodec.decodeShort(bs, 2);
							ChessGame wB = this.app.findGame(gameID);
							if(wB != null && !wB.hasObserver(String.valueOf(userID)))
							{
								wB.addObserver(String.valueOf(userID));
								if(wB.boardOverlay != null && wB.boardOverlay.tableData != null)
								{
									Book from = this.app.findInfoById(userID);
									if(from != null)
									{
										String[] row = {"旁观", from.title, String.valueOf(from.score), String.valueOf(from.level)};
										wB.boardOverlay.tableData.addRow(row);
										wB.boardOverlay.tableData.sortOrder();
										ListItem l = TT365View.getSelectedPanel();
										if(l != null && l == wB.listItem && (wB.canDraw || wB.chatState == 2) && !wB.hasDialogs())
										{
											wB.boardOverlay.redraw();
											wB.drawPending();
										}
									}
								}
							}
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 42)
					{
						System.out.println("It is RemoveObservered!");
						try
						{
							short gameID = ByteCodec.decodeShort(bs, 0);
							short userID = ByteCodec.decodeShort(bs, 2);
							ChessGame wB = this.app.findGame(gameID);
							if(wB != null)
							{
								wB.removeObserver(String.valueOf(userID));
								try
								{
									if(wB.boardOverlay != null && wB.boardOverlay.tableData != null)
									{
										Book from = this.app.findInfoById(userID);
										if(from != null)
										{
											// Rows are removed by matching the title in column 1,
											// then re-sorted and redrawn under the same conditions
											// as when an observer is added.
											wB.boardOverlay.tableData.removeRow(from.title, 1);
											wB.boardOverlay.tableData.sortOrder();
											ListItem l = TT365View.getSelectedPanel();
											if(l != null && l == wB.listItem && (wB.canDraw || wB.chatState == 2) && !wB.hasDialogs())
											{
												wB.boardOverlay.redraw();
												wB.drawPending();
											}
										}
									}
								}
								catch(Throwable ex)
								{}
								// 离开的是否是桌上的游戏者。
								int seat = -1;
								// Checks whether the leaving user holds one of the two seats. Its
								// own seat sets pauseRequested, the other seat sets resignOffered,
								// and the view is refreshed; plain observers leave both flags
								// alone.
								for(int i = 0; i < 2; i++){
									if(userID == wB.playerInfos[i].index)
									{
										seat = i;
										break;
									}
								}
								if(seat != -1)
								{
									if(seat == wB.seat)
										wB.pauseRequested = true;
									else
										wB.resignOffered = true;
									TT365.isCurrentMark((BaseView)wB);
								}
							}
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 29)
					{
						// Zone frame: the zone id, then a length-prefixed title that replaces the
						// current title.
						short zoneId = ByteCodec.decodeShort(bs, 0);
						TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(bs, 2, new int[1]);
						this.state.zoneNo = zoneId;
					}
					else if(msgID == 27)
					{
						System.out.println("It is RLogin!");
						try
						{
							// 断线重连!
							this.closed = true;
							synchronized(this.app.lock)
							{
								this.state.disconnected = true;
								this.state.attempts = 5;
								this.state.contextStep = 6;
							}
							try
							{
								synchronized(this.state)
								{
									this.state.notify();
								}
							}
							catch(Throwable ex)
							{}
							try
							{
								if(this.app.games != null)
								{
									for(int i = 0; i < this.app.games.size(); i++){
										ChessGame wB = (ChessGame)this.app.games.get(i);
										if(wB != null)
											wB.needResync = true;
									}
								}
							}
							catch(Throwable ex)
							{}
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 4)
					{
						System.out.println("It is ErrLogin!");
						try
						{
							// The error text comes first in the payload; a null result falls back
							// to a default login-error text. The main view is resumed before the
							// dialog.
							int[] dlen = new int[1];
							String size = ByteCodec.decodeUtf8Prefixed(bs, 0, dlen);
							if(size == null)
								size = "登录错误！";
							Log.i("KKK", "errmsg=" + size);
							TT365.mainView.resume();
							TT365.mainView.showDialog(size, 0, null);
							
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
						try
						{
							// Shuts the receiver down: marks the session over, stops and closes
							// the connection, drops the state reference and calls finish. closed
							// also ends the loops in processBuffer and run.
							this.closed = true;
							this.app.over = true;
							if(this.state != null)
							{
								this.state.stopped = true;
								this.state.close();
								this.state = null;
							}
							this.finish();
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 124)
					{
						System.out.println("It is Status!");
						try
						{
							int[] dlen = new int[1];
							// The status text starts after two bytes; a missing or empty text
							// shows no dialog.
							String size = ByteCodec.decodeUtf8Prefixed(bs, 2, dlen);
							if(size != null && !size.equals(""))
								TT365.mainView.showDialog(size, 0, null);
							
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 123)
					{
						System.out.println("It is Exited!");
						try
						{
							// Sets over, closed and stopped, then wakes whatever waits on the
							// state monitor.
							this.app.over = true;
							this.closed = true;
							
							if(this.state != null){
								this.state.stopped = true;
							}
							synchronized(this.state)
							{
								this.state.notify();
							}
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 59)
					{
						try
						{
							// Keeps the raw frame on the room as a type 59 Packet, together with
							// the short at offset 1. It then makes the room the main view's chat
							// view and passes "TT_NDTSetPass" to the view's log call.
							Packet pk = new Packet();
							pk.type = 59;
							pk.payload = bs;
							this.app.room.outgoingMessage = pk;
							this.app.room.lastCellRow = ByteCodec.decodeShort(bs, 1);
							TT365.mainView.chatView = this.app.room;
							TT365.mainView.log("TT_NDTSetPass");
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else if(msgID == 125)
					{
						Log.i("KKK", "It is MSStatus!");
						// This status frame carries acknowledgements of the user's own chat lines;
						// see handleAck.
						this.handleAck(bs);
					}
					else if(msgID == 18)
					{
						try
						{
							Log.i("KKK", "It is ZoneChated, app.hasDTChat=" + this.app.enabled);
							// Room chat (id 18) is handled only when app.enabled is set and passes
							// simple true. Game chat (id 20) below passes false, so its payload is
							// read with a leading game id. Both play a sound when sound is
							// enabled.
							if(this.app.enabled)
							{
								this.requestFiles(bs, msgno, true);
								if(TT365.soundEnabled)
									TT365.recordEventSecondary(R.raw.bird1);
							}
						}
						catch(Throwable ex)
						{
							ex.printStackTrace();
						}
					}
					else if(msgID == 20)
					{
						try
						{
							this.requestFiles(bs, msgno, false);
							if(TT365.soundEnabled)
								TT365.recordEventSecondary(R.raw.bird1);
						}
						catch(Throwable ex)
						{}
					}
					else if(msgID == 64)
					{
						Log.i("KKK", "It is AskZCBQ!");
						// Request for an emoticon file. The first string names the file under
						// biaoqsDir and the second is echoed back. The reply is a type 65 packet:
						// echoed string, existence flag byte, current user name and file name,
						// followed, when the file exists, by an 8-byte modification time, a 4-byte
						// length and the file bytes.
						int[] dlen = new int[1];
						char ch = 0;
						String my = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
						ch += dlen[0];
						String friend = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
						ch = 0;
						
						File fil = new File(TT365.biaoqsDir, my);
						byte[] s1 = ByteCodec.encodeUtf8Prefixed(friend);
						byte[] t1 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
						byte[] t2 = ByteCodec.encodeUtf8Prefixed(my);
						// Flag 0 is sent when the name resolves outside biaoqsDir, for example
						// through "..", or when the file does not exist.
						if(!isWithin(TT365.biaoqsDir, fil) || !fil.exists())
						{
							byte[] x5 = new byte[s1.length + 1 + t1.length + t2.length];
							
							System.arraycopy(s1, 0, x5, 0, s1.length);
							ch += s1.length;
							x5[ch++] = (byte)0; // 文件不存在!
							System.arraycopy(t1, 0, x5, ch, t1.length);
							ch += t1.length;
							
							System.arraycopy(t2, 0, x5, ch, t2.length);
							ch += t2.length;
							Packet snd = new Packet();
							snd.type = 65;
							snd.payload = x5;
							
							this.app.send(snd);
						}
						else
						{
							long lastModified = fil.lastModified();
							// The buffer is sized to the file length read at this moment;
							// readFully fills exactly that many bytes or throws.
							int chLen = (int)fil.length();
							byte[] x5 = new byte[s1.length + 1 + 8 + 4 + t1.length + t2.length + chLen];
							System.arraycopy(s1, 0, x5, 0, s1.length);
							ch += s1.length;
							x5[ch++] = (byte)1; // 文件存在!
							System.arraycopy(t1, 0, x5, ch, t1.length);
							ch += t1.length;
							
							System.arraycopy(t2, 0, x5, ch, t2.length);
							ch += t2.length;
							
							byte[] ts1 = ByteCodec.encodeLong(lastModified);
							byte[] cs = ByteCodec.encodeInt(chLen);
							
							System.arraycopy(ts1, 0, x5, ch, ts1.length);
							ch += ts1.length;
							System.arraycopy(cs, 0, x5, ch, cs.length);
							ch += cs.length;
							
							FileInputStream fin = null;
							try
							{
								fin = new FileInputStream(fil);
								new java.io.DataInputStream(fin).readFully(x5, ch, chLen);
								
							}
							catch(Throwable ex)
							{
								x5[s1.length] = (byte)0; // 文件不存在! not read: never sent as zeros
							}
							// The stream is closed whether or not the read succeeded, and the
							// reply is sent in both cases.
							FileUtil.closeQuietly(fin);
							Packet snd = new Packet();
							snd.type = 65;
							snd.payload = x5;
							
							this.app.send(snd);
						}
						
					}
					else if(msgID == 65)
					{
						Log.i("KKK", "It is AskZCBQed!");
						
						int[] dlen = new int[1];
						
						char ch = 0;
						// Reply layout: flag byte, name, file id, then for flag 1 an 8-byte time
						// and a 4-byte length before the bytes. Flags -1 and 0 report the file as
						// missing to the session.
						byte isok = bs[ch++]; // 文件是否存在!
						String my = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
						ch += dlen[0];
						String friend = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
						ch += dlen[0];
						
						if(isok == (byte) - 1 || isok == (byte)0)
						{
							// 这个表情文件不存在!
							this.app.onFileMissing(my, this);
						}
						else if(isok == (byte)1)
						{
							// 赶紧存下来！
							long lm = ByteCodec.decodeLong(bs, ch);
							ch += 8;
							int flen = ByteCodec.decodeInt(bs, ch);
							ch += 4;
							File dir = new File(TT365.dirTemp, "" + this.app.getTimestamp(my));
							File x5 = new File(dir, friend);
							File bsdir = new File(dir, friend + "_");
							if(!isWithin(dir, x5) || !isWithin(dir, bsdir))
							{
								this.app.onFileMissing(my, this);
								continue;
							}
							if(!dir.exists())
								dir.mkdirs();
							if(x5.exists())
								x5.delete();
							x5.createNewFile();
							// 存储文件大小和时间戳到指定文件夹中。
							
							if(!bsdir.exists())
								bsdir.mkdir();
							File dirFile = new File(bsdir, "etag");
							if(dirFile.exists())
								dirFile.delete();
							
							dirFile.createNewFile();
							
							FileOutputStream fout = null;
							boolean written = false;
							try
							{
								fout = new FileOutputStream(x5);
								// Writes every byte after the header into the file.
								fout.write(bs, ch, bs.length - ch);
								fout.flush();
								written = true;
								
							}
							catch(Throwable ex)
							{}
							FileUtil.syncAndClose(fout);
							// On a failed write both the file and its etag are deleted, so no
							// partial file is left beside an etag, and the session is told the
							// file is missing.
							if(!written)
							{
								x5.delete();
								dirFile.delete();
								this.app.onFileMissing(my, this);
								continue;
							}
							fout = null;
							try
							{
								fout = new FileOutputStream(dirFile);
								// The etag holds 12 bytes: the modification time (8), then the
								// announced length (4). This is the pair requestFiles compares.
								byte[] ts1 = ByteCodec.encodeLong(lm);
								byte[] cs = ByteCodec.encodeInt(flen);
								fout.write(ts1);
								fout.write(cs);
								fout.flush();
								
							}
							catch(Throwable ex)
							{}
							FileUtil.syncAndClose(fout);
							// The session is told only after both the file and its etag have been
							// written.
							this.app.onFileReceived(my, friend, this);
						}
					}
					else
					{
						System.out.println("What is this? msgID=" + msgID);
					}
					continue;
				}
			}
			break;
		}
	}
	
	/**
	 * 结束当前信息处理线程。
	 */
	private void finish(){
		// Marks the thread closed. Only if this receiver is still the state's listener does it set
		// contextStep 6 under app.lock and notify the state monitor, so a receiver that was
		// replaced leaves the newer connection alone. Any error in that step is swallowed.
		synchronized(this){
			if(this.closed == false)
				this.closed = true;
		}
		try
		{
			if(this == state.listener)
			{
				synchronized(app.lock)
				{
					state.contextStep = 6;
				}
				synchronized(state)
				{
					state.notify();
				}
			}
		}catch(Throwable ex)
		{}
	}
	
	/**
	 * 判断文件是否位于指定文件夹之内。
	 */
	private static boolean isWithin(File dir, File f) throws IOException{
		// Compares canonical paths, which resolve ".." and symbolic links, and fails with
		// IOException if one cannot be built.
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		// The separator appended to the base keeps a sibling such as /data/emo2 from passing as
		// inside /data/emo; the directory itself also counts as outside.
		return f.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * 从缓冲区中截掉前面指定的若干字节。
	 * @param n
	 */
	private void consume(int n) throws Exception{
		// Counts of zero, negative or larger than the buffer are ignored; asking for more than
		// bufLen throws. The remaining bytes move to index 0, e.g. bufLen 15 and n 5 leave 10
		// bytes starting at 0.
		if(n <= 0 || n > this.recvBuf.length)
			return;
		if(this.bufLen < n)
			throw new Exception("bpos<st");
		this.bufLen -= n;
		System.arraycopy(this.recvBuf, n, this.recvBuf, 0, this.bufLen);
	}
	
	/**
	 * 处理一个网络确认包(Packet)，通知消息发送成功。
	 * @param bs
	 */
	private void handleAck(byte[] bs){
		// Payload layout: type byte, where 17 echoes into the room and 19 into a game, then gid at
		// offset 2 for type 17 or at 4 for type 19, then the message number and an 8-byte time.
		// Any other type is ignored.
		int x = 1;
		byte msgid2 = bs[0];
		Log.i("KKK", "msgid2=" + msgid2);
		if(msgid2 != 17 && msgid2 != 19)
			return;
		if(msgid2 == 19)
			x = 3; // 包括了 gameID
		x++;
		short gid = ByteCodec.decodeShort(bs, x);
		x += 2;
		short msgno = ByteCodec.decodeShort(bs, x);
		x += 2;
		long tm = ByteCodec.decodeLong(bs, x);
		try
		{
			// Heads numbered below msgno, or more than 10000 above it, are dropped as settled;
			// e.g. msgno 50 removes 48 and 49 and stops at 50. A head matching type and number is
			// drawn by appendSay with gid and the time, and it stays in the queue. A mismatch is
			// only printed.
			while(true){
				synchronized(this.state.sentQueue)
				{
					if(this.state.sentQueue.isEmpty())
						return;
					Packet msgi = (Packet)this.state.sentQueue.firstElement();
					Log.i("KKK", "msgi.bkpSendMsgno=" + msgi.retryCount + ", msgno=" + msgno);
					if(msgi.retryCount < msgno || msgi.retryCount > msgno + 10000)
					{
						this.state.sentQueue.removeElementAt(0); // 移除一个发送消息，因为这个消息已经发送成功了。
						continue;
					}
					if(msgi.type == 17 && msgi.retryCount == msgno){
						this.appendSay(msgi, tm, gid, true);
						if(TT365.soundEnabled)
							TT365.recordEventSecondary(R.raw.bird1);
					}
					else if(msgi.type == 19 && msgi.retryCount == msgno)
					{
						this.appendSay(msgi, tm, gid, false);
						if(TT365.soundEnabled)
							TT365.recordEventSecondary(R.raw.bird1);
					}
					else
					{
						System.out.println("error, msgi.type=" + msgi.type + ", msgi.bkpSendMsgno=" + msgi.retryCount);
					}
					return;
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 查看2个字节并转化为一个短整型数值，字节不足时返回-1。
	 * @param start
	 * @return
	 */
	private short peekShort(int start){
		// Reads a big-endian signed short at start without consuming anything: bytes 0x01 0x2C
		// give 300, and 0xFF 0xFE give -2. Returns -1 when fewer than two bytes are buffered,
		// which is why callers check bufLen first.
		int L = -1;
		if(this.bufLen >= start + 2){
			L = (short)(this.recvBuf[start + 0] << 8);
			L += (this.recvBuf[start + 1] & 0xff);
		}
		return (short)L;
		
	}
	
	/**
	 * 加载其他游戏者的信息。
	 * @param bs
	 */
	private void handlePlayerInfo(byte[] bs){
		try
		{
			// Layout: name, 8-byte general id, client type, title, then score, wins and a second
			// count (4 bytes each), player index, a count-prefixed list of table ids followed by
			// one seat byte per table, a count-prefixed list of marks, then a single table id, and
			// seat, state, status and playing bytes. Latitude and longitude follow as strings with
			// one-byte lengths.
			int[] dlen = new int[1];
			String name = ByteCodec.decodeUtf8Prefixed(bs, 0, dlen);
			char ch = 0;
			ch += dlen[0];
			long generalID = ByteCodec.decodeLong(bs, ch);
			ch += 8;
			String clientType = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
			ch += dlen[0];
			String title = ByteCodec.decodeUtf8Prefixed(bs, ch, dlen);
			ch += dlen[0];
			int score = ByteCodec.decodeInt(bs, ch);
			ch += 4;
			int succNum = ByteCodec.decodeInt(bs, (ch));
			ch += 4;
			int maxLianSheng = ByteCodec.decodeInt(bs, ch);
			ch += 4;
			byte lv = 100;
			// The rate is wins as a percentage of both counts, e.g. 30 and 10 give 75. When the
			// second count is 0 the rate stays 100.
			int total = succNum + maxLianSheng;
			if(total > 0 && maxLianSheng != 0)
				lv = (byte)(succNum * 100 / total);
			
			Book p = new Book(name, clientType, title, score, succNum, maxLianSheng, lv);
			p.userId = generalID;
			p.index = ByteCodec.decodeShort(bs, ch);
			ch += 2;
			
			short nn = ByteCodec.decodeShort(bs, ch);
			ch += 2;
			
			short[] tableId = new short[nn];
			byte[] orderLocalID = new byte[nn];
			if(nn > 0){
				for(int i = 0; i < tableId.length; i++){
					tableId[i] = ByteCodec.decodeShort(bs, ch);
					ch += 2;
				}
				System.arraycopy(bs, ch, orderLocalID, 0, nn);
				ch += nn;
			}
			
			short markCount = ByteCodec.decodeShort(bs, ch);
			ch += 2;
			short[] marks = new short[markCount];
			for(int i = 0; i < marks.length; i++){
				marks[i] = ByteCodec.decodeShort(bs, ch);
				ch += 2;
			}
			
			short tableId2 = ByteCodec.decodeShort(bs, ch);
			ch += 2;
			
			byte seat2 = bs[ch++];
			byte state2 = bs[ch++];
			byte status = bs[ch++];
			byte isGame = bs[ch++]; // 这个游戏者是否是一个正在游戏中的游戏者。
			p.status = status;
			// Any status outside 1 to 2 becomes 2.
			if(p.status <= 0 || p.status > 2)
				p.status = 2;
			p.playing = isGame;
			
			int v2 = bs[ch++];
			p.latitude = new String(bs, ch, v2);
			ch += v2;
			
			v2 = bs[ch];
			p.longitude = new String(bs, ch + 1, v2);
			// Empty coordinates become "-1.0", so the leading-minus test below yields distance -1.
			if(p.latitude == null || p.latitude.equals(""))
				p.latitude = "-1.0";
			if(p.longitude == null || p.longitude.equals(""))
				p.longitude = "-1.0";
			
			if(tableId2 >= 0)
				Book.addPage(p, tableId2, seat2);
			for(int i = 0; i < tableId.length; i++){
				Book.addPage(p, tableId[i], orderLocalID[i]);
			}
			for(int i = 0; i < marks.length; i++)
				Book.addMark(p, marks[i]);
			// Distance is -1 when either position is negative or cannot be parsed, 0 for the
			// current user's own name, and otherwise the meters from GeoUtils, where a negative
			// result also gives -1.
			if(TT365.latitude < 0 || TT365.longitude < 0)
			{
				p.distance = -1;
			}
			else
			{
				if(p.latitude.startsWith("-") || p.longitude.startsWith("-"))
					p.distance = -1;
				else if(name.equals(TT365.currentName))
					p.distance = 0;
				else
				{
					try
					{
						double lat = Double.parseDouble(p.latitude);
						double lng = Double.parseDouble(p.longitude);
						int v = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, lat, lng);
						if(v < 0)
							p.distance = -1;
						else
							p.distance = v;
					}
					catch(Throwable ex)
					{
						ex.printStackTrace();
						p.distance = -1;
					}
				}
			}
			
			// The player is cached before the room check, so it is stored even when there is no
			// room.
			this.app.cacheInfo(p);
			
			BoardView room = this.app.room;
			if(room == null){
				return;
			}
			// Seats from the table list are written with count 2. Tables outside 0 to tableCount-1
			// and seats other than 0 and 1 are skipped. The flag is true only for client type
			// "PC", and every write holds the room's monitor.
			for(int i = 0; i < tableId.length; i++){
				if(tableId[i] < 0 || tableId[i] >= this.app.tableCount || orderLocalID[i] < 0 || orderLocalID[i] >= 2)
					continue;
				synchronized(this.app.room)
				{
					this.app.room.cells[tableId[i]].targets[orderLocalID[i]] = p.index;
					this.app.room.cells[tableId[i]].counts[orderLocalID[i]] = 2;
					this.app.room.cells[tableId[i]].levels[orderLocalID[i]] = status;
					if(clientType != null && clientType.equals("PC"))
						this.app.room.cells[tableId[i]].flags[orderLocalID[i]] = true;
					else
						this.app.room.cells[tableId[i]].flags[orderLocalID[i]] = false;
				}
			}
			// The single table and seat use the sent state byte as their count instead of 2.
			if(tableId2 >= 0 && tableId2 < this.app.tableCount && seat2 >= 0 && seat2 < 2){
				synchronized(this.app.room)
				{
					this.app.room.cells[tableId2].targets[seat2] = p.index;
					this.app.room.cells[tableId2].counts[seat2] = state2;
					this.app.room.cells[tableId2].levels[seat2] = status;
					if(clientType != null && clientType.equals("PC"))
						this.app.room.cells[tableId2].flags[seat2] = true;
					else
						this.app.room.cells[tableId2].flags[seat2] = false;
				}
			}
			ListItem l = TT365View.getSelectedPanel();
			
			// Titles go into the room list only once id 16 has set contextSaved. A redraw happens
			// only when the seat panel is selected, the room is visible or in panel mode 2, and
			// the room is not busy.
			if(this.state.contextSaved){
				try
				{
					if(this.app.room != null && this.app.room.leftPanelHandler != null)
					{
						this.app.room.leftPanelHandler.listData.add(p.title);
						
						if(l != null && l == this.app.room.seatPanel)
						{
							if((this.app.room.chatVisible || this.app.room.panelMode == 2) && !this.app.room.isBusy()){
								this.app.room.leftPanelHandler.redraw();
								this.app.room.setDirty(false);
							}
						}
					}
				}
				catch(Throwable ex)
				{}
			}
			// Runs under the games list's monitor. For each open game, mark 2 means the player
			// fills a seat with an empty title (and replaces that seat's info) or is an observer;
			// mark 1 means only the title is in the overlay list. Mark 2 refreshes the game view.
			// Mark 1 redraws only the overlay, and only when the game is drawable and free of
			// dialogs. Nothing is drawn unless the game's panel is selected.
			synchronized(this.app.games)
			{
				for(int ind = 0; ind < this.app.games.size(); ind++)
				{
					ChessGame wB2 = (ChessGame)this.app.games.get(ind);
					if(wB2 == null)
						continue;
					
					boolean found = false; // 是否为桌上的游戏者。
					int mark = 0; // 2：游戏者或观众；1：仅在面板列表中。
					for(int j = 0; j < 2; j++){
						if(wB2.playerInfos[j].index == p.index && (wB2.playerInfos[j].title == null || wB2.playerInfos[j].title.equals("")))
						{
							wB2.playerInfos[j].title = name; // 设置新的名字。
							wB2.playerInfos[j] = p;
							found = true;
							mark = 2;
							break;
						}
					}
					if(!found)
					{
						int obn = wB2.observers.size();
						for(int i = 0; i < obn; i++){
							String mv = (String)wB2.observers.get(i);
							
							if(mv != null && mv.equals(new StringBuilder().append(p.index).toString()))
							{
								mark = 2;
								break;
							}
						}
					}
					try
					{
						if(wB2.boardOverlay != null && wB2.boardOverlay.listData.contains(p.title) && mark == 0)
						{
							mark = 1;
						}
					}
					catch(Throwable ex)
					{}
					if(mark > 0 && l != null && l == wB2.listItem)
					{
						if(mark == 2){
							TT365.isCurrentMark((BaseView)wB2);
						}
						else if(wB2.canDraw || wB2.chatState == 2)
						{
							if(!wB2.hasDialogs())
							{
								wB2.boardOverlay.redraw();
								wB2.drawPending();
							}
						}
					}
				}
			}
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 如果有需要索取表情文件，就先索取表情文件再交谈。
	 * @param bs
	 * @param msgno
	 * @param simple
	 */
	private void requestFiles(byte[] bs,short msgno,boolean simple){
		// Payload layout: game id (only when simple is false), sender name, 8-byte time, block
		// count, 2 font-size bytes, then blocks each preceded by a 2-byte length.
		System.out.println("tryttchat!");
		int char_offs = 0;
		int[] dlen = new int[1];
		if(!simple)
		{
			short gameID = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			this.app.findGame(gameID);
		}
		
		String from = ByteCodec.decodeUtf8Prefixed(bs, char_offs, dlen);
		char_offs += dlen[0]; // 加上游戏者名字。
		
		char_offs += 8; // 存储了具体的时间。
		
		short msgcount = ByteCodec.decodeShort(bs, char_offs);
		char_offs += 2;
		
		char_offs += 2; // 字体大小。
		
		byte[][] msgBlockBuff = new byte[msgcount][];
		for(int i = 0; i < msgcount; i++){
			short len = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			msgBlockBuff[i] = new byte[len];
			System.arraycopy(bs, char_offs, msgBlockBuff[i], 0, len);
			char_offs += len;
		}
		
		com.tt365.util.Packet r = null;
		boolean messsageContainNewFiles = false;
		// Only file-element blocks matter here: after a string at offset 3 come the file id, an
		// 8-byte time and a 4-byte length.
		for(int i = 0; i < msgcount; i++){
			byte[] b4 = msgBlockBuff[i];
			byte t = b4[0];
			
			if(t == MessageBlock.TYPE_PROFILE)
			{
				continue;
			}
			if(t == MessageBlock.TYPE_COMMAND)
			{
				continue;
			}
			else if(t == MessageBlock.TYPE_FILE_ELEMENT)
			{
				ByteCodec.decodeUtf8Prefixed(b4, 3, dlen);
				int d_ = dlen[0];
				String fileID = ByteCodec.decodeUtf8Prefixed(b4, 3 + d_, dlen);
				d_ += dlen[0];
				
				long lm = ByteCodec.decodeLong(b4, 3 + d_);
				
				int flen = ByteCodec.decodeInt(b4, 3 + d_ + 8);
				
				// 本地已有同样时间戳和大小的文件时，就不必再索取。
				boolean needFile = true;
				// A file counts as cached when dirTemp/<sender timestamp>/<id> exists and
				// "<id>_/etag" holds the same time and length, as written by the id 65 handler.
				// Anything else, including a failed read, leaves needFile true.
				File dir = new File(TT365.dirTemp, "" + this.app.getTimestamp(from));
				if(dir.exists() && dir.isDirectory())
				{
					File x5 = new File(dir, fileID);
					if(x5.exists())
					{
						File bsdir = new File(dir, fileID + "_");
						if(bsdir.exists() && bsdir.isDirectory())
						{
							File dirFile = new File(bsdir, "etag");
							if(dirFile.exists() && dirFile.isFile() && dirFile.length() >= 12)
							{
								needFile = true;
								FileInputStream fin = null;
								try
								{
									fin = new FileInputStream(dirFile);
									byte[] ts1 = new byte[12];
									fin.read(ts1);
									long savedlm = ByteCodec.decodeLong(ts1, 0);
									int savedflen = ByteCodec.decodeInt(ts1, 8);
									if(savedlm == lm && savedflen == flen)
										needFile = false;
								}
								catch(Throwable ex)
								{}
								FileUtil.closeQuietly(fin);
							}
						}
					}
				}
				
				if(needFile)
				{
					messsageContainNewFiles = true;
					// One holder gathers the frame, sender, number and simple flag, plus each
					// missing id once, so an id repeated in one message is requested only once.
					if(r == null){
						r = new com.tt365.util.Packet();
						r.name = from;
						r.data = bs;
						r.code = msgno;
						r.valid = simple;
					}
					boolean found = false;
					for(int j = 0; j < r.items.size(); j++){
						String fs = (String)r.items.get(j);
						if(fs.equals(fileID)){
							found = true;
							break;
						}
					}
					if(!found)
						r.items.add(fileID);
				}
			}
		}
		
		System.out.println("asking=" + messsageContainNewFiles);
		if(!messsageContainNewFiles)
		{
			// With nothing to fetch, the chat is shown at once unless earlier chats are still
			// pending; in that case it is queued behind them.
			int susz = this.app.pendingCount();
			System.out.println("sussz=" + susz);
			if(susz <= 0)
				handleChat(bs, simple); // 不需要等待索取图片就显示！
			else
			{
				// 延迟显示。
				com.tt365.util.Packet r2 = new com.tt365.util.Packet();
				r2.name = from;
				r2.data = bs;
				r2.code = msgno;
				r2.valid = simple;
				this.app.queueChat(r2);
			}
		}
		else
		{
			// The chat is queued, then one type 64 request goes out per missing id: sender, file
			// id and current user name, each length-prefixed.
			this.app.queueChat(r);
			// 下面向服务器发送请求，索取所有没有备份过的文件。
			for(int i = 0; i < r.items.size(); i++){
				String fileID = (String)r.items.get(i);
				Packet msgi2 = new Packet();
				msgi2.type = 64;
				byte[] from1 = ByteCodec.encodeUtf8Prefixed(from);
				byte[] fileID1 = ByteCodec.encodeUtf8Prefixed(fileID);
				
				byte[] to1 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				
				msgi2.payload = new byte[from1.length + fileID1.length + to1.length];
				char ch = 0;
				System.arraycopy(from1, 0, msgi2.payload, ch, from1.length);
				ch += from1.length;
				System.arraycopy(fileID1, 0, msgi2.payload, ch, fileID1.length);
				ch += fileID1.length;
				System.arraycopy(to1, 0, msgi2.payload, ch, to1.length);
				
				this.app.send(msgi2);
			}
		}
	}
	
	/**
	 * 处理其他用户对请求(设时间、和棋、悔棋)的同意或不同意。
	 * @param msgid
	 * @param bs
	 */
	private void handleDecision(byte msgid,byte[] bs){
		// Payload: request kind byte, game id short at offset 1, colour byte at offset 3. Kinds
		// 70, 45 and 72 add the set-time, draw and undo texts. Any reply clears waitingReply.
		short gameID = ByteCodec.decodeShort(bs, 1);
		ChessGame wB = this.app.findGame(gameID);
		if(wB != null){
			wB.waitingReply = false;
			
			byte colo = bs[3];
			short start = 0;
			
			// An accepted undo also carries a short at offset 4 that goes to onBoardChanged; a
			// refused undo records the refusing colour.
			if(bs[0] == 72){	// 悔棋。
				if(msgid == 48)
				{
					colo = bs[3];
					start = ByteCodec.decodeShort(bs, 4);
				}
				else
				{
					colo = bs[3];
					wB.refusedColor = bs[3];
				}
			}
			
			String colorPrompt = "[";
			// Colour 0 names the white side, and every other value the black side.
			if(colo == (byte)0)
				colorPrompt += "白方";
			else
				colorPrompt += "黑方";
			colorPrompt += "]";
			
			String msg = "";
			if(msgid == 48)
				msg = "同意";
			else
				msg = "不同意";
			
			if(bs[0] == 70){
				msg += "所设的时间。";
			}
			else if(bs[0] == 45)
			{
				msg += "和棋！";
			}
			else if(bs[0] == 72)
			{
				msg += "悔棋！";
			}
			
			// Only acceptances change the game. An undo rebuilds the board and disables the first
			// item when no undo is left, a draw ends the game with 0 and empty text, and a time
			// setting reloads time control and clears game over. Both answers show a dialog.
			if(msgid == 48)
			{
				if(bs[0] == 72)	// 悔棋。
				{
					wB.onBoardChanged(start);
					if(!wB.canUndo){
						wB.disabledItems[0] = true;
					}
				}
				else if(bs[0] == 45)
				{
					wB.endGame(0, "");
				}
				else if(bs[0] == 70){
					wB.loadTimeControl();
					wB.setGameOver(false);
				}
			}
			
			TT365.mainView.showDialog(colorPrompt + msg, 0, null);
			
			
		}
	}
	
	/**
	 * 把自己已经发送成功的会话消息显示出来。
	 * @param msgi
	 * @param tm
	 * @param msgno
	 * @param xbac
	 */
	private void appendSay(Packet msgi,long tm, short msgno,boolean xbac){
		Log.i("KKK", "appendMySay!");
		// Redraws the user's own chat from the payload kept in sentQueue. Layout: game id when
		// xbac is false, sender name, one skipped byte, a message number compared with the third
		// argument, block count, 2 font-size bytes, then length-prefixed blocks. xbac true writes
		// into the room's active layer; false writes into the game's chat panel.
		byte[] bs = msgi.payload;
		
		ChessGame wB = null;
		int char_offs = 0;
		int[] dlen = new int[1];
		if(!xbac)
		{
			short gameID = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			wB = this.app.findGame(gameID);
		}
		
		String from = ByteCodec.decodeUtf8Prefixed(bs, char_offs, dlen);
		char_offs += dlen[0];
		char_offs++;
		
		short m2 = ByteCodec.decodeShort(bs, char_offs);
		char_offs += 2;
		
		if(m2 != msgno)
			System.out.println("error!");
		
		short msgcount = ByteCodec.decodeShort(bs, char_offs);
		char_offs += 2;
		
		char_offs += 2; // 字体大小。
		
		byte[][] msgBlockBuff = new byte[msgcount][];
		for(int i = 0; i < msgcount; i++){
			short len = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			
			msgBlockBuff[i] = new byte[len];
			System.arraycopy(bs, char_offs, msgBlockBuff[i], 0, len);
			char_offs += len;
		}
		
		// 接着输出标头。
	
		TextStyle textfont3 = new TextStyle(ChatLayout.textSize);
		// Header line: the time in RGB 128,64,0 at size 10, then "name: " in 128,0,0 at size 12,
		// each clamped by FontTable.
		textfont3.foreColor = new ArgbColor(128, 64, 0);
		textfont3.fontSize = 10;
		FontTable.clampFont(textfont3);
		TextInputMessage s3;
		if(xbac)
		{
			s3 = new TextInputMessage(this.app.room.activeLayer, -1, 1, 0);
		}
		else
		{
			s3 = new TextInputMessage(wB.chatPanel, -1, 1, 0);
		}
		String tms = TT365.formatTime(tm, false);
		tms += "  ";
		TextInputMessage.appendText(s3,  tms, textfont3);
		s3.lastTime = tm;
		
		textfont3 = new TextStyle(ChatLayout.textSize);
		textfont3.foreColor = new ArgbColor(128, 0, 0);
		textfont3.fontSize = 12;
		FontTable.clampFont(textfont3);
		
		TextInputMessage.appendText(s3,  from + ": ", textfont3);
		
		// The sender's timestamp and name are stored on the header element along with the time.
		s3.startTime = this.app.getTimestamp(from);
		s3.text = from;
		if(xbac)
		{
			this.app.room.activeLayer.insertElement(s3, false);
		}
		else if(wB != null)
		{
			wB.chatPanel.insertElement(s3, false);
		}
		
		for(int ccs=0;ccs<msgcount ;ccs++){
			byte[] b4 = msgBlockBuff[ccs];
			byte t = b4[0];
			
			if(t == MessageBlock.TYPE_PROFILE)
			{
				// 加载文本样式并输出文本。
				TextStyle atext = new TextStyle(ChatLayout.textSize);
				// Style layout shared by text, link and contact blocks: font name from offset 1,
				// one skipped byte, size short, italic, bold and underline bytes, foreground and
				// background ints, ascent-offset short, then the text.
				atext.fontName = ByteCodec.decodeUtf8Prefixed(b4, 1, dlen);
				int d_ = dlen[0];
				d_++;
				atext.fontSize = ByteCodec.decodeShort(b4, d_);
				d_ += 2;
				atext.italic = b4[d_++];
				atext.bold = b4[d_++];
				atext.underline = b4[d_++];
				int tcL = ByteCodec.decodeInt(b4, d_);
				d_ += 4;
				
				int btcL = ByteCodec.decodeInt(b4, d_);
				d_ += 4;
				
				atext.ascentOffset = ByteCodec.decodeShort(b4, d_);
				d_ += 2;
				
				atext.foreColor = new ArgbColor(tcL, false);
				atext.backColor = new ArgbColor(btcL, false);
				
				String mtxt = ByteCodec.decodeUtf8Prefixed(b4, d_, dlen);
				
				FontTable.clampFont(atext);
				
				if(xbac)
				{
					this.app.room.activeLayer.appendText(mtxt, atext, false);
				}
				else if(wB != null)
				{
					wB.chatPanel.appendText(mtxt, atext, false);
				}
				
				continue;
			}
			if(t == MessageBlock.TYPE_COMMAND)
			{
		
				// Emoticon command: skips a string at offset 3, reads the id short, and draws it
				// from the shared emoticon image, which is loaded on first use, one line high.
				int d_ = 3;
				ByteCodec.decodeUtf8Prefixed(b4, d_, dlen);
				d_ += dlen[0];
				short filelingId = ByteCodec.decodeShort(b4, d_);
				
				CommandPacket file = new CommandPacket(filelingId);
				
				if(ChatManager.emoticonImage == null){
					ChatManager.loadEmoticonImage();
				}
				file.attachment = ChatManager.emoticonImage;
				file.priority = ChatLayout.lineHeight;
				file.channel = ChatLayout.lineHeight;

				if(xbac)
				{
					this.app.room.activeLayer.insertElement(file, false);
					
				}
				else if(wB != null)
				{
					wB.chatPanel.insertElement(file, false);
				}
				continue;
			}
			else if(t == MessageBlock.TYPE_FILE_ELEMENT)
			{
				// 加载并输出一个表情文件。
				int d_ = 3;
				ByteCodec.decodeUtf8Prefixed(b4, d_, dlen);
				d_ += dlen[0];
				
				String fileID = ByteCodec.decodeUtf8Prefixed(b4, d_, dlen);
				// The user's own emoticon files are read from biaoqsDir, unlike received ones,
				// which handleChat reads from the sender's dirTemp folder.
				File x5 = new File(TT365.biaoqsDir, fileID);
				
				FileElement file = new FileElement();
				
				FrameCursor gif=FrameCursor.load(x5);
				file.header = gif;
				file.widthHint = gif.frames.width;
				file.heightHint = gif.frames.height;

				if(xbac)
				{
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			else if(t == MessageBlock.TYPE_IMAGE)
			{
				System.out.println("It is IMG!");
			}
			else if(t == MessageBlock.TYPE_LINK)
			{
		
				TextStyle atext = new TextStyle(ChatLayout.textSize);
				atext.fontName = ByteCodec.decodeUtf8Prefixed(b4, 1, dlen);
				int d_ = dlen[0];
				d_++;
				atext.fontSize = ByteCodec.decodeShort(b4, d_);
				d_ += 2;
				atext.italic = b4[d_++];
				atext.bold = b4[d_++];
				atext.underline = b4[d_++];
				int tcL = ByteCodec.decodeInt(b4, d_);
				d_ += 4;
				
				int btcL = ByteCodec.decodeInt(b4, d_);
				d_ += 4;
				
				atext.ascentOffset = ByteCodec.decodeShort(b4, d_);
				d_ += 2;
				
				atext.foreColor = new ArgbColor(tcL, false);
				atext.backColor = new ArgbColor(btcL, false);
				
				String mtxt = ByteCodec.decodeUtf8Prefixed(b4, d_, dlen);
				
				FontTable.clampFont(atext);
				
				LinkPacket t2 = new LinkPacket();
				t2.label = mtxt;
				t2.info = atext;
				
				if(xbac)
				{
					LinkItem file = new LinkItem(t2, this.app.room.activeLayer, 0);
					file.bounds = file.measure();
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					LinkItem file = new LinkItem(t2, wB.chatPanel, 0);
					file.bounds = file.measure();
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			else if(t == MessageBlock.TYPE_FILE)
			{
				System.out.println("It is FILE!");
			}
			else if(t == MessageBlock.TYPE_CONTACT)
			{
		
				TextStyle atext = new TextStyle(ChatLayout.textSize);
				atext.fontName = ByteCodec.decodeUtf8Prefixed(b4, 1, dlen);
				char ch = 1;
				ch += dlen[0];
				
				atext.fontSize = ByteCodec.decodeShort(b4, ch);
				ch += 2;
				atext.italic = b4[ch++];
				atext.bold = b4[ch++];
				atext.underline = b4[ch++];
				int tcL = ByteCodec.decodeInt(b4, ch);
				ch += 4;
				
				int btcL = ByteCodec.decodeInt(b4, ch);
				ch += 4;
				
				atext.ascentOffset = ByteCodec.decodeShort(b4, ch);
				ch += 2;
				
				atext.foreColor = new ArgbColor(tcL, false);
				atext.backColor = new ArgbColor(btcL, false);
				
				String mtxt = ByteCodec.decodeUtf8Prefixed(b4, ch, dlen);
				
				FontTable.clampFont(atext);
				
				ContactPacket t2 = new ContactPacket();
				t2.label = mtxt;
				t2.info = atext;
				
				if(xbac)
				{
					CallItem file = new CallItem(t2, this.app.room.activeLayer, 0);
					file.bounds = file.measure();
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					CallItem file = new CallItem(t2, wB.chatPanel, 0);
					file.bounds = file.measure();
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			
		}
		
		// 消息结束，换行。
		PlainMessage file2 = new PlainMessage();
		// The closing PlainMessage ends the line. Scrolling is marked dirty here without the
		// scrollDisabled check that handleChat applies.
		if(xbac)
		{
			this.app.room.activeLayer.insertElement(file2, false);
			this.app.room.activeLayer.scrollDirty = true;
			this.app.room.setDirty(false);
		}
		else if(wB != null)
		{
			wB.chatPanel.insertElement(file2, false);
			wB.chatPanel.scrollDirty = true;
			wB.notifyChat(false);
		}
	}
	
	/**
	 * 分析并处理一个有格式的会话消息数据包——这个消息是由用户收到的。
	 * @param bs
	 * @param simple
	 */
	public final void handleChat(byte[] bs,boolean simple){
		Log.i("KKK", "ttchat!");
		// Reads the same header as requestFiles, but decodes blocks with MessageBlock.parse. It is
		// called from requestFiles when nothing is missing or pending, and is public so it can be
		// called from outside this thread.
		int char_offs = 0;
		int[] dlen = new int[1];
		ChessGame wB = null;
		
		if(!simple)
		{
			short gameID = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			wB = this.app.findGame(gameID);
		}
		
		String from = ByteCodec.decodeUtf8Prefixed(bs, char_offs, dlen);
		char_offs += dlen[0]; 
		long tm = ByteCodec.decodeLong(bs, char_offs);
		char_offs += 8; 
		
		short msgcount = ByteCodec.decodeShort(bs, char_offs);
		char_offs += 2;
		
		char_offs += 2; // 字体大小。
		
		byte[][] msgBlockBuff = new byte[msgcount][];
		for(int i = 0; i < msgcount; i++){
		
			short len = ByteCodec.decodeShort(bs, char_offs);
			char_offs += 2;
			
			msgBlockBuff[i] = new byte[len];
			System.arraycopy(bs, char_offs, msgBlockBuff[i], 0, len);
			char_offs += len;
		}
		
		TextStyle textfont3 = new TextStyle(ChatLayout.textSize);
		textfont3.foreColor = new ArgbColor(128, 64, 0);
		textfont3.fontSize = 10;
		FontTable.clampFont(textfont3);

		TextInputMessage s3;
		// simple true sends output to the room's active layer; false sends it to the game's chat
		// panel, and element output is skipped when no game was found.
		if(simple)
		{
			s3 = new TextInputMessage(this.app.room.activeLayer, -1, 1, 0);
		}
		else
		{
			s3 = new TextInputMessage(wB.chatPanel, -1, 1, 0);
		}
		String datestr = TT365.formatTime(tm, false);
		datestr += "  ";
		TextInputMessage.appendText(s3,  datestr, textfont3);
		s3.lastTime = tm;
		
		textfont3 = new TextStyle(ChatLayout.textSize);
		textfont3.foreColor = new ArgbColor(128, 0, 0);
		textfont3.fontSize = 12;
		FontTable.clampFont(textfont3);
		
		TextInputMessage.appendText(s3,  from + ": ", textfont3);
		
		// The sender's timestamp and name are kept on the header element, as in appendSay.
		s3.startTime = this.app.getTimestamp(from);
		s3.text = from;
		if(simple)
		{
			this.app.room.activeLayer.insertElement(s3, false);
		}
		else if(wB != null)
		{
			wB.chatPanel.insertElement(s3, false);
		}
		
		for(int ccs = 0; ccs < msgcount; ccs++){
			
			MessageBlock block = MessageBlock.parse(msgBlockBuff[ccs]);
			
			if(block.kind == MessageBlock.TYPE_PROFILE)
			{
				// 加载文本样式并输出文本。
				ProfilePacket text = (ProfilePacket)block;
				if(simple)
				{
					this.app.room.activeLayer.appendText(text.nickname, text.profile, false);
				}
				else if(wB != null)
				{
					wB.chatPanel.appendText(text.nickname, text.profile, false);
				}
			
				continue;
			}
			if(block.kind == MessageBlock.TYPE_LINK)
			{
				// 加载文本样式并输出一个链接文件框。
				LinkPacket t2 = (LinkPacket)block;

				if(simple)
				{
					LinkItem file = new LinkItem(t2, this.app.room.activeLayer, 0);
					file.bounds = file.measure();
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					LinkItem file = new LinkItem(t2, wB.chatPanel, 0);
					file.bounds = file.measure();
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			else if(block.kind == MessageBlock.TYPE_CONTACT)
			{
				ContactPacket t2 = (ContactPacket)block;
					
				if(simple)
				{
					CallItem file = new CallItem(t2, this.app.room.activeLayer, 0);
					file.bounds = file.measure();
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					CallItem file = new CallItem(t2, wB.chatPanel, 0);
					file.bounds = file.measure();
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			else if(block.kind == MessageBlock.TYPE_COMMAND)
			{
				
				CommandPacket file = (CommandPacket)block;
				// Command blocks share the emoticon image, loaded on first use, and are sized to
				// one line height.
				if(ChatManager.emoticonImage == null){
					ChatManager.loadEmoticonImage();
				}
				file.attachment = ChatManager.emoticonImage;
				file.priority = ChatLayout.lineHeight;
				file.channel = ChatLayout.lineHeight;
				
				if(simple)
				{
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					wB.chatPanel.insertElement(file, false);
				}
				continue;
			}
			else if(block.kind == MessageBlock.TYPE_FILE_ELEMENT)
			{
				// 加载并输出一个表情文件。
				FileElement file = (FileElement)block;
		
				File directory=new File(TT365.dirTemp, ""+this.app.getTimestamp(from));
				FrameCursor gif=FrameCursor.load(new File(directory, file.fileName));
				file.header = gif;
				file.widthHint = gif.frames.width;
				file.heightHint = gif.frames.height;
				
				if(simple)
				{
					this.app.room.activeLayer.insertElement(file, false);
				}
				else if(wB != null)
				{
					wB.chatPanel.insertElement(file, false);
				}
				
				continue;
			}
			else if(block.kind == MessageBlock.TYPE_IMAGE)
			{
				System.out.println("It is IMG!");
			}
			else if(block.kind == MessageBlock.TYPE_FILE)
			{
				System.out.println("It is FILE!");
				
			}
			
		}
		
	
		PlainMessage file2 = new PlainMessage();
		// Scrolling is requested only when the layer allows it, and the room or game is refreshed
		// only when its chat is enabled.
		if(simple)
		{
			this.app.room.activeLayer.insertElement(file2, false);
			if(!this.app.room.activeLayer.scrollDisabled)
			{
				this.app.room.activeLayer.scrollDirty = true;
			}

			if(this.app.enabled)
			{
				this.app.room.setDirty(false);
				
			}
		}
		else if(wB != null)
		{
			wB.chatPanel.insertElement(file2, false);
			if(!wB.chatPanel.scrollDisabled)
			{
				wB.chatPanel.scrollDirty = true;
			}
			if(wB.chatEnabled)
			{
				wB.notifyChat(false);
			}
		}
		
		
	}
	
	/**
	 * 处理所有的数据包(Packet)。
	 */
	@Override
	public final void run(){
		try
		{
			while(!closed)
			{
				// Free space is recvBuf.length minus bufLen. Reads append there and repeat until
				// at least one byte arrives; end of stream throws EOFException, and a full buffer
				// throws IOException.
				int len = this.recvBuf.length - bufLen;
				if(len > 0)
				{
					while(!this.closed)
					{
						// 这里将保存在缓冲区，以防获取的字节数不完整。
						int len0 = this.cin.read(this.recvBuf, bufLen, len);
						if(len0 < 0)
							throw new EOFException("socket close!");
						
						if(len0 > 0)
						{
							bufLen += len0;
						}					

						if(len0 > 0)
							break;
					} 
				}
				else
				{
					throw new IOException("buff full, bpos=" + this.bufLen + ", recvBuf.length=" + this.recvBuf.length);
				}
				// Every successful read is followed by processBuffer, which may leave a partial
				// frame for the next read.
				this.processBuffer();
			}
			
		}
		catch(Throwable ex)
		{
			// Any exception or error leaves the loop; finish then runs after the catch, so the
			// waiting connection thread is woken on these exits.
			System.out.println("PL, ex1=" + ex.toString());
			ex.printStackTrace();
			
		}
		System.out.println("====================PL, the end=============");
		this.finish();
	}
		
}
