package com.tt365.game2;

import android.util.Log;

import com.tt365.BoardView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GeoUtils;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ui.Emoticons;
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
import com.tt365.util.PendingChat;
import com.tt365.util.TextStyle;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MessageReader extends Thread {
   public Listener2 app = null;
   public ServerConnection session = null;
   public InputStream input = null;
   public boolean stopped = false;
   public byte[] recvBuf = new byte[5120];
   public int bufCount = 0;
   public byte inProgress = 0;

   public MessageReader(Listener2 app, ServerConnection session, InputStream input) {
      this.app = app;
      this.session = session;
      this.input = input;
   }

   public static String sideName(int seat, byte blackSeat) {
      String name;
      if(seat == blackSeat) {
         name = "黑方";
      } else {
         name = "白方";
      }

      return name;
   }

   private void processBuffer() throws Exception {
      outer:
      while(this.bufCount > 0 && !this.stopped) {
         byte msgId = this.recvBuf[0];
         if(msgId == -128) {
            this.consume(1);
            GameMessage reply = new GameMessage();
            reply.id = 127;
            this.app.sendMessage(reply);
            continue;
         }

         if(msgId == 52) {
            if(this.bufCount < 3) {
               break;
            }

            short ackNo = this.peekShort(1);
            this.consume(3);
            synchronized(this.session.sentQueue) {
               this.session.waitingAck = false;
            }

            // drop acknowledged packets; chat messages stay until their own reply arrives
            ServerConnection conn = this.session;
            try {
               while(true) {
                  synchronized(conn.sentQueue) {
                     if(conn.sentQueue.isEmpty()) {
                        continue outer;
                     }

                     Packet first = (Packet)conn.sentQueue.firstElement();
                     if(first.id != 17 && first.id != 19 && (first.seqNo <= ackNo || first.seqNo > ackNo + 10000)) {
                        conn.sentQueue.removeElementAt(0);
                        continue;
                     }

                     continue outer;
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
               continue;
            }
         }

         if(msgId == 51) {
            this.consume(1);
            Packet reply = new Packet();
            reply.id = 52;
            reply.data = ByteCodec.encodeShort(this.session.lastMsgNo);
            this.app.sendPacket(reply);
            continue;
         }

         if(3 > this.bufCount) {
            break;
         }

         int length = this.peekShort(1);
         if(length < 0 || length > 204800) {
            throw new Exception("msgID==MMS.Logined, msgL=" + length);
         }

         if(length + 3 + 2 > this.bufCount) {
            break;
         }

         short msgNo = this.peekShort(3);
         byte[] body = new byte[length];
         System.arraycopy(this.recvBuf, 5, body, 0, length);
         this.consume(5 + length);
         synchronized(this.app.lock) {
            if(this.session.missedBeats > 0) {
               this.session.missedBeats = 0;
            }
         }

         if(msgNo != 1 && msgNo <= this.session.lastMsgNo) {
            continue;
         }

         this.session.lastMsgNo = msgNo;
         Log.i("KKK", "=========msgID=" + msgId);
         if(msgId == 78) {
            Log.i("KKK", "It is Moved!");
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               table.applyMove(msgId, body, true);
            }
         } else if(msgId == 3) {
            System.out.println("It is Logined!");
            short count = ByteCodec.decodeShort(body, 0);
            this.app.tableCount = count;
            short myId = ByteCodec.decodeShort(body, 2);
            this.app.myId = myId;
            byte titleLength = body[4];
            TT365.currentTitle = new String(body, 5, titleLength);
            this.session.loggedIn = true;
            this.app.beginSession();
            TT365.mainView.hideProgress();
            this.app.showZone();
            TT365.registerZone(this.app.zoneKey, this.app);
            TT365.clickState = 0;
            TT365.selectZone(this.app.zoneKey);
            this.app.finishLogin();
         } else if(msgId == 34) {
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.lobby.updateSeat(seat, 0, (byte)1);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 36) {
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.lobby.updateSeat(seat, 1, (byte)1);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 38) {
            short[] seat = new short[3];

            try {
               seat[0] = ByteCodec.decodeShort(body, 0);
               seat[1] = ByteCodec.decodeShort(body, 2);
               seat[2] = (short)body[4];
               this.app.lobby.leaveSeat(seat);
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 63) {
            try {
               System.out.println("It is YaoQinged!");
               short fromId = ByteCodec.decodeShort(body, 0);
               short toId = ByteCodec.decodeShort(body, 2);
               short tableNo = ByteCodec.decodeShort(body, 4);
               if(toId == this.app.myId) {
                  if(this.app.allowInvites) {
                     String invite = String.valueOf(fromId) + "-" + toId + "-" + tableNo;
                     if(TT365View.currentView() == this.app.lobby) {
                        TT365.mainView.showAsk("TT_AskDia2", "DT_YaoQinged:" + this.app.zoneKey + ":" + invite);
                     } else {
                        this.app.lobby.showInvite(invite);
                     }
                  } else {
                     Packet reply = new Packet();
                     reply.id = 49;
                     byte[] fromBytes = ByteCodec.encodeShort(fromId);
                     byte[] toBytes = ByteCodec.encodeShort(toId);
                     byte[] tableBytes = ByteCodec.encodeShort(tableNo);
                     reply.data = new byte[7];
                     reply.data[0] = 62;
                     System.arraycopy(fromBytes, 0, reply.data, 1, 2);
                     System.arraycopy(toBytes, 0, reply.data, 3, 2);
                     System.arraycopy(tableBytes, 0, reply.data, 5, 2);
                     this.app.sendPacket(reply);
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 39) {
            System.out.println("It is ClearTable!");
            short tableId = ByteCodec.decodeShort(body, 0);

            try {
               this.app.lobby.clearTable(tableId);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 15) {
            this.handleUserInfo(body);
         } else if(msgId == 16) {
            Log.i("KKK", "It is EUR! hasEUR=" + this.session.hasEUR);

            try {
               if(!this.session.hasEUR) {
                  this.session.hasEUR = true;
               }

               this.app.lobby.loadingUsers = false;
               this.app.lobby.refreshUsers();
               this.app.lobby.hallPanel.userList.dirty = true;
               TT365.refresh(this.app.lobby);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 40) {
            Log.i("KKK", "It is Matched!");
            GameScreen table = this.app.openTable(body, false);
            if(table != null) {
               table.onMatched(true);
               if(!table.replaying && table.ownTable) {
                  TT365.playMusic(R.raw.tiptoe_thru_the_tulips);
               }
            }
         } else if(msgId == 24) {
            System.out.println("It is TableOver!");
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               short userId = ByteCodec.decodeShort(body, 2);
               int seat = 0;

               while(seat < table.players.length && userId != table.players[seat].id) {
                  ++seat;
               }

               if(seat >= table.players.length) {
                  seat = 0;
               }

               table.endGame(seat);
            }
         } else if(msgId == 48) {
            Log.i("KKK", "It is Agreeed!");
            if(body[0] != 62) {
               this.handleReply(msgId, body);
            }
         } else if(msgId == 50) {
            Log.i("KKK", "It is DisAgreeed!");
            if(body[0] == 62) {
               short userId = ByteCodec.decodeShort(body, 3);
               Book user = this.app.findUser(userId);
               String text;
               if(user == null) {
                  text = "您的邀请被拒绝！";
               } else {
                  text = "[" + user.name + "]拒绝了您的邀请！";
               }

               TT365.mainView.showMessage(text, 0, (Object)null);
            } else {
               this.handleReply(msgId, body);
            }
         } else if(msgId == 122) {
            System.out.println("It is Stoped!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               this.app.stopTable(tableId);
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 31) {
            System.out.println("It is Disconnected!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               short userId = ByteCodec.decodeShort(body, 2);
               if(this.app.findTable(tableId) != null) {
                  this.app.findUser(userId);
               }
            } catch (Throwable t) {
               ;
            }
         } else if(msgId == 32) {
            System.out.println("It is Resumed!");

            try {
               short tableId = ByteCodec.decodeShort(body, 0);
               short userId = ByteCodec.decodeShort(body, 2);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  Book user = this.app.findUser(userId);
                  if(user != null) {
                     Object[] args = new Object[4];
                     synchronized(table) {
                        if(body[4] == table.mySeat) {
                           args[0] = "下家";
                           table.nextAway = false;
                        } else {
                           args[0] = "上家";
                           table.prevAway = false;
                        }
                     }

                     args[1] = user.name;
                     args[2] = String.valueOf(user.score);
                     args[3] = user.rank;
                  }
               }
            } catch (Throwable t) {
               t.printStackTrace();
            }
         } else if(msgId == 26) {
            Log.i("KKK", "It is Begined! bs.length=" + body.length);
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               Packet packet = new Packet();
               packet.id = 26;
               packet.data = body;
               packet.incoming = true;
               table.enqueue(packet);
            }
         } else if(msgId == 71) {
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               short[] rules = ByteCodec.decodeShorts(body, 2);
               table.timeMode = (byte)rules[4];
               table.setTimeRules(rules);
               String event = this.app.zoneKey + ":" + tableId + ":ST:1";
               TT365View.postEvent(event);
            }
         } else if(msgId == 83) {
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               table.setTimeRules(ByteCodec.decodeShorts(body, 2));
               table.resetClocks();
               table.applyTimeRules(true);
            }
         } else if(msgId == 85) {
            System.out.println("==========It is DMed!");
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               table.applyCounting(body);
            }
         } else if(msgId != 46 && msgId != 73 && msgId != 80) {
            if(msgId == 75) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  String side = sideName(body[2], table.blackSeat);
                  table.finishGame(2 - body[2], "[" + side + "]超时被判负！");
               }
            } else if(msgId == 44) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  String side = sideName(body[2], table.blackSeat);
                  table.finishGame(2 - body[2], "[" + side + "]认输了！");
               }
            } else if(msgId == 86) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  byte turn = body[3];
                  short firstCount = ByteCodec.decodeShort(body, 4);
                  short secondCount = ByteCodec.decodeShort(body, 6);
                  table.counts[0] = firstCount;
                  table.counts[1] = secondCount;
                  table.showCounts(turn, table.currentTurn());
               }
            } else if(msgId == 24) {
               short tableId = ByteCodec.decodeShort(body, 0);
               GameScreen table = this.app.findTable(tableId);
               if(table != null) {
                  table.endGame(ByteCodec.decodeShorts(body, 2)[0]);
               }
            } else if(msgId != 22 && msgId != 30) {
               if(msgId == 41) {
                  System.out.println("It is AddObservered!");

                  try {
                     short tableId = ByteCodec.decodeShort(body, 0);
                     short userId = ByteCodec.decodeShort(body, 2);
                     GameScreen table = this.app.findTable(tableId);
                     if(table != null && !table.hasWatcher(String.valueOf(userId))) {
                        table.addWatcher(String.valueOf(userId));
                        if(table.infoPanel != null && table.infoPanel.watcherList != null) {
                           Book user = this.app.findUser(userId);
                           if(user != null) {
                              String[] row = new String[]{"旁观", user.name, String.valueOf(user.score), user.rank};
                              table.infoPanel.watcherList.addRow(row);
                              table.infoPanel.watcherList.update();
                              ListItem page = TT365View.currentPage();
                              if(page != null && page == table.page && (table.chatOpen || table.viewMode == 2) && !table.isBusy()) {
                                 table.infoPanel.refresh();
                                 table.redraw();
                              }
                           }
                        }
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 42) {
                  System.out.println("It is RemoveObservered!");

                  try {
                     short tableId = ByteCodec.decodeShort(body, 0);
                     short userId = ByteCodec.decodeShort(body, 2);
                     GameScreen table = this.app.findTable(tableId);
                     if(table != null) {
                        table.removeWatcher(String.valueOf(userId));

                        try {
                           if(table.infoPanel != null && table.infoPanel.watcherList != null) {
                              Book user = this.app.findUser(userId);
                              if(user != null) {
                                 table.infoPanel.watcherList.removeRow(user.name, 1);
                                 table.infoPanel.watcherList.update();
                                 ListItem page = TT365View.currentPage();
                                 if(page != null && page == table.page && (table.chatOpen || table.viewMode == 2) && !table.isBusy()) {
                                    table.infoPanel.refresh();
                                    table.redraw();
                                 }
                              }
                           }
                        } catch (Throwable t) {
                           ;
                        }

                        int seat = -1;

                        for(int i = 0; i < 2; ++i) {
                           if(userId == table.players[i].id) {
                              seat = i;
                              break;
                           }
                        }

                        if(seat != -1) {
                           if(seat == table.mySeat) {
                              table.nextAway = true;
                           } else {
                              table.prevAway = true;
                           }

                           TT365.refresh(table);
                        }
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 29) {
                  short zoneNo = ByteCodec.decodeShort(body, 0);
                  TT365.currentTitle = ByteCodec.decodeUtf8Prefixed(body, 2, new int[1]);
                  this.session.zoneNo = zoneNo;
               } else if(msgId == 27) {
                  System.out.println("It is RLogin!");

                  try {
                     this.stopped = true;
                     synchronized(this.app.lock) {
                        this.session.relogin = true;
                        this.session.missedBeats = 5;
                        this.session.state = 6;
                     }

                     try {
                        synchronized(this.session) {
                           this.session.notify();
                        }
                     } catch (Throwable t) {
                        ;
                     }

                     try {
                        if(this.app.tables != null) {
                           for(int i = 0; i < this.app.tables.size(); ++i) {
                              GameScreen table = (GameScreen)this.app.tables.get(i);
                              if(table != null) {
                                 table.needsResync = true;
                              }
                           }
                        }
                     } catch (Throwable t) {
                        ;
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 4) {
                  System.out.println("It is ErrLogin!");

                  try {
                     String error = ByteCodec.decodeUtf8Prefixed(body, 0, new int[1]);
                     if(error == null) {
                        error = "登录错误！";
                     }

                     Log.i("KKK", "errmsg=" + error);
                     TT365.mainView.hideProgress();
                     TT365.mainView.showMessage(error, 0, (Object)null);
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }

                  try {
                     this.stopped = true;
                     this.app.exited = true;
                     if(this.session != null) {
                        this.session.closed = true;
                        this.session.close();
                        this.session = null;
                     }

                     this.shutdown();
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 124) {
                  System.out.println("It is Status!");

                  try {
                     String status = ByteCodec.decodeUtf8Prefixed(body, 2, new int[1]);
                     if(status != null && !status.equals("")) {
                        TT365.mainView.showMessage(status, 0, (Object)null);
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 123) {
                  System.out.println("It is Exited!");

                  try {
                     this.app.exited = true;
                     this.stopped = true;
                     if(this.session != null) {
                        this.session.closed = true;
                     }

                     synchronized(this.session) {
                        this.session.notify();
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 59) {
                  try {
                     Packet packet = new Packet();
                     packet.id = 59;
                     packet.data = body;
                     this.app.lobby.pendingPacket = packet;
                     this.app.lobby.pendingTable = ByteCodec.decodeShort(body, 1);
                     TT365.mainView.dialogOwner = this.app.lobby;
                     TT365.mainView.showDialog("TT_NDTSetPass");
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               } else if(msgId == 125) {
                  Log.i("KKK", "It is MSStatus!");
                  this.handleMsgAck(body);
               } else if(msgId == 18) {
                  try {
                     Log.i("KKK", "It is ZoneChated, app.hasDTChat=" + this.app.hasDTChat);
                     if(this.app.hasDTChat) {
                        this.handleChatFiles(body, msgNo, true);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }
                     }
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               } else if(msgId == 20) {
                  try {
                     this.handleChatFiles(body, msgNo, false);
                     if(TT365.soundEnabled) {
                        TT365.playSound(R.raw.bird1);
                     }
                  } catch (Throwable t) {
                     ;
                  }
               } else if(msgId == 64) {
                  Log.i("KKK", "It is AskZCBQ!");
                  int[] used = new int[1];
                  String faceName = ByteCodec.decodeUtf8Prefixed(body, 0, used);
                  String requester = ByteCodec.decodeUtf8Prefixed(body, used[0] + 0, used);
                  File faceFile = new File(TT365.biaoqsDir, faceName);
                  byte[] requesterBytes = ByteCodec.encodeUtf8Prefixed(requester);
                  byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
                  byte[] faceNameBytes = ByteCodec.encodeUtf8Prefixed(faceName);
                  if(!faceFile.exists() || !isInside(new File(TT365.biaoqsDir, "."), faceFile)) {
                     byte[] reply = new byte[requesterBytes.length + 1 + myNameBytes.length + faceNameBytes.length];
                     System.arraycopy(requesterBytes, 0, reply, 0, requesterBytes.length);
                     int pos = requesterBytes.length + 0;
                     reply[pos] = 0;
                     ++pos;
                     System.arraycopy(myNameBytes, 0, reply, pos, myNameBytes.length);
                     System.arraycopy(faceNameBytes, 0, reply, pos + myNameBytes.length, faceNameBytes.length);
                     Packet packet = new Packet();
                     packet.id = 65;
                     packet.data = reply;
                     this.app.sendPacket(packet);
                  } else {
                     long lastModified = faceFile.lastModified();
                     int fileLength = (int)faceFile.length();
                     byte[] reply = new byte[requesterBytes.length + 13 + myNameBytes.length + faceNameBytes.length + fileLength];
                     System.arraycopy(requesterBytes, 0, reply, 0, requesterBytes.length);
                     int pos = requesterBytes.length + 0;
                     reply[pos] = 1;
                     ++pos;
                     System.arraycopy(myNameBytes, 0, reply, pos, myNameBytes.length);
                     pos += myNameBytes.length;
                     System.arraycopy(faceNameBytes, 0, reply, pos, faceNameBytes.length);
                     pos += faceNameBytes.length;
                     byte[] stampBytes = ByteCodec.encodeLong(lastModified);
                     byte[] lengthBytes = ByteCodec.encodeInt(fileLength);
                     System.arraycopy(stampBytes, 0, reply, pos, stampBytes.length);
                     pos += stampBytes.length;
                     System.arraycopy(lengthBytes, 0, reply, pos, lengthBytes.length);
                     pos += lengthBytes.length;
                     FileInputStream in = null;

                     try {
                        in = new FileInputStream(faceFile);
                        in.read(reply, pos, fileLength);
                     } catch (Throwable t) {
                        ;
                     }

                     FileUtil.closeQuietly(in);
                     Packet packet = new Packet();
                     packet.id = 65;
                     packet.data = reply;
                     this.app.sendPacket(packet);
                  }
               } else if(msgId == 65) {
                  Log.i("KKK", "It is AskZCBQed!");
                  byte status = body[0];
                  int[] used = new int[1];
                  String owner = ByteCodec.decodeUtf8Prefixed(body, 1, used);
                  int pos = used[0] + 1;
                  String faceName = ByteCodec.decodeUtf8Prefixed(body, pos, used);
                  pos += used[0];
                  if(status != -1 && status != 0) {
                     if(status == 1) {
                        long stamp = ByteCodec.decodeLong(body, pos);
                        pos += 8;
                        int size = ByteCodec.decodeInt(body, pos);
                        pos += 4;
                        File dir = new File(TT365.dirTemp, "" + this.app.userKey(owner));
                        File faceFile = new File(dir, faceName);
                        File metaDir = new File(dir, faceName + "_");
                        if(!isInside(dir, faceFile) || !isInside(dir, metaDir)) {
                           this.app.onFileMissing(owner, this);
                           continue;
                        }

                        if(!dir.exists()) {
                           dir.mkdirs();
                        }

                        if(faceFile.exists()) {
                           faceFile.delete();
                        }

                        faceFile.createNewFile();
                        if(!metaDir.exists()) {
                           metaDir.mkdir();
                        }

                        File etagFile = new File(metaDir, "etag");
                        if(etagFile.exists()) {
                           etagFile.delete();
                        }

                        etagFile.createNewFile();
                        FileOutputStream out = null;

                        try {
                           out = new FileOutputStream(faceFile);
                           out.write(body, pos, body.length - pos);
                           out.flush();
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.closeQuietly(out);
                        FileOutputStream etagOut = null;

                        try {
                           etagOut = new FileOutputStream(etagFile);
                           byte[] stampBytes = ByteCodec.encodeLong(stamp);
                           byte[] sizeBytes = ByteCodec.encodeInt(size);
                           etagOut.write(stampBytes);
                           etagOut.write(sizeBytes);
                           etagOut.flush();
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.closeQuietly(etagOut);
                        this.app.onFileReceived(owner, faceName, this);
                     }
                  } else {
                     this.app.onFileMissing(owner, this);
                  }
               } else {
                  System.out.println("What is this? msgID=" + msgId);
               }
            } else {
               this.inProgress = 1;
               if(msgId == 22) {
                  System.out.println("It is OnLooked!");
               } else {
                  System.out.println("It is Continued!");
               }

               GameScreen table = this.app.openTable(body, true);
               if(table != null) {
                  int pos = 7;

                  for(int i = 0; i < 2; ++i) {
                     table.baseTimes[i] = ByteCodec.decodeShort(body, pos);
                     pos += 2;
                  }

                  for(int i = 0; i < 2; ++i) {
                     table.willTimeN[i] = ByteCodec.decodeShort(body, pos);
                     table.timeMillis[i] = table.willTimeN[i] * 60 * 1000;
                     pos += 2;
                     table.willMoveN[i] = ByteCodec.decodeShort(body, pos);
                     table.movesLeft[i] = table.willMoveN[i];
                     pos += 2;
                     System.out.println("wB.willTimeN[" + i + "]=" + table.willTimeN[i] + ", wB.willMoveN[" + i + "]=" + table.willMoveN[i]);
                  }

                  table.timeLeft[0] = table.timeLeft[1] = table.timeMillis[0];
                  if(body[19] == 1) {
                     table.countdown = true;
                  } else {
                     table.countdown = false;
                  }

                  int readyPos = pos + 1;
                  byte readyState = body[20];
                  int movesPos = readyPos + 1;
                  if(body[21] == 1) {
                     table.setReady(0, readyState);
                  }

                  ++movesPos;
                  if(body[22] == 1) {
                     table.setReady(1, readyState);
                  }

                  ++movesPos;
                  if(body.length > 19) {
                     short moveCount = ByteCodec.decodeShort(body, 23);
                     int movePos = movesPos + 2;
                     System.out.println("msz=" + moveCount);

                     for(int i = 0; i < moveCount; ++i) {
                        byte moveId = body[movePos];
                        ++movePos;
                        byte[] move = new byte[15];
                        System.out.println("bs.length=" + body.length + ", p=" + movePos);
                        System.arraycopy(body, movePos, move, 0, move.length);
                        movePos += move.length;
                        if(moveId == 78) {
                           System.out.println("It is Moved!");
                           table.applyMove(moveId, move, false);
                        }
                     }
                  }

                  TT365.refresh(table);
               }

               this.inProgress = 0;
            }
         } else {
            short tableId = ByteCodec.decodeShort(body, 0);
            GameScreen table = this.app.findTable(tableId);
            if(table != null) {
               byte seat = body[2];
               short moveNo = 0;
               int replyId = 45;
               if(msgId == 73) {
                  replyId = 72;
                  seat = body[2];
                  moveNo = ByteCodec.decodeShort(body, 3);
               } else if(msgId == 80) {
                  replyId = 79;
               }

               String event = this.app.zoneKey + ":" + table.tableKey + ":AG:" + replyId + ":" + seat + ":" + moveNo;
               TT365View.postEvent(event);
            }
         }
      }

   }

   private void handleReply(byte msgId, byte[] body) {
      short tableId = ByteCodec.decodeShort(body, 1);
      GameScreen table = this.app.findTable(tableId);
      if(table != null) {
         table.waitingReply = false;
         byte seat = body[3];
         short undoCount;
         if(body[0] == 72) {
            if(msgId == 48) {
               seat = body[3];
               undoCount = ByteCodec.decodeShort(body, 4);
            } else {
               seat = body[3];
               table.replySeat = body[3];
               undoCount = 0;
            }
         } else {
            undoCount = 0;
         }

         String text;
         if(seat == table.blackSeat) {
            text = "[白方]";
         } else {
            text = "[黑方]";
         }

         if(msgId == 48) {
            text = text + "同意";
         } else {
            text = text + "不同意";
         }

         if(body[0] == 70) {
            text = text + "所设的时间。";
         } else if(body[0] == 45) {
            text = text + "和棋！";
         } else if(body[0] == 72) {
            text = text + "悔棋！";
         } else if(body[0] == 79) {
            text = text + "现在点目！";
         } else if(body[0] == 84) {
            text = text + "点目结果。";
         }

         if(msgId == 48) {
            if(body[0] == 72) {
               table.undoMoves(undoCount);
               if(!table.watching) {
                  table.undoFlags[0] = true;
               }
            } else if(body[0] == 45) {
               table.finishGame(0, "");
            } else if(body[0] == 70) {
               table.resetClocks();
               table.applyTimeRules(false);
            } else if(body[0] == 79) {
               text = text + "请用鼠标标出死子，然后再点[完成点目]菜单！";
               table.startCounting();
            } else if(body[0] == 84) {
               System.out.println("cB.dmresult=" + table.countResult);
               table.result = table.countResult;
               if(table.watching) {
                  table.result = body[3];
               }

               table.finishGame(table.result, "");
            }
         } else if(body[0] != 70 && body[0] == 79) {
            text = text + "比赛继续！";
            table.countState = 0;
         }

         TT365.mainView.showMessage(text, 0, (Object)null);
      }
   }

   private void consume(int count) throws Exception {
      if(count > 0 && count <= this.recvBuf.length) {
         if(this.bufCount < count) {
            throw new Exception("bpos<st");
         }

         this.bufCount -= count;
         System.arraycopy(this.recvBuf, count, this.recvBuf, 0, this.bufCount);
      }

   }

   private void appendMySay(Packet packet, long time, short checkNo, boolean zoneChat) {
      Log.i("KKK", "appendMySay!");
      byte[] data = packet.data;
      int pos = 0;
      int[] used = new int[1];
      GameScreen table = null;
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         pos = 2;
         table = this.app.findTable(tableId);
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      pos = pos + used[0] + 1;
      short sentNo = ByteCodec.decodeShort(data, pos);
      pos += 2;
      if(sentNo != checkNo) {
         System.out.println("error!");
      }

      short partCount = ByteCodec.decodeShort(data, pos);
      pos += 2;
      pos += 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      TextStyle timeStyle = new TextStyle(ChatLayout.baseStyle);
      timeStyle.color = new ArgbColor(128, 64, 0);
      timeStyle.size = 10;
      FontTable.apply(timeStyle);
      TextInputMessage line;
      if(zoneChat) {
         line = new TextInputMessage(this.app.lobby.zoneChat, -1, 1, 0);
      } else {
         line = new TextInputMessage(table.tableChat, -1, 1, 0);
      }

      TextInputMessage.append(line, TT365.formatTime(time, false) + "  ", timeStyle);
      line.time = time;
      TextStyle nameStyle = new TextStyle(ChatLayout.baseStyle);
      nameStyle.color = new ArgbColor(128, 0, 0);
      nameStyle.size = 12;
      FontTable.apply(nameStyle);
      TextInputMessage.append(line, sender + ": ", nameStyle);
      line.senderKey = this.app.userKey(sender);
      line.sender = sender;
      if(zoneChat) {
         this.app.lobby.zoneChat.addElement(line, false);
      } else if(table != null) {
         table.tableChat.addElement(line, false);
      }

      for(int i = 0; i < partCount; ++i) {
         byte[] part = parts[i];
         byte type = part[0];
         if(type == MessageBlock.TEXT) {
            TextStyle style = new TextStyle(ChatLayout.baseStyle);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.size = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.spacing = ByteCodec.decodeShort(part, partPos);
            style.color = new ArgbColor(foreground, false);
            style.background = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.apply(style);
            if(zoneChat) {
               this.app.lobby.zoneChat.addText(text, style, false);
            } else if(table != null) {
               table.tableChat.addText(text, style, false);
            }
         } else if(type == MessageBlock.LINK) {
            TextStyle style = new TextStyle(ChatLayout.baseStyle);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.size = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.spacing = ByteCodec.decodeShort(part, partPos);
            style.color = new ArgbColor(foreground, false);
            style.background = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.apply(style);
            LinkPacket link = new LinkPacket();
            link.text = text;
            link.style = style;
            if(zoneChat) {
               LinkItem item = new LinkItem(link, this.app.lobby.zoneChat, 0);
               item.width = item.measureWidth();
               this.app.lobby.zoneChat.addElement(item, false);
            } else if(table != null) {
               LinkItem item = new LinkItem(link, table.tableChat, 0);
               item.width = item.measureWidth();
               table.tableChat.addElement(item, false);
            }
         } else if(type == MessageBlock.CONTACT) {
            TextStyle style = new TextStyle(ChatLayout.baseStyle);
            style.fontName = ByteCodec.decodeUtf8Prefixed(part, 1, used);
            int partPos = used[0] + 1;
            style.size = ByteCodec.decodeShort(part, partPos);
            partPos += 2;
            style.bold = part[partPos];
            ++partPos;
            style.italic = part[partPos];
            ++partPos;
            style.underline = part[partPos];
            ++partPos;
            int foreground = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            int background = ByteCodec.decodeInt(part, partPos);
            partPos += 4;
            style.spacing = ByteCodec.decodeShort(part, partPos);
            style.color = new ArgbColor(foreground, false);
            style.background = new ArgbColor(background, false);
            String text = ByteCodec.decodeUtf8Prefixed(part, partPos + 2, used);
            FontTable.apply(style);
            ContactPacket contact = new ContactPacket();
            contact.text = text;
            contact.style = style;
            if(zoneChat) {
               CallItem item = new CallItem(contact, this.app.lobby.zoneChat, 0);
               item.width = item.measureWidth();
               this.app.lobby.zoneChat.addElement(item, false);
            } else if(table != null) {
               CallItem item = new CallItem(contact, table.tableChat, 0);
               item.width = item.measureWidth();
               table.tableChat.addElement(item, false);
            }
         } else if(type == MessageBlock.EMOTICON) {
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            short faceId = ByteCodec.decodeShort(part, used[0] + 3);
            CommandPacket face = new CommandPacket(faceId);
            if(Emoticons.faces == null) {
               Emoticons.loadFaces();
            }

            face.images = Emoticons.faces;
            face.width = ChatLayout.emoticonSize;
            face.height = ChatLayout.emoticonSize;
            if(zoneChat) {
               this.app.lobby.zoneChat.addElement(face, false);
            } else if(table != null) {
               table.tableChat.addElement(face, false);
            }
         } else if(type == MessageBlock.CUSTOM_FACE) {
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            String fileName = ByteCodec.decodeUtf8Prefixed(part, used[0] + 3, used);
            File faceFile = new File(TT365.biaoqsDir, fileName);
            FileElement face = new FileElement();
            FrameCursor cursor = FrameCursor.load(faceFile);
            face.cursor = cursor;
            face.width = cursor.frames.width;
            face.height = cursor.frames.height;
            if(zoneChat) {
               this.app.lobby.zoneChat.addElement(face, false);
            } else if(table != null) {
               table.tableChat.addElement(face, false);
            }
         } else if(type == MessageBlock.IMAGE) {
            System.out.println("It is IMG!");
         } else if(type == MessageBlock.FILE) {
            System.out.println("It is FILE!");
         }
      }

      PlainMessage end = new PlainMessage();
      if(zoneChat) {
         this.app.lobby.zoneChat.addElement(end, false);
         this.app.lobby.zoneChat.unread = true;
         this.app.lobby.notifyZoneChat(false);
      } else if(table != null) {
         table.tableChat.addElement(end, false);
         table.tableChat.unread = true;
         table.notifyChat(false);
      }

   }

   public final void handleChat(byte[] data, boolean zoneChat) {
      int[] used = new int[1];
      int pos;
      GameScreen table;
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         table = this.app.findTable(tableId);
         pos = 2;
      } else {
         pos = 0;
         table = null;
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      pos += used[0];
      long time = ByteCodec.decodeLong(data, pos);
      pos += 8;
      short partCount = ByteCodec.decodeShort(data, pos);
      pos += 2;
      pos += 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      TextStyle timeStyle = new TextStyle(ChatLayout.baseStyle);
      timeStyle.color = new ArgbColor(128, 64, 0);
      timeStyle.size = 10;
      FontTable.apply(timeStyle);
      TextInputMessage line;
      if(zoneChat) {
         line = new TextInputMessage(this.app.lobby.zoneChat, -1, 1, 0);
      } else {
         line = new TextInputMessage(table.tableChat, -1, 1, 0);
      }

      TextInputMessage.append(line, TT365.formatTime(time, false) + "  ", timeStyle);
      line.time = time;
      TextStyle nameStyle = new TextStyle(ChatLayout.baseStyle);
      nameStyle.color = new ArgbColor(128, 0, 0);
      nameStyle.size = 12;
      FontTable.apply(nameStyle);
      TextInputMessage.append(line, sender + ": ", nameStyle);
      line.senderKey = this.app.userKey(sender);
      line.sender = sender;
      if(zoneChat) {
         this.app.lobby.zoneChat.addElement(line, false);
      } else if(table != null) {
         table.tableChat.addElement(line, false);
      }

      for(int i = 0; i < partCount; ++i) {
         MessageBlock block = MessageBlock.parse(parts[i]);
         if(block.type == MessageBlock.TEXT) {
            ProfilePacket text = (ProfilePacket)block;
            if(zoneChat) {
               this.app.lobby.zoneChat.addText(text.text, text.style, false);
            } else if(table != null) {
               table.tableChat.addText(text.text, text.style, false);
            }
         } else if(block.type == MessageBlock.LINK) {
            LinkPacket link = (LinkPacket)block;
            if(zoneChat) {
               LinkItem item = new LinkItem(link, this.app.lobby.zoneChat, 0);
               item.width = item.measureWidth();
               this.app.lobby.zoneChat.addElement(item, false);
            } else if(table != null) {
               LinkItem item = new LinkItem(link, table.tableChat, 0);
               item.width = item.measureWidth();
               table.tableChat.addElement(item, false);
            }
         } else if(block.type == MessageBlock.CONTACT) {
            ContactPacket contact = (ContactPacket)block;
            if(zoneChat) {
               CallItem item = new CallItem(contact, this.app.lobby.zoneChat, 0);
               item.width = item.measureWidth();
               this.app.lobby.zoneChat.addElement(item, false);
            } else if(table != null) {
               CallItem item = new CallItem(contact, table.tableChat, 0);
               item.width = item.measureWidth();
               table.tableChat.addElement(item, false);
            }
         } else if(block.type == MessageBlock.EMOTICON) {
            CommandPacket face = (CommandPacket)block;
            if(Emoticons.faces == null) {
               Emoticons.loadFaces();
            }

            face.images = Emoticons.faces;
            face.width = ChatLayout.emoticonSize;
            face.height = ChatLayout.emoticonSize;
            if(zoneChat) {
               this.app.lobby.zoneChat.addElement(face, false);
            } else if(table != null) {
               table.tableChat.addElement(face, false);
            }
         } else if(block.type == MessageBlock.CUSTOM_FACE) {
            FileElement face = (FileElement)block;
            File dir = new File(TT365.dirTemp, "" + this.app.userKey(sender));
            File faceFile = new File(dir, face.fileName);
            if(!isInside(dir, faceFile)) {
               continue;
            }

            FrameCursor cursor = FrameCursor.load(faceFile);
            face.cursor = cursor;
            face.width = cursor.frames.width;
            face.height = cursor.frames.height;
            if(zoneChat) {
               this.app.lobby.zoneChat.addElement(face, false);
            } else if(table != null) {
               table.tableChat.addElement(face, false);
            }
         } else if(block.type == MessageBlock.IMAGE) {
            System.out.println("It is IMG!");
         } else if(block.type == MessageBlock.FILE) {
            System.out.println("It is FILE!");
         }
      }

      PlainMessage end = new PlainMessage();
      if(zoneChat) {
         this.app.lobby.zoneChat.addElement(end, false);
         if(!this.app.lobby.zoneChat.visible) {
            this.app.lobby.zoneChat.unread = true;
         }

         if(this.app.hasDTChat) {
            this.app.lobby.notifyZoneChat(false);
         }
      } else if(table != null) {
         table.tableChat.addElement(end, false);
         if(!table.tableChat.visible) {
            table.tableChat.unread = true;
         }

         if(table.hasChat) {
            table.notifyChat(false);
         }
      }

   }

   private void handleUserInfo(byte[] body) {
      try {
         int[] used = new int[1];
         String userName = ByteCodec.decodeUtf8Prefixed(body, 0, used);
         int pos = used[0] + 0;
         long loginTime = ByteCodec.decodeLong(body, pos);
         pos += 8;
         String device = ByteCodec.decodeUtf8Prefixed(body, pos, used);
         pos += used[0];
         String caption = ByteCodec.decodeUtf8Prefixed(body, pos, used);
         pos += used[0];
         int score = ByteCodec.decodeInt(body, pos);
         pos += 4;
         int wins = ByteCodec.decodeInt(body, pos);
         pos += 4;
         int losses = ByteCodec.decodeInt(body, pos);
         pos += 4;
         byte winRate = 100;
         int games = wins + losses;
         if(games > 0 && losses != 0) {
            winRate = (byte)(wins * 100 / games);
         }

         Book user = new Book(userName, device, caption, score, wins, losses, winRate);
         user.loginTime = loginTime;
         user.id = ByteCodec.decodeShort(body, pos);
         pos += 2;
         short seatCount = ByteCodec.decodeShort(body, pos);
         pos += 2;
         short[] seatTables = new short[seatCount];
         byte[] seatSides = new byte[seatCount];
         if(seatCount > 0) {
            for(int i = 0; i < seatTables.length; ++i) {
               seatTables[i] = ByteCodec.decodeShort(body, pos);
               pos += 2;
            }

            System.arraycopy(body, pos, seatSides, 0, seatCount);
            pos += seatCount;
         }

         short watchCount = ByteCodec.decodeShort(body, pos);
         pos += 2;
         short[] watchTables = new short[watchCount];

         for(int i = 0; i < watchTables.length; ++i) {
            watchTables[i] = ByteCodec.decodeShort(body, pos);
            pos += 2;
         }

         short tableNo = ByteCodec.decodeShort(body, pos);
         pos += 2;
         byte side = body[pos];
         ++pos;
         byte state = body[pos];
         ++pos;
         byte kind = body[pos];
         ++pos;
         byte status = body[pos];
         ++pos;
         user.kind = kind;
         if(user.kind <= 0 || user.kind > 2) {
            user.kind = 2;
         }

         user.status = status;
         byte latitudeLength = body[pos];
         ++pos;
         user.latitude = new String(body, pos, latitudeLength);
         pos += latitudeLength;
         byte longitudeLength = body[pos];
         user.longitude = new String(body, pos + 1, longitudeLength);
         if(user.latitude == null || user.latitude.equals("")) {
            user.latitude = "-1.0";
         }

         if(user.longitude == null || user.longitude.equals("")) {
            user.longitude = "-1.0";
         }

         if(tableNo >= 0) {
            Book.addSeat(user, tableNo, side);
         }

         for(int i = 0; i < seatTables.length; ++i) {
            Book.addSeat(user, seatTables[i], seatSides[i]);
         }

         for(int i = 0; i < watchTables.length; ++i) {
            Book.addWatch(user, watchTables[i]);
         }

         if(TT365.config.location.latitude < 0.0D || TT365.config.location.longitude < 0.0D || user.latitude.startsWith("-") || user.longitude.startsWith("-")) {
            user.distance = -1;
         } else if(userName.equals(TT365.currentName)) {
            user.distance = 0;
         } else {
            try {
               double latitude = Double.parseDouble(user.latitude);
               double longitude = Double.parseDouble(user.longitude);
               int distance = GeoUtils.distance(TT365.config.location.latitude, TT365.config.location.longitude, latitude, longitude);
               user.distance = distance < 0 ? -1 : distance;
            } catch (Throwable t) {
               t.printStackTrace();
               user.distance = -1;
            }
         }

         this.app.addUser(user);
         BoardView lobby = this.app.lobby;
         if(lobby == null) {
            return;
         }

         for(int i = 0; i < seatTables.length; ++i) {
            if(seatTables[i] >= 0 && seatTables[i] < this.app.tableCount && seatSides[i] >= 0 && seatSides[i] < 2) {
               synchronized(this.app.lobby) {
                  this.app.lobby.tableSeats[seatTables[i]].userIds[seatSides[i]] = user.id;
                  this.app.lobby.tableSeats[seatTables[i]].states[seatSides[i]] = 2;
                  this.app.lobby.tableSeats[seatTables[i]].levels[seatSides[i]] = kind;
                  if(device != null && device.equals("PC")) {
                     this.app.lobby.tableSeats[seatTables[i]].isPc[seatSides[i]] = true;
                  } else {
                     this.app.lobby.tableSeats[seatTables[i]].isPc[seatSides[i]] = false;
                  }
               }
            }
         }

         if(tableNo >= 0 && tableNo < this.app.tableCount && side >= 0 && side < 2) {
            synchronized(this.app.lobby) {
               this.app.lobby.tableSeats[tableNo].userIds[side] = user.id;
               this.app.lobby.tableSeats[tableNo].states[side] = state;
               this.app.lobby.tableSeats[tableNo].levels[side] = kind;
               if(device != null && device.equals("PC")) {
                  this.app.lobby.tableSeats[tableNo].isPc[side] = true;
               } else {
                  this.app.lobby.tableSeats[tableNo].isPc[side] = false;
               }
            }
         }

         ListItem page = TT365View.currentPage();
         boolean hasEUR = this.session.hasEUR;
         if(hasEUR) {
            try {
               if(this.app.lobby != null && this.app.lobby.hallPanel != null) {
                  this.app.lobby.hallPanel.userList.updateRow(user.name);
                  if(page != null && page == this.app.lobby.hallPage && (this.app.userListOpen || this.app.lobby.hallViewMode == 2) && !this.app.lobby.isBusy()) {
                     this.app.lobby.hallPanel.refresh();
                     this.app.lobby.redraw();
                  }
               }
            } catch (Throwable t) {
               ;
            }
         }

         synchronized(this.app.tables) {
            for(int i = 0; i < this.app.tables.size(); ++i) {
               GameScreen table = (GameScreen)this.app.tables.get(i);
               if(table != null) {
                  // 2: the user sits at or watches this table, 1: only listed in its panel
                  boolean seated = false;
                  int mark = 0;

                  for(int seat = 0; seat < 2; ++seat) {
                     if(table.players[seat].id == user.id && (table.players[seat].name == null || table.players[seat].name.equals(""))) {
                        table.players[seat].name = userName;
                        table.players[seat] = user;
                        seated = true;
                        mark = 2;
                        break;
                     }
                  }

                  if(!seated) {
                     int watcherCount = table.watchers.size();

                     for(int k = 0; k < watcherCount; ++k) {
                        String watcher = (String)table.watchers.get(k);
                        if(watcher != null && watcher.equals(String.valueOf(user.id))) {
                           mark = 2;
                           break;
                        }
                     }
                  }

                  try {
                     if(table.infoPanel != null && table.infoPanel.userList.contains(user.name) && mark == 0) {
                        mark = 1;
                     }
                  } catch (Throwable t) {
                     ;
                  }

                  if(mark > 0 && page != null && page == table.page) {
                     if(mark == 2) {
                        TT365.refresh(table);
                     } else if((table.chatOpen || table.viewMode == 2) && !table.isBusy()) {
                        table.infoPanel.refresh();
                        table.redraw();
                     }
                  }
               }
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   private void handleChatFiles(byte[] data, short msgNo, boolean zoneChat) {
      System.out.println("tryttchat!");
      int pos = 0;
      int[] used = new int[1];
      if(!zoneChat) {
         short tableId = ByteCodec.decodeShort(data, 0);
         pos = 2;
         this.app.findTable(tableId);
      }

      String sender = ByteCodec.decodeUtf8Prefixed(data, pos, used);
      pos = pos + used[0] + 8;
      short partCount = ByteCodec.decodeShort(data, pos);
      pos = pos + 2 + 2;
      byte[][] parts = new byte[partCount][];

      for(int i = 0; i < partCount; ++i) {
         short partLength = ByteCodec.decodeShort(data, pos);
         pos += 2;
         parts[i] = new byte[partLength];
         System.arraycopy(data, pos, parts[i], 0, partLength);
         pos += partLength;
      }

      PendingChat pending = null;
      boolean asking = false;

      for(int i = 0; i < partCount; ++i) {
         byte[] part = parts[i];
         byte type = part[0];
         if(type != MessageBlock.TEXT && type != MessageBlock.EMOTICON && type == MessageBlock.CUSTOM_FACE) {
            ByteCodec.decodeUtf8Prefixed(part, 3, used);
            int partPos = used[0] + 3;
            String fileName = ByteCodec.decodeUtf8Prefixed(part, partPos, used);
            partPos += used[0];
            long stamp = ByteCodec.decodeLong(part, partPos);
            int size = ByteCodec.decodeInt(part, partPos + 8);
            File dir = new File(TT365.dirTemp, "" + this.app.userKey(sender));
            // the face is missing unless a cached copy with a matching etag exists
            boolean missing;
            if(dir.exists() && dir.isDirectory()) {
               if(!new File(dir, fileName).exists()) {
                  missing = true;
               } else {
                  File metaDir = new File(dir, fileName + "_");
                  if(metaDir.exists() && metaDir.isDirectory()) {
                     File etagFile = new File(metaDir, "etag");
                     if(etagFile.exists() && etagFile.isFile() && etagFile.length() >= 12L) {
                        missing = true;
                        FileInputStream in = null;

                        try {
                           in = new FileInputStream(etagFile);
                           byte[] etag = new byte[12];
                           in.read(etag);
                           long storedStamp = ByteCodec.decodeLong(etag, 0);
                           int storedSize = ByteCodec.decodeInt(etag, 8);
                           if(storedStamp == stamp && storedSize == size) {
                              missing = false;
                           }
                        } catch (Throwable t) {
                           ;
                        }

                        FileUtil.closeQuietly(in);
                     } else {
                        missing = true;
                     }
                  } else {
                     missing = true;
                  }
               }
            } else {
               missing = true;
            }

            if(missing) {
               if(pending == null) {
                  pending = new PendingChat();
                  pending.sender = sender;
                  pending.data = data;
                  pending.msgNo = msgNo;
                  pending.zoneChat = zoneChat;
               }

               boolean listed = false;

               for(int k = 0; k < pending.missingFiles.size(); ++k) {
                  if(((String)pending.missingFiles.get(k)).equals(fileName)) {
                     listed = true;
                     break;
                  }
               }

               if(!listed) {
                  pending.missingFiles.add(fileName);
               }

               asking = true;
            }
         }
      }

      System.out.println("asking=" + asking);
      if(!asking) {
         int waiting = this.app.pendingCount();
         System.out.println("sussz=" + waiting);
         if(waiting <= 0) {
            this.handleChat(data, zoneChat);
         } else {
            PendingChat queued = new PendingChat();
            queued.sender = sender;
            queued.data = data;
            queued.msgNo = msgNo;
            queued.zoneChat = zoneChat;
            this.app.queueChat(queued);
         }
      } else {
         this.app.queueChat(pending);

         for(int i = 0; i < pending.missingFiles.size(); ++i) {
            String fileName = (String)pending.missingFiles.get(i);
            Packet request = new Packet();
            request.id = 64;
            byte[] senderBytes = ByteCodec.encodeUtf8Prefixed(sender);
            byte[] fileBytes = ByteCodec.encodeUtf8Prefixed(fileName);
            byte[] myNameBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
            request.data = new byte[senderBytes.length + fileBytes.length + myNameBytes.length];
            System.arraycopy(senderBytes, 0, request.data, 0, senderBytes.length);
            int offset = senderBytes.length + 0;
            System.arraycopy(fileBytes, 0, request.data, offset, fileBytes.length);
            offset += fileBytes.length;
            System.arraycopy(myNameBytes, 0, request.data, offset, myNameBytes.length);
            this.app.sendPacket(request);
         }
      }

   }

   private static boolean isInside(File base, File file) {
      try {
         String basePath = base.getCanonicalPath();
         if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
         }

         return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException e) {
         return false;
      }
   }

   private short peekShort(int offset) {
      short value = -1;
      if(this.bufCount >= offset + 2) {
         value = (short)((this.recvBuf[offset + 0] << 8) + (this.recvBuf[offset + 1] & 255));
      }

      return value;
   }

   private void shutdown() {
      synchronized(this) {
         if(!this.stopped) {
            this.stopped = true;
         }
      }

      try {
         if(this == this.session.reader) {
            synchronized(this.app.lock) {
               this.session.state = 6;
            }

            synchronized(this.session) {
               this.session.notify();
            }
         }
      } catch (Throwable t) {
         ;
      }
   }

   private void handleMsgAck(byte[] body) {
      int pos = 1;
      byte kind = body[0];
      Log.i("KKK", "msgid2=" + kind);
      if(kind == 17 || kind == 19) {
         if(kind == 19) {
            pos = 3;
         }

         ++pos;
         short checkNo = ByteCodec.decodeShort(body, pos);
         int next = pos + 2;
         short ackNo = ByteCodec.decodeShort(body, next);
         long time = ByteCodec.decodeLong(body, next + 2);

         try {
            while(true) {
               Vector queue = this.session.sentQueue;
               synchronized(queue) {
                  if(this.session.sentQueue.isEmpty()) {
                     return;
                  }

                  Packet first = (Packet)this.session.sentQueue.firstElement();
                  Log.i("KKK", "msgi.bkpSendMsgno=" + first.seqNo + ", msgno=" + ackNo);
                  if(first.seqNo >= ackNo && first.seqNo <= ackNo + 10000) {
                     if(first.id == 17 && first.seqNo == ackNo) {
                        this.appendMySay(first, time, checkNo, true);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }

                        return;
                     }

                     if(first.id == 19 && first.seqNo == ackNo) {
                        this.appendMySay(first, time, checkNo, false);
                        if(TT365.soundEnabled) {
                           TT365.playSound(R.raw.bird1);
                        }

                        return;
                     }

                     System.out.println("error, msgi.id=" + first.id + ", msgi.bkpSendMsgno=" + first.seqNo);
                     return;
                  }

                  this.session.sentQueue.removeElementAt(0);
               }
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }

   }

   @Override
   public final void run() {
      try {
         while(!this.stopped) {
            Listener2 owner = this.app;
            int room = this.recvBuf.length - this.bufCount;
            if(room <= 0) {
               throw new IOException("buff full, bpos=" + this.bufCount + ", recvBuf.length=" + this.recvBuf.length);
            }

            while(!this.stopped) {
               int read = this.input.read(this.recvBuf, this.bufCount, room);
               if(read < 0) {
                  throw new EOFException("socket close!");
               }

               if(read > 0) {
                  this.bufCount += read;
               }

               if(read > 0) {
                  break;
               }
            }

            this.processBuffer();
         }
      } catch (Throwable t) {
         System.out.println("PL, ex1=" + t.toString());
         t.printStackTrace();
      }

      System.out.println("====================PL, the end=============");
      this.shutdown();
   }
}
