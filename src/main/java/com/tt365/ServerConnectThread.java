/*
 * Runs one request to the TT365 server on its own thread, with the kind of request chosen by the
 * type byte passed to the constructor: 0 registers, 1 logs in and loads the root list, 2 to 4 load
 * tree levels two to four, 5 refreshes the picture code, 6 changes a password and 7 recovers one.
 * run() picks the candidate servers for the type and, for most types, checks the network first. It
 * then connects to the first server that answers and sends a one-line HTTP GET preamble, followed
 * by a binary request made of a command byte and length-framed fields. The reply is read field by
 * field in the order the code expects, and its results go into static state on TT365 (token,
 * title, server address, the tree under rootNode) before the UI is resumed or a dialog shown.
 * close() does its work at most once and is also called at the very end of run(), so any branch
 * may close early without harm.
 */
package com.tt365;

import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 连接服务器的线程，用于发送注册、登录、修改密码、查询等请求。
 * 为简化起见，将所有的动作都放在一个线程中，用参数type区分。
 */
public final class ServerConnectThread extends Thread {
    /**
     * Replaced by a new Socket on each connection attempt in run(); closeStreams() closes it
     * between failed attempts and close() sets it to null at the end.
     */
    public Socket socket = null;

    /**
     * Taken from the socket only after the GET preamble has been written, so it stays null when
     * the connection fails before that point.
     */
    public InputStream input = null;

    /**
     * Set as soon as a connection succeeds and used by send(); every branch flushes it once after
     * the preamble and again after the request body.
     */
    public OutputStream output = null;

    /**
     * Guards close() so its body runs once; closeStreams() leaves it false, so a later close()
     * still releases everything and clears the shared field.
     */
    public boolean closed = false;

    /**
     * Selects the branch in run(); a value outside 0 to 7 leaves the server arrays null, so the
     * connection loop throws and the outer catch handles it.
     */
    public byte requestType = 0;

    /**
     * Sent with a one-byte length in the register and login requests.
     */
    public String appName = "TT365";

    //帐号名
    public String account = null;
    
    //以前的密码
    public String oldPassword = null;
    
    //新密码
    public String newPassword = null;
    
    //召回密码提示
    public String hint = null;

    /**
     * 构造方法
     * 
     * @param type
     *            请求类型
     */
    public ServerConnectThread(int type) {
        // The cast keeps only the low eight bits of type, which is enough for the values 0 to 7
        // that run() handles.
        this.requestType = (byte) type;
    }

    /**
     * 关闭连接和各类流，并清除TT365.objectBt。
     */
    private void close() {
        // A second call, such as the one at the end of run() after a branch has already closed the
        // connection, returns here without touching anything.
        if (closed) {
            return;
        }

        closed = true;

        // Output, input and socket are closed in that order, each in its own try, so a failure in
        // one does not skip the others; the errors are dropped because nothing more is done with
        // this connection.
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable t) {
        }
        output = null;

        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable t) {
        }
        input = null;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
        }
        socket = null;

        // Clearing this shared TT365 field is the only effect close() has beyond this object's own
        // connection.
        TT365.objectBt = null;
    }

    /**
     * 发送数据。
     * 
     * @param bytes
     *            要发送的数据
     * @throws IOException
     */
    private void send(byte[] bytes) throws IOException {
        // Writes the whole array; callers build a request as a series of send() calls and must
        // flush afterwards.
        output.write(bytes, 0, bytes.length);
    }

    /**
     * 关闭各类流。
     */
    private void closeStreams() {
        // Used only between connection attempts in run(): it releases the failed attempt but
        // leaves closed false, so the final close() still runs; the socket field is not reset here
        // because the next attempt assigns a new Socket.
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable t) {
        }
        output = null;
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable t) {
        }
        input = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * 线程入口。
     */
    @Override
    public final void run() {
        // Holds the message shown after the request; success paths leave it empty, while a server
        // reason or a connection-failure text fills it.
        String string = "";

        // true则用网络问题的方式提示连接失败
        boolean networkFailed = false;

        // true则更新主View的界面, 防止用返回键到达主View时被锁屏
        boolean flagUpdateMainView = true;

        // true则服务器拒绝了登录，须显示其返回的信息
        boolean loginRejected = false;

        System.out.println("ZCT, run, type=" + (int) requestType);
        try {
            // Index of the candidate server that accepted the connection; -1 means none did.
            int oKIndex = -1;
            String[] arrayIP = null;
            int[] arrayPort = null;
            String[] arrayHTTP_HEADER = null;
            // Login, picture-code, password change and recovery each get two candidates tried in
            // order: a fixed host name, then the host from the system property tt365.server; both
            // use the port from tt365.port, which defaults to 81.
            if (requestType == 5 || requestType == 6 || requestType == 7) {
                arrayIP = new String[2];
                arrayPort = new int[2];
                arrayHTTP_HEADER = new String[2];
                arrayIP[0] = "www.server.example";
                arrayPort[0] = Integer.getInteger("tt365.port", 81);
                arrayHTTP_HEADER[0] = "/tt365/zz";
                arrayIP[1] = System.getProperty("tt365.server", "203.0.113.10");
                arrayPort[1] = Integer.getInteger("tt365.port", 81);
                arrayHTTP_HEADER[1] = "/tt365/zz";
            } else if (requestType == 1) {
                arrayIP = new String[2];
                arrayPort = new int[2];
                arrayHTTP_HEADER = new String[2];
                arrayIP[0] = "www.server.example";
                arrayPort[0] = Integer.getInteger("tt365.port", 81);
                arrayHTTP_HEADER[0] = "/tt365/zz";
                arrayIP[1] = System.getProperty("tt365.server", "203.0.113.10");
                arrayPort[1] = Integer.getInteger("tt365.port", 81);
                arrayHTTP_HEADER[1] = "/tt365/zz";
            } else if (requestType == 0 || requestType == 2
            		|| requestType == 3 || requestType == 4) {
            	// Register and the tree-level requests use the single server stored in TT365,
            	// which a successful type 1 or type 5 connection overwrites below.
            	arrayIP = new String[1];
                arrayPort = new int[1];
                arrayHTTP_HEADER = new String[1];
        		arrayIP[0] = TT365.serverHost; 
        		arrayPort[0] = TT365.serverPort;
        		arrayHTTP_HEADER[0] = TT365.serverPath;
            }
            // Register and login skip the network check; every other type checks first, but only
            // when wifiCheckEnabled is set.
            if (requestType != 0 && requestType != 1) {
                boolean ready = false;
            	if (TT365.wifiCheckEnabled) {
        			// If the first check fails, WiFi is reconnected once and checked again;
        			// wifiConnected records the latest result either way.
        			ready = TT365.checkNetworkState();
        			TT365.wifiConnected = ready;
        			if (!ready) {
        				TT365.reconnectWifi(false);
        				ready = TT365.checkNetworkState();
        				TT365.wifiConnected = ready;
        				if (!ready) {
        					// The mobile-data tip appears at most once in any 10 seconds: with the
        					// last tip at startTime 100000, a request at 105000 gives 5000 and
        					// shows nothing, while one at 111000 gives 11000, shows the tip and
        					// moves startTime to 111000.
        					long nowTime = System.currentTimeMillis();
        					if (nowTime - TT365.startTime > 10000L) {
        						TT365.startTime = nowTime;
        						TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
        					}
        				}
        			}
        		}
        		// ready stays false when wifiCheckEnabled is off, so the WiFi tip follows only a
        		// successful check, and only once until wifiNoticePending is set again.
        		if (ready && TT365.wifiNoticePending) {
        			TT365.startTime = System.currentTimeMillis();
        			TT365.wifiNoticePending = false;
        			TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
        		}
            }
            //选择谁做主机，赋值oKIndex。
            for (int i = 0; i < arrayIP.length; i++) {
                boolean failed = false;
                try {
                    socket = new Socket();
                    socket.setTcpNoDelay(true);
                    // Waits at most 20 seconds for the connection; after that each blocking read
                    // fails after 30 seconds with an exception that the outer catch handles.
                    socket.connect(new InetSocketAddress(arrayIP[i], arrayPort[i]), 20000);
                    socket.setSoTimeout(30000);
                    output = socket.getOutputStream();
                    // These shared flags are reset only once a connection has actually succeeded.
                    TT365.resetPending(false);
                    TT365.networkError = false;
                    oKIndex = i;
                    TT365.checkNetworkState();
                } catch (Throwable t) {
                    t.printStackTrace();
                    failed = true;
                }
                if (failed) {
                    closeStreams();
                    continue;
                }
                // Only login and picture-code requests move the stored server, so later register
                // and tree requests go to whichever server answered them.
                if (requestType == 1 || requestType == 5) {
                    TT365.serverHost = arrayIP[i];
                    TT365.serverPort = arrayPort[i];
                    TT365.serverPath = arrayHTTP_HEADER[i];
                }
                break;
            }
            // Reached when every candidate failed; the outer catch turns this into the failure
            // message.
            if (oKIndex == -1) {
                throw new Exception("no one server is OK!");
            }

            TT365.resetPending(false);

            // Password recovery: the body is command byte 15, a two-byte total of the five fields,
            // then account, hint and the three phone identifiers, each encoded by
            // encodeUtf8Prefixed.
            if (requestType == 7) {
                // 找回密码
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                // A bare GET request line and an empty header block go first in every branch; the
                // binary request follows on the same connection.
                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                // Consumes one line of the reply to the GET before the binary exchange starts; the
                // same step appears in every branch.
                StreamUtils.skipLine(input);
                
                byte[] bt = ByteCodec.encodeUtf8Prefixed(account);
                
                byte[] bt4 = ByteCodec.encodeUtf8Prefixed(hint);
                
                byte[] bt2 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] bt3 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] bt6 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);

                // The total counts only the five field arrays, not the command byte or the length
                // itself: fields of 8, 10, 17, 17 and 13 bytes give 65.
                byte[] bt5 = ByteCodec.encodeUnsignedShort(
                		bt.length + bt4.length + bt2.length + bt3.length + bt6.length);
                
                // Fields are written in the same order they are summed above.
                send(new byte[]{15});
                send(bt5);
                send(bt);
                send(bt4);
                send(bt2);
                send(bt3);
                send(bt6);
                
                output.flush();
                // The reply is a two-byte length followed by that many bytes; byte 0 is a status
                // and a prefixed string starts at byte 1.
                byte[] bytes = new byte[2];
                StreamUtils.readFully(input, bytes, 2);
                int allLen = ByteCodec.decodeShort(bytes, 0);
                bytes = new byte[allLen];
                StreamUtils.readFully(input, bytes, allLen);
                
                // The connection is closed before any UI work is done.
                close();
                
				TT365.mainView.resume();
                
				String s = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                // Status 1 means the string is the recovered password; any other status means it
                // is the failure reason.
                if (bytes[0] == 1) {
                	TT365.mainView.showDialog("您的密码是：" + s, 0, null);
                } else {
                	TT365.mainView.showDialog("找回失败，原因：" + s, 0, null);
                }

            } else if (requestType == 6) {
                // 修改密码
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);
                
                // Password change: same framing as recovery, with command byte 14 and six fields:
                // account, old and new password, then the three phone identifiers.
                byte[] bt = ByteCodec.encodeUtf8Prefixed(account);
                
                byte[] bt2 = ByteCodec.encodeUtf8Prefixed(oldPassword);
                byte[] bt3 = ByteCodec.encodeUtf8Prefixed(newPassword);
                
                byte[] bt4 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] bt5 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] bt6 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);

                // As in recovery, the total leaves out the command byte and the two length bytes.
                byte[] bt7 = ByteCodec.encodeUnsignedShort(
                		bt.length + bt2.length + bt3.length + bt4.length + bt5.length + bt6.length);
                
                send(new byte[]{14});
                send(bt7);
                send(bt);
                send(bt2);
                send(bt3);
                send(bt4);
                send(bt5);
                send(bt6);
                
                output.flush();
                byte[] bytes = new byte[2];
                StreamUtils.readFully(input, bytes, 2);

                // Length of the reply body; byte 0 of the body is again the status.
                int allLen = ByteCodec.decodeShort(bytes, 0);
                bytes = new byte[allLen];
                StreamUtils.readFully(input, bytes, allLen);
                
                close();
                
				TT365.mainView.resume();
                
                // On success the stored password of the first saved entry whose name equals
                // account is replaced and the list saved; the break leaves later entries with the
                // same name untouched.
                if (bytes[0] == 1) {
                	TT365.mainView.showDialog("修改成功，新密码已生效！", 0, null);
                    
                    //更新名字数据库
                    for (int i = 0; i < TT365.itemNames.length; i++) {
						if (TT365.itemNames[i] != null) {
							if (account.equals(TT365.itemNames[i])) {
								TT365.itemPasswords[i] = newPassword;
			                    TT365.saveNames();
								break;
							}
						}
					}
                    
                    // currentDescription holds the password of the current account, so it is
                    // updated too when that account was the one changed.
                    if (account.equals(TT365.currentName)) {
                    	TT365.currentDescription = newPassword;
                    }
                } else {
                    // A reason string is read from offset 1 only on failure.
                    String s = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
                	TT365.mainView.showDialog("修改失败，原因：" + s, 0, null);
                }

            } else if (requestType == 5) {
                // 刷新图片验证码
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                // Picture-code refresh: the request is built in one array whose three extra bytes
                // hold command byte 13 and the two-byte key length; a 20-byte key gives 23 bytes,
                // with the key at positions 3 to 22.
                StreamUtils.skipLine(input);
                // The key is sent as raw bytes in the platform charset, not through
                // encodeUtf8Prefixed.
                byte[] tb2 = TT365.currentKey.getBytes();
                byte[] tb = new byte[tb2.length + 3];
                tb[0] = 13;
                byte[] tb3 = ByteCodec.encodeUnsignedShort(tb2.length);
                System.arraycopy(tb3, 0, tb, 1, tb3.length);
                System.arraycopy(tb2, 0, tb, 3, tb2.length);
                send(tb);
                output.flush();
                byte[] bytes = new byte[2];
                StreamUtils.readFully(input, bytes, 2);

                // The reply body holds a prefixed string with the new key, a four-byte int, then
                // the picture bytes up to the end of the body.
                int allLen = ByteCodec.decodeShort(bytes, 0);
                bytes = new byte[allLen];
                StreamUtils.readFully(input, bytes, allLen);
                
                int[] ia3 = new int[1];
                String POST_STRING2 = ByteCodec.decodeUtf8Prefixed(
                		bytes, 0, ia3);
                // Decoding starts at 0, so the value written into ia3[0] is the position right
                // after the key; skipping the int after it leaves the picture start in ai.
                int ai = ia3[0] + 0;
                int currentModify = ByteCodec.decodeInt(bytes, ai);
                ai += 4;

                TT365.currentKey = POST_STRING2;
                // What is left is the picture length: a 1000-byte body whose key ends at 10 gives
                // ai 14 and a 986-byte picture copied from offset 14.
                allLen -= ai;
                
				// The key is updated either way, but the picture is handed over only when a board
				// exists; this branch does not close the connection itself, the close() at the end
				// of run() does.
				TT365.mainView.resume();
                if (MainMenuScreen.chessBoard != null) {
                	byte[] bytes2 = new byte[allLen];
                	System.arraycopy(bytes, ai, bytes2, 0, allLen);
                	MainMenuScreen.chessBoard.setPhoto(bytes2);
                }

            } else if (requestType == 0) {
                // 注册
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);

                // Registration: account and password are each encoded by encodeUtf8Prefixed,
                // turned into a string by HexCodec.encodeShuffled and sent as that string's bytes,
                // each preceded by a two-byte length.
                byte[] b2 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(LoginDialog.userName)).getBytes();
                byte[] b3 = ByteCodec.encodeUnsignedShort(b2.length);
                byte[] b4 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(LoginDialog.password)).getBytes();
                byte[] b5 = ByteCodec.encodeUnsignedShort(b4.length);
                // One raw byte for the gender chosen in LoginDialog, with no length in front.
                byte[] b55 = new byte[1];
                b55[0] = LoginDialog.gender;
                byte[] b6 = "AT".getBytes();
                byte[] b7 = appName.getBytes();
                // A missing token is sent as "0", and the field keeps that value afterwards.
                if (TT365.myToken == null) {
                	TT365.myToken = "0";
                }
                byte[] b8 = TT365.myToken.getBytes();
                // These seven fields carry their own prefixes from encodeUtf8Prefixed, so no
                // length byte is added for them.
                byte[] b11 = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                byte[] b12 = ByteCodec.encodeUtf8Prefixed(TT365.currentKey);
                byte[] b13 = ByteCodec.encodeUtf8Prefixed(LoginDialog.digitsText);
                byte[] b14 = ByteCodec.encodeUtf8Prefixed(TT365.currentServer);
                byte[] b15 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] b16 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] b17 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);
				// 前面的一个Unsigned short位是所有数据除此之外的总长度
                int total = b3.length + b2.length + 
                            b5.length + b4.length + 
                            b55.length + b6.length + 1 + 
                            b7.length + 1 + b8.length + 1 + 
                            b11.length + b12.length +
                            b13.length +
                            b14.length +
                            b15.length + b16.length + b17.length;
                // total covers everything after the leading two-byte length; each +1 is the
                // one-byte length written before b6, b7 and b8, so with the defaults "AT", "TT365"
                // and "0" those three fields take 3, 6 and 2 bytes, 11 in all.
                byte[] bb = ByteCodec.encodeUnsignedShort(total);
                byte[] bytes = new byte[total + bb.length];

                // i2 is the write position; every copy advances it by the amount copied, so the
                // last field ends exactly at bytes.length.
                int i2 = 0;
                System.arraycopy(bb, 0, bytes, i2, bb.length);
                i2 += bb.length;

                System.arraycopy(b3, 0, bytes, i2, b3.length);
                i2 += b3.length;
                
                System.arraycopy(b2, 0, bytes, i2, b2.length);
                i2 += b2.length;
                
                System.arraycopy(b5, 0, bytes, i2, b5.length);
                i2 += b5.length;
                
                System.arraycopy(b4, 0, bytes, i2, b4.length);
                i2 += b4.length;
                
                System.arraycopy(b55, 0, bytes, i2, b55.length);
                i2 += b55.length;

                // The cast keeps only the low eight bits of the length, so each of these
                // one-byte-framed strings must fit in one byte.
                bytes[i2] = (byte) b6.length;
                i2++;
                System.arraycopy(b6, 0, bytes, i2, b6.length);
                i2 += b6.length;
                
                bytes[i2] = (byte) b7.length;
                i2++;
                System.arraycopy(b7, 0, bytes, i2, b7.length);
                i2 += b7.length;

                bytes[i2] = (byte) b8.length;
                i2++;
                System.arraycopy(b8, 0, bytes, i2, b8.length);
                i2 += b8.length;

                System.arraycopy(b11, 0, bytes, i2, b11.length);
                i2 += b11.length;

                System.arraycopy(b12, 0, bytes, i2, b12.length);
                i2 += b12.length;

                System.arraycopy(b13, 0, bytes, i2, b13.length);
                i2 += b13.length;

                System.arraycopy(b14, 0, bytes, i2, b14.length);
                i2 += b14.length;

                System.arraycopy(b15, 0, bytes, i2, b15.length);
                i2 += b15.length;
                System.arraycopy(b16, 0, bytes, i2, b16.length);
                i2 += b16.length;
                System.arraycopy(b17, 0, bytes, i2, b17.length);
                
                // Command byte 1 goes out on its own and is not part of the counted total.
                send(new byte[]{1});
                send(bytes);
                output.flush();

                // The reply starts with a four-byte result code: 2 means the picture code expired,
                // 1 leads to the typed account being adopted, and any other value carries only a
                // message.
                byte[] bytes2 = new byte[4];
                StreamUtils.readFully(input, bytes2, 4);
                int t = ByteCodec.decodeInt(bytes2, 0);
                if (t == 2) {
                	// 图片验证码已过期，服务器返回新的验证码
                	bytes2 = new byte[2];
                	StreamUtils.readFully(input, bytes2, 2);
                	// The expired-code body is a prefixed new key followed directly by the picture
                	// bytes, without the int that a type 5 reply carries.
                	int allLen = ByteCodec.decodeShort(bytes2, 0);

                	byte[] bytes5 = new byte[allLen];
                   	StreamUtils.readFully(input, bytes5, allLen);

                    int[] ai = new int[1];
                    String POST_STRING2 = ByteCodec.decodeUtf8Prefixed(bytes5, 0, ai);
                    int ai2 = ai[0] + 0;

                    TT365.currentKey = POST_STRING2;
                    // As in type 5, subtracting the key's end position leaves the picture length.
                    allLen -= ai2;
                    
                    close();

                    TT365.mainView.resume();
                    // Both the new picture and the expiry dialog depend on a board being present;
                    // without one only the key is updated.
                    if (MainMenuScreen.chessBoard != null) {
                    	byte[] bytes6 = new byte[allLen];
                    	System.arraycopy(bytes5, ai2, bytes6, 0, allLen);
                        MainMenuScreen.chessBoard.setPhoto(bytes6);
                        
                    	TT365.mainView.showDialog("图片验证码已过期，请用的图片验证码重新注册！", 0, null);
                    }
                } else {
                	// Otherwise the reply continues with a one-byte token length and the token,
                	// then a four-byte length and a block that starts with a prefixed message.
                	bytes2 = new byte[1];
                	StreamUtils.readFully(input, bytes2, 1);
                	// The length byte is signed, so a length of 128 or more reads as negative and
                	// the array allocation below throws into the catch.
                	int l = bytes2[0];
                	
                	bytes2 = new byte[l];
                   	StreamUtils.readFully(input, bytes2, l);
                   	TT365.myToken = new String(bytes2, 0, l);
                	
                   	byte[] lengthBytes = new byte[4];
                	StreamUtils.readFully(input, lengthBytes, 4);
                	l = ByteCodec.decodeInt(lengthBytes, 0);
                	byte[] bytes3 = new byte[l];
                	StreamUtils.readFully(input, bytes3, l);
                    
                	string = ByteCodec.decodeUtf8Prefixed(bytes3, 0, new int[1]);
                    
					// For result 1 a one-byte length and the title follow, and the typed name and
					// password become the current account, remembered with mode 1.
					if (t == 1) {
						bytes3 = new byte[1];
	                	StreamUtils.readFully(input, bytes3, 1);
	                	int l2 = bytes3[0];
	                	
	                	bytes3 = new byte[l2];
	                   	StreamUtils.readFully(input, bytes3, l2);
	                   	TT365.currentTitle = new String(bytes3);
	                   	
	                   	TT365.currentName = LoginDialog.userName;
	                   	TT365.currentDescription = LoginDialog.password;
	                   	TT365.loginCount++;
	                   	TT365.instance.rememberDialogEntry(TT365.currentName, TT365.currentDescription, (byte) 1);
	                   	
	                   	TT365.mainView.resume();
	                   	
	                   	// The connection is released before the project list update and the
	                   	// dialogs.
	                   	close();

	            		// 更新project.list
	            		TT365.updateProjectList();
	                   	
	                   	TT365.instance.selectItemByName();	                   	
	                	TT365.mainView.showDialog(string, 0, null);
	                	// Registration ends the same way login does, by starting the registration
	                	// step on TT365.instance.
	                	TT365.instance.startRegistration();
					} else {
						TT365.mainView.showDialog(string, 0, null);
					}
					// Cleared because the message has already been shown here; otherwise the end
					// of run() would show it a second time.
					string = "";
				}

            } else if (requestType == 1) {
                // 登录，并读取根列表
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);

                // Login uses the stored account and password, both encoded and framed as in
                // registration.
                String myAcc = TT365.currentName;
                String myPassword = TT365.currentDescription;
                
                // An empty account is replaced by "sol_" plus the current milliseconds modulo
                // 100000 with password "x"; a clock ending in 1234567 gives sol_34567.
                if (myAcc == null || myAcc.equals("")) {
                	myAcc = "sol_" + System.currentTimeMillis() % 100000L;
                	myPassword = "x";
                }

                byte[] b2 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myAcc)).getBytes();
                byte[] b3 = ByteCodec.encodeUnsignedShort(b2.length);
                byte[] b4 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myPassword)).getBytes();
                byte[] b5 = ByteCodec.encodeUnsignedShort(b4.length);
                // Compared with registration the body has no gender byte, uses atPrefix instead of
                // "AT", and adds title, client info, latitude and longitude, each with a one-byte
                // length.
                byte[] b6 = TT365.atPrefix.getBytes();
                byte[] b7 = appName.getBytes();
                if (TT365.myToken == null) {
                	TT365.myToken = "0";
                }
                byte[] b8 = TT365.myToken.getBytes();
                byte[] b11 = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                byte[] b12 = TT365.currentTitle.getBytes();
                byte[] b13 = TT365.clientInfo.getBytes();
                byte[] b15 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] b16 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] b17 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);
                // Missing coordinates are sent as "-1.0" and stay set to that afterwards.
                if (TT365.latString == null) {
                	TT365.latString = "-1.0";
                }
                if (TT365.lngText == null) {
                	TT365.lngText = "-1.0";
                }
                byte[] b18 = TT365.latString.getBytes();
                byte[] b19 = TT365.lngText.getBytes();
				// 前面的一个Unsigned short位是所有数据除此之外的总长度
                int total = b3.length + b2.length + 
                            b5.length + b4.length + 
                            b6.length + 1 + 
                            b7.length + 1 + b8.length + 1 + 
                            b11.length + b12.length + 1 +
                            b13.length + 1 +
                            b15.length + b16.length + b17.length +
                            b18.length + 1 + b19.length + 1;
                // The +1 terms are the seven one-byte lengths written before b6, b7, b8, b12, b13,
                // b18 and b19.
                byte[] bb = ByteCodec.encodeUnsignedShort(total);
                byte[] bytes = new byte[total + bb.length];

                int i2 = 0;
                System.arraycopy(bb, 0, bytes, i2, bb.length);
                i2 += bb.length;

                System.arraycopy(b3, 0, bytes, i2, b3.length);
                i2 += b3.length;
                
                System.arraycopy(b2, 0, bytes, i2, b2.length);
                i2 += b2.length;
                
                System.arraycopy(b5, 0, bytes, i2, b5.length);
                i2 += b5.length;
                
                System.arraycopy(b4, 0, bytes, i2, b4.length);
                i2 += b4.length;

                bytes[i2] = (byte) b6.length;
                i2++;
                System.arraycopy(b6, 0, bytes, i2, b6.length);
                i2 += b6.length;
                
                bytes[i2] = (byte) b7.length;
                i2++;
                System.arraycopy(b7, 0, bytes, i2, b7.length);
                i2 += b7.length;

                bytes[i2] = (byte) b8.length;
                i2++;
                System.arraycopy(b8, 0, bytes, i2, b8.length);
                i2 += b8.length;

                System.arraycopy(b11, 0, bytes, i2, b11.length);
                i2 += b11.length;

                bytes[i2] = (byte) b12.length;
                i2++;
                System.arraycopy(b12, 0, bytes, i2, b12.length);
                i2 += b12.length;

                bytes[i2] = (byte) b13.length;
                i2++;
                System.arraycopy(b13, 0, bytes, i2, b13.length);
                i2 += b13.length;

                System.arraycopy(b15, 0, bytes, i2, b15.length);
                i2 += b15.length;
                System.arraycopy(b16, 0, bytes, i2, b16.length);
                i2 += b16.length;
                System.arraycopy(b17, 0, bytes, i2, b17.length);
                i2 += b17.length;

                bytes[i2] = (byte) b18.length;
                i2++;
                System.arraycopy(b18, 0, bytes, i2, b18.length);
                i2 += b18.length;

                bytes[i2] = (byte) b19.length;
                i2++;
                System.arraycopy(b19, 0, bytes, i2, b19.length);
                
                // Command byte 2 marks this request and is not counted in total.
                send(new byte[]{2});
                send(bytes);
                output.flush();

                byte[] test = new byte[2];
                StreamUtils.readFully(input, test, 2);

                // The first short is the number of root entries, or -123 announcing a version
                // notice, or another negative value for a rejection.
                short l = ByteCodec.decodeShort(test, 0);
                
                // -123表示先返回最新版本号和下载地址
                String item1OfServer;
                String item2OfServer;
                // After -123 come two strings, the version and the download address, each with a
                // one-byte length that must lie in 1 to 1000, then the short that would otherwise
                // have come first.
                if (l == -123) {
					byte[] lenByte = new byte[1];
					StreamUtils.readFully(input, lenByte, 1);
					int l2 = lenByte[0];
					if (l2 > 0 && l2 <= 1000) {
						byte[] bi = new byte[l2];
						StreamUtils.readFully(input, bi, bi.length);
						item1OfServer = new String(bi);
					} else {
						throw new Exception("L1=" + l2);
					}
					
					StreamUtils.readFully(input, lenByte, 1);
					l2 = lenByte[0];
					if (l2 > 0 && l2 <= 1000) {
						byte[] bi = new byte[l2];
						StreamUtils.readFully(input, bi, bi.length);
						item2OfServer = new String(bi);
					} else {
						throw new Exception("L2=" + l2);
					}
					
                	StreamUtils.readFully(input, test, 2);
                	l = ByteCodec.decodeShort(test, 0);
				} else {
					item1OfServer = null;
					item2OfServer = null;
				}
                // A non-negative count leads to the login data: an int kept as the root's count, a
                // title, a flag byte and token length, the token, two key/value tables, then the
                // entries themselves.
                if (l >= 0) {

                	byte[] test4 = new byte[4];
                	StreamUtils.readFully(input, test4, 4);
                	int currentModify = ByteCodec.decodeInt(test4, 0);

                	byte[] bytes2 = new byte[1];
                	StreamUtils.readFully(input, bytes2, 1);
                	int l2 = bytes2[0];
                	                	
                	bytes2 = new byte[l2];
                   	StreamUtils.readFully(input, bytes2, l2);
                   	TT365.currentTitle = new String(bytes2);
                   	
                   	test = new byte[2];
                   	StreamUtils.readFully(input, test, 2);
                   	// The two bytes read here are the server flag and the token length, in that
                   	// order.
                   	TT365.serverFlag = test[0];
                   	byte bo = test[1];
                   	bytes2 = new byte[bo];
                   	StreamUtils.readFully(input, bytes2, bo);
                   	TT365.myToken = new String(bytes2, 0, bo);
                    
					// Each table starts with a count byte and holds that many key/value pairs,
					// every string with its own one-byte length; a negative count or length throws
					// and ends in the catch.
					byte[] bi = new byte[1];
					StreamUtils.readFully(input, bi, 1);
					if (bi[0] < 0) {
						throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
					}
					byte count = bi[0];
					TT365.firstKeys = new String[count];
					TT365.firstValues = new String[count];
					byte[] bi2 = null;
					for (int i = 0; i < count; i++) {
						StreamUtils.readFully(input, bi, 1);
						if (bi[0] < 0) {
							throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
						}
						bi2 = new byte[bi[0]];
						StreamUtils.readFully(input, bi2, bi2.length);
						TT365.firstKeys[i] = new String(bi2);
						
						StreamUtils.readFully(input, bi, 1);
						if (bi[0] < 0) {
							throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
						}
						bi2 = new byte[bi[0]];
						StreamUtils.readFully(input, bi2, bi2.length);
						TT365.firstValues[i] = new String(bi2);
					}
					
					StreamUtils.readFully(input, bi, 1);
					if (bi[0] < 0) {
						throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
					}
					count = bi[0];
					TT365.secondKeys = new String[count];
					TT365.secondValues = new String[count];
					for (int i = 0; i < count; i++) {
						StreamUtils.readFully(input, bi, 1);
						if (bi[0] < 0) {
							throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
						}
						bi2 = new byte[bi[0]];
						StreamUtils.readFully(input, bi2, bi2.length);
						TT365.secondKeys[i] = new String(bi2);
						
						StreamUtils.readFully(input, bi, 1);
						if (bi[0] < 0) {
							throw new Exception("tb1[0]<0, tb1[0]=" + bi[0]);
						}
						bi2 = new byte[bi[0]];
						StreamUtils.readFully(input, bi2, bi2.length);
						TT365.secondValues[i] = new String(bi2);
					}
                    
            		//初始化root
                    TreeNode rootTn = new TreeNode();
            		
            		rootTn.count = currentModify;
            		rootTn.name = "TT Square";
            		rootTn.type = TreeNode.TYPE_FOLDER;
            		rootTn.expanded = true;

                    // Each of the l entries is a two-byte size and a payload holding a prefixed
                    // name and an int count; the entry's position in the reply becomes its
                    // sortIndex.
                    final TreeNode[] array4 = new TreeNode[l];
                    rootTn.children = array4;
                    byte[] sizeBytes = new byte[2];
            		for (int i = 0; i < l; i++) {
            			StreamUtils.readFully(input, sizeBytes, 2);
            			short size = ByteCodec.decodeShort(sizeBytes, 0);
                        bytes2 = new byte[size];
                        StreamUtils.readFully(input, bytes2, size);
            			
            			array4[i] = new TreeNode();
            			array4[i].sortIndex = (short) i;
            			array4[i].parent = rootTn;

            			int[] tempIA = new int[1];
            			array4[i].name = ByteCodec.decodeUtf8Prefixed(
            					bytes2, 0, tempIA);
            			i2 = tempIA[0] + 0;
            			array4[i].count = ByteCodec.decodeInt(bytes2, i2);
            			array4[i].type = TreeNode.TYPE_FILE;
            	    }
            		
            		// 初始化时 置第一个项目为选中
            		if (rootTn.children.length > 0) {
            			rootTn.children[0].level = 1;
            		}
                    
					// The connection is closed before the shared state is updated.
					close();

					TT365.mainView.resume();
					
            		TT365.rootNode = rootTn;

            		TT365.resetGame();
                    TT365.updateProjectList();

                   	// The entry is remembered with the mode in TT365.rememberMode, whereas
                   	// registration always passes 1.
                   	TT365.instance.rememberDialogEntry(TT365.currentName, TT365.currentDescription, TT365.rememberMode);
                   	
                    System.out.println("???, ZCT, Login, to startRegThread");                   	
                	TT365.instance.startRegistration();
				} else {
	                // On a rejection the reply carries a two-byte length and a block starting with
	                // a prefixed reason, which the end of run() shows; a -123 notice followed by a
	                // negative short also lands here.
	                StreamUtils.readFully(input, test, 2);
	                short len = ByteCodec.decodeShort(test, 0);
	                bytes = new byte[len];
	                StreamUtils.readFully(input, bytes, len);

	                string = ByteCodec.decodeUtf8Prefixed(
	                		bytes, 0, new int[1]);
	                loginRejected = true;
				}
                // Version handling runs only after an accepted login: when a notice came and the
                // network check passes, the upgrade dialog is prepared and flagUpdateMainView
                // cleared so the resume at the end of run() is skipped; otherwise any deferred
                // start runs and the download address is shown in a dialog.
                if (!loginRejected) {
                	if (item1OfServer != null && item2OfServer != null) {
                		if (TT365.checkNetworkState()) {
                			flagUpdateMainView = false;
                			TT365.latestVersion = item1OfServer;
                			TT365.downloadUrl = item2OfServer;
                			TT365.dialogType = DialogType.UPGRADE;
                			TT365.askDialogId = TT365.dialogType;
                			TT365.mainView.log("TT_AskDia");
                		} else {
                			if (TT365.deferredStart) {
                				TT365.startDeferred();
                			}
                			TT365.mainView.showDialog("本软件的最新版本为" + item1OfServer
                					+ "，但您现在不是wifi上网，未让您自动升级。请您自己到"
                					+ item2OfServer + "去下载最新版本。", 0, null);
                		}
                	} else if (TT365.deferredStart) {
                		// Without a version notice, a pending deferred start is run.
                		TT365.startDeferred();
                	}
                }
            } else if (requestType == 2) {
                // 读取第二级列表
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";
                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);

                // Second level: the account fields are framed as in login, followed by
                // levelOneIndex as a two-byte value, the language, the title with a one-byte
                // length and the three phone identifiers, all sent after command byte 5.
                String myAcc = TT365.currentName;
                String myPassword = TT365.currentDescription;
                
                if (myAcc == null || myAcc.equals("")) {
                	myAcc = "sol_" + System.currentTimeMillis() % 100000L;
                	myPassword = "x";
                }

                byte[] b2 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myAcc)).getBytes();
                byte[] b3 = ByteCodec.encodeUnsignedShort(b2.length);
                byte[] b4 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myPassword)).getBytes();
                byte[] b5 = ByteCodec.encodeUnsignedShort(b4.length);
                byte[] z1 = ByteCodec.encodeUnsignedShort(TT365.levelOneIndex);
                byte[] b11 = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                byte[] b6 = TT365.currentTitle.getBytes();
                byte[] b7 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] b8 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] b9 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);
				// 前面的一个Unsigned short位是所有数据除此之外的总长度
                int total = b3.length + b2.length + b5.length + b4.length + z1.length
                		+ b11.length + b6.length + 1 + b7.length + b8.length + b9.length;
                // total leaves out the two-byte prefix; the single +1 is the length byte before
                // the title.
                byte[] bb = ByteCodec.encodeUnsignedShort(total);
                byte[] btTemp = new byte[bb.length + total];

                int i2 = 0;
                System.arraycopy(bb, 0, btTemp, i2, bb.length);
                i2 += bb.length;

                System.arraycopy(b3, 0, btTemp, i2, b3.length);
                i2 += b3.length;
                System.arraycopy(b2, 0, btTemp, i2, b2.length);
                i2 += b2.length;
                System.arraycopy(b5, 0, btTemp, i2, b5.length);
                i2 += b5.length;
                System.arraycopy(b4, 0, btTemp, i2, b4.length);
                i2 += b4.length;
                System.arraycopy(z1, 0, btTemp, i2, z1.length);
                i2 += z1.length;
                System.arraycopy(b11, 0, btTemp, i2, b11.length);
                i2 += b11.length;
                
                btTemp[i2] = (byte) b6.length;
                i2++;
                System.arraycopy(b6, 0, btTemp, i2, b6.length);
                i2 += b6.length;
                
                System.arraycopy(b7, 0, btTemp, i2, b7.length);
                i2 += b7.length;
                
                System.arraycopy(b8, 0, btTemp, i2, b8.length);
                i2 += b8.length;
                System.arraycopy(b9, 0, btTemp, i2, b9.length);

                send(new byte[]{5});
                send(btTemp);
                output.flush();

                byte[] test = new byte[2];
                StreamUtils.readFully(input, test, 2);

                // The reply starts with the entry count, then four bytes that are read only to
                // move past them.
                short l = ByteCodec.decodeShort(test, 0);
                byte[] test4 = new byte[4];
                StreamUtils.readFully(input, test4, 4);

                // The new entries go under the first-level node chosen by levelOneIndex, so
                // rootNode must already hold that node from a login.
                TreeNode parentTn = TT365.rootNode.children[TT365.levelOneIndex];
                byte[] sizeBytes = new byte[2];
                TreeNode[] array4 = new TreeNode[l];
            	// Each entry is a two-byte size and a payload of name, two ints, a logo name and a
            	// short name with one-byte lengths, an eight-byte id, and an int after the id that
            	// becomes the count kept on the node.
            	for (int i = 0; i < array4.length; i++) {
            		StreamUtils.readFully(input, sizeBytes, 2);
            		short size = ByteCodec.decodeShort(sizeBytes, 0);
            		byte[] bytes2 = new byte[size];
            		StreamUtils.readFully(input, bytes2, size);
            			
            		array4[i] = new TreeNode();
            		array4[i].sortIndex = (short) i;
            		array4[i].parent = parentTn;

            		int[] ia = new int[1];
            		array4[i].name = ByteCodec.decodeUtf8Prefixed(
            				bytes2, 0, ia);
            		i2 = ia[0] + 0;
            		array4[i].count = ByteCodec.decodeInt(bytes2, i2);
            		i2 += 4;
            		array4[i].total = ByteCodec.decodeInt(bytes2, i2);
            		i2 += 4;
            		byte logoLen = bytes2[i2];
            		i2++;
            		array4[i].logoName = new String(bytes2, i2, logoLen);
            		i2 += logoLen;
            		byte shortLen = bytes2[i2];
            		i2++;
            		array4[i].shortName = new String(bytes2, i2, shortLen);
            		i2 += shortLen;
            		array4[i].id = ByteCodec.decodeLong(bytes2, i2);
            		array4[i].count = ByteCodec.decodeInt(bytes2, i2 + 8);
            		array4[i].meta = new BitmapHolder();
            		// 按图标尺寸选择logo目录
            		if (TT365.iconSize >= 32) {
            			BitmapHolder.loadFromAssets(array4[i].meta, TT365.mainView.getResources().getAssets(),
            					"dbs/logos32/" + array4[i].logoName + "_logo.png", 1);
            		} else {
            			BitmapHolder.loadFromAssets(array4[i].meta, TT365.mainView.getResources().getAssets(),
            					"dbs/logos/" + array4[i].logoName + "_logo.png", 1);
            		}
            		array4[i].type = TreeNode.TYPE_GROUP;
            	}
            	// The children are replaced whole, so reloading a level drops any deeper nodes
            	// loaded under the old entries.
            	parentTn.children = array4;
            	parentTn.expanded = true;

				TT365.mainView.resume();
				TT365.mainView.isReady2();
				close();

            } else if (requestType == 3) {
                // 读取第三级列表
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);

                // Third level: the request matches the second-level one except for command byte 6
                // and levelTwoIndex added after levelOneIndex.
                String myAcc = TT365.currentName;
                String myPassword = TT365.currentDescription;
                
                if (myAcc == null || myAcc.equals("")) {
                	myAcc = "sol_" + System.currentTimeMillis() % 100000L;
                	myPassword = "x";
                }

                byte[] b2 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myAcc)).getBytes();
                byte[] b3 = ByteCodec.encodeUnsignedShort(b2.length);
                byte[] b4 = HexCodec.encodeShuffled(
                		ByteCodec.encodeUtf8Prefixed(myPassword)).getBytes();
                byte[] b5 = ByteCodec.encodeUnsignedShort(b4.length);
                byte[] z1 = ByteCodec.encodeUnsignedShort(TT365.levelOneIndex);
                byte[] z2 = ByteCodec.encodeUnsignedShort(TT365.levelTwoIndex);
                byte[] b11 = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                byte[] b6 = TT365.currentTitle.getBytes();
                byte[] b7 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] b8 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] b9 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);
				// 前面的一个Unsigned short位是所有数据除此之外的总长度
                int total = b3.length + b2.length + b5.length + b4.length + z1.length + z2.length
                		+ b11.length + b6.length + 1 + b7.length + b8.length + b9.length;
                byte[] bb = ByteCodec.encodeUnsignedShort(total);
                byte[] btTemp = new byte[bb.length + total];

                int i2 = 0;
                System.arraycopy(bb, 0, btTemp, i2, bb.length);
                i2 += bb.length;

                System.arraycopy(b3, 0, btTemp, i2, b3.length);
                i2 += b3.length;
                System.arraycopy(b2, 0, btTemp, i2, b2.length);
                i2 += b2.length;
                System.arraycopy(b5, 0, btTemp, i2, b5.length);
                i2 += b5.length;
                System.arraycopy(b4, 0, btTemp, i2, b4.length);
                i2 += b4.length;
                System.arraycopy(z1, 0, btTemp, i2, z1.length);
                i2 += z1.length;
                System.arraycopy(z2, 0, btTemp, i2, z2.length);
                i2 += z2.length;
                System.arraycopy(b11, 0, btTemp, i2, b11.length);
                i2 += b11.length;
                
                btTemp[i2] = (byte) b6.length;
                i2++;
                System.arraycopy(b6, 0, btTemp, i2, b6.length);
                i2 += b6.length;
                
                System.arraycopy(b7, 0, btTemp, i2, b7.length);
                i2 += b7.length;
                
                System.arraycopy(b8, 0, btTemp, i2, b8.length);
                i2 += b8.length;
                System.arraycopy(b9, 0, btTemp, i2, b9.length);

                send(new byte[]{6});
                send(btTemp);
                output.flush();

                byte[] test = new byte[2];
                StreamUtils.readFully(input, test, 2);

                short l = ByteCodec.decodeShort(test, 0);
                byte[] test4 = new byte[4];
                StreamUtils.readFully(input, test4, 4);

                // The parent is found through the first two indexes, so both earlier levels must
                // already be loaded.
                TreeNode parentTn = TT365.rootNode.children[TT365.levelOneIndex].children[TT365.levelTwoIndex];
                byte[] sizeBytes = new byte[2];
                TreeNode[] array4 = new TreeNode[l];
				// Each entry is a two-byte size and a payload of name, count and total; the nodes
				// become playlists.
				for (int i = 0; i < array4.length; i++) {
					StreamUtils.readFully(input, sizeBytes, 2);
					short size = ByteCodec.decodeShort(sizeBytes, 0);
					byte[] bytesTemp = new byte[size];
					StreamUtils.readFully(input, bytesTemp, size);
					array4[i] = new TreeNode();
					array4[i].sortIndex = (short) i;
					array4[i].parent = parentTn;

					int[] ia2 = new int[1];
					array4[i].name = ByteCodec.decodeUtf8Prefixed(
							bytesTemp, 0, ia2);

					int j = ia2[0] + 0;
					
					array4[i].count = ByteCodec.decodeInt(
							bytesTemp, j);

					array4[i].total = ByteCodec.decodeInt(
							bytesTemp, j + 4);
                    
					array4[i].type = TreeNode.TYPE_PLAYLIST;
				}
				parentTn.children = array4;
				parentTn.expanded = true;
				close();

				TT365.mainView.resume();
				TT365.mainView.isReady2();

            } else if (requestType == 4) {
                // 读取第四级列表
                String POST_STRING =
                    "GET " + arrayHTTP_HEADER[oKIndex] + " HTTP/1.1\r\n\r\n";

                send(POST_STRING.getBytes());
                output.flush();

                input = socket.getInputStream();

                StreamUtils.skipLine(input);

                // Fourth level: no account is sent; the three indexes are written with encodeShort
                // rather than encodeUnsignedShort, followed by the language, the title with a
                // one-byte length and the phone identifiers.
                byte[] b2 = ByteCodec.encodeShort(TT365.levelOneIndex);
                byte[] z1 = ByteCodec.encodeShort(TT365.levelTwoIndex);
                byte[] z2 = ByteCodec.encodeShort(TT365.levelThreeIndex);
                byte[] b4 = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                byte[] b6 = TT365.currentTitle.getBytes();
                byte[] b7 = ByteCodec.encodeUtf8Prefixed(TT365.imei);
                byte[] b8 = ByteCodec.encodeUtf8Prefixed(TT365.imsi);
                byte[] b9 = ByteCodec.encodeUtf8Prefixed(TT365.phoneNumber);
                
				// 前面的一个Unsigned short位是所有数据除此之外的总长度
                int total = b2.length + z1.length + z2.length +
                		b4.length + b6.length + 1 + b7.length + b8.length + b9.length;
                byte[] bb = ByteCodec.encodeUnsignedShort(total);
                byte[] btTemp = new byte[bb.length + total];

                int i2 = 0;
                System.arraycopy(bb, 0, btTemp, i2, bb.length);
                i2 += bb.length;

                System.arraycopy(b2, 0, btTemp, i2, b2.length);
                i2 += b2.length;
                System.arraycopy(z1, 0, btTemp, i2, z1.length);
                i2 += z1.length;
                System.arraycopy(z2, 0, btTemp, i2, z2.length);
                i2 += z2.length;
            
                System.arraycopy(b4, 0, btTemp, i2, b4.length);
                i2 += b4.length;
                
                btTemp[i2] = (byte) b6.length;
                i2++;
                System.arraycopy(b6, 0, btTemp, i2, b6.length);
                i2 += b6.length;
                
                System.arraycopy(b7, 0, btTemp, i2, b7.length);
                i2 += b7.length;
                
                System.arraycopy(b8, 0, btTemp, i2, b8.length);
                i2 += b8.length;
                System.arraycopy(b9, 0, btTemp, i2, b9.length);

                // Command byte 7 precedes the body and is not counted in total.
                send(new byte[]{7});
                send(btTemp);
                output.flush();

                byte[] test = new byte[2];
                StreamUtils.readFully(input, test, 2);

                // Unlike levels two and three, no four-byte field follows the count.
                short l = ByteCodec.decodeShort(test, 0);

                TreeNode parentTn = TT365.rootNode.children[TT365.levelOneIndex]
                		.children[TT365.levelTwoIndex].children[TT365.levelThreeIndex];
                TreeNode[] array4 = new TreeNode[l];
				// Each payload holds name, count, total, a detail string with a one-byte length,
				// an int score and an extra string with a one-byte length.
				for (int i = 0; i < l; i++) {
					array4[i] = new TreeNode();
					array4[i].type = TreeNode.TYPE_SONG;
					array4[i].sortIndex = (short) i;
					array4[i].parent = parentTn;
					byte[] bytes2 = new byte[2];
					StreamUtils.readFully(input, bytes2, 2);
					short size = ByteCodec.decodeShort(bytes2, 0);
					byte[] bytesTemp = new byte[size];
					StreamUtils.readFully(input, bytesTemp, size);

					int[] ia2 = new int[1];
					array4[i].name = ByteCodec.decodeUtf8Prefixed(
							bytesTemp, 0, ia2);

					// j walks the payload: a name ending at 12 puts count at 12, total at 16, the
					// detail length at 20 and the detail from 21 onward.
					int j = ia2[0] + 0;
					
					array4[i].count = ByteCodec.decodeInt(
							bytesTemp, j);

					j = 4 + j;

					array4[i].total = ByteCodec.decodeInt(
							bytesTemp, j);

					j = 4 + j;

					byte detailLen = bytesTemp[j];
					j++;
					array4[i].detail = new String(bytesTemp, j, detailLen);
					j += detailLen;

					array4[i].score = ByteCodec.decodeInt(bytesTemp, j);

					j = 4 + j;

					byte extraLen = bytesTemp[j];
					array4[i].extra = new String(bytesTemp, j + 1, extraLen);
				}
				parentTn.children = array4;
				parentTn.expanded = true;
				close();

				TT365.mainView.resume();
				TT365.mainView.isReady2();
            }

        } catch (Throwable t) {
            // Register and login failures leave string as it was, so no connection message is
            // added for them; every other type marks a network problem and uses the text looked up
            // under Connect.fail.
            try {
                if (requestType != 0 && requestType != 1) {
	                networkFailed = true;
	                string = TT365.strings.lookup("Connect.fail");
                }
            	t.printStackTrace();
            } catch (Throwable t2) {
                // If even the lookup fails, the exception text is shown instead.
                string = "Fail! ex1=" + t.toString();
            }
        }

        // Reset on every outcome, success or failure.
        TT365.clickState = 0;
        
        // Skipped only when the login branch has prepared the upgrade dialog.
        if (flagUpdateMainView) {
        	TT365.mainView.resume();
        }

        if (!loginRejected) {
			// The test reduces to string being non-empty; success paths leave it empty, so nothing
			// is shown for them.
			if ((requestType == 0 || !string.equals(""))
					&& string != null && !string.equals("")) {
				if (networkFailed) {
					TT365.warnNetworkProblem(string);
				} else {
					TT365.mainView.showDialog(string, 0, null);
				}
			}
        } else {
        	// A rejected login always shows the server's reason.
        	TT365.mainView.showDialog(string, 0, null);
        }

        // Releases the connection on every path; it does nothing when a branch has already closed
        // it.
        close();
    }
}
