/*
 * Keeps a background connection to the game server, with the state field driving each pass of run.
 * State 0 connects and sends the handshake, state 1 starts a Commands reader on the socket input,
 * and state 2 drains sendQueue into framed packets; a failure sets state 6, which turns back to 0
 * so the next pass reconnects. enqueue appends a packet and notifies the thread, which waits on
 * itself while the queue is empty. Sent non-ack packets stay in pendingQueue and are resent after
 * a logged-in reconnect. Attempts are spaced two seconds apart and abandoned, with state 13, when
 * the network is flagged lost or reconnects come too fast.
 */
package com.tt365.table;

import android.util.Log;

import com.tt365.BaseView;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.util.ShuffleCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public final class ConnectionThread extends Thread {
   public DoudizhuGame client = null;
   public Socket socket = null;
   public OutputStream output = null;
   public InputStream input = null;
   public Commands receiver = null;
   public boolean stopped = false;
   /**
    * Packets waiting to be written, guarded by their own monitor; enqueue appends and the send
    * loop in run takes them from the front.
    */
   public Vector sendQueue = new Vector();
   /**
    * Non-ack packets already written, in send order; nothing here removes single entries and only
    * clearPending empties it, so every entry is resent after each resumed reconnect.
    */
   public Vector pendingQueue = new Vector();
   public boolean reconnecting = false;
   /**
    * 0 means a connection is needed, 1 start the receiver, 2 sending, 6 link failed (reset to 0 at
    * the end of the pass), 13 given up.
    */
   public int state = 0;
   public int reconnectCount = 0;
   public boolean socketReady = false;
   public int lastId = 0;
   /**
    * Number given to the latest fresh packet; it runs 1..32767 and wraps back to 1.
    */
   public int sequence = 0;
   public boolean loggedIn = false;
   public int sessionId = 0;
   public int sessionSeq = 0;
   public int sessionTag = 0;
   public boolean paused = false;
   public boolean idleTimeout = false;
   public boolean networkLost = false;
   /**
    * Ring of the last 25 attempt times; timeIndex is the next slot to write and timeCount how many
    * attempts were recorded.
    */
   public long[] connectTimes = new long[25];
   public int timeIndex = 0;
   public int timeCount = 0;
   /**
    * Start of the previous pass of run's loop, used to space connection attempts.
    */
   public long lastAttemptTime = 0L;

   public ConnectionThread(DoudizhuGame client) {
      this.client = client;
      this.sessionId = 0;
      this.sessionSeq = 0;
      this.sessionTag = 0;
   }

   // Frame layout: two-byte sequence number, length (one or two bytes), type, payload.
   private void sendPacket(Packet packet, boolean resend) throws IOException {
      // Index of the type byte: 3 after a one-byte length, raised to 4 for a two-byte length.
      int offset = 3;
      byte[] buffer;
      if(packet.type == Commands.ackType) {
         // Acknowledgements carry only the current sequence number and the type.
         buffer = new byte[]{(byte)(this.sequence >> 8), (byte)(this.sequence >> 0), packet.type};
         synchronized(this.output) {
            this.output.write(buffer, 0, buffer.length);
            this.output.flush();
         }

         TT365.instance.addTraffic(buffer.length);
      } else {
         int length;
         if(packet.payload != null) {
            // The length counts the type byte plus the payload, so a packet without payload has
            // length 1.
            length = packet.payload.length + 1;
         } else {
            length = 1;
         }

         // Short form: a 5-byte payload gives length 6 and a 9-byte buffer with sequence in bytes
         // 0..1, length plus shortLengthFlag[0] in byte 2, type in 3 and payload in 4..8; the +=
         // narrows back to byte.
         if(length < 128) {
            buffer = new byte[length + 2 + 1];
            buffer[2] = (byte)length;
            buffer[2] += Commands.shortLengthFlag[0];
         } else {
            // Long form for lengths of 128 and up, two big-endian bytes with no flag added: a
            // 200-byte payload gives length 201, a 205-byte buffer, type at 4 and payload at
            // 5..204.
            buffer = new byte[length + 2 + 2];
            offset = 4;
            buffer[2] = (byte)(length >> 8);
            buffer[3] = (byte)(length >> 0);
         }

         buffer[offset] = (byte)packet.type;
         ++offset;
         if(packet.payload != null) {
            System.arraycopy(packet.payload, 0, buffer, offset, packet.payload.length);
         }

         // A resend reuses the number stored in retryCount when the packet was first queued, so
         // the server sees the same sequence number again.
         if(resend) {
            buffer[0] = (byte)(packet.retryCount >> 8);
            buffer[1] = (byte)(packet.retryCount >> 0);
         } else {
            // Fresh packets other than keep-alives record the send time on the client.
            if(packet.type != Commands.keepAliveType) {
               synchronized(this) {
                  this.client.startTime = System.currentTimeMillis();
               }
            }

            // Example: sequence 32767 becomes 1, never 0; run predicts retryCount with this same
            // rule, so both must change together.
            if(this.sequence < 32767) {
               ++this.sequence;
            } else {
               this.sequence = 1;
            }

            buffer[0] = (byte)(this.sequence >> 8);
            buffer[1] = (byte)(this.sequence >> 0);
         }

         // The frame goes out under the stream's lock, the lock the ack path and sendText also
         // take.
         synchronized(this.output) {
            this.output.write(buffer, 0, buffer.length);
            this.output.flush();
         }

         TT365.instance.addTraffic(buffer.length);
      }
   }

   /**
    * Writes an unframed text line, encoded by ShuffleCodec.encodeUtf8Prefixed and carrying no
    * sequence number; does nothing when output or text is null or the encoding yields null.
    */
   private void sendText(String text) throws IOException {
      if(this.output != null && text != null) {
         byte[] bytes = ShuffleCodec.encodeUtf8Prefixed(text);
         if(bytes != null) {
            synchronized(this.output) {
               this.output.write(bytes, 0, bytes.length);
               this.output.flush();
            }

            TT365.instance.addTraffic(bytes.length);
         }
      }
   }

   public final void clearPending() {
      try {
         this.pendingQueue.removeAllElements();
      } catch (Throwable ignored) {
         ;
      }
   }

   /**
    * Appends under sendQueue's lock, then notifies under this thread's monitor, the one the send
    * loop waits on, so an idle sender wakes to drain the queue.
    */
   public final void enqueue(Packet packet) {
      synchronized(this.sendQueue) {
         this.sendQueue.addElement(packet);
      }

      try {
         synchronized(this) {
            this.notify();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Marks and closes the receiver, closes and nulls input, output and socket, ignoring every
    * error (a null receiver only raises an exception the catch swallows), and ends with state 0 so
    * the next pass reconnects.
    */
   public final void closeConnection() {
      boolean released = false;

      try {
         this.receiver.closed = true;
         this.receiver.close();
      } catch (Throwable ignored) {
         ;
      }

      if(this.input != null) {
         try {
            this.input.close();
         } catch (Throwable ignored) {
            ;
         }

         this.input = null;
         released = true;
      }

      if(this.output != null) {
         try {
            this.output.close();
         } catch (Throwable ignored) {
            ;
         }

         this.output = null;
      }

      if(this.socket != null) {
         try {
            this.socket.close();
         } catch (Throwable ignored) {
            ;
         }

         this.socket = null;
         released = true;
      }

      try {
         this.receiver.closed = true;
         this.receiver.close();
      } catch (Throwable ignored) {
         ;
      }

      // released is set only when the input or socket existed, so System.gc runs only after
      // something was let go.
      if(released) {
         try {
            System.gc();
         } catch (Throwable ignored) {
            ;
         }
      }

      this.state = 0;
   }

   @Override
   public final void run() {
      // The label lets the send loop leave both loops once stopped.
      mainLoop:
      while(!this.stopped) {
         try {
            boolean idle;
            synchronized(TT365.childLock) {
               idle = this.state == 0;
            }

            if(idle) {
               // Keep at least two seconds between connection attempts.
               long elapsed = System.currentTimeMillis() - this.lastAttemptTime;
               // A negative elapsed time, from a clock moved backwards, counts as zero, so the
               // wait is at most two seconds.
               if(elapsed < 0L) {
                  elapsed = 0L;
               }

               if(elapsed < 2000L) {
                  try {
                     sleep(2000L - elapsed);
                  } catch (Throwable e) {
                     e.printStackTrace();
                  }
               }

               // stop may have been requested during the sleep.
               if(this.stopped) {
                  break;
               }
            }

            this.lastAttemptTime = System.currentTimeMillis();
            // state is read again inside connectLock, so only a pass that still finds 0 opens a
            // connection.
            synchronized(this.client.connectLock) {
               if(this.state == 0) {
                  try {
                     // Releases whatever the previous link left before opening a new socket.
                     this.closeConnection();
                     ++this.reconnectCount;
                     // Give up when all recorded attempts fell within 55 seconds.
                     boolean tooFrequent = this.timeCount >= this.connectTimes.length && this.connectTimes[(this.timeIndex - 1 + this.connectTimes.length) % this.connectTimes.length] - this.connectTimes[(this.timeIndex - 1 - (this.connectTimes.length - 1) + this.connectTimes.length) % this.connectTimes.length] < 55000L;
                     // Giving up stops the thread, removes the game and shows the dialog for
                     // idleTimeout or else networkLost; the return skips run's final cleanup, so
                     // queueMessage is called here.
                     if(tooFrequent || this.networkLost) {
                        this.state = 13;
                        this.closeConnection();
                        this.loggedIn = false;
                        this.stopped = true;
                        TT365.clickState = 0;
                        TT365.removeGame(this.client);
                        TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + this.client.serverAddress);
                        if(this.idleTimeout) {
                           TT365.mainView.showDialog("\u60a8\u4e0d\u6d3b\u52a8\u7684\u65f6\u95f4\u5df2\u8fbe\u5230" + TT365.pendingCount + "\u5206\u949f\uff0c\u81ea\u52a8\u65ad\u5f00\u8fde\u63a5\uff0c\u4ee5\u514d\u6d6a\u8d39\u6d41\u91cf\u3002", 0, null);
                        } else if(this.networkLost) {
                           TT365.mainView.showDialog("\u65ad\u7ebf\uff01\u8bf7\u91cd\u8fdb\u3002\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u8bbe\u7f6e\u3002\u8bf7\u5f00\u542fwifi\u8fde\u63a5\uff1b\u5982\u679cwifi\u8fde\u63a5\u786e\u5b9e\u662f\u5f00\u7740\u7684\uff0c\u8bf7\u5148\u628a\u5b83\u5173\u95ed\uff0c\u7136\u540e\u518d\u91cd\u65b0\u5f00\u542f\uff01", 0, null);
                        }

                        TT365.queueMessage(this.client.serverAddress);
                        return;
                     }

                     try {
                        // Example: with timeIndex 24 the time goes into slot 24 and timeIndex
                        // wraps to 0.
                        this.connectTimes[this.timeIndex] = System.currentTimeMillis();
                        this.timeIndex = (this.timeIndex + 1) % this.connectTimes.length;
                        // At Integer.MAX_VALUE timeCount drops to 25, which keeps the 25-attempt
                        // test true.
                        if(this.timeCount < Integer.MAX_VALUE) {
                           ++this.timeCount;
                        } else {
                           this.timeCount = this.connectTimes.length;
                        }

                        boolean wifi;
                        // A failed check triggers reconnectWifi(false) and a second check; if that
                        // fails too, a toast shows at most once per 10 seconds, timed by
                        // TT365.startTime.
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
                                    TT365.mainView.showToast("\u5f53\u524d\u4e3a2G\u8054\u7f51\uff0c\u53ef\u80fd\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
                                 }
                              }
                           }
                        } else {
                           // Without checking, wifi counts as false, so the wifi notice cannot
                           // show.
                           wifi = false;
                        }

                        if(wifi && TT365.wifiNoticePending) {
                           TT365.startTime = System.currentTimeMillis();
                           TT365.wifiNoticePending = false;
                           TT365.mainView.showToast("\u5f53\u524d\u4e3awifi\u8054\u7f51\uff0c\u4e0d\u4ea7\u751f\u6d41\u91cf\u8d39\uff01");
                        }

                        // Connecting may take up to 20 seconds; reads then time out after 55
                        // seconds.
                        this.socket = new Socket();
                        this.socket.setTcpNoDelay(true);
                        InetSocketAddress address = new InetSocketAddress(this.client.callback.host, this.client.callback.port);
                        this.socket.connect(address, 20000);
                        this.socket.setSoTimeout(55000);
                     } catch (Throwable e) {
                        e.printStackTrace();
                        try {
                           this.state = 13;
                           this.closeConnection();
                           this.loggedIn = false;
                           this.stopped = true;
                           TT365.clickState = 0;
                           TT365.removeGame(this.client);
                           TT365.queueMessage(this.client.serverAddress);
                           TT365.mainView.postEvent("TT_AskDia2", "RLogin:" + this.client.serverAddress);
                           TT365.warnNetworkProblem("\u8fde\u63a5\u5931\u8d25\uff01");
                           return;
                        } catch (Throwable e2) {
                           e2.printStackTrace();
                           return;
                        }
                     }

                     this.socketReady = true;
                     TT365.resetPending(false);
                     // output is taken before the handshake but input only after it, so a
                     // handshake failure leaves input null.
                     this.output = this.socket.getOutputStream();
                     TT365.disconnected = false;
                     System.out.println("PS, hasLogined=" + this.loggedIn);
                     if(this.loggedIn) {
                        System.out.println("PS, SetCK2=...");
                        // Resume line carrying the session fields, lastId and the client version.
                        String command = "SetCK2=" + this.sessionId + "=" + this.sessionSeq + "=" + this.sessionTag + "=" + this.lastId + "=Sock2=" + BaseView.clientVersion;
                        this.sendText(command);

                        // Resend the packets that were waiting for confirmation.
                        try {
                           // Walks pendingQueue by index in order with resend true, keeping each
                           // packet's original sequence number; any failure sets reconnectCount to
                           // 5 and rethrows as IOException so the outer catch treats it as a lost
                           // link.
                           int index = 0;
                           while(true) {
                              Packet packet;
                              if(index < this.pendingQueue.size()) {
                                 packet = (Packet)this.pendingQueue.elementAt(index);
                                 ++index;
                              } else {
                                 packet = null;
                              }

                              if(packet == null) {
                                 break;
                              }

                              this.sendPacket(packet, true);
                           }
                        } catch (Throwable e) {
                           e.printStackTrace();
                           this.reconnectCount = 5;
                           throw new IOException("after reconnect, can NOT send bkpMsgs!");
                        }
                     } else {
                        if(TT365.currentName == null || TT365.currentName.equals("")) {
                           // Fallback name from the clock's last five digits: millis ending 123456
                           // gives "sol_23456", and ending 001234 gives "sol_1234".
                           TT365.currentName = "sol_" + System.currentTimeMillis() % 100000L;
                        }

                        String text = "I am Socket2!";
                        this.sendText(text);
                        text = ShuffleCodec.encodeHexShuffled(ShuffleCodec.encodeUtf8Prefixed(TT365.currentName));
                        String details = ShuffleCodec.encodeHexShuffled(ShuffleCodec.encodeUtf8Prefixed(TT365.currentDescription));
                        String sex = "F";
                        if(TT365.gender == 1) {
                           sex = "M";
                        }

                        // After the greeting line, the login line puts TT365.appDataPath after
                        // every field: hex-shuffled name and description, loginExtra, client
                        // version, pendingMessage, sex and token.
                        details = "UTFLN3Sex " + text + TT365.appDataPath + details + TT365.appDataPath + TT365.loginExtra + TT365.appDataPath + BaseView.clientVersion + TT365.appDataPath + TT365.pendingMessage + TT365.appDataPath + sex + TT365.appDataPath + TT365.myToken + TT365.appDataPath;
                        this.sendText(details);
                     }

                     this.input = this.socket.getInputStream();
                  } catch (Throwable e) {
                     e.printStackTrace();
                     // Before login a failure is final: dialog, stop and return; once logged in,
                     // state 6 lets the end of this pass reset to 0 for another attempt.
                     if(!this.loggedIn) {
                        TT365.clickState = 0;
                        TT365.queueMessage(this.client.serverAddress);
                        TT365.mainView.showDialog("\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff01", 0, null);
                        this.closeConnection();
                        this.stopped = true;
                        return;
                     }

                     this.state = 6;
                  }

                  if(this.state != 6) {
                     this.state = 1;
                  }
               }
            }

            if(this.state == 1) {
               try {
                  // If the reader cannot start, networkLost is set, so the next connection attempt
                  // gives up instead of retrying.
                  this.receiver = new Commands(this.client, this, this.input);
                  this.receiver.start();
               } catch (Throwable e) {
                  e.printStackTrace();
                  this.reconnectCount = 5;
                  this.networkLost = true;
                  this.state = 6;
               }

               if(this.state != 6) {
                  this.state = 2;
               }
            }

            // A receiver that has already closed marks the link failed before any sending.
            if(this.receiver.closed) {
               this.state = 6;
            }

            if(this.state == 2) {
               while(true) {
                  try {
                     Packet packet = null;
                     synchronized(this.sendQueue) {
                        if(!this.sendQueue.isEmpty()) {
                           packet = (Packet)this.sendQueue.firstElement();
                           this.sendQueue.removeElementAt(0);
                        }
                     }

                     if(packet != null) {
                        if(packet.type != Commands.ackType) {
                           // retryCount takes the number sendPacket is about to assign (sequence +
                           // 1, or 1 after 32767), and the packet enters pendingQueue before the
                           // write, so a failed write is still resent after reconnect.
                           packet.retryCount = this.sequence < 32767 ? this.sequence + 1 : 1;
                           if(packet != null) {
                              try {
                                 this.pendingQueue.addElement(packet);
                              } catch (Throwable ignored) {
                                 ;
                              }
                           }
                        }

                        this.sendPacket(packet, false);
                        // An exit packet while exitRequested, or any logout packet, stops the
                        // thread; every other packet loops back for the next one.
                        if(!(TT365.exitRequested && packet.type == Commands.exitType || packet.type == Commands.logoutType)) {
                           continue;
                        }

                        this.stopped = true;
                     }
                  } catch (Throwable e) {
                     e.printStackTrace();
                     // A failed write marks the link failed; the state test below then skips the
                     // wait.
                     this.state = 6;
                  }

                  // Queue drained: sleep until new packets are enqueued.
                  if(!this.stopped) {
                     try {
                        // Testing the queue inside the monitor that enqueue notifies under means a
                        // packet added just before the wait cannot be missed.
                        synchronized(this) {
                           // Waits only with an empty queue and a live link; enqueue's notify resumes sending.
                           if(this.state != 6 && this.sendQueue.isEmpty()) {
                              this.wait();
                           }
                        }
                     } catch (Throwable ignored) {
                        ;
                     }

                     // The pass then ends; the next pass, still in state 2, returns to sending
                     // without reconnecting.
                     break;
                  }

                  // Once stopped, both loops end and the final cleanup runs.
                  break mainLoop;
               }
            }

            if(this.receiver.closed) {
               this.state = 6;
            }

            if(this.state == 6) {
               // Resetting to 0 makes the next pass reconnect after the two-second spacing.
               this.state = 0;
            }
         } catch (Throwable e) {
            // Any other error is logged and the loop goes on.
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
         }
      }

      this.closeConnection();
      TT365.queueMessage(this.client.serverAddress);
   }
}
