/*
 * Runs one client's network session on its own thread as a small state machine kept in
 * contextStep: 0 opens a socket with an HTTP GET and sends a login or reconnect packet, 1 starts a
 * MessageReceiver on the input stream, 2 drains the outbox onto the socket, and 6 falls back to 0
 * to reconnect. Packets are added through enqueuePacket, which wakes the timed wait in state 2.
 * States 0 and 1 run while holding service.lock, and closeConnection tears down the streams and
 * sets contextStep back to 0. Too many reconnects in a short span, a disconnect, an idle timeout
 * or a quit request end the thread and close the session through TT365.
 */
package com.tt365.chess2;

import android.util.Log;

import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public final class ConnectionThread extends Thread
{
	/**
	 * Connection whose lock, quit flag, server info, login strings and idle check drive this
	 * thread.
	 */
	public Connection service=null;
	
	/**
	 * Receiver thread started in state 1 on the current input stream; closeConnection sets its
	 * stopped flag.
	 */
	public MessageReceiver reader=null;
	
	/**
	 * Socket and streams of the current attempt; closeConnection nulls all three until the next
	 * connect.
	 */
	public Socket conn=null;
	public OutputStream output=null;
	
	public InputStream input=null;
	/**
	 * Ends the run loop; set on quit, on a dropped session, or when the first connection fails.
	 */
	public boolean canceled=false;

	/**
	 * Packets waiting to be written, appended by enqueuePacket and taken from the front in state
	 * 2, so they go out in the order queued.
	 */
	public Vector outbox=new Vector();
	/**
	 * Sent packets other than types 127 and 52, each holding its sequence number in retryCount;
	 * more than 20 entries triggers a type 51 packet.
	 */
	public Vector transactionBox=new Vector();
	
	/**
	 * Read by run: 0 connect, 1 start reader, 2 send, 6 failed and about to become 0, 13 set when
	 * the session is dropped.
	 */
	public int contextStep=0/*new to connect*/;
	/**
	 * Chooses the first packet after connecting: type 2 login when false, type 28 reconnect when
	 * true.
	 */
	public boolean hasLogined=false;
	public int reconnectTimes=0;
	
	public boolean connected=false;
	
	/**
	 * Sent in the reconnect payload.
	 */
	public short sessionNumber=0;
	/**
	 * Last sequence number given out by writePacket; runs 1 to Short.MAX_VALUE, then starts over
	 * at 1.
	 */
	public short writeCount=0;
	public short allFlags=0;
	/**
	 * Set when the type 51 packet is sent, so it is not sent again while this stays true.
	 */
	public boolean underControl=false;
	/**
	 * When set, the next state-0 pass drops the session instead of reconnecting.
	 */
	public boolean disconnected=false;
	/**
	 * Set together with disconnected on an idle timeout, so the drop shows the inactivity dialog
	 * instead of the network one.
	 */
	public boolean idleTimeout=false;
	public boolean needClearPipes=false;
	// set once the server has sent the whole user list (type 16)
	public boolean dataPending=false;
	public short zoneNo=0;
	//start times of the latest connection attempts, used as a ring buffer
	public long[] connectStamps=new long[25];
	/**
	 * stampIndex is the next slot to write; stampCount counts stamps written and is set back to 25
	 * instead of overflowing.
	 */
	public int stampIndex=0;
	public int stampCount=0;
	/**
	 * Start time of the latest pass, used for the 2 s gap.
	 */
	public long lastConnectTime=0L;
	
	public ConnectionThread(final Connection SS)
	{
		this.service=SS;
	}

	
	/**
	 * Frames a packet onto the output stream. Types 127 and 51 go out as the type byte alone and
	 * type 52 as the type plus its first two payload bytes; any other type is sent as type,
	 * two-byte payload length high byte first, two-byte sequence number, then payload, and nothing
	 * is written if its payload is null. With adjustedSendCount the sequence comes from
	 * pkt.retryCount and writeCount is left alone; otherwise writeCount is advanced and used and
	 * service.startTime is refreshed.
	 */
	private void writePacket(Packet pkt, boolean adjustedSendCount)
		throws IOException
	{
		if (pkt!=null)
		{
			if (pkt.type!=127 && pkt.type!=51)
			{
				if (pkt.type==52)
				{
					final byte[] ackbytes=new byte[]{pkt.type, pkt.payload[0], pkt.payload[1]};
					synchronized (output)
					{
						output.write(ackbytes, 0, ackbytes.length);
						output.flush();
					}
				}
				else if (pkt.payload!=null)
				{
					// Example: a 300-byte payload gives a 305-byte frame whose bytes 1 and 2 are
					// 0x01 and 0x2C.
					final int out_plen=pkt.payload.length+/*type-size*/1+/*length-size*/2+/*seq*/2;
					final byte[] real_out=new byte[out_plen];
					real_out[0]=pkt.type;
					real_out[1]=(byte)(pkt.payload.length>>8);//==>high byte
					real_out[2]=(byte)pkt.payload.length;//==>low byte
					
					if (adjustedSendCount)
					{
						real_out[3]=(byte)(pkt.retryCount>>8);//==>high byte
						real_out[4]=(byte)(pkt.retryCount>>0);//==>low byte
					}
					else
					{
						// Starting over at 1 past Short.MAX_VALUE keeps sequence numbers in
						// 1..32767, never negative.
						writeCount=(writeCount<Short.MAX_VALUE) ? (short)(writeCount+1) : 1;
						
						real_out[3]=(byte)(writeCount>>8);//==>high byte
						real_out[4]=(byte)(writeCount>>0);//==>low byte
						service.startTime=System.currentTimeMillis(); // the user's last activity in the room
					}
					
					System.arraycopy(pkt.payload, 0, real_out, 5, pkt.payload.length);

					synchronized (output)
					{
						output.write(real_out, 0, real_out.length);
						output.flush();
					}
				}
			}
			else
			{
				final byte[] cmdbytes=new byte[]{pkt.type};
				synchronized (output)
				{
					output.write(cmdbytes, 0, cmdbytes.length);
					output.flush();
				}
			}
		}
	}
	
	/**
	 * Stops the reader, then closes input, output and socket, ignoring each error so one failed
	 * close does not leave the others open. Resetting contextStep to 0 makes the next run pass
	 * reconnect, and it replaces any state set just before the call.
	 */
	public final void closeConnection()
	{
		try
		{
			if (reader!=null)
			{
				reader.stopped=true;
			}
		}
		catch (Throwable e) { }
		
		if (input!=null)
		{
			try
			{
				input.close();
			}
			catch (Throwable e) { }
			input=null;
		}
		
		if (output!=null)
		{
			try
			{
				output.close();
			}
			catch (Throwable e) { }
			output=null;
		}
		
		if (conn!=null)
		{
			try
			{
				conn.close();
			}
			catch (Throwable e) { }
			conn=null;
		}
		
		contextStep=0/*reset*/;
	}

	/**
	 * Can be called from any thread; the notify wakes run if it is inside its wait in state 2, so
	 * the packet goes out at once instead of after up to 6 seconds.
	 */
	public final void enqueuePacket(final Packet toSend)
	{
		synchronized (outbox)
		{
			outbox.addElement(toSend);
		}
		
		try
		{
			synchronized (this)
			{
				this.notify();
			}
		}
		catch (final Throwable ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public final void run()
	{
		// Each pass advances contextStep; errors are caught at the bottom so the loop continues
		// until canceled, a break or a return.
		while (!canceled)
		{
			try
			{
				boolean needSleep=false;
				// A first look under TT365.childLock decides whether to wait; the state is checked
				// again under service.lock below.
				synchronized (TT365.childLock)
				{
					if (contextStep==0)
					{
						needSleep=true;
					}
				}//lock
				
				if (needSleep)
				{
					//keep at least 2s between two connection attempts
					long deltaT=System.currentTimeMillis()-lastConnectTime;
					// A clock moved backwards gives a negative gap; treating it as 0 sleeps the
					// full 2000 ms. Example: a pass 500 ms ago sleeps 1500 ms.
					if (deltaT<0L)
					{
						deltaT=0L;
					}
					
					if (deltaT<2000L)
					{
						try
						{
							Thread.sleep(2000L-deltaT);
						}
						catch (final Throwable w)
						{
							w.printStackTrace();
						}
					}
					
					// A cancel during the sleep ends the loop before a new attempt.
					if (canceled)
					{
						break;
					}
				}
				
				// Set on every pass, not only on connection attempts.
				lastConnectTime=System.currentTimeMillis();
				
				synchronized (service.lock)
				{
					if (contextStep==0)
					{
						// A quit request found here ends the thread without trying to connect.
						if (service.quitRequested)
						{
							service.over=true;
							
							canceled=true;
	
				            closeConnection();
				            break;
						}
						
						try
						{

				            // Clears any socket left from the previous attempt before opening a
				            // new one.
				            closeConnection();

		                    
		                    reconnectTimes++;
				        	
		                    //考察连续reconectTime次的时间跨度
		                    boolean needDropConn=false;
				            if (stampCount>=connectStamps.length)
				            {
					          	 // The window spans 25 stamps. The newest is at stampIndex-1 and
					          	 // the oldest at stampIndex, the slot written next. With attempts
					          	 // 2s apart, 24 gaps come to 48s, under 55s, so the session is
					          	 // dropped. With gaps of about 2.3s or more they come to at least
					          	 // 55s and reconnecting goes on.
					          	 long tss1=connectStamps[(stampIndex-1+connectStamps.length)%connectStamps.length]-
					          	 connectStamps[(stampIndex-(connectStamps.length-1)-1+connectStamps.length)%connectStamps.length];
					          	 if (tss1<55000L)
					          	 {
					          		 needDropConn=true;
					          	 }
				            }

				        	// Unless the user asked to quit, the app's connection is reset, a
				        	// re-login event for this server is posted and a dialog names the
				        	// cause; in every case the session is closed and run returns.
				        	if (needDropConn||disconnected)
			              	{
				        		contextStep=13;//force to drop

				        		closeConnection();
				        		
				        		hasLogined=false;
				    	   	    canceled=true;
					       	    
				    	   	    if (!service.quitRequested)
						        {
						            TT365.menuState=0;
						            final TT365 theApp=TT365.that;
						            theApp.resetConnection(service);
						            TT365.screen.postEvent("TT_AskDia2", "RLogin:"+service.serverAddress);
		
					                if (idleTimeout)
					                {
					                	TT365.screen.showDialog("您不活动的时间已达到"+TT365.activeTimeLimit / 60000+"分钟，自动断开连接，以免浪费流量。", 0, null); 
					                }
					                else if (disconnected)
					                {
					                    TT365.screen.showDialog("断线！请重进。请检查网络连接设置。请开启wifi连接；如果wifi连接确实是开着的，请先把它关闭，然后再重新开启！", 0, null); 
					                }
						            
						        }
				        		
				    	   	    TT365.closeSession(service.serverAddress);
				    	   	
				    	   	    return;
			              	}//end if
		
				            // Stamped only after the drop check, so the check sees the 25 attempts
				            // before this one.
				            connectStamps[stampIndex]=System.currentTimeMillis();
				            stampIndex=(stampIndex+1)%connectStamps.length;
				            // stampCount only has to reach 25 to enable the check.
				            if (stampCount<Integer.MAX_VALUE)
				            {
				            	stampCount++;
				            }
				            else
				            {
				            	stampCount=connectStamps.length;
				            }
				            
				            //check NetworkType
				            boolean onWifi=false;
				            // With checkNetType on, a missing wifi link gets one network refresh
				            // and recheck; if still off, a data-charge toast shows at most once
				            // per 10 seconds.
				            if (TT365.checkNetType)
				            {
				            	onWifi=TT365.isWifiConnected();
				            	TT365.wifiConnected=onWifi;
				            	
				            	if (!onWifi)
				            	{
				            		TT365.refreshNetwork(false);
				            		
				            		onWifi=TT365.isWifiConnected();
					            	TT365.wifiConnected=onWifi;

					            	if (!onWifi)
					            	{
					            		long xxz=System.currentTimeMillis();
							            if ((xxz-TT365.lastNetNoticeTime)>1000L*10L/*10s*/)
							        	{
						            		TT365.lastNetNoticeTime=xxz;
							            	TT365.screen.showToast("当前为2G联网，可能产生流量费！");
							            }
					            	}
				            	}
				            }
				            // Clearing wifiNoticePending shows the wifi toast once until it is set
				            // again.
				            if (onWifi && TT365.wifiNoticePending)
				            {
				            	TT365.lastNetNoticeTime=System.currentTimeMillis();
				                TT365.wifiNoticePending=false;
				                
				                TT365.screen.showToast("当前为wifi联网，不产生流量费！");
				            }//end if
		
			                // No-delay sends small frames without batching; connect gives up after
			                // 20 s and reads on this socket time out after 90 s, landing in the
			                // catch below.
			                this.conn=new Socket();
			                this.conn.setTcpNoDelay(true);
			                this.conn.connect(new InetSocketAddress(service.serverInfo.host, service.serverInfo.port), 20000);
			            	this.conn.setSoTimeout(90000);
	
			                output=this.conn.getOutputStream();
			                //http
			                final String header1="GET "+service.serverInfo.path+" HTTP/1.1\r\n\r\n";
			                final byte[] mbytes=header1.getBytes();
			                output.write(mbytes, 0, mbytes.length);
			                output.flush();
	
			                input=this.conn.getInputStream();
			                //reading http-return
			                StreamUtils.skipLine(input);
	
			                connected=true;
			                
			                Log.i("KKK", "=======hasLogined="+hasLogined);
			                if (!hasLogined)
			                {
			                	// With no name set, one like sol_12345 is made from the clock
			                	// modulo 100000, so the number is 0 to 99999.
			                	if (TT365.currentName==null || TT365.currentName.equals(""))
			                	{
			                		long xx=System.currentTimeMillis()%100000L;
			                		TT365.currentName="sol_"+xx;
			                	}
			                    // Login payload, in order: name and description as shuffled hex
			                    // with two-byte lengths, token and atPrefix with one-byte lengths,
			                    // prefixed clientInfo and clientDetail, latitude and longitude
			                    // with one-byte lengths, prefixed language name, pending message
			                    // with a one-byte length, the clientFlag byte, and the title with
			                    // a one-byte length.
			                    final byte[] xbytes=HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
			                    final byte[] ybytes=HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
			                    final byte[] zbytes=TT365.myToken.getBytes();
			                    final byte[] vbytes=TT365.atPrefix.getBytes();
			                    final byte[] cmbytes=ByteCodec.encodeUtf8Prefixed(TT365.clientInfo);
			                    final byte[] cnbytes=ByteCodec.encodeUtf8Prefixed(TT365.clientDetail);
			                    //latlon
			                    if (TT365.latString==null)
			                    {
			                    	TT365.latString="-1.0";
			                    }
			                    if (TT365.lngText==null)
			                    {
			                    	TT365.lngText="-1.0";
			                    }
			                    final byte[] latbytes=TT365.latString.getBytes();
			                    final byte[] lonbytes=TT365.lngText.getBytes();
			                    //end latlon
			                    final byte[] langBytes=ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
			                    final byte[] tailBytes=TT365.pendingMessage.getBytes();
			                    final byte[] xbytes2=TT365.currentTitle.getBytes();
			                    // The size adds 2 length bytes each for name and description and 1
			                    // each for token, atPrefix, latitude, longitude, message and
			                    // title, plus 1 for clientFlag; prefixed fields carry their own
			                    // lengths.
			                    final byte[] pnbytes=new byte[2+xbytes.length+2+ybytes.length+zbytes.length+1+
			                                                  vbytes.length+1+cmbytes.length+cnbytes.length+
			                                                  latbytes.length+1+lonbytes.length+1+
			                                                  langBytes.length+
			                                                  tailBytes.length+1+
			                                                  1/*clientFlag*/+xbytes2.length+1];
			                    
			                    final byte[] xlenBytes=ByteCodec.encodeShort((short)xbytes.length);
			                    System.arraycopy(xlenBytes, 0, pnbytes, 0, xlenBytes.length);
			                    System.arraycopy(xbytes, 0, pnbytes, 2, xbytes.length);
			                    // csc is the write offset; each field advances it by its length
			                    // bytes and data, ending exactly at pnbytes.length.
			                    int csc=xbytes.length+2;

			                    final byte[] ylenBytes=ByteCodec.encodeShort((short)ybytes.length);
			                    System.arraycopy(ylenBytes, 0, pnbytes, csc, ylenBytes.length);
			                    csc=csc+2;

			                    System.arraycopy(ybytes, 0, pnbytes, csc, ybytes.length);
			                    csc=csc+ybytes.length;

			                    // One-byte lengths here and below express 0 to 255 bytes.
			                    pnbytes[csc]=(byte)zbytes.length;
			                    csc=csc+1;
			                    System.arraycopy(zbytes, 0, pnbytes, csc, zbytes.length);
			                    csc=csc+zbytes.length;

			                    pnbytes[csc]=(byte)vbytes.length;
			                    csc=csc+1;
			                    System.arraycopy(vbytes, 0, pnbytes, csc, vbytes.length);
			                    csc=csc+vbytes.length;

			                    System.arraycopy(cmbytes, 0, pnbytes, csc, cmbytes.length);
			                    csc=csc+cmbytes.length;

			                    System.arraycopy(cnbytes, 0, pnbytes, csc, cnbytes.length);
			                    csc=csc+cnbytes.length;

			                    pnbytes[csc]=(byte)latbytes.length;
			                    csc=csc+1;
			                    System.arraycopy(latbytes, 0, pnbytes, csc, latbytes.length);
			                    csc=csc+latbytes.length;

			                    pnbytes[csc]=(byte)lonbytes.length;
			                    csc=csc+1;
			                    System.arraycopy(lonbytes, 0, pnbytes, csc, lonbytes.length);
			                    csc=csc+lonbytes.length;

			                    System.arraycopy(langBytes, 0, pnbytes, csc, langBytes.length);
			                    csc=csc+langBytes.length;

			                    pnbytes[csc]=(byte)tailBytes.length;
			                    csc=csc+1;
			                    System.arraycopy(tailBytes, 0, pnbytes, csc, tailBytes.length);
			                    csc=csc+tailBytes.length;

			                    pnbytes[csc]=TT365.clientFlag;
			                    csc=csc+1;
			                    
			                    pnbytes[csc]=(byte)xbytes2.length;
			                    csc=csc+1;
			                    System.arraycopy(xbytes2, 0, pnbytes, csc, xbytes2.length);

			                    final Packet zt1=new Packet();
			                    zt1.type=2;
			                    zt1.payload=pnbytes;
			                    // false: the login takes the next sequence number from writeCount
			                    // and counts as user activity.
			                    writePacket(zt1, false);
			                }
			                else
			                {
			                	Log.i("KKK", "=================ReConn.....");
			                	//reconnect payload: three prefixed strings, session number, length-prefixed title, prefixed name
			                	final Packet zt1=new Packet();
			                    zt1.type=28;
				                final byte[] abytes=ByteCodec.encodeUtf8Prefixed(service.userName);
				                final byte[] bbytes=ByteCodec.encodeUtf8Prefixed(service.userCode);
				                final byte[] cbytes=ByteCodec.encodeUtf8Prefixed(service.sessionToken);
				                final byte[] ebytes=ByteCodec.encodeShort(sessionNumber);
				                final byte[] fbytes=TT365.currentTitle.getBytes();
				                final byte[] gbytes=ByteCodec.encodeUtf8Prefixed(TT365.currentName);
			                    final byte[] pnbytes=new byte[abytes.length+bbytes.length+cbytes.length+
			                	                              ebytes.length+1+fbytes.length+gbytes.length
			                	                              ];
			                    System.arraycopy(abytes, 0, pnbytes, 0, abytes.length);
			                    int csc=0+abytes.length;
			                    System.arraycopy(bbytes, 0, pnbytes, csc, bbytes.length);
			                    csc=csc+bbytes.length;
			                    System.arraycopy(cbytes, 0, pnbytes, csc, cbytes.length);
			                    csc=csc+cbytes.length;
			                    System.arraycopy(ebytes, 0, pnbytes, csc, ebytes.length);
			                    csc=csc+ebytes.length;
			                    pnbytes[csc]=(byte)fbytes.length;
			                    csc=csc+1;
			                    System.arraycopy(fbytes, 0, pnbytes, csc, fbytes.length);
			                    csc=csc+fbytes.length;
			                    System.arraycopy(gbytes, 0, pnbytes, csc, gbytes.length);
			                    
			                    zt1.payload=pnbytes;
			                    // true: the sequence field comes from zt1.retryCount, so
			                    // writeCount and service.startTime are untouched by the reconnect.
			                    writePacket(zt1, true);
			                }
			            }//end-exception
			            catch (final Throwable thex)
			            {
			                thex.printStackTrace();
			                
				            // A failure before any login ends the thread with a connection-error
				            // dialog; after a login it marks state 6 so the loop retries after the
				            // 2 s gap.
				            if (!hasLogined)
				            {
				            	TT365.menuState=0;
				    	   	    TT365.closeSession(service.serverAddress);
			  	        		TT365.screen.showDialog("无法连接服务器！", 0, null);
	
			  	        		closeConnection();
	
			  	        		canceled=true;
			  	        		return;
				            }
				            else
				            {
				            	contextStep=6;		            	
					        }
			            }		            
	
					    // A successful attempt goes on to start the reader in the same locked
					    // section.
					    if (contextStep!=6)
					    {
					    	contextStep=1;
					    }
					}//end if
	
					if (contextStep==1)
					{
				    	try
				    	{
				    	    //新开线程，读连接，转流程
				    	    reader=new MessageReceiver(service, this, input);
				    	    reader.start();
				    	}
				    	catch (final Throwable xplr)
				    	{
				    	    xplr.printStackTrace();
				    	    // The reader failed to start. disconnected makes the next state-0 pass
				    	    // drop the session, not reconnect.
				    	    reconnectTimes=5;
				    	    disconnected=true;
			                contextStep=6;
				    	}
				    	if (contextStep!=6)
				    	{
				    		contextStep=2;
				    	}
				    	System.out.println("plistener="+reader+", contextStep="+contextStep);
					}//1
				}//lock
	
				// Runs outside service.lock; the outbox is drained fully, front first, on each
				// pass.
				if (contextStep==2)
				{
					boolean sendFailed=false;
					while (true)
					{
						Packet toSend=null;
					    synchronized (outbox)
					    {
					        if (!outbox.isEmpty())
					        {
					        	toSend=(Packet)outbox.firstElement();
					        	outbox.removeElementAt(0);
					        }
					    }

					    if (toSend==null)
					    {
					    	break;
					    }
						try
						{
							// While writeCount is below Short.MAX_VALUE this equals the number
							// writePacket is about to assign, so the copy in transactionBox holds
							// the sequence that went on the wire.
							if (toSend.type!=127 && toSend.type!=52)
							{
								toSend.retryCount=writeCount+1;
							}
							
							if (toSend!=null && toSend.type!=127 && toSend.type!=52)
							{
								try
								{
									// Recorded before the write, so a packet whose write throws is
									// still held in transactionBox.
									synchronized (transactionBox)
									{
										transactionBox.addElement(toSend);
									}
								}
								catch (final Throwable ssx)
								{
									ssx.printStackTrace();
								}
							}
							writePacket(toSend, false);
							synchronized (transactionBox)
							{
							    // Example: the 21st held packet triggers the single type 51 byte.
							    if (!underControl /*It maybe block-write*/ && (transactionBox.size()>20))
							    {
							  	  underControl=true;
							  	  
							  	  Packet zt=new Packet();
							  	  zt.type=51;
							  	  writePacket(zt, false);
							    }
							}
						}
				        catch (final Throwable vvx)
				        {
					  		// A write failure stops draining; packets still in the outbox stay
					  		// queued for after the reconnect.
					  		contextStep=6;
					  		sendFailed=true;
					  		break;
				        }
					}//end while
					
					// A cancel after a clean drain ends the loop here, skipping the wait.
					if (!sendFailed && canceled)
					{
						break;
					}
	
				    try
				    {
					    // Returns early when enqueuePacket calls notify; an interrupt is ignored.
					    synchronized (this)
					    {
					    	this.wait(6000); // also wakes to look at the idle time
					    }
				    }
				    catch (final Throwable chyx2)
				    {
				    	
				    }
				    if (service.idle()) // nothing sent for the time set in 请设置: disconnect
				    {
				    	// closeConnection sets contextStep to 0, so the next state-0 pass sees
				    	// both flags and drops the session with the inactivity dialog.
				    	idleTimeout=disconnected=true;
				    	closeConnection();
				    }
		        }//end if
	
			    // A failure falls back to state 0; while hasLogined is true the next attempt sends
			    // the type 28 reconnect packet.
			    if (contextStep==6)
			    {
			        contextStep=0;
			    }
			}
			catch (final Throwable e)
			{
		        // Unexpected errors are logged and the pass repeats with the current state.
		        e.printStackTrace();
			}
		}//end while
		
		System.out.println("=====================PS, the end============");

        // Reached by break on cancel or quit; the drop and first-failure paths return earlier and
        // close the session themselves.
        closeConnection();
        
        TT365.closeSession(service.serverAddress);
	}

}
