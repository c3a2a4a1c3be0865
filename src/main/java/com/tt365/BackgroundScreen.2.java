package com.tt365;

import com.tt365.editor.FileCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.storage.ChatHistoryStore;
import com.tt365.storage.ShowNameStore;
import com.tt365.storage.ZuStore;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import java.util.Timer;

/**
 * Screen that owns the shared list widgets, the profile and group popup menus, and the handling of
 * text typed into the input field. Most widgets are static, so every instance shares them.
 */
public final class BackgroundScreen extends BaseView implements FileCallback, Redrawable, Resettable, Tickable, MenuListener, ItemClickListener, Sizable, InputListener, com.tt365.net.imagepicker.FileCallback {
   public static BitmapHolder hbgImage2 = null;
   public static ScrollableList contactMenu = null;
   public static ScrollableList avatarItem = null;
   public static ScrollableList friendItem = null;
   public static ScrollableList downArrow = null;
   public static ScrollableList chatPanel2 = null;
   public static ScrollableList blockItem = null;
   public static ScrollableList chatGroupMenu = null;
   public static ScrollableList blacklistMenuSource = null;
   public static ScrollableList backButton = null;
   public static ScrollableList blacklistMenu = null;
   public static ScrollableList eleventhOverlay = null;
   public static ScrollableList actionPad = null;
   public static ScrollableList dpadLeft = null;
   public static ScrollableList dpadRight = null;
   public static ScrollableList badgeItem = null;
   public static TreeNode activeItem = null;
   public static ScrollableList backgroundItem = null;
   public static BrightnessPopup dialog = null;
   public static ScrollableList brightnessItem = null;
   /**
    * These defaults of 5 apply only until initLayoutSizes first runs. After that they are derived
    * from BaseView.lineHeight.
    */
   public static int leftMargin = 5;
   public static int iconMargin = 5;
   public static int minPanelHeight = 5;
   public static int iconGap = 5;
   public static int minIconSize = 5;
   public static int markerWidth = 5;
   public static int minSpacing2 = 5;
   public static int markerHeight = 5;
   public int scrollOffset10 = 0;
   public boolean enabled = true;
   public int rowHeight = 22;
   public ScrollableList actionPanel = null;
   public boolean handled = false;
   public Timer refreshTimer = null;
   public PollTask2 inputTask = null;
   public Timer blinkTimer = null;
   public UpdateTask blinkTask = null;

   private static void initProfileMenu() {
      if (activeItem != null) {
         // Three menus. The first is for an item whose remark equals the current name. The second
         // is for an item whose parent's name equals the current name, and adds "删除此人". The third
         // is for everyone else.
         if (activeItem.remark != null && activeItem.remark.equals(TT365.currentName)) {
            String[] labels = new String[]{"修改显示名", "我在本群的签名", "固定位置于", "微博", "相册", "资料"};
            backButton.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            backButton.hasArrow = drawables;
         } else if (activeItem.parent.name != null && activeItem.parent.name.equals(TT365.currentName)) {
            String[] idx = new String[]{"打开私聊窗口", "删除此人", "修改显示名", "固定位置于", "微博", "相册", "资料", "设置"};
            backButton.labels = idx;
            boolean[] labels = new boolean[idx.length];

            for(int i = 0; i < labels.length; ++i) {
               labels[i] = false;
            }

            // The arrow marks "设置", the last label. If labels are added or reordered, this index
            // must move with it.
            labels[7] = true;
            backButton.hasArrow = labels;
         } else {
            String[] idx = new String[]{"打开私聊窗口", "修改显示名", "固定位置于", "微博", "相册", "资料", "设置"};
            backButton.labels = idx;
            boolean[] labels = new boolean[idx.length];

            for(int i = 0; i < labels.length; ++i) {
               labels[i] = false;
            }

            // The arrow marks "设置" at index 6 of this shorter list.
            labels[6] = true;
            backButton.hasArrow = labels;
         }
      }

   }

   private static void initGroupMenu() {
      if (activeItem != null) {
         // The stored mode is loaded into the item's detail before the menu is built.
         byte mode = ChatHistoryStore.readChatHistory(activeItem.chatId, true);
         activeItem.detail.mode = mode;
         if (activeItem.name != null && TT365.currentName.equals(activeItem.name)) {
            String[] labels = new String[]{"打开群聊窗口", "头像尺寸", "发布群最新动态", "群详情", "添加成员", "排序", "删除该群"};
            blacklistMenuSource.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            // The arrow marks "排序". It is at index 5 here and at index 4 in the non-owner list
            // below.
            drawables[5] = true;
            blacklistMenuSource.hasArrow = drawables;
            // Check marks are cleared every time the menu is rebuilt.
            boolean[] checkedItems = new boolean[blacklistMenuSource.labels.length];

            for(int i = 0; i < checkedItems.length; ++i) {
               checkedItems[i] = false;
            }

            blacklistMenuSource.checked = checkedItems;
         } else {
            String[] labels = new String[]{"打开群聊窗口", "头像尺寸", "群详情", "邀请他人加入", "排序", "删除该群"};
            blacklistMenuSource.labels = labels;
            boolean[] drawables = new boolean[labels.length];

            for(int i = 0; i < drawables.length; ++i) {
               drawables[i] = false;
            }

            drawables[4] = true;
            blacklistMenuSource.hasArrow = drawables;
            boolean[] checkedItems = new boolean[blacklistMenuSource.labels.length];

            for(int i = 0; i < checkedItems.length; ++i) {
               checkedItems[i] = false;
            }

            blacklistMenuSource.checked = checkedItems;
         }

      }
   }

   // Derives the layout metrics from the line height, only on the first call.
   private void initLayoutSizes() {
      if (this.enabled) {
         this.enabled = false;
         this.rowHeight = BaseView.lineHeight - 2;
         // Rounds an odd height up to the next even value. For example, lineHeight 25 gives 23,
         // which becomes 24.
         if (this.rowHeight % 2 == 1) {
            ++this.rowHeight;
         }

         // Each metric is a fraction of lineHeight with a lower bound. With lineHeight 30 the
         // results are 7, 15, 10, 10, 6, 5, 7 and 7. With lineHeight 12 most of them are clamped
         // up to their bounds.
         leftMargin = BaseView.lineHeight / 4;
         if (leftMargin < 2) {
            leftMargin = 2;
         }

         iconMargin = BaseView.lineHeight / 2;
         if (iconMargin < 8) {
            iconMargin = 8;
         }

         minPanelHeight = BaseView.lineHeight / 3;
         if (minPanelHeight < 5) {
            minPanelHeight = 5;
         }

         iconGap = BaseView.lineHeight / 3;
         if (iconGap < 5) {
            iconGap = 5;
         }

         minIconSize = BaseView.lineHeight / 5;
         if (minIconSize < 2) {
            minIconSize = 2;
         }

         markerWidth = BaseView.lineHeight / 6;
         if (markerWidth < 2) {
            markerWidth = 2;
         }

         minSpacing2 = BaseView.lineHeight / 4;
         if (minSpacing2 < 2) {
            minSpacing2 = 2;
         }

         markerHeight = BaseView.lineHeight / 4;
         if (markerHeight < 5) {
            markerHeight = 5;
         }

         this.layoutHints();
      }

   }

   /**
    * Cancel failures are ignored, and both fields are always cleared. Repeated calls therefore
    * just leave them null.
    */
   private void stopInputTimer() {
      try {
         if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
         }
      } catch (Throwable ignored) {
         ;
      }

      this.inputTask = null;
      this.refreshTimer = null;
   }

   private boolean submitInput() {
      // The submitted flag is set before the input is applied, even when applyInput rejects it.
      TT365.inputSubmitted = true;
      if (TT365.surfaceView != null && TT365.surfaceView.active) {
         TT365.mainView.reset();
      }

      return this.applyInput();
   }

   private boolean applyInput() {
      boolean result = false;
      // An inputType of 0 or less means no input is pending. Nothing changes and false is
      // returned.
      if (TT365.inputType > 0) {
         result = true;
         // handled stays true even if the signature check below returns false.
         this.handled = true;
         String text = "";
         if (TT365.instance != null && TT365.inputField != null) {
            text = TT365.inputField.getText().toString();
         }

         if (text == null) {
            text = "";
         }

         if (TT365.inputType == InputIds.MY_SIGNATURE) {
            // An empty entry is ignored rather than clearing the signature.
            if (!text.equals("")) {
               ChatManager.setSignature(text);
            }
         } else if (TT365.inputType == InputIds.SIGNATURE) {
            String mySignature = TT365.currentItem.signature;
            if (text != null && !text.equals("")) {
               // Text over 90 characters is rejected. The early return skips clearing
               // keyboardCallback and recording the event.
               if (text.length() > 90) {
                  TT365.mainView.showMessage("签名不能超过90个字符！", 0, null);
                  return false;
               }
            } else {
               text = "";
            }

            TT365.currentItem.signature = text;
            // The change is sent only when the text differs from the previous value, with null
            // counted as "". The local signature is already updated even if sending fails.
            if (!text.equals(mySignature == null ? "" : mySignature)) {
               try {
                  DataBlock block = new DataBlock();
                  // Block type 22 carries the UTF-8 encoded signature.
                  block.type = 22;
                  byte[] encoded = ByteCodec.encodeUtf8Prefixed(TT365.currentItem.signature);
                  block.data = encoded;
                  ChatManager.sendMessage(block);
               } catch (Throwable e) {
                  TT365.mainView.showMessage("设置签名失败！原因：ex=" + e.toString(), 0, null);
               }
            }
         } else if (TT365.inputType != InputIds.GROUP_NAME && TT365.inputType != InputIds.REMARK) {
            if (TT365.inputType == InputIds.SHOW_NAME) {
               activeItem.showName = text;
               ShowNameStore.saveShowName(activeItem, text);
            }
         } else {
            // The group name and remark inputs share this branch and both write to remark.
            activeItem.remark = text;
            TreeNode[] members = activeItem.parent.children;
            if (members != null && members.length > 1) {
               // The last two children are left out of the saved list. For example, 5 children
               // save the first 3. With 0 or 1 children nothing is saved.
               int count = members.length - 2;
               TreeNode[] copy = new TreeNode[count];
               System.arraycopy(members, 0, copy, 0, count);
               ZuStore.saveZuList(copy, TT365.currentItem.itemId);
            }
         }

         // Cleared only after a successful apply, so the keyboard callback stays set when input is
         // rejected.
         TT365.keyboardCallback = null;
         TT365.mainView.recordEvent("TT_InputE", "N");
      }

      return result;
   }

   private void stopRefreshTimer() {
      try {
         if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
         }
      } catch (Throwable ignored) {
         ;
      }

      this.blinkTask = null;
      this.blinkTimer = null;
   }

   /**
    * Only these two lists are reset here, and no change is reported.
    */
   private static void resetListSelections() {
      if (dpadRight != null && dpadRight.dragging) {
         dpadRight.focusedRow = -1;
         dpadRight.dragging = false;
      }

      if (badgeItem != null && badgeItem.dragging) {
         badgeItem.focusedRow = -1;
         badgeItem.dragging = false;
      }

   }

   /**
    * Ends any drag on every widget and returns true if at least one was active. backgroundItem,
    * actionPanel and brightnessItem keep their focused row. The dialog uses its pressed flag
    * instead of dragging.
    */
   private boolean resetAllSelections() {
      boolean changed = false;
      if (contactMenu != null && contactMenu.dragging) {
         contactMenu.focusedRow = -1;
         contactMenu.dragging = false;
         changed = true;
      }

      if (avatarItem != null && avatarItem.dragging) {
         avatarItem.focusedRow = -1;
         avatarItem.dragging = false;
         changed = true;
      }

      if (chatPanel2 != null && chatPanel2.dragging) {
         chatPanel2.focusedRow = -1;
         chatPanel2.dragging = false;
         changed = true;
      }

      if (blockItem != null && blockItem.dragging) {
         blockItem.focusedRow = -1;
         blockItem.dragging = false;
         changed = true;
      }

      if (blacklistMenu != null && blacklistMenu.dragging) {
         blacklistMenu.focusedRow = -1;
         blacklistMenu.dragging = false;
         changed = true;
      }

      if (friendItem != null && friendItem.dragging) {
         friendItem.focusedRow = -1;
         friendItem.dragging = false;
         changed = true;
      }

      if (downArrow != null && downArrow.dragging) {
         downArrow.focusedRow = -1;
         downArrow.dragging = false;
         changed = true;
      }

      if (chatGroupMenu != null && chatGroupMenu.dragging) {
         chatGroupMenu.focusedRow = -1;
         chatGroupMenu.dragging = false;
         changed = true;
      }

      if (blacklistMenuSource != null && blacklistMenuSource.dragging) {
         blacklistMenuSource.focusedRow = -1;
         blacklistMenuSource.dragging = false;
         changed = true;
      }

      if (backButton != null && backButton.dragging) {
         backButton.focusedRow = -1;
         backButton.dragging = false;
         changed = true;
      }

      if (eleventhOverlay != null && eleventhOverlay.dragging) {
         eleventhOverlay.focusedRow = -1;
         eleventhOverlay.dragging = false;
         changed = true;
      }

      if (dpadLeft != null && dpadLeft.dragging) {
         dpadLeft.focusedRow = -1;
         dpadLeft.dragging = false;
         changed = true;
      }

      if (actionPad != null && actionPad.dragging) {
         actionPad.focusedRow = -1;
         actionPad.dragging = false;
         changed = true;
      }

      if (dpadRight != null && dpadRight.dragging) {
         dpadRight.focusedRow = -1;
         dpadRight.dragging = false;
         changed = true;
      }

      if (badgeItem != null && badgeItem.dragging) {
         badgeItem.focusedRow = -1;
         badgeItem.dragging = false;
         changed = true;
      }

      if (backgroundItem != null && backgroundItem.dragging) {
         backgroundItem.dragging = false;
         changed = true;
      }

      if (this.actionPanel != null && this.actionPanel.dragging) {
         this.actionPanel.dragging = false;
         changed = true;
      }

      if (dialog != null && dialog.pressed) {
         dialog.pressed = false;
         changed = true;
      }

      if (brightnessItem != null && brightnessItem.dragging) {
         brightnessItem.dragging = false;
         changed = true;
      }

      return changed;
   }

   // Maps a mode byte to an index: 0 -> 0, 1 -> 1, 2/3/5 -> 2, anything else -> 3.
   public static int mapModeToIndex(byte mode) {
      byte index = 1;
      switch (mode) {
         case 0:
            index = 0;
            break;
         case 1:
            index = 1;
            break;
         case 2:
         case 3:
         case 5:
            index = 2;
            break;
         case 4:
         default:
            index = 3;
      }

      return index;
   }
}
