/*
 * Measures, lays out, draws and handles touch releases for one post row in a page. The row holds,
 * top to bottom, an avatar square at the left, a name and date header, the post text, then either
 * an HTML panel or a thumbnail grid, an action bar, a ThumbnailPageView, a PageNavigatorView and a
 * divider. measureHeight must run first: it picks layoutMode, stores contentHeight and linkHeight,
 * and shapes the grid. layout then stacks the children using those values, and draw paints them in
 * the same order. A touch release goes to the first child whose pressed flag is set, resetPressed
 * clears such flags without acting, and recycle releases the children and their image media.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.TT365;
import com.tt365.net.Packet;
import com.tt365.net.UploadTask;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.HtmlPanel;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.util.ArrayList;

/**
 * Child views reach back to this row through their owner, row or host fields, which handleTouch
 * follows to get the message, the page and the current account name. Most child fields may be null
 * and are checked before use, but measureHeight and layout use viewport, message and footer
 * without a check.
 */
public final class ChatRow {
	public int kind;
	public WeiboPage page;
	public Frame bounds; 
	public PictureStore message;
	/**
	 * Height given to the text viewport; measureHeight sets it and layout uses it for the
	 * viewport's bounds.
	 */
	public int contentHeight;
	/**
	 * Height of the block under the text: the HTML panel when present, otherwise the thumbnail
	 * grid.
	 */
	public int linkHeight;
	public AnimatedAvatarView menu;
	public ItemBuffer footer; 
	public SessionInfo share; 
	public ChatInputEditor viewport; 
	/**
	 * Stays -1 until measureHeight decides. 0 means short text shown in full, and 1 means long
	 * text measured with viewport.measureHeight(4). 2 means long text shown in full; handleTouch
	 * toggles between 1 and 2.
	 */
	public int layoutMode; 
	public ThumbnailGrid thumbs; 
	public PostFooterBar actionBar; 
	public HtmlPanel panel; 
	public ThumbnailPageView dropdown; 
	public PageNavigatorView scroller; 
	public ArrayList items; 
	public ArrayList extras; 
	public ArrayList tags; 
	/**
	 * Cleared by handleTouch and resetPressed.
	 */
	public boolean dirty;
	
	public ChatRow(WeiboPage page, int type) {
		this.kind = 0;
		this.page = null;
		this.bounds = new Frame();
		this.contentHeight = 0;
		this.linkHeight = 0;
		this.message = null;
		this.items = null;
		this.tags = null;
		this.extras = null;
		this.menu = null;
		this.share = null;
		this.viewport = null;
		this.layoutMode = -1;
		this.thumbs = null;
		this.panel = null;
		this.actionBar = null;
		this.dropdown = null;
		this.scroller = null;
		this.footer = null;
		this.dirty = false;
		this.page = page;
		this.kind = 0;
	}
	
	/**
	 * Returns the row's total height for the given width. As side effects it fixes layoutMode,
	 * contentHeight and linkHeight and sets the grid's columns, rows and gaps, which layout relies
	 * on, so it must run before layout. Every size derives from ChatLayout.lineHeight: with
	 * lineHeight 20, barHeight is 30, halfLine 10, gap 5 and the avatar column 40.
	 */
	public final int measureHeight(int width) { 
		int headerHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight / 3;
		int barHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
		int halfLine = ChatLayout.lineHeight / 2;
		int gap = ChatLayout.lineHeight / 4;
		int avatarColumn = ChatLayout.lineHeight * 2;
		int height = 0;
		int rows = 0;
		// The text is wrapped to the width left of the avatar column, so the line count read below
		// matches the actual row width.
		if (!this.viewport.wrapped) {
			this.viewport.layoutLines(0, false, width - avatarColumn);
			this.viewport.wrapped = false;
		}
		
		// The mode is chosen only once, so a later expand or collapse survives remeasuring.
		if (this.layoutMode == -1) {
			if (this.viewport.lineIndex < 4) {
				this.layoutMode = 0;
			} else {
				this.layoutMode = 1;
			}
		}
		
		// This branch tests message.pictureList, whereas layout and draw pick their branch from
		// tags.
		if (this.panel == null && (this.message.pictureList == null || this.message.pictureList.size() <= 0)) {
			if (this.layoutMode == 0 || this.layoutMode == 2) {
				height = this.viewport.contentHeight + halfLine;
				// The text area is padded so the header plus the text is never shorter than the
				// avatar plus half a line. With lineHeightBelow1 18 and lineHeight 20,
				// headerHeight is 24, so contentHeight is at least 40 + 10 - 24 = 26.
				if (headerHeight + height < avatarColumn + halfLine) {
					this.contentHeight = avatarColumn + halfLine - headerHeight;
				} else {
					this.contentHeight = height;
				}
			} else {
				// Collapsed text takes the viewport's height measured for four lines plus a
				// quarter line.
				height = gap + this.viewport.measureHeight(4);
				if (headerHeight + height < avatarColumn + halfLine) {
					this.contentHeight = avatarColumn + halfLine - headerHeight;
				} else {
					this.contentHeight = height;
				}
			}
			height = this.contentHeight + headerHeight;
		} else { 
			// As many thumbnail columns as fit beside the avatar, at least one. With width 480, an
			// avatar column of 40, cellSize 80 and gap 5, 440 / 85 gives 5 columns.
			int columns = (width - avatarColumn) / (WeiboPage.cellSize + gap);
			if (columns <= 0) {
				columns = 1;
			}
			
			// Rows round up: 7 pictures in 5 columns give 1 full row plus a remainder of 2, so 2
			// rows.
			rows = this.message.pictureList.size() / columns;
			if (this.message.pictureList.size() % columns != 0) {
				rows++;
			}
			
			height = this.viewport.contentHeight + halfLine;
			if (this.layoutMode == 1) {
				height = gap + this.viewport.measureHeight(4);
			}
			
			this.contentHeight = height;
			// A panel gets a fixed two and a half lines. Otherwise the grid needs one cell plus a
			// gap per row plus half a line, for example 2 * 85 + 10 = 180, and the grid is given
			// its shape here.
			if (this.panel != null) { 
				this.linkHeight = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
			} else {
				this.linkHeight = rows * (WeiboPage.cellSize + gap) + halfLine;
				this.thumbs.columns = columns;
				this.thumbs.rows = rows;
				this.thumbs.gapX = gap;
				this.thumbs.gapY = gap;
			}
			
			height = this.linkHeight + this.contentHeight + headerHeight;
		}
		
		// Below the content come the action bar, then the pager and navigator, each sized by its
		// own computeHeight, and a final half line for the divider.
		height += barHeight;
		if (this.dropdown != null) {
			height += this.dropdown.computeHeight();
		}
		
		if (this.scroller != null) {
			height += this.scroller.computeHeight();
		}
		
		return height + halfLine;
	}
	
	/**
	 * Sets each child's bounds by stacking them top to bottom inside this.bounds, reusing
	 * contentHeight, linkHeight and layoutMode from measureHeight. Most children have their
	 * rectangle rewritten only when it differs from the current one.
	 */
	public final void layout() { 
		int headerHeight = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeight / 3;
		int barHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
		int halfLine = ChatLayout.lineHeight / 2;
		int avatarColumn = ChatLayout.lineHeight * 2;
		// The avatar is a square as wide as the avatar column, at the row's top-left. Its padding
		// is one sixteenth of its side but at least 2, so a 40-pixel avatar has padding 2 and an
		// inner size of 36.
		if (this.menu != null) {
			AnimatedAvatarView avatar = this.menu;
			int avatarLeft = this.bounds.left;
			int avatarTop = this.bounds.top;
			if (avatar.bounds.left != avatarLeft || avatar.bounds.top != avatarTop || avatar.bounds.width != avatarColumn || avatar.bounds.height != avatarColumn) {
				avatar.bounds.left = avatarLeft;
				avatar.bounds.top = avatarTop;
				avatar.bounds.width = avatarColumn;
				avatar.bounds.height = avatarColumn;
				avatar.avatarPadding = avatar.bounds.height / 16;
				if (avatar.avatarPadding < 2) {
					avatar.avatarPadding = 2;
				}
				
				avatar.avatarSize = avatar.bounds.height - avatar.avatarPadding * 2;
			}
		}
		
		// The header, text, panel or grid and action bar start right of the avatar column.
		int left = this.bounds.left + avatarColumn;
		int top = this.bounds.top;
		// The header's saved flag follows whether an HTML panel is present; draw uses it to add a
		// note after the name.
		if (this.share != null) {
			if (this.panel != null) {
				this.share.saved = true;
			} else {
				this.share.saved = false;
			}
			
			SessionInfo header = this.share;
			int headerWidth = this.bounds.width - avatarColumn;
			if (header.buffer.left != left || header.buffer.top != top || header.buffer.width != headerWidth || header.buffer.height != headerHeight) {
				header.buffer.left = left;
				header.buffer.top = top;
				header.buffer.width = headerWidth;
				header.buffer.height = headerHeight;
			}
			
			top += headerHeight;
		}
		
		int y;
		// Without a panel or tags only the text viewport is placed. From here y marks the bottom
		// of whatever has been placed so far.
		if (this.panel == null && (this.tags == null || this.tags.size() <= 0)) {
			if (this.layoutMode != 0 && this.layoutMode != 2) {
				this.viewport.measureHeight(4);
			} else if (headerHeight + (this.viewport.contentHeight + halfLine) < avatarColumn + halfLine) {
			}
			this.viewport.setBounds(left, top, this.bounds.width - avatarColumn, this.contentHeight);
			y = top + this.contentHeight;
		} else {
			this.viewport.setBounds(left, top, this.bounds.width - avatarColumn, this.contentHeight);
			y = top + this.contentHeight;
			// The panel and the grid share the area under the text, sized by linkHeight, and the
			// panel takes precedence.
			if (this.panel != null) {
				this.panel.setBounds(left, y, this.bounds.width - avatarColumn, this.linkHeight);
			} else {
				ThumbnailGrid grid = this.thumbs;
				int gridWidth = this.bounds.width - avatarColumn;
				int gridHeight = this.linkHeight;
				if (grid.viewport.left != left || grid.viewport.top != y || grid.viewport.width != gridWidth || grid.viewport.height != gridHeight) {
					grid.viewport.left = left;
					grid.viewport.top = y;
					grid.viewport.width = gridWidth;
					grid.viewport.height = gridHeight;
				}
			}
			y += this.linkHeight;
		}
		
		if (this.actionBar != null) {
			int barLeft = this.bounds.left + avatarColumn;
			int barWidth = this.bounds.width - avatarColumn;
			if (this.actionBar.bounds.left != barLeft || this.actionBar.bounds.top != y || this.actionBar.bounds.width != barWidth || this.actionBar.bounds.height != barHeight) {
				this.actionBar.bounds.left = barLeft;
				this.actionBar.bounds.top = y;
				this.actionBar.bounds.width = barWidth;
				this.actionBar.bounds.height = barHeight;
			}
			y += barHeight;
		}
		
		// The pager and the navigator span the full row width, including the avatar column. Their
		// heights are asked for again here rather than taken from measureHeight.
		if (this.dropdown != null) {
			int dropdownHeight = this.dropdown.computeHeight();
			this.dropdown.setBounds(this.bounds.left, y, this.bounds.width, dropdownHeight);
			y += dropdownHeight;
		}
		
		if (this.scroller != null) {
			int scrollerHeight = this.scroller.computeHeight();
			PageNavigatorView navigator = this.scroller;
			int navLeft = this.bounds.left;
			int navWidth = this.bounds.width;
			// The navigator's blocks are restacked only when the navigator's own bounds change, so
			// a change in one block's height alone does not move them here.
			if (navigator.bounds.left != navLeft || navigator.bounds.top != y || navigator.bounds.width != navWidth || navigator.bounds.height != scrollerHeight) {
				navigator.bounds.left = navLeft;
				navigator.bounds.top = y;
				navigator.bounds.width = navWidth;
				navigator.bounds.height = scrollerHeight;
				int itemTop = navigator.bounds.top;
				
				// stack the visible blocks below each other
				for (int index = 0; index < navigator.shownCount; ++index) {
					DraftBlock block = BlockList.getItem(navigator.blocks, index);
					int blockHeight = block.getHeight();
					block.setBounds(navigator.bounds.left, itemTop, navigator.bounds.width, blockHeight);
					itemTop += blockHeight;
				}
			}
			y += scrollerHeight;
		}
		
		// The footer divider fills the half line under everything else.
		ItemBuffer divider = this.footer;
		int footerLeft = this.bounds.left;
		int footerWidth = this.bounds.width;
		divider.items.left = footerLeft;
		divider.items.top = y;
		divider.items.width = footerWidth;
		divider.items.height = halfLine;
	}
	
	/**
	 * Handles a touch release at (x, y). Only the child whose pressed flag was set reacts, checked
	 * in this order: avatar, header, action bar, pager, navigator, text, HTML panel, grid. Each
	 * clears its flag and mostly acts only when the release lands on what was pressed.
	 */
	public final void handleTouch(int x, int y) { 
		this.dirty = false;
		// The avatar menu opens only when the message caption differs from the current account
		// name. It pops up at the avatar's right edge, halfway down.
		if (this.menu != null && this.menu.highlighted) { 
			AnimatedAvatarView avatar = this.menu;
			avatar.highlighted = false;
			if (avatar.bounds.containsPoint(x, y) && !avatar.owner.message.caption.equals(TT365.currentName)) {
				avatar.owner.page.selectedMessage = avatar.owner.message;
				avatar.owner.page.showMenuAt(avatar.bounds.left + avatar.bounds.width, avatar.bounds.top + avatar.bounds.height / 2);
				avatar.owner.page.actionPopup.redraw();
			}
		} else {
			// A pressed header just has its flag cleared; a release on it does nothing else.
			if (this.share != null && this.share.dirty) {
				this.share.dirty = false;
			} else {
				if (this.actionBar != null && this.actionBar.selected) {
					PostFooterBar bar = this.actionBar;
					// Exceptions in the action bar handling are printed and swallowed, and flags
					// cleared before the failure stay cleared.
					try {
						bar.selected = false;
						// While the action buttons show, a post whose caption is not the current
						// account name offers like and comment. Otherwise it offers delete, edit
						// and comment. Each button acts only if it was pressed and the release
						// lands on it.
						if (bar.showActions) {
							if (!bar.owner.message.caption.equals(TT365.currentName)) {
								if (bar.likeButton != null && bar.likeButton.disabled) {
									bar.likeButton.disabled = false;
									bar.likeButton.drawToSurface();

									if (bar.likeButton.containsPoint(x, y)) {
										Packet packet = new Packet();
										packet.type = 64;
										byte[] captionBytes = ByteCodec.encodeUtf8Prefixed(bar.owner.message.caption);
										byte[] indexBytes = ByteCodec.encodeUtf8Prefixed(String.valueOf(bar.owner.message.index));
										byte[] accountBytes = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
										byte[] tokenBytes = ByteCodec.encodeUtf8Prefixed(TT365.myToken);
										// payload: flag byte, then caption, index, account and token
										packet.payload = new byte[captionBytes.length + 1 + indexBytes.length + accountBytes.length + tokenBytes.length];
										// The first payload byte is 0 when the current account
										// name already appears in this row's pager items (see
										// containsLink), otherwise 1.
										if (bar.owner.containsLink(TT365.currentName)) {
											packet.payload[0] = 0;
										} else {
											packet.payload[0] = 1;
										}

										System.arraycopy(captionBytes, 0, packet.payload, 1, captionBytes.length);
										int offset = 1 + captionBytes.length;
										System.arraycopy(indexBytes, 0, packet.payload, offset, indexBytes.length);
										offset += indexBytes.length;
										System.arraycopy(accountBytes, 0, packet.payload, offset, accountBytes.length);
										offset += accountBytes.length;
										System.arraycopy(tokenBytes, 0, packet.payload, offset, tokenBytes.length);
										// The upload task is keyed by the message timestamp and
										// reports to the bar. The like button is set not enabled
										// and the actions hidden before the task starts.
										UploadTask task = new UploadTask(6, bar.owner.message.timestamp, TT365.mainView);
										task.controller = bar;
										task.request = packet;
										bar.likeButton.enabled = false;
										bar.showActions = false;
										bar.drawToSurface();
										task.start();
									}
								} else if (bar.commentButton != null && bar.commentButton.disabled) {
									bar.commentButton.disabled = false;
									bar.commentButton.drawToSurface();
									if (bar.commentButton.containsPoint(x, y)) {
										bar.showActions = false;
										ChatRow row = bar.owner;
										WeiboPage.composer = new PostComposer(row.page, 3, bar.style);
										WeiboPage.composer.loadDraft(row.message.caption, row.message.timestamp, row.message.index);
										// The comment composer is nine lines tall, capped at two
										// thirds of the page: with lineHeight 20 it wants 180, but
										// a 240-pixel page caps it at 160. It sits at the page
										// bottom.
										int composerHeight = ChatLayout.lineHeight * 6 + ChatLayout.lineHeight * 3;
										if (composerHeight > row.page.bounds.height * 2 / 3) {
											composerHeight = row.page.bounds.height * 2 / 3;
										}
										int composerTop = row.page.bounds.top + row.page.bounds.height - composerHeight;
										WeiboPage.composer.setBounds(row.page.bounds.left, composerTop, row.page.bounds.width, composerHeight);
										// scroll up so the row stays visible above the composer
										int scroll = composerTop - (row.bounds.top + row.bounds.height) + row.page.scrollOffset;
										if (scroll <= 0) {
											row.page.scrollOffset = scroll;
										} else {
											row.page.scrollOffset = 0;
										}
										TT365.mainView.isReady2();
									}
								}
							} else if (bar.deleteButton != null && bar.deleteButton.disabled) {
								bar.deleteButton.disabled = false;
								bar.deleteButton.drawToSurface();
								if (bar.deleteButton.containsPoint(x, y)) {
									TT365.currentWeibo = bar.owner;
									// Delete acts only through TT365 globals: it stores the row
									// and DialogType.deletePost and logs a tag.
									TT365.askDialogId = DialogType.deletePost;
									TT365.mainView.log("TT_AskDia");
								}
							} else if (bar.editButton != null && bar.editButton.disabled) {
								bar.editButton.disabled = false;
								bar.editButton.drawToSurface();
								if (bar.editButton.containsPoint(x, y)) {
									WeiboPage ownerPage = bar.owner.page;
									WeiboPage.composer = new PostComposer(ownerPage, 2, bar.style);
									// Editing opens a mode-2 composer covering the whole page,
									// unlike the comment composer, and relays out the page.
									WeiboPage.composer.setBounds(ownerPage.bounds.left, ownerPage.bounds.top, ownerPage.bounds.width, ownerPage.bounds.height);
									WeiboPage.composer.loadDraft(bar.owner.message.caption, bar.owner.message.timestamp, bar.owner.message.index);
									bar.owner.page.relayout();
								}
							} else if (bar.commentButton != null && bar.commentButton.disabled) {
								bar.commentButton.disabled = false;
								bar.commentButton.drawToSurface();
								if (bar.commentButton.containsPoint(x, y)) {
									ChatRow row = bar.owner;
									WeiboPage.composer = new PostComposer(row.page, 3, bar.style);
									WeiboPage.composer.loadDraft(row.message.caption, row.message.timestamp, row.message.index);
									int composerHeight = ChatLayout.lineHeight * 6 + ChatLayout.lineHeight * 3;
									if (composerHeight > row.page.bounds.height * 2 / 3) {
										composerHeight = row.page.bounds.height * 2 / 3;
									}

									int composerTop = row.page.bounds.top + row.page.bounds.height - composerHeight;
									WeiboPage.composer.setBounds(row.page.bounds.left, composerTop, row.page.bounds.width, composerHeight);
									// The offset becomes composerTop minus the row's bottom plus
									// the current offset, clamped to at most 0. With composerTop
									// 400, a row bottom of 450 and offset 0, the page scrolls to
									// -50 so the row ends just above the composer; a row already
									// above it gives 0.
									int scroll = composerTop - (row.bounds.top + row.bounds.height) + row.page.scrollOffset;
									if (scroll > 0) {
										scroll = 0;
									}

									row.page.scrollOffset = scroll;
									TT365.mainView.isReady2();
								}
							}
						} else if (bar.highlighted) {
							bar.highlighted = false;
							if (x > bar.iconBounds.left - ChatLayout.lineHeight / 2 && x < bar.iconBounds.left + bar.iconBounds.width + ChatLayout.lineHeight / 2 && y > bar.iconBounds.top - ChatLayout.lineHeight / 2 && y < bar.iconBounds.top + bar.iconBounds.height + ChatLayout.lineHeight / 2) {
								bar.showActions = true;
								if (bar.likeButton != null) {
									bar.updateLikeLabel();
								}
							}
							bar.drawToSurface();
						} else if (bar.darkText) {
							bar.darkText = false;
							boolean toggled = false;
							if (bar.readMoreBounds.containsPoint(x, y) && bar.owner.layoutMode > 0) {
								// switch between collapsed (1) and expanded (2) text
								if (bar.owner.layoutMode == 1) {
									bar.owner.layoutMode = 2;
								} else {
									bar.owner.layoutMode = 1;
								}
								toggled = true;
								bar.owner.page.needsRedraw = true;
								bar.owner.layout();
							}

							if (toggled) {
								bar.owner.page.relayout();
							} else {
								bar.drawToSurface();
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else if (this.dropdown != null && this.dropdown.isMeMessage) {
					ThumbnailPageView pager = this.dropdown;
					pager.isMeMessage = false;
					int pressed = pager.hoverIndex;
					int changed = 0;
					if (pager.hoverIndex != -1) {
						pager.hoverIndex = -1;
						changed = 1;
					}

					int hit = 0;

					while (true) {
						if (hit >= pager.hitAreas.length) {
							hit = -1;
							break;
						}

						if (pager.hitAreas[hit].contains(x, y)) {
							break;
						}

						++hit;
					}

					// Acts only when the release is on the pressed area. Area 0 steps back one
					// group: with 7 shown and 3 columns, 7 % 3 is 1, so 6 remain and only the
					// pager redraws. With 6 shown, 3 remain at a group boundary, so the whole page
					// refreshes, as it also does when 0 remain.
					if (hit == pressed) {
						if (hit == 0) {
							if (pager.shownCount > 0) {
								int loaded = pager.shownCount;
								if (loaded > 0) {
									int previous;
									boolean pageBoundary;
									if (loaded % pager.columns != 0) {
										previous = loaded - loaded % pager.columns;
										pageBoundary = false;
									} else {
										previous = loaded - pager.columns;
										pageBoundary = true;
									}

									if (previous < 0) {
										previous = 0;
									}

									pager.shownCount = previous;
									if (previous == 0 || pageBoundary) {
										pager.row.page.refresh();
										TT365.mainView.isReady2();
										return;
									}
									pager.redraw();
									return;
								}

								pager.redraw();
								return;
							}

							// Area 0 with nothing shown, or area 1 with 1 to columns - 1 shown,
							// loads more; any other match just redraws.
							if (pager.shownCount < pager.columns) {
								pager.loadMore();
								return;
							}
						} else if (hit == 1 && pager.shownCount > 0 && pager.shownCount < pager.columns) {
							pager.loadMore();
							return;
						}

						pager.redraw();
						return;
					}

					// A release off the pressed area only redraws when a highlight was cleared.
					if (changed != 0) {
						pager.redraw();
					}
				} else if (this.scroller != null && this.scroller.touched) {
					PageNavigatorView navigator = this.scroller;

					try {
						navigator.touched = false;
						int pressed = navigator.hoverIndex;
						int changed = 0;
						if (navigator.hoverIndex != -1) {
							navigator.hoverIndex = -1;
							changed = 1;
						}

						int hit = 0;

						while (true) {
							if (hit >= navigator.area.length) {
								hit = -1;
								break;
							}

							if (navigator.area[hit].contains(x, y)) {
								break;
							}

							++hit;
						}

						if (hit == pressed) {
							if (hit == 0) {
								if (navigator.shownCount > 0) {
									int shown = navigator.shownCount;
									if (shown > 0) {
										shown -= 3;
										if (shown >= 0) {
											navigator.shownCount = shown;
										} else {
											navigator.shownCount = 0;
										}

										navigator.row.page.refresh();
										TT365.mainView.isReady2();
										return;
									}

									navigator.redraw();
									return;
								}

								if (navigator.shownCount < navigator.total) {
									navigator.advance();
									return;
								}
							} else if (hit == 1 && navigator.shownCount > 0 && navigator.shownCount < navigator.total) {
								navigator.advance();
								return;
							}

							navigator.redraw();
							return;
						}

						if (changed != 0) {
							navigator.redraw();
							return;
						}
					} catch (Throwable e) {
						e.printStackTrace();
						return;
					}
				} else if (this.viewport != null && this.viewport.touchActive) {
					ChatInputEditor editor = this.viewport;
					editor.onTouchUp(x, y);
				} else if (this.panel != null && this.panel.active) {
					HtmlPanel htmlPanel = this.panel;
					htmlPanel.onTouchUp(x, y);
				} else if (this.tags != null && this.tags.size() > 0 && this.thumbs != null && this.thumbs.ready) {
					ThumbnailGrid grid = this.thumbs;
					grid.ready = false;

					try {
						// When busy and hidden are both set, no cell is chosen. The release goes
						// to TT365.scroller as a point carrying flags 2, the position and the
						// milliseconds since grid.lastTime.
						if (grid.busy && grid.hidden) {
							grid.busy = false;
							grid.hidden = false;
							Layout event = new Layout();
							event.flags = 2;
							event.left = x;
							event.top = y;
							event.index = (int) (System.currentTimeMillis() - grid.lastTime);
							TT365.scroller.addPoint(event);
						} else {
							grid.busy = false;
							grid.hidden = false;
							int pressed = grid.selectedIndex;
							grid.selectedIndex = -1;
							if (pressed != -1) {
								// Cells sit in one band centred vertically in the grid, shifted by
								// scrollOffset, with a 5-pixel margin. With left 0, scrollOffset
								// 0, cellWidth 80 and gapX 5, x = 100 gives column 95 / 85 = 1 and
								// cellLeft 95, so cell 1 is hit; a release in a gap gives -1.
								int cellTop = grid.viewport.top + (grid.viewport.height - grid.cellHeight) / 2;
								int hit;
								if (y >= cellTop && y < cellTop + grid.cellHeight) {
									int column = (x - grid.viewport.left - 5 - grid.scrollOffset) / (grid.cellWidth + grid.gapX);
									int cellLeft = grid.viewport.left + grid.gapX + 5 + grid.scrollOffset + (grid.cellWidth + grid.gapX) * column;
									if (x >= cellLeft && x < cellLeft + grid.cellWidth && column < grid.host.tags.size()) {
										hit = column;
									} else {
										hit = -1;
									}
								} else {
									hit = -1;
								}

								// Only a release on the cell that was pressed opens its detail
								// view; otherwise the grid repaints to drop the press highlight.
								if (pressed == hit) {
									grid.openDetail(pressed);
								} else {
									grid.refreshCanvas();
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Paints the children in the order layout stacked them, over a white fill of the row bounds.
	 * Most parts have their own try block, so a failure there is printed and skipped. A failure in
	 * the action bar, pager, navigator or the line between them falls to the outer catch and also
	 * skips the divider.
	 */
	public final void draw(Canvas canvas) { 
		try { 
			// REPLACE with the full screen widens the clip to the whole screen, dropping any
			// narrower clip left by earlier drawing.
			canvas.clipRect(0.0F, 0.0F, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			paint.setARGB(255, 255, 255, 255);
			canvas.drawRect((float) this.bounds.left, (float) this.bounds.top, (float) (this.bounds.left + this.bounds.width), (float) (this.bounds.top + this.bounds.height), paint);
			try {
				if (this.menu != null) {
					menu.drawContent(canvas);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			// A failure anywhere in the header is printed and leaves the rest of the row drawn.
			try {
				if (this.share != null) {
					SessionInfo header = this.share;
					try {
						canvas.clipRect(0.0F, 0.0F, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight, Region.Op.REPLACE);
						int fontIndex = ChatLayout.getCappedIndex();
						Paint textPaint = ChatLayout.paints[fontIndex];
						int textHeight = ChatLayout.lineHeights[fontIndex];
						int ascent = ChatLayout.ascents[fontIndex];
						textPaint.setARGB(255, 255, 255, 255);
						canvas.drawRect((float) header.buffer.left, (float) header.buffer.top, (float) (header.buffer.left + header.buffer.width), (float) (header.buffer.top + header.buffer.height), textPaint);
						int textLeft = header.buffer.left;
						textPaint.setARGB(255, 0, 0, 255);
						// Each baseline centres the font's line height in the header: top plus
						// (height minus textHeight) / 2 plus the ascent. The caption is drawn in
						// blue.
						canvas.drawText(header.owner.message.caption, (float) textLeft, (float) (header.buffer.top + (header.buffer.height - textHeight) / 2 + ascent), textPaint);
						// When saved is set, meaning the row has an HTML panel, a fixed grey note
						// follows the caption after a gap of one line height.
						if (header.saved) {
							int noteLeft = textLeft + ((int) textPaint.measureText(header.owner.message.caption) + textHeight);
							textPaint.setARGB(255, 96, 96, 96);
							canvas.drawText("\u5206\u4eab\u4e86\u4e00\u4e2a\u94fe\u63a5", (float) noteLeft, (float) (header.buffer.top + (header.buffer.height - textHeight) / 2 + ascent), textPaint);
						}

						textPaint.measureText(header.owner.page.title);
						int dateWidth = (int) textPaint.measureText(header.dateText);
						// The date is right-aligned, 10 pixels in from the header's right edge.
						int dateLeft = header.buffer.left + header.buffer.width - 10 - dateWidth;
						textPaint.setARGB(255, 96, 96, 96);
						canvas.drawText(header.dateText, (float) dateLeft, (float) (header.buffer.top + (header.buffer.height - textHeight) / 2 + ascent), textPaint);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			try {
				if (this.viewport != null) {
					ChatInputEditor editor = this.viewport;
					editor.draw(canvas);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			try {
				if (this.panel != null) {
					panel.draw(canvas);
				} else if (this.tags != null && this.tags.size() > 0 && thumbs != null) {
					ThumbnailGrid grid = this.thumbs;
					grid.draw(canvas);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			if (this.actionBar != null) {
				actionBar.drawContent(canvas);
			}
			
			if (this.dropdown != null) {
				ThumbnailPageView pager = this.dropdown;
				pager.draw(canvas);
			}

			if (this.scroller != null) {
				PageNavigatorView navigator = this.scroller;
				navigator.draw(canvas);
			}

			// With both a pager and a navigator present, a light green line is drawn one pixel
			// above the navigator.
			if (this.dropdown != null && this.scroller != null) {
				paint.setARGB(255, 192, 224, 192);
				int lineStart = this.scroller.bounds.left + this.scroller.height + 1;
				canvas.drawLine((float) lineStart, (float) (this.scroller.bounds.top - 1), (float) (this.scroller.bounds.left + this.scroller.bounds.width - 2), (float) (this.scroller.bounds.top - 1), paint);
			}
			
			// The divider is cleared to white and crossed by a grey line through its vertical
			// middle.
			ItemBuffer divider = this.footer;

			try {
				canvas.clipRect(0.0F, 0.0F, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight, Region.Op.REPLACE);
				Paint dividerPaint = ChatLayout.getPaintBelow2();
				dividerPaint.setARGB(255, 255, 255, 255);
				canvas.drawRect((float) divider.items.left, (float) divider.items.top, (float) (divider.items.left + divider.items.width), (float) (divider.items.top + divider.items.height), dividerPaint);
				dividerPaint.setARGB(255, 164, 164, 164);
				canvas.drawLine((float) (divider.items.left - 1), (float) (divider.items.top + divider.items.height / 2), (float) (divider.items.left + divider.items.width - 2), (float) (divider.items.top + divider.items.height / 2), dividerPaint);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears a pending press without acting. The avatar highlight is always cleared. After that
	 * only the first pressed child in the order header, text, grid, action bar, pager, navigator
	 * is cleared, an order that differs from handleTouch's. The grid also loses its selected
	 * index.
	 */
	public final void resetPressed(boolean force) {
		this.dirty = false;
		if (this.menu != null && this.menu.highlighted) {
			this.menu.highlighted = false;
		}
		
		if (this.share != null && this.share.dirty) {
			this.share.dirty = false;
		} else if (this.viewport != null && this.viewport.touchActive) {
			this.viewport.touchActive = false;
		} else if (this.thumbs != null && this.thumbs.ready) {
			ThumbnailGrid grid = this.thumbs;
			grid.ready = false;
			grid.selectedIndex = -1;
		} else if (this.actionBar != null && this.actionBar.selected) {
			PostFooterBar bar = this.actionBar;
			bar.selected = false;
		} else if (this.dropdown != null && this.dropdown.isMeMessage) {
			ThumbnailPageView pager = this.dropdown;
			pager.isMeMessage = false;
		} else if (this.scroller != null && this.scroller.touched) {
			PageNavigatorView navigator = this.scroller;
			navigator.touched = false;
		}
	}
	
	/**
	 * Reports whether any item in the pager's list has exactly this path. A null path, or any
	 * exception during the search such as a row with no pager, gives false. handleTouch calls it
	 * with the current account name to pick the like flag.
	 */
	public final boolean containsLink(String path) { 
		boolean found = false;
		if (path != null) {
			try {
				for (int index = 0; index < this.dropdown.items.size; ++index) {
					MediaItem item = MediaList.get(this.dropdown.items, index);
					if (item != null && item.path != null && item.path.equals(path)) {
						found = true;
						break;
					}
				}
			} catch (Throwable e) {
				;
			}
		}
		
		return found;
	}
	
	/**
	 * Creates the navigator only once. On creation it sets message.height to 1 and copies that
	 * into the navigator's total.
	 */
	public final void ensureScroller() {
		if (this.scroller == null) {
			message.height = 1;
			this.scroller = new PageNavigatorView(this, this.kind);
			this.scroller.total = message.height;
		}
		
	}
	
	/**
	 * Releases the children and drops their references. Each child's release has its own try, so a
	 * failure there still leaves the field nulled. Image packets in tags have their media info and
	 * source released through FrameCursor. Afterwards viewport is null, and measureHeight and
	 * layout use it without a check.
	 */
	public final void recycle(boolean force) {
		try {
			if (this.menu != null) {
				try {
					this.menu.user = null;
				} catch (Throwable e) {
					;
				}
				this.menu = null;
			}
			
			if (this.share != null) {
				try {
					SessionInfo header = this.share;
				} catch (Throwable e) {
					;
				}
				this.share = null;
			}
			
			if (this.viewport != null) {
				try {
					this.viewport.close();
				} catch (Throwable e) {
					;
				}
				this.viewport = null;
			}
			
			if (this.thumbs != null) {
				try {
					ThumbnailGrid grid = this.thumbs;
					// The grid is marked stopped and its timer stopped before its detail view is
					// released.
					grid.stopped = true;
					grid.stopTimer();
					if (grid.detailView != null) {
						grid.detailView.release();
						grid.detailView = null;
					}
				} catch (Throwable e) {
					;
				}
				this.thumbs = null;
			}
			
			if (this.tags != null) {
				for (int index = 0; index < this.tags.size(); ++index) {
					ImagePacket image = (ImagePacket) this.tags.get(index);
					if (image != null) {
						FrameCursor.release(image.mediaInfo);
						FrameCursor.release(image.mediaSource);
					}
				}
			}
			
			this.tags = null;
		} catch (Throwable e) {
			;
		}
	}
}
