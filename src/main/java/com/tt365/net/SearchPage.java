/*
 * A tabbed people-browsing page with three list panels (search results, contacts, chat list) above
 * a bottom bar of tabs, a close button and an optional menu button. Press, drag and release
 * events, and drawing, go first to whichever overlay is open (profile editor, weibo page, photo
 * album, chat frame, popup menu or filter panel) and only then to the bar or the active tab's
 * panel. A search is sent as a text query in a relay packet by sendSearch. onSearchResults merges
 * the replies into a static result list, widens the search ring while results fall short, and asks
 * for thumbnails and online statuses. Filter criteria, their last saved snapshot, the result list
 * and a persisted list of deleted users are static, so every instance of the page shares them.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.Bevel;
import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.ServerSyncThread;
import com.tt365.TimedText;
import com.tt365.Refreshable;
import com.tt365.Startable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.VisibilityListener;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.NearbySearchLoader;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Filter criteria, results, the deleted-user list and chatFrame are static and shared by all
 * instances. Tab choice, layout, paging and the search ring are kept per instance.
 */
public final class SearchPage extends ChatLayout implements VisibilityListener, Refreshable, LayoutPanel, Startable {

/**
 * Passed unchanged to each list panel and to the filter panel built in showFilter.
 */
public int kind = 0;
/**
 * The page's own rectangle. Each list panel gets the same rectangle minus bottomBarHeight.
 */
public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
public Paint paint = new Paint();
/**
 * Set on creation so that the first draw recomputes bottomBarHeight and lays out the panels.
 */
public boolean layoutDirty = true;
/**
 * Compared with TT365View.getSelectedPanel() so that onSearchResults repaints only while this page
 * is the selected one.
 */
public ListItem selectedPanel = null;
/**
 * 0 = search results (nearbyPanel), 1 = contacts (contactPanel), 2 = chat list (chatListPanel). It
 * picks which panel draws and which panel receives input.
 */
public int activeTab = 0;
public String[] tabNames = new String[] { "所有", "关注", "消息" };
/**
 * Slots 0..2 are the three tabs and slot 3 is the close button. draw fills in their positions, so
 * hit tests in setSize and setScroll use the layout from the last draw.
 */
public HitBox[] tabHitBoxes = new HitBox[4];
public NearbyPanel nearbyPanel = null;
public ContactListPanel contactPanel = null;
public ChatListView chatListPanel = null;
public ProfileEditor profileEditor = null;
public WeiboPage weiboPage = null;
public PhotoAlbumView photoAlbum = null;
/**
 * Set on press inside the close box so it draws pressed. setScroll clears it on release.
 */
public boolean closePressed = false;
/**
 * Set when a press switched tabs, so that the matching release in setScroll skips the menu, popup
 * and close handling.
 */
public boolean tabTouched = false;
/**
 * Height of the bottom bar, taken from the gap between the divider and the screen bottom. draw
 * recomputes it whenever layoutDirty is set.
 */
public int bottomBarHeight = ChatLayout.screenHeight - ChatLayout.dividerY;
public HitBox[] toolButtons = new HitBox[2];
public boolean[] toolPressed = new boolean[2];
public int pressedTab = 0;
public int pressedButton = 0;
public int pendingAction = 0;
public boolean pendingRefresh = false;
public boolean pendingReload = false;
public long lastTime = 0;
public int scrollPos = 0;
public boolean searchActive = false;
public boolean destroyed = false;
/**
 * Set when a press outside the visible popup menu hides it.
 */
public boolean dialogDismissed = false;
/**
 * Name filter copied from the filter panel in release2. When it is non-empty, sendSearch sends
 * only this name and none of the other criteria.
 */
public String keyword = "";
public long lastRequestTime = 0;

/**
 * The single chat window opened by openChat. While it is visible it takes all drawing and pointer
 * input ahead of the tabs.
 */
public static ChatFrame chatFrame = null;
public static ColorMatrixColorFilter grayFilter = null;

/**
 * Size of the last request. onSearchResults widens the ring only when a reply's count differs from
 * it, and sets it to the shortfall before each widened request.
 */
public int searchLimit = 30;
/**
 * Lowest and highest uploadId among the accepted results, sent as minLastActive and maxLastActive.
 * They are reset to 0 whenever the ring widens and at each new search.
 */
public long minLastActive = 0;
public long maxLastActive = 0;
public int searchStep = 1;
/**
 * Inner and outer ring radii sent with a search. onSearchResults steps them outward, and
 * sendSearch sets both to 0 when the device has no usable coordinates.
 */
public double latlonR1 = 0;
public double latlonR2 = 0.01;
public boolean queryRunning = false;

/**
 * Current filter criteria, edited through SearchFilterPanel. A value of 0 means "no filter", so
 * sendSearch and the settings file skip it.
 */
public static byte searchSex = 0;
public static byte searchMarry = 0;
public static int searchLowAge = 0;
public static int searchHighAge = 0;
public static int searchLowHigh = 0;
public static int searchHighHigh = 0;
/**
 * Snapshot of the criteria as last loaded or saved. release2 compares the current values against
 * it to decide whether to save and search again.
 */
public static byte prevSex = 0;
public static byte prevMarry = 0;
public static int prevLowAge = 0;
public static int prevHighAge = 0;
public static int prevLowHigh = 0;
public static int prevHighHigh = 0;
public static int nowProvince = 0;
public static String nowAddressText = "";
public static int nowCity = 0;
public static String nowCityText = "";
public static int prevNowProvince = 0;
public static int prevNowCity = 0;
public static int homeProvince = 0;
public static String homeAddressText = "";
public static int homeCity = 0;
public static String homeCityText = "";
public static int prevHomeProvince = 0;
public static int prevHomeCity = 0;
public static int education = 0;
public static int job = 0;
public static int bloodType = 0;
public static int prevEducation = 0;
public static int prevJob = 0;
public static int prevBloodType = 0;
/**
 * Set after the first construction so that the saved search settings load only once per process.
 */
public static boolean initialized = false;

/**
 * All accepted search results as PhotoInfo entries. Inserts and removals lock on this list, and it
 * is cleared or replaced on every new search.
 */
public static ArrayList results = new ArrayList();
/**
 * Cleared by startSearch. Set when widening runs out or a name search completes, which then marks
 * everything as loaded and triggers the empty-result dialog and the status request.
 */
public boolean noResults = true;
/**
 * When true, a new search shows the wait notice and an empty result shows a dialog. When false,
 * onSearchResults sets TT365View.mode to 0.
 */
public static boolean showEmptyHint = true;
/**
 * Ensures requestStatuses runs at most once per search. startSearch resets it.
 */
public static boolean notified = false;
/**
 * Parallel arrays of deleted accounts and their ids, newest first, capped at 1000. They are loaded
 * from disk once by the first constructor and rewritten by deleteUser.
 */
public static boolean deletedLoaded = false;
public static String[] deletedNames = new String[0];
public static long[] deletedIds = new long[0];

/**
 * Paging: one search aims for maxPages * pageSize results (30 by default). resetResults restores
 * these defaults.
 */
public int pageSize = 30;
public int pageStep = 1;
public int maxPages = 1;
public int pageCount = 0;
/**
 * First index in results from which a ranked reply may be inserted. Entries before it are never
 * displaced by rank.
 */
public int insertStart = 0;
// no more pages to fetch; the nearby panel then hides its "more" button
public boolean allLoaded = false;

/**
 * Non-null only while the filter dialog exists. It takes input and drawing while hasFocus is set.
 */
public SearchFilterPanel filterPanel = null;
/**
 * Set when thumbnail requests start. onVisibilityChanged treats photo files modified at or after
 * this time as newly arrived.
 */
public long lastUploadTime = 0;
/**
 * -1 until startSearch copies in the device position or the fallback coordinates.
 */
public double lat = -1.0;
public double lon = -1.0;
public static short listIconSize = 0;

   /**
    * Creates the tool buttons, performs the process-wide loads of search settings and the deleted
    * list, then creates the three list panels.
    */
   public SearchPage(int kind) {
      this.kind = kind;

      for(int index = 0; index < this.toolButtons.length; ++index) {
         this.toolButtons[index] = new HitBox();
         this.toolPressed[index] = false;
      }

      if(initialized == false) {
         initialized = true;
         // The snapshot is taken only when the settings load reports success, so that release2
         // compares later edits against what was actually loaded.
         if(NearbySearchLoader.loadNearbySettings()) {
            snapshotSearch();
         }
      }

      // The file name is the current account's name followed by "del.txt", which keeps each
      // account's deleted list separate.
      if(deletedLoaded == false) {
         deletedLoaded = true;
         deletedNames = new String[0];
         deletedIds = new long[0];
         FileInputStream stream = null;

         try {
            File file = new File(TT365.dataDir, TT365.currentItem.name + "del.txt");
            if(file.exists()) {
               // At most 102400 bytes are read, and the stored count is clamped to 0..1000. If
               // decoding fails partway, the exception is swallowed and the remaining slots stay
               // null; isDeleted skips null slots.
               int length = (int)file.length();
               if(length > 102400) {
                  length = 102400;
               }

               byte[] data = new byte[length];
               stream = new FileInputStream(file);
               stream.read(data);
               int[] consumed = new int[1];
               // The stored count is read before any entry, from the first four bytes.
               int count = ByteCodec.decodeInt(data, 0);
               int offset = 4;
               if(count < 0) {
                  count = 0;
               } else if(count > 1000) {
                  count = 1000;
               }

               deletedNames = new String[count];
               deletedIds = new long[count];

               // each entry: length-prefixed name followed by an 8-byte value
               for(int index = 0; index < count; ++index) {
                  deletedNames[index] = ByteCodec.decodeUtf8Prefixed(data, offset, consumed);
                  offset += consumed[0];
                  deletedIds[index] = ByteCodec.decodeLong(data, offset);
                  offset += 8;
               }
            }
         } catch (Throwable ignored) {
         }

         FileUtil.syncAndClose(stream);
      }

      // The panels are created after the static lists above are ready, because they take this page
      // as their owner.
      this.nearbyPanel = new NearbyPanel(this, kind);
      this.contactPanel = new ContactListPanel(this, kind);
      this.chatListPanel = new ChatListView(this, kind);
   }

   /**
    * Looks up an account by name in results, then the contact list, then the chat list, and
    * returns the first match or null. An entry that fails to cast or compare is printed and
    * skipped. A null account makes each comparison throw, so the method then returns null.
    */
   public static PhotoInfo findUser(String account) {
      PhotoInfo user;
      try {
         for(int index = 0; index < results.size(); index++) {
            try {
               user = (PhotoInfo)results.get(index);
               if(account.equals(user.name)) {
                  return user;
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable ignored) {
      }

      try {
         for(int index = 0; index < ContactListPanel.contactList.size(); index++) {
            try {
               user = (PhotoInfo)ContactListPanel.contactList.get(index);
               if(account.equals(user.name)) {
                  return user;
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable ignored) {
      }

      try {
         for(int index = 0; index < ChatListView.contacts.size(); index++) {
            try {
               user = (PhotoInfo)ChatListView.contacts.get(index);
               if(account.equals(user.name)) {
                  return user;
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable ignored) {
      }

      return null;
   }

   /**
    * This opens a chat for the user in the space below the title bar. When more than one window is
    * open, mode switches to 2 (the panels) under the windows lock. Exceptions are only printed.
    */
   public static void openChat(PhotoInfo user) {
      try {
         // Every visible frame is placed below the title bar across the full screen width. show()
         // is called both before and after the repaint request.
         chatFrame = ChatManager.getFrameForPeer(user);
         chatFrame.setLayout(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
         chatFrame.show();
         synchronized(TT365View.panels) {
            if(TT365View.panels.size() > 1 && TT365View.mode != 1) {
               TT365View.mode = 2;
            }
         }
         TT365.mainView.stage = 0;
         TT365.mainView.isReady2();
         chatFrame.show();
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Updates every entry with this name in both the contact list and the chat list, not just the
    * first, and marks each one dirty so it redraws. Any exception ends the update silently.
    */
   public static void setStatus(String account, byte status) {
      try {
         if(ContactListPanel.contactList != null) {
            for(int index = 0; index < ContactListPanel.contactList.size(); index++) {
               PhotoInfo user = (PhotoInfo)ContactListPanel.contactList.get(index);
               if(user != null && user.name != null && account.equals(user.name)) {
                  user.mode = status;
                  user.dirty = true;
               }
            }
         }
         if(ChatListView.contacts != null) {
            for(int index = 0; index < ChatListView.contacts.size(); index++) {
               PhotoInfo user = (PhotoInfo)ChatListView.contacts.get(index);
               if(user != null && user.name != null && account.equals(user.name)) {
                  user.mode = status;
                  user.dirty = true;
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Removes the account from contacts, the chat list and results, and repaints only if one of
    * them held it. It then adds the account to the front of the deleted list and rewrites the
    * deleted file in full.
    */
   public static void deleteUser(String account, long id) {
      boolean removedContact = ContactListPanel.removeContactById(account, id);
      boolean removedChat = ChatListView.deleteContact(account, id);
      boolean removedResult = removeResult(account);
      if(removedContact || removedChat || removedResult) {
         try {
            TT365.mainView.isReady2();
         } catch (Throwable ignored) {
         }
      }

      FileOutputStream stream = null;
      try {
         // Keeps at most 1000 entries. With 1000 already stored, count stays 1000: the new entry
         // takes slot 0, the 999 newest old entries follow, and the oldest is dropped.
         int count = deletedNames.length + 1;
         if(count > 1000) {
            count = 1000;
         }
         String[] names = new String[count];
         long[] ids = new long[count];
         names[0] = account;
         ids[0] = id;
         if(deletedNames.length > 0) {
            System.arraycopy(deletedNames, 0, names, 1, count - 1);
            System.arraycopy(deletedIds, 0, ids, 1, count - 1);
         }
         deletedNames = names;
         deletedIds = ids;
         File file = new File(TT365.dataDir, TT365.currentItem.name + "del.txt");
         if(file.exists()) {
            file.delete();
         }
         file.createNewFile();
         stream = new FileOutputStream(file);
         // Same layout the constructor reads: a 4-byte count, then each name with its prefix
         // followed by its 8-byte id. Writing stops at the first null name.
         stream.write(ByteCodec.encodeInt(count));
         for(int index = 0; index < deletedNames.length && deletedNames[index] != null; index++) {
            byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(deletedNames[index]);
            byte[] idBytes = ByteCodec.encodeLong(deletedIds[index]);
            stream.write(nameBytes);
            stream.write(idBytes);
         }
         stream.flush();
      } catch (Throwable ignored) {
      }
      FileUtil.syncAndClose(stream);
   }

   /**
    * Updates only the first result with this name, and requests no repaint.
    */
   public static void setFollowed(String account, boolean followed) {
      if(account != null) {
         try {
            for(int index = 0; index < results.size(); index++) {
               try {
                  PhotoInfo user = (PhotoInfo)results.get(index);
                  if(account.equals(user.name)) {
                     user.starred = followed;
                     return;
                  }
               } catch (Throwable ignored) {
               }
            }
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * statuses is indexed in step with accounts, so it must be at least as long. Unlike setStatus,
    * only the first match in each list is changed, and entries are not marked dirty.
    */
   public static void setStatuses(String[] accounts, byte[] statuses) {
      if(accounts != null && accounts.length > 0) {
         for(int index = 0; index < accounts.length; index++) {
            if(accounts[index] != null) {
               if(ContactListPanel.contactList != null) {
                  for(int item = 0; item < ContactListPanel.contactList.size(); item++) {
                     PhotoInfo user = (PhotoInfo)ContactListPanel.contactList.get(item);
                     if(user != null && user.name != null && accounts[index].equals(user.name)) {
                        user.mode = statuses[index];
                        break;
                     }
                  }
               }
               if(ChatListView.contacts != null) {
                  for(int item = 0; item < ChatListView.contacts.size(); item++) {
                     PhotoInfo user = (PhotoInfo)ChatListView.contacts.get(item);
                     if(user != null && user.name != null && accounts[index].equals(user.name)) {
                        user.mode = statuses[index];
                        break;
                     }
                  }
               }
            }
         }
      }
   }

   public static boolean isChatVisible() {
      return chatFrame != null && chatFrame.visible;
   }

   /**
    * For each entry in a search reply, copies its mode to every same-named contact and chat entry
    * and marks them dirty, so their online state follows the fresh results.
    */
   private static void mergeStatuses(ArrayList list) {
      try {
         if(list != null && list.size() > 0) {
            for(int index = 0; index < list.size(); index++) {
               try {
                  PhotoInfo source = (PhotoInfo)list.get(index);
                  if(source != null) {
                     if(ContactListPanel.contactList != null) {
                        for(int item = 0; item < ContactListPanel.contactList.size(); item++) {
                           PhotoInfo target = (PhotoInfo)ContactListPanel.contactList.get(item);
                           if(target != null && source.name != null && target.name != null && source.name.equals(target.name)) {
                              target.mode = source.mode;
                              target.dirty = true;
                           }
                        }
                     }
                     if(ChatListView.contacts != null) {
                        for(int item = 0; item < ChatListView.contacts.size(); item++) {
                           PhotoInfo target = (PhotoInfo)ChatListView.contacts.get(item);
                           if(target != null && source.name != null && target.name != null && source.name.equals(target.name)) {
                              target.mode = source.mode;
                              target.dirty = true;
                           }
                        }
                     }
                  }
               } catch (Throwable ignored) {
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Linear scan of the deleted list. Null slots, which a partial load can leave, are skipped, and
    * a null account is never deleted.
    */
   public static boolean isDeleted(String account) {
      if(account != null) {
         try {
            for(int index = 0; index < deletedNames.length; index++) {
               if(deletedNames[index] != null && account.equals(deletedNames[index])) {
                  return true;
               }
            }
            return false;
         } catch (Throwable ignored) {
         }
      }
      return false;
   }

   /**
    * Removes only the first result with this name, under the results lock. If an entry with a null
    * name is met first, the exception is swallowed and false is returned.
    */
   private static boolean removeResult(String account) {
      if(account == null) {
         return false;
      }
      try {
         synchronized(results) {
            for(int index = 0; index < results.size(); index++) {
               if(((PhotoInfo)results.get(index)).name.equals(account)) {
                  results.remove(index);
                  return true;
               }
            }
         }
      } catch (Throwable ignored) {
      }
      return false;
   }

   /**
    * Releases each result's thumbnail through FrameCursor before clearing the list in place.
    * Callers that start over then replace results with a new list.
    */
   static void clearResults() {
      ArrayList list = results;
      try {
         if(list != null) {
            for(int index = 0; index < results.size(); index++) {
               PhotoInfo user = (PhotoInfo)results.get(index);
               if(user != null) {
                  FrameCursor.release(user.thumbnail);
               }
            }
            results.clear();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Gathers the distinct names from the contact and chat lists and sends them in a relay packet
    * of kind 19. Nothing is sent when both lists are empty.
    */
   private static void requestStatuses() {
      try {
         ArrayList names = null;
         if(ContactListPanel.contactList != null) {
            for(int index = 0; index < ContactListPanel.contactList.size(); index++) {
               PhotoInfo user = (PhotoInfo)ContactListPanel.contactList.get(index);
               if(user != null) {
                  boolean found = false;
                  if(names != null) {
                     for(int item = 0; item < names.size(); item++) {
                        String name = (String)names.get(item);
                        if(name != null && name.equals(user.name)) {
                           found = true;
                           break;
                        }
                     }
                  }
                  if(!found) {
                     if(names == null) {
                        names = new ArrayList();
                     }
                     names.add(user.name);
                  }
               }
            }
         }
         if(ChatListView.contacts != null) {
            for(int index = 0; index < ChatListView.contacts.size(); index++) {
               PhotoInfo user = (PhotoInfo)ChatListView.contacts.get(index);
               if(user != null) {
                  boolean found = false;
                  if(names != null) {
                     for(int item = 0; item < names.size(); item++) {
                        String name = (String)names.get(item);
                        if(name != null && name.equals(user.name)) {
                           found = true;
                           break;
                        }
                     }
                  }
                  if(!found) {
                     if(names == null) {
                        names = new ArrayList();
                     }
                     names.add(user.name);
                  }
               }
            }
         }
         if(names != null && names.size() > 0) {
            int size = names.size();
            byte[][] encoded = new byte[size][];
            int total = 4;
            for(int index = 0; index < names.size(); index++) {
               String name = (String)names.get(index);
               if(name == null) {
                  // A null name is encoded as an empty string, so the count written below still
                  // matches the number of entries.
                  name = "";
               }
               encoded[index] = ByteCodec.encodeUtf8Prefixed(name);
               total += encoded[index].length;
            }
            // 4-byte count followed by the encoded names
            byte[] data = new byte[total];
            byte[] countBytes = ByteCodec.encodeInt(size);
            System.arraycopy(countBytes, 0, data, 0, countBytes.length);
            int offset = 4;
            for(int index = 0; index < names.size(); index++) {
               System.arraycopy(encoded[index], 0, data, offset, encoded[index].length);
               offset += encoded[index].length;
            }
            Frame packet = new Frame();
            packet.kind = 19;
            packet.data = data;
            ChatManager.sendRelayMessage(packet);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Records the current criteria as the saved baseline for release2's change test.
    */
   private static void snapshotSearch() {
      prevSex = searchSex;
      prevMarry = searchMarry;
      prevLowAge = searchLowAge;
      prevHighAge = searchHighAge;
      prevLowHigh = searchLowHigh;
      prevHighHigh = searchHighHigh;
      prevNowProvince = nowProvince;
      prevNowCity = nowCity;
      prevHomeProvince = homeProvince;
      prevHomeCity = homeCity;
      prevEducation = education;
      prevJob = job;
      prevBloodType = bloodType;
   }

   /**
    * Builds a space-separated key=value query and sends it as a relay packet of kind 71, starting
    * the relay thread first if there is none. A failure to send is shown to the user in a dialog
    * with the exception text.
    */
   public final void sendSearch(int limit) {
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(0);
      buffer.append("version=2");
      if(keyword != null && keyword.length() > 0) {
         int length = keyword.length();
         // keyword length is sent as four zero-padded digits
         buffer.append(" name=" + (length < 10 ? "000" + length
               : length < 100 ? "00" + length : length < 1000 ? "0" + length : "" + length) + keyword);
      } else {
         buffer.append(" limitnum=" + limit);
         buffer.append(" minLastActive=" + minLastActive);
         buffer.append(" maxLastActive=" + maxLastActive);
         if(searchSex > 0) {
            buffer.append(" sex=" + (int)searchSex);
         }
         if(searchMarry > 0) {
            buffer.append(" marry=" + (int)searchMarry);
         }
         if(searchLowAge > 0) {
            buffer.append(" lowage=" + searchLowAge);
         }
         if(searchHighAge > 0) {
            buffer.append(" highage=" + searchHighAge);
         }
         if(searchLowHigh > 0) {
            buffer.append(" lowhigh=" + searchLowHigh);
         }
         if(searchHighHigh > 0) {
            buffer.append(" highhigh=" + searchHighHigh);
         }
         // province and city are packed into the low four bytes of a long
         long nowAddress;
         // Province goes in bytes 0-1 and city in bytes 2-3. With no province the value is 0 and
         // nad is omitted, even if a city is set.
         if(nowProvince > 0) {
            byte[] provinceBytes = ByteCodec.encodeUnsignedShort(nowProvince);
            byte[] cityBytes = ByteCodec.encodeUnsignedShort(nowCity);
            byte[] packed = new byte[8];
            System.arraycopy(provinceBytes, 0, packed, 0, 2);
            System.arraycopy(cityBytes, 0, packed, 2, 2);
            for(int index = 4; index < 8; index++) {
               packed[index] = 0;
            }
            nowAddress = ByteCodec.decodeLong(packed, 0);
         } else {
            nowAddress = 0L;
         }
         if(nowAddress > 0L) {
            buffer.append(" nad=" + nowAddress);
         }
         long homeAddress;
         if(homeProvince > 0) {
            byte[] provinceBytes = ByteCodec.encodeUnsignedShort(homeProvince);
            byte[] cityBytes = ByteCodec.encodeUnsignedShort(homeCity);
            byte[] packed = new byte[8];
            System.arraycopy(provinceBytes, 0, packed, 0, 2);
            System.arraycopy(cityBytes, 0, packed, 2, 2);
            for(int index = 4; index < 8; index++) {
               packed[index] = 0;
            }
            homeAddress = ByteCodec.decodeLong(packed, 0);
         } else {
            homeAddress = 0L;
         }
         if(homeAddress > 0L) {
            buffer.append(" had=" + homeAddress);
         }
         if(job > 0) {
            buffer.append(" job=" + job);
         }
         if(bloodType > 0) {
            buffer.append(" AB=" + bloodType);
         }
         if(education > 0) {
            buffer.append(" education=" + education);
         }
         buffer.append(" online=0");
         // Without a usable device position both radii become 0. onSearchResults then finds no
         // ring step to take, so the search ends after this one request.
         if(TT365.latitude < 1e-06 || TT365.longitude < 1e-06) {
            latlonR1 = 0.0;
            latlonR2 = 0.0;
         }
         // These are the coordinates fixed by startSearch, which may be the fallback pair, not the
         // live device position.
         buffer.append(" lat=" + lat);
         buffer.append(" lon=" + lon);
         buffer.append(" latlonR1=" + latlonR1);
         buffer.append(" latlonR2=" + latlonR2);
      }
      String query = buffer.toString();
      Frame packet = new Frame();
      packet.kind = 71;
      packet.data = query.getBytes();
      try {
         if(ChatManager.relayThread == null) {
            ChatManager.startRelayThread();
         }
         ChatManager.sendRelayMessage(packet);
      } catch (Throwable e) {
         TT365.mainView.showDialog("失败！原因：" + e.toString(), 0, null);
      }
   }

   /**
    * Handles a press. The first open overlay in this order gets it: profile editor, weibo page,
    * photo album, chat frame, popup menu, filter panel. Otherwise the press goes to the bottom
    * bar, or else to the active tab's panel.
    */
   @Override
   public final void setSize(int x, int y) {
      try {
         if(profileEditor != null && !profileEditor.destroyed && profileEditor.active) {
            profileEditor.setSize(x, y);
         } else if(weiboPage != null && !weiboPage.closed && weiboPage.visible) {
            weiboPage.setSize(x, y);
         } else if(photoAlbum != null && !photoAlbum.closed && photoAlbum.visible) {
            photoAlbum.setSize(x, y);
         } else if(chatFrame != null && chatFrame.visible) {
            chatFrame.pointerPressed(x, y);
         } else if(TT365.popupMenu.visible) {
            if(TT365.popupMenu.contains(x, y)) {
               TT365.popupMenu.onPress(x, y);
            } else {
               // A press outside the open popup menu only hides it and repaints. It does not reach
               // anything underneath.
               TT365.popupMenu.visible = false;
               dialogDismissed = true;
               TT365.mainView.isReady2();
            }
         } else if(filterPanel != null && filterPanel.hasFocus) {
            filterPanel.onPress(x, y);
         } else {
            // Presses in the bottom bar never reach the panels, including presses that miss every
            // button.
            if(y >= bounds.top + bounds.height - bottomBarHeight) {
               for(int tab = 0; tab < 3; tab++) {
                  if(tabHitBoxes[tab].contains(x, y)) {
                     // The tab switches on press, not release. tabTouched makes the following
                     // release skip the bar's button handling.
                     tabTouched = true;
                     activeTab = tab;
                     drawToSurface();
                     return;
                  }
               }
               if(TT365.menuItemCount() > 0 && TT365.menuButton.contains(x, y)) {
                  TT365.menuButton.pressed = true;
                  TT365.menuButton.refresh();
                  return;
               }
               if(tabHitBoxes[3].contains(x, y)) {
                  closePressed = true;
                  drawToSurface();
               }
               return;
            }
            if(activeTab == 0) {
               nearbyPanel.setSize(x, y);
            } else if(activeTab == 1) {
               contactPanel.setSize(x, y);
            } else if(activeTab == 2) {
               chatListPanel.setSize(x, y);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Lays the three list panels out again above the bottom bar, whose height may have changed.
    */
   public final void relayout() {
      nearbyPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
      contactPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
      chatListPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
   }

   /**
    * Does nothing when the rectangle is unchanged. Otherwise it stores the new rectangle, replaces
    * the hit boxes with fresh ones whose positions only the next draw fills in, and lays out the
    * panels above the bar.
    */
   @Override
   public final void setBounds4(int x, int y, int width, int height) {
      if(this.bounds.left != x || this.bounds.top != y || this.bounds.width != width || this.bounds.height != height) {
         this.bounds.left = x;
         this.bounds.top = y;
         this.bounds.width = width;
         this.bounds.height = height;
         for(int index = 0; index < tabHitBoxes.length; index++) {
            tabHitBoxes[index] = new HitBox();
         }
         nearbyPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
         contactPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
         chatListPanel.setBounds4(this.bounds.left, this.bounds.top, this.bounds.width, this.bounds.height - bottomBarHeight);
      }
   }

   /**
    * Draws the first open overlay in the same order as input handling. Otherwise it draws a white
    * background, the active panel clipped above the bar, then the tab bar, close button and menu.
    * When the filter panel has focus, the page is drawn dimmed and the filter panel is drawn on
    * top.
    */
   @Override
   public final void draw(Canvas canvas) {
      try {
         int tab = 0;
         if(layoutDirty) {
            layoutDirty = false;
            bottomBarHeight = ChatLayout.screenHeight - ChatLayout.dividerY;
            relayout();
         }
         if(profileEditor != null && !profileEditor.destroyed && profileEditor.active) {
            profileEditor.draw(canvas);
         } else if(weiboPage != null && !weiboPage.closed && weiboPage.visible) {
            weiboPage.draw(canvas);
         } else if(photoAlbum != null && !photoAlbum.closed && photoAlbum.visible) {
            photoAlbum.draw(canvas);
         } else if(chatFrame != null && chatFrame.visible) {
            chatFrame.draw(canvas);
         } else {
            // REPLACE widens the clip to the whole screen before the page is drawn.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            if(filterPanel != null && filterPanel.hasFocus) {
               // dim the page while the filter panel is open
               ColorMatrix matrix = new ColorMatrix();
               // Scales red, green and blue by 0.5 and keeps alpha. A white pixel (255,255,255)
               // becomes about (127,127,127).
               matrix.set(new float[]{0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F,
                     0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
               paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
               paint.setColorFilter(ChatLayout.colorFilter);
            }
            try {
               paint.setARGB(255, 255, 255, 255);
               canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
               // While the filter has focus, only the dimmed background is drawn under it, with no
               // panel or tab bar.
               if(filterPanel == null || !filterPanel.hasFocus) {
                  canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height - bottomBarHeight, Region.Op.INTERSECT);
                  if(activeTab == 0) {
                     nearbyPanel.draw(canvas);
                  } else if(activeTab == 1) {
                     contactPanel.draw(canvas);
                  } else if(activeTab == 2) {
                     chatListPanel.draw(canvas);
                  }
                  // The clip is widened again so that the bar can be drawn below the panel area.
                  canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
                  paint.setARGB(255, 64, 64, 64);
                  canvas.drawRect(bounds.left, bounds.top + bounds.height - bottomBarHeight, bounds.left + bounds.width, bounds.top + bounds.height, paint);
                  paint.setARGB(255, 255, 255, 255);
                  int tabWidth;
                  // Starts at 2⅔ line heights and shrinks by 1 until four tabs fit the width or
                  // the floor of 2 line heights is reached. For example, with lineHeight 30 and
                  // width 300 it starts at 80 and ends at 75.
                  for(tabWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight * 2 / 3; tabWidth * 4 > bounds.width
                        && tabWidth > ChatLayout.lineHeight * 2; tabWidth--) {
                  }
                  int textY = bounds.top + bounds.height - bottomBarHeight + (bottomBarHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent - 1;
                  ArgbColor lineColor = new ArgbColor(ArgbColor.PALETTE_21, true);
                  int left = 0;
                  // Tabs are laid left to right from x = 0. Each tab's hit box is rewritten here,
                  // so tab hit tests follow the last drawn layout.
                  while(tab < tabNames.length) {
                     if(activeTab == tab) {
                        paint.setARGB(255, 192, 192, 192);
                        canvas.drawRect(left, bounds.top + bounds.height - bottomBarHeight, left + tabWidth, bounds.top + bounds.height, paint);
                        paint.setARGB(255, 0, 0, 255);
                     } else {
                        paint.setARGB(255, 255, 255, 255);
                     }
                     canvas.drawText(tabNames[tab], left + (tabWidth - paint.measureText(tabNames[tab])) / 2.0F, textY, paint);
                     tabHitBoxes[tab].left = left;
                     tabHitBoxes[tab].width = tabWidth;
                     tabHitBoxes[tab].top = bounds.top + bounds.height - bottomBarHeight;
                     tabHitBoxes[tab].height = bottomBarHeight;
                     paint.setColor(lineColor.getArgb());
                     canvas.drawLine(left + tabWidth - 1, tabHitBoxes[tab].top + 10, left + tabWidth - 1, tabHitBoxes[tab].top + tabHitBoxes[tab].height - 10, paint);
                     tab++;
                     left += tabWidth;
                  }
                  // The close button sits at the right end, 2 px in from the edge and inset 2 px
                  // from the top and bottom of the bar.
                  tabHitBoxes[3].left = bounds.left + bounds.width - tabWidth - 2;
                  tabHitBoxes[3].width = tabWidth;
                  tabHitBoxes[3].top = bounds.top + bounds.height - bottomBarHeight + 2;
                  tabHitBoxes[3].height = bottomBarHeight - 4;
                  paint.setARGB(255, 255, 255, 255);
                  canvas.drawText("关闭", tabHitBoxes[3].left + (tabHitBoxes[3].width - paint.measureText("关闭")) / 2.0F,
                        tabHitBoxes[3].top + (tabHitBoxes[3].height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent - 1, paint);
                  Bevel.drawBevel(canvas, tabHitBoxes[3].left, tabHitBoxes[3].top, tabHitBoxes[3].width, tabHitBoxes[3].height, false, closePressed);
                  int menuCount = TT365.menuItemCount();
                  if(menuCount > 0) {
                     // The menu button is a square as tall as the bar minus 4, placed half a line
                     // height to the left of the close button. Its position comes from the screen
                     // height and divider, not from bounds.
                     int size = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
                     int top = ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - size) / 2;
                     int menuLeft = tabHitBoxes[3].left - ChatLayout.lineHeight / 2 - size;
                     TT365.menuButton.setBounds(menuLeft, top, size, size);
                     TT365.menuButton.draw(canvas);
                     // The popup menu is drawn only when there is more than one menu item.
                     if(menuCount > 1 && TT365.popupMenu.visible) {
                        TT365.popupMenu.draw(canvas);
                     }
                  }
               }
            } catch (Throwable ignored) {
            }
            // Restores the normal color filter after the dimmed pass, before the filter panel
            // draws on top.
            if(filterPanel != null && filterPanel.hasFocus) {
               paint.setColorFilter(ChatLayout.colorFilter);
            }
            if(filterPanel != null && filterPanel.hasFocus) {
               filterPanel.draw(canvas);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Handles one search reply. It keeps new users who are not friends, not this account and not
    * deleted, and merges them into results. It then either finishes the search or sends a widened
    * request for the shortfall. Finally it starts thumbnail downloads and may show the
    * empty-result dialog. A null reply is treated as empty.
    */
   public final void onSearchResults(ArrayList list) {
      try {
         if(list == null) {
            list = new ArrayList();
         }
         if(!showEmptyHint) {
            TT365View.mode = 0;
         }
         ArrayList requests;
         if(list != null && list.size() > 0) {
            synchronized(results) {
               int oldSize = results.size();
               for(int index = 0; index < list.size(); index++) {
                  PhotoInfo user = (PhotoInfo)list.get(index);
                  if(TT365.findFriend(user.name) == null && !user.name.equals(TT365.myAccount) && !isDeleted(user.name)) {
                     // Example: with minLastActive 0 and uploadIds 50 then 40, the first sets max
                     // and min to 50, and the second lowers min to 40.
                     if(user.uploadId > maxLastActive) {
                        maxLastActive = user.uploadId;
                     }
                     if(user.uploadId < minLastActive) {
                        minLastActive = user.uploadId;
                     }
                     if(minLastActive == 0L) {
                        minLastActive = user.uploadId;
                     }
                     // ranked entries are kept in ascending rank order
                     if(user.rank >= 0 && this.insertStart < results.size()) {
                        // The new entry goes after the last ranked entry with rank ≤ its own.
                        // Scanning stops at the first unranked entry. Example: ranks [1,3,5,-1]
                        // with a new rank 3 end at position 2, giving [1,3,3,5,-1]. Unranked users
                        // are appended.
                        int position = this.insertStart;
                        for(int item = this.insertStart; item < results.size(); item++) {
                           PhotoInfo other = (PhotoInfo)results.get(item);
                           if(other.rank < 0) {
                              break;
                           }
                           position = other.rank <= user.rank ? item + 1 : position;
                        }
                        if(position >= results.size()) {
                           results.add(user);
                        } else {
                           results.add(position, user);
                        }
                     } else {
                        results.add(user);
                     }
                     nearbyPanel.layoutDirty = true;
                  }
               }
               // Zero-based index of the last page. For example, 30 results give 0 and 31 give 1.
               pageCount = (results.size() - 1) / pageSize;
               if(pageSize < 0) {
                  pageSize = 0;
               }
               requests = null;
               // Every slot from the previous size to the end gets a request keyed by name and
               // photoId, and a thumbnail load.
               for(; oldSize < results.size(); oldSize++) {
                  PhotoInfo user = (PhotoInfo)results.get(oldSize);
                  if(requests == null) {
                     requests = new ArrayList();
                  }
                  TimedText request = new TimedText();
                  request.text = user.name;
                  request.time = user.photoId;
                  requests.add(request);
                  PhotoInfo.loadThumbnail(user);
               }
            }
            mergeStatuses(list);
            for(int index = 0; index < list.size(); index++) {
               PhotoInfo user = (PhotoInfo)list.get(index);
               // Users this account follows are flagged as starred in results and contacts, and
               // marked as having a new message in the chat list.
               if(TT365.findFriend(user.name) == null && !user.name.equals(TT365.myAccount) && !isDeleted(user.name) && TT365.isFollowed(user.name)) {
                  setFollowed(user.name, true);
                  ContactListPanel.setContactStarred(user.name, true);
                  ChatListView.setNewMessage(user.name, true);
               }
            }
         } else {
            requests = null;
         }
         int size;
         synchronized(results) {
            size = results.size();
         }
         // A name search is finished after one reply, so everything is marked as loaded.
         if(keyword != null && keyword.length() > 0) {
            noResults = true;
            allLoaded = true;
            TT365.mainView.resume();
            nearbyPanel.layoutDirty = true;
            if(TT365View.getSelectedPanel() == selectedPanel) {
               TT365.mainView.isReady2();
            }
         } else if(size < maxPages * pageSize) {
            // Example: maxPages 1, pageSize 30 and 12 results give missing 18, which becomes the
            // limit of the next widened request.
            int missing = maxPages * pageSize - size;
            boolean widened = false;
            // widen the search radius step by step while results are short
            if(list.size() != searchLimit) {
               // The equality tests work because the radii are only ever assigned these exact
               // literals. From startSearch the ring steps 0.1→0.2→1.0, then (1.0, 0.0), then R1
               // -1.0, and the next short reply ends the search.
               if(latlonR2 == 0.01) {
                  latlonR1 = latlonR2;
                  latlonR2 = 0.02;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR2 == 0.02) {
                  latlonR1 = latlonR2;
                  latlonR2 = 0.05;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR2 == 0.05) {
                  latlonR1 = latlonR2;
                  latlonR2 = 0.1;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR2 == 0.1) {
                  latlonR1 = latlonR2;
                  latlonR2 = 0.2;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR2 == 0.2) {
                  latlonR1 = latlonR2;
                  latlonR2 = 1.0;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR2 == 1.0) {
                  latlonR1 = latlonR2;
                  latlonR2 = 0.0;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else if(latlonR1 == 1.0) {
                  latlonR1 = -1.0;
                  minLastActive = 0L;
                  maxLastActive = 0L;
                  widened = true;
               } else {
                  noResults = true;
               }
            }
            if(widened) {
               searchLimit = missing;
               sendSearch(missing);
            } else {
               if(noResults) {
                  allLoaded = true;
               } else {
                  allLoaded = false;
               }
               TT365.mainView.resume();
               nearbyPanel.layoutDirty = true;
               if(TT365View.getSelectedPanel() == selectedPanel) {
                  TT365.mainView.isReady2();
               }
            }
         } else {
            if(noResults) {
               allLoaded = true;
            } else {
               allLoaded = false;
            }
            TT365.mainView.resume();
            nearbyPanel.layoutDirty = true;
            if(TT365View.getSelectedPanel() == selectedPanel) {
               TT365.mainView.isReady2();
            }
         }
         // The time is stamped before the sync thread starts, so any photo file written by it
         // counts as updated in onVisibilityChanged.
         if(requests != null && requests.size() > 0) {
            lastUploadTime = System.currentTimeMillis();
            ServerSyncThread thread = new ServerSyncThread(requests);
            thread.listener = this;
            thread.start();
         }
         // The empty-result dialog appears only once the search has given up with no results at
         // all.
         if(noResults && showEmptyHint && results.size() <= 0) {
            TT365.mainView.showDialog("无符合条件的用户！", 0, null);
         }
         if(noResults && !notified) {
            notified = true;
            requestStatuses();
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Only tells an open chat frame that input is shown. The argument is ignored.
    */
   @Override
   public final void setVisible(boolean shown) {
      if(chatFrame != null && chatFrame.visible) {
         chatFrame.onInputShown();
      }
   }

   /**
    * When finished, checks whether any result's photo file was modified at or after
    * lastUploadTime. It repaints only if repaintNow is set and at least one file is newer.
    */
   @Override
   public final void onVisibilityChanged(boolean finished, boolean repaintNow) {
      if(finished) {
         boolean updated = false;
         try {
            for(int index = 0; index < results.size(); index++) {
               PhotoInfo user = (PhotoInfo)results.get(index);
               File file = new File(TT365.photoDir, user.photoId + ".ttjpg");
               updated = file.exists() && file.lastModified() >= lastUploadTime ? true : updated;
            }
         } catch (Throwable ignored) {
         }
         if(repaintNow && updated) {
            TT365.mainView.isReady2();
         }
      }
   }

   /**
    * Applies the filter dialog's values to the static criteria. If any criterion differs from the
    * snapshot, it rewrites NBSearch.txt with only the non-zero values and re-snapshots. It then
    * records the auto-search choice and clears the dialog. Results are rebuilt if the criteria
    * changed or pendingClose is set.
    */
   @Override
   public final void release2() {
      try {
         boolean changed = false;
         searchSex = filterPanel.genderIndex;
         searchMarry = filterPanel.maritalIndex;
         searchLowAge = filterPanel.minAge;
         searchHighAge = filterPanel.maxAge;
         searchLowHigh = filterPanel.minHeight;
         searchHighHigh = filterPanel.maxHeight;
         nowProvince = filterPanel.locationProvince;
         nowCity = filterPanel.locationCity;
         homeProvince = filterPanel.ancestralProvince;
         homeCity = filterPanel.ancestralCity;
         education = filterPanel.educationIndex;
         job = filterPanel.industryIndex;
         bloodType = filterPanel.bloodTypeIndex;
         // The keyword is copied but is not part of the change test below, so on its own it
         // triggers a new search only through pendingClose.
         keyword = filterPanel.nameInput;
         if(prevSex != searchSex || prevMarry != searchMarry || prevLowAge != searchLowAge || prevHighAge != searchHighAge
               || prevLowHigh != searchLowHigh || prevHighHigh != searchHighHigh || prevNowProvince != nowProvince
               || prevNowCity != nowCity || prevHomeProvince != homeProvince || prevHomeCity != homeCity
               || prevEducation != education || prevJob != job || prevBloodType != bloodType) {
            try {
               File file = new File(TT365.settingsDir, "NBSearch.txt");
               if(file.exists()) {
                  try {
                     file.delete();
                  } catch (Throwable ignored) {
                  }
               }
               FileOutputStream stream = null;
               try {
                  file.createNewFile();
                  stream = new FileOutputStream(file);
                  if(searchSex > 0) {
                     stream.write(("sex=" + (int)searchSex + "\r\n").getBytes());
                  }
                  if(searchMarry > 0) {
                     stream.write(("marry=" + (int)searchMarry + "\r\n").getBytes());
                  }
                  if(searchLowAge > 0) {
                     stream.write(("lowage=" + searchLowAge + "\r\n").getBytes());
                  }
                  if(searchHighAge > 0) {
                     stream.write(("highage=" + searchHighAge + "\r\n").getBytes());
                  }
                  if(searchLowHigh > 0) {
                     stream.write(("lowhigh=" + searchLowHigh + "\r\n").getBytes());
                  }
                  if(searchHighHigh > 0) {
                     stream.write(("highhigh=" + searchHighHigh + "\r\n").getBytes());
                  }
                  long nowAddress;
                  if(nowProvince > 0) {
                     byte[] provinceBytes = ByteCodec.encodeUnsignedShort(nowProvince);
                     byte[] cityBytes = ByteCodec.encodeUnsignedShort(nowCity);
                     byte[] packed = new byte[8];
                     System.arraycopy(provinceBytes, 0, packed, 0, 2);
                     System.arraycopy(cityBytes, 0, packed, 2, 2);
                     for(int index = 4; index < 8; index++) {
                        packed[index] = 0;
                     }
                     nowAddress = ByteCodec.decodeLong(packed, 0);
                  } else {
                     nowAddress = 0L;
                  }
                  if(nowAddress > 0L) {
                     stream.write(("nowaddress=" + nowAddress + "\r\n").getBytes());
                  }
                  long homeAddress;
                  if(homeProvince > 0) {
                     byte[] provinceBytes = ByteCodec.encodeUnsignedShort(homeProvince);
                     byte[] cityBytes = ByteCodec.encodeUnsignedShort(homeCity);
                     byte[] packed = new byte[8];
                     System.arraycopy(provinceBytes, 0, packed, 0, 2);
                     System.arraycopy(cityBytes, 0, packed, 2, 2);
                     for(int index = 4; index < 8; index++) {
                        packed[index] = 0;
                     }
                     homeAddress = ByteCodec.decodeLong(packed, 0);
                  } else {
                     homeAddress = 0L;
                  }
                  if(homeAddress > 0L) {
                     stream.write(("homeaddress=" + homeAddress + "\r\n").getBytes());
                  }
                  if(job > 0) {
                     stream.write(("job=" + job + "\r\n").getBytes());
                  }
                  if(bloodType > 0) {
                     stream.write(("AB=" + bloodType + "\r\n").getBytes());
                  }
                  if(education > 0) {
                     stream.write(("education=" + education + "\r\n").getBytes());
                  }
                  stream.flush();
               } catch (Throwable e) {
                  e.printStackTrace();
               }
               FileUtil.syncAndClose(stream);
            } catch (Throwable ignored) {
            }
            changed = true;
            snapshotSearch();
         }
         // Each panel mode has its own marker file in the settings directory. The file exists
         // exactly when the reminder box is unchecked.
         if(filterPanel.panelMode == 1) {
            boolean autoSearch = filterPanel.reminderChecked;
            try {
               File file = new File(TT365.settingsDir, "SearchConNoAuto.txt");
               if(!autoSearch) {
                  if(!file.exists()) {
                     file.createNewFile();
                  }
               } else if(file.exists()) {
                  file.delete();
               }
            } catch (Throwable ignored) {
            }
         } else if(filterPanel.panelMode == 2) {
            boolean autoSearch = filterPanel.reminderChecked;
            try {
               File file = new File(TT365.settingsDir, "NearByConNoAuto.txt");
               if(!autoSearch) {
                  if(!file.exists()) {
                     file.createNewFile();
                  }
               } else if(file.exists()) {
                  file.delete();
               }
            } catch (Throwable ignored) {
            }
         } else if(filterPanel.panelMode == 3) {
            boolean autoSearch = filterPanel.reminderChecked;
            try {
               File file = new File(TT365.settingsDir, "GGSearchConNoAuto.txt");
               if(!autoSearch) {
                  if(!file.exists()) {
                     file.createNewFile();
                  }
               } else if(file.exists()) {
                  file.delete();
               }
            } catch (Throwable ignored) {
            }
         }
         if(filterPanel != null) {
            filterPanel.hasFocus = false;
         }
         if(filterPanel.pendingClose || changed) {
            clearResults();
            results = new ArrayList();
         }
         // The page is redrawn without the filter before startSearch posts its wait notice and
         // sends the query.
         drawToSurface();
         if(filterPanel.pendingClose || changed) {
            startSearch();
         }
         filterPanel = null;
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Handles a drag. The first open overlay gets it, then the filter panel. Otherwise it goes to
    * the active tab's panel, but only while that panel reports a touch in progress.
    */
   @Override
   public final void setPosition(int x, int y) {
      try {
         if(profileEditor != null && !profileEditor.destroyed && profileEditor.active) {
            profileEditor.setPosition(x, y);
         } else if(weiboPage != null && !weiboPage.closed && weiboPage.visible) {
            weiboPage.setPosition(x, y);
         } else if(photoAlbum != null && !photoAlbum.closed && photoAlbum.visible) {
            photoAlbum.setPosition(x, y);
         } else if(chatFrame != null && chatFrame.visible) {
            chatFrame.pointerDragged(x, y);
         } else if(filterPanel != null && filterPanel.hasFocus) {
            filterPanel.onDrag(x, y);
         } else if(activeTab == 0 && nearbyPanel.touchDown) {
            nearbyPanel.setPosition(x, y);
         } else if(activeTab == 1 && contactPanel.touchActive) {
            contactPanel.setPosition(x, y);
         } else if(activeTab == 2 && chatListPanel.touchActive) {
            chatListPanel.setPosition(x, y);
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Pauses the screen if it is playing, and closes text input when an input mode is active or
    * force is set. It then tells an open chat frame that input is hidden.
    */
   @Override
   public final void setEnabled(boolean force) {
      if(TT365.screen.playing) {
         TT365.mainView.pause2();
      }
      if(TT365.inputMode != 0 || force) {
         TT365.inputTarget = null;
         TT365.mainView.postEvent("TT_InputE", "N");
      }
      if(chatFrame != null) {
         chatFrame.onInputHidden();
      }
   }

   /**
    * Closes the filter dialog without applying its values, then redraws.
    */
   @Override
   public final void reset() {
      try {
         if(filterPanel != null) {
            filterPanel.hasFocus = false;
         }
         filterPanel = null;
         drawToSurface();
      } catch (Throwable ignored) {
      }
   }

   /**
    * Handles a release, routed like setSize. After a tab press only tabTouched is cleared.
    * Otherwise the filter, menu button, popup and close button get the release in turn. A touched
    * panel on the active tab still receives the release afterwards.
    */
   @Override
   public final void setScroll(int x, int y) {
      try {
         if(profileEditor != null && !profileEditor.destroyed && profileEditor.active) {
            profileEditor.setScroll(x, y);
         } else if(weiboPage != null && !weiboPage.closed && weiboPage.visible) {
            weiboPage.setScroll(x, y);
         } else if(photoAlbum != null && !photoAlbum.closed && photoAlbum.visible) {
            photoAlbum.setScroll(x, y);
         } else if(chatFrame != null && chatFrame.visible) {
            chatFrame.pointerReleased(x, y);
         } else {
            if(tabTouched) {
               tabTouched = false;
            } else {
               if(filterPanel != null && filterPanel.hasFocus) {
                  filterPanel.onRelease(x, y);
                  return;
               }
               if(TT365.menuButton.pressed) {
                  TT365.menuButton.pressed = false;
                  // The menu opens only if the release lands on the menu button as well. A release
                  // elsewhere just redraws the button unpressed.
                  if(TT365.menuButton.contains(x, y)) {
                     TT365.openMenu((Refreshable)this);
                     return;
                  }
                  drawToSurface();
                  return;
               }
               if(TT365.popupMenu.visible) {
                  TT365.popupMenu.onRelease(x, y);
                  return;
               }
               if(closePressed) {
                  closePressed = false;
                  drawToSurface();
                  // The close dialog is raised only when the release lands inside the close box
                  // and TT365.askOnClose is set. Otherwise the close press only repaints.
                  if(tabHitBoxes[3].contains(x, y) && TT365.askOnClose) {
                     TT365.dialogType = DialogType.CLOSE;
                     TT365.askDialogId = TT365.dialogType;
                     TT365.mainView.log("TT_AskDia");
                  }
               }
            }
            if(activeTab == 0 && nearbyPanel.touchDown) {
               nearbyPanel.setScroll(x, y);
            } else if(activeTab == 1 && contactPanel.touchActive) {
               contactPanel.setScroll(x, y);
            } else if(activeTab == 2 && chatListPanel.touchActive) {
               chatListPanel.setScroll(x, y);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens the filter dialog in panel mode 2, seeded with the current criteria and inset 1 px at
    * the sides and 30 px at top and bottom. clear sets pendingClose, so applying it always clears
    * results and searches again.
    */
   public final void showFilter(boolean clear) {
      filterPanel = new SearchFilterPanel(2, kind);
      filterPanel.pendingClose = clear;
      filterPanel.genderIndex = searchSex;
      filterPanel.maritalIndex = searchMarry;
      filterPanel.minAge = searchLowAge;
      filterPanel.maxAge = searchHighAge;
      filterPanel.minHeight = searchLowHigh;
      filterPanel.maxHeight = searchHighHigh;
      filterPanel.locationProvince = nowProvince;
      filterPanel.locationCity = nowCity;
      filterPanel.ancestralProvince = homeProvince;
      filterPanel.ancestralCity = homeCity;
      filterPanel.educationIndex = education;
      filterPanel.industryIndex = job;
      filterPanel.bloodTypeIndex = bloodType;
      filterPanel.setBounds(bounds.left + 1, bounds.top + 30, bounds.width - 2, bounds.height - 60);
      filterPanel.listener = this;
      filterPanel.hasFocus = true;
   }

   /**
    * Marks the page destroyed, tears down and nulls every panel and overlay, and clears the shared
    * results. Because chatFrame is static, the chat window is disposed for all instances.
    */
   @Override
   public final void reset2() {
      destroyed = true;
      if(nearbyPanel != null) {
         nearbyPanel.reset2();
         nearbyPanel = null;
      }
      if(contactPanel != null) {
         contactPanel.reset2();
         contactPanel = null;
      }
      if(chatListPanel != null) {
         chatListPanel.reset2();
         chatListPanel = null;
      }
      if(profileEditor != null) {
         profileEditor.reset2();
         profileEditor = null;
      }
      if(weiboPage != null) {
         weiboPage.close();
         weiboPage = null;
      }
      if(photoAlbum != null) {
         photoAlbum.reset2();
         photoAlbum = null;
      }
      if(chatFrame != null) {
         chatFrame.dispose();
         chatFrame = null;
      }
      clearResults();
   }

   /**
    * Back handling: an open chat frame goes back and the event is consumed. Otherwise false is
    * returned.
    */
   @Override
   public final boolean isFinished() {
      if(chatFrame != null && chatFrame.visible) {
         chatFrame.goBack();
         return true;
      }
      return false;
   }

   /**
    * Draws nothing until the screen's frame counter reaches its minimum or maximum. Before stage 3
    * it asks the screen to redraw itself. From stage 3 it locks a canvas over this page's
    * rectangle, draws, and posts only if the lock succeeded.
    */
   @Override
   public final void drawToSurface() {
      try {
         if(TT365.screen != null && (TT365.screen.frameCounter >= TT365.screen.minFrames || TT365.screen.frameCounter >= TT365.screen.maxFrames)) {
            if(TT365.screen.stage < 3) {
               TT365.screen.isReady2();
            } else {
               Canvas canvas = null;
               boolean locked = false;
               try {
                  canvas = TT365.screen.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                  if(canvas != null) {
                     locked = true;
                     draw(canvas);
                  }
               } catch (Throwable ignored) {
               }
               if(locked) {
                  try {
                     TT365.screen.holder.unlockCanvasAndPost(canvas);
                  } catch (Throwable ignored) {
                  }
               }
            }
         }
      } catch (Throwable ignored) {
      }
   }

   @Override
   public final boolean isPlaying() {
      return true;
   }

   /**
    * True only while the main view is not running, no overlay is set, and this page is the
    * selected listener.
    */
   @Override
   public final boolean isReady() {
      return !TT365.mainView.running && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
   }

   @Override
   public final void release() {
   }

   @Override
   public final com.tt365.util.Frame getController() {
      com.tt365.util.Frame rect = new com.tt365.util.Frame();
      rect.left = 0;
      rect.top = TT365.titleBarHeight;
      rect.width = ChatLayout.screenWidth;
      rect.height = ChatLayout.screenHeight - rect.top;
      return rect;
   }

   /**
    * Uses the same overlay checks as the input and draw routing, plus the focused filter panel.
    */
   public final boolean hasOverlay() {
      return profileEditor != null && !profileEditor.destroyed && profileEditor.active
            || weiboPage != null && !weiboPage.closed && weiboPage.visible
            || photoAlbum != null && !photoAlbum.closed && photoAlbum.visible
            || chatFrame != null && chatFrame.visible || filterPanel != null && filterPanel.hasFocus;
   }

   /**
    * Releases the thumbnails, starts an empty result list and restores the paging defaults, so
    * more pages can be loaded again.
    */
   public final void resetResults() {
      clearResults();
      results = new ArrayList();
      pageSize = 30;
      pageStep = 1;
      maxPages = 1;
      pageCount = 0;
      allLoaded = false;
   }

   /**
    * Starts a fresh search from the inner ring with radii 0 to 0.1 and a limit of 30. If either
    * device coordinate is at or below 1e-06, the fixed fallback coordinates are used instead.
    */
   public final void startSearch() {
      notified = false;
      noResults = false;
      searchLimit = 30;
      lat = TT365.latitude;
      lon = TT365.longitude;
      if(lat <= 1e-06 || lon <= 1e-06) {
         lat = 31.130482;
         lon = 121.327316;
      }
      searchStep = 1;
      latlonR1 = 0.0;
      latlonR2 = 0.1;
      minLastActive = 0L;
      maxLastActive = 0L;
      resetResults();
      if(showEmptyHint) {
         TT365.mainView.postEventWithLevel("请稍等", "查找中...", TT365View.waitType);
      }
      sendSearch(searchLimit);
   }

   /**
    * Opens the popup menu above the menu button, centred on it and clamped to the right screen
    * edge. Example: lineHeight 24 gives width 198 and a row height of 44 (line+20 beats 40), so
    * three items make a height of 137.
    */
   @Override
   public final void refresh2() {
      int width = ChatLayout.lineHeight * 7 + 30;
      int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
      int rowHeight = itemHeight < ChatLayout.lineHeight + 20 ? ChatLayout.lineHeight + 20 : itemHeight;
      int menuCount = TT365.menuItemCount();
      // Room for at least two rows is kept even when fewer menu items exist.
      int height = rowHeight * (menuCount >= 2 ? menuCount : 2) + 5;
      int left = TT365.menuButton.bounds.left + TT365.menuButton.bounds.width / 2 - width / 2;
      int x = left + width > ChatLayout.screenWidth ? ChatLayout.screenWidth - width : left;
      TT365.popupMenu.height = rowHeight; // the list's row height, as BackgroundScreen.refresh2 gives it
      TT365.popupMenu.setBounds(x, TT365.menuButton.bounds.top - 1 - height, width, height);
      TT365.popupMenu.visible = true;
      drawToSurface();
   }
   /** The user whose display name the friendAlias input edits: the one picked on the open tab. */
   public final PhotoInfo selectedUser() {
      return activeTab == 0 ? NearbyPanel.selectedUser : activeTab == 1 ? ContactListPanel.selectedContact : ChatListView.selectedContact;
   }
}
