package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.InputIds;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;
import com.tt365.message.element.Cell;
import com.tt365.message.element.ItemList;
import com.tt365.message.element.Tokens;
import com.tt365.message.element.Widget;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileAttachment;
import com.tt365.chat.msg.FileElement;
import com.tt365.chat.msg.FilePacket;
import com.tt365.chat.msg.FileTransferPanel;
import com.tt365.chat.msg.HtmlPanel;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.ImagePanel;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.chat.msg.TextStreamMessage;
import com.tt365.chat.msg.VideoElement;
import com.tt365.chat.msg.VoicePlayerView;
import com.tt365.gif.GifDecoder;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Painter;
import com.tt365.util.Frame;
import com.tt365.util.TextStyle;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Receives menu choices through onItemClick and scroll deltas through onItemAction; layoutTopBox
 * repaints only when the content overflows or is already scrolled, and may hand focus to
 * TT365.chatInput.
 */
public final class ChatInputEditor implements ItemClickListener, ListActionListener {

	/**
	 * Passed to every Piece, ScrollableList, VoicePlayerView, VideoElement and HtmlPanel this
	 * editor creates.
	 */
	public int ownerId = 0;

	/**
	 * Owner panel.
	 */
	public PanelHost host = null;

	/**
	 * Component bounds.
	 */
	public Frame bounds = new Frame();

	/**
	 * Fill used by the plain paint path when background is null; the bubble path uses a fixed
	 * light gray instead.
	 */
	public ArgbColor backgroundColor = new ArgbColor(255, 255, 255);

	/**
	 * When set, invalidateView has it paint the bounds before draw, and both paint paths skip
	 * their own background fill.
	 */
	public Painter background = null;

	/**
	 * Whether this component was released.
	 */
	public boolean released = false;

	/**
	 * Whether this control is in a touch sequence.
	 */
	public boolean touchActive = false;

	public byte variant = 0;

	/**
	 * Input type; 1 is the editable input box.
	 */
	public int inputType = 0;

	/**
	 * Content element list.
	 */
	public Tokens[] elements = new Tokens[1];

	/**
	 * Number of active elements.
	 */
	public int elementCount = 0;

	/**
	 * Element edit lock.
	 */
	public Object elementLock = new Object();

	/**
	 * Line list.
	 */
	public ItemList[] lines = new ItemList[3];

	/**
	 * Index of the last active line.
	 */
	public int lineIndex = 0;

	/**
	 * Style list.
	 */
	public TextStyle[] styles = new TextStyle[3];

	/**
	 * Number of active styles.
	 */
	public int styleCount = 0;

	/**
	 * Caret position.
	 */
	public ItemStyle cursor = new ItemStyle();

	/**
	 * Content height.
	 */
	public int contentHeight = 0;

	/**
	 * Scroll offset; content scrolls up when the offset is negative.
	 */
	private int scrollOffset = 0;

	/**
	 * Latest touch X coordinate.
	 */
	public int touchX = 0;

	/**
	 * Latest touch Y coordinate.
	 */
	public int touchY = 0;

	/**
	 * Set on touch down when the content can scroll; cleared on release or as soon as a text
	 * selection starts. Together with longPressArmed it decides whether moves are fed to
	 * TT365.scroller.
	 */
	public boolean dragging = false;

	/**
	 * Becomes true once a drag has moved vertically by at least one lineHeight; from then on moves
	 * go to TT365.scroller, selection is blocked, and the scroll bar is drawn.
	 */
	public boolean longPressArmed = false;

	/**
	 * Result of attaching to TT365.scroller.
	 */
	public boolean gestureConsumed = false;

	/**
	 * Time of the touch down that began scrolling; each later point sent to TT365.scroller carries
	 * the elapsed milliseconds in event.index.
	 */
	public long touchDownTime = 0L;

	/**
	 * When true, dragging never scrolls, draw forces scrollOffset to 0, no scroll bar is drawn,
	 * and height totals use 4 pixels of padding instead of 2 with no extra lineHeight fraction.
	 */
	public boolean scrollDisabled = false;

	/**
	 * Element under the touch.
	 */
	public Widget activeItem = null;

	/**
	 * Whether the rest of this touch sequence is ignored.
	 */
	public boolean suppressTouch = false;

	/**
	 * First element index to lay out again.
	 */
	public int caretIndex = 0;

	/**
	 * Passed to layoutLines as its refresh flag; an insert keeps it true only while text is added
	 * at the very end, and deleteChar and replaceCharWith clear it so the touched line is rebuilt.
	 */
	public boolean keepCaret = false;

	/**
	 * Whether the layout has changed.
	 */
	public boolean layoutDirty = false;

	/**
	 * When set, the next draw either resets the offset for empty content or moves it so the bottom
	 * of the content sits at the bottom of the bounds; for contentHeight 900, height 300 and
	 * offset 0 it becomes -600.
	 */
	public boolean scrollDirty = false;

	/**
	 * Set to true by every layoutLines pass that has a positive width to work with.
	 */
	public boolean wrapped = false;

	/**
	 * Start line of selected text.
	 */
	public int selStartLine = -1;

	/**
	 * Start offset of selected text.
	 */
	public int selStartOffset = -1;

	/**
	 * End line of selected text.
	 */
	public int selEndLine = -1;

	/**
	 * End offset of selected text.
	 */
	public int selEndOffset = -1;

	/**
	 * Whether text is selected.
	 */
	public boolean selecting = false;

	/**
	 * Previous selection end line.
	 */
	public int lastSelEndLine = -1;

	/**
	 * Previous selection end offset.
	 */
	public int lastSelEndOffset = -1;

	/**
	 * Selection lock.
	 */
	public Object selectionLock = new Object();

	/**
	 * Element popup menu that receives the current touch.
	 */
	public ScrollableList capturedPopup = null;

	/**
	 * Edit menu.
	 */
	public ScrollableList editMenu = null;

	/**
	 * Paste menu.
	 */
	public ScrollableList pasteMenu = null;

	/**
	 * Time of the latest touch down; onTouchUp opens the edit or paste menu only after a hold
	 * longer than 500 ms, except that the paste menu opens at once when pasting is offered.
	 */
	public long pressTime = 0L;

	/**
	 * Child view pool.
	 */
	public ViewPool viewPool = null;

	/**
	 * Number of pool views handed out during the current paint; draw resets it to 0, and
	 * obtainChildView is always called with this value before it is incremented, so used views
	 * occupy indices 0 to viewPoolUsed-1.
	 */
	public int viewPoolUsed = 0;

	/**
	 * Refresh timer.
	 */
	public Timer timer = null;

	/**
	 * Refresh task.
	 */
	public ScreenRefreshTask timerTask = null;

	/**
	 * True when an ImagePanel or HtmlPanel reported an open menu during the last paint; while it
	 * is true draw does not start the refresh timer.
	 */
	public boolean animating = false;

	/**
	 * Style of sender names.
	 */
	public TextStyle nameStyle = null;

	/**
	 * Only stores the arguments; the arrays start empty and nothing is laid out until a draw finds
	 * layoutDirty set by an edit or by setBounds.
	 */
	public ChatInputEditor(int inputType, PanelHost host, int ownerId) {
		this.inputType = inputType;
		this.host = host;
		this.ownerId = ownerId;
	}

	/**
	 * Finds the element at a point; result receives line, column and element index.
	 */
	private Tokens hitTest(int x, int y, int[] result) {
		// result[0] receives the line index or -1, result[1] the column within that line, and
		// result[2] the element index a caret would take there; the returned token is a widget
		// whose box contains the point, looked up only after the caret position is known.
		try {
			int index = -1;
			boolean found = false;
			ItemList line = null;

			// The scan runs under elementLock so a concurrent edit cannot shift elements or lines
			// while positions are read.
			synchronized (elementLock) {
				// No content: the line is -1, the column and caret index are 0, and no line is
				// chosen, so the method returns null.
				if (elementCount <= 0) {
					found = true;
					result[0] = -1;
					result[1] = 0;
					result[2] = 0;
				} else if (lines[lineIndex] == null) {
					found = true;
					result[0] = -1;
					result[1] = 0;
					result[2] = 0;
				} else {
					// Below the bottom of the last line: the caret goes after the last element.
					// For a last line at depth 200 with height 30, y = 240 gives index =
					// elementCount and column = that line's size.
					if (y > lines[lineIndex].depth + lines[lineIndex].height) {
						index = elementCount;
						found = true;
						line = lines[lineIndex];
						result[0] = lineIndex;
						result[1] = line.size;
					} else if (y >= lines[lineIndex].depth && y < lines[lineIndex].depth + lines[lineIndex].height) {
						// Inside the last line's band and at or right of its text end (mark +
						// ratio), the caret also goes to the end; to the left, found stays false
						// and the line is scanned below.
						if (x >= lines[lineIndex].mark + lines[lineIndex].ratio) {
							index = elementCount;
							found = true;
						}

						line = lines[lineIndex];
						result[0] = lineIndex;

						if (found) {
							result[1] = line.size;
						}
					}

					// Written now for the end and empty cases; when found is still false the value
					// is replaced after the column scan.
					result[2] = index;
				}

				if (!found) {
					// Walk the lines from last to first for the one whose vertical band holds y;
					// if y is above every line, line stays null and the caret index stays -1.
					for (int n = lineIndex; n >= 0; n--) {
						if (y >= lines[n].depth && y < lines[n].depth + lines[n].height) {
							line = lines[n];
							result[0] = n;
							break;
						}
					}

					if (line != null) {
						// mark is the x at which the last paint placed the line's first element,
						// so positions depend on a draw having run since the last layout.
						float left = line.mark;

						for (int i = 0; i < line.size; i++) {
							Tokens item = line.items[i];

							// For a text cell the caret lands before it when x is in its left half
							// and after it otherwise. Example: mark 10, weights 8 and 12, x = 22:
							// the first cell ends at 18, the second at 30, its middle at 24, so
							// the caret goes before the second cell.
							if (item.kind == Tokens.CODE_0) {
								Cell atom = (Cell) item;

								if (x <= atom.weight + left) {
									if (x <= atom.weight / 2.0F + left) {
										index = line.lastIndex + i;
										result[1] = i;
									} else {
										index = line.lastIndex + i + 1;
										result[1] = i + 1;
									}

									found = true;
									break;
								}

								left = atom.weight + left;
								continue;
							}

							// Widths of the embedded kinds; any other kind is skipped without
							// moving left, so it takes no horizontal space here.
							int width;

							if (item.kind == Tokens.CODE_2) {
								width = ((CommandPacket) item).extraCount;
							} else if (item.kind == Tokens.CODE_6) {
								width = ((FileTransferPanel) item).bounds.width;
							} else if (item.kind == Tokens.CODE_3) {
								width = ((FileElement) item).spacing;
							} else if (item.kind == Tokens.CODE_4) {
								width = ((ImagePanel) item).bounds.width;
							} else if (item.kind == Tokens.CODE_14) {
								width = ((HtmlPanel) item).bounds.width;
							} else if (item.kind == Tokens.CODE_10) {
								width = ((BurnImageWidget) item).bounds.width;
							} else if (item.kind == Tokens.CODE_8) {
								width = ((VideoElement) item).bounds.width;
							} else if (item.kind == Tokens.CODE_9) {
								width = ((VoicePlayerView) item).bounds.width;
							} else if (item.kind == Tokens.CODE_5) {
								width = ((LinkItem) item).bounds.width;
							} else if (item.kind == Tokens.CODE_7) {
								width = ((CallItem) item).bounds.width;
							} else {
								continue;
							}

							// The extra 2 pixels and the advance of width + 4 mirror the paint
							// code, which puts 2 pixels before each embedded item and continues 2
							// pixels after it.
							if (x <= width + left + 2.0F) {
								if (x <= width / 2 + left + 1.0F) {
									index = line.lastIndex + i;
									result[1] = i;
								} else {
									index = line.lastIndex + i + 1;
									result[1] = i + 1;
								}

								found = true;
								break;
							}

							left = width + 4 + left;
						}

						// Right of every element on the line: the caret goes to the line's end.
						if (!found) {
							index = line.lastIndex + line.size;
							result[1] = line.size;
						}
					}

					result[2] = index;
				}
			}

			// Second pass outside the lock: only the widget kinds listed below can be returned,
			// using the boxes they were given at the last paint; text, emoticons and file elements
			// never are.
			if (line != null) {
				for (int i = 0; i < line.size; i++) {
					Tokens item = line.items[i];
					Frame box;

					if (item.kind == Tokens.CODE_4) {
						box = ((ImagePanel) item).bounds;
					} else if (item.kind == Tokens.CODE_14) {
						box = ((HtmlPanel) item).bounds;
					} else if (item.kind == Tokens.CODE_10) {
						box = ((BurnImageWidget) item).bounds;
					} else if (item.kind == Tokens.CODE_6) {
						box = ((FileTransferPanel) item).bounds;
					} else if (item.kind == Tokens.CODE_8) {
						box = ((VideoElement) item).bounds;
					} else if (item.kind == Tokens.CODE_9) {
						box = ((VoicePlayerView) item).bounds;
					} else if (item.kind == Tokens.CODE_5) {
						box = ((LinkItem) item).bounds;
					} else if (item.kind == Tokens.CODE_7) {
						box = ((CallItem) item).bounds;
					} else {
						continue;
					}

					if (box.containsPoint(x, y)) {
						return item;
					}
				}

				return null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	/**
	 * Append text at the caret, replacing the selection when the caret is at its edge.
	 */
	private void appendChars(String text, int styleIndex, boolean repaint) {
		// A null or empty string changes nothing.
		if (text != null) {
			try {
				char[] temp = text.toCharArray();

				if (temp != null && temp.length > 0) {

					// firstLine stays -1 when there is no selection, which skips the replace step
					// below.
					int firstLine = -1;
					int firstOffset = 0;
					int lastLine = 0;
					int lastOffset = 0;

					synchronized (selectionLock) {
						if (selecting) {
							// Orders the two selection ends so first comes before last whatever
							// way the finger moved; start (2,5) with end (1,3) gives first (1,3)
							// and last (2,5).
							if (selStartLine < selEndLine || (selStartLine == selEndLine && selStartOffset < selEndOffset)) {
								firstLine = selStartLine;
								firstOffset = selStartOffset;
								lastLine = selEndLine;
								lastOffset = selEndOffset;
							} else {
								firstLine = selEndLine;
								firstOffset = selEndOffset;
								lastLine = selStartLine;
								lastOffset = selStartOffset;
							}
						}
					}

					// Replacement is attempted only when both ends lie on laid-out lines.
					if (firstLine >= 0 && firstLine <= lineIndex && lastLine >= 0 && lastLine <= lineIndex) {
						if (lines[firstLine] != null && lines[lastLine] != null) {
							// Line-relative offsets become element indices by adding each line's
							// first element index, then are clamped to the range 0 to
							// elementCount.
							firstOffset = firstOffset + lines[firstLine].lastIndex;
							lastOffset = lastOffset + lines[lastLine].lastIndex;

							if (firstOffset < 0) {
								firstOffset = 0;
							}

							if (lastOffset < 0) {
								lastOffset = 0;
							}

							if (firstOffset > elementCount) {
								firstOffset = elementCount;
							}

							if (lastOffset > elementCount) {
								lastOffset = elementCount;
							}

							// The selection is deleted only when the caret sits on one of its
							// edges; otherwise the selection is merely cleared and the text goes
							// in at the caret.
							if (firstOffset < lastOffset && (cursor.lastIndex == firstOffset || cursor.lastIndex == lastOffset)) {
								// delete the selection before inserting
								int len = lastOffset - firstOffset;

								// Moves the tail down over the removed range. Example: 10 elements
								// with selection [3,6) moves elements 6 to 9 down to 3 to 6 and
								// leaves a count of 7; a selection that reaches the end needs no
								// move.
								if (lastOffset < elementCount) {
									synchronized (elementLock) {
										System.arraycopy(elements, lastOffset, elements, firstOffset, elementCount - lastOffset);
									}
								}

								// A caret at the end of the removed range moves to its start; a
								// caret at the start already points at the right place.
								if (cursor.lastIndex == lastOffset) {
									cursor.lastIndex = firstOffset;
								}

								elementCount -= len;
							}
						}

						// The selection is cleared whenever both ends were on valid lines, whether
						// or not anything was deleted.
						synchronized (selectionLock) {
							selecting = false;

							selEndLine = -1;
							selEndOffset = -1;
							selStartLine = -1;
							selStartOffset = -1;
						}
					}

					synchronized (elementLock) {

						// Grows by at least 100 slots, or by the text length when that is larger;
						// with the initial one-slot array and 3 new chars the array becomes 101
						// long.
						if (elementCount + temp.length > elements.length) {
							int len = temp.length >= 100 ? temp.length : 100;

							Tokens[] temp2 = new Tokens[len + elements.length];

							if (elements.length > 0) {
								System.arraycopy(elements, 0, temp2, 0, elements.length);
							}

							elements = temp2;
						}

						// One Cell per char, all with the given style index; their widths are
						// measured later by layoutLines.
						Cell[] atoms = new Cell[temp.length];

						for (int i = 0; i < temp.length; i++) {
							atoms[i] = new Cell();
							atoms[i].symbol = temp[i];
							atoms[i].index = styleIndex;
						}

						int keepLast = elementCount;
						int insertAt = cursor.lastIndex;

						boolean caretAtEnd;

						// Shifts elements from the caret to the end right by the text length,
						// walking backwards so no element is overwritten before it has moved.
						if (insertAt < keepLast) {
							// make room for the inserted chars
							int line = temp.length;

							for (int i = keepLast - 1; i >= insertAt; i--) {
								elements[i + line] = elements[i];
							}

							caretAtEnd = false;
						} else {
							caretAtEnd = true;
						}

						System.arraycopy(atoms, 0, elements, insertAt, atoms.length);

						elementCount += temp.length;

						// The caret ends up after the inserted text, so repeated calls type
						// forward.
						cursor.lastIndex += temp.length;

						// The next draw restarts layout from the line holding this element instead
						// of laying out everything again.
						caretIndex = insertAt;

						// keepCaret stays true only if it already was and the text went at the
						// end, so an insert in the middle forces its line to be rebuilt.
						if (keepCaret) {
							keepCaret = caretAtEnd;
						}

						layoutDirty = true;
					}

					// Only appendText(String, boolean) asks for a repaint. invalidateView runs
					// first so that, when it paints, draw's updateCursor has already moved the
					// caret coordinates that adjustScroll then checks; if the scroll changed,
					// TT365.surfaceView.isReady2() is requested.
					if (repaint) {
						invalidateView();

						if (inputType == 1 && adjustScroll()) {
							TT365.surfaceView.isReady2();
						}
					}
				}
			} catch (Throwable ex1) {
				// Errors are shown in a dialog and printed rather than passed to the caller.
				TT365.surfaceView.showDialog("appendChars, ex1=" + ex1.toString(), 0, null);
				ex1.printStackTrace();
			}
		}
	}

	private void publishCursor(boolean dispatch) {
		// Skipped unless dispatch is true or the caret x or y differs from what TT365.objectEj
		// already holds, so repeated paints with an unmoved caret post no events.
		if (dispatch || this.cursor.paddingX != TT365.objectEj.paddingX || this.cursor.paddingY != TT365.objectEj.paddingY) {
			// visible becomes true when the caret height reaches the full bounds height, which is
			// the case for the empty-content position set by updateCursor.
			if (this.cursor.iconSize >= bounds.height) {
				this.cursor.visible = true;
			} else {
				this.cursor.visible = false;
			}

			ItemStyle cursor = this.cursor;
			ItemStyle shared = TT365.objectEj;

			// Copies the caret fields one by one into the shared TT365.objectEj; bounds is
			// assigned as a reference, so both refer to this editor's Frame.
			if (cursor != null && shared != null) {
				shared.paddingX = cursor.paddingX;
				shared.paddingY = cursor.paddingY;
				shared.iconSize = cursor.iconSize;
				shared.visible = cursor.visible;
				shared.lastIndex = cursor.lastIndex;
				shared.scrollY = cursor.scrollY;
				shared.selectedIndex = cursor.selectedIndex;
				shared.state = cursor.state;
				shared.mode = cursor.mode;
				shared.option = cursor.option;
				shared.bounds = cursor.bounds;
			}

			// The posted payload is "Y" followed by InputIds.chatInput.
			TT365.surfaceView.postEvent("TT_ChatInputE", "Y" + InputIds.chatInput);
		}
	}

	/**
	 * Update caret.
	 */
	private void updateCursor(boolean forceRequest, boolean dispatch) {
		// Computes cursor.paddingX and paddingY, the caret's top left, and iconSize, its height,
		// from the line in cursor.selectedIndex and the element just before the caret in that
		// line; it publishes only when forceRequest is true.
		try {
			// At the start, or with no lines at all, the caret sits at the top left of the bounds
			// with the full bounds height.
			if (cursor.lastIndex <= 0 || lineIndex == 0 && lines[0] == null) {
				cursor.paddingX = bounds.left + 2;
				cursor.paddingY = bounds.top;
				cursor.iconSize = bounds.height;

				if (forceRequest) {
					publishCursor(dispatch);
				}

				return;
			}

			// A line index outside the laid-out lines leaves the previous coordinates, and only
			// the left clamp at the end applies.
			if (cursor.selectedIndex >= 0 && cursor.selectedIndex <= lineIndex) {
				int line = cursor.selectedIndex;

				if (lines[line] == null) {
					cursor.paddingX = bounds.left + 2;
					cursor.paddingY = bounds.top;
					cursor.iconSize = bounds.height;

					if (forceRequest) {
						publishCursor(dispatch);
					}

					return;
				}

				if (lines[line].lastIndex >= 0 && cursor.lastIndex >= lines[line].lastIndex) {
					// Uses the element before the caret column, clamped into the line; a column
					// past the end such as 3 on a line of size 2 uses index 1, and column 0 uses
					// the first element.
					int sc = cursor.scrollY - 1;
					if (sc > lines[line].size - 1) {
						sc = lines[line].size - 1;
					}

					Tokens obj = lines[line].items[sc >= 0 ? sc : 0];

					if (obj == null) {
						cursor.paddingX = bounds.left + 2;
						cursor.paddingY = bounds.top;
						cursor.iconSize = bounds.height;

						if (forceRequest) {
							publishCursor(dispatch);
						}

						return;
					}

					// The caret starts at the line's top; shorter items are centered in the row
					// height stored in ItemList.width, so width 30 and iconSize 20 give paddingY =
					// depth + 5.
					cursor.paddingY = lines[line].depth;

					if (obj.kind == Tokens.CODE_4) {
						ImagePanel item = (ImagePanel) obj;
						cursor.iconSize = item.bounds.height;

						if (cursor.iconSize < lines[line].width) {
							cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
						}
					} else if (obj.kind == Tokens.CODE_14) {
						HtmlPanel item = (HtmlPanel) obj;
						cursor.iconSize = item.bounds.height;

						if (cursor.iconSize < lines[line].width) {
							cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
						}
					} else if (obj.kind == Tokens.CODE_9) {
						VoicePlayerView item = (VoicePlayerView) obj;
						cursor.iconSize = item.bounds.height;

						if (cursor.iconSize < lines[line].width) {
							cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
						}
					} else if (obj.kind == Tokens.CODE_8) {
						VideoElement item = (VideoElement) obj;
						cursor.iconSize = item.bounds.height;

						if (cursor.iconSize < lines[line].width) {
							cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
						}
					} else if (obj.kind == Tokens.CODE_2) {
						CommandPacket item = (CommandPacket) obj;
						// Emoticon height comes from extraFlags, and the file element's height
						// from padding, the same values layoutLines uses for the row height.
						cursor.iconSize = item.extraFlags;

						cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
					} else if (obj.kind == Tokens.CODE_3) {
						FileElement item = (FileElement) obj;
						cursor.iconSize = item.padding;

						cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
					} else if (obj.kind == Tokens.CODE_0) {
						Cell begin = (Cell) obj;

						// A text cell's caret is as tall as the text of the cell's style.
						TextStyle style = styles[begin.index];

						cursor.iconSize = style.textHeight;
						cursor.paddingY = lines[line].depth + (lines[line].width - cursor.iconSize) / 2;
					}

					// A caret inside the line sums the widths of the elements before it, starting
					// at the line's mark; a caret at or past the end goes to mark + ratio.
					if (cursor.lastIndex < lines[line].lastIndex + lines[line].size) {
						float ratio = lines[line].mark;

						// sum the widths of the elements before the caret
						for (int i = lines[line].lastIndex; i < cursor.lastIndex; i++) {
							if (elements[i].kind == Tokens.CODE_0) {
								ratio = ((Cell) elements[i]).weight + ratio;
							} else if (elements[i].kind == Tokens.CODE_2) {
								// Embedded items add their width plus 4, matching the 2-pixel gap
								// before and after each item in the paint code; kinds not listed
								// here add nothing.
								ratio = ((CommandPacket) elements[i]).extraCount + 2 + (ratio + 2.0F);
							} else if (elements[i].kind == Tokens.CODE_3) {
								ratio = ((FileElement) elements[i]).spacing + 2 + (ratio + 2.0F);
							} else if (elements[i].kind == Tokens.CODE_4) {
								ratio = ((ImagePanel) elements[i]).bounds.width + 2 + (ratio + 2.0F);
							} else if (elements[i].kind == Tokens.CODE_14) {
								ratio = ((HtmlPanel) elements[i]).bounds.width + 2 + (ratio + 2.0F);
							}
						}

						cursor.paddingX = (int) ratio;
					} else {
						cursor.paddingX = lines[line].mark + (int) lines[line].ratio;
					}
				}
			}

			// The caret never goes left of bounds.left + 2, the left padding every line starts at.
			if (cursor.paddingX < bounds.left + 2) {
				cursor.paddingX = bounds.left + 2;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (forceRequest) {
			publishCursor(dispatch);
		}
	}

	private void addLine(int startLine) {
		if (lineIndex >= lines.length - 1) {
			int size = lines.length;

			ItemList[] temp = new ItemList[size + 10];

			System.arraycopy(lines, 0, temp, 0, size);

			lines = temp;
		}

		lineIndex = lineIndex + 1;

		lines[lineIndex] = new ItemList();
		// startLine is the element index of the new line's first element, which hitTest and
		// updateCursor use to turn columns into element indices.
		lines[lineIndex].lastIndex = startLine;
	}

	/**
	 * Paints the content as chat bubbles.
	 */
	private void drawContent(Canvas canvas) {
		// Bubble layout, used by draw when the host mode is not 0 and this is not the input box.
		// Each line's mark and depth are rewritten during the paint, and hitTest and updateCursor
		// read them afterwards.
		try {
			Paint paint = ChatLayout.getSizePaint();

			// Without a background painter a fixed light gray fills the bounds.
			if (background == null) {
				paint.setARGB(255, 240, 240, 240);
				canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
			}

			// Each drawing step clips to the bounds and widens back to the whole screen
			// afterwards.
			canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

			// A negative scrollOffset moves every line up; with offset -120 and bounds.top 50 the
			// first line starts at y = -68.
			int top = bounds.top + 2 + scrollOffset;

			paint.setARGB(255, 0, 0, 0);

			int firstLine = -1;
			int firstOffset = -1;
			int lastLine = -1;
			int lastOffset = -1;
			boolean select = false;

			// The selection is copied and ordered under selectionLock so touch handlers changing
			// it mid-paint cannot mix old and new ends.
			synchronized (selectionLock) {

				select = selecting;

				if (select) {

					if (selStartLine < selEndLine || (selStartLine == selEndLine && selStartOffset < selEndOffset)) {
						firstLine = selStartLine;
						firstOffset = selStartOffset;
						lastLine = selEndLine;
						lastOffset = selEndOffset;
					} else {
						firstLine = selEndLine;
						firstOffset = selEndOffset;
						lastLine = selStartLine;
						lastOffset = selStartOffset;
					}
				}
			}

			// No content: only the caret is updated, and it is published only for the input box.
			if (lineIndex == 0) {
				if (lines[0] == null) {
					updateCursor(inputType == 1, false);
					return;
				} else if (lines[0].size <= 0) {
					updateCursor(inputType == 1, false);
					return;
				}
			}

			boolean repaint2 = false;

			// Holds the mode of the header most recently found for a bubble; a delivery label is
			// drawn only when it is above 1.
			byte textSource = 1;

			for (int i = 0; i <= lineIndex; i++) {

				if (lines[i] == null) {
					break;
				}

				float left = bounds.left;

				lines[i].mark = bounds.left + 2;
				lines[i].depth = top;

				int backWidth = lines[i].width;
				int height = lines[i].height;

				// start and end give the selected column range on line i; the defaults -1 and -2
				// make start greater than end, which means nothing is selected there.
				int start = -1;
				int end = -2;

				// Lines between the ends are selected whole; the first line starts at firstOffset,
				// and the last ends at lastOffset - 1 because the end offset points past the final
				// selected column.
				if (select && i >= firstLine && i <= lastLine) {

					if (i > firstLine) {
						start = 0;
					} else {
						if (firstOffset < 0) {
							start = 0;
						} else {
							start = firstOffset;
						}
					}

					if (i < lastLine) {
						end = lines[i].size - 1;
					} else {
						end = lastOffset - 1;

						if (end < 0) {
							end = 0;
						}
					}
				}

				// FLAG_1 rows, made from notices in layoutLines, draw a dashed rule across the
				// width with centered text; rows outside the view are skipped but still advance
				// top.
				if (lines[i].mode == ItemList.FLAG_1) {

					if (top + height < bounds.top) {
						top += height;
						continue;
					}

					if (top >= bounds.top + bounds.height) {
						top += height;
						continue;
					}

					if (lines[i].size > 0) {

						canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

						// Every cell of such a row is drawn with the first cell's style.
						Cell begin = (Cell) lines[i].items[0];

						char[] temp = new char[lines[i].size];
						for (int c = 0; c < lines[i].size; c++) {
							temp[c] = ((Cell) lines[i].items[c]).symbol;
						}

						String s = new String(temp);
						TextStyle style = styles[begin.index];

						float w = style.paint.measureText(s);

						// A packed background of -1 gets no fill behind the row start.
						if (style.backColor != null && style.backColor.getArgb() != -1) {
							style.paint.setColor(style.backColor.getArgb());
							canvas.drawRect(left, (backWidth - style.textHeight) / 2 + top, left + w + 1.0F, (backWidth - style.textHeight) / 2 + top + style.textHeight, style.paint);
						}
						style.paint.setColor(style.foreColor.getArgb());

						int left5 = bounds.left;
						int n = 0;
						// Repeats the dash string across the width, each pass advancing by the
						// string's measured width.
						while (n < bounds.width) {
							canvas.drawText("--------------------", left5, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);
							n += (int) style.paint.measureText("--------------------");
							left5 = bounds.left + n;
						}

						// Centers the text: width 300, text 100 and left 0 give x = 100.
						int left2f = (int) ((bounds.width - w) / 2.0F + left);

						// A box 5 pixels wider on each side is filled in the background color
						// before the text, painting over the dashes behind it.
						if (style.backColor != null) {
							style.paint.setColor(style.backColor.getArgb());

							canvas.drawRect(left2f - 5, (backWidth - style.textHeight) / 2 + top, left2f + w + 5.0F, (backWidth - style.textHeight) / 2 + top + style.textHeight,
									style.paint);
						}
						style.paint.setColor(style.foreColor.getArgb());

						canvas.drawText(s, left2f, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);

						// mark is moved to the centered x so hit tests measure from where the text
						// really starts.
						lines[i].mark = left2f;

						if (select && i >= firstLine && i <= lastLine && start <= end) {
							int spaceWidth = 0;
							int width2 = 0;

							// A partial selection measures the unselected prefix to find where the
							// highlight starts and the selected part for its width; a whole-row
							// selection reuses the full width.
							if (start > 0 || end <= lines[i].size - 2) {

								if (start > 0) {
									char[] temp2 = new char[start];
									for (int c = 0; c < start; c++) {
										temp2[c] = ((Cell) lines[i].items[c]).symbol;
									}

									String s2 = new String(temp2);
									spaceWidth = (int) style.paint.measureText(s2);
								}

								char[] temp3 = new char[end - start + 1];
								for (int c = start; c <= end; c++) {
									temp3[c - start] = ((Cell) lines[i].items[c]).symbol;
								}

								s = new String(temp3);
								width2 = (int) style.paint.measureText(s);
							} else {
								width2 = (int) w;
							}

							// The highlight is a blue box with the selected text redrawn in white
							// over it.
							style.paint.setARGB(255, 0, 0, 255);
							canvas.drawRect(left2f + spaceWidth, (backWidth - style.textHeight) / 2 + top, width2 + (left2f + spaceWidth), (backWidth - style.textHeight) / 2 + top
									+ style.textHeight, style.paint);

							style.paint.setARGB(255, 255, 255, 255);
							canvas.drawText(s, left2f + spaceWidth, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);
						}

						// Each INTERSECT clip is paired with this REPLACE, which widens the clip
						// back to the screen.
						canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					}

					top = top + height;

					continue;
				} else if (lines[i].mode == ItemList.FLAG_3) {

					if (top + height < bounds.top) {
						top += height;
						continue;
					}

					if (top >= bounds.top + bounds.height) {
						top += height;
						continue;
					}

					if (lines[i].size > 0) {

						int ej = top + ChatLayout.lineHeight / 4;

						canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

						Cell begin = (Cell) lines[i].items[0];

						char[] temp = new char[lines[i].size];
						for (int c = 0; c < lines[i].size; c++) {
							temp[c] = ((Cell) lines[i].items[c]).symbol;
						}

						String s = new String(temp);
						TextStyle style = styles[begin.index];

						float w = style.paint.measureText(s);
						// The rounded box reaches half the width of a single reference glyph past
						// the text on each side.
						float spaceWidth = style.paint.measureText("个");

						int left2f = (int) ((bounds.width - w) / 2.0F + left);

						style.paint.setARGB(255, 128, 128, 128);
						canvas.drawRoundRect(new RectF(left2f - spaceWidth / 2.0F - 2.0F, (backWidth - style.textHeight) / 2 + ej - 2, spaceWidth / 2.0F + (left2f + w) + 2.0F,
								(backWidth - style.textHeight) / 2 + ej + style.textHeight + 2), 1.0F, 1.0F, style.paint);
						style.paint.setARGB(255, 255, 255, 255);
						canvas.drawText(s, left2f, (backWidth - style.textHeight) / 2 + ej + style.ascent, style.paint);

						lines[i].mark = left2f;

						if (select && i >= firstLine && i <= lastLine && start <= end) {
							int spaceWidth2 = 0;
							int width2 = 0;

							if (start > 0 || end <= lines[i].size - 2) {

								if (start > 0) {
									char[] temp2 = new char[start];
									for (int c = 0; c < start; c++) {
										temp2[c] = ((Cell) lines[i].items[c]).symbol;
									}

									String s2 = new String(temp2);
									spaceWidth2 = (int) style.paint.measureText(s2);
								}

								char[] temp3 = new char[end - start + 1];
								for (int c = start; c <= end; c++) {
									temp3[c - start] = ((Cell) lines[i].items[c]).symbol;
								}

								s = new String(temp3);
								width2 = (int) style.paint.measureText(s);
							} else {
								width2 = (int) w;
							}

							style.paint.setARGB(255, 0, 0, 255);
							canvas.drawRect(left2f + spaceWidth2, (backWidth - style.textHeight) / 2 + ej, width2 + (left2f + spaceWidth2), (backWidth - style.textHeight) / 2 + ej
									+ style.textHeight, style.paint);

							style.paint.setARGB(255, 255, 255, 255);
							canvas.drawText(s, left2f + spaceWidth2, (backWidth - style.textHeight) / 2 + ej + style.ascent, style.paint);
						}

						canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					}

					top = top + height;

					continue;
				} else {
					// Message rows: the bubble height includes half a lineHeight of padding, and
					// its width starts from this row's text width.
					height = lines[i].height + ChatLayout.lineHeight / 2;
					int width = (int) lines[i].ratio + 1;
					int yet = lines[i].lastIndex;
					int fontHeight = 0;

					// Host types 1 and 3 show sender names, so a name row of nameStyle height plus
					// 3 is reserved above each bubble.
					if (this.host.getType() == 1 || host.getType() == 3) {
						fontHeight = nameStyle.textHeight + 3;
					}

					String name = "";
					// find the sender name of this message
					for (; yet >= 0; yet--) {
						if (elements[yet].kind == MessageBlock.CODE_11) {
							TextInputMessage obj = (TextInputMessage) elements[yet];
							textSource = obj.mode;
							name = obj.text;
							break;
						}
					}

					// With no name, no name row is reserved.
					if (name == null || name.equals("")) {
						fontHeight = 0;
					}

					int lines2 = 1;

					// lines of the same message share one bubble
					for (int s = i + 1; s <= lineIndex; s++) {

						if (lines[s].mode != lines[i].mode || lines[s].stamp != lines[i].stamp || lines[s].count != lines[i].count) {
							break;
						} else {
							lines2++;
							height += lines[s].height;

							if (width < lines[s].ratio) {
								width = (int) lines[s].ratio + 1;
							}
						}
					}

					// The bubble is at least two lineHeights wide plus half a lineHeight of
					// padding; with lineHeight 20 a width of 181 becomes 191 and a width of 30
					// becomes 50.
					if (width < ChatLayout.lineHeight * 2) {
						width = ChatLayout.lineHeight * 2;
					}

					width = width + ChatLayout.lineHeight / 2;

					// A bubble wholly above or below the view is not drawn, but top advances by
					// the same amount as a drawn one: the rows' heights, the name row, and the
					// last row's bottom margin, with the half lineHeight padding taken back out.
					if (top + height + fontHeight < bounds.top) {
						if (lines[i].mode == ItemList.FLAG_0) {
							height = height + fontHeight;
						}

						top = lines[i + lines2 - 1].offset - ChatLayout.lineHeight / 2 + top + height;
					} else {
						if (top >= bounds.top + bounds.height) {
							if (lines[i].mode == ItemList.FLAG_0) {
								height = height + fontHeight;
							}

							top = lines[i + lines2 - 1].offset - ChatLayout.lineHeight / 2 + top + height;
						} else {

							int left2 = bounds.left + ChatLayout.lineHeight / 4;

							if (lines[i].mode == ItemList.FLAG_0) {

								// A drawn bubble is at least 1.5 lineHeights tall, the height of
								// the avatar beside it.
								if (height < ChatLayout.lineHeight + ChatLayout.lineHeight / 2) {
									height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
								}

								canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

								// Rows whose stamp equals TT365.currentItem.id get the right-hand
								// layout with a green bubble; all others are drawn on the left
								// with a yellow one.
								if (lines[i].stamp == TT365.currentItem.id) {
									// own message: avatar and bubble on the right
									BitmapHolder piece = null;

									// The avatar is the current frame of TreeNode.pickImage,
									// falling back to TT365.dicon100Image.
									if (!FrameCursor.isEmpty(TreeNode.pickImage(TT365.currentItem))) {
										piece = TreeNode.pickImage(TT365.currentItem).currentFrame();
									}

									if (piece == null) {
										piece = TT365.dicon100Image;
									}

									if (host.getType() == 1 || host.getType() == 3) {
										int stringWidth = (int) nameStyle.paint.measureText(name);
										nameStyle.paint.setARGB(255, 64, 64, 64);
										canvas.drawText(name, bounds.left + bounds.width - 2 - stringWidth, nameStyle.ascent + top, nameStyle.paint);

										top += fontHeight;
									}

									// The avatar is a 1.5-lineHeight square against the right
									// edge, 2 pixels in.
									piece.drawable.setBounds(bounds.left + bounds.width - 2 - ChatLayout.lineHeight - ChatLayout.lineHeight / 2, top, bounds.left + bounds.width - 2,
											ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2);
									piece.drawable.draw(canvas);

									paint.setARGB(255, 64, 192, 64);

									// The bubble's right edge stays two lineHeights from the right
									// side of the bounds, leaving room for the avatar.
									int bubbleRight = bounds.left + bounds.width - ChatLayout.lineHeight * 2;

									canvas.drawRoundRect(new RectF(bubbleRight - width, top, bubbleRight, top + height), 3.0F, 3.0F, paint);

									// delivery state of the message
									if (textSource > 1) {
										// textSource 2 picks one label and 3 or more another; the
										// label sits in a box 1.25 times its text width and 4/3 of
										// its text height, left of the bubble's bottom, kept
										// inside bounds.left.
										String src;

										if (textSource == 2) {
											src = "送达";
										} else if (textSource >= 3) {
											src = "已阅";
										} else {
											src = "";
										}

										int stringWidth = (int) nameStyle.paint.measureText(src);

										int srcFrameWidth = stringWidth / 4 + stringWidth;
										int srcFrameHeight = nameStyle.textHeight / 3 + nameStyle.textHeight;

										nameStyle.paint.setARGB(255, 0, 132, 132);

										int x = bubbleRight - (ChatLayout.lineHeight / 2 + width);

										if (x - srcFrameWidth < bounds.left) {
											x = bounds.left + srcFrameWidth;
										}

										canvas.drawRoundRect(new RectF(x - srcFrameWidth, top + height - srcFrameHeight, x, top + height), 2.0F, 2.0F, nameStyle.paint);

										nameStyle.paint.setARGB(255, 128, 0, 0);
										canvas.drawText(src, x - srcFrameWidth + (srcFrameWidth - (int) nameStyle.paint.measureText(src)) / 2, top + height - srcFrameHeight
												+ (srcFrameHeight - nameStyle.textHeight) / 2 + nameStyle.ascent, nameStyle.paint);
									}

									// Bubble content starts a quarter lineHeight inside the
									// bubble's left edge.
									left2 = bounds.left + bounds.width - ChatLayout.lineHeight * 2 - width + ChatLayout.lineHeight / 4;

									Path path = new Path();

									// The tail is a small filled triangle between avatar and
									// bubble, its tip at mid-height but never lower than 1.5
									// lineHeights below the top, so it points at the avatar on
									// tall bubbles.
									int h = height / 2 + top;

									if (h > ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2) {
										h = ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2;
									}

									int h2 = h - ChatLayout.lineHeight / 3;

									int startX = bounds.left + bounds.width - ChatLayout.lineHeight - ChatLayout.lineHeight / 2 - 4;
									int endX = bounds.left + bounds.width - ChatLayout.lineHeight * 2;

									path.moveTo(startX, h2);
									path.lineTo(endX, h2);

									path.lineTo(endX, h);

									canvas.drawPath(path, paint);
								} else {
									// other user's message: avatar and bubble on the left
									FrameCursor frameCursor = host.findUser(lines[i].stamp);

									BitmapHolder piece = null;

									if (!FrameCursor.isEmpty(frameCursor)) {
										piece = frameCursor.currentFrame();
									}

									if (piece == null) {
										piece = TT365.dicon100Image;
									}

									if (host.getType() == 1 || host.getType() == 3) {
										nameStyle.paint.setARGB(255, 64, 64, 64);
										canvas.drawText(name, bounds.left + 2, nameStyle.ascent + top, nameStyle.paint);

										top += fontHeight;
									}

									piece.drawable.setBounds(bounds.left + 2, top, bounds.left + 2 + ChatLayout.lineHeight + ChatLayout.lineHeight / 2,
											ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2);
									piece.drawable.draw(canvas);

									paint.setARGB(255, 224, 224, 0);

									canvas.drawRoundRect(new RectF(bounds.left + ChatLayout.lineHeight * 2, top, bounds.left + ChatLayout.lineHeight * 2 + width, top + height), 3.0F, 3.0F,
											paint);

									left2 = bounds.left + ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;

									Path path = new Path();

									int h = height / 2 + top;

									if (h > ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2) {
										h = ChatLayout.lineHeight + top + ChatLayout.lineHeight / 2;
									}

									int h2 = h - ChatLayout.lineHeight / 3;

									int startX = bounds.left + ChatLayout.lineHeight + ChatLayout.lineHeight / 2 + 4;
									int endX = bounds.left + ChatLayout.lineHeight * 2;

									path.moveTo(startX, h2);
									path.lineTo(endX, h2);

									path.lineTo(endX, h);

									canvas.drawPath(path, paint);
								}

								canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							}

							// n is the y of the current row inside the bubble, starting a quarter
							// lineHeight below its top.
							int n = ChatLayout.lineHeight / 4 + top;

							for (int s = i; s < i + lines2; s = s + 1) {
								float x2 = left2;

								// Each row of the bubble records where its content starts, for
								// later hit tests and caret placement.
								lines[s].mark = left2;
								lines[s].depth = n;

								int rowWidth = lines[s].width;
								int height2 = lines[s].height;

								for (int j = 0; j < lines[s].size; j++) {

									// Consecutive text cells with the same style and no newline
									// are drawn as one string; newline cells have no width and are
									// skipped.
									if (lines[s].items[j].kind == Tokens.CODE_0) {
										Cell begin = (Cell) lines[s].items[j];

										if (begin.symbol == '\n') {
											continue;
										}

										canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

										int count = j;

										while (count + 1 < lines[s].size && lines[s].items[count + 1].kind == Tokens.CODE_0) {
											Cell next = (Cell) lines[s].items[count + 1];

											if (next.symbol == '\n') {
												break;
											}

											if (next.index != begin.index) {
												break;
											}

											count++;
										}

										if (j < lines[s].size) {
											char[] selectedText2 = new char[count - j + 1];
											for (int c = j; c <= count; c++) {
												selectedText2[c - j] = ((Cell) lines[s].items[c]).symbol;
											}

											String s3 = new String(selectedText2);
											TextStyle style = styles[begin.index];

											float w = style.paint.measureText(s3);

											style.paint.setColor(style.foreColor.getArgb());
											canvas.drawText(s3, x2, (rowWidth - style.textHeight) / 2 + n + style.ascent, style.paint);

											// The highlight covers the overlap of this run with
											// the selected columns; run 4 to 9 with selection 6 to
											// 12 highlights 6 to 9, offset by the width of columns
											// 4 and 5.
											if (select && s >= firstLine && s <= lastLine && start <= end) {
												int start4;
												int end4;

												if (j < start) {
													start4 = start;
												} else {
													start4 = j;
												}

												if (count > end) {
													end4 = end;
												} else {
													end4 = count;
												}

												int width3;
												int spaceWidth2;

												if (start4 <= j && end4 >= count) {
													width3 = (int) w;
													spaceWidth2 = 0;
												} else {

													if (start4 > j) {
														char[] selectedText3 = new char[start4 - j];
														for (int c = j; c < start4; c++) {
															selectedText3[c - j] = ((Cell) lines[s].items[c]).symbol;
														}

														String s4 = new String(selectedText3);
														spaceWidth2 = (int) style.paint.measureText(s4);
													} else {
														spaceWidth2 = 0;
													}

													if (start4 <= end4) {
														char[] selectedText4 = new char[end4 - start4 + 1];
														for (int c = start4; c <= end4; c++) {
															selectedText4[c - start4] = ((Cell) lines[s].items[c]).symbol;
														}

														s3 = new String(selectedText4);
														width3 = (int) style.paint.measureText(s3);
													} else {
														width3 = 0;
														s3 = null;
													}
												}

												if (s3 != null) {
													style.paint.setARGB(255, 0, 0, 255);
													canvas.drawRect(x2 + spaceWidth2, (rowWidth - style.textHeight) / 2 + n, spaceWidth2 + x2 + width3, (rowWidth - style.textHeight) / 2 + n
															+ style.textHeight, style.paint);

													style.paint.setARGB(255, 255, 255, 255);
													canvas.drawText(s3, spaceWidth2 + x2, (rowWidth - style.textHeight) / 2 + n + style.ascent, style.paint);
												}
											}

											// x moves past the whole run, and j jumps to its last
											// cell so the loop step goes past it.
											x2 += w;
										}

										j = count;
										canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

									} else if (lines[s].items[j].kind == Tokens.CODE_2) {

										float x3 = x2 + 2.0F;

										CommandPacket command = (CommandPacket) lines[s].items[j];

										// Every emoticon shares ChatManager.emoticonImage, loaded
										// the first time one is drawn.
										if (command.attachment == null) {

											if (ChatManager.emoticonImage == null) {
												ChatManager.loadEmoticonImage();
											}

											command.attachment = ChatManager.emoticonImage;
										}

										if (command.attachment != null && command.attachment.drawable != null) {
											// the emoticon sheet has 8 columns
											int sh = command.commandCode / 8;
											int sj = command.commandCode % 8;

											// The whole sheet, 8 tiles wide and 9 tall, is drawn
											// shifted so the wanted tile lands on the clipped ej
											// square; code 10 gives row 1 and column 2, shifting
											// the sheet 2 tiles left and 1 up.
											int ej = command.extraCount;

											Frame r = new Frame((int) x3, (rowWidth - ej) / 2 + n, ej, ej);

											Frame r2 = Frame.intersect(bounds, r);

											// The clip is the tile square cut to the editor
											// bounds, so neighbouring tiles and overflow are never
											// painted.
											canvas.clipRect(r2.left, r2.top, r2.left + r2.width, r2.top + r2.height, Region.Op.INTERSECT);

											command.attachment.drawable.setBounds((int) x3 - sj * ej, (rowWidth - ej) / 2 + n - sh * ej, (int) x3 - sj * ej + ej * 8, (rowWidth - ej) / 2 + n - sh
													* ej + ej * 9);

											command.attachment.drawable.draw(canvas);

											canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
										}

										x2 = command.extraCount + 2 + x3;

									} else if (lines[s].items[j].kind == Tokens.CODE_3) {

										float x3 = x2 + 2.0F;

										FileElement item = (FileElement) lines[s].items[j];

										if (!FrameCursor.isEmpty(item.header)) {

											int ej = item.padding;

											Frame r = new Frame((int) x3, (rowWidth - ej) / 2 + n, item.spacing, ej);

											Frame r2 = Frame.intersect(bounds, r);

											canvas.clipRect(r2.left, r2.top, r2.left + r2.width, r2.top + r2.height, Region.Op.INTERSECT);

											BitmapHolder drawable3 = item.header.currentFrame();
											drawable3.drawable.setBounds((int) x3, (rowWidth - ej) / 2 + n, (int) (item.spacing + x3), (rowWidth - ej) / 2 + n + ej);
											drawable3.drawable.draw(canvas);

											canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

											// An animated header also gets a pool view at the same
											// place, which keeps animating it between paints.
											if (FrameCursor.isValid(item.header)) {
												Piece view2 = obtainChildView(viewPoolUsed);
												viewPoolUsed++;

												view2.clip = bounds;
												view2.cursor = item.header;
												view2.setBounds((int) x3, (rowWidth - ej) / 2 + n, item.spacing, ej);
												view2.active = true;
											}
										}

										x2 = item.spacing + 2 + x3;

									} else if (lines[s].items[j].kind == Tokens.CODE_4) {

										float x3 = x2 + 2.0F;

										ImagePanel item = (ImagePanel) lines[s].items[j];

										// Widgets get their position from each paint, which is
										// what hitTest and their own touch handling use.
										item.bounds.left = (int) x3;
										item.bounds.top = n;

										item.draw(canvas);

										// An image whose menu is open marks the paint as
										// animating, which keeps the refresh timer from starting.
										repaint2 = item.isMenuShown() ? true : repaint2;

										if (item.source != null && FrameCursor.isValid(item.source.mediaSource)) {

											Piece view2 = obtainChildView(viewPoolUsed);
											viewPoolUsed++;

											view2.clip = bounds;
											view2.cursor = item.source.mediaSource;

											// Animated media is centered in the item's box, with
											// the offsets never below 0 when the frames are
											// larger.
											int sj = (item.bounds.width - item.source.mediaSource.frames.width) / 2;
											int sh = (item.bounds.height - item.source.mediaSource.frames.height) / 2;

											if (sj < 0) {
												sj = 0;
											}

											if (sh < 0) {
												sh = 0;
											}

											view2.setBounds(sj + item.bounds.left, sh + item.bounds.top, item.source.mediaSource.frames.width, item.source.mediaSource.frames.height);
											view2.active = true;
										}

										x2 = item.bounds.width + 2 + x3;
									} else if (lines[s].items[j].kind == Tokens.CODE_14) {

										float x3 = x2 + 2.0F;

										HtmlPanel item = (HtmlPanel) lines[s].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = n;

										item.draw(canvas);

										repaint2 = item.isMenuShown() ? true : repaint2;

										x2 = item.bounds.width + 2 + x3;

									} else if (lines[s].items[j].kind == Tokens.CODE_6) {
										float x3 = x2 + 2.0F;

										FileTransferPanel item = (FileTransferPanel) lines[s].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = n;
										item.selected = false;

										// A widget is marked selected when its column falls inside
										// the selected range of a selected row; the flag is
										// cleared first so old selections vanish.
										if (select && s >= firstLine && s <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawContent(canvas);

										x2 = item.bounds.width + 2 + x3;
									} else if (lines[s].items[j].kind == Tokens.CODE_5) {
										float x3 = x2 + 2.0F;

										LinkItem item = (LinkItem) lines[s].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = n;
										item.selected = false;

										if (select && s >= firstLine && s <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawItem(canvas);

										x2 = item.bounds.width + 2 + x3;
									} else if (lines[s].items[j].kind == Tokens.CODE_7) {
										float x3 = x2 + 2.0F;
										CallItem item = (CallItem) lines[s].items[j];
										item.bounds.left = (int) x3;
										item.bounds.top = n;
										item.selected = false;

										if (select && s >= firstLine && s <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawItem(canvas);
										x2 = item.bounds.width + 2 + x3;
									} else if (lines[s].items[j].kind == Tokens.CODE_10) {
										float x3 = x2 + 2.0F;

										BurnImageWidget item = (BurnImageWidget) lines[s].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = n;
										item.selected = false;

										if (select && s >= firstLine && s <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}
										item.drawContent(canvas);
										x2 = item.bounds.width + 2 + x3;

									} else if (lines[s].items[j].kind == Tokens.CODE_8) {
										float x3 = x2 + 2.0F;

										VideoElement item = (VideoElement) lines[s].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = n;

										item.draw(canvas);
										x2 = item.bounds.width + 2 + x3;

									} else if (lines[s].items[j].kind == Tokens.CODE_9) {
										float x3 = x2 + 2.0F;
										VoicePlayerView item = (VoicePlayerView) lines[s].items[j];

										// Voice bubbles in rows of the current user are flagged as
										// right-side.
										if (lines[s].stamp == TT365.currentItem.id) {
											item.isRightSide = true;
										} else {
											item.isRightSide = false;
										}

										item.bounds.left = (int) x3;
										item.bounds.top = n;
										item.drawBubble(canvas);
										x2 = item.bounds.width + 2 + x3;
									}
								}

								// n places the next row; top keeps the running total used for the
								// next bubble.
								n += height2;
								top += height2;
							}

							// After the bubble's rows comes the bottom margin layoutLines stored
							// on its last row.
							top += lines[i + lines2 - 1].offset;
						}
					}

					// Skips the rows this bubble already painted.
					i = i + lines2 - 1;
				}
			}

			animating = repaint2;

			// scroll bar
			if (!scrollDisabled && longPressArmed && contentHeight > 0 && (contentHeight > bounds.height || scrollOffset != 0)) {
				int offset = -scrollOffset;
				int viewHeight = bounds.height;
				int barHeight = viewHeight * viewHeight / contentHeight;
				int barTop = offset * viewHeight / contentHeight;
				int barWidth = TT365.scrollBarWidth();
				paint.setARGB(255, 0, 132, 132);
				canvas.drawRect(bounds.left + bounds.width - 1 - barWidth, bounds.top + barTop, bounds.left + bounds.width - 1, barTop + bounds.top + barHeight, paint);
			}

			if (inputType == 1) {
				updateCursor(true, false);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The clip is widened back to the screen even after a failure.
		canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	}

	private Piece obtainChildView(int index) {

		if (viewPool == null) {
			viewPool = new ViewPool();
		}

		Piece view = null;

		// An index equal to the pool size appends a new Piece; since callers pass consecutive
		// indices, the pool only grows to the largest number of views one paint needed.
		if (index < viewPool.size) {
			view = ViewPool.get(viewPool, index);
		} else {
			view = new Piece(ownerId);
			ViewPool.add(viewPool, view);
		}

		return view;
	}

	/**
	 * Routes a touch to an open element menu; returns true when the menu was closed.
	 */
	private boolean hitTestPopup(int x, int y) {
		try {
			// Cleared first so a popup captured during an earlier gesture does not keep receiving
			// touches.
			capturedPopup = null;

			// Checks every element for an open menu on an image, HTML, voice or video item and
			// stops at the first one: a touch inside it captures the menu and returns false, a
			// touch outside closes it and returns true.
			for (int i = 0; i <= lineIndex; i++) {

				if (lines[i] == null) {
					continue;
				}

				for (int j = 0; j < lines[i].size; j++) {

					if (lines[i].items[j].kind == Tokens.CODE_4) {
						ImagePanel item = (ImagePanel) lines[i].items[j];

						if (item.menu != null && item.menu.dragging) {

							if (item.menu.bounds.containsPoint(x, y)) {
								capturedPopup = item.menu;
								return false;
							}

							item.dismissMenu();
							return true;
						}
					} else if (lines[i].items[j].kind == Tokens.CODE_14) {
						HtmlPanel item = (HtmlPanel) lines[i].items[j];

						if (item.menu != null && item.menu.dragging) {

							if (item.menu.bounds.containsPoint(x, y)) {
								capturedPopup = item.menu;
								return false;
							}

							item.dismissMenu();
							return true;
						}
					} else if (lines[i].items[j].kind == Tokens.CODE_9) {
						VoicePlayerView item = (VoicePlayerView) lines[i].items[j];

						if (item.menu != null && item.menu.dragging) {

							if (item.menu.bounds.containsPoint(x, y)) {
								capturedPopup = item.menu;
								return false;
							}

							item.dismissMenu();
							return true;
						}
					} else if (lines[i].items[j].kind == Tokens.CODE_8) {
						VideoElement item = (VideoElement) lines[i].items[j];

						if (item.menu != null && item.menu.dragging) {

							if (item.menu.bounds.containsPoint(x, y)) {
								capturedPopup = item.menu;
								return false;
							}

							item.hideMenu();
							return true;
						}
					}
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}

	private void dismissMenus() {

		// Clearing dragging is what marks a menu as closed for draw and the touch handlers.
		if (pasteMenu != null && pasteMenu.dragging) {
			pasteMenu.dragging = false;
		}

		if (editMenu != null && editMenu.dragging) {
			editMenu.dragging = false;
		}
	}

	private String getSelectedText() {

		// Builds the text of the selection: one char per text cell, the file name for file
		// transfers, the label for links and calls, the description for burn-image widgets; other
		// kinds add nothing. Returns null without a selection or on failure.
		try {

			int firstLine;
			int firstOffset;
			int lastLine;
			int lastOffset;

			synchronized (selectionLock) {
				if (!selecting) {
					return null;
				}

				if (selStartLine < selEndLine || (selStartLine == selEndLine && selStartOffset < selEndOffset)) {
					firstLine = selStartLine;
					firstOffset = selStartOffset;
					lastLine = selEndLine;
					lastOffset = selEndOffset;
				} else {
					firstLine = selEndLine;
					firstOffset = selEndOffset;
					lastLine = selStartLine;
					lastOffset = selStartOffset;
				}
			}

			// The buffer starts at 10 spaces and, when a piece does not fit, grows to the piece
			// length plus twice its size; a 10-char buffer receiving a 5-char name becomes 25
			// long.
			char[] temp = new char[10];

			for (int n = 0; n < temp.length; n++) {
				temp[n] = ' ';
			}

			int len = 0;

			for (int i = firstLine; i <= lastLine; i++) {
				if (i >= 0 && i <= lineIndex && lines[i] != null) {

					int start;
					int end;

					if (i > firstLine) {
						start = 0;
					} else {
						if (firstOffset < 0) {
							start = 0;
						} else {
							start = firstOffset;
						}
					}

					if (i < lastLine) {
						end = lines[i].size - 1;
					} else {
						end = lastOffset - 1;

						if (end < 0) {
							end = 0;
						}
					}

					// Only rows of these four modes contribute text; spacer rows and any other
					// mode are skipped.
					if (start <= end
							&& (lines[i].mode == ItemList.FLAG_0 || lines[i].mode == ItemList.FLAG_2 || lines[i].mode == ItemList.FLAG_1 || lines[i].mode == ItemList.FLAG_3)) {

						while (start <= end) {
							char[] temp2 = new char[0];

							if (lines[i].items[start].kind == Tokens.CODE_0) {
								Cell atom = (Cell) lines[i].items[start];

								temp2 = new char[] { atom.symbol };
							} else if (lines[i].items[start].kind == Tokens.CODE_6) {
								temp2 = ((FileTransferPanel) lines[i].items[start]).fileName.toCharArray();
							} else if (lines[i].items[start].kind == Tokens.CODE_5) {
								temp2 = ((LinkItem) lines[i].items[start]).packet.label.toCharArray();
							} else if (lines[i].items[start].kind == Tokens.CODE_7) {
								temp2 = ((CallItem) lines[i].items[start]).packet.label.toCharArray();
							} else if (lines[i].items[start].kind == Tokens.CODE_10) {
								temp2 = ((BurnImageWidget) lines[i].items[start]).description.toCharArray();
							}

							if (temp2.length > 0) {
								if (temp2.length + len > temp.length) {
									char[] temp3 = new char[temp2.length + temp.length * 2];

									System.arraycopy(temp, 0, temp3, 0, temp.length);

									for (int n = temp.length; n < temp3.length; n++) {
										temp3[n] = ' ';
									}

									temp = temp3;
								}

								System.arraycopy(temp2, 0, temp, len, temp2.length);

								len += temp2.length;
							}

							start++;
						}
					}
				}

				// Keeps at least one free slot after each row.
				if (len + 1 > temp.length) {
					char[] temp3 = new char[temp.length * 2 + 1];

					System.arraycopy(temp, 0, temp3, 0, temp.length);

					for (int n = temp.length; n < temp3.length; n++) {
						temp3[n] = ' ';
					}

					temp = temp3;
				}
			}

			// Only the filled part is returned, so the spare spaces never appear in the copied
			// text.
			return new String(temp, 0, len);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return null;
	}

	private void releaseImages() {
		if (elements != null) {
			// Walks every slot of the array, including those beyond elementCount, and ignores a
			// failure on one element so the rest are still released.
			for (int j = 0; j < elements.length; j++) {
				try {

					if (elements[j] != null) {
						if (elements[j].kind == Tokens.CODE_3) {
							FileElement item = (FileElement) elements[j];

							FrameCursor.release(item.header);
						} else if (elements[j].kind == Tokens.CODE_4) {
							ImagePanel item = (ImagePanel) elements[j];

							if (item.source != null) {
								FrameCursor.release(item.source.mediaInfo);
								FrameCursor.release(item.source.mediaSource);
							}
						} else if (elements[j].kind == Tokens.CODE_14) {
							HtmlPanel item = (HtmlPanel) elements[j];

							if (item.message != null) {
								AnimatedImage.recycleFrame(item.message.image);
							}

						} else if (elements[j].kind == Tokens.CODE_8) {
							VideoElement item = (VideoElement) elements[j];

							if (item.element != null) {
								BitmapHolder.recycle(item.element.fileInfo);
							}
						}

					}
				} catch (Throwable ex) {
				}
			}
		}
	}

	/**
	 * Height of the first four lines.
	 */
	public final int measureHeight(int width) {
		int h = scrollDisabled ? 4 : 2;

		for (int i = 0; i < 4; i++) {
			if (i <= lineIndex && lines[i] != null) {
				h += lines[i].height + lines[i].offset;
			}
		}

		if (!scrollDisabled) {
			h += ChatLayout.lineHeight / 4;
		}

		return h;
	}

	/**
	 * Returns the index of an equal style, adding a copy when none exists.
	 */
	public final int findOrAddStyle(TextStyle style) {
		if (!TT365.flagCY) {
			// Runs once, setting TT365.chatFont ascent offset to ChatLayout.textSize; its size stays the one picked.
			TT365.chatFont.ascentOffset = ChatLayout.textSize;

			TT365.flagCY = true;
		}

		int matchFound = -1;

		// Searches from the newest style; a match needs equal font size, bold, italic, underline,
		// font name, foreground color, background color (both null or the same value) and
		// ascentOffset, and returns the existing index.
		for (int n = styleCount - 1; n >= 0; n--) {

			TextStyle style2 = styles[n];

			matchFound = (style2.fontSize == style.fontSize && style2.bold == style.bold && style2.italic == style.italic && style2.underline == style.underline
					&& style2.fontName.equals(style.fontName) && style2.foreColor.getArgb() == style.foreColor.getArgb() && !(style2.backColor != null && style.backColor != null && style2.backColor
					.getArgb() != style.backColor.getArgb()))
					&& !(style2.backColor == null && style.backColor != null) && !(style2.backColor != null && style.backColor == null) && style2.ascentOffset == style.ascentOffset ? n : -1;

			if (matchFound >= 0) {
				return matchFound;
			}
		}

		// The table grows by 3 slots at a time; styles are never removed except by clear, because
		// cells refer to them by index.
		if (styleCount >= styles.length) {
			int size = styles.length;

			TextStyle[] temp = new TextStyle[size + 3];

			if (size > 0) {
				System.arraycopy(styles, 0, temp, 0, size);
			}

			styles = temp;
		}

		matchFound = styleCount;

		// The stored style is a new TextStyle with new color objects, so later changes to the
		// caller's style do not alter text already using this index.
		TextStyle style2 = new TextStyle(ChatLayout.textSize);
		style2.fontName = style.fontName;
		style2.fontSize = style.fontSize;

		style2.bold = style.bold;
		style2.italic = style.italic;
		style2.underline = style.underline;

		style2.foreColor = new ArgbColor(style.foreColor.getArgb(), false);

		if (style.backColor != null) {
			style2.backColor = new ArgbColor(style.backColor.getArgb(), false);
		} else {
			style2.backColor = null;
		}

		style2.ascentOffset = style.ascentOffset;
		// Both helpers run on the copy before it is stored.
		FontTable.clampFont(style2);
		TextStyle.applyPaint(style2);

		styles[matchFound] = style2;
		styleCount = styleCount + 1;

		return matchFound;
	}

	@Override
	public final void layoutTopBox() {
		if (contentHeight > bounds.height || scrollOffset != 0) {
			invalidateView();
		}

		// Focus returns to TT365.chatInput only when TT365.countAo is positive and equals
		// InputIds.chatInput.
		if (TT365.countAo > 0 && TT365.countAo == InputIds.chatInput) {
			TT365.chatInput.requestFocus();
		}
	}

	/**
	 * Replace the element at the caret position with a char.
	 */
	public final void replaceCharWith(char ch, boolean refresh) {
		try {

			// The style is looked up before taking elementLock; the style table is not guarded by
			// that lock.
			int style = findOrAddStyle(TT365.chatFont);

			synchronized (elementLock) {

				Cell info = new Cell();

				info.symbol = ch;
				info.index = style;

				int line = cursor.lastIndex;

				// A caret at or past the end overwrites the last element instead, so with 5
				// elements and the caret at 5 index 4 is replaced; elementCount does not change.
				if (line < 0 || line >= elementCount) {
					line = elementCount - 1;

					if (line < 0) {
						line = 0;
					}
				}

				elements[line] = info;

				// Layout restarts at the replaced element, and clearing keepCaret makes
				// layoutLines rebuild that whole line.
				caretIndex = line;

				keepCaret = false;

				layoutDirty = true;
			}

			invalidateView();

		} catch (Throwable ex1) {
			TT365.surfaceView.showDialog("replaceCharWith, ex1=" + ex1.toString(), 0, null);
		}
	}

	/**
	 * Set component bounds.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		// Does nothing when the bounds are unchanged, so calling it every frame does not force
		// layout.
		if (bounds.left != x || bounds.top != y || bounds.width != width || bounds.height != height) {
			bounds.left = x;
			bounds.top = y;
			bounds.width = width;
			bounds.height = height;

			if (cursor != null) {
				// The caret shares this Frame, and publishCursor passes it on to TT365.objectEj.
				cursor.bounds = bounds;
			}

			// Layout restarts from element 0 because line wrapping depends on the width.
			caretIndex = 0;
			layoutDirty = true;
		}
	}

	@Override
	public final void onItemClick(int id, String text, Object item) {
		if (editMenu != null && item == editMenu) {
			// Edit menu: 0 copies the selection and resets TT365.countEH, 2 clears the editor, 3
			// copies an empty string; any choice closes the menu.
			if (id == 0) {
				TT365.copyText(getSelectedText());
				TT365.countEH = 0;
			} else if (id == 2) {
				clear();
			} else if (id == 3) {
				TT365.copyText("");
			}

			editMenu.dragging = false;

			// Frame.contains on the menu and editor bounds decides between repainting only this
			// editor and requesting TT365.surfaceView.isReady2().
			if (Frame.contains(editMenu.bounds, bounds)) {
				invalidateView();
			} else {
				TT365.surfaceView.isReady2();
			}
		} else if (pasteMenu != null && item == pasteMenu) {
			// Paste menu: 0 inserts the clipboard text at the caret with the default style and
			// repaints, 2 copies the selection, 3 copies an empty string.
			if (id == 0) {
				String text2 = TT365.getClipboardText();

				if (text2 != null && text2.length() > 0) {
					appendText(text2, true);
				}

			} else if (id == 2) {
				TT365.copyText(getSelectedText());
				TT365.countEH = 0;
			} else if (id == 3) {
				TT365.copyText("");
			}

			pasteMenu.dragging = false;

			if (Frame.contains(pasteMenu.bounds, bounds)) {
				invalidateView();
			} else {
				TT365.surfaceView.isReady2();
			}
		}
	}

	/**
	 * Layout text lines according to the available width, starting at an element index.
	 */
	public final void layoutLines(int startLine, boolean refresh, int availWidth) {

		// startLine is an element index, not a line number; a negative value lays out nothing.
		if (startLine >= 0) {

			// Leaves a 4-pixel margin; the message view in host mode 1 leaves four lineHeights for
			// avatars and spacing, but at least two lineHeights of text, so width 320 with
			// lineHeight 20 allows 240.
			int maxWidth = availWidth - 4;

			if (host.getMode() == 1 && inputType == 0) {
				maxWidth = availWidth - ChatLayout.lineHeight * 4;
				if (maxWidth < ChatLayout.lineHeight * 2) {
					maxWidth = ChatLayout.lineHeight * 2;
				}
			}

			if (maxWidth > 0) {

				wrapped = true;

				// nameStyle is made once, sized from ChatLayout.textSizes at the capped index with
				// a minimum of 15.
				if (nameStyle == null) {
					nameStyle = new TextStyle(ChatLayout.textSize);

					int iy = ChatLayout.getCappedIndex();

					int fontSize = ChatLayout.textSizes[iy];

					if (fontSize < 15) {
						fontSize = 15;
					}

					nameStyle.fontSize = fontSize;

					nameStyle.foreColor = new ArgbColor(192, 192, 192);
					TextStyle.applyPaint(nameStyle);
				}

				if (lines[lineIndex] == null) {
					lines[lineIndex] = new ItemList();

					lines[lineIndex].ratio = 0.0F;
					lines[lineIndex].width = 0;
					lines[lineIndex].height = 0;
				}

				int line = 0;

				if (startLine > 0) {
					for (int n = lineIndex; n >= 0; n--) {
						if (startLine >= lines[n].lastIndex && startLine < lines[n].lastIndex + lines[n].size) {
							line = n;
							break;
						}
					}
				}

				// Lines after the chosen one are dropped; they are rebuilt by appending as
				// elements are laid out.
				lineIndex = line;

				ItemList ln = lines[line];

				// A first line whose start index is -1 is treated as starting at element 0.
				if (line == 0 && ln.lastIndex == -1) {
					ln.lastIndex = 0;
				}

				if (startLine < 0) {
					startLine = 0;
				}

				if (startLine == 0) {
					lineIndex = 0;
				}

				// Starts at 0 on every pass, so the first header always gets a time line in host
				// mode 1.
				long lastTime = 0L;

				// A start at or before the line's first element replaces the line with an empty
				// one from startLine. Otherwise refresh false rebuilds the line from its own first
				// element, and refresh true keeps it and appends new elements to it.
				if (startLine <= ln.lastIndex) {
					lines[line] = new ItemList();
					lines[line].lastIndex = startLine;

					ln = lines[line];
				} else if (!refresh) {
					startLine = ln.lastIndex;

					lines[line] = new ItemList();
					lines[line].lastIndex = startLine;
					ln = lines[line];

					ln.ratio = 0.0F;
					ln.width = 0;
					ln.height = 0;
				}

				int count;
				long stamp;
				String consoleText;

				// Message identity carries over from the starting line, so lines created later
				// keep grouping into the same bubble.
				if (ln != null) {
					count = ln.count;
					stamp = ln.stamp;
					consoleText = ln.label;
				} else {
					consoleText = "";
					stamp = 0L;
					count = 0;
				}

				int headers = 0;

				// Each kind appends to the current line, opening a new one when the previous
				// element was a header, a spacer or a newline cell, or when the item would push
				// the width past maxWidth.
				for (int i = startLine; i < elementCount; i++) {
					if (elements[i].kind == Tokens.CODE_0) {

						// Element 0 makes the first line a message line.
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						Cell atom = (Cell) elements[i];
						TextStyle style = styles[atom.index];

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						// A cell right after a header, a spacer or a newline starts a new line; a
						// newline cell itself is zero width and stays at the end of the line it
						// closes.
						if (mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n') {
							// start a new line
							addLine(i);
							ln = lines[lineIndex];
							// ItemList.width holds the row height used for centering, the tallest
							// text on the line; height is the full line height and never less than
							// width.
							ln.width = style.textHeight;
							ln.height = style.textHeight;
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;

							if (atom.symbol == '\n') {
								atom.weight = 0.0F;

								ItemList.add(ln, atom);
								ln.ratio += atom.weight;
							} else {
								char[] temp = new char[] { atom.symbol };

								String s1 = new String(temp);
								float rx = style.paint.measureText(s1);

								atom.weight = rx;

								ItemList.add(ln, atom);
								ln.ratio += rx;

								if (ln.width < style.textHeight) {
									ln.width = style.textHeight;
								}

								if (ln.height < ln.width) {
									ln.height = ln.width;
								}
							}

							continue;
						}

						if (atom.symbol == '\n') {
							atom.weight = 0.0F;

							ItemList.add(ln, atom);
							ln.ratio += atom.weight;
						} else {
							char[] temp = new char[] { atom.symbol };
							String s1 = new String(temp);

							float rx = style.paint.measureText(s1);

							atom.weight = rx;

							// Wraps when this glyph would overflow: maxWidth 240, ratio 235 and a
							// glyph of 8 start a new line with the glyph.
							if (ln.ratio + rx > maxWidth) {
								// wrap to a new line
								addLine(i);
								ln = lines[lineIndex];
								ln.width = style.textHeight;
								ln.height = style.textHeight;
								ln.mode = ItemList.FLAG_0;
								ln.count = count;
								ln.stamp = stamp;
								ln.label = consoleText;
							}

							ItemList.add(ln, atom);
							ln.ratio += rx;

							if (ln.width < style.textHeight) {
								ln.width = style.textHeight;
							}

							if (ln.height < ln.width) {
								ln.height = ln.width;
							}
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_2) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						CommandPacket command = (CommandPacket) elements[i];

						// Embedded items count their width plus 4, matching the 2-pixel gaps the
						// paint code puts around them.
						if (ln.ratio + command.extraCount + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, command);
						ln.ratio += (float) (command.extraCount + 4);

						// The emoticon's extraFlags raises the row height the same way taller text
						// would.
						if (ln.width < command.extraFlags) {
							ln.width = command.extraFlags;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_3) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';
						FileElement item = (FileElement) elements[i];

						if (ln.ratio + item.spacing + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.spacing + 4);

						if (ln.width < item.padding) {
							ln.width = item.padding;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_4) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						ImagePanel item = (ImagePanel) elements[i];

						// reload the image scaled for the current display mode
						if (item.mode != host.getMode()) {
							// Fit width for the current mode: four pixels and one lineHeight less
							// than the width in mode 0, three and a half lineHeights less
							// otherwise.
							int maxW;

							if (host.getMode() == 0) {
								maxW = availWidth - 4 - ChatLayout.lineHeight;
							} else {
								maxW = availWidth - ChatLayout.lineHeight * 3 - ChatLayout.lineHeight / 2;
							}

							if (item.source != null) {
								FrameCursor.release(item.source.mediaSource);
								FrameCursor.release(item.source.mediaInfo);
							}

							int w = 0;
							int h = 0;

							// fromId and toId keep the pixel size and sizeHint and flags the
							// density-scaled size (density over 160), so 100 pixels at density 320
							// give a sizeHint of 200.
							if (GifDecoder.isGif(item.source.sourceFile)) {
								FrameCursor cursor = FrameCursor.load(item.source.sourceFile);

								if (!FrameCursor.isEmpty(cursor)) {
									w = cursor.frames.width;
									h = cursor.frames.height;
								}

								item.source.fromId = w;
								item.source.toId = h;

								item.source.sizeHint = (int) (w * TT365.density / 160.0F);
								item.source.flags = (int) (h * TT365.density / 160.0F);

								item.source.mediaInfo = cursor;

								// Frames are used unscaled only when the size is unknown, or at
								// density 160 when they fit; otherwise they are scaled to the
								// smaller of sizeHint and maxW with the aspect kept, so 100 by 50
								// at density 320 with maxW 150 becomes 150 by 75.
								if (w <= 0 || TT365.density == 160.0F && item.source.sizeHint <= maxW) {
									item.source.mediaSource = cursor;
								} else {
									int sizeHint = item.source.sizeHint;

									if (sizeHint <= maxW) {
										maxW = sizeHint;
									}

									int scaledHeight = h * maxW / w;
									item.source.mediaSource = FrameCursor.scaleTo(cursor, maxW, scaledHeight);
								}

							} else {
								// Other images read only their dimensions first, then load either
								// the file as it is or a bitmap decoded directly at the scaled
								// size; mediaInfo is set only in the unscaled case.
								int[] wh = new int[2];
								BitmapHolder.readImageSize(item.source.sourceFile.getAbsolutePath(), wh);

								if (wh[0] > 0 && wh[1] > 0) {
									w = wh[0];
									h = wh[1];
								}

								item.source.fromId = w;
								item.source.toId = h;

								item.source.sizeHint = (int) (w * TT365.density / 160.0F);

								item.source.flags = (int) (h * TT365.density / 160.0F);

								if (wh[0] > 0 && wh[1] > 0) {
									if (TT365.density == 160.0F && item.source.sizeHint <= maxW) {
										FrameCursor cursor = FrameCursor.load(item.source.sourceFile);
										item.source.mediaInfo = cursor;
										item.source.mediaSource = cursor;
									} else {
										int sizeHint = item.source.sizeHint;

										if (sizeHint <= maxW) {
											maxW = sizeHint;
										}

										int scaledHeight = h * maxW / w;

										BitmapHolder scaledBmp = new BitmapHolder();
										BitmapHolder.loadScaled(scaledBmp, item.source.sourceFile.getAbsolutePath(), maxW, scaledHeight, 1);
										AnimatedImage frames = new AnimatedImage(scaledBmp);

										item.source.mediaSource = new FrameCursor(frames);
									}
								}
							}

							// The item's box follows the size of whatever frames were loaded.
							if (item.source.mediaSource != null && item.source.mediaSource.frames != null) {
								item.bounds.width = item.source.mediaSource.frames.width;
								item.bounds.height = item.source.mediaSource.frames.height;
							}

							// Recording the mode makes the reload happen only on the next mode
							// change.
							item.mode = host.getMode();
						}

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						// An image row is at least the image height plus 2 pixels.
						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_14) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						HtmlPanel item = (HtmlPanel) elements[i];

						// An HTML card only marks itself for redraw when the mode changes.
						if (item.mode != host.getMode()) {
							item.mode = host.getMode();
							item.needsRedraw = true;
						}

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_6) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						FileTransferPanel item = (FileTransferPanel) elements[i];
						// File transfer and burn-image widgets recompute their boxes for the
						// current mode on every pass.
						item.bounds = item.layout(host.getMode());

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_10) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						BurnImageWidget item = (BurnImageWidget) elements[i];
						item.bounds = item.computeBounds(host.getMode());

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_8) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						VideoElement item = (VideoElement) elements[i];
						host.getMode();
						// Video and voice items get default bounds on every pass, replacing the
						// sizes given when they were inserted.
						item.bounds = VideoElement.createDefaultBounds();

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_9) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						VoicePlayerView item = (VoicePlayerView) elements[i];
						host.getMode();
						item.bounds = VoicePlayerView.createDefaultBounds();

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_5) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						LinkItem item = (LinkItem) elements[i];

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_7) {
						if (i == 0) {
							ln.mode = ItemList.FLAG_0;
						}

						byte mode = -1;
						Cell atom2 = null;

						if (i > 0) {
							mode = elements[i - 1].kind;

							if (elements[i - 1].kind == Tokens.CODE_0) {
								atom2 = (Cell) elements[i - 1];
							}
						}

						boolean endLine = mode == Tokens.CODE_11 || mode == Tokens.CODE_12 || atom2 != null && atom2.symbol == '\n';

						CallItem item = (CallItem) elements[i];

						if (ln.ratio + item.bounds.width + 4.0F > maxWidth) {
							endLine = true;
						}

						if (endLine) {
							addLine(i);
							ln = lines[lineIndex];
							ln.mode = ItemList.FLAG_0;
							ln.count = count;
							ln.stamp = stamp;
							ln.label = consoleText;
						}

						ItemList.add(ln, item);
						ln.ratio += (float) (item.bounds.width + 4);

						if (ln.height < item.bounds.height + 2) {
							ln.height = item.bounds.height + 2;
						}

						if (ln.height < ln.width) {
							ln.height = ln.width;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_12) {
						// spacer line
						if (i == 0) {
							ln.mode = ItemList.FLAG_4;
						} else {
							addLine(i);
							ln = lines[lineIndex];
							ln.ratio = 0.0F;
							ln.width = ChatLayout.lineHeight / 2;
							ln.height = ChatLayout.lineHeight / 2;
							ln.mode = ItemList.FLAG_4;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_11) {
						// message header
						headers++;
						TextInputMessage header = (TextInputMessage) elements[i];
						count++;
						stamp = header.startTime;
						consoleText = header.text;

						// Outside host mode 1 the header's own cells are laid out as FLAG_2 text
						// lines, wrapping like ordinary text.
						if (host.getMode() != 1) {
							if (i == 0) {
								ln.mode = ItemList.FLAG_2;
							} else {
								addLine(i);
								ln = lines[lineIndex];
								ln.ratio = 0.0F;
								ln.width = 0;
								ln.height = 0;
								ln.mode = ItemList.FLAG_2;
							}

							for (int n = 0; n < header.cellCount; n++) {
								Cell atom = (Cell) header.cells[n];
								TextStyle style = styles[atom.index];
								char[] temp = new char[] { atom.symbol };
								String s1 = new String(temp);
								float rx = style.paint.measureText(s1);

								atom.weight = rx;

								if (ln.ratio + rx > maxWidth) {
									addLine(i);
									ln = lines[lineIndex];
									ln.width = style.textHeight;
									ln.height = style.textHeight;
									ln.mode = ItemList.FLAG_2;
								}

								ItemList.add(ln, atom);
								ln.ratio += rx;

								if (ln.width < style.textHeight) {
									ln.width = style.textHeight;
								}

								if (ln.height < ln.width) {
									ln.height = ln.width;
								}
							}
						} else if (header.lastTime - lastTime >= 60000L) {
							// time line when at least a minute passed since the last one
							lastTime = header.lastTime;

							if (i == 0) {
								ln.mode = ItemList.FLAG_3;
							} else {
								addLine(i);
								ln = lines[lineIndex];
								ln.ratio = 0.0F;
								ln.width = 0;
								ln.height = 0;
								ln.mode = ItemList.FLAG_3;
							}

							// The time text comes from TT365.formatTime and uses a gray style with
							// a minimum font size of 13, registered through findOrAddStyle.
							char[] temp = TT365.formatTime(header.lastTime, false).toCharArray();

							TextStyle style = new TextStyle(ChatLayout.textSize);

							int iy = ChatLayout.getCappedIndex();

							int fontSize = ChatLayout.textSizes[iy];

							if (fontSize < 13) {
								fontSize = 13;
							}

							style.fontSize = fontSize;
							style.foreColor = new ArgbColor(192, 192, 192);
							TextStyle.applyPaint(style);

							int styleIndex = findOrAddStyle(style);

							Cell[] atoms = new Cell[temp.length];

							for (int n = 0; n < temp.length; n++) {
								atoms[n] = new Cell();
								atoms[n].symbol = temp[n];
								atoms[n].index = styleIndex;
							}

							// The cells are put in the line directly rather than through
							// ItemList.add, and the line gets an extra half lineHeight.
							ln.items = atoms;
							ln.width = style.textHeight;
							ln.height = style.textHeight + ChatLayout.lineHeight / 2;
							ln.size = temp.length;

							// A FLAG_4 spacer a third of a lineHeight tall, at least 6 pixels,
							// follows each time line.
							addLine(i);
							ln = lines[lineIndex];
							ln.ratio = 0.0F;
							ln.width = ChatLayout.lineHeight / 3;
							ln.height = ChatLayout.lineHeight / 3;

							if (ln.width < 6) {
								ln.width = 6;
								ln.height = 6;
							}

							ln.mode = ItemList.FLAG_4;
						}
						continue;
					}

					if (elements[i].kind == Tokens.CODE_13) {
						// notice line
						if (i > 0) {
							addLine(i);
							ln = lines[lineIndex];
							ln.ratio = 0.0F;
							ln.width = 0;
							ln.height = 0;
						}

						ln.mode = ItemList.FLAG_1;

						TextStreamMessage notice = (TextStreamMessage) elements[i];

						for (int n = 0; n < notice.cellCount; n++) {
							Cell atom = (Cell) notice.cells[n];
							TextStyle style = styles[atom.index];
							char[] temp = new char[] { atom.symbol };
							String s1 = new String(temp);
							float rx = style.paint.measureText(s1);

							atom.weight = rx;

							if (ln.ratio + rx > maxWidth) {
								addLine(i);
								ln = lines[lineIndex];
								ln.width = style.textHeight;
								ln.height = style.textHeight;
								ln.mode = ItemList.FLAG_2;
							}

							ItemList.add(ln, atom);
							ln.ratio += rx;

							if (ln.width < style.textHeight) {
								ln.width = style.textHeight;
							}

							if (ln.height < ln.width) {
								ln.height = ln.width;
							}
						}
					}
				}

				// bottom margin after each message bubble
				int n = 0;
				// In host modes other than 0, each message group's last line gets a bottom margin
				// of half a lineHeight, raised so that the group plus margin is at least 1.5
				// lineHeights, the avatar height; other lines get no margin.
				while (n <= lineIndex) {
					if (host.getMode() == 0) {
						lines[n].offset = 0;
						n++;
						continue;
					}

					if (lines[n].mode != ItemList.FLAG_0) {
						lines[n].offset = 0;
						n++;
						continue;
					}

					int group = 1;
					int total = lines[n].height;
					lines[n].offset = 0;

					for (int s = n + 1; s <= lineIndex && lines[s].mode == lines[n].mode && lines[s].stamp == lines[n].stamp && lines[s].count == lines[n].count; s++) {
						group++;
						total += lines[s].height;
						lines[s].offset = 0;
					}

					lines[n + group - 1].offset = ChatLayout.lineHeight / 2;

					if (lines[n + group - 1].offset + total < ChatLayout.lineHeight + ChatLayout.lineHeight / 2) {
						int extra = ChatLayout.lineHeight + ChatLayout.lineHeight / 2 - total - lines[n + group - 1].offset;
						ItemList last = lines[n + group - 1];
						last.offset = extra + last.offset;
					}

					n += group;
				}

				if (inputType == 1 && cursor.lastIndex >= 0) {
					for (int s = lineIndex; s >= 0; s--) {
						if (lines[s] != null && cursor.lastIndex >= lines[s].lastIndex) {
							cursor.selectedIndex = s;
							cursor.scrollY = cursor.lastIndex - lines[s].lastIndex;

							if (cursor.scrollY > lines[s].size) {
								cursor.scrollY = lines[s].size;
							}

							break;
						}
					}
				}

				// contentHeight is rebuilt from every line's height and margin plus padding;
				// scrolling, hit tests and the scroll bar all depend on it.
				int total = scrollDisabled ? 4 : 2;

				for (int s = 0; s <= lineIndex; s++) {
					if (lines[s] != null) {
						total += lines[s].height + lines[s].offset;
					}
				}

				contentHeight = total;

				if (!scrollDisabled) {
					contentHeight += ChatLayout.lineHeight / 2;
				}

				// Bubble views with sender names add one name row per header in the whole array,
				// matching the rows drawContent reserves above each bubble.
				if (host != null && host.getMode() != 0 && inputType != 1 && (host.getType() == 1 || host.getType() == 3) && !scrollDisabled) {
					headers = 0;

					for (int s = 0; s < elementCount; s++) {
						if (elements[s] != null && elements[s].kind == Tokens.CODE_11) {
							headers++;
						}
					}

					contentHeight += (nameStyle.textHeight + 3) * headers;
				}
			}
		}
	}

	/**
	 * Paints the editor and its menus.
	 */
	public final void draw(Canvas canvas) {
		try {
			// Cancels any pending refresh; it is scheduled again at the end of this paint if still
			// needed.
			stopTimer();

			if (viewPool != null) {
				try {
					// Every pool view is turned off, and the paint turns back on only those it
					// positions.
					for (int i = 0; i < viewPool.size; i++) {
						Piece view = ViewPool.get(viewPool, i);

						if (view != null) {
							view.active = false;
						}
					}
				} catch (Throwable t) {
				}
			}

			viewPoolUsed = 0;

			// Layout is deferred to paint time; afterwards caretIndex is -1, and a restart from 0
			// also resets lineIndex first.
			if (layoutDirty) {
				layoutDirty = false;

				if (caretIndex == 0) {
					lineIndex = 0;
				}

				layoutLines(caretIndex, keepCaret, bounds.width);
				caretIndex = -1;
			}

			if (scrollDirty) {
				scrollDirty = false;

				if (elementCount <= 0) {
					scrollOffset = 0;
				} else if (contentHeight + scrollOffset > bounds.height) {
					scrollOffset = bounds.height - contentHeight;
				}
			}

			if (scrollDisabled) {
				scrollOffset = 0;
			}

			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			// The message view in a non-zero host mode is painted as bubbles; the input box and
			// mode 0 use the plain flow below.
			if (host.getMode() != 0 && inputType != 1) {
				drawContent(canvas);
			} else {
				try {
					Paint paint = ChatLayout.getSizePaint();

					if (background == null) {
						paint.setColor(backgroundColor.getArgb());
						canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
					}

					canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

					// Plain flow: lines are stacked from the top with 2 pixels of padding and
					// shifted by the scroll offset.
					int top = scrollOffset + bounds.top + 2;

					paint.setARGB(255, 0, 0, 0);

					int firstLine = -1;
					int firstOffset = -1;
					int lastLine = -1;
					int lastOffset = -1;
					boolean select;

					synchronized (selectionLock) {
						select = selecting;

						if (select) {
							if (selStartLine < selEndLine || (selStartLine == selEndLine && selStartOffset < selEndOffset)) {
								firstLine = selStartLine;
								firstOffset = selStartOffset;
								lastLine = selEndLine;
								lastOffset = selEndOffset;
							} else {
								firstLine = selEndLine;
								firstOffset = selEndOffset;
								lastLine = selStartLine;
								lastOffset = selStartOffset;
							}
						}
					}

					boolean repaint2 = false;

					for (int i = 0; i <= lineIndex && lines[i] != null; i++) {
						float left = bounds.left + 2;

						lines[i].mark = bounds.left + 2;
						lines[i].depth = top;

						// Lines wholly above the view are skipped; without scrolling, a bottom
						// line with less than three fifths showing is not drawn, so with the
						// bottom at 300 a 20-pixel line at y 290 is skipped.
						if (lines[i].height + top < bounds.top) {
							top = lines[i].height + top;
						} else if (scrollDisabled && lines[i].height * 3 / 5 + top >= bounds.top + bounds.height) {
							top = lines[i].height + top;
						} else if (top >= bounds.top + bounds.height) {
							top = lines[i].height + top;
						} else {
							int backWidth = lines[i].width;
							int height = lines[i].height;

							int start = -1;
							int end = -2;

							if (select && i >= firstLine && i <= lastLine) {
								if (i > firstLine) {
									start = 0;
								} else if (firstOffset < 0) {
									start = 0;
								} else {
									start = firstOffset;
								}

								if (i < lastLine) {
									end = lines[i].size - 1;
								} else {
									end = lastOffset - 1;

									if (end < 0) {
										end = 0;
									}
								}
							}

							if (lines[i].mode == ItemList.FLAG_1) {
								if (lines[i].size > 0) {
									canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

									Cell begin = (Cell) lines[i].items[0];

									char[] temp = new char[lines[i].size];
									for (int c = 0; c < lines[i].size; c++) {
										temp[c] = ((Cell) lines[i].items[c]).symbol;
									}

									String s = new String(temp);
									TextStyle style = styles[begin.index];

									float w = style.paint.measureText(s);

									if (style.backColor != null && style.backColor.getArgb() != -1) {
										style.paint.setColor(style.backColor.getArgb());
										canvas.drawRect(left, (backWidth - style.textHeight) / 2 + top, left + w + 1.0F, (backWidth - style.textHeight) / 2 + top + style.textHeight,
												style.paint);
									}

									style.paint.setColor(style.foreColor.getArgb());

									int left5 = bounds.left + 2;
									int n = 0;
									while (n < bounds.width) {
										canvas.drawText("--------------------", left5, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);
										n += (int) style.paint.measureText("--------------------");
										left5 = bounds.left + n;
									}

									int left2f = (int) ((bounds.width - w) / 2.0F + left);

									if (style.backColor != null) {
										style.paint.setColor(style.backColor.getArgb());
										canvas.drawRect(left2f - 5, (backWidth - style.textHeight) / 2 + top, left2f + w + 5.0F, (backWidth - style.textHeight) / 2 + top + style.textHeight,
												style.paint);
									}

									style.paint.setColor(style.foreColor.getArgb());
									canvas.drawText(s, left2f, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);

									lines[i].mark = left2f;

									if (select && i >= firstLine && i <= lastLine && start <= end) {
										int spaceWidth = 0;
										int width2;

										if (start > 0 || end <= lines[i].size - 2) {
											if (start > 0) {
												char[] temp2 = new char[start];
												for (int c = 0; c < start; c++) {
													temp2[c] = ((Cell) lines[i].items[c]).symbol;
												}

												String s2 = new String(temp2);
												spaceWidth = (int) style.paint.measureText(s2);
											}

											char[] temp3 = new char[end - start + 1];
											for (int c = start; c <= end; c++) {
												temp3[c - start] = ((Cell) lines[i].items[c]).symbol;
											}

											s = new String(temp3);
											width2 = (int) style.paint.measureText(s);
										} else {
											width2 = (int) w;
										}

										style.paint.setARGB(255, 0, 0, 255);
										canvas.drawRect(left2f + spaceWidth, (backWidth - style.textHeight) / 2 + top, width2 + (left2f + spaceWidth), (backWidth - style.textHeight) / 2
												+ top + style.textHeight, style.paint);

										style.paint.setARGB(255, 255, 255, 255);
										canvas.drawText(s, left2f + spaceWidth, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);
									}

									canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
								}

								top += height;
							} else if (lines[i].mode != ItemList.FLAG_3) {
								for (int j = 0; j < lines[i].size; j++) {
									if (lines[i].items[j].kind == Tokens.CODE_0) {
										Cell begin = (Cell) lines[i].items[j];

										if (begin.symbol == '\n') {
											continue;
										}

										canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);

										int count = j;

										while (count + 1 < lines[i].size && lines[i].items[count + 1].kind == Tokens.CODE_0) {
											Cell next = (Cell) lines[i].items[count + 1];

											if (next.symbol == '\n' || next.index != begin.index) {
												break;
											}

											count++;
										}

										if (j < lines[i].size) {
											char[] selectedText2 = new char[count - j + 1];
											for (int c = j; c <= count; c++) {
												selectedText2[c - j] = ((Cell) lines[i].items[c]).symbol;
											}

											String s3 = new String(selectedText2);
											TextStyle style = styles[begin.index];

											float w = style.paint.measureText(s3);

											// In the plain flow each text run gets its style's
											// background fill unless that is -1.
											if (style.backColor != null && style.backColor.getArgb() != -1) {
												style.paint.setColor(style.backColor.getArgb());
												canvas.drawRect(left, (backWidth - style.textHeight) / 2 + top, left + w + 1.0F, (backWidth - style.textHeight) / 2 + top + style.textHeight,
														style.paint);
											}

											style.paint.setColor(style.foreColor.getArgb());
											canvas.drawText(s3, left, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);

											if (select && i >= firstLine && i <= lastLine && start <= end) {
												int spaceWidth2 = 0;
												int start4;
												int end4;

												if (j < start) {
													start4 = start;
												} else {
													start4 = j;
												}

												if (count > end) {
													end4 = end;
												} else {
													end4 = count;
												}

												int width3;

												if (start4 <= j && end4 >= count) {
													width3 = (int) w;
													spaceWidth2 = 0;
												} else {
													if (start4 > j) {
														char[] selectedText3 = new char[start4 - j];
														for (int c = j; c < start4; c++) {
															selectedText3[c - j] = ((Cell) lines[i].items[c]).symbol;
														}

														String s4 = new String(selectedText3);
														spaceWidth2 = (int) style.paint.measureText(s4);
													}

													if (start4 <= end4) {
														char[] selectedText4 = new char[end4 - start4 + 1];
														for (int c = start4; c <= end4; c++) {
															selectedText4[c - start4] = ((Cell) lines[i].items[c]).symbol;
														}

														s3 = new String(selectedText4);
														width3 = (int) style.paint.measureText(s3);
													} else {
														width3 = 0;
														s3 = null;
													}
												}

												if (s3 != null) {
													style.paint.setARGB(255, 0, 0, 255);
													canvas.drawRect(left + spaceWidth2, (backWidth - style.textHeight) / 2 + top, spaceWidth2 + left + width3, (backWidth - style.textHeight) / 2
															+ top + style.textHeight, style.paint);

													style.paint.setARGB(255, 255, 255, 255);
													canvas.drawText(s3, spaceWidth2 + left, (backWidth - style.textHeight) / 2 + top + style.ascent, style.paint);
												}
											}

											left += w;
										}

										j = count;
										canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
									} else if (lines[i].items[j].kind == Tokens.CODE_2) {
										float x3 = left + 2.0F;

										CommandPacket command = (CommandPacket) lines[i].items[j];

										if (command.attachment == null) {
											if (ChatManager.emoticonImage == null) {
												ChatManager.loadEmoticonImage();
											}

											command.attachment = ChatManager.emoticonImage;
										}

										if (command.attachment != null && command.attachment.drawable != null) {
											// the emoticon sheet has 8 columns
											int sh = command.commandCode / 8;
											int sj = command.commandCode % 8;

											int ej = command.extraCount;

											Frame r = new Frame((int) x3, (backWidth - ej) / 2 + top, ej, ej);

											Frame r2 = Frame.intersect(bounds, r);

											canvas.clipRect(r2.left, r2.top, r2.left + r2.width, r2.top + r2.height, Region.Op.INTERSECT);

											command.attachment.drawable.setBounds((int) x3 - sj * ej, (backWidth - ej) / 2 + top - sh * ej, (int) x3 - sj * ej + ej * 8, (backWidth - ej) / 2 + top
													- sh * ej + ej * 9);
											command.attachment.drawable.draw(canvas);

											canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
										}

										left = command.extraCount + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_3) {
										float x3 = left + 2.0F;

										FileElement item = (FileElement) lines[i].items[j];

										if (!FrameCursor.isEmpty(item.header)) {
											int ej = item.padding;

											Frame r = new Frame((int) x3, (backWidth - ej) / 2 + top, item.spacing, ej);

											Frame r2 = Frame.intersect(bounds, r);

											canvas.clipRect(r2.left, r2.top, r2.left + r2.width, r2.top + r2.height, Region.Op.INTERSECT);

											BitmapHolder drawable3 = item.header.currentFrame();
											drawable3.drawable.setBounds((int) x3, (backWidth - ej) / 2 + top, (int) (item.spacing + x3), (backWidth - ej) / 2 + top + ej);
											drawable3.drawable.draw(canvas);

											canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

											if (FrameCursor.isValid(item.header)) {
												Piece view2 = obtainChildView(viewPoolUsed);
												viewPoolUsed++;

												view2.clip = bounds;
												view2.cursor = item.header;
												view2.setBounds((int) x3, (backWidth - ej) / 2 + top, item.spacing, ej);
												view2.active = true;
											}
										}

										left = item.spacing + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_4) {
										float x3 = left + 2.0F;

										ImagePanel item = (ImagePanel) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;

										item.draw(canvas);

										repaint2 = item.isMenuShown() ? true : repaint2;

										if (item.source != null && FrameCursor.isValid(item.source.mediaSource)) {
											Piece view2 = obtainChildView(viewPoolUsed);
											viewPoolUsed++;

											view2.clip = bounds;
											view2.cursor = item.source.mediaSource;

											int sj = (item.bounds.width - item.source.mediaSource.frames.width) / 2;
											int sh = (item.bounds.height - item.source.mediaSource.frames.height) / 2;

											if (sj < 0) {
												sj = 0;
											}

											if (sh < 0) {
												sh = 0;
											}

											view2.setBounds(sj + item.bounds.left, sh + item.bounds.top, item.source.mediaSource.frames.width, item.source.mediaSource.frames.height);
											view2.active = true;
										}

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_14) {
										float x3 = left + 2.0F;

										HtmlPanel item = (HtmlPanel) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;

										item.draw(canvas);

										repaint2 = item.isMenuShown() ? true : repaint2;

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_6) {
										float x3 = left + 2.0F;

										FileTransferPanel item = (FileTransferPanel) lines[i].items[j];

										// centered horizontally
										item.bounds.left = bounds.left + (bounds.width - item.bounds.width) / 2;
										item.bounds.top = top;
										item.selected = false;

										if (select && i >= firstLine && i <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawContent(canvas);

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_5) {
										float x3 = left + 2.0F;

										LinkItem item = (LinkItem) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;
										item.selected = false;

										if (select && i >= firstLine && i <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawItem(canvas);

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_7) {
										float x3 = left + 2.0F;

										CallItem item = (CallItem) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;
										item.selected = false;

										if (select && i >= firstLine && i <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawItem(canvas);

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_10) {
										float x3 = left + 2.0F;

										BurnImageWidget item = (BurnImageWidget) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;
										item.selected = false;

										if (select && i >= firstLine && i <= lastLine && start <= end && j >= start && j <= end) {
											item.selected = true;
										}

										item.drawContent(canvas);

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_8) {
										float x3 = left + 2.0F;

										VideoElement item = (VideoElement) lines[i].items[j];

										item.bounds.left = (int) x3;
										item.bounds.top = top;

										item.draw(canvas);

										left = item.bounds.width + 2 + x3;
									} else if (lines[i].items[j].kind == Tokens.CODE_9) {
										float x3 = left + 2.0F;

										VoicePlayerView item = (VoicePlayerView) lines[i].items[j];

										// Voice items in the plain flow are always drawn as
										// right-side.
										item.isRightSide = true;
										item.bounds.left = (int) x3;
										item.bounds.top = top;

										item.drawBubble(canvas);

										left = item.bounds.width + 2 + x3;
									}
								}

								top += height;
							} else {
								top += height;
							}
						}
					}

					animating = repaint2;

					// scroll bar
					if (!scrollDisabled && longPressArmed && contentHeight > 0 && (contentHeight > bounds.height || scrollOffset != 0)) {
						int offset = -scrollOffset;
						int viewHeight = bounds.height;
						int barHeight = viewHeight * viewHeight / contentHeight;
						int barTop = offset * viewHeight / contentHeight;
						int barWidth = TT365.scrollBarWidth();
						paint.setARGB(255, 0, 132, 132);
						canvas.drawRect(bounds.left + bounds.width - 1 - barWidth, bounds.top + barTop, bounds.left + bounds.width - 1, barTop + bounds.top + barHeight, paint);
					}

					if (inputType == 1) {
						updateCursor(true, false);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			}

			// Menus are drawn last so they stay above the content.
			if (editMenu != null && editMenu.dragging) {
				editMenu.draw(canvas);
			}

			if (pasteMenu != null && pasteMenu.dragging) {
				pasteMenu.draw(canvas);
			}

			// Animated pool views need further paints, so a refresh is scheduled when any were
			// used and no item menu is open.
			if (viewPoolUsed > 0 && !animating) {
				startTimer();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public final void insertVoice(FileAttachment info, boolean refresh) {
		try {
			VoicePlayerView item = new VoicePlayerView(info, this, ownerId);
			// The size set here lasts only until the next layout pass, which gives voice items
			// default bounds.
			item.bounds.width = ChatLayout.lineHeight * 6;
			item.bounds.height = ChatLayout.lineHeight * 2;
			item.mode = host.getMode();
			insertElement(item, refresh);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public final void insertEmoticon(CommandPacket command, boolean refresh) {
		try {
			// An emoticon without a size gets a one-lineHeight square.
			if (command.extraCount <= 0) {
				command.extraCount = ChatLayout.lineHeight;
				command.extraFlags = ChatLayout.lineHeight;
			}

			insertElement(command, refresh);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public final void insertVideo(FilePacket info, boolean refresh) {
		try {
			VideoElement item = new VideoElement(info, this, ownerId);
			item.bounds.width = ChatLayout.lineHeight * 6;
			item.bounds.height = ChatLayout.lineHeight * 2;
			item.mode = host.getMode();
			insertElement(item, refresh);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public final void insertFileElement(FileElement item, boolean refresh) {
		try {
			// In the input box, FileElements are counted. With six
			// already present, the insert is refused with a dialog.
			if (inputType == 1) {
				ArrayList list = MessageBlock.collectMessages(this);
				int custom = 0;

				for (int i = 0; i < list.size(); i++) {
					MessageBlock block = (MessageBlock) list.get(i);
					custom = block instanceof FileElement ? custom + 1 : custom;
				}

				if (custom > 5) {
					TT365.surfaceView.showDialog("自创表情不能超过6个，不插入！", 0, null);
					return;
				}
			}

			// Size comes from the element's hints times TT365.emoticonScale; a width hint of 40 at
			// scale 1.5 gives 60 pixels.
			item.spacing = (int) (item.widthHint * TT365.emoticonScale);
			item.padding = (int) (item.heightHint * TT365.emoticonScale);
			insertElement(item, refresh);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Insert an element at the caret.
	 */
	public final void insertElement(Tokens item, boolean refresh) {
		try {
			boolean caretAtEnd = true;

			synchronized (elementLock) {
				// Grows by 100 slots when full, then inserts at the caret with the same shift,
				// caret and layout bookkeeping as appendChars, but with no selection handling.
				if (elementCount + 1 > elements.length) {
					Tokens[] temp = new Tokens[elements.length + 100];

					if (elements.length > 0) {
						System.arraycopy(elements, 0, temp, 0, elements.length);
					}

					elements = temp;
				}

				int keepLast = elementCount;
				int insertAt = cursor.lastIndex;

				if (insertAt < keepLast) {
					for (int i = keepLast - 1; i >= insertAt; i--) {
						elements[i + 1] = elements[i];
					}

					caretAtEnd = false;
				}

				elements[insertAt] = item;
				elementCount++;
				cursor.lastIndex++;
				caretIndex = insertAt;

				// keepCaret stays true only for an insert at the very end.
				if (keepCaret) {
					keepCaret = caretAtEnd;
				}

				layoutDirty = true;
			}

			if (refresh) {
				invalidateView();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onItemAction(Layout event, int flags) {
		// Does nothing unless the content overflows or is scrolled; the new offset is clamped
		// between bounds.height - contentHeight and 0. Example: height 300, content 900, offset
		// -550 and delta -100 give -650, clamped to -600.
		if (contentHeight > bounds.height || scrollOffset != 0) {
			int delta = event.height;

			if (delta != 0) {
				int offset = delta + scrollOffset;

				if (offset > 0) {
					offset = 0;
				} else if (bounds.height - offset > contentHeight) {
					offset = bounds.height - contentHeight;
				}

				if (scrollOffset != offset) {
					scrollOffset = offset;
					invalidateView();
				}
			}
		}
	}

	public final void insertHtml(File file, ImageMessage content, boolean refresh) {
		try {
			// The file's current frame becomes the card's image; the card is as wide as the fit
			// width for the mode and 2.5 lineHeights tall, and is inserted without a repaint.
			FrameCursor preview = FrameCursor.load(file);

			if (!FrameCursor.isEmpty(preview)) {
				content.image = preview.currentFrame();
			}

			int width = host.getMode() == 0 ? bounds.width - 4 - ChatLayout.lineHeight : bounds.width - ChatLayout.lineHeight * 4 - ChatLayout.lineHeight / 2;

			HtmlPanel item = new HtmlPanel(content, this, ownerId);
			item.bounds.width = width;
			item.bounds.height = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
			item.mode = host.getMode();
			insertElement(item, false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Append text with a style, without repainting.
	 */
	public final void appendText(String text, TextStyle style, boolean layout) {
		// The style is matched or copied into the table first, because cells store only its index.
		appendChars(text, findOrAddStyle(style), false);
	}

	/**
	 * Append text with the default style and repaint.
	 */
	public final void appendText(String text, boolean layout) {
		appendChars(text, findOrAddStyle(TT365.chatFont), true);
	}

	public final boolean onTouchDown(int x, int y) {
		// Starts a new gesture: earlier suppression and the widget under the last press are
		// dropped.
		touchActive = true;
		suppressTouch = false;
		activeItem = null;
		touchX = x;
		touchY = y;
		pressTime = System.currentTimeMillis();

		try {
			// An open edit menu (display editor) or paste menu (input box) takes the whole
			// gesture: a touch inside goes to the menu, one outside closes it and the rest of the
			// gesture is ignored.
			if (inputType == 0 && editMenu != null && editMenu.dragging) {
				if (editMenu.contains(x, y)) {
					editMenu.onTouchDown(x, y);
				} else {
					editMenu.dragging = false;
					suppressTouch = true;
					invalidateView();
				}

				return true;
			}

			if (inputType == 1 && pasteMenu != null && pasteMenu.dragging) {
				if (pasteMenu.contains(x, y)) {
					pasteMenu.onTouchDown(x, y);
				} else {
					pasteMenu.dragging = false;
					suppressTouch = true;
					invalidateView();
				}

				return true;
			}

			// Next come menus opened by elements; closing one also swallows the rest of the
			// gesture.
			if (hitTestPopup(x, y)) {
				suppressTouch = true;
				invalidateView();
				return true;
			}

			if (capturedPopup != null) {
				capturedPopup.onTouchDown(x, y);
				return true;
			}

			int[] result = new int[3];

			for (int i = 0; i < result.length; i++) {
				result[i] = -1;
			}

			Tokens hit = hitTest(x, y, result);
			boolean wasSelecting;

			// A new press drops any selection and anchors a possible new one at the press point;
			// the end stays unset until a move.
			synchronized (selectionLock) {
				wasSelecting = selecting;
				selecting = false;
				selStartLine = result[0];
				selStartOffset = result[1];
				selEndLine = -1;
				selEndOffset = -1;
				lastSelEndLine = -1;
				lastSelEndOffset = -1;
			}

			if (wasSelecting) {
				invalidateView();
			}

			if (hit != null) {
				// Only Widget elements receive presses.
				if (hit instanceof Widget) {
					activeItem = (Widget) hit;
				}

				if (activeItem != null) {
					activeItem.onTouchDown(x, y);
				}
			}

			// In the input box a press moves the caret to the touched position.
			if (inputType == 1 && result[2] >= 0 && result[2] != cursor.lastIndex) {
				cursor.selectedIndex = result[0];
				cursor.scrollY = result[1];
				cursor.lastIndex = result[2];
				updateCursor(true, false);
			}

			// Scrolling begins unless a widget kept the press; when the content can scroll, the
			// first point goes to TT365.scroller with flags 0 and the method returns false,
			// otherwise true.
			if (activeItem == null || !activeItem.pressed) {
				gestureConsumed = TT365.scroller.beginSession(this);

				if (!scrollDisabled && (contentHeight > bounds.height || scrollOffset != 0)) {
					dragging = true;
					invalidateView();
					TT365.scroller.setAxis(2);
					touchDownTime = System.currentTimeMillis();

					Layout event = new Layout();
					event.flags = 0;
					event.left = x;
					event.top = y;
					event.index = 0;
					TT365.scroller.addPoint(event);
					return false;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	/**
	 * Set the state of the message header with the given serial.
	 */
	public final boolean updateMessageState(short serial, byte state) {
		boolean found = false;

		// Searches from the newest element; only the first header with this serial gets the state,
		// which drawContent shows as the delivery label. Nothing is repainted here.
		for (int i = elementCount - 1; i >= 0; i--) {
			try {
				if (elements[i] != null && elements[i].kind == Tokens.CODE_11) {
					TextInputMessage header = (TextInputMessage) elements[i];

					if (header.column == serial) {
						found = true;
						header.mode = state;
						break;
					}
				}
			} catch (Throwable t) {
			}
		}

		return found;
	}

	public final void onTouchMove(int x, int y) {
		// Moves follow the same order as presses: open menus, captured popup, pressed widget, then
		// selection and scrolling.
		if (!suppressTouch) {
			if (inputType == 0 && editMenu != null && editMenu.dragging) {
				editMenu.onDrag(x, y);
			} else if (inputType == 1 && pasteMenu != null && pasteMenu.dragging) {
				pasteMenu.onDrag(x, y);
			} else if (capturedPopup != null) {
				capturedPopup.onDrag(x, y);
			} else if (activeItem != null && activeItem.pressed) {
				activeItem.onTouchMove(x, y);
			} else {
				boolean selectable;

				synchronized (selectionLock) {
					// A selection can grow when one is active or when the press landed on a
					// laid-out line.
					selectable = selecting || (selStartLine != -1 && selStartLine <= lineIndex);
				}

				// Once scrolling is under way, the gesture can no longer select.
				if (selectable && dragging && longPressArmed) {
					selectable = false;
				}

				if (selectable) {
					int[] result = new int[3];

					for (int i = 0; i < result.length; i++) {
						result[i] = -1;
					}

					hitTest(x, y, result);

					boolean changed;

					synchronized (selectionLock) {
						selEndLine = result[0];
						selEndOffset = result[1];

						// A selection begins only on a mostly horizontal move of at least one
						// lineHeight; with lineHeight 20, dx 25 and dy 10 start one while dx 15
						// does not.
						if (!selecting) {
							int dy = y > touchY ? y - touchY : touchY - y;
							int dx = x > touchX ? x - touchX : touchX - x;

							// a horizontal move starts the selection
							if (dx > dy && dx >= ChatLayout.lineHeight && selEndLine != -1) {
								selecting = true;
								changed = true;
							} else {
								changed = false;
							}
						} else {
							changed = false;
						}

						// Repaints only when the selection end has moved.
						if (selecting && (lastSelEndLine != selEndLine || lastSelEndOffset != selEndOffset)) {
							lastSelEndLine = selEndLine;
							lastSelEndOffset = selEndOffset;
							changed = true;
						}
					}

					if (changed) {
						invalidateView();
					}

					// Once selecting, scrolling is switched off for the rest of the gesture.
					if (selecting) {
						dragging = false;
						longPressArmed = false;
						return;
					}
				}

				if (!scrollDisabled && dragging) {
					// A vertical move of at least one lineHeight cancels any widget press and arms
					// scrolling.
					if (!longPressArmed) {
						int dy = y > touchY ? y - touchY : touchY - y;

						if (dy >= ChatLayout.lineHeight) {
							if (activeItem != null) {
								activeItem.onTouchCancel();
							}

							activeItem = null;
							longPressArmed = true;
						}
					}

					if (longPressArmed) {
						// Each move while scrolling becomes the new reference point and is sent
						// with flags 1 and the elapsed time.
						touchX = x;
						touchY = y;

						Layout event = new Layout();
						event.flags = 1;
						event.left = x;
						event.top = y;
						event.index = (int) (System.currentTimeMillis() - touchDownTime);
						TT365.scroller.addPoint(event);
						gestureConsumed = false;
					}
				}
			}
		}
	}

	/**
	 * Delete the element before the caret.
	 */
	public final boolean deleteChar() {
		boolean deleted = false;

		try {
			synchronized (elementLock) {
				// Returns false with nothing removed when the content is empty or the caret is at
				// the start.
				if (elementCount <= 0) {
					return deleted;
				}

				if (elements.length <= 0) {
					return deleted;
				}

				if (cursor.lastIndex <= 0) {
					return deleted;
				}

				int count = elementCount;

				// Shifts everything after the caret left by one over the element before it; with
				// the caret at 5, element 4 goes, the caret becomes 4, and layout restarts at
				// element 3 so the line holding the preceding element is rebuilt.
				for (int i = cursor.lastIndex - 1; i < count - 1; i++) {
					elements[i] = elements[i + 1];
				}

				elementCount--;
				cursor.lastIndex--;
				caretIndex = cursor.lastIndex;

				if (caretIndex > 0) {
					caretIndex--;
				}

				keepCaret = false;
				layoutDirty = true;
			}

			invalidateView();

			// As with typing, the input box scrolls to keep the caret visible after the repaint.
			if (inputType == 1 && adjustScroll()) {
				TT365.surfaceView.isReady2();
			}

			deleted = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return deleted;
	}

	/**
	 * Apply a style to the selected text.
	 */
	public final boolean applyStyle(TextStyle style) {
		int firstLine;
		int firstOffset;
		int lastLine;
		int lastOffset;

		synchronized (selectionLock) {
			if (!selecting) {
				return false;
			}

			if (selStartLine < selEndLine || (selStartLine == selEndLine && selStartOffset < selEndOffset)) {
				firstLine = selStartLine;
				firstOffset = selStartOffset;
				lastLine = selEndLine;
				lastOffset = selEndOffset;
			} else {
				firstLine = selEndLine;
				firstOffset = selEndOffset;
				lastLine = selStartLine;
				lastOffset = selStartOffset;
			}
		}

		// firstIndex records the first changed element, so layout can restart there.
		int firstIndex = -1;
		int styleIndex = -1;

		for (int i = firstLine; i <= lastLine; i++) {
			if (i >= 0 && i <= lineIndex && lines[i] != null) {
				int start;

				if (i > firstLine) {
					start = 0;
				} else if (firstOffset < 0) {
					start = 0;
				} else {
					start = firstOffset;
				}

				int end;

				if (i < lastLine) {
					end = lines[i].size - 1;
				} else {
					end = lastOffset - 1;

					if (end < 0) {
						end = 0;
					}
				}

				if (start <= end
						&& (lines[i].mode == ItemList.FLAG_0 || lines[i].mode == ItemList.FLAG_2 || lines[i].mode == ItemList.FLAG_1 || lines[i].mode == ItemList.FLAG_3)) {
					for (; start <= end; start++) {
						// Text cells take the style's table index, looked up once when the first
						// cell is met; links and calls take the style object itself; other kinds
						// are left unchanged.
						if (lines[i].items[start].kind == Tokens.CODE_0) {
							Cell atom = (Cell) lines[i].items[start];

							if (styleIndex < 0) {
								styleIndex = findOrAddStyle(style);
							}

							if (firstIndex == -1) {
								firstIndex = lines[i].lastIndex + start;
							}

							atom.index = styleIndex;
						} else if (lines[i].items[start].kind == Tokens.CODE_5) {
							LinkItem item = (LinkItem) lines[i].items[start];

							if (firstIndex == -1) {
								firstIndex = lines[i].lastIndex + start;
							}

							item.packet.info = style;
						} else if (lines[i].items[start].kind == Tokens.CODE_7) {
							CallItem item = (CallItem) lines[i].items[start];

							if (firstIndex == -1) {
								firstIndex = lines[i].lastIndex + start;
							}

							item.packet.info = style;
						}
					}
				}
			}
		}

		// Layout runs at once rather than at the next draw, rebuilding from the first changed
		// element's line; nothing is repainted here.
		if (firstIndex != -1) {
			layoutLines(firstIndex, false, bounds.width);
			return true;
		}

		return false;
	}

	public final void onTouchUp(int x, int y) {
		touchActive = false;

		// A suppressed gesture only hands focus back to the chat input.
		if (suppressTouch) {
			suppressTouch = false;

			if (TT365.countAo > 0 && TT365.countAo == InputIds.chatInput) {
				TT365.chatInput.requestFocus();
			}
		} else if (inputType == 0 && editMenu != null && editMenu.dragging) {
			editMenu.onRelease(x, y);
		} else if (inputType == 1 && pasteMenu != null && pasteMenu.dragging) {
			pasteMenu.onRelease(x, y);
		} else if (capturedPopup != null) {
			capturedPopup.onRelease(x, y);
		} else if (this.activeItem != null) {
			this.activeItem.onTouchUp(x, y);
		} else if (!scrollDisabled && dragging && longPressArmed) {
			dragging = false;
			longPressArmed = false;

			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - touchDownTime);
			TT365.scroller.addPoint(event);
		} else {
			dragging = false;
			longPressArmed = false;

			if (inputType == 0) {
				// Display editor: a press held over 500 ms, with no widget under it or with text
				// selected, opens the edit menu centered vertically on the touch; the copy entry
				// is enabled only while text is selected.
				if ((this.activeItem == null || selecting) && System.currentTimeMillis() - pressTime > 500L) {
					dismissMenus();

					if (editMenu == null) {
						editMenu = new ScrollableList(0, ChatLayout.lineHeight, ownerId);
						String[] items = { "复制", "取消", "清屏", "清空剪贴板" };
						editMenu.labels = items;
						editMenu.enabledItems = new boolean[] { true, true, true };
						editMenu.listener = this;
						editMenu.dragging = false;
					}

					editMenu.enabledItems[0] = selecting;

					int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
					editMenu.setRowHeight(itemHeight);

					// Rows are two lineHeights tall, so four labels with lineHeight 20 give a
					// 165-pixel menu; the width is at least 75 and fits the widest label plus
					// three lineHeights.
					int menuHeight = itemHeight * editMenu.labels.length + 5;
					int menuWidth = 75;

					Paint paint = ChatLayout.getPaintBelow1();

					for (int n = 0; n < editMenu.labels.length; n++) {
						int w = ChatLayout.lineHeight * 3 + (int) paint.measureText(editMenu.labels[n]);

						if (menuWidth < w) {
							menuWidth = w;
						}
					}

					int menuTop = y - menuHeight / 2;
					host.drawSprite(editMenu, x, menuTop, menuWidth, menuHeight, true);
					editMenu.dragging = true;

					if (Frame.contains(editMenu.bounds, bounds)) {
						invalidateView();
					} else {
						TT365.surfaceView.isReady2();
					}
				}
			} else {
				// Input box: paste is offered when this editor or the chat screen from
				// host.getChatScreen() has a selection, or when TT365.countEH is not positive, but
				// only if the clipboard holds text.
				boolean paste = selecting;

				if (!paste) {
					ChatInputEditor peer = host.getChatScreen();

					if (peer != null && peer.selecting) {
						paste = true;
					}
				}

				if (TT365.countEH <= 0) {
					paste = true;
				}

				if (paste) {
					String clip = TT365.getClipboardText();

					if (clip == null || clip.equals("")) {
						paste = false;
					}
				}

				// With paste offered the menu opens at once; otherwise it needs a press held over
				// 500 ms with no widget under it.
				if (this.activeItem == null || paste) {
					long now = System.currentTimeMillis();

					if (paste || now - pressTime > 500L) {
						dismissMenus();

						if (pasteMenu == null) {
							pasteMenu = new ScrollableList(0, ChatLayout.lineHeight, ownerId);
							String[] items = { "粘贴", "取消", "复制", "清空剪贴板" };
							pasteMenu.labels = items;
							pasteMenu.enabledItems = new boolean[] { true, true, true };
							pasteMenu.listener = this;
							pasteMenu.dragging = false;
						}

						TT365.getClipboardText();
						// The paste entry is always enabled and the copy entry only while text is
						// selected.
						pasteMenu.enabledItems[0] = true;
						pasteMenu.enabledItems[2] = selecting;

						int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
						pasteMenu.setRowHeight(itemHeight);

						int menuHeight = itemHeight * pasteMenu.labels.length + 5;
						int menuWidth = 75;

						Paint paint = ChatLayout.getPaintBelow1();

						for (int n = 0; n < pasteMenu.labels.length; n++) {
							int w = ChatLayout.lineHeight * 3 + (int) paint.measureText(pasteMenu.labels[n]);

							if (menuWidth < w) {
								menuWidth = w;
							}
						}

						int menuTop = y - menuHeight / 2;
						host.drawSprite(pasteMenu, x, menuTop, menuWidth, menuHeight, false);
						pasteMenu.dragging = true;
						// TT365.countEH counts paste menus opened since the last copy reset it to
						// 0.
						TT365.countEH++;

						if (Frame.contains(pasteMenu.bounds, bounds)) {
							invalidateView();
						} else {
							TT365.surfaceView.isReady2();
						}
					}
				}
			}

			if (TT365.countAo > 0 && TT365.countAo == InputIds.chatInput) {
				TT365.chatInput.requestFocus();
			}
		}
	}

	/**
	 * Whether the end of the content is visible.
	 */
	public final boolean isAtBottom() {
		// True when the bottom of the content is inside the bounds: content 900, height 300 and
		// offset -600 give 300 <= 300.
		return contentHeight + scrollOffset <= bounds.height;
	}

	/**
	 * Release resources.
	 */
	public final void close() {
		// released stops startTimer from scheduling any more refreshes.
		released = true;
		stopTimer();
		releaseImages();
		VoicePlayerView.stopPlayer();
	}

	public final void stopTimer() {
		try {
			// Failures from cancel are ignored; the fields are cleared so startTimer can create a
			// new timer.
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {
		}

		timerTask = null;
		timer = null;
	}

	public final void startTimer() {
		// Schedules a one-shot task 80 ms later; draw cancels it on entry and schedules another on
		// exit when needed, so at most one is pending.
		if (!released && timer == null) {
			timer = new Timer();
			timerTask = new ScreenRefreshTask(this);
			timer.schedule(timerTask, 80L);
		}
	}

	/**
	 * Repaint the editor area directly on the surface when possible.
	 */
	public final void invalidateView() {
		try {
			// Nothing happens unless the host is ready. Early frames and surface stages below 3 go
			// through TT365.surfaceView.isReady2(); otherwise only the editor's rectangle is
			// locked, painted and posted.
			if (TT365.surfaceView != null && host.isReady()) {
				if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
					TT365.surfaceView.isReady2();
				} else if (TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas = null;
					boolean locked = false;

					try {
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));

						if (canvas != null) {
							locked = true;

							if (background != null) {
								background.paint(canvas, bounds);
							}

							draw(canvas);
						}
					} catch (Throwable t) {
					}

					// The canvas is posted only if the lock succeeded; every failure here is
					// ignored.
					if (locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch (Throwable t) {
						}
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	public final void onShow() {
		// Passing dispatch true makes publishCursor post the caret event even when it has not
		// moved.
		if (inputType == 1) {
			updateCursor(true, true);
		}

		try {
			// Sends Show to both progress bars for each video that is showing; onHide sends Hide
			// the same way.
			for (int i = 0; i < elementCount; i++) {
				if (elements[i].kind == Tokens.CODE_8 && ((VideoElement) elements[i]).videoShowing) {
					TT365View.sendProgressBar2("Show");
					TT365View.sendProgressBar1("Show");
				}
			}
		} catch (Throwable t) {
		}
	}

	public final void onHide() {
		if (inputType == 1) {
			// Hiding the input box posts "N" under the same event name publishCursor uses.
			TT365.surfaceView.postEvent("TT_ChatInputE", "N");
		}

		try {
			for (int i = 0; i < elementCount; i++) {
				if (elements[i].kind == Tokens.CODE_8 && ((VideoElement) elements[i]).videoShowing) {
					TT365View.sendProgressBar2("Hide");
					TT365View.sendProgressBar1("Hide");
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Clear message text.
	 */
	public final void clear() {
		// Images are released before the arrays are dropped, while the elements can still be
		// reached.
		releaseImages();

		synchronized (elementLock) {
			scrollOffset = 0;

			elements = new Tokens[1];
			elementCount = 0;

			// The style table is reset along with the cells that referred to it, so no old index
			// stays in use.
			styles = new TextStyle[3];
			styleCount = 0;

			lines = new ItemList[3];
			lineIndex = 0;

			cursor.lastIndex = 0;
			cursor.selectedIndex = -1;
			cursor.scrollY = 0;
		}
	}

	/**
	 * Scroll so that the caret is visible.
	 * 
	 * @return Whether the scroll offset changed.
	 */
	public final boolean adjustScroll() {
		boolean changeIt = true;

		// Empty content returns to offset 0, reporting a change only if the offset was not already
		// 0.
		if (elementCount <= 0) {

			if (scrollOffset != 0) {
				scrollOffset = 0;
			} else {
				changeIt = false;
			}
		} else if (cursor.paddingY < bounds.top) {
			// Uses the caret position from the last updateCursor: with bounds from 100 to 400 and
			// the caret at 420 with height 20, the offset changes by 400 - 440 = -40.
			scrollOffset += bounds.top - cursor.paddingY;
		} else if (cursor.paddingY + cursor.iconSize > bounds.top + bounds.height) {
			scrollOffset += bounds.top + bounds.height - cursor.paddingY - cursor.iconSize;
		} else {
			changeIt = false;
		}

		return changeIt;
	}
}
