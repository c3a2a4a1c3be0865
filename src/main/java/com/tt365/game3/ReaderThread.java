/*
 * Runs a background thread that reads a game server's byte stream into a growable buffer, splits
 * it into messages and applies each one to the shared ClientContext, its ChessGame tables and the
 * chat views. run() reads data, then parseBuffer() consumes every complete frame and leaves any
 * partial frame at the front of recvBuf for the next read. Acknowledgement and status frames trim
 * ConnectionThread.sentQueue under its own lock. Chat messages go through requestFiles, which
 * sends a request for each missing attachment and queues the message with the context, or hands it
 * to handleChat to build the chat elements. Any thrown error ends the loop, and stopConnection
 * then hands control back to the connection thread.
 */
package com.tt365.game3;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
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

/**
 * One instance serves one ConnectionThread. The fields are public, and stopped is the flag that
 * both reading loops poll to end the thread.
 */
public final class ReaderThread extends Thread
{
	// attributes
	public ClientContext context = null;
	/**
	 * Its sentQueue, sessionId, attempts, state and flags are read and written from this thread.
	 * The login-error handler sets this field to null.
	 */
	public ConnectionThread connection = null;
	public InputStream input = null;
	/**
	 * Once true, run() and parseBuffer() leave their loops at the next check, so the rest of an
	 * already buffered batch is not handled.
	 */
	public boolean stopped = false;

	/**
	 * Bytes 0..bufLen-1 are unparsed data and always start at a frame boundary. The buffer starts
	 * at 5 KB, and parseBuffer enlarges it when a frame header announces more; for example, a
	 * 6000-byte payload needs 6005 bytes.
	 */
	public byte[] recvBuf = new byte[5 * 1024];
	/**
	 * Count of valid bytes at the front of recvBuf. run() raises it after each read and skipBytes
	 * lowers it.
	 */
	public int bufLen = 0;
	/**
	 * Set to 1 only while an ID 22 or 30 message is being replayed, and 0 otherwise.
	 */
	public byte continuing = 0;

	// constructor
	public ReaderThread(ClientContext app2, ConnectionThread w2, InputStream in2)
	{
		// Only stores the references. Nothing is read until start() runs run() on the new thread.
		context = app2;
		connection = w2;
		input = in2;
	}


	/**
	 * Maps a side number to one of two display labels. 0 gives the first label, and every other
	 * value gives the second, so 1 and any unexpected number share a label.
	 */
	public static String sideName(int sd_i)
	{
		String result=null;
		if( sd_i == 0 )
			result="\u9ed1\u65b9";
		else
			result="\u767d\u65b9";
		return result;
	}

	public static String sideName(String sd_str)
	{
		// Throws NumberFormatException for text that is not a decimal integer.
		int sd_i = Integer.parseInt(sd_str);

		return sideName(sd_i);
	}

	/**
	 * Consumes complete frames from the front of recvBuf until too few bytes remain or stopped is
	 * set. Three IDs are short frames with no length field (1 or 3 bytes). Every other frame is
	 * [id][length short][sequence short][payload]. A frame is removed only once all its bytes are
	 * present. Most handlers catch their own errors, but a bad length, or a throw from an
	 * unguarded handler, propagates to run() and ends the thread.
	 */
	private void parseBuffer() throws Exception
	{
		while(bufLen>0 && !stopped)
		{
			byte msgID = recvBuf[0];
			
			// A lone -128 byte has no payload and becomes a type-127 packet passed to
			// context.onPacket.
			if( msgID==-128 )
			{
				skipBytes(1);
				Packet p = new Packet();
				p.type = 127;
				context.onPacket(p);
				continue;
			}
			// ID 52 carries a 2-byte acknowledgement number. The whole 3-byte frame must be
			// buffered before anything is consumed.
			if( msgID==52 )
			{
				if( bufLen < 3 )
					break;
				short sn = peekShort(1);
				skipBytes(3);
				synchronized(connection.sentQueue)
				{
					// Cleared under the same lock that guards sentQueue below.
					connection.ackSent=false;
				}
				ConnectionThread conn = connection;
				try
				{
					// drop every acknowledged message, chat messages wait for their status
					while( true )
					{
						// The lock is taken anew for each element, so other users of the queue can
						// interleave between removals.
						synchronized(conn.sentQueue)
						{
							if( conn.sentQueue.isEmpty() )
								break;
							Packet my_packet = (Packet)conn.sentQueue.firstElement();
							if( (my_packet.type!=17) && (my_packet.type!=19) &&
								((my_packet.retryCount<=sn) || (my_packet.retryCount > sn+10000)) )
							{
								conn.sentQueue.removeElementAt(0);
								continue;
							}
							break;
						}
					}
				}
				catch(Throwable ex2)
				{
					ex2.printStackTrace();
				}
				continue;
			}
			// ID 51 is answered at once with a type-52 packet that carries the current sessionId
			// as two bytes.
			if( msgID==51 )
			{
				skipBytes(1);
				Packet p = new Packet();
				p.type = 52;
				p.payload = ByteCodec.encodeShort(connection.sessionId);
				context.onPacket(p);
				continue;
			}
			// All remaining IDs carry a header. With fewer than 3 bytes buffered, the length
			// cannot be read yet.
			if( 3>bufLen )
				break;
			int msgLength = peekShort(1);
			// A negative length, or one above 200 KB, is treated as a corrupt stream and ends the
			// thread through run().
			if( msgLength<0 || msgLength>200*1024 )
				throw new Exception("msgID==MMS.Logined, msgL="+msgLength);
			// The buffer is grown before waiting for the frame. Otherwise run() would find no free
			// space and throw.
			if( 3+2+msgLength > recvBuf.length )
				recvBuf = Arrays.copyOf(recvBuf, 3+2+msgLength);
			// Example: id 3 with length 10 and sequence 5 needs 15 bytes. With 12 bytes buffered,
			// the loop waits for the next read.
			if( 3+2+msgLength > bufLen )
				break;
			// At this point bufLen is at least 5, so peekShort cannot return its -1 fallback here.
			short mno = peekShort(3);
			byte[] bs = new byte[msgLength];
			System.arraycopy(recvBuf, 5, bs, 0, msgLength);
			// The frame leaves the buffer before it is handled, so a handler that throws never
			// causes the same bytes to be parsed again.
			skipBytes(5+msgLength);
			synchronized(context.lock)
			{
				// Any complete framed message resets the connection's attempt counter to 0.
				if( connection.attempts > 0 )
					connection.attempts = 0;
			}
			// skip messages that were already handled
			if( (mno != 1) && (mno <= connection.sessionId) )
				continue;
			// With sessionId 40, a resent 38 is skipped and 41 is handled. A sequence of 1 is also
			// handled, and it lowers sessionId to 1.
			connection.sessionId = mno;
			Log.i("KKK", "=========msgID="+msgID);
			// Move frames (78 and 80) start with the table id and are passed whole to that game
			// with true. Unknown tables are ignored.
			if( msgID==78 || msgID==80 )
			{
				Log.i("KKK", "It is Moved!");
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					mg.sendPacket(msgID, bs, true);
				}
			}
			else if( msgID==3 )
			{
				System.out.println("It is Logined!");
				// Login reply layout: a short stored as context.limit (parseBook later uses it as
				// the bound for cell indexes), a short used as the own id, seat and turn, then a
				// length byte followed by that many title bytes decoded with the platform charset.
				short userid = ByteCodec.decodeShort(bs, 0);
				context.limit = userid;
				short tb_id = ByteCodec.decodeShort(bs, 2);
				context.myId = tb_id;
				context.seatId = context.currentTurn = tb_id;
				byte ln = bs[4];
				TT365.currentTitle = new String(bs, 5, ln);
				// loggedIn is set before the context and view setup calls that follow. Those calls
				// run in this order on this reader thread.
				connection.loggedIn = true;
				context.initAfterLogin();
				TT365.mainView.resume();
				context.refreshAfterLogin();
				TT365.bindContext(context.serverAddress, context);
				TT365.clickState = 0;
				TT365.onAccountLoggedIn(context.serverAddress);
				context.completeLogin();
			}
			else if( msgID==34 )
			{
				// Payload is a short, a short, then one byte widened to a short. The three values
				// fill slot index 0 here, and slot index 1 for ID 36.
				short[] gvt2 = new short[3];
				try
				{
					gvt2[0] = ByteCodec.decodeShort(bs, 0);
					gvt2[1] = ByteCodec.decodeShort(bs, 2);
					gvt2[2] = bs[4];
					context.session.setSlot(gvt2, 0, (byte) 1);
				}
				catch(Throwable ex5)
				{
					ex5.printStackTrace();
				}
			}
			else if( msgID==36 )
			{
				// Same layout as ID 34, stored in slot index 1. Errors are ignored without a
				// trace.
				short[] gvt2 = new short[3];
				try
				{
					gvt2[0] = ByteCodec.decodeShort(bs, 0);
					gvt2[1] = ByteCodec.decodeShort(bs, 2);
					gvt2[2] = bs[4];
					context.session.setSlot(gvt2, 1, (byte) 1);
				}
				catch(Throwable ex6)
				{
				}
			}
			else if( msgID==38 )
			{
				// Same three values as ID 34, used here to clear the slot instead of setting it.
				short[] gvt4 = new short[3];
				try
				{
					gvt4[0] = ByteCodec.decodeShort(bs, 0);
					gvt4[1] = ByteCodec.decodeShort(bs, 2);
					gvt4[2] = bs[4];
					context.session.clearSlot(gvt4);
				}
				catch(Throwable ex10)
				{
					ex10.printStackTrace();
				}
			}
			else if( msgID==63 )
			{
				// Invitation payload is three shorts: user, table and side. It is acted on only
				// when the table equals the own id.
				String users="";
				try
				{
					System.out.println("It is YaoQinged!");
					short userid1 = ByteCodec.decodeShort(bs, 0);
					short tb_id1 = ByteCodec.decodeShort(bs, 2);
					short sd1 = ByteCodec.decodeShort(bs, 4);
					if( tb_id1 == context.myId )
					{
						if( context.visible )
						{
							// Builds text such as "12-7-1". It is posted as an event at once when
							// the session is the selected listener, and queued in the session
							// otherwise.
							users = new StringBuilder(String.valueOf(userid1)).append("-").append(tb_id1).append("-").append(sd1).toString();
							if( TT365View.getSelectedListener() == context.session )
							{
								TT365.mainView.postEvent("TT_AskDia2", "DT_YaoQinged:" + context.serverAddress + ":" + users);
							}
							else
							{
								context.session.queueMessage(users);
							}
						}
						else
						{
							// accept the invitation right away
							Packet p1= new Packet();
							p1.type = 49;
							
							byte[] userid_bs = ByteCodec.encodeShort(userid1);
							byte[] tb_id_bs = ByteCodec.encodeShort(tb_id1);
							byte[] sd_bs = ByteCodec.encodeShort(sd1);
							// The reply payload is 7 bytes: marker 62, then the user, table and
							// side shorts copied back unchanged at offsets 1, 3 and 5.
							p1.payload = new byte[7];
							p1.payload[0] = (byte)62;
							System.arraycopy(userid_bs, 0, p1.payload, 1, 2);
							System.arraycopy(tb_id_bs, 0, p1.payload, 3, 2);
							System.arraycopy(sd_bs, 0, p1.payload, 5, 2);
							context.onPacket(p1);
						}
					}
				}
				catch(Throwable ex7)
				{
					ex7.printStackTrace();
				}
			}
			else if( msgID==39 )
			{
				System.out.println("It is ClearTable!");
				// The table id in the first two bytes clears the whole table through the int
				// overload of clearSlot.
				short tb_id1 = ByteCodec.decodeShort(bs, 0);
				try
				{
					context.session.clearSlot((int)tb_id1);
				}
				catch(Throwable ex10)
				{
				}
			}
			else if( msgID==15 )
			{
				parseBook(bs);
			}
			else if( msgID==16 )
			{
				// This handler sets paused, and parseBook reads it to decide whether new user
				// titles go into the session's left list.
				Log.i("KKK", "It is EUR! hasEUR="+connection.paused);
				try
				{
					if( !connection.paused )
						connection.paused = true;
					context.session.dragging = false;
					context.session.leftPanelHandler.clampScroll();
					context.session.leftPanelHandler.listData.dirty = true;
					TT365.resetCurrentMark((LayoutPanel)context.session);
				}
				catch(Throwable ex9)
				{
				}
			}
			else if( msgID==40 )
			{
				Log.i("KKK", "It is Matched!");
				// When parseGame returns null, both the matched flag and the sound are skipped.
				ChessGame mg = context.parseGame(bs, false);
				if( mg != null )
				{
					mg.setMatched(true);
					if( !mg.aiMode && mg.soundEnabled )
						TT365.playMusic(R.raw.tiptoe_thru_the_tulips);
				}
			}
			else if( msgID==24 )
			{
				System.out.println("It is TableOver!");
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					short userid = ByteCodec.decodeShort(bs, 2);
					// Finds the seat whose player index equals the user. With two players and a
					// user matching neither, kk ends at 2 and then falls back to 0.
					int kk;
					for( kk=0; kk<mg.players.length; kk++ )
					{
						if( userid == mg.players[kk].index )
							break;
					}
					// an unknown user falls back to the first seat
					if( kk >= mg.players.length )
						kk = 0;
					mg.quitPlayer(kk);
				}
			}
			else if( msgID==48 )
			{
				Log.i("KKK", "It is Agreeed!");
				// A first byte of 62 is the invitation marker, also used in the auto-accept reply.
				// An agreed invitation needs no action here, while other first bytes are request
				// kinds passed to handleReply.
				if( bs[0] != (byte)62 )
				{
					handleReply(msgID, bs);
				}
			}
			else if( msgID==50 )
			{
				Log.i("KKK", "It is DisAgreeed!");
				if( bs[0] != (byte)62 )
				{
					handleReply(msgID, bs);
				}
				else
				{
					// invitation refused
					String st2 = "";
					// For a refused invitation, the refusing user's id is the short at offset 3,
					// after the marker and a 2-byte field. An unknown id shows the generic text
					// instead of a named one.
					short rt_id = ByteCodec.decodeShort(bs, 3);
					
					Book b20 = context.findInfoById(rt_id);
					if( b20 == null )
						st2 = "\u60a8\u7684\u9080\u8bf7\u88ab\u62d2\u7edd\uff01";
					else
						st2 = "[" + b20.title + "]" + "\u62d2\u7edd\u4e86\u60a8\u7684\u9080\u8bf7\uff01";
					TT365.mainView.showDialog(st2, 0, null);
				}
			}
			else if( msgID==122 )
			{
				System.out.println("It is Stoped!");
				try
				{
					short userid = ByteCodec.decodeShort(bs, 0);
					// Opens a panel for the user id in the first two bytes, passing false.
					context.createPanel(userid, false);
				}
				catch(Throwable ex10)
				{
				}
			}
			else if( msgID==31 )
			{
				System.out.println("It is Disconnected!");
				try
				{
					short g_id = ByteCodec.decodeShort(bs, 0);
					short userid = ByteCodec.decodeShort(bs, 2);
					if( context.findGame(g_id) != null )
						context.findInfoById(userid);
				}
				catch(Throwable ex10)
				{
				}
			}
			else if( msgID==32 )
			{
				System.out.println("It is Resumed!");
				try
				{
					short g_id = ByteCodec.decodeShort(bs, 0);
					short userid = ByteCodec.decodeShort(bs, 2);
					ChessGame mg = context.findGame(g_id);
					if( mg != null )
					{
						Book b21 = context.findInfoById(userid);
						if( b21 != null )
						{
							Object[] os = new Object[4];
							synchronized(mg)
							{
								// Under the game's lock, a side byte at offset 4 equal to
								// currentSide clears quitFlag, and any other value clears endFlag.
								// ID 42 sets these same flags.
								if( bs[4] == mg.currentSide )
								{
									os[0] = "\u4e0b\u5bb6";
									mg.quitFlag = false;
								}
								else
								{
									os[0] = "\u4e0a\u5bb6";
									mg.endFlag = false;
								}
							}
							os[1] = b21.title;
							os[2] = new StringBuilder(String.valueOf(b21.score)).toString();
							os[3] = b21.note;
						}
					}
				}
				catch(Throwable ex11)
				{
					ex11.printStackTrace();
				}
			}
			else if( msgID==26 )
			{
				Log.i("KKK", "It is Begined!");
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// The payload is not applied here. The game receives it as a type-26 packet,
					// with enabled set, through its own event queue.
					Packet p26 = new Packet();
					p26.type = 26;
					p26.payload = bs;
					p26.enabled = true;
					mg.queueEvent(p26);
				}
			}
			else if( msgID==71 )
			{
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// decodeShorts reads the shorts after the table id. The fifth one becomes the
					// stage byte, and the same array is passed on as the time configuration.
					short[] st = ByteCodec.decodeShorts(bs, 2);
					mg.stage = (byte)st[4];
					mg.setTimeConfig(st);
					// Notifies the view with text such as "address:7:ST:1", where 7 is the table
					// id.
					String dbf_st = new StringBuilder(String.valueOf(context.serverAddress)).append(":").append(g_id).append(":ST:1").toString();
					TT365View.sendDBF(dbf_st);
				}
			}
			else if( msgID==83 )
			{
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// Applies the new time settings first, then re-initialises the timers, then
					// resets the game with true.
					mg.setTimeConfig(ByteCodec.decodeShorts(bs, 2));
					mg.initTimers();
					mg.resetGame(true);
				}
			}
			else if( msgID==46 || msgID==73 )
			{
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// team is bs[2] for both IDs, and only ID 73 adds the short at offset 3, so ID
					// 46 always reports 0. Example: ID 73 with team 1 and value 4, for a game with
					// userId 9, gives "address:9:AG:72:1:4".
					byte team = bs[2];
					short ds = 0;
					int ag_id = 45;
					if( msgID==73 )
					{
						ag_id = 72;
						team = bs[2];
						ds = ByteCodec.decodeShort(bs, 3);
					}
					String dbf_rt = new StringBuilder(String.valueOf(context.serverAddress)).append(":").append(mg.userId).append(":AG:").append(ag_id).append(":").append(team).append(":").append(ds).toString();
					TT365View.sendDBF(dbf_rt);
				}
			}
			else if( msgID==75 )
			{
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// endGame receives 2 minus the side byte: side 0 gives 2 and side 1 gives 1.
					// The text puts that side's label in brackets.
					String sd1 = sideName( bs[2] );
					mg.endGame((2-bs[2]), "[" + sd1 + "]\u8d85\u65f6\u88ab\u5224\u8d1f\uff01");
				}
			}
			else if( msgID==44 )
			{
				short g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame mg = context.findGame(g_id);
				if( mg != null )
				{
					// Same result rule as ID 75, with a different message after the side label.
					String sd1 = sideName( bs[2] );
					mg.endGame(2 - bs[2], "[" + sd1 + "]\u8ba4\u8f93\u4e86\uff01");
				}
			}
			else if( msgID==24 )
			{
				short r_g_id = ByteCodec.decodeShort(bs, 0);
				ChessGame r_game = context.findGame(r_g_id);
				if( r_game != null )
				{
					r_game.quitPlayer(ByteCodec.decodeShorts(bs, 2)[0]);
				}
			}
			else if( msgID==22 || msgID==30 )
			{
				// continuing stays 1 for the whole replay below and returns to 0 after it.
				continuing = (byte)1;
				if( msgID==22 )
					System.out.println("It is OnLooked!");
				else
					System.out.println("It is Continued!");
				ChessGame mg = context.parseGame(bs, true);
				// Fixed layout from offset 7: two score shorts (7 and 9), then for each side a
				// minutes short and a count short (11 to 18), four flag bytes at 19 to 22, the
				// move count at 23, and the moves from 25 onward.
				short pcs = (short)7;
				int i = 0;
				if( mg != null )
				{
					for( i=0; i<2; i++ )
					{
						mg.scores[i] = ByteCodec.decodeShort(bs, pcs);
						pcs += 2;
					}
					for( i=0; i<2; i++ )
					{
						mg.configMinutes[i] = ByteCodec.decodeShort(bs, pcs);
						// Minutes are kept as milliseconds; for example, 15 becomes 900000.
						mg.flipStartRow[i] = mg.configMinutes[i]*60*1000;
						pcs += 2;
						mg.configCounts[i] = ByteCodec.decodeShort(bs, pcs);
						mg.flipStartCol[i] = mg.configCounts[i];
						pcs += 2;
						System.out.println("wB.willTimeN["+i+"]="+mg.configMinutes[i]+", wB.willMoveN["+i+"]="+mg.configCounts[i]);
					}
					// Both sides' running values start from side 0's limit.
					mg.animRow[0] = mg.animRow[1] = mg.flipStartRow[0];
					if( bs[19] == 1 )
						mg.autoMark=true;
					else
						mg.autoMark=false;
					pcs++;
					byte drawWezh = bs[20];
					pcs++;
					// Each ready byte equal to 1 calls onReady for its side, and both calls pass
					// the byte read from offset 20.
					if( bs[21] == 1 )
						mg.onReady(0, drawWezh);
					pcs++;
					if( bs[22] == 1 )
						mg.onReady(1, drawWezh);
					pcs++;
					if( bs.length > 19 )
					{
						short msz = ByteCodec.decodeShort(bs, 23);
						System.out.println("msz="+msz);
						pcs += 2;
						// replay the moves already made
						for( i=0; i<msz; i++ )
						{
							byte[] bs2;
							msgID = bs[pcs];
							pcs++;
							// Each stored move is one id byte followed by 15 bytes for id 78, or
							// 16 bytes for any other id. Only 78 and 80 are applied, and they pass
							// false where live moves pass true.
							if( msgID==78 )
								bs2 = new byte[5+10];
							else
								bs2 = new byte[6+10];
							System.out.println("bs.length="+bs.length+", p="+pcs);
							System.arraycopy(bs, pcs, bs2, 0, bs2.length);
							pcs += bs2.length;
							if( msgID==78 || msgID==80 )
							{
								System.out.println("It is Moved!");
								mg.sendPacket(msgID, bs2, false);
							}
						}
					}
					// The game is redrawn once after all moves, not once per move.
					TT365.resetCurrentMark((LayoutPanel)mg);
				}
				continuing = (byte)0;
			}
			else if( msgID==41 )
			{
				System.out.println("It is AddObservered!");
				try
				{
					short g_id = ByteCodec.decodeShort(bs, 0);
					short userid = ByteCodec.decodeShort(bs, 2);
					ChessGame mg = context.findGame(g_id);
					// Observers are kept as user ids in decimal text form, so an add for someone
					// already listed is ignored.
					if( mg != null && !mg.hasName(new StringBuilder(String.valueOf(userid)).toString()) )
					{
						mg.addName(new StringBuilder(String.valueOf(userid)).toString());
						if( mg.playerTable != null && mg.playerTable.tableData != null )
						{
							Book b22 = context.findInfoById(userid);
							if( b22 != null )
							{
								String[] row = {"\u65c1\u89c2", b22.title,
										new StringBuilder(String.valueOf(b22.score)).toString(),
										b22.note};
								mg.playerTable.tableData.addRow(row);
								mg.playerTable.tableData.sortOrder();
								ListItem current_bd = TT365View.getSelectedPanel();
								// Redraws only when this game's page is the selected panel, the
								// game is full screen or in turn state 2, and no dialog is open.
								if( current_bd != null && current_bd == mg.currentPage && (mg.fullScreenSetting || mg.turnState == 2)
										&& !mg.hasAnyDialog() )
								{
									mg.playerTable.redraw();
									mg.drawFrame();
								}
							}
						}
					}
				}
				catch(Throwable ex12)
				{
				}
			}
			else if( msgID==42 )
			{
				System.out.println("It is RemoveObservered!");
				try
				{
					short g_id = ByteCodec.decodeShort(bs, 0);
					short userid = ByteCodec.decodeShort(bs, 2);
					ChessGame mg = context.findGame(g_id);
					if( mg != null )
					{
						// The observer name is removed first. The table row is then removed using
						// the user's cached title.
						mg.removeObserver(new StringBuilder(String.valueOf(userid)).toString());
						try
						{
							if( mg.playerTable != null && mg.playerTable.tableData != null )
							{
								Book b23 = context.findInfoById(userid);
								if( b23 != null )
								{
									mg.playerTable.tableData.removeRow(b23.title, 1);
									mg.playerTable.tableData.sortOrder();
									ListItem current_bd = TT365View.getSelectedPanel();
									if( current_bd != null && current_bd == mg.currentPage && (mg.fullScreenSetting || mg.turnState == 2)
											&& !mg.hasAnyDialog() )
									{
										mg.playerTable.redraw();
										mg.drawFrame();
									}
								}
							}
						}
						catch(Throwable ex13)
						{
						}
						int kk;
						// If the departing user held one of the two seats, quitFlag is set when
						// that seat equals currentSide, and endFlag otherwise. ID 32 clears these
						// same flags.
						for( kk=0; kk<2; kk++ )
						{
							if( userid == mg.players[kk].index )
								break;
						}
						if( kk < 2 )
						{
							if( kk == mg.currentSide )
								mg.quitFlag = true;
							else
								mg.endFlag = true;
							TT365.resetCurrentMark((LayoutPanel)mg);
						}
					}
				}
				catch(Throwable ex14)
				{
				}
			}
			else if( msgID==29 )
			{
				// The short at offset 0 becomes recvSeq, and the prefixed string after it becomes
				// the title.
				short zone = ByteCodec.decodeShort(bs, 0);
				TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(bs, 2, new int[1]);
				connection.recvSeq = zone;
			}
			else if( msgID==27 )
			{
				System.out.println("It is RLogin!");
				try
				{
					// stopped is set first, so both this parse loop and the read loop end after
					// this message.
					stopped = true;
					synchronized(context.lock)
					{
						// Under context.lock, the connection is marked lost with attempts 5 and
						// state 6. Any thread waiting on the connection object is then woken.
						connection.connectionLost = true;
						connection.attempts = 5;
						connection.state = 6;
					}
					try
					{
						synchronized(connection)
						{
							connection.notify();
						}
					}
					catch(Throwable ex_r)
					{
					}
				}
				catch(Throwable ex_r)
				{
					continue;
				}
				try
				{
					// Every game in the list is flagged paused2, and null entries are skipped.
					if( context.games != null )
					{
						for( int kk=0; kk<context.games.size(); kk++ )
						{
							ChessGame dt_game0 = (ChessGame)context.games.get(kk);
							if( dt_game0 != null )
								dt_game0.paused2 = true;
						}
					}
				}
				catch(Throwable ex_r)
				{
				}
			}
			else if( msgID==4 )
			{
				System.out.println("It is ErrLogin!");
				try
				{
					// The error text starts at offset 0. A null decode falls back to a built-in
					// message.
					String errMsg = ByteCodec.decodeUtf8Prefixed(bs, 0, new int[1]);
					if( errMsg == null )
						errMsg = "\u767b\u5f55\u9519\u8bef\uff01";
					Log.i("KKK", "errmsg="+errMsg);
					TT365.mainView.resume();
					TT365.mainView.showDialog(errMsg, 0, null);
				}
				catch(Throwable ex2)
				{
					ex2.printStackTrace();
				}
				try
				{
					// The reader, the context and the connection are all marked stopped. The
					// connection is then closed and this reader's reference to it is dropped.
					stopped = true;
					context.exiting = true;
					if( connection!=null )
					{
						connection.stopped = true;
						connection.closeAll();
						connection = null;
					}
					stopConnection();
				}
				catch(Throwable ex8)
				{
					
				}
			}
			else if( msgID==124 )
			{
				System.out.println("It is Status!");
				try
				{
					// The text starts at offset 2. Null or empty text shows no dialog.
					String errMsg = ByteCodec.decodeUtf8Prefixed(bs, 2, new int[1]);
					if( (errMsg != null) && (!errMsg.equals("")) )
					{
						TT365.mainView.showDialog(errMsg, 0, null);
					}
				}
				catch(Throwable ex2)
				{
				}
			}
			else if( msgID==123 )
			{
				System.out.println("It is Exited!");
				try
				{
					// Unlike ID 4, the connection is flagged and woken here but not closed.
					context.exiting = true;
					stopped = true;
					if( connection!=null )
						connection.stopped = true;
					synchronized(connection)
					{
						connection.notify();
					}
				}
				catch(Throwable ex6)
				{
				}
			}
			else if( msgID==59 )
			{
				try
				{
					Packet p6 = new Packet();
					p6.type = 59;
					p6.payload = bs;
					// The raw payload is kept as the session's outgoing message and the short at
					// offset 1 as its row. The view is then pointed at the session.
					context.session.outgoingMessage = p6;
					context.session.lastCellRow = ByteCodec.decodeShort(bs, 1);
					TT365.mainView.chatView = context.session;
					TT365.mainView.log("TT_NDTSetPass");
				}
				catch(Throwable ex7)
				{
					ex7.printStackTrace();
				}
			}
			else if( msgID==125 )
			{
				Log.i("KKK", "It is MSStatus!");
				handleStatus(bs);
			}
			else if( msgID==18 )
			{
				try
				{
					// Handled only while context.enabled is true. Otherwise the message is
					// consumed and dropped.
					Log.i("KKK", "It is ZoneChated, app.hasDTChat="+context.enabled);
					if( context.enabled )
					{
						requestFiles(bs, mno, true);
						if(TT365.soundEnabled)
							TT365.recordEventSecondary(R.raw.bird1);
					}
				}
				catch(Throwable ex7)
				{
					ex7.printStackTrace();
				}
			}
			else if( msgID==20 )
			{
				try
				{
					// Same as ID 18 but with dt false, so the payload begins with a table id. This
					// path does not check context.enabled.
					requestFiles(bs, mno, false);
					if(TT365.soundEnabled)
						TT365.recordEventSecondary(R.raw.bird1);
				}
				catch(Throwable ex8)
				{
				}
			}
			else if( 64 == msgID )
			{
				Log.i("KKK", "It is AskZCBQ!");
				String utitle_p;
				String tN_no___g = "";
				int pcs_p = 0;
				int[] ba2b=new int[1];
				// The payload holds a file name followed by the requester's name. The reply's flag
				// byte tells whether the file's data follows.
				utitle_p = ByteCodec.decodeUtf8Prefixed(bs, pcs_p, ba2b);
				pcs_p += ba2b[0];
				tN_no___g = ByteCodec.decodeUtf8Prefixed(bs, pcs_p, ba2b);
				File fl_ZCBQ = new File(TT365.biaoqsDir, utitle_p);
				byte[] bs2_ZCBQ = ByteCodec.encodeUtf8Prefixed(tN_no___g);
				byte[] bs4_ZCBQ2 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				byte[] bs3_ZCBQ = ByteCodec.encodeUtf8Prefixed(utitle_p);
				// isInside resolves both paths, so a name such as "../x" that leads out of the
				// directory gets the not-found reply.
				if( fl_ZCBQ.exists() && isInside(new File(TT365.biaoqsDir, "."), fl_ZCBQ) )
				{
					Packet ZCBQp = new Packet();
					ZCBQp.type = 65;
					long ftl_ZCBQ = fl_ZCBQ.lastModified();
					int ftv_ZCBQ = (int)fl_ZCBQ.length();
					// Reply layout: requester name, flag 1, own name, file name, an 8-byte
					// modified time, a 4-byte size, then the contents. A 2048-byte file adds 13
					// bytes plus 2048 data bytes to the three strings.
					byte[] bs2_ZCBQ2 = new byte[bs2_ZCBQ.length + 1 + 8 + 4 + bs4_ZCBQ2.length + bs3_ZCBQ.length + ftv_ZCBQ];
					int iz=0;
					System.arraycopy(bs2_ZCBQ, 0, bs2_ZCBQ2, iz, bs2_ZCBQ.length);
					iz += bs2_ZCBQ.length;
					bs2_ZCBQ2[iz] = 1;
					iz++;
					System.arraycopy(bs4_ZCBQ2, 0, bs2_ZCBQ2, iz, bs4_ZCBQ2.length);
					iz += bs4_ZCBQ2.length;
					System.arraycopy(bs3_ZCBQ, 0, bs2_ZCBQ2, iz, bs3_ZCBQ.length);
					iz += bs3_ZCBQ.length;
					byte[] ftl_ZCBQ1 = ByteCodec.encodeLong(ftl_ZCBQ);
					byte[] ftv_ZCBQ2 = ByteCodec.encodeInt(ftv_ZCBQ);
					System.arraycopy(ftl_ZCBQ1, 0, bs2_ZCBQ2, iz, ftl_ZCBQ1.length);
					iz += ftl_ZCBQ1.length;
					System.arraycopy(ftv_ZCBQ2, 0, bs2_ZCBQ2, iz, ftv_ZCBQ2.length);
					iz += ftv_ZCBQ2.length;
					FileInputStream fin_ZCBQ4 = null;
					try
					{
						fin_ZCBQ4 = new FileInputStream(fl_ZCBQ);
						new java.io.DataInputStream(fin_ZCBQ4).readFully(bs2_ZCBQ2, iz, ftv_ZCBQ);
					}
					catch(Throwable ex_ZCBQ4)
					{
						bs2_ZCBQ2[bs2_ZCBQ.length] = 0; // not read: answered as not there, never as zeros
					}
					FileUtil.syncAndClose(fin_ZCBQ4);
					ZCBQp.payload = bs2_ZCBQ2;
					context.onPacket(ZCBQp);
				}
				else
				{
					Packet ZCBQp = new Packet();
					ZCBQp.type = 65;
					// Without the file, the reply ends after the file name and carries flag 0.
					byte[] bs2_ZCBQ2 = new byte[bs2_ZCBQ.length + 1 + bs4_ZCBQ2.length + bs3_ZCBQ.length];
					int iz=0;
					System.arraycopy(bs2_ZCBQ, 0, bs2_ZCBQ2, iz, bs2_ZCBQ.length);
					iz += bs2_ZCBQ.length;
					bs2_ZCBQ2[iz] = 0;
					iz++;
					System.arraycopy(bs4_ZCBQ2, 0, bs2_ZCBQ2, iz, bs4_ZCBQ2.length);
					iz += bs4_ZCBQ2.length;
					System.arraycopy(bs3_ZCBQ, 0, bs2_ZCBQ2, iz, bs3_ZCBQ.length);
					
					ZCBQp.payload = bs2_ZCBQ2;
					context.onPacket(ZCBQp);
				}
			}
			else if( 65 == msgID )
			{
				Log.i("KKK", "It is AskZCBQed!");
				// Payload: a flag byte, a user name, a file name, and for flag 1 a modified time,
				// a size, and the file bytes running to the end of the message.
				int f_ZCBQ = (int)bs[0], ZCBQ_pcs = 1;
				int[] ba2b_ZCBQ=new int[1];
				String tN_no___g1 = ByteCodec.decodeUtf8Prefixed(bs, ZCBQ_pcs, ba2b_ZCBQ);
				ZCBQ_pcs += ba2b_ZCBQ[0];
				String fl_ZCBQ2 = ByteCodec.decodeUtf8Prefixed(bs, ZCBQ_pcs, ba2b_ZCBQ);
				ZCBQ_pcs += ba2b_ZCBQ[0];
				
				if( f_ZCBQ==-1 || f_ZCBQ==0 )
				{
					// Flag 0 or -1 means the data was not sent, so the context is given the user
					// name and this reader.
					context.requestFileFrom(tN_no___g1, this);
				}
				else if( 1 == f_ZCBQ )
				{
					long ftl_ZCBQ2 = ByteCodec.decodeLong(bs, ZCBQ_pcs);
					ZCBQ_pcs += 8;
					int ftv_ZCBQ3 = ByteCodec.decodeInt(bs, ZCBQ_pcs);
					ZCBQ_pcs += 4;
					FileOutputStream fout_ZCBQ = null;
					boolean written_ZCBQ = false;
					// Received files go under dirTemp, in a folder named by the user's timestamp.
					// A sibling directory "<name>_" holds that file's etag.
					File fl_df = new File(TT365.dirTemp, "" + context.getTimestamp(tN_no___g1));
					File fl_ZCBQ3 = new File(fl_df, fl_ZCBQ2);
					File fl_df2 = new File(fl_df, fl_ZCBQ2 + "_");
					// Both paths must stay inside that folder. Otherwise the whole message is
					// dropped before anything is created.
					if( !isInside(fl_df, fl_ZCBQ3) || !isInside(fl_df, fl_df2) )
						continue;
					if( !fl_df.exists() )
						fl_df.mkdirs();
					
					if( fl_ZCBQ3.exists() )
						fl_ZCBQ3.delete();
					// Any old copy and its etag are deleted and recreated empty before writing.
					fl_ZCBQ3.createNewFile();
					if( !fl_df2.exists() )
						fl_df2.mkdir();
					
					// the etag file keeps the time and size of the received file
					File fl_ZCBQ4 = new File(fl_df2, "etag");
					if( fl_ZCBQ4.exists() )
						fl_ZCBQ4.delete();
					fl_ZCBQ4.createNewFile();
					
					try
					{
						fout_ZCBQ = new FileOutputStream(fl_ZCBQ3);
						fout_ZCBQ.write(bs, ZCBQ_pcs, bs.length-ZCBQ_pcs);
						fout_ZCBQ.flush();
						written_ZCBQ = true;
					}
					catch(Throwable ex_ZCBQ3)
					{
					}
					FileUtil.syncAndClose(fout_ZCBQ);
					
					FileOutputStream fout_ZCBQ2=null;
					try
					{
						// The etag is written only after the data write succeeded. If the write
						// failed, the etag stays empty, and requestFiles, which needs at least 12
						// bytes, treats the file as missing.
						if( !written_ZCBQ )
							throw new IOException("file not written");
						fout_ZCBQ2 = new FileOutputStream(fl_ZCBQ4);
						byte[] bs9_ZCBQ = ByteCodec.encodeLong(ftl_ZCBQ2);
						byte[] bs8_ZCBQ = ByteCodec.encodeInt(ftv_ZCBQ3);
						fout_ZCBQ2.write(bs9_ZCBQ);
						fout_ZCBQ2.write(bs8_ZCBQ);
						fout_ZCBQ2.flush();
					}
					catch(Throwable ex_ZCBQ4)
					{
					}
					FileUtil.syncAndClose(fout_ZCBQ2);
					
					// Reached whether or not the writes succeeded.
					context.fileReceived(tN_no___g1, fl_ZCBQ2, this);
				}
			}
			else
			{
				System.out.println("What is this? msgID=" + msgID);
			}
		}
	}

	/**
	 * Handles an agree (48) or disagree (50) answer to a request whose kind is bs[0]: 72, 45 or
	 * 70. Layout: the kind, a table id short at offset 1, a side byte at offset 3, and for an
	 * agreed 72 a move number short at offset 4. Builds a message from the side, the answer and
	 * the kind, applies an agreed request to the game, sets game flags again after some refusals,
	 * and shows the message.
	 */
	private void handleReply(byte rv, byte[] bs)
	{
		String rt2 = "";
		short g_id = ByteCodec.decodeShort(bs, 1);
		ChessGame mg = context.findGame(g_id);
		if( mg != null )
		{
			// Any answer ends the game's waiting state, even one with an unrecognised kind.
			mg.waiting = false;
			byte ssd_b = bs[3];
			short ds = 0;
			if( bs[0] == (byte)72 )
			{
				if( rv == (byte)48 )
				{
					ssd_b = bs[3];
					ds = ByteCodec.decodeShort(bs, 4);
				}
				else
				{
					ssd_b = bs[3];
					// A refused 72 also records the side byte as activeSide.
					mg.activeSide = bs[3];
				}
			}
			rt2 = "[";
			// Side 0 gives the first label and any other side gives the second, the same rule as
			// sideName.
			rt2 += (ssd_b==0? "\u9ed1\u65b9" : "\u767d\u65b9");
			rt2 += "]";
			if( rv==48 )
				rt2 += "\u540c\u610f";
			else
				rt2 += "\u4e0d\u540c\u610f";
			if( bs[0]==(byte)70 )
				rt2 += "\u6240\u8bbe\u7684\u65f6\u95f4\u3002";
			else if( bs[0]==(byte)45 )
				rt2 += "\u548c\u68cb\uff01";
			else if( bs[0]==(byte)72 )
				rt2 += "\u6094\u68cb\uff01";
			if( rv==48 )
			{
				if( bs[0] == (byte)72 )
				{
					// An agreed 72 rolls back to move number ds and, unless the game is over, sets
					// flags[0] again.
					mg.undoTo(ds);
					if( !mg.gameOver2 )
						mg.flags[0] = true;
				}
				else if( bs[0]==(byte)45 )
				{
					// An agreed 45 ends the game with result 0 and no text. An agreed 70 restarts
					// the timers and resets with false, where ID 83 passes true.
					mg.endGame(0, "");
				}
				else if( bs[0]==(byte)70 )
				{
					mg.initTimers();
					mg.resetGame(false);
				}
			}
			else if( bs[0]==(byte)45 && bs[3]==mg.currentSide && !mg.gameOver2 ) // my refused draw offer: 提和 and 认负 again
			{
				mg.flags[1] = true;
				mg.flags[2] = true;
			}
			else if( bs[0]==(byte)72 && bs[3]==mg.currentSide && !mg.gameOver2 ) // my refused undo: 悔棋 and 提和 again
			{
				mg.flags[0] = true;
				mg.flags[1] = true;
			}
			TT365.mainView.showDialog(rt2, 0, null);
		}
	}

	/**
	 * Shows a chat message this client sent, once a 125 status confirms it, by reading the stored
	 * packet rather than server data. Payload: an optional table id, the sender name, one skipped
	 * byte, the message number (only compared with msgno), a block count, two skipped bytes, then
	 * length-prefixed blocks. Styled blocks are decoded by hand. File elements load from
	 * biaoqsDir, the folder ID 64 serves files from, instead of the temp folder used by
	 * handleChat.
	 */
	private void appendMessage(Packet p, long time, short msgno, boolean dt)
	{
		Log.i("KKK", "appendMySay!");
		byte[] bs1 = p.payload;
		int pcs1 = 0;
		int[] ba2b = new int[1];
		String ss=null;
		
		ChessGame u_game=null;
		
		if( !dt )
		{
			short g_id1 = ByteCodec.decodeShort(bs1, 0);
			pcs1 += 2;
			u_game = context.findGame(g_id1);
			// If the table no longer exists, the message is dropped.
			if( u_game == null )
				return;
		}
		ss = ByteCodec.decodeUtf8Prefixed(bs1, pcs1, ba2b);
		// The cursor moves past the name by the decoded count plus one more byte.
		pcs1 += (ba2b[0]+1);
		short mn1=ByteCodec.decodeShort(bs1, pcs1);
		pcs1 += 2;
		if( mn1 != msgno )
			System.out.println("error!");
		short ssz = ByteCodec.decodeShort(bs1, pcs1);
		pcs1 += 2;
		pcs1 += 2;
		
		// Example: a count of 2 with block lengths 20 and 6 reads two arrays and moves the cursor
		// 2+20+2+6 bytes.
		byte[][] ms_bs = new byte[ssz][];
		short len;
		for( int i=0; i<ssz; i++ )
		{
			len = ByteCodec.decodeShort(bs1, pcs1);
			pcs1 += 2;
			ms_bs[i] = new byte[len];
			System.arraycopy(bs1, pcs1, ms_bs[i], 0, len);
			pcs1 += len;
		}
		
		{
			// Header line: the time in a 10-point brown style, then "name: " in a 12-point dark
			// red style, each clamped by FontTable.
			TextStyle texts = new TextStyle(ChatLayout.textSize);
			TextStyle texts0=null;
			texts.foreColor = new ArgbColor(128, 64, 0);
			texts.fontSize = 10;
			FontTable.clampFont(texts);
			TextInputMessage in_panel=null;
			if( dt )
				in_panel=new TextInputMessage(context.session.activeLayer, -1, 1, 0);
			else
				in_panel=new TextInputMessage(u_game.chatHistory, -1, 1, 0);
			TextInputMessage.appendText(in_panel, TT365.formatTime(time, false)+"  ", texts);
			in_panel.lastTime=time;
			
			texts0 = new TextStyle(ChatLayout.textSize);
			texts0.foreColor = new ArgbColor(128, 0, 0);
			texts0.fontSize = 12;
			FontTable.clampFont(texts0);
			TextInputMessage.appendText(in_panel, new StringBuilder(String.valueOf(ss)).append(": ").toString(), texts0);
			// startTime takes the sender's timestamp from the context, and text takes the sender's
			// name.
			in_panel.startTime=context.getTimestamp(ss);
			in_panel.text=ss;
			
			if( dt )
				context.session.activeLayer.insertElement(in_panel, false);
			else if( u_game != null )
				u_game.chatHistory.insertElement(in_panel, false);
			
			for( int i=0; i<ssz; i++ )
			{
				byte flda = ms_bs[i][0];
				if( flda==MessageBlock.TYPE_PROFILE )
				{
					// Profile, link and contact blocks share one style layout: kind byte, font
					// name, size short, bold, italic and underline bytes, two ints, an ascent
					// short, then the text. The first int becomes the foreground colour and the
					// second the background colour.
					TextStyle texts2 = new TextStyle(ChatLayout.textSize);
					texts2.fontName=ByteCodec.decodeUtf8Prefixed(ms_bs[i], 1, ba2b);
					int pcs2 = 1 + ba2b[0];
					texts2.fontSize = ByteCodec.decodeShort(ms_bs[i], pcs2);
					pcs2 += 2;
					texts2.bold = ms_bs[i][pcs2];
					pcs2++;
					texts2.italic = ms_bs[i][pcs2];
					pcs2++;
					texts2.underline = ms_bs[i][pcs2];
					pcs2++;
					int backcolor2 = ByteCodec.decodeInt(ms_bs[i], pcs2);
					pcs2 += 4;
					int forecolor2 = ByteCodec.decodeInt(ms_bs[i], pcs2);
					pcs2 += 4;
					texts2.ascentOffset = ByteCodec.decodeShort(ms_bs[i], pcs2);
					pcs2 += 2;
					texts2.foreColor = new ArgbColor(backcolor2, false);
					texts2.backColor = new ArgbColor(forecolor2, false);
					String hyper2 = ByteCodec.decodeUtf8Prefixed(ms_bs[i], pcs2, ba2b);
					
					FontTable.clampFont(texts2);
					if( dt )
						context.session.activeLayer.appendText(hyper2, texts2, false);
					else if( u_game != null )
						u_game.chatHistory.appendText(hyper2, texts2, false);
				}
				else if( flda==MessageBlock.TYPE_LINK )
				{
					TextStyle texts2 = new TextStyle(ChatLayout.textSize);
					texts2.fontName=ByteCodec.decodeUtf8Prefixed(ms_bs[i], 1, ba2b);
					int pcs2 = 1 + ba2b[0];
					texts2.fontSize = ByteCodec.decodeShort(ms_bs[i], pcs2);
					pcs2 += 2;
					texts2.bold = ms_bs[i][pcs2];
					pcs2++;
					texts2.italic = ms_bs[i][pcs2];
					pcs2++;
					texts2.underline = ms_bs[i][pcs2];
					pcs2++;
					int backcolor2 = ByteCodec.decodeInt(ms_bs[i], pcs2);
					pcs2 += 4;
					int forecolor2 = ByteCodec.decodeInt(ms_bs[i], pcs2);
					pcs2 += 4;
					texts2.ascentOffset = ByteCodec.decodeShort(ms_bs[i], pcs2);
					pcs2 += 2;
					texts2.foreColor = new ArgbColor(backcolor2, false);
					texts2.backColor = new ArgbColor(forecolor2, false);
					String hyper2 = ByteCodec.decodeUtf8Prefixed(ms_bs[i], pcs2, ba2b);
					
					FontTable.clampFont(texts2);
					
					// The link's text and style go into a LinkItem, whose bounds are measured
					// before it is inserted.
					LinkPacket lp = new LinkPacket();
					lp.label = hyper2;
					lp.info = texts2;
					if( dt )
					{
						LinkItem li2 = new LinkItem(lp, context.session.activeLayer, 0);
						li2.bounds = li2.measure();
						context.session.activeLayer.insertElement(li2, false);
					}
					else if( u_game != null )
					{
						LinkItem li2 = new LinkItem(lp, u_game.chatHistory, 0);
						li2.bounds = li2.measure();
						u_game.chatHistory.insertElement(li2, false);
					}
				}
				else if( flda==MessageBlock.TYPE_CONTACT )
				{
					byte[] bs_call = ms_bs[i];
					TextStyle texts2 = new TextStyle(ChatLayout.textSize);
					texts2.fontName=ByteCodec.decodeUtf8Prefixed(bs_call, 1, ba2b);
					int pcs2 = 1 + ba2b[0];
					texts2.fontSize = ByteCodec.decodeShort(bs_call, pcs2);
					pcs2 += 2;
					texts2.bold = bs_call[pcs2];
					pcs2++;
					texts2.italic = bs_call[pcs2];
					pcs2++;
					texts2.underline = bs_call[pcs2];
					pcs2++;
					int backcolor2 = ByteCodec.decodeInt(bs_call, pcs2);
					pcs2 += 4;
					int forecolor2 = ByteCodec.decodeInt(bs_call, pcs2);
					pcs2 += 4;
					texts2.ascentOffset = ByteCodec.decodeShort(bs_call, pcs2);
					pcs2 += 2;
					texts2.foreColor = new ArgbColor(backcolor2, false);
					texts2.backColor = new ArgbColor(forecolor2, false);
					String hyper2 = ByteCodec.decodeUtf8Prefixed(bs_call, pcs2, ba2b);
					
					FontTable.clampFont(texts2);
					
					ContactPacket lp = new ContactPacket();
					lp.label = hyper2;
					lp.info = texts2;
					if( dt )
					{
						CallItem ci2 = new CallItem(lp, context.session.activeLayer, 0);
						ci2.bounds = ci2.measure();
						context.session.activeLayer.insertElement(ci2, false);
					}
					else if( u_game != null )
					{
						CallItem ci2 = new CallItem(lp, u_game.chatHistory, 0);
						ci2.bounds = ci2.measure();
						u_game.chatHistory.insertElement(ci2, false);
					}
				}
				else if( flda==MessageBlock.TYPE_COMMAND )
				{
					byte[] bs_call = ms_bs[i];
					// A command block has a string at offset 3 that is skipped, followed by the
					// index used to build the CommandPacket. The shared emoticon image is loaded
					// on first use.
					ByteCodec.decodeUtf8Prefixed(bs_call, 3, ba2b);
					short cmdIndex = ByteCodec.decodeShort(bs_call, 3+ba2b[0]);
					CommandPacket cp = new CommandPacket(cmdIndex);
					if( ChatManager.emoticonImage == null )
						ChatManager.loadEmoticonImage();
					
					cp.attachment = ChatManager.emoticonImage;
					cp.priority = ChatLayout.lineHeight;
					cp.channel = ChatLayout.lineHeight;
					
					if( dt )
					{
						context.session.activeLayer.insertElement(cp, false);
					}
					else if( u_game != null )
					{
						u_game.chatHistory.insertElement(cp, false);
					}
				}
				else if( flda==MessageBlock.TYPE_FILE_ELEMENT )
				{
					byte[] bs7 = ms_bs[i];
					File fl;
					int pcs6 = 3;
					// The first string after offset 3 is skipped, and the second is the file name.
					ByteCodec.decodeUtf8Prefixed(bs7, pcs6, ba2b);
					pcs6 += ba2b[0];
					String fileName = ByteCodec.decodeUtf8Prefixed(bs7, pcs6, ba2b);
					fl = new File(TT365.biaoqsDir, fileName);
					
					FileElement fe1 = new FileElement();
					// FrameCursor.load reads the file, and its frame size supplies the element's
					// width and height hints.
					FrameCursor ff2=FrameCursor.load(fl);
					fe1.header = ff2;
					fe1.widthHint = ff2.frames.width;
					fe1.heightHint = ff2.frames.height;
					
					if( dt )
						context.session.activeLayer.insertElement(fe1, false);
					else if( u_game != null )
						u_game.chatHistory.insertElement(fe1, false);
				}
				else if( flda==MessageBlock.TYPE_IMAGE )
				{
					System.out.println("It is IMG!");
				}
				else if( flda==MessageBlock.TYPE_FILE )
				{
					System.out.println("It is FILE!");
				}
			}
			
			// A PlainMessage closes the entry. The session is then marked to scroll and set dirty,
			// or the game's chat is marked to scroll and requestMove(false) is called.
			PlainMessage pm=new PlainMessage();
			if( dt )
			{
				context.session.activeLayer.insertElement(pm, false);
				context.session.activeLayer.scrollDirty = true;
				context.session.setDirty(false);
			}
			else if( u_game != null )
			{
				u_game.chatHistory.insertElement(pm, false);
				
				u_game.chatHistory.scrollDirty = true;
				u_game.requestMove(false);
			}
		}
	}

	/**
	 * Decodes a user record into a Book, caches it, writes its seat positions into the session's
	 * cells, and refreshes any list or game page where the user appears. Layout in order: name,
	 * 8-byte timestamp, path, city, three ints, an index short, a count with that many position
	 * shorts and then state bytes, a count with that many mark shorts, a page short with four
	 * bytes, then latitude and longitude as byte-length strings. Errors are printed, and updates
	 * already made stay.
	 */
	private void parseBook(byte[] pgData)
	{
		try
		{
			Book b4=null;

			int ba2b[] = new int[1];
			int pcs = 0;
			String user1 = ByteCodec.decodeUtf8Prefixed(pgData, pcs, ba2b);
			pcs += ba2b[0];
			
			long ld_md5 = ByteCodec.decodeLong(pgData, pcs);
			pcs += 8;
			
			String svrPath = ByteCodec.decodeUtf8Prefixed(pgData, pcs, ba2b);
			pcs += ba2b[0];
			
			String city = ByteCodec.decodeUtf8Prefixed(pgData, pcs, ba2b);
			pcs += ba2b[0];
			
			int vic = ByteCodec.decodeInt(pgData, pcs);
			pcs += 4;
			
			int fail = ByteCodec.decodeInt(pgData, pcs);
			pcs += 4;
			
			int draw = ByteCodec.decodeInt(pgData, pcs);
			pcs += 4;
			
			// perc stays 100 unless draw is non-zero; for example, fail 3 and draw 1 give 3*100/4
			// = 75.
			int perc = 100;
			if( (fail + draw > 0) && (draw != 0) )
			{
				perc = fail*100/(fail + draw);
			}
			b4 = new Book(user1, svrPath, city, vic, fail, draw, (byte)perc);
			b4.timestamp=ld_md5;
			b4.index = ByteCodec.decodeShort(pgData, pcs);
			pcs += 2;
			
			short pic_n = ByteCodec.decodeShort(pgData, pcs);
			pcs += 2;
			short[] pic_p = new short[pic_n];
			byte[] pic_states = new byte[pic_n];
			// All position shorts are read before the state bytes. A negative count throws when
			// the arrays are created, and the outer catch absorbs it.
			if( pic_n > 0 )
			{
				for( int ik=0; ik<pic_p.length; ik++ )
				{
					pic_p[ik] = ByteCodec.decodeShort(pgData, pcs);
					pcs += 2;
				}
				
				System.arraycopy(pgData, pcs, pic_states, 0, pic_n);
				pcs += pic_n;
			}
			
			short mark_n = ByteCodec.decodeShort(pgData, pcs);
			pcs += 2;
			short[] mark_p = new short[mark_n];
			for( int ik=0; ik<mark_p.length; ik++ )
			{
				mark_p[ik] = ByteCodec.decodeShort(pgData, pcs);
				pcs += 2;
			}
			
			short pageid = ByteCodec.decodeShort(pgData, pcs);
			pcs += 2;
			byte page_p = pgData[pcs++];
			byte page_state = pgData[pcs++];
			byte page_kind = pgData[pcs++];
			byte page_grade = pgData[pcs++];
			b4.status = page_kind;
			// status is kept only as 1 or 2, and anything else becomes 2.
			if( b4.status<=0 || b4.status>2 )
				b4.status = 2;
			b4.playing = page_grade;
			
			byte minLen = pgData[pcs];
			pcs++;
			// The coordinates use a signed length byte and the platform charset. Empty values
			// become "-1.0", which later makes the distance unknown.
			b4.latitude=new String(pgData, pcs, minLen);
			pcs += minLen;
			
			byte maxLen = pgData[pcs];
			pcs++;
			b4.longitude=new String(pgData, pcs, maxLen);
			
			if( (b4.latitude == null) || b4.latitude.equals("") )
				b4.latitude = "-1.0";
			if( (b4.longitude == null) || b4.longitude.equals("") )
				b4.longitude = "-1.0";
			
			// A negative page id skips the page entry. Every position and every mark is still
			// added to the Book.
			if( pageid >= 0 )
			{
				Book.addPage(b4, pageid, page_p);
			}
			for( int kk=0; kk<pic_p.length; kk++ )
			{
				Book.addPage(b4, pic_p[kk], pic_states[kk]);
			}
			for( int kk=0; kk<mark_p.length; kk++ )
			{
				Book.addMark(b4, mark_p[kk]);
			}

			// Distance is -1 when either side's coordinates are negative, and 0 for one's own
			// record. Otherwise it is the computed meters, with negative results and parse errors
			// also giving -1.
			if( (TT365.latitude < 0.0) ||
					(TT365.longitude < 0.0) ||
					(b4.latitude.startsWith("-")) ||
					(b4.longitude.startsWith("-")) )
			{
				b4.distance = -1;
			}
			else if( user1.equals(TT365.currentName) )
			{
				b4.distance = 0;
			}
			else
			{
				try
				{
					double m_d = Double.parseDouble(b4.latitude);
					double n_d = Double.parseDouble(b4.longitude);
					int res = GeoUtils.distanceMeters(TT365.latitude, TT365.longitude, m_d, n_d);
					b4.distance = (res<0? -1 : res);
				}
				catch(Throwable ex3)
				{
					ex3.printStackTrace();
					b4.distance = -1;
				}
			}
			
			// The Book is cached before the session check, so it is stored even when no session
			// exists.
			context.cacheInfo(b4);
			BoardView v2 = context.session;
			if( v2 == null )
				return;
			for( int ik=0; ik<pic_p.length; ik++ )
			{
				// Only positions 0..limit-1 with state 0 or 1 are written. Each writes the user
				// index, count 2, the level, and whether the path equals "PC"; for example,
				// position 3 with state 1 fills slot 1 of cells[3].
				if( (0<=pic_p[ik] && pic_p[ik]<context.limit) && (pic_states[ik]>=0 && pic_states[ik]<2) )
				{
					synchronized(context.session)
					{
						context.session.cells[pic_p[ik]].targets[pic_states[ik]]=b4.index;
						context.session.cells[pic_p[ik]].counts[pic_states[ik]]=2;
						context.session.cells[pic_p[ik]].levels[pic_states[ik]]=page_kind;
						if( (svrPath != null) && (svrPath.equals("PC")) )
							context.session.cells[pic_p[ik]].flags[pic_states[ik]]=true;
						else
							context.session.cells[pic_p[ik]].flags[pic_states[ik]]=false;
					}
				}
			}
			// The page entry writes the same fields, but uses page_state as the count instead of
			// 2.
			if( (0<=pageid && pageid<context.limit) && (page_p>=0 && page_p<2) )
			{
				synchronized(context.session)
				{
					context.session.cells[pageid].targets[page_p]=b4.index;
					context.session.cells[pageid].counts[page_p]=page_state;
					context.session.cells[pageid].levels[page_p]=page_kind;
					if( (svrPath != null) && (svrPath.equals("PC")) )
						context.session.cells[pageid].flags[page_p]=true;
					else
						context.session.cells[pageid].flags[page_p]=false;
				}
			}
			ListItem current_bd = TT365View.getSelectedPanel();
			// Only after ID 16 has set paused is the title added to the session list. The list is
			// refreshed when the seat panel is selected and no panel is open.
			if( connection.paused )
			{
				try
				{
					if( (context.session!=null) && (context.session.chatPanel!=null) )
					{
						context.session.leftPanelHandler.listData.add(b4.title);
						if( (current_bd!=null) && (current_bd==context.session.seatPanel) && ((context.waiting || context.session.panelMode==2) && !context.session.hasOpenPanel()) )
						{
							context.session.chatPanel.refresh();
							context.session.flushPopups();
						}
					}
				}
				catch(Throwable ex4)
				{
				}
			}
			synchronized(context.games)
			{
				for( int gi=0; gi<context.games.size(); gi++ )
				{
					ChessGame p = (ChessGame)context.games.get(gi);
					if( p == null )
						continue;
					// 2: the user sits at the table or watches it, 1: the user is in its chat list
					byte fix=0;
					for( int i1=0; i1<2; i1++ )
					{
						// An untitled seat holding the same user index is replaced by this Book,
						// and the game is marked with 2.
						if( p.players[i1].index == b4.index &&
								(p.players[i1].title==null || p.players[i1].title.equals("")) )
						{
							p.players[i1].title = user1;
							p.players[i1] = b4;
							fix=2;
							break;
						}
					}
					
					if( fix == 0 )
					{
						// Otherwise the user may appear in history2, where users are stored as
						// their index in decimal text.
						for( int k=0; k<p.history2.size(); k++ )
						{
							String tna = (String)p.history2.get(k);
							if( tna != null && tna.equals(new StringBuilder(String.valueOf(b4.index)).toString()) )
							{
								fix=2;
								break;
							}
						}
					}
					try
					{
						if( p.playerTable != null && p.playerTable.listData.contains(b4.title) && (fix==0) )
							fix=1;
					}
					catch(Throwable ex)
					{
					}
					// Only the selected game page is refreshed: a mark reset for 2, or the table
					// and frame for 1, under the same visibility rules as ID 41.
					if( fix > 0 && (current_bd!=null) && (current_bd==p.currentPage) )
					{
						if( fix==2 )
						{
							TT365.resetCurrentMark((LayoutPanel)p);
						}
						else if( p.fullScreenSetting || (p.turnState==2) )
						{
							if( !p.hasAnyDialog() )
							{
								p.playerTable.redraw();
								p.drawFrame();
							}
						}
					}
				}
			}
		}
		catch(Throwable ex6)
		{
			ex6.printStackTrace();
		}
	}
	
	/**
	 * Checks each file-element block of a chat payload against the cached copy and its etag. If
	 * every file is current, the message is shown now through handleChat, or queued behind pending
	 * file requests. If any file is missing or differs, a request record listing the files is
	 * queued, and one type-64 packet is sent for each file.
	 */
	private void requestFiles(byte[] bs, short msgno, boolean dt)
	{
		System.out.println("tryttchat!");
		int[] bo=new int[1];
		com.tt365.util.Packet p23;
		boolean asking;
		int pcs=0;
		int k;
		String fp_str;
		File fl;
		p23 = null;
		asking = false;
		if( !dt )
		{
			short g_id = ByteCodec.decodeShort(bs, 0);
			pcs += 2;
			context.findGame(g_id);
		}
		String utitle = ByteCodec.decodeUtf8Prefixed(bs, pcs, bo);
		// The 8 bytes after the name hold the time, which handleChat reads later.
		pcs += bo[0] + 8;
		
		short ssz=ByteCodec.decodeShort(bs, pcs);
		// Skips four bytes: the block count and two more bytes, matching handleChat.
		pcs += 4;
		byte[][] ms_bs = new byte[ssz][];
		for( int i=0; i<ms_bs.length; i++ )
		{
			short msz = ByteCodec.decodeShort(bs, pcs);
			pcs += 2;
			ms_bs[i] = new byte[msz];
			System.arraycopy(bs, pcs, ms_bs[i], 0, ms_bs[i].length);
			pcs += ms_bs[i].length;
		}
		// collect the files that are missing or out of date
		for( int i=0; i<ms_bs.length; i++ )
		{
			byte msg_id = ms_bs[i][0];
			int pcs2 = 3;
			// Only file-element blocks are checked. Offset 3 skips the kind byte and two more
			// bytes before the first string.
			if( msg_id!=MessageBlock.TYPE_PROFILE && msg_id!=MessageBlock.TYPE_COMMAND && msg_id==MessageBlock.TYPE_FILE_ELEMENT )
			{
				ByteCodec.decodeUtf8Prefixed(ms_bs[i], pcs2, bo);
				pcs2 += bo[0];
				String fileName = ByteCodec.decodeUtf8Prefixed(ms_bs[i], pcs2, bo);
				pcs2 += bo[0];
				long ld2;
				ld2 = ByteCodec.decodeLong(ms_bs[i], pcs2);
				pcs2 += 8;
				int fl_v;
				fl_v = ByteCodec.decodeInt(ms_bs[i], pcs2);
				File fl_df = new File(TT365.dirTemp, "" + context.getTimestamp(utitle));
				// "1" means fetch, and it is kept if any step is missing: the folder, the file,
				// the "<name>_" directory, or an etag of at least 12 bytes. Only an etag whose
				// time and size both equal the block's values gives "0"; for example, an etag with
				// time T and size 2048 matches a block carrying T and 2048.
				if( !fl_df.exists() || !fl_df.isDirectory() )
				{
					fp_str = "1";
				}
				else
				{
					fl = new File(fl_df, fileName);
					if( !fl.exists() )
					{
						fp_str = "1";
					}
					else
					{
						fl = new File(fl_df, fileName + "_");
						if( !fl.exists() || !fl.isDirectory() )
						{
							fp_str = "1";
						}
						else
						{
							fl = new File(fl, "etag");
							if( !fl.exists() || !fl.isFile() || fl.length()<4+8  )
							{
								fp_str = "1";
							}
							else
							{
								fp_str = "1";
								FileInputStream fin = null;
								try
								{
									fin = new FileInputStream(fl);
									byte[] bs7 = new byte[12];
									fin.read(bs7);
									long ld55 = ByteCodec.decodeLong(bs7, 0);
									int fl_v55 = ByteCodec.decodeInt(bs7, 8);
									if( (ld55 == ld2) && (fl_v55 == fl_v) )
									{
										fp_str = "0";
									}
								}
								catch(Throwable ex2)
								{
								}
								FileUtil.syncAndClose(fin);
							}
						}
					}
				}
				
				if( fp_str.equals("1") )
				{
					if( p23 == null )
					{
						p23 = new com.tt365.util.Packet();
						p23.name = utitle;
						p23.data = bs;
						p23.code = msgno;
						p23.valid = dt;
					}
					boolean brk6=false;
					int k2=0;
					// Each file name is listed once, even when several blocks name the same file.
					for( k2=0; k2<p23.items.size(); k2++ )
					{
						if( ((String)p23.items.get(k2)).equals(fileName) )
						{
							brk6=true;
							break;
						}
					}
					if( !brk6 )
					{
						p23.items.add(fileName);
					}
					asking=true;
				}
			}
		}
		System.out.println("asking=" + asking);
		if( !asking )
		{
			// Even with nothing to fetch, the message waits in the same queue while other file
			// requests are pending.
			int pending = context.pendingFileCount();
			System.out.println("sussz=" + pending);
			if( pending <= 0 )
			{
				handleChat(bs, dt);
			}
			else
			{
				com.tt365.util.Packet cmdb = new com.tt365.util.Packet();
				cmdb.name = utitle;
				cmdb.data = bs;
				cmdb.code = msgno;
				cmdb.valid = dt;
				context.queueFileRequest(cmdb);
			}
		}
		else
		{
			context.queueFileRequest(p23);
			for( k=0; k<p23.items.size(); k++ )
			{
				String fl_name = (String)p23.items.get(k);
				Packet ZCBQp = new Packet();
				ZCBQp.type = 64;
				byte[] bs2_ZCBQq = ByteCodec.encodeUtf8Prefixed(utitle);
				byte[] bs3_ZCBQq = ByteCodec.encodeUtf8Prefixed(fl_name);
				byte[] bs4_ZCBQq = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
				// Request payload: the sender name, the file name and the own name, each
				// length-prefixed.
				ZCBQp.payload = new byte[bs2_ZCBQq.length + bs3_ZCBQq.length + bs4_ZCBQq.length];
				int iz1=0;
				System.arraycopy(bs2_ZCBQq, 0, ZCBQp.payload, iz1, bs2_ZCBQq.length);
				iz1 += bs2_ZCBQq.length;
				System.arraycopy(bs3_ZCBQq, 0, ZCBQp.payload, iz1, bs3_ZCBQq.length);
				iz1 += bs3_ZCBQq.length;
				System.arraycopy(bs4_ZCBQq, 0, ZCBQp.payload, iz1, bs4_ZCBQq.length);
				context.onPacket(ZCBQp);
			}
		}
	}


	// stop the connection
	private void stopConnection()
	{
		// Sets stopped under this object's lock. Only if the connection still names this thread as
		// its reader does it move the connection to state 6 and wake threads waiting on it. Any
		// error, including a null connection, is ignored.
		synchronized(this)
		{
			if( !stopped )
				stopped = true;
		}
		try
		{
			if( connection.reader == this )
			{
				synchronized(context.lock)
				{
					connection.state = 6;
				}
				synchronized(connection)
				{
					connection.notify();
				}
			}
		}
		catch(Throwable ex)
		{
			
		}
	}

	/**
	 * Removes npos bytes from the front by shifting the rest down. Values outside
	 * 1..recvBuf.length do nothing, and asking for more than bufLen throws, which ends the thread.
	 */
	private void skipBytes(int npos) throws Exception
	{
		if( npos>0 && npos<=recvBuf.length )
		{
			if( bufLen < npos )
				throw new Exception("bpos<st");
			bufLen -= npos;
			System.arraycopy(recvBuf, npos, recvBuf, 0, bufLen);
		}
	}

	/**
	 * Confirms a sent chat message whose status kind is 17 or 19. For 17, the two numbers are at
	 * offsets 2 and 4 and the time at 6; for 19, everything starts two bytes later, at 4, 6 and 8.
	 * Only one confirmation is handled per call.
	 */
	private void handleStatus(byte[] bs1)
	{
		int pcs=1;
		byte msgid2 = bs1[0];
		Log.i("KKK", "msgid2="+msgid2);
		if( msgid2==17 || msgid2==19 )
		{
			if( msgid2==19 )
				pcs = 3;
			pcs++;
			short mno1 = ByteCodec.decodeShort(bs1, pcs);
			pcs += 2;
			short smno = ByteCodec.decodeShort(bs1, pcs);
			pcs += 2;
			long time1 = ByteCodec.decodeLong(bs1, pcs);
			Packet my_packet=null;
			try
			{
				while( true )
				{
					synchronized(connection.sentQueue)
					{
						if( connection.sentQueue.isEmpty() )
							return;
						my_packet = (Packet)connection.sentQueue.firstElement();
						Log.i("KKK", "msgi.bkpSendMsgno="+my_packet.retryCount+", msgno="+smno);
						// Example: a confirmation of 10 drops heads numbered 8 and 9. A type-17
						// head numbered 10 is then shown with the confirmed time, while any other
						// head is only printed.
						if( (my_packet.retryCount < smno) || (my_packet.retryCount > smno + 10000) )
						{
							connection.sentQueue.removeElementAt(0);
							continue;
						}
						if( my_packet.type==17 && my_packet.retryCount == smno )
						{
							connection.sentQueue.removeElementAt(0);
							// appendMessage runs while this thread holds the sentQueue lock. The
							// head's type decides dt: 17 targets the session and 19 targets a
							// game.
							appendMessage(my_packet, time1, mno1, true);
							if( TT365.soundEnabled )
							{
								TT365.recordEventSecondary(R.raw.bird1);
							}
						}
						else if( my_packet.type==19 && my_packet.retryCount == smno )
						{
							connection.sentQueue.removeElementAt(0);
							appendMessage(my_packet, time1, mno1, false);
							if( TT365.soundEnabled )
								TT365.recordEventSecondary(R.raw.bird1);
						}
						else
						{
							System.out.println("error, msgi.id="+my_packet.type+", msgi.bkpSendMsgno="+my_packet.retryCount);
						}
						return;
					}
				}
			}
			catch(Throwable ex2)
			{
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator to the base, so /data/a does not
	 * count as containing /data/ab. "..", and links the platform resolves, are handled before the
	 * comparison. Throws IOException if a path cannot be resolved.
	 */
	private static boolean isInside(File base, File f) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if( !basePath.endsWith(File.separator) )
			basePath += File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Reads a big-endian short from two buffered bytes; for example, 0x01 0xF4 gives 500. Returns
	 * -1 when fewer than offset+2 bytes are buffered, which looks the same as a real -1.
	 */
	private short peekShort(int offset)
	{
		if( bufLen >= offset+2 )
			return (short)((recvBuf[offset+0]<<8)+((recvBuf[offset+1])&0xff));
		return (short)-1;
	}

	/**
	 * Builds the chat entry for a received message once its files are present: a header line with
	 * the time and sender, one element per block from MessageBlock.parse, and a closing
	 * PlainMessage. With dt true it targets the session's active layer. With dt false it first
	 * reads a table id and targets that game's chat history, returning early if the game is gone.
	 */
	public final void handleChat(byte[] bs, boolean dt)
	{
		int[] bo=new int[1];
		int pcs=0;
		ChessGame u_game=null;
		if( !dt )
		{
			short g_id = ByteCodec.decodeShort(bs, 0);
			pcs += 2;
			u_game = context.findGame(g_id);
			if( u_game == null )
				return;
		}
		String utitle = ByteCodec.decodeUtf8Prefixed(bs, pcs, bo);
		pcs += bo[0];
		long time = ByteCodec.decodeLong(bs, pcs);
		pcs += 8;
		short ssz=ByteCodec.decodeShort(bs, pcs);
		// Skips the block count and two more bytes, matching requestFiles.
		pcs += 4;
		byte[][] ms_bs = new byte[ssz][];
		for( int i=0; i<ms_bs.length; i++ )
		{
			short len = ByteCodec.decodeShort(bs, pcs);pcs += 2;
			ms_bs[i] = new byte[len];
			System.arraycopy(bs, pcs, ms_bs[i], 0, ms_bs[i].length);
			pcs += ms_bs[i].length;
		}
		
		{
			TextStyle texts = new TextStyle(ChatLayout.textSize);
			TextStyle texts0=null;
			texts.foreColor = new ArgbColor(128, 64, 0);
			texts.fontSize = 10;
			FontTable.clampFont(texts);
			TextInputMessage in_panel=null;
			if( dt )
				in_panel=new TextInputMessage(context.session.activeLayer, -1, 1, 0);
			else
				in_panel=new TextInputMessage(u_game.chatHistory, -1, 1, 0);
			TextInputMessage.appendText(in_panel, TT365.formatTime(time, false)+"  ", texts);
			in_panel.lastTime=time;
			
			texts0 = new TextStyle(ChatLayout.textSize);
			texts0.foreColor = new ArgbColor(128, 0, 0);
			texts0.fontSize = 12;
			FontTable.clampFont(texts0);
			TextInputMessage.appendText(in_panel, new StringBuilder(String.valueOf(utitle)).append(": ").toString(), texts0);
			in_panel.startTime=context.getTimestamp(utitle);
			in_panel.text=utitle;
			if( dt )
				context.session.activeLayer.insertElement(in_panel, false);
			else if( u_game != null )
				u_game.chatHistory.insertElement(in_panel, false);
			
			for( int i=0; i<ssz; i++ )
			{
				MessageBlock ms = MessageBlock.parse(ms_bs[i]);
				if( ms.kind==MessageBlock.TYPE_PROFILE )
				{
					ProfilePacket pp = (ProfilePacket)ms;
					if( dt )
						context.session.activeLayer.appendText(pp.nickname, pp.profile, false);
					else if( u_game != null )
						u_game.chatHistory.appendText(pp.nickname, pp.profile, false);
				}
				else if( ms.kind==MessageBlock.TYPE_LINK )
				{
					LinkPacket lp = (LinkPacket)ms;
					if( dt )
					{
						LinkItem li2 = new LinkItem(lp, context.session.activeLayer, 0);
						li2.bounds = li2.measure();
						context.session.activeLayer.insertElement(li2, false);
					}
					else if( u_game != null )
					{
						LinkItem li2 = new LinkItem(lp, u_game.chatHistory, 0);
						li2.bounds = li2.measure();
						u_game.chatHistory.insertElement(li2, false);
					}
				}
				else if( ms.kind==MessageBlock.TYPE_CONTACT )
				{
					ContactPacket lp = (ContactPacket)ms;
					if( dt )
					{
						CallItem ci2 = new CallItem(lp, context.session.activeLayer, 0);
						ci2.bounds = ci2.measure();
						context.session.activeLayer.insertElement(ci2, false);
					}
					else if( u_game != null )
					{
						CallItem ci2 = new CallItem(lp, u_game.chatHistory, 0);
						ci2.bounds = ci2.measure();
						
						u_game.chatHistory.insertElement(ci2, false);
					}
				}
				else if( ms.kind==MessageBlock.TYPE_COMMAND )
				{
					CommandPacket cp = (CommandPacket)ms;
					if( ChatManager.emoticonImage == null )
						ChatManager.loadEmoticonImage();
					
					cp.attachment = ChatManager.emoticonImage;
					cp.priority = ChatLayout.lineHeight;
					cp.channel = ChatLayout.lineHeight;
					
					if( dt )
					{
						context.session.activeLayer.insertElement(cp, false);
					}
					else if( u_game != null )
					{
						u_game.chatHistory.insertElement(cp, false);
					}
				}
				else if( ms.kind==MessageBlock.TYPE_FILE_ELEMENT )
				{
					FileElement fe = (FileElement)ms;
					
					// Files are loaded from the per-sender folder where ID 65 stores them, named
					// by the sender's timestamp.
					File fl_df = new File(TT365.dirTemp, "" + context.getTimestamp(utitle));
					FrameCursor ff2=FrameCursor.load(new File(fl_df, fe.fileName));
					
					fe.header = ff2;
					fe.widthHint = ff2.frames.width;
					fe.heightHint = ff2.frames.height;
					
					if( dt )
						context.session.activeLayer.insertElement(fe, false);
					else if( u_game != null )
						u_game.chatHistory.insertElement(fe, false);
				}
				else if( ms.kind==MessageBlock.TYPE_IMAGE )
				{
					System.out.println("It is IMG!");
				}
				else if( ms.kind==MessageBlock.TYPE_FILE )
				{
					System.out.println("It is FILE!");
				}
			}

			PlainMessage pm=new PlainMessage();
			if( dt )
			{
				context.session.activeLayer.insertElement(pm, false);
				// scrollDirty is set only when scrolling is not disabled. The session's redraw
				// also requires context.enabled, and the game's requestMove requires soundEnabled.
				if( !context.session.activeLayer.scrollDisabled )
					context.session.activeLayer.scrollDirty = true;
				if(context.enabled)
					context.session.setDirty(false);
			}
			else if( u_game != null )
			{
				u_game.chatHistory.insertElement(pm, false);
				if( !u_game.chatHistory.scrollDisabled )
					u_game.chatHistory.scrollDirty = true;
				
				if(u_game.soundEnabled)
					u_game.requestMove(false);
			}
		}
	}

	// implement as required by extending Thread
	@Override
	public final void run()
	{
		try
		{
			// Each pass fills the free tail of recvBuf with one successful read, then parses every
			// complete frame.
			while( !stopped )
			{
				int capacity = recvBuf.length - bufLen;
				if( capacity <= 0 )
					throw new IOException("buff full, bpos="+bufLen+", recvBuf.length="+recvBuf.length);
				{
					while( !stopped )
					{
						// read blocks until data arrives. A return of 0 just loops, and -1 means
						// the stream ended.
						int inLen2 = input.read(recvBuf, bufLen, capacity);
						if( inLen2 < 0 )
							throw new EOFException( "socket close!" );
						if( inLen2>0 )
							bufLen += inLen2;
						if( inLen2 > 0 )
							break;
					}
				}
				parseBuffer();
			}
		}
		catch(Throwable ex)
		{
			System.out.println("PL, ex1="+ex.toString());
			ex.printStackTrace();
		}
		System.out.println("====================PL, the end=============");
		// Reached after the loop ends, either normally or through the catch, so the connection
		// thread is told in both cases.
		stopConnection();
	}
}
