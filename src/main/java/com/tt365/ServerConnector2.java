/*
 * Runs on its own thread to fetch a ranking list for one game from a server and pass the parsed
 * records to a RankListView. run() first rechecks the network when TT365 asks it to, then connects
 * with timeouts and sends a request framed with a length prefix. It then reads a 4-byte length and
 * that many body bytes, and decodes the body into PendingItem records. After the fetch, whether it
 * worked or not, the list is handed to the listener, the main view is notified, and the streams
 * and socket are closed once, guarded by the closed flag.
 */
package com.tt365;

import com.tt365.util.ByteCodec;
import com.tt365.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

  public final class ServerConnector2 extends Thread
    {
      public Socket socket = null;

      public InputStream inputStream = null;

      public OutputStream outputStream = null;

      public boolean closed = false;

      public String gameName = "";

      public RankListView listener = null;

      public ServerConnector2(String gameName, RankListView listener)
      {
        this.gameName = gameName; this.listener = listener;
      }

      /**
       * Reads exactly length bytes, looping because a single read may return fewer, and throws
       * EOFException if the stream ends first; the starting capacity is capped at 8192 so a large
       * declared length is not allocated up front. For length 20000 the reads take at most 8192,
       * 8192 and then 3616 bytes.
       */
      private static byte[] readBody(InputStream in, int length) throws IOException
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
          int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
          if (n < 0) {
            throw new EOFException();
          }
          out.write(buffer, 0, n);
          remaining -= n;
        }
        return out.toByteArray();
      }
      @Override
      public final void run() {
        ArrayList entries = new ArrayList();
        try {
          String[] hosts = { "server.example" };
          int[] ports = { Integer.getInteger("tt365.rankPort", 2301) };

          // The assignment inside the condition stores the network state in flagAv; the tip is
          // shown only if a wifi reconnect still leaves no network, and at most once every 10
          // seconds through startTime.
          if ((TT365.flagAu) && (!(TT365.flagAv = TT365.checkNetworkState())))
          {
            long now;
            TT365.reconnectWifi(false);
            if (!(TT365.flagAv = TT365.checkNetworkState())) {
              now = System.currentTimeMillis();
              if (now - TT365.startTime > 10000L) {
                TT365.startTime = now;
                TT365.mainView.showTip("当前为2G联网，可能产生流量费！");
              }
            }
          }

          // Once a connection attempt fails, the flag stays set
          boolean failed = false; int connected = -1;
          // The loop stops at the first host that connects, and connected records that host's
          // index.
          for (int j = 0; j < hosts.length; ++j)
          {
            try {
              this.socket = new Socket();

              this.socket.setTcpNoDelay(true);

              this.socket.connect(new InetSocketAddress(hosts[j], ports[j]), 15000);

              // A 30-second read timeout makes a stalled server throw instead of blocking the
              // thread forever.
              this.socket.setSoTimeout(30000);

              this.outputStream = this.socket.getOutputStream();
              connected = j;
            }
            catch (Throwable ignored)
            {
              failed = true;
            }

            if (!failed) {
              break;
            }

          }

          if ((failed) || (connected == -1)) {
            throw new Exception("no one server is OK!");
          }

          // Short game codes are mapped to the names sent to the server; other names go out
          // unchanged.
          if (this.gameName.equals("CCH")) this.gameName = "CCHESS";
          else if (this.gameName.equals("DDZ")) this.gameName = "DOUDZ";
          else if (this.gameName.equals("CH")) this.gameName = "CHESS";

          byte[] command = ByteCodec.encodeUtf8Prefixed("GetPaiMin3");
          byte[] gameBytes = ByteCodec.encodeUtf8Prefixed(this.gameName);
          byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);

          // The header holds the byte count of the three encoded strings, not counting itself:
          // encodings of 14, 8 and 10 bytes give 32.
          byte[] header = ByteCodec.encodeInt(command.length + gameBytes.length + nameBytes.length);

          this.outputStream = this.socket.getOutputStream();

          this.outputStream.write(header);
          this.outputStream.write(command);
          this.outputStream.write(gameBytes);
          this.outputStream.write(nameBytes);

          this.outputStream.flush();

          this.inputStream = this.socket.getInputStream();

          byte[] lengthBytes = new byte[4];
          StreamUtils.readFully(this.inputStream, lengthBytes, lengthBytes.length);
          int length = ByteCodec.decodeInt(lengthBytes, 0);
          if (length < 0) {
            throw new Exception("invalid body length");
          }

          byte[] body = readBody(this.inputStream, length);

          int offset = 0;
          int[] consumed = new int[1];
          // Each record is 4 skipped bytes, a prefixed string, an 8-byte long and four 4-byte
          // ints. For length 40 with a 6-byte string, the long starts at 10, offset reaches 18 (at
          // most 24), so the ints are read up to 34, and 34 > 22 ends the loop.
          while (offset <= length - 18)
          {
            PendingItem item = new PendingItem();

            // offset is advanced by consumed[0], so the decoder's byte count decides where the
            // long is read.
            item.text = ByteCodec.decodeUtf8Prefixed(body, offset += 4, consumed);
            item.time = ByteCodec.decodeLong(body, offset += consumed[0]); offset += 8;
            if (offset > length - 16) {
              break;
            }

            item.delay = ByteCodec.decodeInt(body, offset); offset += 4;
            item.retries = ByteCodec.decodeInt(body, offset); offset += 4;
            item.errorCode = ByteCodec.decodeInt(body, offset); offset += 4;
            item.sequence = ByteCodec.decodeInt(body, offset); offset += 4;

            entries.add(item);
          }
        } catch (Throwable e) {
          // Any failure leaves entries holding the records parsed so far.
          TT365.mainView.showTip(TT365.strings.lookup("Connect.fail"));
          e.printStackTrace();
        }

        try
        {
          // This runs even after a failure, so the view can get an empty or partial list.
          this.listener.setEntries(entries);
          TT365.mainView.isReady2();
        } catch (Throwable e) {
          e.printStackTrace();
        }

        if (!this.closed) {
          this.closed = true;

          // Each close has its own try, so one failure does not skip the others.
          try
          {
            if (this.outputStream != null) this.outputStream.close(); 
          } catch (Throwable ignored) {
          }
          this.outputStream = null;

          try
          {
            if (this.inputStream != null) this.inputStream.close(); 
          } catch (Throwable ignored) {
          }
          this.inputStream = null;

          try
          {
            if (this.socket != null) this.socket.close(); 
          } catch (Throwable ignored) {
          }
          this.socket = null;
        }
      }
    }
