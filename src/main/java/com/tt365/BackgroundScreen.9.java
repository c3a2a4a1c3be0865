package com.tt365;

import com.tt365.editor.FileCallback;
import com.tt365.BlacklistMenu;
import com.tt365.net.ChatWindow;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ZuStore;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.PopupMenu;

public final class BackgroundScreen extends BaseView implements FileCallback, Refreshable, LayoutPanel, Tickable, MenuListener, ItemClickListener, ValueHolder, ListActionListener, com.tt365.net.imagepicker.FileCallback {

    public static BitmapHolder avatarIcon = null;
    public static BitmapHolder badgeIcon = null;
    public static BitmapHolder[] arrowIcons = new BitmapHolder[2];
    public static BitmapHolder[] frameIcons = new BitmapHolder[4];
    public static BitmapHolder[] buttonIcons = new BitmapHolder[2];
    public static PopupMenu contactMenu = null;
    public static PopupMenu avatarItem = null;
    public static PopupMenu friendItem = null;
    public static PopupMenu downArrow = null;
    public static PopupMenu chatPanel2 = null;
    public static PopupMenu blockItem = null;
    public static PopupMenu chatGroupMenu = null;
    public static PopupMenu blacklistMenuSource = null;
    public static PopupMenu backButton = null;
    public static PopupMenu blacklistMenu = null;
    public static PopupMenu eleventhOverlay = null;
    public static PopupMenu actionPad = null;
    public static PopupMenu dpadLeft = null;
    public static PopupMenu dpadRight = null;
    public static PopupMenu badgeItem = null;
    public static TreeNode activeItem = null;
    public static PopupMenu backgroundItem = null;
    public static BrightnessPopup dialog = null;
    public static PopupMenu brightnessItem = null;
    public static ChatWindow chatWindow = null;
    public static WeiboPage chatScreen = null;
    public static PhotoAlbumView albumWindow = null;
    public static GroupNewsPanel GroupNewsWindow = null;
    public static ChatFrame activeGame = null;
    public static ProfileEditor errorScreen = null;
    public int moduleId = 0;
    public int dragDirection = 0;
    public int scrollOffsetY = 0;
    public int focusIndex = -1;
    public boolean expanded = false;
    public int firstVisibleIndex = 0;
    public int lastTouchY = 0;
    public boolean dragging = false;
    public boolean busy = false;
    public int panelHeight = 0;
    public long eventTime = 0L;
    public int pageIndex = 0;
    public int contentWidth = 0;
    public int columnCount = 0;
    public BitmapHolder loadingIcon = null;
    public BitmapHolder hintIcon = null;
    public int bounceOffset = 0;
    public int gestureKind = 0;
    public boolean aliveFlag = false;
    public BlacklistMenu activeView = null;
    public SettingsPanel chatPanel = null;
    public boolean chatVisible = false;
    public PopupMenu actionPanel = null;
    public boolean handled = false;
    public boolean inputBlocked = false;
    public ChatInputPanel dialogW = null;

    /** Touch move: goes to the topmost open panel or popup, otherwise drives the list drag gesture. */
    @Override
    public final void setPosition(int i, int j) {
    	// The order of this chain is the touch priority: the first open window, panel or pressed
    	// popup that matches takes the move, and nothing below it sees it.
    	try {
    		if (dialogW != null) {
				dialogW.onDrag(i, j);
				return;
			}
			else if (activeGame != null && activeGame.closed) {
				activeGame.handleTouchMove(i, j);
				return;
			} else if (chatWindow != null && !chatWindow.destroyed && chatWindow.active) {
				chatWindow.setPosition(i, j);
				return;
			} else if (chatScreen != null && !chatScreen.destroyed && chatScreen.active) {
				chatScreen.setPosition(i, j);
				return;
			} else if (TT365.weiboPage != null && !TT365.weiboPage.destroyed && TT365.weiboPage.active) {
				TT365.weiboPage.setPosition(i, j);
				return;
			}
			else if (albumWindow != null && !albumWindow.closed
					&& albumWindow.running) {
				albumWindow.setPosition(i, j);
				return;
			} else if (chatVisible && this.chatPanel != null) {
				SettingsPanel chatPanel = this.chatPanel;
				try {
					// A list drag runs only while a finger is down, the options menu is closed and
					// neither list is busy.
					if (!chatPanel.optionsMenu.shown && !chatPanel.leftList.busy && !chatPanel.rightList.busy && chatPanel.touching) {
						if (!chatPanel.dragging) {
							// a drag starts only once the finger has moved far enough vertically
							if (Math.abs(j - chatPanel.touchY) < BaseView.lineHeight) {
								return;
							}
							// Once dragging starts, the pressed row is cleared so that lifting the
							// finger is not taken as a tap on it.
							chatPanel.dragging = true;
							chatPanel.pressedIndex = -1;
						}
						chatPanel.touchX = i;
						chatPanel.touchY = j;
						Layout layout = new Layout();
						layout.flags = 1;
						layout.left = i;
						layout.top = j;
						// The event carries the milliseconds since touch-down, for example 350
						// when the finger went down 350 ms ago.
						layout.index = (int)(System.currentTimeMillis() - chatPanel.touchTime);
						TT365.connectionThread.postEvent(layout);
						// Clearing the pending click means the release after a drag is not
						// delivered as a click.
						chatPanel.clickPending = false;
					}
				} catch (Throwable ignored) {
				}
    			return;
    		} else if (this.activeView != null) {
    			BlacklistMenu activeView = this.activeView;
    			try {
    				if (activeView.touching) {
    					if (!activeView.dragging) {
    						// a drag starts only once the finger has moved far enough vertically
    						if (Math.abs(j - activeView.touchY) < BaseView.lineHeight) {
    							return;
    						}
    						activeView.dragging = true;
    						// Both the selection and the pressed row are dropped once the gesture
    						// becomes a drag.
    						activeView.selectedIndex = -1;
    						activeView.pressedIndex = -1;
    					}
    					activeView.touchX = i;
    					activeView.touchY = j;
    					Layout layout = new Layout();
    					layout.flags = 1;
    					layout.left = i;
    					layout.top = j;
    					layout.index = (int)(System.currentTimeMillis() - activeView.touchTime);
    					TT365.connectionThread.postEvent(layout);
    					activeView.clickPending = false;
    				}
    			} catch (Throwable ignored) {
    			}
    			return;
    		} else if(errorScreen != null) {
    			errorScreen.setPosition(i, j);
    		} else if(GroupNewsWindow != null && GroupNewsWindow.touching) {
    			GroupNewsPanel.touchEnd();
    		} else if(TT365.inputState.open || inputBlocked) {
    			// touches are ignored while input is open or blocked
    		} else if (dpadRight != null && dpadRight.visible && dpadRight.pressed) {
    			dpadRight.drag(i, j);
    			return;
    		} else if (badgeItem != null && badgeItem.visible && badgeItem.pressed) {
    			badgeItem.drag(i, j);
    			return;
    		} else if (brightnessItem != null && brightnessItem.visible && brightnessItem.pressed) {
    			brightnessItem.drag(i, j);
    			return;
    		} else if (dialog != null && dialog.visible && dialog.pressed) {
    			BrightnessPopup.warmUp();
    		} else if (eleventhOverlay != null && eleventhOverlay.visible && eleventhOverlay.pressed) {
    			eleventhOverlay.drag(i, j);
    			return;
    		} else if (dpadLeft != null && dpadLeft.visible && dpadLeft.pressed) {
    			dpadLeft.drag(i, j);
    			return;
    		} else if (actionPad != null && actionPad.visible && actionPad.pressed) {
    			actionPad.drag(i, j);
    			return;
    		}else if (contactMenu != null && contactMenu.visible && contactMenu.pressed) {
    			contactMenu.drag(i, j);
    			return;
    		}else if (avatarItem != null && avatarItem.visible && avatarItem.pressed) {
    			avatarItem.drag(i, j);
    			return;
    		}else if (chatPanel2 != null && chatPanel2.visible && chatPanel2.pressed) {
    			chatPanel2.drag(i, j);
    			return;
    		}else if (blockItem != null && blockItem.visible && blockItem.pressed) {
    			blockItem.drag(i, j);
    			return;
    		}else if (blacklistMenu != null && blacklistMenu.visible && blacklistMenu.pressed) {
    			blacklistMenu.drag(i, j);
    			return;
    		}else if (friendItem != null && friendItem.visible && friendItem.pressed) {
    			friendItem.drag(i, j);
    			return;
    		}  else if (downArrow != null && downArrow.visible && downArrow.pressed) {
    			downArrow.drag(i, j);
    			return;
    		} else if (chatGroupMenu != null && chatGroupMenu.visible && chatGroupMenu.pressed) {
    			chatGroupMenu.drag(i, j);
    			return;
    		} else if (blacklistMenuSource != null && blacklistMenuSource.visible && blacklistMenuSource.pressed) {
    			blacklistMenuSource.drag(i, j);
    			return;
    		} else if (backButton != null && backButton.visible && backButton.pressed) {
    			backButton.drag(i, j);
    			
    		} else if (backgroundItem != null && backgroundItem.visible && backgroundItem.pressed) {
    			backgroundItem.drag(i, j);
    		}else if (actionPanel.visible && actionPanel.pressed) {
    			actionPanel.drag(i, j);
    		}
    		else if (TT365.touchTracker.tracking) {
    			TouchTracker tracker = TT365.touchTracker;
    			Layout layout = new Layout();
    			layout.flags = 1;
    			layout.left = i;
    			layout.top = j;
    			layout.index = (int)(System.currentTimeMillis() - tracker.startTime);
    			TT365.touchThread.postEvent(layout);
    			return;
    		}else if(
    			contactMenu != null && contactMenu.visible
    			|| avatarItem != null && avatarItem.visible
    			|| chatPanel2 != null && chatPanel2.visible
    			|| blockItem != null && blockItem.visible
    			|| blacklistMenu != null && blacklistMenu.visible
    			|| friendItem != null && friendItem.visible
    			|| downArrow != null && downArrow.visible
    			|| chatGroupMenu != null && chatGroupMenu.visible
    			|| blacklistMenuSource != null && blacklistMenuSource.visible
    			|| backButton != null && backButton.visible
    			|| eleventhOverlay != null && eleventhOverlay.visible

    			|| dpadLeft != null && dpadLeft.visible
    			|| actionPad != null && actionPad.visible
    			|| dpadRight != null && dpadRight.visible
    			|| badgeItem != null && badgeItem.visible
    			|| backgroundItem != null && backgroundItem.visible
    			|| actionPanel != null && actionPanel.visible
    			|| dialog != null && dialog.visible
    			|| brightnessItem != null && brightnessItem.visible


    		) {
    			// an open popup swallows the move
    		} else if(Math.abs(j-lastTouchY)<BaseView.lineHeight
    				&&Math.abs(i-firstVisibleIndex)<BaseView.lineHeight) {
    			// movement below the touch slop is ignored
    		} else {
    			// This is set before the gesture is classified, so a move that returns early below
    			// still counts as handled.
    			handled = true;
    			if(dragging) {
    				// The gesture kind is chosen once per drag; busy stays true afterwards, so
    				// later moves skip classification and only post events.
    				if(!busy) {
    					int dy = Math.abs(j-lastTouchY);
    					int dx = Math.abs(i-firstVisibleIndex);
    					// gestureKind 1: horizontal drag, 2: vertical drag
    					if(pageIndex <= viewHeight - TT365.barHeight && scrollOffsetY >= 0 || contentWidth > viewWidth || dragDirection != 0) {
    						// At the top of a page that fits, with wide content or a negative
    						// direction, only a horizontal drag can start, and it needs dx of at
    						// least one line height.
    						if(pageIndex <= viewHeight - TT365.barHeight && scrollOffsetY == 0 && (contentWidth > viewWidth || dragDirection < 0)) {
    							if(dx < BaseView.lineHeight) {
    								return;
    							}
    							gestureKind = 1;
    						} else {
    							if(dy < BaseView.lineHeight && dx < BaseView.lineHeight) {
    								return;
    							}
    							// Vertical wins ties (dy equal to dx), but only if the page can
    							// scroll vertically.
    							if(dy >= dx && (pageIndex > viewHeight - TT365.barHeight || scrollOffsetY < 0)) {
    								gestureKind = 2;
    							} else if(contentWidth > viewWidth) {
    								gestureKind = 1;
    							} else if(dy >= BaseView.lineHeight && (pageIndex > viewHeight - TT365.barHeight || scrollOffsetY < 0)) {
    								gestureKind = 2;
    							} else {
    								if(dx < BaseView.lineHeight || contentWidth <= viewWidth && dragDirection >= 0) {
    									return;
    								}
    								gestureKind = 1;
    							}
    						}
    					} else {
    						if(dy < BaseView.lineHeight) {
    							return;
    						}
    						gestureKind = 2;
    					}

    					// The refresh timer is stopped and the connection thread told the gesture
    					// kind before the first drag event is posted.
    					stopRefreshTimer();
    					TT365.connectionThread.setGestureKind(gestureKind);
    					busy = true;
    					handled = true;
    				}

    				// The current point becomes the reference for the slop check and the dx and dy
    				// of the next move; firstVisibleIndex holds the x coordinate here.
    				firstVisibleIndex = i;
    				lastTouchY = j;
    				Layout layout = new Layout();
    				layout.flags = 1;
    				layout.left = i;
					layout.top = j;
    				layout.index = (int)(System.currentTimeMillis() - eventTime);
    				TT365.connectionThread.postEvent(layout);
    				aliveFlag = false;
    			}


    		}

    	} catch (Throwable _Ex) {
    		// Errors are printed and not rethrown, so one bad move does not end touch handling.
    		_Ex.printStackTrace();
    	}

    }

    /**
     * Cancels chat input when an input mode is active, dismisses the soft input if the surface
     * view is visible, clears the keyboard callback, stores "N" under TT_InputE, then hides the
     * game panels.
     */
    @Override
    public final void setEnabled(boolean enabled) {
        if(TT365.inputMode != 0 || enabled) {
            if(TT365.inputMode != 0 && chatWindow != null && !chatWindow.destroyed) {
                chatWindow.cancelInput();
            }
        }

        if(TT365.surfaceView != null && TT365.surfaceView.visible) {
            TT365.mainView.dismissInput();
        }

        if(TT365.inputMode != 0) {
            TT365.keyboardCallback = null;
            TT365.mainView.putSetting("TT_InputE", "N");
        }

        if(activeGame != null) {
            activeGame.hidePanels();
        }

    }

    /** Moves the children of the active node into its neighbouring sibling and removes the node from its parent. */
    public final void reset() {
        // Requires activeItem and its parent to be set, the parent to hold at least two children,
        // and sortIndex to be the node's position in the parent's children; children of activeItem
        // must not be null.
        TreeNode sibling;
        // The first child merges into the next sibling; any other node merges into the previous
        // one.
        synchronized(activeItem.parent) {
            if(activeItem.sortIndex > 0) {
                sibling = activeItem.parent.children[activeItem.sortIndex - 1];
            } else {
                sibling = activeItem.parent.children[activeItem.sortIndex + 1];
            }
        }

        TreeNode[] movedChildren;
        // Each lock is taken on its own and released before the next, so no two of these monitors
        // are ever held together.
        synchronized(activeItem) {
            movedChildren = activeItem.children;
        }

        synchronized(sibling) {
        	TreeNode[] siblingChildren = sibling.children;
            int siblingCount;
            if(siblingChildren != null) {
                siblingCount = siblingChildren.length;
            } else {
                siblingCount = 0;
            }

            // The sibling's children come first and the moved ones follow; for example, 3 plus 2
            // gives 5, with the moved children at positions 3 and 4.
            TreeNode[] merged = new TreeNode[movedChildren.length + siblingCount];
            if(siblingCount > 0) {
                System.arraycopy(siblingChildren, 0, merged, 0, siblingCount);
            }

            System.arraycopy(movedChildren, 0, merged, siblingCount, movedChildren.length);
            sibling.children = merged;
        }

        synchronized(activeItem.parent) {
        	TreeNode[] parentChildren = activeItem.parent.children;
        	// This drops the node at sortIndex; for example, with 5 children and sortIndex 2,
        	// positions 0 and 1 are copied and then 3 and 4 move into positions 2 and 3.
        	TreeNode[] remaining = new TreeNode[parentChildren.length - 1];
            if(activeItem.sortIndex > 0) {
                System.arraycopy(parentChildren, 0, remaining, 0, activeItem.sortIndex);
            }

            if(remaining.length - activeItem.sortIndex > 0) {
                System.arraycopy(parentChildren, activeItem.sortIndex + 1, remaining, activeItem.sortIndex, remaining.length - activeItem.sortIndex);
            }

            activeItem.parent.children = remaining;
        }

        synchronized(sibling) {
        	// The sibling is re-sorted after the merge and expanded so the moved children are
        	// shown.
        	TreeSorter sorter = new TreeSorter(sibling);
            sorter.loadSortOrder();
            sorter.reorderChildren();
            sibling.expanded = true;
        }

        synchronized(this) {
            // Reindexing brings the remaining children's sortIndex values back in line with their
            // new positions.
            TT365.reindexChildren(activeItem.parent);
        }

        // the last two entries are not saved
        TreeNode[] children = activeItem.parent.children;
        // With 6 children the first 4 are saved; with 2 or fewer nothing is saved at all, not even
        // an empty list.
        if(children != null && children.length > 2) {
        	TreeNode[] saved = new TreeNode[children.length - 2];
            System.arraycopy(children, 0, saved, 0, saved.length);
            ZuStore.saveZuList(saved, TT365.currentItem.ownerId);
        }

    	TT365.isCurrentMark((LayoutPanel)this);
    }
}
