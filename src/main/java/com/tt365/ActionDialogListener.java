/*
 * Acts on the positive button of the app's shared confirmation dialog, choosing the action from
 * the static TT365.askDialogId that the code showing the dialog set beforehand. Some branches also
 * read static state that must be filled before the dialog appears: the active background item,
 * askDialogOwner, pendingHistoryPage, pendingRequest and currentWeibo. The actions range from
 * sending network blocks and closing store panels to deleting and renumbering chat history pages
 * on disk. Any Throwable is printed and shown in a dialog, and askDialogId and pendingAction are
 * cleared afterwards whether or not a branch failed.
 */
package com.tt365;

import android.content.DialogInterface;

import com.tt365.editor.GameScreen;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.Frame;
import com.tt365.net.UploadTask;
import com.tt365.chat.frame.ChatHistoryPage;
import com.tt365.blacklist.data.ChatRow;
import com.tt365.call.PhoneCallPanel;
import com.tt365.util.ByteCodec;

import java.io.File;

final class ActionDialogListener implements DialogInterface.OnClickListener {
   final TT365 owner;

   ActionDialogListener(TT365 owner) {
      this.owner = owner;
   }

   /**
    * The which argument is ignored, so only askDialogId picks the branch, and whichever id was
    * last set decides what this click does.
    */
   public final void onClick(DialogInterface dialog, int which) {
	   try{
		   if (TT365.askDialogId == DialogType.RECONNECT) {
		            dialog.dismiss();
		            // Stats are saved first in both quit branches, and RECONNECT and ASK differ
		            // only in the flag passed to quitApp.
		            this.owner.saveStats(true);
		            this.owner.quitApp(false);
		         } else if (TT365.askDialogId == DialogType.ASK) {
		            // 退出 from the Square's menu (or Back there): quits as the main menu's 退出 does.
		            dialog.dismiss();
		            this.owner.saveStats(true);
		            this.owner.quitApp(true);
		         } else if (TT365.askDialogId == DialogType.SEND_NAME_ID) {
		            dialog.dismiss();
		            // The type 93 payload is the active item's name, as
		            // ByteCodec.encodeUtf8Prefixed gives it, followed by the parent's id as an
		            // encoded long. If the name encodes to n bytes, the id starts at offset n.
		            DataBlock dataBlock = new DataBlock();
		            dataBlock.type = 93;
		            byte[] data = ByteCodec.encodeUtf8Prefixed(BackgroundScreen.activeItem.name);
		            byte[] idd = ByteCodec.encodeLong(BackgroundScreen.activeItem.parent.id);
		            dataBlock.data = new byte[data.length +  idd.length];
		            System.arraycopy(data, 0, dataBlock.data, 0, data.length);
		            System.arraycopy(idd, 0, dataBlock.data, 0 + data.length, idd.length);
		            
		            ChatManager.sendMessage(dataBlock);
		         } else if (TT365.askDialogId == DialogType.RESET_FM) {
		            dialog.dismiss();
		            TT365View.plazaScreen.reset();
		         } else {
		            byte[] idd;
		            if (TT365.askDialogId == DialogType.SEND_79) {
		            	DataBlock dataBlock = new DataBlock();
			            dataBlock.type = 79;
			            // Type 79 uses the reverse order: the item's id comes first, then its
			            // owner name. A null owner is replaced so the encoder always gets a
			            // string.
			            byte[] data = ByteCodec.encodeLong(BackgroundScreen.activeItem.id);
			            String owner = BackgroundScreen.activeItem.ownerName;
			            if(owner == null) {
			            	owner = "";
			            }
			            
			           idd = ByteCodec.encodeUtf8Prefixed(owner);
			            dataBlock.data = new byte[data.length +  idd.length];
			            System.arraycopy(data, 0, dataBlock.data, 0, data.length);
			            System.arraycopy(idd, 0, dataBlock.data, 0 + data.length, idd.length);
			            
			            ChatManager.sendMessage(dataBlock);
		            } else if (TT365.askDialogId == DialogType.CLOSE_FRIEND) {
		               // Clears the open flag, removes and resets the friend store's panel, and
		               // drops the store. Only while a relay thread exists does it also tell the
		               // relay, with a one-byte frame of kind 7.
		               TT365.friendStoreOpen = false;
		               if (TT365.friendStore != null) {
		                  TT365View.removePanel(TT365.friendStore.selectedPanel);
		               }

		               if (TT365.friendStore != null) {
		                  TT365.friendStore.reset2();
		               }

		               TT365.friendStore = null;
		               TT365.mainView.isReady2();
		               if (ChatManager.relayThread != null) {
		                  Frame frame6E = new Frame();
		                  frame6E.kind = 7;
		                  frame6E.data = new byte[]{7};
		                  ChatManager.sendRelayMessage(frame6E);
		               }
		            } else if (TT365.askDialogId == DialogType.CLOSE_CARD) {
		               // Uses the same teardown as the friend store but sends no relay frame. The
		               // panel is removed and reset2 runs only when the store exists, but the flag
		               // and the reference are cleared either way.
		               TT365.cardStoreOpen = false;
		               if (TT365.cardStore != null) {
		                  TT365View.removePanel(TT365.cardStore.selectedPanel);
		                  TT365.cardStore.reset2();
		               }

		               TT365.cardStore = null;
		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.CLOSE_LIST) {
		               TT365.listStoreOpen = false;
		               if (TT365.listStore != null) {
		                  TT365View.removePanel(TT365.listStore.selectedPanel);
		                  TT365.listStore.reset2();
		               }

		               TT365.listStore = null;
		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.CLOSE_PAGE) {
		               // 查找's 关闭 (SearchResultPage): reset removes the page's panel and drops it.
		               TT365.searchPage.reset();
		            } else if (TT365.askDialogId == DialogType.CONFIRM_OVERWRITE) {
		               // 保存 onto an existing file (FileSavePanel): the panel that asked saves.
		               TT365.askDialogOwner.saveFile();
		            } else if (TT365.askDialogId == DialogType.CONFIRM_DELETE) {
		               // askDialogOwner must be the panel that raised the dialog; a null owner
		               // throws, and the catch below reports it.
		               TT365.askDialogOwner.deleteFile();
		            } else if (TT365.askDialogId == DialogType.RELEASE_PANEL) {
		               dialog.dismiss();
		               GameScreen eo;
		               if (TT365View.getOverlayRegion() != null) {
		            	   // The overlay is cast to GameScreen, so any other overlay type throws
		            	   // ClassCastException, which the catch below reports.
		            	   eo = (GameScreen)TT365View.getOverlayRegion();
		                  if (eo.boardPanel != null) {
		                	  eo.boardPanel.managerView.deleteSelected();
		                  }
		               }

		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.DELETE_PHOTO) {
		               dialog.dismiss();
		               GameScreen eo;
		               if (TT365View.getOverlayRegion() != null) {
		            	   eo = (GameScreen)TT365View.getOverlayRegion();
		                  // Deletes the selected background file and drops it from the list.
		                  eo.thumbnails.deleteSelected();
		               }

		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.ACTION_PICK) {
		               dialog.dismiss();
		               // pendingAction picks the follow-up. 1 re-checks the network, stores the
		               // result in both flags and then connects; 2 calls getView with chatStatus;
		               // 3 opens the user screen; 5 starts login. Any other value does nothing
		               // before the reset.
		               if (TT365.instance.pendingAction == 1) {
		                  TT365.networkWasAvailable = TT365.networkAvailable = TT365.checkNetwork();
		                  MainMenuScreen.connect();
		               } else if (TT365.instance.pendingAction == 2) {
		                  TT365.getView(TT365.chatStatus);
		               } else if (TT365.instance.pendingAction == 3) {
		                  TT365.instance.openUserScreen();
		               } else if (TT365.instance.pendingAction == 5) {
		                  LoginDialog.startLogin();
		               }

		               TT365.instance.pendingAction = 0;
		            } else if (TT365.askDialogId == DialogType.SHOW_HELP) {
		               dialog.dismiss();
		               MainMenuScreen.release2();
		            } else if (TT365.askDialogId == DialogType.SELECT_ITEM) {
		               dialog.dismiss();
		               // Removes the item name at index MainMenuScreen.noSelection; an index
		               // outside itemNames throws and is reported by the catch.
		               TT365.instance.removeName(TT365.itemNames[MainMenuScreen.noSelection]);
		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.CANCEL_JOIN) {
		               dialog.dismiss();
		               PhoneCallPanel.removeCallerId();
		               PhoneCallPanel.selectedIndex = -1;
		               TT365.mainView.isReady2();
		            } else if (TT365.askDialogId == DialogType.LOGIN) {
		               dialog.dismiss();
		               LoginScreen.login();
		            } else if (TT365.askDialogId == DialogType.REFRESH_ALBUM) {
		               dialog.dismiss();
		               if (BackgroundScreen.albumWindow != null) {
		                  BackgroundScreen.albumWindow.sendAction();
		               }
		            } else if (TT365.askDialogId == DialogType.CLEAR_CHAT) {
		               dialog.dismiss();
		               if (BackgroundScreen.chatWindow != null) {
		                  BackgroundScreen.chatWindow.exitEditor();
		               }
		            } else if (TT365.askDialogId == DialogType.UPLOAD_FILE) {
		               dialog.dismiss();
		               ChatRow row = TT365.currentWeibo;
		               try {
		                  // The upload targets the current row's page, using its user id and name,
		                  // and the row's message index. A failure here is only printed, so the
		                  // dialog state is still reset below.
		                  UploadTask task = new UploadTask(4, row.page.userId, TT365.mainView);
		                  task.targetName = row.page.name;
		                  task.targetId = row.message.index;
		                  task.start();
		               } catch (Throwable t) {
		                  t.printStackTrace();
		               }
		            } else if (TT365.askDialogId == DialogType.DELETE_PAGE) {
		               dialog.dismiss();
		               ChatHistoryPage historyPage;
		               // Deleting a history page needs pendingHistoryPage to be set; without it
		               // this branch does nothing and shows no message.
		               if (TT365.pendingHistoryPage != null) {
		            	   historyPage = TT365.pendingHistoryPage;
		                  // Holding the history store's lock keeps other code that locks on it
		                  // from reading pages or pageIndex while files are being renumbered.
		                  synchronized(historyPage.historyStore){ //同步锁
		                	  File peerDir;
		                     if (historyPage.contact.chatType == 1) {
		                        peerDir = new File(TT365.groupDataDir, String.valueOf(historyPage.contact.session.id));
		                     } else {
		                        peerDir = new File(TT365.dataDir2, String.valueOf(historyPage.contact.session.id));
		                     }

		                     File historyDir = new File(peerDir, "chatHis");
		                     // ChatHistory keeps the pages under a folder named by the own account's id: <peer>/chatHis/<id>/page<N>.
		                     historyDir = new File(historyDir, String.valueOf(TT365.getItemPages(TT365.currentName)));
		                     File pageDir = new File(historyDir, "page" + historyPage.currentPage);
		                     File textFile = new File(pageDir, "ct.txt");
		                     File receiveFile = new File(pageDir, "ct.rcv");
		                     File imageDir = new File(pageDir, "imgs");
		                     // Files are removed before their folders because File.delete fails on
		                     // a non-empty directory. The order is: the images, then the imgs
		                     // folder, then both text files, then the page folder.
		                     if (imageDir.exists()) {
		                        File[] images = imageDir.listFiles();
		                        if (images != null) {
		                           for(int i = 0; i < images.length; ++i) {
		                              if (images[i] != null) {
		                                 images[i].delete();
		                              }
		                           }
		                        }

		                        imageDir.delete();
		                     }

		                     if (textFile.exists()) {
		                        textFile.delete();
		                     }

		                     if (receiveFile.exists()) {
		                        receiveFile.delete();
		                     }

		                     if (pageDir.exists()) {
		                        pageDir.delete();
		                     }

		                     // shift the following pages down by one
		                     for(int page = historyPage.currentPage + 1; page <= historyPage.pageCount; ++page) {
		                        // The ascending order matters. With pageCount 5 and currentPage 2,
		                        // page3 becomes page2 first, which frees page3 for page4, and
		                        // page5 then becomes page4.
		                        File from = new File(historyDir, "page" + page);
		                        File to = new File(historyDir, "page" + (page - 1));
		                        from.renameTo(to);
		                     }

		                     // The count is lowered only when it is above zero, so it never goes
		                     // negative. The new count is stored as pageIndex and saved, with the
		                     // group flag set for chatType 1.
		                     if (historyPage.pageCount > 0) {
		                    	 historyPage.pageCount--;
		                    	 historyPage.historyStore.pageIndex = (short)historyPage.pageCount;
		                     
		                        String shownName = historyPage.contact.session.name;
		                        boolean isGroup;
		                        if (historyPage.contact.chatType == 1) {
		                           shownName = historyPage.contact.groupName;
		                           isGroup = true;
		                        } else {
		                           shownName = historyPage.contact.session.name;
		                           isGroup = false;
		                        }

		                        ChatHistory.saveCurrentPageIndex(historyPage.contact.session.id, historyPage.historyStore, isGroup);
		                     }

		                     // Deleting the last page leaves currentPage past the end, so it is
		                     // clamped: page 5 of 5 becomes page 4 of 4.
		                     if (historyPage.currentPage > historyPage.pageCount) {
		                    	 historyPage.currentPage = historyPage.pageCount;
		                     }
		                  }

		                  // Reloading and redrawing happen after the lock is released, using the
		                  // clamped page.
		                  historyPage.loadPage(historyPage.currentPage);
		                  historyPage.drawOnSurface();
		                  String message = "删除完成。";
		                  // Page 0 gets the plain done message; a higher page adds the page now
		                  // shown, e.g. 第3页 for currentPage 3.
		                  if (historyPage.currentPage > 0) {
		                	  final char pageMark = '第';
		                	  final char pageUnit = '页';
		                	  String text = "删除完成。";
		                	  text = text + "现在显示的是重新编排的" + pageMark + historyPage.currentPage + pageUnit + "。";
		                	  message = text;
		                  }

		                  TT365.mainView.showDialog(message, 0, null);
		                  // Cleared once the page is handled, so a later DELETE_PAGE needs a page
		                  // to be set again.
		                  TT365.pendingHistoryPage = null;
		               }
		            } else if (TT365.askDialogId == DialogType.ACCEPT) {
		               dialog.dismiss();
		               // ACCEPT calls reset on the pending request and REJECT calls release2 on
		               // it; both need pendingRequest to be set.
		               TT365.pendingRequest.reset();
		            } else if (TT365.askDialogId == DialogType.REJECT) {
		               dialog.dismiss();
		               TT365.pendingRequest.release2();
		            } else if (TT365.askDialogId == DialogType.UPGRADE) {
		               dialog.dismiss();
		               TT365.mainView.openUri(TT365.downloadUrl);
		            } else if (TT365.askDialogId == DialogType.RETRY_TASK) {
		               dialog.dismiss();
		               this.owner.startBackgroundTask();
		            }
		         }
		   }catch(Throwable t){
			   // A failure in any branch is printed and shown to the user together with the
			   // exception text.
			   t.printStackTrace();
			   TT365.mainView.showDialog("???????????ex=" + t.toString(), 0, null);
		   }
		   
		   // Runs after every branch, and after a caught failure too, so neither the id nor the
		   // pending action carries over to the next dialog.
		   TT365.askDialogId = 0;
		   TT365.instance.pendingAction = 0;
   }
}
