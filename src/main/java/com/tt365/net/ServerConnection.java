/*
 * Keeps one TCP session with the chat server on its own thread. run connects, sends a one-line GET
 * request and logs in with a kind-2 frame, or with a kind-6 frame if it has logged in before, then
 * starts a ServerReceiveThread on the input stream and drains sendQueue. Other threads call
 * enqueue to add frames and wake the sender. Each numbered frame sent is also kept in backupQueue
 * until acknowledge drops it, and resendBackup writes the remaining ones again. The state field
 * steers run and is read under TT365.childLock for the connect steps, while writes to out are
 * serialized by locking on the stream.
 */
package com.tt365.net;

import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.HexCodec;
import com.tt365.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public final class ServerConnection extends Thread {
   public ServerReceiveThread receiveThread = null;
   public Socket socket = null;
   public OutputStream out = null;
   public InputStream in = null;
   public boolean stopped = false;
   /**
    * Frames waiting to be written, guarded by their own lock; enqueue appends and run takes from
    * the head.
    */
   public Vector sendQueue = new Vector();
   /**
    * Sent frames kept in send order, each with its sequence number in frame.size, so they can be
    * written again; acknowledge trims the head.
    */
   public Vector backupQueue = new Vector();
   /**
    * Phase of run: 0 connect and log in, 1 start the receiver, 2 send loop, 6 stop after an error,
    * 13 given up after too many attempts.
    */
   public int state = 0;
   /**
    * Set by the first handshake that throws nothing; it decides whether later handshakes send the
    * full login or the shorter kind-6 frame.
    */
   public boolean loggedIn = false;
   /**
    * Raised on every connect attempt, and the attempt that takes it past 4 gives up; setting it to
    * 5 makes the next attempt give up.
    */
   public int retryCount = 0;
   public boolean connected = false;
   /**
    * Sent as the first two bytes of the kind-6 relogin payload.
    */
   public short receivedSeq = 0;
   /**
    * Last sequence number written into a frame header; it runs 1..32767 and then wraps to 1, never
    * using 0.
    */
   public short sendSeq = 0;
   /**
    * Read by resendBackup to skip frames numbered at or below it.
    */
   public short ackedSeq = 0;
   /**
    * Makes the kind-8 frame for a long backupQueue go out at most once per connection object.
    */
   public boolean overflowNotified = false;
   public boolean active = false;
   /**
    * Makes the next connect attempt give up even when neither retry limit has been reached.
    */
   public boolean abortRequested = false;
   /**
    * Ring of the times of the last 25 connect attempts, written at connectIndex, used to give up
    * when attempts come too fast.
    */
   public long[] connectTimes = new long[25];
   public int connectIndex = 0;
   /**
    * Number of recorded attempts; it never drops below 25 once the ring is full, so the rate check
    * stays on.
    */
   public int connectCount = 0;
   public long lastConnectTime = 0L;
   /**
    * Limits the connect-failure toast to one per connection object.
    */
   public boolean failureShown = false;

   /**
    * Writes a frame in one of three layouts. Kinds 127 and 8 are the kind byte alone, and kind 9
    * is the kind plus its first two data bytes. Any other kind with data gets a 5-byte header
    * (kind, data length high byte first, sequence number high byte first) followed by the data. A
    * frame of another kind with null data writes nothing. Any error, checked or not, is passed up
    * through sneakyThrow.
    */
   private void sendFrame(Frame frame, boolean resend) {
      try {
         if(frame != null) {
            if(frame.kind != 127 && frame.kind != 8) {
               if(frame.kind == 9) {
                  byte[] header = new byte[]{frame.kind, frame.data[0], frame.data[1]};
                  synchronized(this.out) {
                     this.out.write(header, 0, header.length);
                     this.out.flush();
                  }
               } else if(frame.data != null) {
                  int length = frame.data.length;
                  byte[] packet = new byte[length + 5];
                  packet[0] = frame.kind;
                  packet[1] = (byte)(length >> 8);
                  packet[2] = (byte)length;

                  // On resend the number saved in frame.size is reused, so the server sees the
                  // same sequence number as the first time; otherwise sendSeq advances, going from
                  // 32767 back to 1.
                  if(resend) {
                     packet[3] = (byte)(frame.size >> 8);
                     packet[4] = (byte)(frame.size >> 0);
                  } else {
                     if(this.sendSeq < 32767) {
                        ++this.sendSeq;
                     } else {
                        this.sendSeq = 1;
                     }

                     packet[3] = (byte)(this.sendSeq >> 8);
                     packet[4] = (byte)(this.sendSeq >> 0);
                  }

                  System.arraycopy(frame.data, 0, packet, 5, frame.data.length);
                  synchronized(this.out) {
                     this.out.write(packet, 0, packet.length);
                     this.out.flush();
                  }

                  // Attached files follow the frame as raw bytes
                  if((frame.kind == 37 || frame.kind == 102) && frame.items != null && frame.items.size() > 0) {
                     // Each attached file is copied in pieces of at most 8192 bytes, and the
                     // stream is flushed only once, after all files.
                     byte[] buffer = new byte[8192];

                     for(int i = 0; i < frame.items.size(); ++i) {
                        FileInputStream stream = null;
                        Throwable fileError = null;

                        try {
                           File file = (File)frame.items.get(i);
                           int fileLength = (int)file.length();
                           // A file of length 0 sends nothing and opens no stream.
                           if(fileLength > 0) {
                              stream = new FileInputStream(file);

                              // chunk starts as the smaller of 8192 and the file length, and then
                              // the smaller of 8192 and the bytes left. A 20000-byte file is read
                              // as 8192, 8192 and 3616 bytes, after which chunk is 0 and the loop
                              // ends. An early end of file stops that file.
                              int chunk = buffer.length > 0 + fileLength?0 + fileLength:buffer.length;

                              for(int sent = 0; chunk > 0; chunk = buffer.length > 0 + (fileLength - sent)?fileLength - sent:buffer.length) {
                                 int read = stream.read(buffer, 0, chunk);
                                 if(read == -1) {
                                    break;
                                 }

                                 synchronized(this.out) {
                                    this.out.write(buffer, 0, read);
                                 }

                                 sent += read;
                              }
                           }
                        } catch (Throwable readError) {
                           fileError = readError;
                        }

                        // A failed file is logged, its stream is handed to FileUtil.closeQuietly,
                        // and the error is rethrown, so later files are not sent and the caller
                        // sees the failure.
                        if(fileError != null) {
                           fileError.printStackTrace();
                        }

                        FileUtil.closeQuietly(stream);
                        if(fileError != null) {
                           throw fileError;
                        }
                     }

                     synchronized(this.out) {
                        this.out.flush();
                     }
                  }
               }
            } else {
               byte[] single = new byte[]{frame.kind};
               synchronized(this.out) {
                  this.out.write(single, 0, single.length);
                  this.out.flush();
               }
            }
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   /**
    * Takes every frame off backupQueue from the head, whether it is written or skipped, so the
    * queue is empty afterwards. Only frames that are not yet acknowledged are written again, each
    * with its saved number.
    */
   public final void resendBackup() throws IOException {
      try {
         while(true) {
            Frame frame = null;
            if(!this.backupQueue.isEmpty()) {
               frame = (Frame)this.backupQueue.firstElement();
               this.backupQueue.removeElementAt(0);
            }

            if(frame == null) {
               return;
            }

            // Frames the server already acknowledged are skipped
            if(frame.size > this.ackedSeq || frame.size < this.ackedSeq - 10001) {
               // With ackedSeq 50, frame 60 is written and frame 30 skipped. With ackedSeq 20000,
               // frame 5 counts as newer past the wrap, because 5 is below 9999.
               this.sendFrame(frame, true);
            }
         }
      } catch (Throwable error) {
         // Any write failure becomes an IOException, and retryCount 5 makes the next connect
         // attempt in run give up.
         this.retryCount = 5;
         throw new IOException("after reconnect, can NOT send bkpMsgs!");
      }
   }

   /**
    * notify needs this object's lock, which run holds from its empty check until wait releases it.
    * So a frame added just after that check still wakes the sender.
    */
   public final void enqueue(Frame frame) {
      synchronized(this.sendQueue) {
         this.sendQueue.addElement(frame);
      }

      try {
         synchronized(this) {
            this.notify();
         }
      } catch (Throwable error) {
      }

   }

   /**
    * Only drops frames and leaves ackedSeq unchanged; any throwable ends the loop.
    */
   public final void acknowledge(short seq) {
      while(true) {
         try {
            synchronized(this.backupQueue) {
               if(this.backupQueue.isEmpty()) {
                  break;
               }

               Frame frame = (Frame)this.backupQueue.firstElement();
               // Only the head is examined, so this relies on the queue being in send order. The
               // first frame within the 10000 numbers after seq is kept, along with everything
               // behind it, and older ones are dropped. With seq 100, frames 99 and 100 are
               // dropped and the loop stops at 101.
               // The numbers run on past the wrap from 32767 to 1: with seq 32760, it stops at 1.
               int ahead = (frame.size - seq + 32767) % 32767;
               if(ahead > 0 && ahead <= 10000) {
                  break;
               }

               this.backupQueue.removeElementAt(0);
            }
         } catch (Throwable error) {
            break;
         }
      }

   }

   /**
    * Marks the receive thread closed, then closes input, output and socket in that order. Each
    * failure is ignored and each field is cleared, so a second call, or a call on a half-built
    * connection, only touches what is still set.
    */
   public final void closeConnection() {
      try {
         if(this.receiveThread != null) {
            this.receiveThread.closed = true;
         }
      } catch (Throwable error) {
      }

      if(this.in != null) {
         try {
            this.in.close();
         } catch (Throwable error) {
         }

         this.in = null;
      }

      if(this.out != null) {
         try {
            this.out.close();
         } catch (Throwable error) {
         }

         this.out = null;
      }

      if(this.socket != null) {
         try {
            this.socket.setSoTimeout(1);
         } catch (Throwable error) {
         }

         try {
            this.socket.close();
         } catch (Throwable error) {
         }

         this.socket = null;
      }

   }

   /**
    * Each pass of the outer loop handles the current phase: connect and log in at 0, start the
    * receiver at 1, send at 2. State 6 ends the loop, and any other exception is logged before the
    * loop goes round again.
    */
   @Override
   public final void run() {
      boolean closedByClient = false;
      while(!stopped) {
         try {
            boolean waitBeforeConnect = false;
            synchronized(TT365.childLock) {
               if(state == 0) {
                  waitBeforeConnect = true;
               }
            }

            // Keeps connect attempts at least 2000 ms apart: if the last one began 500 ms ago, it
            // sleeps 1500 ms. A clock that moved backwards gives a negative gap, which is clamped
            // to 0, so the full 2000 ms is slept.
            if(waitBeforeConnect) {
               long l = System.currentTimeMillis() - lastConnectTime;
               if(l < 0L) {
                  l = 0L;
               }

               if(l < 2000L) {
                  try {
                     Thread.sleep(2000L - l);
                  } catch (Throwable sleepError) {
                     sleepError.printStackTrace();
                  }
               }

               if(stopped) {
                  break;
               }
            }

            lastConnectTime = System.currentTimeMillis();
            synchronized(TT365.childLock) {
               if(state == 0) {
                  try {
                     closeConnection();
                     retryCount = 1 + retryCount;
                     boolean giveUp = false;
                     // There are two limits. One is the attempt that lifts retryCount to 5. The
                     // other is a full ring of 25 attempts whose newest and oldest times differ by
                     // less than 60 s. The second index works out to connectIndex, the slot about
                     // to be overwritten and so the oldest; with connectIndex 0 it compares slots
                     // 24 and 0.
                     if(retryCount > 4) {
                        giveUp = true;
                     } else if(connectCount >= connectTimes.length && connectTimes[(-1 + connectIndex + connectTimes.length) % connectTimes.length] - connectTimes[(-1 + connectIndex - (-1 + connectTimes.length) + connectTimes.length) % connectTimes.length] < 60000L) {
                        giveUp = true;
                     }

                     // Giving up sets state 13, clears ChatManager.relayThread and returns without
                     // reaching the cleanup at the end of run.
                     if(giveUp || abortRequested) {
                        state = 13;
                        closeConnection();
                        active = false;
                        stopped = true;
                        ChatManager.relayThread = null;
                        ChatManager.scheduleReconnect();
                        return;
                     }

                     boolean wifi = false;
                     connectTimes[connectIndex] = System.currentTimeMillis();
                     connectIndex = (1 + connectIndex) % connectTimes.length;
                     // At Integer.MAX_VALUE the count drops back to 25 instead of overflowing,
                     // which keeps the rate check above active.
                     if(connectCount < Integer.MAX_VALUE) {
                        ++connectCount;
                     } else {
                        connectCount = connectTimes.length;
                     }

                     try {
                        // With wifi checking on and no wifi found, one wifi reconnect is tried. If
                        // there is still none, a tip about mobile data charges is shown, at most
                        // once every 10 s as measured from TT365.startTime.
                        if(TT365.wifiCheckEnabled) {
                           wifi = TT365.checkNetworkState();
                           TT365.wifiConnected = wifi;
                           if(!wifi) {
                              TT365.reconnectWifi(false);
                              wifi = TT365.checkNetworkState();
                              TT365.wifiConnected = wifi;
                              if(!wifi) {
                                 long now = System.currentTimeMillis();
                                 if(now - TT365.startTime > 10000L) {
                                    TT365.startTime = now;
                                    TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
                                 }
                              }
                           }
                        }

                        // The wifi tip is shown once for each time TT365.wifiNoticePending is set.
                        if(wifi && TT365.wifiNoticePending) {
                           TT365.startTime = System.currentTimeMillis();
                           TT365.wifiNoticePending = false;
                           TT365.mainView.showTip("当前为wifi联网，不产生流量费！");
                        }

                        // 24 KB buffers each way and Nagle off; connecting may take up to 20 s,
                        // and each blocking read after that up to 30 s.
                        socket = new Socket();
                        socket.setReceiveBufferSize(24576);
                        socket.setSendBufferSize(24576);
                        socket.setTcpNoDelay(true);
                        socket.connect(new InetSocketAddress(TT365.serverHost, TT365.serverPort), 20000);
                        socket.setSoTimeout(30000);
                     } catch (Throwable connectError) {
                        if(!failureShown) {
                           failureShown = true;
                           TT365.showToast("连接失败！");
                        }
                     }

                     TT365.resetPending(false);
                     out = socket.getOutputStream();
                     TT365.offline = false;
                     // The handshake is a bare GET line plus a blank line; one line of the reply
                     // goes to StreamUtils.skipLine before any frame is sent.
                     String request = "GET " + TT365.backupPath + " HTTP/1.1\r\n\r\n";
                     byte[] requestBytes = request.getBytes();
                     out.write(requestBytes, 0, requestBytes.length);
                     out.flush();
                     in = socket.getInputStream();
                     StreamUtils.skipLine(in);
                     connected = true;
                     // The login packet holds, in order: 2-byte length and name, 2-byte length and
                     // description, 1-byte length and token, the clientType byte, 1-byte length
                     // and prefix, 1-byte length and latitude, 1-byte length and longitude, the
                     // language bytes with no extra length byte, 1-byte length and message, the
                     // platformType byte, and 1-byte length and title. Name and description are
                     // hex-encoded first.
                     if(!loggedIn) {
                        byte[] nameBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentName)).getBytes();
                        byte[] descriptionBytes = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(TT365.currentDescription)).getBytes();
                        byte[] tokenBytes = TT365.myToken.getBytes();
                        byte[] prefixBytes = TT365.atPrefix.getBytes();
                        if(TT365.latString == null) {
                           TT365.latString = "-1.0";
                        }

                        if(TT365.lngText == null) {
                           TT365.lngText = "-1.0";
                        }

                        byte[] latBytes = TT365.latString.getBytes();
                        byte[] lngBytes = TT365.lngText.getBytes();
                        byte[] languageBytes = ByteCodec.encodeUtf8Prefixed(TT365.languageNames[TT365.languageIndex]);
                        byte[] messageBytes = TT365.pendingMessage.getBytes();
                        byte[] titleBytes = TT365.currentTitle.getBytes();
                        // The total counts 2 bytes for each encodeShort length, 1 for each
                        // single-byte length, and 1 each for clientType and platformType.
                        // Single-byte lengths keep only the low 8 bits of a field's length.
                        byte[] packet = new byte[nameBytes.length + 2 + descriptionBytes.length + 2 + tokenBytes.length + 1 + 1 + prefixBytes.length + 1 + latBytes.length + 1 + lngBytes.length + 1 + languageBytes.length + messageBytes.length + 1 + 1 + titleBytes.length + 1];
                        byte[] nameLength = ByteCodec.encodeShort((short)nameBytes.length);
                        int nameOffset = 0 + nameLength.length;
                        System.arraycopy(nameLength, 0, packet, 0, nameLength.length);
                        System.arraycopy(nameBytes, 0, packet, nameOffset, nameBytes.length);
                        int descriptionLengthOffset = nameOffset + nameBytes.length;
                        byte[] descriptionLength = ByteCodec.encodeShort((short)descriptionBytes.length);
                        int descriptionOffset = descriptionLengthOffset + descriptionLength.length;
                        System.arraycopy(descriptionLength, 0, packet, descriptionLengthOffset, descriptionLength.length);
                        System.arraycopy(descriptionBytes, 0, packet, descriptionOffset, descriptionBytes.length);
                        int tokenLengthOffset = descriptionOffset + descriptionBytes.length;
                        packet[tokenLengthOffset] = (byte)tokenBytes.length;
                        int tokenOffset = 1 + tokenLengthOffset;
                        System.arraycopy(tokenBytes, 0, packet, tokenOffset, tokenBytes.length);
                        int clientTypeOffset = tokenOffset + tokenBytes.length;
                        packet[clientTypeOffset] = TT365.clientType;
                        int prefixLengthOffset = 1 + clientTypeOffset;
                        packet[prefixLengthOffset] = (byte)prefixBytes.length;
                        int prefixOffset = 1 + prefixLengthOffset;
                        System.arraycopy(prefixBytes, 0, packet, prefixOffset, prefixBytes.length);
                        int latLengthOffset = prefixOffset + prefixBytes.length;
                        packet[latLengthOffset] = (byte)latBytes.length;
                        int latOffset = 1 + latLengthOffset;
                        System.arraycopy(latBytes, 0, packet, latOffset, latBytes.length);
                        int lngLengthOffset = latOffset + latBytes.length;
                        packet[lngLengthOffset] = (byte)lngBytes.length;
                        int lngOffset = 1 + lngLengthOffset;
                        System.arraycopy(lngBytes, 0, packet, lngOffset, lngBytes.length);
                        int languageOffset = lngOffset + lngBytes.length;
                        System.arraycopy(languageBytes, 0, packet, languageOffset, languageBytes.length);
                        int messageLengthOffset = languageOffset + languageBytes.length;
                        packet[messageLengthOffset] = (byte)messageBytes.length;
                        int messageOffset = 1 + messageLengthOffset;
                        System.arraycopy(messageBytes, 0, packet, messageOffset, messageBytes.length);
                        int platformTypeOffset = messageOffset + messageBytes.length;
                        packet[platformTypeOffset] = TT365.platformType;
                        int titleLengthOffset = 1 + platformTypeOffset;
                        packet[titleLengthOffset] = (byte)titleBytes.length;
                        int titleOffset = 1 + titleLengthOffset;
                        System.arraycopy(titleBytes, 0, packet, titleOffset, titleBytes.length);
                        Frame loginFrame = new Frame();
                        loginFrame.kind = 2;
                        loginFrame.data = packet;
                        // Because resend is false, the login takes the next sendSeq number,
                        // although it is never kept in backupQueue.
                        this.sendFrame(loginFrame, false);
                     } else {
                        // The relogin payload is receivedSeq as two bytes, then description and
                        // name as ByteCodec.encodeUtf8Prefixed returns them.
                        Frame reloginFrame = new Frame();
                        reloginFrame.kind = 6;
                        byte[] seqBytes = ByteCodec.encodeShort(this.receivedSeq);
                        byte[] descriptionData = ByteCodec.encodeUtf8Prefixed(TT365.currentDescription);
                        byte[] nameData = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                        byte[] payload = new byte[seqBytes.length + descriptionData.length + nameData.length];
                        int offset = 0 + seqBytes.length;
                        System.arraycopy(seqBytes, 0, payload, 0, seqBytes.length);
                        System.arraycopy(descriptionData, 0, payload, offset, descriptionData.length);
                        offset += descriptionData.length;
                        System.arraycopy(nameData, 0, payload, offset, nameData.length);
                        reloginFrame.data = payload;
                        // With resend true, sendSeq does not change and the header carries
                        // reloginFrame.size.
                        this.sendFrame(reloginFrame, true);
                     }
                  } catch (Throwable error) {
                     error.printStackTrace();
                     if(!loggedIn) {
                        closeConnection();
                        stopped = true;
                        ChatManager.relayThread = null;
                        return;
                     }
                     state = 6;
                  }

                  // A handshake that threw nothing marks the session logged in and moves on to
                  // start the receiver in the same pass.
                  if(state != 6) {
                     loggedIn = true;
                     state = 1;
                  }
               }

               if(state == 1) {
                  try {
                     receiveThread = new ServerReceiveThread(this, in);
                     receiveThread.start();
                  } catch (Throwable receiverError) {
                     receiverError.printStackTrace();
                     retryCount = 5;
                     abortRequested = true;
                     state = 6;
                  }

                  if(state != 6) {
                     state = 2;
                  }

                  TT365.clickState = 0;
               }
            }

            // Drains sendQueue one frame at a time and waits on this object once it is empty.
            // After the wait it leaves to the outer loop, which comes back here while state is
            // still 2.
            if(state == 2) {
               while(true) {
                  Frame frame = null;

                  try {
                     synchronized (sendQueue) {
                        if (!sendQueue.isEmpty()) {
                           frame = (Frame) sendQueue.firstElement();
                           sendQueue.removeElementAt(0);
                        }
                     }

                     if(frame != null) {
                        // Kinds 127 and 9 get no sequence number and are not kept. Other kinds get
                        // size set to the number sendFrame is about to use (sendSeq 32767 gives
                        // 1). They are added to backupQueue before the write, so a failed write
                        // leaves them there for resendBackup.
                        if(frame.kind != 127 && frame.kind != 9) {
                           frame.size = sendSeq < 32767 ? sendSeq + 1 : 1;
                           if(frame != null) {
                              try {
                                 backupQueue.addElement(frame);
                              } catch (Throwable error) {
                              }
                           }
                        }

                        sendFrame(frame, false);
                        if(frame.kind != 7) {
                           synchronized(this.backupQueue) {
                              // More than 20 unacknowledged frames trigger a single kind-8 frame,
                              // written while the backupQueue lock is held.
                              if(!overflowNotified && this.backupQueue.size() > 20) {
                                 overflowNotified = true;
                                 Frame overflowFrame = new Frame();
                                 overflowFrame.kind = 8;
                                 sendFrame(overflowFrame, false);
                              }
                           }
                           continue;
                        }

                        // After a kind-7 frame the thread stops and skips the final cleanup,
                        // leaving the socket and ChatManager.relayThread as they are.
                        closedByClient = true;
                        stopped = true;
                     }

                     if(stopped) {
                        break;
                     }
                  } catch (Throwable sendError) {
                     // A failed write ends the session with state 6, and the outer loop then
                     // breaks and runs the cleanup.
                     state = 6;
                     break;
                  }

                  try {
                     // The empty check and wait share this object's lock with enqueue's notify. A
                     // spurious wake or an interrupt just returns to the outer loop, which checks
                     // the queue again.
                     synchronized(this) {
                        if(sendQueue.isEmpty()) {
                           this.wait();
                        }
                     }
                  } catch (Throwable error) {
                  }
                  break;
               }
            }

            if(state == 6) {
               break;
            }
         } catch (Throwable error) {
            error.printStackTrace();
         }
      }

      // Runs when the loop ends through state 6, or when stopped is set by something other than a
      // kind-7 frame: it closes the connection, resets TT365.clickState and clears
      // ChatManager.relayThread.
      if(!closedByClient) {
         closeConnection();
         TT365.clickState = 0;
         ChatManager.relayThread = null;
      }

   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Because of type erasure the cast is not checked at run time, so the original throwable
      // leaves unchanged. The RuntimeException return type lets callers write throw
      // sneakyThrow(e), so no return is needed after it.
      throw (T) thrown;
   }
}
