package com.tt365.game3;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.board.ui.BoardScreen;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

/**
 * Per-side state (players, playerClocks, configMinutes, configCounts, avatars) is held in arrays
 * of length 2, so a side index must be 0 or 1.
 */
public final class ChessGame extends ChatLayout implements
		FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, Updatable,
		MenuListener, ItemClickListener, ValueHolder,
		TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

	public int boardX;
	public int boardY;
	public byte byteMode;
	public int moveCount;
	public byte[][] board;
	public byte[][] history;
	public GameConnection connection;
	public int cellSize = 22;
	public int moveCount2 = 0;
	public ArrayList moveHistory = null;
	/**
	 * The last-move markers use -1 to mean there is no move to highlight.
	 */
	private int lastMoveX = -1;
	private int lastCol = -1;
	private int lastCol2 = -1;
	boolean paused = false;
	public byte currentSide = 0;
	public boolean clockRunning = false;
	public ArrayList history2 = new ArrayList<>();
	boolean paused2 = false;
	Thread worker = null;
	public Book[] players = new Book[2];
	int[] playerClocks = new int[2];
	int[] configMinutes = new int[2];
	int[] configCounts = new int[2];
	public ScrollableList menuPanel = null;
	public FrameCursor[] avatars = new FrameCursor[2];
	public boolean gameOver = false;
	public Frame boardRect = new Frame();
	public Frame boardRect2 = new Frame();
	public Frame colorHighlight = new Frame();
	public Frame bottomPanel = new Frame();
	public boolean hasChat = false;
	public boolean blackToMove = false;
	public Frame colorMenu = new Frame();
	public Frame colorTitle = new Frame();
	/**
	 * -1 means no drag is under way; 1, 2 and 3 select which divider is being dragged.
	 */
	public int dragMode = -1;
	public Frame dragRect = new Frame();
	public int dragIndex = -1;
	public GridTable chatPanel2 = null;
	int downX = 0;
	int downY = 0;
	boolean animating = false;
	boolean dragStarted = false;
	long lastTick = 0L;
	public boolean frameDirty = true;
	public short userId = 0;
	public boolean soundEnabled;
	public String backgroundName;
	public boolean backgroundDirty;
	public int backgroundMode;
	public int backgroundValue;
	public ScrollableList backgroundMenu;
	public BrightnessPopup actionButton;
	public ScrollableList brightMenu;
	public ScrollableList alertDialog;
	public boolean needsRedraw;
	public BoardScreen dialogA;
	public MatchPanel boardView;
	public ChatInputPanel helpView;
	public ContactListView boardSettingsView;
	public int turnState;
	public AlertDialog alertDialog2;
	public boolean boardLocked;
	public boolean fullScreenSetting;
	public long lastModifiedTime;
	public ProfileEditor boardPanel;
	public WeiboPage blogDialog;
	public PhotoAlbumView aboutScreen;
	public ChatInputEditor boardPanelA;
	public Frame boardTitle;
	public InputToolbar boardLayout;
	public ChatInputEditor boardPanelB;
	public StyleBar dragItem;
	public ScrollableList dialogPanelA;
	public ScrollableList clockPanel;
	public TabBar chatPanel3;
	public boolean aiMode;
	public int pageIndex;

	/**
	 * Copies the chosen file into the background folder under a name that does not clash, deletes
	 * the source, and selects the copy as the background. Nothing happens if the source does not
	 * exist, and if the copy fails it returns before any background field changes.
	 */
	@Override
	public final void onFileReady(String fileName, File f) {
		if (f.exists()) {
			File existing = new File(TT365.backgroundDir, fileName);
			File destFile;
			if (existing.exists()) {
				try {
					// The split is at the first dot, so "a.b.png" becomes name "a" and suffix
					// "b.png". The first free copy is then "a_2.b.png", because numbering starts
					// at 2.
					int suffixIndex = fileName.indexOf(".");
					String suffix = "";
					String name = fileName;
					if (suffixIndex != -1) {
						suffix = fileName.substring(suffixIndex + 1);
						name = fileName.substring(0, suffixIndex);
					}
					int i = 2;
					String str;
					// Find a free "name_N.suffix" in the target folder
					while (true) {
						str = name + "_" + i;
						if (!suffix.equals("")) {
							str = str + "." + suffix;
						}
						destFile = new File(TT365.backgroundDir, str);
						if (!destFile.exists()) {
							break;
						}
						i++;
					}
					fileName = str;
				} catch (Throwable th) {
					destFile = existing;
				}
			} else {
				destFile = existing;
			}
			try {
				destFile.createNewFile();
				FileUtil.copyFile(f, destFile);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			// Deleting the source is best effort; the copy is already in place, so a failure here
			// is ignored.
			try {
				f.delete();
			} catch (Throwable th2) {
			}
			this.backgroundName = fileName;
			this.backgroundMode = 0;
			this.backgroundValue = 0;
			this.needsRedraw = false;
			this.backgroundDirty = true;
			// The hover row is moved to the position just after the built-in names, which is the
			// row for an imported file.
			if (this.backgroundMenu != null && this.backgroundMenu.hoverRow != TT365.backgroundNames.length) {
				this.backgroundMenu.hoverRow = TT365.backgroundNames.length;
			}
			if (this.actionButton != null && this.actionButton.pressed) {
				this.actionButton.pressed = false;
			}
			TT365.mainView.pendingImports = 0;
			TT365.refresh((LayoutPanel) this);
		}
	}

	@Override
	public final void setMode(short mode) {}

	/**
	 * Does nothing while an overlay is open (a visible dialogA, boardView, helpView or
	 * boardSettingsView). Outside full-screen it forces turnState back to 1 before the panels are
	 * shown and redrawn.
	 */
	@Override
	public final void setVisible(boolean visible) {
		if (this.dialogA != null && this.dialogA.visible ||
			this.boardView != null ||
			this.helpView != null ||
			this.boardSettingsView != null) {
			return;
		}
		// Work past this point needs turn state 1, a lock left by setEnabled, or full-screen; the
		// lock is cleared on every pass that gets through.
		if (this.turnState == 1 && !this.boardLocked) {
			this.boardLocked = true;
		}
		if (!this.boardLocked && !this.fullScreenSetting) {
			return;
		}
		this.boardLocked = false;
		if (!this.fullScreenSetting) {
			this.turnState = 1;
		}
		if (visible) {
			TT365.mainView.reset();
		}
		if (!this.fullScreenSetting && this.turnState != 1) {
			return;
		}
		if (this.boardPanelB != null) {
			this.boardPanelB.onShow();
			this.boardPanelB.scheduleRedraw();
		}
		if (this.boardPanelA != null) {
			this.boardPanelA.scheduleRedraw();
		}
		return;
	}

	/**
	 * Reloads both player pictures, trying photoDir before photoCacheDir. A file stamped exactly
	 * at lastModifiedTime still counts as newer. Any error stops the reload for the remaining
	 * player without a message.
	 */
	@Override
	public final void onVisibilityChanged(boolean reload, boolean repaint) {
		boolean changed = false;
		if (reload) {
			try {
				for (int i = 0; i < 2; i++) {
					long uid = this.players[i].timestamp;
					if (uid != 0L) {
						File file = new File(TT365.photoDir, uid + ".ttjpg");
						if (!file.exists()) {
							file = new File(TT365.photoCacheDir, uid + ".ttjpg");
						}
						// Reload the player's picture only when it is newer than the last load
						if (file.exists() && file.lastModified() >= this.lastModifiedTime) {
							FrameCursor.release(this.avatars[i]);
							this.avatars[i] = FrameCursor.load(file);
							changed = true;
						}
					}
				}
			} catch (Throwable th) {
			}
			// A repaint happens only when the caller asks for one and at least one picture
			// actually changed.
			if (repaint && changed) {
				TT365.refresh((LayoutPanel) this);
			}
			return;
		}
	}

	/**
	 * Order is minutes and move count for side 0, then the same for side 1. A null array or one
	 * shorter than 4 resets the settings instead, and entries after the fourth are ignored.
	 */
	public final void setTimeConfig(short[] config) {
		if (config != null && config.length >= 4) {
			try {
				this.configMinutes[0] = config[0];
				this.configCounts[0] = config[1];
				this.configMinutes[1] = config[2];
				this.configCounts[1] = config[3];
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			resetTimeConfig();
		}
	}

	/**
	 * A linear scan that skips null entries; a null name never matches.
	 */
	public final boolean hasName(String name) {
		boolean found = false;
		if (name != null && this.history2 != null) {
			for (int i = 0; i < this.history2.size(); i++) {
				String storedName = (String) this.history2.get(i);
				if (storedName != null && storedName.equals(name)) {
					found = true;
				}
			}
		}
		return found;
	}

	@Override
	public final void release2() {
		if (this.chatPanel3 != null) {
			this.chatPanel3 = null;
		}
		TT365.refresh((LayoutPanel) this);
	}

	/**
	 * Mode 1 builds a two-button accept or decline dialog. Any other mode builds a single confirm
	 * button, which reads back the edited fields.
	 */
	public final void setTimeMode(int mode) {
		TT365View.dismissProgressDialog();
		this.byteMode = (byte) mode;
		String title = "";
		if (this.byteMode == 0) {
			title = "请设置时间！";
		} else if (this.byteMode == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}
		View timeDialogView = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
		if (this.byteMode == 1) {
			this.alertDialog2 = new android.app.AlertDialog.Builder(TT365.instance).setTitle(title)
					.setView(timeDialogView)
					.setPositiveButton("同意", new ConfirmListener(this))
					.setNegativeButton("放弃", new SetTimeListener(this)).create();
		} else {
			this.alertDialog2 = new android.app.AlertDialog.Builder(TT365.instance).setTitle(title)
					.setView(timeDialogView)
					.setPositiveButton("确定", new TimeSettingListener(this, timeDialogView))
					.create();
		}
		// Together with setCancelable(false), the player can leave the dialog only through one of
		// its buttons.
		this.alertDialog2.setCanceledOnTouchOutside(false);
		this.alertDialog2.setCancelable(false);
		this.alertDialog2.setOnKeyListener(new DialogBackKeyListener(this));
		// The fields are filled from the current settings before showing; if this fails they stay
		// blank and the dialog still opens.
		try {
			((EditText) timeDialogView.findViewById(R.id.time1_tx)).setText(this.configMinutes[0] + "");
			((EditText) timeDialogView.findViewById(R.id.moveN1_tx)).setText(this.configCounts[0] + "");
			((EditText) timeDialogView.findViewById(R.id.time2_tx)).setText(this.configMinutes[1] + "");
			((EditText) timeDialogView.findViewById(R.id.moveN2_tx)).setText(this.configCounts[1] + "");
		} catch(Throwable t) {
			t.printStackTrace();
		}
		this.alertDialog2.show();
	}

	/**
	 * Sends a move to the first matching target, in priority order: overlays, then menus, then
	 * board dragging. Changing the order changes which target gets the touch. While aiMode is on
	 * and pageIndex is not -1, moves are ignored.
	 */
	@Override
	public final void setPosition(int x, int y) {
		try {
			if (this.aiMode && this.pageIndex != -1) {
				return;
			}
			if (this.dialogA != null && this.dialogA.visible) {
				this.dialogA.dispatchMove(x, y);
			} else if (this.boardView != null) {
				this.dialogA.dispatchMove(x, y);
			} else if (this.helpView != null) {
				this.helpView.onDrag(x, y);
			} else if (this.boardSettingsView != null) {
				this.boardSettingsView.setPosition(x, y);
			} else if (this.boardPanel != null && !this.boardPanel.destroyed) {
				this.boardPanel.setPosition(x, y);
			} else if (this.blogDialog != null && !this.blogDialog.closed) {
				this.blogDialog.onTouchMove(x, y);
			} else if (this.aboutScreen != null && !this.aboutScreen.closed) {
				this.aboutScreen.setPosition(x, y);
			} else if (this.dialogPanelA != null && this.dialogPanelA.touching) {
				this.dialogPanelA.onDrag(x, y);
			} else if (this.clockPanel != null && this.clockPanel.touching) {
				this.clockPanel.onDrag(x, y);
			} else if (this.dragItem != null && this.dragItem.pressed) {
				this.dragItem.onDrag(x, y);
			} else if (this.chatPanel3 != null && this.chatPanel3.pressed) {
				this.chatPanel3.onDrag(x, y);
			} else if (this.boardPanelA != null && this.boardPanelA.editMenu != null
					       && this.boardPanelA.editMenu.dragging
					       && this.boardPanelA.editMenu.touching) {
				this.boardPanelA.editMenu.onDrag(x, y);
			} else if (this.boardPanelA != null && this.boardPanelA.pasteMenu != null
					       && this.boardPanelA.pasteMenu.dragging
					       && this.boardPanelA.pasteMenu.touching) {
				this.boardPanelA.pasteMenu.onDrag(x, y);
			} else if (this.boardPanelB != null && this.boardPanelB.editMenu != null
					       && this.boardPanelB.editMenu.dragging
					       && this.boardPanelB.editMenu.touching) {
				this.boardPanelB.editMenu.onDrag(x, y);
			} else if (this.boardPanelB != null && this.boardPanelB.pasteMenu != null
					       && this.boardPanelB.pasteMenu.dragging
					       && this.boardPanelB.pasteMenu.touching) {
				this.boardPanelB.pasteMenu.onDrag(x, y);
			} else if (this.brightMenu != null && this.brightMenu.dragging
					       && this.brightMenu.touching) {
				this.brightMenu.onDrag(x, y);
			} else if (this.actionButton != null && this.actionButton.pressed
					       && this.actionButton.dragging) {
				BrightnessPopup.warmUp();
			} else if (this.backgroundMenu != null && this.backgroundMenu.dragging
					       && this.backgroundMenu.touching) {
				this.backgroundMenu.onDrag(x, y);
			} else if (this.alertDialog != null && this.alertDialog.dragging
					       && this.alertDialog.touching) {
				this.alertDialog.onDrag(x, y);
			} else if (this.menuPanel != null && this.menuPanel.dragging
					       && this.menuPanel.touching) {
				this.menuPanel.onDrag(x, y);
			} else if (this.fullScreenSetting && this.dragMode > 0) {
				Layout msg = new Layout();
				msg.flags = 1;
				msg.left = x;
				msg.top = y;
				// The event's index carries the milliseconds elapsed since lastTick.
				msg.index = (int) (System.currentTimeMillis() - this.lastTick);
				TT365.eventHandler.submitEvent(msg);
			} else if (this.hasChat && (this.fullScreenSetting || this.turnState == 1)) {
				if (this.dragMode == 3) {
					Layout msg2 = new Layout();
					msg2.flags = 1;
					msg2.left = x;
					msg2.top = y;
					msg2.index = (int) (System.currentTimeMillis() - this.lastTick);
					TT365.eventHandler.submitEvent(msg2);
				} else if (this.boardLayout.touching) {
					this.boardLayout.onTouchMove(x, y);
				} else if (this.boardPanelA.touchActive) {
					this.boardPanelA.onTouchMove(x, y);
				} else if (this.boardPanelB.touchActive) {
					this.boardPanelB.onTouchMove(x, y);
				}
			} else if (this.chatPanel2 != null && this.chatPanel2.touching
					       && this.fullScreenSetting) {
				this.chatPanel2.onTouchMove(x, y);
			} else {
				// With no other target, a move matters only while animating. The drag starts once
				// vertical travel reaches ChatLayout.lineHeight; with a line height of 20, a
				// 19-pixel move is ignored.
				if (!this.animating) {
					return;
				}
				if (!this.dragStarted) {
					int dy = 0;
					if (y > this.downY) {
						dy = y - this.downY;
					} else {
						dy = this.downY - y;
					}
					int dx = 0;
					if (x > this.downX) {
						dx = x - this.downX;
					} else {
						dx = this.downX - x;
					}
					if (dy < ChatLayout.lineHeight) {
						return;
					}
					this.dragStarted = true;
				}
				Layout msg3 = new Layout();
				msg3.flags = 1;
				msg3.left = x;
				msg3.top = y;
				msg3.index = (int) (System.currentTimeMillis() - this.lastTick);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Applies a finished divider drag. Mode 3 moves the divider between panel A and panel B. With
	 * blackToMove, mode 1 moves colorMenu vertically and mode 2 moves colorTitle horizontally;
	 * otherwise the axes are swapped. Layout changes only when the dropped position differs from
	 * the current one.
	 */
	@Override
	public final void onRelease(Layout msg) {
	    if (this.dragMode == 3) {
	        if (this.dragRect.top != this.boardTitle.top) {
	            this.boardTitle.set(this.dragRect);
	            // Panel A runs from the top of the bottom panel down to the divider. Example:
	            // bottomPanel.top 400 and a divider dropped at 550 give panel A a height of 150;
	            // the toolbar sits under the divider and panel B fills the rest.
	            this.boardPanelA.bounds.height = this.boardTitle.top - this.bottomPanel.top;
	            this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	            this.boardPanelB.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	            this.boardPanelB.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.boardPanelB.bounds.top;
	        }
	    } else if (this.blackToMove) {
	        if (this.dragMode == 1) {
	            if (this.dragRect.top != this.colorMenu.top) {
	                this.colorMenu.set(this.dragRect);
	                this.boardRect.height = this.colorMenu.top - this.boardRect.top;
	                this.frameDirty = true;
	                this.colorTitle.top = this.colorMenu.top + this.colorMenu.height;
	                this.colorTitle.height = this.screenHeight - this.colorTitle.top;
	                this.bottomPanel.top = this.colorTitle.top;
	                this.bottomPanel.height = this.colorTitle.height;
	                this.boardPanelA.bounds.top = this.bottomPanel.top;
	                // The divider, the toolbar and panel B are pushed down only when the new top
	                // overlaps them, and panel B's height is recomputed only when it is pushed.
	                if (this.boardPanelA.bounds.top > this.boardTitle.top) {
	                    this.boardTitle.top = this.boardPanelA.bounds.top;
	                }
	                this.boardPanelA.bounds.height = this.boardTitle.top - this.boardPanelA.bounds.top;
	                if (this.boardTitle.top + this.boardTitle.height > this.boardLayout.bounds.top) {
	                    this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	                }
	                if (this.boardLayout.bounds.top + this.boardLayout.bounds.height > this.boardPanelB.bounds.top) {
	                    this.boardPanelB.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	                    this.boardPanelB.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.boardPanelB.bounds.top;
	                }
	                this.colorHighlight.top = this.colorTitle.top;
	                this.colorHighlight.height = this.boardRect2.top - this.colorTitle.top;
	            }
	        } else if (this.dragMode == 2 && this.dragRect.left != this.colorTitle.left) {
	            this.colorTitle.set(this.dragRect);
	            this.bottomPanel.width = this.colorTitle.left - this.bottomPanel.left;
	            this.boardPanelA.bounds.width = this.bottomPanel.width;
	            this.boardTitle.width = this.bottomPanel.width;
	            this.boardLayout.bounds.width = this.bottomPanel.width;
	            this.boardPanelB.bounds.width = this.bottomPanel.width;
	            this.colorHighlight.left = this.colorTitle.left + this.colorTitle.width;
	            this.colorHighlight.width = this.screenWidth - this.colorHighlight.left;
	            this.boardRect2.left = this.colorHighlight.left;
	            this.boardRect2.width = this.colorHighlight.width;
	        }
	    } else if (this.dragMode == 1) {
	        if (this.dragRect.left != this.colorMenu.left) {
	            this.colorMenu.set(this.dragRect);
	            this.boardRect.width = this.colorMenu.left - this.boardRect.left;
	            this.frameDirty = true;
	            this.colorTitle.left = this.colorMenu.left + this.colorMenu.width;
	            this.colorTitle.width = this.screenWidth - this.colorTitle.left;
	            this.boardRect2.left = this.colorTitle.left;
	            this.boardRect2.width = this.colorTitle.width;
	            this.colorHighlight.left = this.colorTitle.left;
	            this.colorHighlight.width = this.colorTitle.width;
	            this.bottomPanel.left = this.colorTitle.left;
	            this.bottomPanel.width = this.colorTitle.width;
	            this.boardPanelA.bounds.width = this.bottomPanel.width;
	            this.boardTitle.width = this.bottomPanel.width;
	            this.boardLayout.bounds.width = this.bottomPanel.width;
	            this.boardPanelB.bounds.width = this.bottomPanel.width;
	        }
	    } else if (this.dragMode == 2 && this.dragRect.top != this.colorTitle.top) {

	        this.colorTitle.set(this.dragRect);
	        this.colorHighlight.height = this.colorTitle.top - this.colorHighlight.top;
	        this.bottomPanel.top = this.colorTitle.top + this.colorTitle.height;
	        this.bottomPanel.height = this.screenHeight - this.bottomPanel.top;
	        this.boardPanelA.bounds.top = this.bottomPanel.top;
	        if (this.boardPanelA.bounds.top > this.boardTitle.top) {
	            this.boardTitle.top = this.boardPanelA.bounds.top;
	        }
	        this.boardPanelA.bounds.height = this.boardTitle.top - this.boardPanelA.bounds.top;
	        if (this.boardTitle.top + this.boardTitle.height > this.boardLayout.bounds.top) {
	            this.boardLayout.bounds.top = this.boardTitle.top + this.boardTitle.height;
	        }
	        if (this.boardLayout.bounds.top + this.boardLayout.bounds.height > this.boardPanelB.bounds.top) {
	            this.boardPanelB.bounds.top = this.boardLayout.bounds.top + this.boardLayout.bounds.height;
	            this.boardPanelB.bounds.height = (this.bottomPanel.top + this.bottomPanel.height) - this.boardPanelB.bounds.top;
	        }
	    }

	    // The drag state is cleared before the redraw, so later moves are not taken as part of
	    // this drag.
	    int i = this.dragMode;
	    this.dragMode = -1;
	    this.dragIndex = -1;
	    if (i == 3) {
	        if (isReady()) {
	            drawFrame();
	            return;
	        }
	        return;
	    }
	    // setEnabled records the lock, so the setVisible that follows rebuilds the panels.
	    setEnabled(true);
	    setVisible(true);
	}

	/**
	 * Keeps history2 free of duplicates. A null name is ignored, and the comparison is exact and
	 * case-sensitive.
	 */
	public final void addName(String name) {
		if (name != null && this.history2 != null) {
			boolean found = false;
			for (int i = 0; i < this.history2.size(); i++) {
				String storedName = (String) this.history2.get(i);
				if (storedName != null && storedName.equals(name)) {
					found = true;
				}
			}
			if (!found) {
				this.history2.add(name);
			}
		}
	}

	/**
	 * Only acts while clockRunning is set; index must lie in 0..moveHistory.size(), and the
	 * records from the end down to index are removed under the lock on this. Example: with 10
	 * moves, undoTo(7) removes records 9, 8 and 7, leaves 7 moves, and takes the last-move markers
	 * from record 6.
	 */
	public final void undoTo(short index) {
	    if (this.clockRunning) {
	        synchronized (this) {
	            for (int i = this.moveHistory.size() - 1; i >= index; i--) {
	                MoveRecord moveRecord = (MoveRecord) this.moveHistory.get(i);
	                this.moveHistory.remove(i);
	                int i2 = moveRecord.name[3];
	                int i3 = moveRecord.name[4];
	                this.board[i2][i3] = 0;
	                if (moveRecord.xs != null) {
	                    int i4 = moveRecord.name[2];
	                    for (int i5 = 0; i5 < moveRecord.xs.length; i5++) {
	                        byte[] xs = moveRecord.xs;
	                        byte[] ys = moveRecord.ys;
	                        this.board[i2][i3] = (byte) (2 - i4);
	                    }
	                }
	            }
	            this.moveCount2 = index;
	            MoveRecord moveRecord2 = index > 0 ? (MoveRecord) this.moveHistory.get(index - 1) : null;
	            MoveRecord moveRecord3 = index > 1 ? (MoveRecord) this.moveHistory.get(index - 2) : null;
	            // Undoing to index 0 leaves no previous move, so all three markers go back to -1,
	            // the value meaning no highlight.
	            if (moveRecord2 == null) {
	                this.lastCol2 = -1;
	                this.lastCol = -1;
	                this.lastMoveX = -1;
	            } else {
	                // name[2] is stored plus one, so side 0 gives 1 and side 1 gives 2; -1 is kept
	                // for no move.
	                this.lastCol2 = (byte) (moveRecord2.name[2] + 1);
	                this.lastCol = moveRecord2.name[3];
	                this.lastMoveX = moveRecord2.name[4];
	            }
	        }
	        TT365.refresh((LayoutPanel) this);
	    }
	}

	@Override
	public final void setEnabled(boolean enable) {
		if (TT365.surfaceView != null) {
			// Reduces to turnState 1 outside full-screen. The lock set here lets the next
			// setVisible show the panels again.
			if ((this.turnState == 1 || this.fullScreenSetting) && !this.fullScreenSetting) {
				this.boardLocked = true;
			}
			if (TT365.mainView == TT365.surfaceView && TT365.mainView.refreshing) {
				TT365.mainView.stopRefresh();
			}
			if (this.boardPanelB != null) {
				this.boardPanelB.onHide();
				this.boardPanelB.cancelTimer();
			}
			if (this.boardPanelA != null) {
				this.boardPanelA.cancelTimer();
			}
		}
	}

	@Override
	public final void update() {
		this.boardSettingsView = null;
		setVisible(false);
		TT365.refresh((LayoutPanel) this);
	}

	/**
	 * The game is deactivated and the selection clamped first. If that changes the selected panel,
	 * the old panel is disabled and the new one hidden before the main view resets.
	 */
	public final void quitPlayer(int side) {
		ListItem item = TT365View.getSelectedPanel();
		TT365.openGame(this.connection.gameInfo).setActive(this.userId, false);

		TT365View.clampSelectedIndex();

		ListItem item2 = TT365View.getSelectedPanel();
		if (!(item == null || item == item2)) {
			if (item.panel != null) {
				item.panel.setEnabled(false);
			}
			if (item2.panel != null) {
				item2.panel.setVisible(false);
			}
		}
		// Removing the page and mark is best effort; a failure is printed and the quit goes on.
		try {
			Book book = this.connection.loadBook(this.connection.bookIndex);
			Book.removePage(book, this.userId);
			Book.removeMark(book, this.userId);
		} catch(Throwable t) {
			t.printStackTrace();
		}
		TT365.mainView.reset();

		String quitName = this.players[side].title;
		// A missing or empty title falls back to a generic player label in the message.
		if (quitName == null || quitName.equals("")) {
			quitName = "玩家";
		}
		TT365.mainView.showMessage(quitName + "退出，游戏结束！", 0, null);

		reset2();
		// The end-of-table sound plays only if the game was not already over and sound is on.
		if (!this.gameOver && this.soundEnabled) {
			TT365.recordEvent(R.raw.tableover);
		}
	}
}
