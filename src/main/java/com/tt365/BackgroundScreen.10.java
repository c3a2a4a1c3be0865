package com.tt365;

import android.graphics.Paint;
import com.tt365.call.PhoneCallPanel;
import com.tt365.callback.FileCallback;
import com.tt365.net.BlacklistView;
import com.tt365.net.ChatManager;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.Packet;
import com.tt365.net.ProfileEditor;
import com.tt365.net.SearchResultPage;
import com.tt365.net.UploadTask;
import com.tt365.album.PhotoAlbumView;
import com.tt365.data.contacts.store;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.data.screen.ScreenCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.storage.IconCacheFile;
import com.tt365.storage.SearchAutoFlag;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.ui.ByteCodec;
import com.tt365.ui.Frame;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import java.util.Timer;

public final class BackgroundScreen extends BaseView implements FileCallback, Refreshable, Resettable,
        Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener, ScreenCallback {

    public static BitmapHolder[] cachedLabels = new BitmapHolder[2];

    public static HitBox boundsRect = new HitBox();
    public static boolean highlight = false;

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

    public static int backgroundMode = 0;
    public static int backgroundValue = 0;
    public static ScrollableList backgroundItem = null;

    public static BrightnessPopup dialog = null;

    public static ScrollableList brightnessItem = null;

    public static ProfileEditor chatWindow = null;
    public static store chatScreen = null;
    public static PhotoAlbumView albumWindow = null;

    public static GroupNewsPanel groupNewsWindow = null;

    public static ChatFrame activeGame = null;
    public static GroupInfoScreen errorScreen = null;
    public static ArgbColor colorNone = new ArgbColor(0, false);
    public static ArgbColor colorGray = new ArgbColor(64, 64, 64);
    public static int colorTarget = -1;
    public static boolean backgroundChanged = false;

    public int scrollOffset10 = 0;
    public Frame dirtyRect = new Frame();
    public boolean enabled = true;
    public int dragDirection = 0;
    public int activePointerId = -1;
    public int hoverIndex = -1;
    public boolean expanded = false;
    public int firstVisibleIndex = 0;
    public int lastTouchY = 0;
    public boolean dragging = false;
    public boolean busy = false;
    public long gestureStartTime = 0L;
    public int pageIndex = 0;
    public boolean menuOpen = false;
    public NavButton[] navButtons = new NavButton[3];
    public TreeNode hoverItem = null;
    public TreeNode dragHit = null;
    public BlacklistView activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;

    public boolean paused = false;

    public ScrollableList actionPanel = null;
    public boolean inputBlocked = false;
    public ChatInputPanel dialogW = null;

    public Timer refreshTimer = null;
    public PollTask2 inputTask = null;

    @Override
    public final void setScroll(int x, int y) {
        try
        {
            if(dialogW != null)
            {
                dialogW.onTouchUp(x, y);
                return;
            }
            if(activeGame != null && activeGame.closed)
            {
                activeGame.handleTouchUp(x, y);
                return;
            }
            if(chatWindow != null && !chatWindow.dismissed && chatWindow.touchActive)
            {
                chatWindow.onTouchUp(x, y);
                return;
            }
            if(chatScreen != null && !chatScreen.closed && chatScreen.visible)
            {
                chatScreen.onTouchUp(x, y);
                return;
            }
            if(TT365.sharedChatScreen != null && !TT365.sharedChatScreen.closed && TT365.sharedChatScreen.visible)
            {
                TT365.sharedChatScreen.onTouchUp(x, y);
                return;
            }
            if(albumWindow != null && !albumWindow.closed && albumWindow.running)
            {
                albumWindow.setScroll(x, y);
                return;
            }
            if(chatVisible && chatPanel != null)
            {
                chatPanel.onTouchUp(x, y);
                return;
            }
            if(activeView != null)
            {
                BlacklistView view = activeView;
                // Cleared on every release the view receives, before any branch decides what the
                // release does.
                view.loaded = false;
                try
                {
                    // A button acts only if the release lands inside the button that was pressed.
                    // A release elsewhere just clears the pressed state.
                    if(view.cancelButton.pressed)
                    {
                        view.cancelButton.pressed = false;
                        view.cancelButton.reset();
                        if(view.cancelButton.contains(x, y))
                        {
                            view.owner.activeView = null;
                            view.close();
                            TT365.mainView.repaint();
                        }
                        return;
                    }
                    if(view.confirmButton.pressed)
                    {
                        view.confirmButton.pressed = false;
                        view.confirmButton.reset();
                        if(view.confirmButton.contains(x, y))
                        {
                            view.owner.activeView = null;
                            view.close();
                            TT365.mainView.repaint();
                            int newFlags[] = new int[view.optionOneChecked.length];
                            int changed = 0;
                            // Each flag packs the two checkboxes: option one adds 1 and option two
                            // adds 2, so both checked gives 3 and neither gives 0. An entry counts
                            // as changed only when this differs from its current type.
                            for(int idx = 0; idx < newFlags.length; idx++)
                            {
                                newFlags[idx] = 0;
                                if(view.optionOneChecked[idx])
                                    newFlags[idx]++;
                                if(view.optionTwoChecked[idx])
                                    newFlags[idx] += 2;
                                if(newFlags[idx] != view.types[idx])
                                    changed++;
                            }

                            System.out.println("num=" + changed);
                            if(changed > 0)
                            {
                                // Local flags are saved for every changed name before the packet
                                // is built, so the store holds the new values once the upload is
                                // started.
                                for(int idx = 0; idx < newFlags.length; idx++)
                                    if(newFlags[idx] != view.types[idx])
                                        store.saveFlags(view.names[idx], newFlags[idx]);

                                Packet packet = new Packet();
                                packet.type = 75;
                                byte encodedNames[][] = new byte[changed][];
                                byte flagBytes[] = new byte[changed];
                                // The two leading bytes hold the entry count. Each changed entry
                                // then adds its encoded name plus two bytes for the marker and the
                                // flag. With two changes whose names encode to 5 and 7 bytes, size
                                // is 2 + 7 + 9 = 18.
                                int size = 2;
                                int entry = 0;
                                // This pass must select entries in the same order and by the same
                                // test as the counting loop, since encodedNames and flagBytes are
                                // sized by that count.
                                for(int idx = 0; idx < newFlags.length; idx++)
                                    if(newFlags[idx] != view.types[idx])
                                    {
                                        encodedNames[entry] = ByteCodec.encodeUtf8Prefixed(view.names[idx]);
                                        flagBytes[entry] = (byte)newFlags[idx];
                                        size += encodedNames[entry].length + 2;
                                        entry++;
                                    }

                                // entry count, then per entry: marker 2, flag byte, encoded name
                                byte payload[] = new byte[size];
                                // The count is written as an unsigned short in the first two
                                // bytes, so the writing loop below starts at offset 2.
                                byte countBytes[] = ByteCodec.encodeUnsignedShort(changed);
                                System.arraycopy(countBytes, 0, payload, 0, countBytes.length);
                                int pos = 2;
                                for(int idx = 0; idx < flagBytes.length; idx++)
                                {
                                    payload[pos++] = 2;
                                    payload[pos++] = flagBytes[idx];
                                    System.arraycopy(encodedNames[idx], 0, payload, pos, encodedNames[idx].length);
                                    pos += encodedNames[idx].length;
                                }

                                packet.payload = payload;
                                UploadTask uploadTask = new UploadTask(8, 0L, TT365.mainView);
                                uploadTask.packet = packet;
                                uploadTask.start();
                            }
                            return;
                        }
                        return;
                    }
                    // The index comes from touch-down, and the checkbox toggles only if the
                    // release falls inside that same row's rect.
                    if(view.optionOneIndex != -1)
                    {
                        if(view.optionOneRects[view.optionOneIndex].contains(x, y))
                        {
                            view.optionOneChecked[view.optionOneIndex] = !view.optionOneChecked[view.optionOneIndex];
                            TT365.mainView.repaint();
                        }
                        return;
                    }
                    if(view.activeIndex != -1)
                    {
                        if(view.optionTwoRects[view.activeIndex].contains(x, y))
                        {
                            view.optionTwoChecked[view.activeIndex] = !view.optionTwoChecked[view.activeIndex];
                            TT365.mainView.repaint();
                        }
                        return;
                    }
                    // When both are set, this release ends a drag. The posted Layout carries the
                    // release point and the milliseconds since view.lastTick, truncated to int.
                    if(view.showScrollbar && view.enabled)
                    {
                        view.showScrollbar = false;
                        view.enabled = false;
                        Layout layout = new Layout();
                        layout.flags = 2;
                        layout.left = x;
                        layout.top = y;
                        layout.index = (int)(System.currentTimeMillis() - view.lastTick);
                        TT365.connectionThread.post(layout);
                        return;
                    }
                    view.showScrollbar = false;
                    view.enabled = false;
                    return;
                }
                catch(Throwable throwable)
                {
                    throwable.printStackTrace();
                }
                return;
            }
            if(errorScreen != null)
            {
                errorScreen.onTouchUp(x, y);
                return;
            }
            if(groupNewsWindow != null && groupNewsWindow.visible)
            {
                groupNewsWindow.onTouchUp(x, y);
                return;
            }
            // Releasing inside the header button runs the next queued operation, and releasing
            // outside dismisses instead.
            if(TT365.headerButton.pressed)
            {
                TT365.headerButton.pressed = false;
                if(TT365.headerButton.contains(x, y))
                {
                    TT365.processNextOp((Refreshable)this);
                    return;
                } else
                {
                    dismiss();
                    return;
                }
            }
            // Swallows exactly one release and clears itself.
            if(inputBlocked)
            {
                inputBlocked = false;
                return;
            }
            // A popup list claims the release only while it is both shown (dragging) and under a
            // touch. The first match in this order wins.
            if(dpadRight != null && dpadRight.dragging && dpadRight.touching)
            {
                dpadRight.onRelease(x, y);
                return;
            }
            if(badgeItem != null && badgeItem.dragging && badgeItem.touching)
            {
                badgeItem.onRelease(x, y);
                return;
            }
            if(brightnessItem != null && brightnessItem.dragging && brightnessItem.touching)
            {
                brightnessItem.onRelease(x, y);
                return;
            }
            if(dialog != null && dialog.shown && dialog.touching)
            {
                dialog.onTouchUp(x, y);
                return;
            }
            if(eleventhOverlay != null && eleventhOverlay.dragging && eleventhOverlay.touching)
            {
                eleventhOverlay.onRelease(x, y);
                return;
            }
            if(dpadLeft != null && dpadLeft.dragging && dpadLeft.touching)
            {
                dpadLeft.onRelease(x, y);
                return;
            }
            if(actionPad != null && actionPad.dragging && actionPad.touching)
            {
                actionPad.onRelease(x, y);
                return;
            }
            if(contactMenu != null && contactMenu.dragging && contactMenu.touching)
            {
                contactMenu.onRelease(x, y);
                return;
            }
            if(avatarItem != null && avatarItem.dragging && avatarItem.touching)
            {
                avatarItem.onRelease(x, y);
                return;
            }
            if(chatPanel2 != null && chatPanel2.dragging && chatPanel2.touching)
            {
                chatPanel2.onRelease(x, y);
                return;
            }
            if(blockItem != null && blockItem.dragging && blockItem.touching)
            {
                blockItem.onRelease(x, y);
                return;
            }
            if(blacklistMenu != null && blacklistMenu.dragging && blacklistMenu.touching)
            {
                blacklistMenu.onRelease(x, y);
                return;
            }
            if(friendItem != null && friendItem.dragging && friendItem.touching)
            {
                friendItem.onRelease(x, y);
                return;
            }
            if(downArrow != null && downArrow.dragging && downArrow.touching)
            {
                downArrow.onRelease(x, y);
                return;
            }
            if(chatGroupMenu != null && chatGroupMenu.dragging && chatGroupMenu.touching)
            {
                chatGroupMenu.onRelease(x, y);
                return;
            }
            if(blacklistMenuSource != null && blacklistMenuSource.dragging && blacklistMenuSource.touching)
            {
                blacklistMenuSource.onRelease(x, y);
                return;
            }
            if(backButton != null && backButton.dragging && backButton.touching)
            {
                backButton.onRelease(x, y);
                return;
            }
            if(backgroundItem != null && backgroundItem.dragging && backgroundItem.touching)
            {
                backgroundItem.onRelease(x, y);
                return;
            }
            if(actionPanel.dragging && actionPanel.touching)
            {
                actionPanel.onRelease(x, y);
                return;
            }
            if(TT365.statusPopup.visible)
            {
                TT365.statusPopup.onTouchUp(x, y);
                return;
            }
            // The highlight is cleared on any release. The call panel opens only if the release is
            // inside boundsRect, and the view repaints either way.
            if(highlight)
            {
                highlight = false;
                if(boundsRect.contains(x, y))
                {
                    PhoneCallPanel phoneCallPanel = new PhoneCallPanel(true, scrollOffset10);
                    TT365.netClient = phoneCallPanel;
                    phoneCallPanel.layoutPanel();
                    TT365View.setOverlay(phoneCallPanel, false);
                }
                TT365.mainView.repaint();
                return;
            }
            stopRefreshTimer();
            boolean flag = busy;
            // A busy drag ends here: hover and pointer state are reset and the release is posted
            // with its duration since gestureStartTime, bypassing tap handling.
            if(dragging && busy)
            {
                hoverItem = null;
                expanded = false;
                hoverIndex = -1;
                activePointerId = -1;
                dragging = false;
                busy = false;
                Layout layout = new Layout();
                layout.flags = 2;
                layout.left = x;
                layout.top = y;
                layout.index = (int)(System.currentTimeMillis() - gestureStartTime);
                TT365.connectionThread.post(layout);
                return;
            }
            dragging = false;
            busy = false;
            if(topBox.pressed)
            {
                topBox.pressed = false;
                topBox.reset();
                // Releasing on tab 0 reselects the current tab.
                if(tabAt(x, y) == 0)
                    selectTab(currentTab);
                return;
            }
            // While a menu is open, the release does nothing more.
            if(menuOpen)
                return;
            if(contactMenu.dragging && contactMenu.touching)
            {
                contactMenu.onRelease(x, y);
                return;
            }
            // -1 marks no active pointer or visible row until the next touch-down.
            activePointerId = -1;
            hoverIndex = -1;
            firstVisibleIndex = -1;
            lastTouchY = -1;
            int redraw;
            // If the tree was expanded, this release only collapses it and the nav buttons are
            // skipped. Otherwise only a selected nav button is handled, and a release outside it
            // returns without reaching the tree.
            if(!expanded)
            {
                for(int idx = 0; idx < navButtons.length; idx++)
                {
                    if(!navButtons[idx].selected)
                        continue;
                    navButtons[idx].selected = false;
                    navButtons[idx].reset();
                    if(!navButtons[idx].contains(x, y))
                        return;
                    if(idx == 0)
                    {
                        // The search page is built once and reused; later taps only select its
                        // panel.
                        if(TT365.searchPage == null)
                        {
                            TT365.searchPage = new SearchResultPage();
                            TT365.searchPage.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
                            TT365.searchPage.scrollBar = new ListItem(TT365.searchPage, "查找");
                            TT365View.currentIndex = TT365View.insertPanel(TT365.searchPage.scrollBar, 1);
                            if(SearchAutoFlag.isSearchAutoEnabled())
                                TT365.searchPage.openFilter(true);
                        } else
                        {
                            TT365View.selectPanel(TT365.searchPage.scrollBar);
                        }
                        TT365.searchOpen = true;
                        TT365.mainView.idleCount = 0;
                        TT365.mainView.repaint();
                        return;
                    }
                    if(idx == 1)
                    {
                        // No new color menu is shown while the background list is already shown.
                        if(!backgroundItem.dragging)
                        {
                            showColorMenu(navButtons[1].x, navButtons[1].y);
                            TT365.mainView.repaint();
                        }
                        return;
                    }
                    if(idx == 2)
                    {
                        // With the ask dialog enabled, the native dialog is opened instead and
                        // DialogType.NEARBY is recorded as its id.
                        if(!TT365.askDialogEnabled)
                        {
                            showNearbyPanel(false, true);
                            return;
                        }
                        TT365.askDialogId = DialogType.NEARBY;
                        TT365.mainView.openNativeDialog("TT_AskDia");
                        return;
                    }
                    return;
                }
                redraw = 0;
            } else
            {
                expanded = false;
                redraw = 1;
            }
            if(hoverItem != null)
            {
                // findNodeAt may set expanded, which ends the search without a hit
                TreeNode node = null;
                for(int idx = 0; idx < TT365.rootNode.children.length; idx++)
                {
                    node = findNodeAt(TT365.rootNode.children[idx], x, y);
                    if(node != null || expanded)
                        break;
                }
                expanded = false;
                // A tap counts only when the release hits the same node as the touch-down and no
                // load is in progress (clickState 0).
                if(TT365.clickState == 0 && node != null && node == hoverItem)
                {
                    if(node.level == 3)
                    {
                        // Left of indentX plus TT365.currentIndex opens the block menu. Further
                        // right shows the loading dialog instead.
                        if(x < node.indentX + TT365.currentIndex)
                        {
                            if(!blacklistMenu.dragging)
                            {
                                showBlockMenu(node, x, y);
                                redraw = 1;
                            }
                        } else
                        if(!blacklistMenu.dragging)
                        {
                            showLoadingDialog();
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_FILE)
                    {
                        // A node without children gets loaded. sortIndex 0 is parsed locally, and
                        // any other index starts a ServerConnectThread. Setting clickState to 1
                        // then blocks further taps until it is cleared.
                        if(node.children == null)
                        {
                            TT365.rootIndex = node.sortIndex;
                            if(node.sortIndex == 0)
                            {
                                try
                                {
                                    TT365.parseConnectionInfo();
                                }
                                catch(Throwable ignored) { }
                            } else
                            {
                                TT365.mainView.showProgress(TT365.strings.getString("Connecting.wait"), "读取中...", TT365View.waitType);
                                TT365.clickState = 1;
                                TT365.retryCount = 0;
                                TT365.loaderThread = new ServerConnectThread(2);
                                TT365.loaderThread.start();
                            }
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.idleCount = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_GROUP)
                    {
                        // The thread mode follows which indices are set: 2 sets only the root, 3
                        // adds the group and 4 adds the subgroup.
                        if(node.children == null)
                        {
                            TT365.mainView.showProgress(TT365.strings.getString("Connecting.wait"), "读取中...", TT365View.waitType);
                            TT365.clickState = 1;
                            TT365.rootIndex = node.parent.sortIndex;
                            TT365.groupIndex = node.sortIndex;
                            TT365.retryCount = 0;
                            TT365.loaderThread = new ServerConnectThread(3);
                            TT365.loaderThread.start();
                        } else
                        if(node.level > 0)
                        {
                            if(node.level == 1)
                            {
                                if(!friendItem.dragging)
                                {
                                    showFriendMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(node.level == 2 && !chatGroupMenu.dragging)
                            {
                                showGroupMenu(node, x, y);
                                redraw = 1;
                            }
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.idleCount = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_PLAYLIST)
                    {
                        if(node.level > 0)
                        {
                            if(node.level == 1)
                            {
                                // The icon area opens the user menu, and a tap to its right opens
                                // a chat frame.
                                if(x < IconCacheFile.iconSizeFor(node) + node.indentX)
                                {
                                    if(!chatPanel2.dragging)
                                    {
                                        showUserMenu(node, x, y);
                                        redraw = 1;
                                    }
                                } else
                                if(!chatPanel2.dragging)
                                {
                                    activeGame = ChatManager.openChatFrame(node, 0, true);
                                    activeGame.show();
                                    redraw = 1;
                                }
                            } else
                            if(node.children == null)
                            {
                                TT365.loadChildren(node);
                            } else
                            if(x < IconCacheFile.iconSizeFor(node) + node.indentX)
                            {
                                if(node.level == 2 && !blacklistMenuSource.dragging)
                                {
                                    showMemberMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(!blacklistMenuSource.dragging)
                            {
                                activeGame = ChatManager.openGgChatFrame(node);
                                activeGame.show();
                                redraw = 1;
                            }
                        } else
                        if(node.children == null)
                        {
                            TT365.mainView.showProgress(TT365.strings.getString("Connecting.wait"), "读取中...", TT365View.waitType);
                            TT365.clickState = 1;
                            TT365.rootIndex = node.parent.parent.sortIndex;
                            TT365.groupIndex = node.parent.sortIndex;
                            TT365.subgroupIndex = node.sortIndex;
                            TT365.retryCount = 0;
                            TT365.loaderThread = new ServerConnectThread(4);
                            TT365.loaderThread.start();
                        } else
                        {
                            node.expanded = !node.expanded;
                            TT365.mainView.idleCount = 0;
                            redraw = 1;
                        }
                    } else
                    if(node.type == TreeNode.TYPE_SONG)
                    {
                        if(node.level == 2)
                        {
                            if(x < IconCacheFile.iconSizeFor(node) + node.indentX)
                            {
                                if(!backButton.dragging)
                                {
                                    showSecurityMenu(node, x, y);
                                    redraw = 1;
                                }
                            } else
                            if(!backButton.dragging)
                            {
                                // A private chat with one's own name is refused with a message.
                                if(node.name.equals(TT365.currentName))
                                {
                                    TT365.mainView.showMessage("您不能与自己进行私聊！若要进行群聊，请点击群图标。", 0, null);
                                } else
                                {
                                    activeGame = ChatManager.openChatFrame(node, 2, true);
                                    activeGame.show();
                                    redraw = 1;
                                }
                            }
                        } else
                        {
                            // Songs below level 2 need three ancestors, whose sort indices locate
                            // the item before the game is opened.
                            TT365.rootIndex = node.parent.parent.parent.sortIndex;
                            TT365.groupIndex = node.parent.parent.sortIndex;
                            TT365.subgroupIndex = node.parent.sortIndex;
                            TT365.itemIndex = node.sortIndex;
                            dragHit = node;
                            TT365.instance.openGame(node);
                        }
                    }
                }
                hoverItem = null;
            }
            // isCurrentMark is called once for all branches that changed what is drawn.
            if(redraw != 0)
            {
                TT365.isCurrentMark((Resettable)this);
            }
        }
        catch(Throwable throwable)
        {
            // A failed release must not leave a load half-started, so clickState and the progress
            // dialog are reset. Failures during that reset are ignored.
            throwable.printStackTrace();
            try
            {
                TT365.clickState = 0;
                TT365.mainView.hideProgress();
            }
            catch(Throwable ignored) { }
        }
    }

    @Override
    public final int getValue() {
     // Only 0 selects colorNone. Any other value, including the initial -1, gives gray.
     return colorTarget == 0 ? colorNone.getArgb() : colorGray.getArgb();
    }

    @Override
    public final void pause() {
        paused = true;
        // Setting paused also keeps scheduleRedraw from starting a new timer.
        stopUpdates();
    }

    @Override
    public final boolean isFinished() {
        if(chatWindow != null && !chatWindow.dismissed && TT365.pendingInputCount > 0)
        {
            chatWindow.cancelInput();
            TT365.keyboardCallback = null;
            TT365.mainView.sendNativeEvent("TT_InputE", "N");
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(chatWindow != null && !chatWindow.dismissed)
        {
            chatWindow.back();
            return true;
        }
        if(activeGame != null && activeGame.closed)
        {
            activeGame.goBack();
            return true;
        }
        if(resetAllSelections())
        {
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(submitInput())
        {
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(dialogW != null)
        {
            dialogW = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(chatVisible && chatPanel != null)
        {
            chatVisible = false;
            chatPanel = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        }
        if(activeView != null)
        {
            activeView.close();
            activeView = null;
            TT365.isCurrentMark((Resettable)this);
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public final boolean isPlaying() {
        // True only when the view is ready and the idle count has reached 3. Before that, it
        // requests another redraw and reports false.
        if(TT365.mainView.animating || !isReady())
        {
            return false;
        } else
        {
            if(TT365.mainView.idleCount < 3)
            {
                TT365.isCurrentMark((Resettable)this);
                return false;
            }
            return true;
        }
    }

    @Override
    public final void onOptionSelected(int mode, int value) {
      backgroundMode = mode;
      backgroundValue = value;
      // Clears backgroundChanged and the idle count so the new background is logged and redrawn.
      backgroundChanged = false;
      logTreeState();
      TT365.mainView.idleCount = 0;
      TT365.isCurrentMark((Resettable)this);
    }

    @Override
    public final boolean isReady() {
        // Parsed as (!animating && overlay == null) ? isSelectedListener(this) : false, so an
        // animation or any overlay makes the view not ready.
        return !TT365.mainView.animating && TT365View.overlay == null ? TT365View.isSelectedListener(this) : false;
    }

    @Override
    public final void release() {
        // Dropping the input panel returns touch-up handling to the rest of setScroll.
        dialogW = null;
        TT365.mainView.idleCount = 0;
        TT365.isCurrentMark((Resettable)this);
    }

    @Override
    public final void onValueSelected(int x, int y) {
        // Rows are twice the line height, and the total adds 5 px. With lineHeight 20 and 4
        // labels, rows are 40 and the height is 165.
        int itemSize = lineHeight + lineHeight;
        brightnessItem.setRowHeight(itemSize);
        int menuHeight = itemSize * brightnessItem.labels.length + 5;

        // Width starts at 70 px and grows to the widest label plus two line heights of padding.
        int menuWidth = 70;
        Paint fontHandle = paintBelow1;
        for (int idx = 0; idx < brightnessItem.labels.length; idx++)
        {
            int labelWidth = (int)fontHandle.measureText(brightnessItem.labels[idx]) + lineHeight * 2;
            if(menuWidth < labelWidth)
                menuWidth = labelWidth;
        }

        int menuLeft;
        // A menu that would reach the right edge is right-aligned one pixel inside it. For
        // example, screenWidth 480, x 430 and width 100 give left 379.
        if(screenWidth - x - menuWidth <= 0)
            menuLeft = screenWidth - menuWidth - 1;
        else
            menuLeft = x;
        // Raised by a fifth of its height, which is 33 px for a 165 px menu.
        int menuTop = y - (menuHeight / 5);

        showMenuAt(brightnessItem, menuLeft, menuTop, menuWidth, menuHeight);
        // Marks the list as shown, which routes the next release to it in setScroll.
        brightnessItem.dragging = true;
        TT365.isCurrentMark((Resettable)this);
    }

    @Override
    public final Frame getController() {
        // The area below the title bar. With screenHeight 800 and titleBarHeight 50, it starts at
        // y 50 with height 750.
        Frame frame = new Frame();
        frame.x = 0;
        frame.y = TT365.titleBarHeight;
        frame.width = screenWidth;
        frame.height = screenHeight - frame.y;
        return frame;
    }

    public final void scheduleRedraw() {
        // At most one refresh is pending: a non-null timer means one is scheduled, and none is
        // started while paused. The task runs once after 80 ms.
        if(paused || refreshTimer != null)
        {
            return;
        } else
        {
            refreshTimer = new Timer();
            inputTask = new PollTask2(this);
            refreshTimer.schedule(inputTask, 80L);
            return;
        }
    }

}
