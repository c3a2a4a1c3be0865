/*
 * Background poller that first waits for TT365.instance and the root node's children. After that,
 * every two minutes, it opens a fresh socket to TT365.serverHost, sends one GET line and skips one
 * reply line. It then sends binary requests that refresh the count of tree nodes level by level.
 * Each reply is a two-byte count followed by that many two-byte values, written into the matching
 * children in order. When any count changed, the plaza screen is refreshed, and the socket is
 * closed at the end of every round.
 */
package com.tt365;

import com.tt365.util.ByteCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetworkThread extends Thread {

	public Socket socket;
	public InputStream inputStream;
	public OutputStream outputStream;
	public boolean closed=false;

	public boolean stopped=false;



	public NetworkThread() {
	}

	private void send(byte[] p_buf) throws IOException {
		outputStream.write(p_buf,0,p_buf.length);
	}

	/**
	 * Sets stopped before interrupting, so a sleep cut short by the interrupt sees the flag and
	 * run exits.
	 */
	public final void stopThread() {
		try {
			stopped=true;
			interrupt();
		}catch (Throwable e) {}
	}

	@Override
	public final void run() {
		try {
			try {
				// Waits in one-second steps until the instance and the root children exist, and
				// returns early if stopped.
				for (;;) {
					if ((TT365.instance!=null) && 
					    (TT365.rootNode!=null) && 
					    (TT365.rootNode.children!=null))
					   break;
					sleep(1000L);
					if (stopped)
					    return;
				}
			}catch (Throwable e) {
				return;
			}

			while (!stopped) {
				//心跳间隔
				try {
					// An interrupt from stopThread is swallowed here, and the check below then
					// sees stopped.
					sleep(120000L);
				}catch (Throwable e) {}
				if (stopped)
					break; // logged out: the tree and its server are gone

				int i=0;
				int k=0;
				int m;
				int n;
				byte[] buf;
				short s;
				boolean netFlag = false;

				try{
					try {
						//检查是否为wifi联网
						if (TT365.checkWifi) {
							netFlag = TT365.wifiConnected = TT365.checkNetworkState();
							if (!TT365.wifiConnected) {
								TT365.reconnectWifi(false);
								netFlag = TT365.wifiConnected = TT365.checkNetworkState();
								if (!TT365.wifiConnected) {
									long currentTimeMillis = System.currentTimeMillis();
									if (currentTimeMillis - TT365.startTime > 10000) {
										TT365.startTime = currentTimeMillis;
										TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
									}
								}
							}
						}
						// The wifi tip is shown only while wifiTipPending is set, and this branch
						// clears that flag.
						if (netFlag && TT365.wifiTipPending) {
							TT365.startTime = System.currentTimeMillis();
							TT365.wifiTipPending = false;
							TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
						}
						
						//建立连接
						closed=false;
						// The 15 s connect timeout and 30 s read timeout make a silent server end
						// the round through the catch below instead of blocking the thread.
						socket = new Socket();
						socket.setTcpNoDelay(true);
						socket.connect(new InetSocketAddress(TT365.serverHost,TT365.serverPort), 15000);
						socket.setSoTimeout(30000);
						outputStream=socket.getOutputStream();
						this.send(("GET "+TT365.serverPath+" HTTP/1.1\r\n\r\n").getBytes());
						outputStream.flush();

						//读取根节点下各子节点的数值
						inputStream=socket.getInputStream();
						StreamUtils.skipLine(inputStream);
						byte[] rootRequest={9,0,1,0};
						this.send(rootRequest);
						outputStream.flush();
						buf=new byte[2];
						StreamUtils.readFully(inputStream,buf,2);
						m=ByteCodec.decodeShort(buf,0);
						i=0;
						k=0;
						// Every announced value is read, even past the local array or for null
						// slots, so the stream stays aligned for the next request. k records that
						// some count changed.
						for (;i<m;i++) {
							StreamUtils.readFully(inputStream,buf,2);
							s=ByteCodec.decodeShort(buf,0);
							if ((i<TT365.rootNode.children.length)&&
							    (TT365.rootNode.children[i]!=null)) {
							    if (TT365.rootNode.children[i].count!=s)
								    k=1;
							   TT365.rootNode.children[i].count=s;
							 }
						 }

						 i=1;// 从下标1开始遍历
						 for (;i<TT365.rootNode.children.length;i++) {
							TreeNode node1=TT365.rootNode.children[i];//取根节点下第一层次节点
							
							//父节点是否需要拉取自己节点下的信息
							if ((node1!=null) &&
								 (node1.children!=null) &&
								 (node1.children.length>0)) {
								// Each request names the node path as encoded shorts. Second-level
								// nodes are queried only under first-level nodes that have
								// children, and third-level nodes only when expanded, so the
								// number of requests grows with the expanded tree.
								s=(short)i;
								//第一层：取该节点下所有节点的信息
								buf=new byte[] { 9, 0, 3, 1,ByteCodec.encodeShort(s)[0], 
									                                  ByteCodec.encodeShort(s)[1] };
								this.send(buf);
								outputStream.flush();
								// buf still holds the longer request here, but only its first two
								// bytes are filled and decoded.
								StreamUtils.readFully(inputStream,buf,2);
								m=ByteCodec.decodeShort(buf,0);
								for (int j=0;j<m;j++) {
									StreamUtils.readFully(inputStream,buf,2);
									short s2=ByteCodec.decodeShort(buf,0);
									if ((j<node1.children.length)&&(node1.children[j]!=null)) {
								        if (node1.children[j].count!=s2)
										    k=1;
							            node1.children[j].count=s2;
						      		 }
							     }
								 
								 //拉取第二层节点
								 for (int s3=0;s3<node1.children.length;s3++) {
								    TreeNode node2=node1.children[s3];
									//第二层：取子节点下所有节点的信息
									if ((node2!=null)&&
										 (node2.children!=null)&&
										 (node2.children.length>0)) {
										s=(short)i;
										short s4=(short)s3;
										buf=new byte[] { 9, 0, 5, 2,ByteCodec.encodeShort(s)[0], 
											                                ByteCodec.encodeShort(s)[1], 
																			ByteCodec.encodeShort(s4)[0], 
																			ByteCodec.encodeShort(s4)[1] };
										this.send(buf);
										outputStream.flush();
										StreamUtils.readFully(inputStream,buf,2);
										n=ByteCodec.decodeShort(buf,0);
										for (int i5=0;i5<n;i5++) {
											StreamUtils.readFully(inputStream,buf,2);
											short s5=ByteCodec.decodeShort(buf,0);
											if (i5<node2.children.length) {
												if (node2.children[i5].count!=s5)
													k=1;
												node2.children[i5].count=s5;
											}
									   }
		
										for (int i6=0;i6<node2.children.length;i6++) {
											TreeNode node3=node2.children[i6];
												//第三层（已展开）：取其下所有节点的信息
												if ((node3!=null) && 
													 (node3.expanded) && 
													 (node3.children!=null) &&
													 (node3.children.length>0)) {
													    s=(short)i;
													    short s6=(short)s3;
													    short s7=(short)i6;
													    buf=new byte[] { 9, 0, 7, 3,ByteCodec.encodeShort(s)[0], 
														                                    ByteCodec.encodeShort(s)[1],
																							ByteCodec.encodeShort(s6)[0], 
																							ByteCodec.encodeShort(s6)[1], 
																							ByteCodec.encodeShort(s7)[0], 
																							ByteCodec.encodeShort(s7)[1] };
														this.send(buf);
														outputStream.flush();
														StreamUtils.readFully(inputStream,buf,2);
														int i7=ByteCodec.decodeShort(buf,0);
														for (int i8=0;i8<i7;i8++) {
															StreamUtils.readFully(inputStream,buf,2);
															short s8=ByteCodec.decodeShort(buf,0);
															if (i8<node3.children.length) {
																if (node3.children[i8].count!=s8)
																	k=1;
																node3.children[i8].count=s8;
															 }
														 }
													 }

											}

									   }

								 }
							 }
						  }
						}catch(Throwable e) {
						     // Any failure in the round shows the connect-failure tip. Changes
						     // found before the failure still trigger the refresh below.
						     TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
							 e.printStackTrace();
						}
						
						if (k!=0) {
							try {
								// Asks the instance to refresh the plaza screen because at least
								// one count differed.
								TT365.instance.isCurrentMark((LayoutPanel)TT365View.plazaScreen);
							}catch (Throwable e) {}
						}

			   }finally {
			        // closed is cleared when a round opens its socket, so each round is cleaned up. The thread stays the instance's
			        // networkThread, which 离去 (TT365.shutdownTasks) stops.
			        if (!closed) {
						// Both streams and the socket are each closed with failures ignored, then
						// nulled so the next round starts fresh.
						closed=true;

						try {
							if (outputStream!=null)
								outputStream.close();
						} catch (Throwable e) {}
						outputStream=null;
						try {
							if (inputStream!=null)
								inputStream.close();
						}catch (Throwable e) {}
						inputStream=null;

						try {
							if (socket!=null)
								socket.close();
						}catch (Throwable e) {}
						socket=null;
						}
				   }

							
				}

					
			}catch (Throwable e) {}
	    
    }
}
