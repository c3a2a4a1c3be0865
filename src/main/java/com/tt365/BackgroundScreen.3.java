package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Region;

import com.tt365.editor.FileCallback;
import com.tt365.net.ChatManager;
import com.tt365.net.game.GestureListener;
import com.tt365.storage.IconCacheFile;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FontTable;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.widget.ItemClickListener;
import com.tt365.MenuItem;
import com.tt365.widget.MenuListener;

public final class BackgroundScreen extends BaseView implements FileCallback, Refreshable, LayoutPanel, Tickable, MenuListener, ItemClickListener, Sizable, ListActionListener, com.tt365.net.imagepicker.FileCallback
{

	public static BitmapHolder hbgImage2 = null;

	public static BitmapHolder[] cornerImages = new BitmapHolder[4];
	public static BitmapHolder[] hlineImages = new BitmapHolder[2];
	public static BitmapHolder[] cachedWidgets = new BitmapHolder[2];

	public int scrollOffset10 = 0;
	public boolean enabled = true;

	public int dragDirection = 0;
	public int activePointerId = -1;

	public boolean expanded = false;
	public int firstVisibleIndex = 0;
	public int compactMode = 0;
	public int pageIndex = 0;

	public static MenuItem friendItem = null;

	public static int leftMargin = 5;
	public static int iconMargin = 5;
	public static int minPanelHeight = 5;
	public static int markerWidth = 5;
	public static int markerHeight = 5;

	public BitmapHolder separatorImage = null;
	public BitmapHolder expandIcon = null;
	public BitmapHolder collapseIcon = null;
	public BitmapHolder loadingIcon = null;
	public BitmapHolder avatarIcon = null;
	public BitmapHolder selectIcon = null;
	public BitmapHolder dragIcon = null;

	public HitBox avatarRect = new HitBox();
	public HitBox hitAreaA = new HitBox();
	public HitBox hitAreaB = new HitBox();
	public HitBox badgeRect = new HitBox();
	public HitBox hitAreaD = new HitBox();

	public int rowHeight = 22;

	public static boolean chatEnabled = false;
	public static BitmapHolder backgroundBitmap = null;
	public static int backgroundMode = 0;
	public static int backgroundValue = 0;

	public static GestureListener activeGame = null;

	public int footerHeight = 0;
	public int extraHeight = 0;
	public int topBound = 0;

	public NavButton[] navButtons = new NavButton[3];

	public TreeNode hoverItem = null;

	public HitBox dragState = new HitBox();
	public TreeNode dragHit = null;

	// Lays out a node and its expanded children (and draws them when render is set); returns the height used.
	private int drawNodeTree(Canvas cv, TreeNode node, int pos, int measure, boolean render)
	{
		if (node == null)
		{
			return 0;
		}

		int height = 0;

		// -1 marks "no height yet". If neither branch below sets a height, the lineHeight * 2
		// default is used.
		node.height = -1;

		int iconSize = IconCacheFile.iconSizeFor(node);
		if (render)
		{
			boolean visible = false;

			if ((node.level == 2 && (node.type == TreeNode.TYPE_PLAYLIST || node.type == TreeNode.TYPE_SONG)) || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
			{
				node.y = (short) measure;
				node.iconWidth = (byte) markerWidth;
				node.iconHeight = (byte) markerHeight;

				// The icon is padded by iconHeight above and below. For example, markerHeight 5
				// and iconSize 30 give a height of 40.
				height = node.iconHeight * 2 + iconSize;
				node.height = (short) height;
			} else if (node.level == 3)
			{
				node.y = (short) measure;
				node.iconWidth = (byte) (FontTable.fontTableA[6] / 4);
				node.iconHeight = (byte) (node.iconWidth);
				height = node.iconHeight * 2 + iconSize;
				node.height = (short) height;
			}

			if (node.height == -1)
			{
				node.y = (short) measure;
				height = lineHeight * 2;
				node.height = (short) height;
			}

			// Rows that end above the list top are laid out but not drawn
			if (node.height + measure < TT365.listTop - 1 && (node.type != TreeNode.TYPE_FILE || node.sortIndex != 0 || !node.expanded || lineHeight + measure + footerHeight + extraHeight < TT365.listTop - 1))
			{
				node.width = -1;
			} else
			{
				visible = true;
			}

			// 0 means no expander, 1 means expanded (loadingIcon), and 2 means collapsed
			// (collapseIcon). Any nonzero mode shifts the label right by half a row plus
			// iconMargin.
			int mode = 0;
			if (node.level != 3)
			{
				if ((node.children != null || (node.level == 2 && node.type == TreeNode.TYPE_PLAYLIST)) && node.expanded)
				{
					if (visible)
					{
						loadingIcon.drawable.setBounds(pos - rowHeight / 2, node.y + node.height / 2 - rowHeight / 2, pos - rowHeight / 2 + rowHeight,
								node.y + node.height / 2 - rowHeight / 2 + rowHeight);
						loadingIcon.drawable.draw(cv);
					}
					mode = 1;
				}
				if (mode == 0 && node.type != TreeNode.TYPE_SONG && !(node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
				{
					if (visible)
					{
						collapseIcon.drawable.setBounds(pos - rowHeight / 2, node.y + node.height / 2 - rowHeight / 2, pos - rowHeight / 2 + rowHeight, node.y + node.height
								/ 2 - rowHeight / 2 + rowHeight);
						collapseIcon.drawable.draw(cv);
					}
					mode = 2;
				}
			}
			if (mode == 0)
			{
				node.x = (short) (minPanelHeight + pos);
			} else
			{
				node.x = (short) (rowHeight / 2 + pos + iconMargin);
			}
			if (visible)
			{
				if (mode > 0 || node.level <= 0 || ChatManager.alertsEnabled)
				{
					int y;
					int w1, x1;
					if (mode > 0)
					{
						x1 = pos + rowHeight / 2;
						w1 = iconMargin;
					} else
					{
						w1 = minPanelHeight;
						x1 = pos;
					}
					y = node.y + (node.height - expandIcon.thumbHeight) / 2;
					expandIcon.drawable.setBounds(x1, y, w1 + x1, expandIcon.thumbHeight + y);
					expandIcon.drawable.draw(cv);
				}

				if (node.level <= 0)
				{
					if ((dragHit != null && dragHit == node) || TT365.instance.hasSavedGame(node))
					{
						// The badge is half a line but never smaller than 14. For example,
						// lineHeight 20 gives 10, which is raised to 14.
						int size = lineHeight / 2;
						if (size < 14)
							size = 14;
						// selectIcon marks a drag target that also has a saved game, avatarIcon a
						// drag target without one, and dragIcon a saved game that is not the drag
						// target.
						if (dragHit != null && dragHit == node)
						{
							if (TT365.instance.hasSavedGame(node))
							{
								selectIcon.drawable.setBounds(node.x - minPanelHeight - size, node.y + node.height / 2 - size / 2, node.x - minPanelHeight, (node.y + node.height / 2 - size / 2) + size);
								selectIcon.drawable.draw(cv);
							} else
							{
								avatarIcon.drawable.setBounds(node.x - minPanelHeight - size, node.y + node.height / 2 - size / 2, node.x - minPanelHeight, (node.y + node.height / 2 - size / 2) + size);
								avatarIcon.drawable.draw(cv);
							}
						} else
						{
							dragIcon.drawable.setBounds(node.x - minPanelHeight - size, node.y + node.height / 2 - size / 2, node.x - minPanelHeight, (node.y + node.height / 2 - size / 2) + size);
							dragIcon.drawable.draw(cv);
						}
					}
				}
				drawItem(node, cv, iconSize);
				int startY = node.y + node.height;

				if (node.type == TreeNode.TYPE_FILE && node.sortIndex == 0 && node.expanded)
				{
					chatEnabled = true;
					int panelX;
					if (!ChatManager.alertsEnabled)
						panelX = (dragDirection + leftMargin) + rowHeight / 2;
					else
						panelX = pos;
					int originY = startY;
					startY += footerHeight;
					int originX = (dragDirection + leftMargin);
					int scrollX = rowHeight / 2;
					if (backgroundBitmap != null && backgroundBitmap.bitmap != null)
					{
						// Tile the background bitmap over the panel, tinted by the brightness setting
						float alpha = 1f;
						if (backgroundMode != 0 && backgroundValue != 0)
						{
							if (backgroundMode == 1)
							{
								// Mode 1 brightens and any other mode darkens. The extra 0.5 is
								// then added, so mode 1 with value 20 gives alpha 1.7, and mode 2
								// with value 20 gives 1.3.
								alpha += ((float) backgroundValue) / 100f;
							} else
							{
								alpha -= ((float) backgroundValue) / 100f;
							}
						}

						alpha += 0.5f;

						// This scales red, green and blue by alpha and adds fixed offsets to each.
						// The alpha channel passes through unchanged.
						float[] matrix_data = { alpha, 0, 0, 0, 96, 0, alpha, 0, 0, 96, 0, 0, alpha, 0, 164, 0, 0, 0, 1.0f, 0 };
						ColorMatrix cm = new ColorMatrix();
						cm.set(matrix_data);

						// sizePaint is shared, so its previous filter is saved here and restored
						// after tiling.
						ColorFilter colorFilter = sizePaint.getColorFilter();
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

						sizePaint.setColorFilter(filter);

						int clipLeft;
						if (ChatManager.alertsEnabled)
							clipLeft = panelX;
						else
							clipLeft = originX + scrollX;

						// This is ceiling division, so a partial tile covers the right edge. For
						// example, width 480 with 100-wide tiles gives 5 tiles. A zero thumbWidth
						// would divide by zero.
						int count = screenWidth / backgroundBitmap.thumbWidth;
						if (screenWidth % backgroundBitmap.thumbWidth != 0)
							count++;

						cv.clipRect(clipLeft, originY, screenWidth, originY + footerHeight + extraHeight, Region.Op.INTERSECT);
						// Rows start at listTop so tiles stay on a fixed grid. Tiles that end
						// above the panel are skipped.
						for (int y = TT365.listTop; y < originY + footerHeight + extraHeight; y += backgroundBitmap.thumbHeight)
						{
							if (y + backgroundBitmap.thumbHeight < originY)
								continue;

							int tileX = originX + scrollX;
							for (int i = 0; i < count; i++)
							{
								cv.drawBitmap(backgroundBitmap.bitmap, tileX, y, sizePaint);
								tileX += backgroundBitmap.thumbWidth;
							}
						}
						sizePaint.setColorFilter(colorFilter);
						// A union with the full screen undoes the intersect clip above, so later
						// drawing is not confined to the panel.
						cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.UNION);
					} else
					{
						paintAbove1.setARGB(255, 0, 0, 255);

						if (hbgImage2 != null)
						{
							int tileX;
							if (ChatManager.alertsEnabled)
								tileX = panelX + 3;
							else
								tileX = (dragDirection + leftMargin) + rowHeight / 2;

							int count = (screenWidth - tileX) / hbgImage2.thumbWidth;

							if ((screenWidth - tileX) % hbgImage2.thumbWidth != 0)
								count++;

							for (int i = 0; i < count; i++)
							{
								hbgImage2.drawable.setBounds(tileX, startY, tileX + hbgImage2.thumbWidth, startY + extraHeight);
								hbgImage2.drawable.draw(cv);
								tileX += hbgImage2.thumbWidth;
							}
						}
					}

					// topBound is the bottom edge of the footer and extra area under this row.
					this.topBound = startY + extraHeight;

					int btnRight = this.dragDirection + screenWidth - 5 - lineHeight / 3;

					// Each of the three navButtons must be non-null. Height is 1.5 lines and width
					// is 2.25 lines of the button font; for example, a 20-pixel line gives buttons
					// 30 high and 45 wide.
					int buttonHeight = lineHeights[navButtons[0].fontIndex] + lineHeights[navButtons[0].fontIndex] / 2;
					int buttonWidth = lineHeights[navButtons[0].fontIndex] * 2 + lineHeights[navButtons[0].fontIndex] / 4;

					int buttonMargin = lineHeight / 2;

					// The buttons are right-aligned to end at btnRight. With width 45 and margin
					// 12, the three buttons span 3*45 + 2*12 = 159 pixels.
					int x = btnRight - (buttonWidth + buttonMargin) * navButtons.length + buttonMargin;
					int y = startY + (extraHeight - buttonHeight) / 2;

					for (int i = 0; i < navButtons.length; i++)
					{
						NavButton b = navButtons[i];
						b.x = x;
						b.y = y;
						b.width = buttonWidth;
						b.borderWidth = buttonWidth;
						b.height = buttonHeight;
						navButtons[i].drawOn(cv);

						x += buttonWidth + buttonMargin;
					}

					int flag = (TT365.arrowFlag ? 3 : 2);

					// For example, lineHeight 27 gives an arrow 15 high and 8 wide, placed 3
					// pixels right of the last button.
					int arrowSize = lineHeight * 5 / 9;
					int arrowWidth = arrowSize * 5 / 9;
					TT365 app = TT365.instance;
					TT365.drawArrow(cv, navButtons[2].x + navButtons[2].width + 3, navButtons[2].y + navButtons[2].height / 2 + 1, arrowWidth, arrowSize, false, flag);

					drawProfileRow(cv, panelX, originY);

					// The frame is drawn only when no background bitmap filled the panel.
					if (backgroundBitmap == null)
					{
						drawFrame(cv, panelX, originY);
					}
				}
			}
		} else
		{
			node.x = 0;
			// In measure-only passes the node gets zero height and width -100, so taps never hit
			// it. The panel hit areas of the sortIndex 0 file are moved off-target the same way.
			node.width = -100;
			node.y = (short) measure;
			node.height = 0;
			if (node.type == TreeNode.TYPE_FILE && node.sortIndex == 0)
			{
				this.avatarRect.left = 0;
				this.avatarRect.top = 0;
				this.avatarRect.width = -100;
				this.avatarRect.height = -100;
				this.hitAreaA.left = 0;
				this.hitAreaA.top = 0;
				this.hitAreaA.width = -100;
				this.hitAreaA.height = -100;
				this.hitAreaD.left = 0;
				this.hitAreaD.top = 0;
				this.hitAreaD.height = -100;
				this.hitAreaD.width = -100;
				this.badgeRect.left = 0;
				this.badgeRect.top = 0;
				this.badgeRect.width = -100;
				this.badgeRect.height = -100;
				this.hitAreaB.left = 0;
				this.hitAreaB.top = 0;
				this.hitAreaB.height = -100;
				this.hitAreaB.width = -100;
			}
		}

		if (TreeNode.hasChildren(node))
		{
			int mh = TreeNode.measureLast(node);
			int h2 = TreeNode.measureSelf(node);

			int y = 0;

			// In a render pass the connector runs from the row bottom and stops half of the last
			// child's own height short of the end of the measured span.
			int childYOffset = mh - h2;
			if (!render)
			{
				childYOffset -= h2;
				y = measure + h2 / 2;
			} else
			{
				y = node.y + node.height;
				int step = TreeNode.measureSelf(node.children[node.children.length - 1]);
				childYOffset = childYOffset - step / 2; // last node
			}

			if (TreeNode.firstChildIsFolder(node))
			{
				childYOffset += footerHeight;
				childYOffset += extraHeight;
			} else if (node.level > 0 && node.type == TreeNode.TYPE_FILE)
			{
				y += footerHeight;
				y += extraHeight;
			}

			if (node.type == TreeNode.TYPE_FOLDER)
			{
				int oldPage = pageIndex;
				pageIndex = TreeNode.measureTotal(node);
				if (TreeNode.firstChildIsFolder(node))
				{
					pageIndex += footerHeight;
					pageIndex += extraHeight;
				}
			}

			// Vertical connector line beside the children
			if (node.level <= 0 || ChatManager.alertsEnabled)
			{
				// This is ceiling division over the connector length. thumbHeight must not be
				// zero.
				int count = childYOffset / separatorImage.thumbHeight;

				if (childYOffset % separatorImage.thumbHeight != 0)
					count++;

				int clipTop = y;
				int clipBottom = y + childYOffset;

				if (!ChatManager.alertsEnabled)
				{
					if (node.type == TreeNode.TYPE_FOLDER)
					{
						if (node.children != null && node.children.length > 0 && node.children[0].expanded)
						{
							clipTop += TreeNode.measureTotal(node.children[0]) + footerHeight + extraHeight;
						}
					}
				}

				// The clip never starts above listTop, so the connector cannot draw over the area
				// above the list.
				if (clipTop < TT365.listTop)
					clipTop = TT365.listTop;

				cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.UNION);
				cv.clipRect(0f, clipTop, screenWidth, clipBottom, Region.Op.INTERSECT);

				int clipWidth = 0;
				if (render)
				{
					if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
					{
						clipWidth = pos + rowHeight / 2 + iconMargin / 2;
					} else
					{
						clipWidth = pos + rowHeight;
					}
				} else
				{
					clipWidth = pos;
				}

				for (int i = 0; i < count; i++)
				{
					if (y < clipBottom && y + separatorImage.thumbHeight > clipTop)
						cv.drawBitmap(separatorImage.bitmap, clipWidth, y, null);

					y += separatorImage.thumbHeight;
				}
				cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.UNION);
			}
		}

		int h = node.y + node.height;
		if (node.level > 0 && node.type == TreeNode.TYPE_FILE && node.expanded)
		{
			h += footerHeight + extraHeight;
		}

		if (node.expanded && node.children != null && node.children.length > 0)
		{
			int childStartPos = pos;

			if (node.level > 0 && !ChatManager.alertsEnabled)
			{
				if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
					childStartPos -= rowHeight / 2;
			} else
			{
				if (render)
				{
					childStartPos = node.x - iconMargin + rowHeight / 2;
					if (node.children[0].type == TreeNode.TYPE_SONG || (node.children[0].level == 1 && node.children[0].type == TreeNode.TYPE_PLAYLIST))
						childStartPos = node.x - iconMargin / 2;
				}
			}

			for (int j = 0; j < node.children.length; j++)
			{
				int w = drawNodeTree(cv, node.children[j], childStartPos, h, true);
				h += w;
				// Layout stops once the screen is filled. Children below that point keep stale y
				// and height from an earlier pass.
				if (h >= screenHeight)
					break;
			}
		}

		// The returned height covers the row itself, any footer and extra area, and every child
		// laid out.
		int height2 = h - measure;
		return height2;
	}

	// Hit-tests the tree at (x, y); a tap on the expander toggles the node
	private TreeNode findNodeAt(TreeNode node, int x, int y)
	{
		// A tap outside this row's band is passed on to expanded children only.
		if (y < node.y || y >= node.y + node.height)
		{
			if (node.expanded && node.children != null && node.children.length > 0)
			{
				for (int i = 0; i < node.children.length; i++)
				{
					TreeNode found = findNodeAt(node.children[i], x, y);
					if (found != null)
					{
						return found;
					}
					// Once any nested call has set expanded, the tap has been handled, so the
					// search stops without checking later siblings. Callers must clear expanded
					// before searching.
					if (this.expanded)
						return null;
				}
				return null;
			}
			return null;
		}

		if (x >= node.x && x < node.x + node.width)
		{
			this.dragState.left = node.x;
			this.dragState.width = node.width;
			this.dragState.top = node.y;
			this.dragState.height = node.height;
			this.hoverItem = node;
			this.expanded = true;
			return node;
		}

		if ((node.level == 2 && node.type == TreeNode.TYPE_SONG) || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST))
		{
			// For these leaf rows, a tap just left of the label, within row height plus 3, is
			// absorbed without selecting anything.
			if (x < node.x && x > node.x - node.height - 3)
			{
				this.hoverItem = null;
				this.dragState.width = -100;
				this.expanded = true;
				return null;
			}
			return null;
		}

		// A tap up to lineHeight + 20 pixels left of the label selects a childless node, or
		// toggles a node that has children. Toggling also resets dirtyRect and hides the highlight
		// by setting width to -100.
		if (x < node.x && x > node.x - lineHeight - 20)
		{
			boolean isSong = (node.type == TreeNode.TYPE_SONG || (node.level == 1 && node.type == TreeNode.TYPE_PLAYLIST));
			if (!isSong)
			{
				if (node.children == null)
				{
					this.hoverItem = node;
					this.expanded = true;
					this.dragState.left = node.x;
					this.dragState.width = node.width;
					this.dragState.top = node.y;
					this.dragState.height = node.height;
					return node;
				}
				node.expanded = !node.expanded;
				TT365.mainView.dirtyRect = 0;
				this.dragState.width = -100;
				this.expanded = true;
				return null;
			}
		}
		return null;
	}

	private static FrameCursor pickLevelImage(TreeNode node, int h)
	{
		if (node == null)
			return null;

		FrameCursor image = null;

		// Heights are matched to images in steps of 20. For example, h = 45 picks levelImage60,
		// and anything over 100 picks levelImageMax. A null node returns null.
		if (h <= 20)
		{
			image = node.levelImage20;
		} else if (h <= 40)
		{
			image = node.levelImage40;
		} else if (h <= 60)
		{
			image = node.levelImage60;
		} else if (h <= 80)
		{
			image = node.levelImage80;
		} else if (h <= 100)
		{
			image = node.levelImage100;
		} else
		{
			image = node.levelImageMax;
		}

		return image;
	}

	// Draws the corner and edge images framing the profile panel
	private void drawFrame(Canvas cv, int x, int y)
	{
		// All four corner images, both edge lines and both side widgets must be non-null.
		int[] cornerW = new int[4];
		int[] cornerH = new int[4];

		for (int i = 0; i < 4; i++)
		{
			cornerW[i] = cornerImages[i].thumbWidth;
			cornerH[i] = cornerImages[i].thumbHeight;
		}

		int w = screenWidth;

		cv.clipRect(x, y, screenWidth + x, footerHeight + y + extraHeight, Region.Op.INTERSECT);
		// Everything after the clip is shifted one pixel right of the clip edge.
		x += 1;

		hlineImages[0].drawable.setBounds(cornerW[0] + x, y, w - cornerW[1], y + hlineImages[0].thumbHeight);
		hlineImages[0].drawable.draw(cv);

		hlineImages[1].drawable.setBounds(cornerW[3] + x, footerHeight + y + extraHeight - hlineImages[1].thumbHeight, w - cornerW[2], y + footerHeight + extraHeight);
		hlineImages[1].drawable.draw(cv);

		int top = y + cornerH[0];
		cachedWidgets[0].drawable.setBounds(x, top, x + cachedWidgets[0].thumbWidth, top + footerHeight + extraHeight - cornerH[3]);
		cachedWidgets[0].drawable.draw(cv);

		top = y + cornerH[1];
		cachedWidgets[1].drawable.setBounds(w - cachedWidgets[1].thumbWidth, top, w, top + footerHeight + extraHeight - cornerH[2]);
		cachedWidgets[1].drawable.draw(cv);

		sizePaint.setAlpha(255);
		// Corner images run clockwise from the top left: 0 top left, 1 top right, 2 bottom right,
		// 3 bottom left.
		cv.drawBitmap(cornerImages[0].bitmap, x, y, sizePaint);
		cv.drawBitmap(cornerImages[1].bitmap, w - cornerImages[1].thumbWidth, y, sizePaint);
		cv.drawBitmap(cornerImages[2].bitmap, w - cornerImages[2].thumbWidth, y + footerHeight + extraHeight - cornerImages[2].thumbHeight, sizePaint);
		cv.drawBitmap(cornerImages[3].bitmap, x, y + footerHeight + extraHeight - cornerImages[3].thumbHeight, sizePaint);

		cv.clipRect(0f, 0f, screenWidth, screenHeight, Region.Op.UNION);
	}

}
