/*
 * Shows one chat group's details and, for the group's owner, lets them be edited and submitted:
 * ID, owner, location, category, keywords, title, intro, size, an invite-approval permission, and
 * at memberLevel 2 a member list built from friends. draw lays every row out from top to bottom,
 * shifted by scrollOffset, and records each row's hit box in itemRects and each button's bounds,
 * so the touch handlers only map taps correctly after a draw. A press marks a button by setting
 * its disabled flag, and onTouchUp acts only if that flag is set and the finger is still inside
 * the button. Text rows are edited through the shared TT365 input field: onTouchUp stores the row
 * in the static editTarget, and applyInputText copies the result back when tick or onTouchDown
 * runs. Submitting validates the fields, then saveGroupInfo packs them into one binary DataBlock
 * sent through ChatManager.
 */
package com.tt365.net;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.InputIds;
import com.tt365.ListActionListener;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tickable;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.imagepicker.FileCallback;
import com.tt365.imagepicker.ImagePickerPanel;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.ArgbColor;
import com.tt365.util.TextWrapper;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * onFileChosen receives the image picked in the avatar picker opened from onTouchUp. onItemClick
 * receives taps on the two dropdown lists. deliver receives selection changes in the two member
 * lists.
 */
public final class GroupInfoScreen implements Tickable, ItemClickListener, ListActionListener, FileCallback, com.tt365.util.FileCallback
{
	/**
	 * Passed unchanged to every button, list and animation tile this screen creates.
	 */
	public int         source          = 0;
	/**
	 * Compared with TT365.currentName in the constructor to set isOwner. It must be non-null,
	 * because equals is called on it.
	 */
	public String      ownerId         = null;           // 群主ID
	/**
	 * setArea always sets left to 0, whatever x it is given.
	 */
	public com.tt365.util.Frame       area            = new com.tt365.util.Frame();
	public CellView    changeAvatarBtn = null;
	public CellView    submitBtn       = null;
	public CellView    editBtn         = null;
	public CellView    closeBtn        = null;
	/**
	 * Recomputed on the first draw: 70 when the area is taller than 800, otherwise 50, and never
	 * less than lineHeight + 10.
	 */
	public int         headerHeight    = 50;
	public int         footerHeight    = 40;
	
	public boolean     isOwner         = false;          // 当前用户是否为群主
	/**
	 * 0 shows the group read-only. Any value above 0 enables editing. Only 2 also allows editing
	 * the group ID and shows the member and friend lists. The edit button raises it only to 1.
	 */
	public int         memberLevel     = 0;              // 0为查看，大于0为编辑
	
	/**
	 * Hit boxes for the rows, indexed as drawItem numbers them: 0 ID, 1 owner, 2 location, 3
	 * category, 4 keywords, 5 title, 6 intro, 7 size, 8 permission, 9 member lists. draw fills
	 * indexes 0–9. A row scrolled out of view gets left and width of -100, so no x can satisfy
	 * left <= x < left + width.
	 */
	public HitBox[]    itemRects       = new HitBox[13];
	/**
	 * Index of the row pressed in onTouchDown, or -1. It is cleared when a drag turns into a
	 * scroll, and again on release.
	 */
	public int         selectedItem    = -1;
	public int         lastItem        = -1;
	/**
	 * Both popups exist only for the owner. Setting dragging to true is what marks a popup as
	 * open; the touch handlers route events to a popup only while its dragging flag is set.
	 */
	public ScrollableList provincePopup = null;          // 国家或群类别的下拉列表
	public ScrollableList cityPopup    = null;           // 城市的下拉列表
	
	public boolean     loaded          = false;
	public boolean     redrawPending   = false;
	
	public String      groupId         = "";             // 群ID
	/**
	 * applyInputText sends an availability query only when the entered ID differs from this value,
	 * so re-entering the same ID does not query again.
	 */
	public String      lastGroupId     = "";             // 上一次检查过的群ID
	/**
	 * -1 means unknown and draws nothing. 0 draws the "already exists" warning and blocks submit.
	 * Any other value draws the "available" note.
	 */
	public byte        idStatus        = -1;             // 所填写的群ID状态
	public String      message         = "";             // reply text of the last ID check
	/**
	 * Index into TT365.countryCodes. onItemClick and loadChoices treat index 1 as the one that
	 * needs a city; drawItem appends the city only when the country name is 中国.
	 */
	public int         provinceIndex   = 1;              // 国家序号
	public int         cityIndex       = 0;              // 城市序号
	public int         industryIndex   = 0;
	public int         tagIndex        = 0;
	/**
	 * Packs four 16-bit codes: province, city, industry and tag, in that byte order. loadGroupInfo
	 * splits it, and saveGroupInfo rebuilds it from the bytes it writes.
	 */
	public long        groupNumber     = 0L;
	/**
	 * drawItem reads categoryNames[categoryChoice - 1], so 1 shows "同学类" and 19 shows "其它类".
	 * loadGroupInfo and submitGroup raise values below 1 to 1.
	 */
	public int         categoryChoice  = 3;              // 群类别序号，从1开始
	public String      keywords        = "";             // 关键词
	public String      title           = "";             // 标题
	public String      intro           = "";             // 群介绍
	
	/**
	 * A bit sum: 1 invite approval, 2 member chat, 4 photo sharing, 8 search, 16 recommend.
	 * loadGroupInfo unpacks it into the allow* booleans, and saveGroupInfo rebuilds it from them.
	 */
	public int         permissionFlags = 0;              // 权限
	public boolean     hasChanges      = false;
	public int         pendingField    = -1;
	public boolean     popupClosed     = false;
	/**
	 * Index into scaleOptions. saveGroupInfo converts it to maxMembers, so index 2 gives 200.
	 */
	public int         scaleIndex      = 0;              // 规模选项序号
	public int         maxMembers      = 50;
	public int[]       scaleOptions    = new int[] { 50, 100, 200, 500, 1000 }; // 规模列表：50-1000人
	public boolean     allowInviteApproval = true;       // 允许成员邀请批准他人入群
	public boolean     allowMemberChat      = true;
	public boolean     allowPhotoShare      = true;
	public boolean     allowSearch          = true;
	public boolean     allowRecommend       = true;
	
	/**
	 * Loaded from avatarFile in onFileChosen. When it has several frames, draw attaches it to an
	 * animation tile so it keeps playing.
	 */
	public FrameCursor avatar           = null;          // 群头像
	public File        avatarFile       = null;          // 本地文件
	/**
	 * Filled from avatarFile by saveGroupInfo. submitGroup stores it as the group's icon data.
	 */
	public byte[]      avatarBytes      = new byte[0];   // 群头像数据
	/**
	 * Set by release so that scheduleRepaint stops arming new timers after the screen is closed.
	 */
	public boolean     closing          = false;
	public boolean     initialized      = false;
	public long        stamp            = 0L;
	
	/**
	 * 19 entries, addressed as categoryChoice - 1. The same array serves as the category popup's
	 * labels.
	 */
	public String[] categoryNames = new String[] {
		"同学类", "同事类", "亲友类", "粉丝类", "美食类",
		"旅游类", "购物类", "游戏类", "股票类", "房价类", 
		"汽车类", "留学类", "移民类", "考试类", "读书类", 
		"兴趣类", "反腐类", "扫黄类", "其它类"
	};
	
	public ImagePickerPanel pendingDialog = null;
	public ImagePickerPanel avatarPicker  = null;
	public BitmapHolder radioIcon         = null;
	public BitmapHolder radioCheckedIcon  = null;
	public BitmapHolder checkIcon         = null;
	/**
	 * Told through onDone when the close button is released.
	 */
	public DoneCallback parentScreen      = null;
	/**
	 * Pool of animation tiles reused across draws. imageIndex counts the tiles claimed during the
	 * current draw.
	 */
	public ViewPool    imageCache         = null;
	public int         imageIndex         = 0;
	
	/**
	 * Fills the dropdown labels for a row and opens the popup for it. Row 2 (location) loads
	 * countries and cities. Row 3 (category) loads categoryNames. Other rows and negative values
	 * do nothing. Resetting hoverRow first clears any highlight left from an earlier opening.
	 */
	private void loadChoices(int field)
	{
		if (field >= 0)
		{
			provincePopup.hoverRow = -1;
			cityPopup.hoverRow = -1;
			// 准备国家及城市列表
			if (field == 2)
			{
				int h = itemRects[field].height;
				// Copying index for index keeps a popup row number equal to the provinceIndex it
				// selects.
				String[] labels = new String[TT365.countryCodes.size()];
				for (int i = 0; i < TT365.countryCodes.size(); i++)
				{
					labels[i] = (String)TT365.countryCodes.get(i);
				}
				provincePopup.labels = labels;
				provincePopup.dragging = true;
				String[] labels2 = new String[TT365.cityCodes.size()];
				for (int i = 0; i < TT365.cityCodes.size(); i++)
				{
					labels2[i] = (String)TT365.cityCodes.get(i);
				}
				cityPopup.labels = labels2;
				// The city list opens beside the country list only when the current country is
				// already index 1. Otherwise onItemClick opens it once index 1 is picked.
				if (provinceIndex == 1) // 中国
				{
					cityPopup.dragging = true;
				}
				openPopup(field);
				return;
			}
			if (field == 3)
			{
				int h = itemRects[field].height;
				String[] labels = categoryNames;
				provincePopup.labels = labels;
				provincePopup.dragging = true;
				openPopup(field);
			}
		}
	}
	
	/**
	 * Redraws one text row by locking only that row's rectangle on the main surface, so the rest
	 * of the screen is untouched. The redraw flag is not read.
	 */
	private void repaintItem(int n, boolean redraw)
	{
		// Row 0 gets a white background only at memberLevel 2, the only level where the ID is
		// editable. The other rows always get one, except row 1, which drawItem skips.
		boolean drawBg = n != 0 || memberLevel == 2;
		boolean ok = true;
		Canvas canvas = null;
		try
		{
			canvas = TT365.mainView.holder.lockCanvas(new Rect(itemRects[n].left, itemRects[n].top, itemRects[n].left + itemRects[n].width, itemRects[n].top + itemRects[n].height));
		} catch(Throwable e)
		{
			ok = false;
		}
		// A failed lock or a null canvas leaves ok false, so unlockCanvasAndPost is only called
		// for a canvas that was actually locked. Errors while drawing are swallowed so the locked
		// canvas is still posted.
		if (ok && canvas != null)
		{
			try
			{
				drawItem(canvas, n, drawBg);
			} catch(Throwable e)
			{
			}
		} else
		{
			ok = false;
		}
		if (ok)
		{
			try
			{
				TT365.mainView.holder.unlockCanvasAndPost(canvas);
			} catch(Throwable e)
			{
			}
		}
	}
	
	/**
	 * Draws one row's value and, when editing, its frame. It is used both by the full draw and by
	 * repaintItem. Rows outside 0–6 have no value, so nothing is drawn for them.
	 */
	private void drawItem(Canvas canvas, int n, boolean drawBg)
	{
		String str = null;
		// The hit box top sits 5 pixels above the row's y2, so top + 5 + ascent equals the label's
		// own baseline y2 + ascent. For example, with top 195 and ascent 15 the value is drawn at
		// 215, level with the label.
		int baseY = itemRects[n].top + 5 + ChatLayout.ascent;
		if (n == 0)
		{
			str = groupId;
		} else if (n == 1)
		{
			str = ownerId;
		} else if (n == 2)
		{
			// Row 2 shows the country name, and appends the city after two spaces only when the
			// name is 中国.
			str = (String)TT365.countryCodes.get(this.provinceIndex);
			if (str != null && str.equals("中国"))
			{
				str += "  " + TT365.cityCodes.get(this.cityIndex);
			}
		} else if (n == 3)
		{
			str = categoryNames[this.categoryChoice - 1];
		} else if (n == 4)
		{
			str = keywords;
		} else if (n == 5)
		{
			str = title;
		} else if (n == 6)
		{
			str = intro;
		}
		Paint paint = ChatLayout.getSizePaint();
		// Row 1 (owner) never gets a background or a frame, and its text is drawn grey because it
		// cannot be selected.
		if (drawBg && n != 1)
		{
			// 绘制背景色
			paint.setARGB(0xff, 0xff, 0xff, 0xff);
			canvas.drawRect(itemRects[n].left, itemRects[n].top, itemRects[n].left + itemRects[n].width, itemRects[n].top + itemRects[n].height, paint);
		}
		if (str != null)
		{
			// 绘制文本
			if (n == 1)
			{
				paint.setARGB(0xff, 0x40, 0x40, 0x40);
			} else
			{
				paint.setARGB(0xff, 0, 0, 0);
			}
			// Only the intro row wraps. It wraps at the box width minus 6, which leaves 3 pixels
			// of padding on each side.
			if (n != 6)
			{
				canvas.drawText(str, itemRects[n].left + 3, baseY, paint);
			} else
			{
				String[] lines = TextWrapper.wrapText(str, itemRects[n].width - 6, paint);
				// When wrapping yields fewer than two lines, the string is drawn unwrapped.
				// Otherwise at most four lines are drawn: the loop breaks after index 3, which
				// matches the intro hit box height of 4 × lineHeight + 10.
				if (lines != null && lines.length >=2)
				{
					for (int i = 0; i < lines.length; i++)
					{
						canvas.drawText(lines[i], itemRects[n].left + 3, baseY + i * ChatLayout.lineHeight, paint);
						if (i >= 3)
						{
							break; // 最多显示四行
						}
					}
				} else
				{
					canvas.drawText(str, itemRects[n].left + 3, baseY, paint);
				}
			}
			
			// Frames and arrows are drawn only while editing. They are drawn only when the row has
			// a non-null value.
			if (memberLevel > 0 && n != 1)
			{
				// The arrow marks the two dropdown rows, location and category, while one of them
				// is pressed.
				if (selectedItem == n && (n == 2 || n == 3))
				{
					TT365.drawArrow(canvas, itemRects[n].left + itemRects[n].width - 2 - arrowWidth, itemRects[n].top + (itemRects[n].height - arrowHeight) / 2, arrowWidth, arrowHeight, true, 1);
				}
				// 绘制边框
				paint.setStyle(Paint.Style.STROKE);
				// The pressed row is framed in red, every other editable row in dark green.
				if (selectedItem == n)
				{
					paint.setARGB(0xff, 0xff, 0x00, 0x00);
				} else
				{
					paint.setARGB(0xff, 0, 0x40, 0);
				}
				canvas.drawRect(itemRects[n].left, itemRects[n].top, itemRects[n].left + itemRects[n].width, itemRects[n].top + itemRects[n].height, paint);
				// The style is set back to FILL so later fills with this paint are not drawn as
				// outlines.
				paint.setStyle(Paint.Style.FILL);
			}
		}
	}
	
	/**
	 * Enables the four transfer buttons from the two lists' state. ">" needs a focused member,
	 * ">>" needs a non-empty member list, "<" needs a focused friend, "<<" needs a non-empty
	 * friend list. Each list is read under its own lock, the same locks the move actions in
	 * onTouchUp take.
	 */
	private void refreshButtons(boolean repaint)
	{
		try
		{
			boolean enabled1;
			boolean enabled2;
			synchronized(memberList)
			{
				// The old enabled state is kept so that, when repaint is true, only buttons whose
				// state actually changed are redrawn on the surface.
				enabled1 = moveOneRightBtn.enabled;
				if (memberList.focusIndex != -1 && memberList.focusIndex < memberList.items.size())
				{
					// 群成员选择了项目
					moveOneRightBtn.enabled = true;
				} else
				{
					moveOneRightBtn.enabled = false;
				}
				enabled2 = moveAllRightBtn.enabled;
				if (memberList.items != null && memberList.items.size() > 0)
				{
					// 群成员有项目
					moveAllRightBtn.enabled = true;
				} else
				{
					moveAllRightBtn.enabled = false;
				}
			}
			// The constructor passes false here because nothing has been drawn yet at that point.
			if (repaint)
			{
				// 刷新屏幕
				if (enabled1 != moveOneRightBtn.enabled)
				{
					moveOneRightBtn.drawToSurface();
				}
				if (enabled2 != moveAllRightBtn.enabled)
				{
					moveAllRightBtn.drawToSurface();
				}
			}

			boolean enabled3 = moveOneLeftBtn.enabled;
			boolean enabled4 = moveAllLeftBtn.enabled;
			// The friend list is locked separately, after the member lock is released, so both
			// locks are never held at once.
			synchronized(friendList)
			{
				if (friendList.focusIndex != -1 && friendList.focusIndex < friendList.items.size())
				{
					// 好友列表选择了项目
					moveOneLeftBtn.enabled = true;
				} else
				{
					moveOneLeftBtn.enabled = false;
				}
				if (friendList.items != null && friendList.items.size() > 0)
				{
					// 好友列表有项目
					moveAllLeftBtn.enabled = true;
				} else
				{
					moveAllLeftBtn.enabled = false;
				}
			}
			if (repaint)
			{
				// 刷新屏幕
				if (enabled3 != moveOneLeftBtn.enabled)
				{
					moveOneLeftBtn.drawToSurface();
				}
				if (enabled4 != moveAllLeftBtn.enabled)
				{
					moveAllLeftBtn.drawToSurface();
				}
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	// 弹出下拉列表
	private void openPopup(int field)
	{
		// Places the popup directly under the field and sizes it. Rows are two line heights tall.
		// The height is the label count × row height + 5, and the width fits the widest label plus
		// 2 × lineHeight.
		int x = itemRects[field].left;
		int y = itemRects[field].top + itemRects[field].height + 1;
		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		provincePopup.setRowHeight(rowHeight);
		provincePopup.scrollOffset = 0;
		provincePopup.enabled = true;
		int h = provincePopup.labels.length * rowHeight + 5;
		// The width starts at the field width less the arrow and 10 pixels. It is halved for
		// location so the city list fits beside it. For example, a 300-wide field with a 11-wide
		// arrow starts at 279, or 139 for location, before label widths can enlarge it.
		int w = itemRects[field].width - 10 - arrowWidth;
		if (field == 2)
		{
			w = w / 2;
		}
		Paint paint = ChatLayout.getPaintBelow1();
		for (int i = 0; i < provincePopup.labels.length; i++)
		{
			float tw = paint.measureText(provincePopup.labels[i]);
			int width = (int)tw + 2 * ChatLayout.lineHeight;
			if (w < width)
			{
				w = width;
			}
		}
		// 下拉列表可用的最大宽度
		int right = area.left + area.width - 4 * 2 - itemRects[field].left;
		// right is the room from the field's left edge to 8 pixels inside the area's right edge.
		// Location keeps at most three quarters of that width for the country list.
		if (w > right) w = right;
		if (field == 2 && w > right * 3 / 4)
		{
			w = right * 3 / 4;
		}
		int bottom = area.top + area.height - 1;
		// above is the space between the header's bottom and the field's top. The popup opens
		// below the field unless there is more room above it.
		int above = itemRects[field].top - 1 - (area.top + headerHeight) - 1;
		// For example, with 19 categories and lineHeight 20 the full height would be 19 × 40 + 5 =
		// 765. With 300 pixels below and 200 above, the list opens below, cut to 300 high, and
		// scrolls.
		if (bottom - y >= above)
		{
			// 在输入框下方弹出
			if (h > bottom - y) h = bottom - y;
			provincePopup.setBounds(x, y, w, h);
			// For category the city popup is also given bounds to the right of the category list,
			// with its width halved to share the remaining space whenever w + 3 + 2 × w2 would
			// exceed right. loadChoices does not open it for this row.
			if (field == 3)
			{
				int x2 = x + (w + 1);
				int w2 = right / 4;
				int tw, width;
				for (int i = 0; i < cityPopup.labels.length; i++)
				{
					tw = (int)paint.measureText(cityPopup.labels[i]);
					width = tw + 2 * ChatLayout.lineHeight;
					if (w2 < width)
					{
						w2 = width;
					}
				}
				if (w + 3 + w2 * 2 > right)
				{
					w2 = (right - 3 - w) / 2;
				}
				int h2 = cityPopup.labels.length * rowHeight + 5;
				if (h2 > bottom - y) h2 = bottom - y;
				cityPopup.setRowHeight(rowHeight);
				cityPopup.scrollOffset = 0;
				cityPopup.enabled = true;
				cityPopup.setBounds(x2, y, w2, h2);
			} else if (field == 2)
			{
				// For location the city list starts exactly at the country list's right edge. It
				// is at least 2 × lineHeight + 30 wide, at most half of right, and shifted left if
				// it would pass the area's right edge.
				int x2 = x + w;
				int h2 = cityPopup.labels.length * rowHeight + 5;
				if (h2 > bottom - y) h2 = bottom - y;
				int w2 = 2 * ChatLayout.lineHeight + 30;
				for (int i = 0; i < cityPopup.labels.length; i++)
				{
					float tw = paint.measureText(cityPopup.labels[i]);
					int width = (int)tw + 2 * ChatLayout.lineHeight;
					if (w2 < width)
					{
						w2 = width;
					}
				}
				if (w2 > right / 2) w2 = right / 2;
				if (x2 + w2 > area.left + area.width - 4 * 2)
				{
					x2 = area.left + area.width - 4 * 2 - w2;
				}
				cityPopup.setRowHeight(rowHeight);
				cityPopup.scrollOffset = 0;
				cityPopup.enabled = true;
				cityPopup.setBounds(x2, y, w2, h2);
			}
		} else
		{
			// 在输入框上方弹出
			if (h > above)
			{
				h = above;
			}
			// When opening above the field, each list's bottom edge sits 1 pixel above the field's
			// top, so its top is field top − 1 − height.
			provincePopup.setBounds(x, itemRects[field].top - 1 - h, w, h);
			if (field == 3)
			{
				int x2 = x + (w + 1);
				int w2 = right / 4;
				int tw, width;
				for (int i = 0; i < cityPopup.labels.length; i++)
				{
					tw = (int)paint.measureText(cityPopup.labels[i]);
					width = tw + 2 * ChatLayout.lineHeight;
					if (w2 < width)
					{
						w2 = width;
					}
				}
				if (w + 3 + w2 * 2 > right)
				{
					w2 = (right - 3 - w) / 2;
				}
				int h2 = cityPopup.labels.length * rowHeight + 5;
				if (h2 > above)
				{
					h2 = above;
				}
				cityPopup.setRowHeight(rowHeight);
				cityPopup.scrollOffset = 0;
				cityPopup.enabled = true;
				cityPopup.setBounds(x2, itemRects[field].top - 1 - h2, w2, h2);
			} else if (field == 2)
			{
				int x2 = x + w;
				int h2 = cityPopup.labels.length * rowHeight + 5;
				if (h2 > above)
				{
					h2 = above;
				}
				int w2 = 2 * ChatLayout.lineHeight + 30;
				for (int i = 0; i < cityPopup.labels.length; i++)
				{
					float tw = paint.measureText(cityPopup.labels[i]);
					int width = (int)tw + 2 * ChatLayout.lineHeight;
					if (w2 < width)
					{
						w2 = width;
					}
				}
				if (w2 > right / 2) w2 = right / 2;
				if (x2 + w2 > area.left + area.width - 4 * 2)
				{
					x2 = area.left + area.width - 4 * 2 - w2;
				}
				cityPopup.setRowHeight(rowHeight);
				cityPopup.scrollOffset = 0;
				cityPopup.enabled = true;
				cityPopup.setBounds(x2, itemRects[field].top - 1 - h2, w2, h2);
			}
		}
	}
	
	/**
	 * Draws the five member-limit choices as radio rows, each rowHeight tall, with the checked
	 * icon on scaleIndex. onTouchUp maps a tap to a row by (y − top) / rowHeight, so this spacing
	 * and that division must stay in step.
	 */
	private void drawScaleOptions(Canvas canvas, int field, boolean drawBg)
	{
		Paint paint = ChatLayout.getSizePaint();
		if (drawBg)
		{
			// 绘制背景色
			paint.setARGB(0xff, 0xff, 0xff, 0xe0);
			canvas.drawRect(itemRects[field].left, itemRects[field].top, itemRects[field].left + itemRects[field].width, itemRects[field].top + itemRects[field].height, paint);
		}
		paint.setARGB(0xff, 0, 0, 0);
		int y = itemRects[field].top;
		for (int i = 0; i < scaleOptions.length; i++)
		{
			int x = itemRects[field].left;
			BitmapHolder holder = this.radioIcon;
			if (this.scaleIndex == i)
			{
				holder = this.radioCheckedIcon;
			}
			// 绘制图标
			int y2 = y + (rowHeight - ChatLayout.lineHeight) / 2;
			// The icon is centred in its row. For example, rowHeight 33 and lineHeight 20 put it
			// (33 − 20) / 2 = 6 pixels below the row's top.
			holder.drawable.setBounds(x, y2, x + ChatLayout.lineHeight, y2 + ChatLayout.lineHeight);
			holder.drawable.draw(canvas);
			x += ChatLayout.lineHeight + 5;
			// 绘制文字
			canvas.drawText(scaleOptions[i] + "人", x, y2 + ChatLayout.ascent, paint);
			y += rowHeight;
		}
	}
	
	/**
	 * Draws the single permission row: a checkbox for allowInviteApproval and its label. The other
	 * four allow* flags have no row here, so they keep the values loadGroupInfo set.
	 */
	private void drawApprovalOption(Canvas canvas, int field, boolean drawBg)
	{
		Paint paint = ChatLayout.getSizePaint();
		if (drawBg)
		{
			// 绘制背景色
			paint.setARGB(0xff, 0xff, 0xff, 0xe0);
			canvas.drawRect(itemRects[field].left, itemRects[field].top, itemRects[field].left + itemRects[field].width, itemRects[field].top + itemRects[field].height, paint);
		}
		// The box side follows the smaller font's line height, but is at least 14 pixels so the
		// check icon stays visible.
		int w = ChatLayout.lineHeightBelow1;
		if (w < 14) w = 14;
		int x = itemRects[field].left;
		int y = itemRects[field].top;
		// 绘制白色复选框
		y = y + (this.rowHeight - w) / 2;
		x = itemRects[field].left + 5;
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		// The box is filled white and then outlined in blue, both slightly larger than w, so the
		// check icon drawn inside at x + 1 … x + w stays within the border.
		canvas.drawRect(x - 1, y - 1, x + w + 2, y + w + 2, paint);
		paint.setARGB(0xff, 0, 0, 0xff);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x - 1, y - 1, x + w + 2, y + w + 2, paint);
		paint.setStyle(Paint.Style.FILL);
		if (allowInviteApproval)
		{
			// 绘制勾号
			checkIcon.drawable.setBounds(x + 1, y + 1, x + w, y + w);
			checkIcon.drawable.draw(canvas);
		}
		x = x + w + 4;
		y = itemRects[field].top + (this.rowHeight - ChatLayout.lineHeight) / 2;
		// 绘制文字
		paint.setARGB(0xff, 0, 0, 0);
		canvas.drawText("允许成员邀请批准他人入群", x + 5, y + ChatLayout.ascent, paint);
	}
	
	/**
	 * 群成员列表和可选成员列表
	 */
	public ScrollListView memberList     = null;
	/**
	 * Both lists are created only for the owner at memberLevel 2. memberList always starts with
	 * the current user, and ">" refuses to remove that user.
	 */
	public ScrollListView friendList     = null;
	public HitBox      memberListArea  = new HitBox();  // 群成员列表区域
	public HitBox      friendListArea  = new HitBox();  // 好友区域
	
	/**
	 * The four transfer buttons are labelled "<", "<<", ">" and ">>". draw stacks them in that
	 * order between the two lists.
	 */
	public CellView    moveOneLeftBtn  = new CellView("<", 0);
	public CellView    moveAllLeftBtn  = new CellView("<<", 0);
	public CellView    moveOneRightBtn = new CellView(">", 0);
	public CellView    moveAllRightBtn = new CellView(">>", 0);
	/**
	 * While true, the next draw computes row height, gap, header and footer heights, button bounds
	 * and contentHeight once.
	 */
	public boolean     firstLayout    = true;
	/**
	 * Set only when a press lands while the content is scrollable. A later move beyond lineHeight
	 * turns the press into a scroll.
	 */
	public boolean     touchPressed   = false;
	public boolean     scrolling      = false;
	public int         touchX         = 0;
	public int         touchY         = 0;
	public boolean     touchActive    = false;
	/**
	 * Holds what TT365.scroller.beginSession returned for the current press. onTouchMove resets it
	 * to false.
	 */
	public boolean     consumed       = false;
	public long        touchDownTime  = 0L;
	/**
	 * The total height of all rows, computed once on the first draw. onItemAction uses it as the
	 * lower bound when scrolling.
	 */
	public int         contentHeight  = 0;
	public int         gap            = 15;
	/**
	 * Always 0 or negative: how far the content has been dragged up.
	 */
	public int         scrollOffset   = 0;
	public int         arrowWidth     = 21;
	public int         arrowHeight    = 14;
	/**
	 * Replaced on the first draw by lineHeight × 5/3, integer-divided.
	 */
	public int         rowHeight      = 25;
	/**
	 * groupKey and groupStamp become the saved record's title and ids in submitGroup; groupId is
	 * not used there.
	 */
	public String      groupKey       = "";
	public long        groupStamp     = 0L;
	/**
	 * Makes submitGroup run at most once for each screen.
	 */
	public boolean     submitted      = false;
	/**
	 * Routes a press in priority order: an open popup under the finger, then closing any open
	 * popup, then buttons, then the member lists, and finally rows and scrolling. A press outside
	 * open popups only closes them and does nothing else.
	 */
	public final void onTouchDown(int x, int y)
	{
		touchActive = true;
		touchPressed = false;
		scrolling = false;
		if (cityPopup != null && cityPopup.dragging && cityPopup.contains(x, y))
		{
			cityPopup.onTouchDown(x, y);
		} else if (provincePopup != null && provincePopup.dragging && provincePopup.contains(x, y))
		{
			provincePopup.onTouchDown(x, y);
		} else
		{
			boolean popupClicked = false;
			// 下拉列表弹出时，第一次单击只是用于关闭下拉列表
			if (provincePopup != null && provincePopup.dragging)
			{
				// focusedRow is reset as well so a reopened list shows no leftover focus.
				provincePopup.focusedRow = -1;
				provincePopup.dragging = false;
				popupClicked = true;
			}
			if (cityPopup != null && cityPopup.dragging)
			{
				cityPopup.focusedRow = -1;
				cityPopup.dragging = false;
				popupClicked = true;
			}
			if (popupClicked)
			{
				popupClosed = true;
				repaintScreen();
				return;
			}
			// Reaching here means the press was not spent on a popup, so any playing surface
			// animation is paused and any finished keyboard input is applied before hit-testing.
			TT365.userActive = true;
			if (TT365.surfaceView.playing)
			{
				TT365.mainView.pause2();
			}
			if (applyInputText())
			{
				repaintScreen();
			}
			// Setting disabled is the pressed marker: onTouchUp acts on whichever button has it
			// and clears it. Edit and submit share bounds, so memberLevel decides which of the two
			// is being pressed.
			if (isOwner && memberLevel == 0 && editBtn != null && editBtn.containsPoint(x, y))
			{
				editBtn.disabled = true;
				editBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel > 0 && submitBtn != null && submitBtn.containsPoint(x, y))
			{
				submitBtn.disabled = true;
				submitBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel > 0 && changeAvatarBtn != null && changeAvatarBtn.containsPoint(x, y))
			{
				changeAvatarBtn.disabled = true;
				changeAvatarBtn.drawToSurface();
				return;
			} else if (closeBtn.containsPoint(x, y))
			{
				closeBtn.disabled = true;
				closeBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel == 2 && moveOneLeftBtn.containsPoint(x, y))
			{
				moveOneLeftBtn.disabled = true;
				moveOneLeftBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel == 2 && moveAllLeftBtn.containsPoint(x, y))
			{
				moveAllLeftBtn.disabled = true;
				moveAllLeftBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel == 2 && moveOneRightBtn.containsPoint(x, y))
			{
				moveOneRightBtn.disabled = true;
				moveOneRightBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel == 2 && moveAllRightBtn.containsPoint(x, y))
			{
				moveAllRightBtn.disabled = true;
				moveAllRightBtn.drawToSurface();
				return;
			} else if (isOwner && memberLevel == 2 && memberList.contains(x, y))
			{
				memberList.onTouchDown(x, y);
				return;
			} else if (isOwner && memberLevel == 2 && friendList.contains(x, y))
			{
				friendList.onTouchDown(x, y);
				return;
			}			
			// 开始选择项目
			selectedItem = -1;
			// Rows can be selected only while editing. The first hit box containing the point
			// wins. Hidden rows have width −100 and can never match.
			if (memberLevel > 0)
			{
				for (int i = 0; i < itemRects.length; i++)
				{
					if (x >= itemRects[i].left && x < itemRects[i].left + itemRects[i].width && y >= itemRects[i].top && y < itemRects[i].top + itemRects[i].height)
					{
						selectedItem = i;
						break;
					}
				}
			}
			if (selectedItem == 1) // 群主选项不能选取
			{
				selectedItem = -1;
			}
			if (selectedItem != -1)
			{
				// Only rows 0–6 are text rows that repaintItem can redraw. The size, permission
				// and member rows are not highlighted.
				if (selectedItem < 7)
				{
					repaintItem(selectedItem, true);
				}
			}
			consumed = TT365.scroller.beginSession(this);
			// Dragging is tracked only when the content is taller than the space under the header
			// or is already scrolled. The first point goes to the scroller with flags 0 and
			// elapsed time 0; onTouchMove sends 1 and onTouchUp sends 2.
			if (scrollOffset != 0 || contentHeight > area.height - headerHeight)
			{
				// 内容超出一屏时允许拖动滚动
				touchX = x;
				touchY = y;
				touchPressed = true;
				TT365.scroller.setAxis(2);
				touchDownTime = System.currentTimeMillis();
				Layout event = new Layout();
				event.flags = 0;
				event.left = x;
				event.top = y;
				event.index = 0;
				TT365.scroller.addPoint(event);
			}
		}
	}
	
	/**
	 * x is ignored and left is always forced to 0. The fields are written only when one of them
	 * differs.
	 */
	public final void setArea(int x, int y, int w, int h)
	{
		if (area.left != 0 || area.top != y || area.width != w || area.height != h)
		{
			area.left = 0;
			area.top = y;
			area.width = w;
			area.height = h;
		}
	}
	
	/**
	 * Applies a dropdown pick. editTarget tells which row the popup belongs to. Non-owners and
	 * read-only mode ignore picks. Most paths repaint the whole screen; the one that opens the
	 * city list repaints only the location row.
	 */
	@Override
	public final void onItemClick(int n, String str, Object provider)
	{
		boolean refreshScreen = false;
		if (!isOwner || memberLevel == 0)
		{
			// 非编辑状态不能更改群信息
			return;
		}
		if (provider == provincePopup)
		{
			provincePopup.hoverRow = n;
			if (editTarget == 3) // 类别
			{
				// Popup rows are 0-based and categoryChoice is 1-based. For example, row 0 gives
				// 1, shown as "同学类".
				this.categoryChoice = n + 1;
				provincePopup.dragging = false;
				refreshScreen = true;
			} else if (editTarget == 2) // 所在地
			{
				this.provinceIndex = (short)n;
				// Any country other than index 1 needs no city, so both lists close. Picking index
				// 1 while the city list is hidden keeps the country list open and shows the cities
				// beside it.
				if (n != 1)
				{
					// 非中国，不需要选择城市
					provincePopup.dragging = false;
					if (cityPopup.dragging)
					{
						cityPopup.dragging = false;
					}
					refreshScreen = true;
				} else if (!cityPopup.dragging)
				{
					// 中国，显示城市列表
					cityPopup.dragging = true;
					cityPopup.redraw();
				} else
				{
					refreshScreen = true;
				}
			} else
			{
				refreshScreen = true;
			}
		} else if (provider == cityPopup)
		{
			cityPopup.hoverRow = n;
			if (editTarget == 2) // 所在地
			{
				// Choosing a city completes the location, so both lists close.
				this.cityIndex = (byte)n;
				provincePopup.dragging = false;
				cityPopup.dragging = false;
				refreshScreen = true;
			} else
			{
				refreshScreen = true;
			}
		} else
		{
			refreshScreen = true;
		}
		if (refreshScreen)
		{
			repaintScreen();
		} else
		{
			repaintItem(editTarget, true);
		}
	}
	
	/**
	 * Draws the whole screen, assigns every hit box and button bound for that frame, and arms a
	 * repaint timer if the avatar is animating. All errors are caught and printed, so a failed
	 * draw leaves the screen as it was.
	 */
	public final void draw(Canvas canvas)
	{
		try
		{
			// Cancels any pending animation repaint. It is re-armed at the end if a tile is still
			// in use.
			stopRedraw();
			// Every pooled tile is deactivated first. Only the avatar tile claimed again below
			// becomes active, so tiles for content that is no longer visible stop.
			if (imageCache != null)
			{
				try
				{
					for (int i = 0; i < imageCache.size; i++)
					{
						Piece tile = ViewPool.get(imageCache, i);
						if (tile != null)
						{
							tile.active = false;
						}
					}
				} catch(Throwable e)
				{
				}
			}
			this.imageIndex = 0;
			if (firstLayout) {
				firstLayout = false;
				// For example, lineHeight 20 gives rowHeight 20 + 13 = 33 and gap 20. The footer
				// buttons are 60 × 30 and the footer is 40 high.
				this.rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight * 2 / 3;
				this.gap = ChatLayout.lineHeight;
				if (area.height > 800)
				{
					headerHeight = 70;
				} else
				{
					headerHeight = 50;
				}
				if (headerHeight < ChatLayout.lineHeight + 10)
				{
					headerHeight = ChatLayout.lineHeight + 10;
				}
				// 计算底部按钮的尺寸与位置
				int w = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
				int h = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				this.footerHeight = h + ChatLayout.lineHeight / 2;
				int y = area.top + area.height - footerHeight + (footerHeight - h) / 2;
				// 群主才允许编辑
				if (isOwner)
				{
					// Two owner buttons plus a 2 × lineHeight gap are centred. If the margin would
					// be smaller than that gap, the area is split into thirds instead. Edit and
					// submit share the same bounds because only one of them is drawn, depending on
					// memberLevel.
					int gap = ChatLayout.lineHeight * 2;
					int sx = (area.width - w * 2 - gap) / 2;
					if (sx < gap)
					{
						sx = (area.width - w * 2) / 3;
						gap = sx;
					}
					if (sx < 2) sx = 2;
					sx += area.left;
					editBtn.setBounds(sx, y, w, h);
					submitBtn.setBounds(sx, y, w, h);
					closeBtn.setBounds(sx + (gap + w), y, w, h);
				} else
				{
					int sx = (area.width - w) / 2 + area.left;
					closeBtn.setBounds(sx, y, w, h);
				}
				// Must follow the same row heights the drawing code below adds up. The extra
				// status line is added only at memberLevel 2, so editing started later from the
				// edit button keeps the height computed here.
				contentHeight = headerHeight
						+ gap // 群ID上一空行
						+ (ChatLayout.lineHeight + gap) * 7 // 7个选项
						+ (ChatLayout.lineHeight * 6 + gap)
						+ (ChatLayout.lineHeight + rowHeight * 1 + gap)
						+ (ChatLayout.lineHeight + rowHeight * 2 + gap)
						+ (ChatLayout.lineHeight + 10 + rowHeight * 8 + gap) // 成员列表8行
						+ ChatLayout.lineHeight;
				if (isOwner && memberLevel == 2)
				{
					contentHeight += ChatLayout.lineHeightBelow2 + 6;
				}
				// The arrow scales with the font. For example, lineHeight 18 gives a 10 × 6 arrow.
				arrowWidth = ChatLayout.lineHeight * 5 / 9;
				arrowHeight = arrowWidth * 2 / 3;
			}
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			// 计算标签文本宽度
			int tw2 = (int)paint.measureText("个性");
			// Labels are laid out to a two-character or four-character width with the colon after
			// it, so values line up in two columns. The tx widths include the colon and give where
			// each value box starts.
			int tx2 = (int)paint.measureText("个性：");
			int tw3 = (int)paint.measureText("个性签");
			int tw4 = (int)paint.measureText("个性签名");
			int tx4 = (int)paint.measureText("个性签名：");
			int top = area.top + scrollOffset;
			int bottom = area.top + scrollOffset + headerHeight;
			// Rows are drawn while their top lies between one line above the area and the footer,
			// so a partly scrolled row still shows.
			int top2 = area.top - ChatLayout.lineHeight;
			int bottom2 = area.top + area.height - footerHeight;
			int x = area.left + 5;
			// Further drawing is clipped to the area. After the header it is narrowed again to
			// exclude the footer.
			canvas.clipRect(area.left, area.top, area.left + area.width, area.top + area.height, Region.Op.INTERSECT);
			// The header scrolls with the content and is drawn only while some of it is on screen.
			if (bottom > area.top && top < area.top + area.height)
			{
				// 标题栏在显示范围内才绘制
				paint.setARGB(0xff, 0xa4, 0xc0, 0xc0);
				canvas.drawRect(area.left, top, area.left + area.width, bottom, paint);
				// 绘制头像
				FrameCursor img = this.avatar;
				BitmapHolder holder = null;
				if (!FrameCursor.isEmpty(img))
				{
					holder = img.currentFrame();
				}
				if (holder == null || holder.drawable == null)
				{
					holder = TT365.defaultGroupIcon();
				}
				if (holder != null && holder.drawable != null)
				{
					// The avatar is a square slightly smaller than the header, clamped to 20–150
					// pixels and centred in a headerHeight-wide square at the left.
					int w = this.headerHeight - ChatLayout.lineHeight / 4;
					if (w < 20)
					{
						w = 20;
					} else if (w > 150)
					{
						w = 150;
					}
					holder.drawable.setBounds(area.left + (headerHeight - w) / 2, top + (headerHeight - w) / 2, area.left + (headerHeight - w) / 2 + w, top + (headerHeight - w) / 2 + w);
					holder.drawable.draw(canvas);
					// A multi-frame avatar is handed to a pooled tile so it animates between full
					// draws. Claiming a tile raises imageIndex, which arms the repaint timer at
					// the end.
					if ((ChatManager.sending || memberLevel > 0) && FrameCursor.isValid(img))
					{
						// 显示多帧动画效果
						int index = this.imageIndex;
						if (imageCache == null)
						{
							imageCache = new ViewPool();
						}
						Piece tile;
						if (index < imageCache.size)
						{
							tile = ViewPool.get(imageCache, index);
						} else
						{
							tile = new Piece(this.source);
							ViewPool.add(imageCache, tile);
						}
						this.imageIndex++;
						tile.clip = area;
						tile.cursor = img;
						tile.setBounds(area.left + (headerHeight - w) / 2, top + (headerHeight - w) / 2, w, w);
						tile.active = true;
					}
				}
				int w = (int)paint.measureText("更换群头像") + 10;
				int h = ChatLayout.lineHeight + 10;
				int x4 = area.left + area.width -  w - 10;
				int y4 = top + (headerHeight - h) / 2;
				if (isOwner && memberLevel > 0 && changeAvatarBtn != null)
				{
					changeAvatarBtn.setBounds(x4, y4, w, h);
					changeAvatarBtn.draw(canvas);
				}
			} else
			{
				// Once the header scrolls away, the change-avatar button is moved off screen so a
				// tap there cannot hit it.
				if (changeAvatarBtn != null)
				{
					// 超出边界外
					changeAvatarBtn.setBounds(-100, -100, -100, -100);
				}
			}
			int top3 = bottom < area.top ? area.top : bottom;
			paint.setARGB(0xff, 0xff, 0xff, 0xe0);
			canvas.drawRect(area.left, top3, area.left + area.width, area.top + area.height, paint);
			// Rows start one gap below the header. Each row advances y2 by its own height plus the
			// gap, in the order listed in contentHeight.
			int y2 = area.top + scrollOffset + headerHeight + this.gap;
			canvas.clipRect(area.left, area.top, area.left + area.width, area.top + area.height - footerHeight, Region.Op.INTERSECT);
			if (y2 + 4 + ChatLayout.lineHeightBelow2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群ID", x, baseY, tw2);
				canvas.drawText("：", x + tw2, baseY, paint);
				// The hit box starts 3 pixels before the value column and 5 above the text. Its
				// width is then stretched to 10 pixels short of the area's right edge.
				HitBox.setBounds(itemRects[0], x + tx2 - 3, y2 - 5, tw2 + 15, ChatLayout.lineHeight + 10);
				itemRects[0].width = area.left + area.width - 10 - itemRects[0].left;
				// 群ID允许编辑
				drawItem(canvas, 0, memberLevel == 2);
				// The ID availability note goes on the line under the ID. draw reserves space for
				// it only at memberLevel 2.
				int y3 = y2 + ChatLayout.lineHeight + 6;
				if (idStatus != -1)
				{
					Paint paint2 = ChatLayout.getPaintBelow2();
					paint2.setARGB(0xff, 0xff, 0, 0xff);
					String str;
					if (idStatus == 0)
					{
						str = "本ID已存在，请采用别的ID！";
					} else
					{
						str = "本ID可用！";
					}
					int x5 = area.left + area.width - 5 - (int)paint2.measureText(str);
					// Depending on how x5 compares with the label columns, the note is drawn
					// either at a fixed offset past the label column or right-aligned at x5.
					canvas.drawText(str, x5 > x + tx4 + tw3 ? x + tx4 + tw2 : x5, y3 + ChatLayout.ascentBelow2, paint2);
				}
			} else
			{
				// A row outside the view gets left and width of −100, so the hit tests in
				// onTouchDown and onTouchUp can never match it.
				itemRects[0].left = -100;
				itemRects[0].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			if (isOwner && memberLevel == 2)
			{
				y2 += ChatLayout.lineHeightBelow2 + 6;
			}
			if (y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群主", x, baseY, tw2);
				canvas.drawText("：", x + tw2, baseY, paint);
				HitBox.setBounds(itemRects[1], x + tx2 - 3, y2 - 5, tw2 + 15, ChatLayout.lineHeight + 10);
				itemRects[1].width = area.left + area.width - 10 - itemRects[1].left;
				drawItem(canvas, 1, memberLevel > 0);
			} else
			{
				itemRects[1].left = -100;
				itemRects[1].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			if (y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群所在地", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[2], x + tx4 - 3, y2 - 5, tw4 + 15, ChatLayout.lineHeight + 10);
				itemRects[2].width = area.left + area.width - 10 - itemRects[2].left;
				drawItem(canvas, 2, memberLevel > 0);
			} else
			{
				itemRects[2].left = -100;
				itemRects[2].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			if (y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群类别", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[3], x + tx4 - 3, y2 - 5, tw4 + 15, ChatLayout.lineHeight + 10);
				itemRects[3].width = area.left + area.width - 10 - itemRects[3].left;
				drawItem(canvas, 3, memberLevel > 0);
			} else
			{
				itemRects[3].left = -100;
				itemRects[3].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			if (y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "关键词", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[4], x + tx4 - 3, y2 - 5, tw4 + 15, ChatLayout.lineHeight + 10);
				itemRects[4].width = area.left + area.width - 10 - itemRects[4].left;
				drawItem(canvas, 4, memberLevel > 0);
			} else
			{
				itemRects[4].left = -100;
				itemRects[4].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			if (y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群标题", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[5], x + tx4 - 3, y2 - 5, tw4 + 15, ChatLayout.lineHeight + 10);
				itemRects[5].width = area.left + area.width - 10 - itemRects[5].left;
				drawItem(canvas, 5, memberLevel > 0);
			} else
			{
				itemRects[5].left = -100;
				itemRects[5].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.gap;
			// The intro row is four lines tall, so it stays drawn while any of its lower three
			// lines is visible.
			if (ChatLayout.lineHeight * 3 + y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群介绍", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[6], x + tx4 - 3, y2 - 5, tw4 + 15, ChatLayout.lineHeight * 4 + 10);
				itemRects[6].width = area.left + area.width - 10 - itemRects[6].left;
				drawItem(canvas, 6, memberLevel > 0);
			} else
			{
				itemRects[6].left = -100;
				itemRects[6].width = -100;
			}
			y2 += ChatLayout.lineHeight * 4 + this.gap;
			if (this.rowHeight * 5 + y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "群规模", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				// The size and permission boxes start on the line below their labels and are
				// indented by tw3 − tw2/2.
				HitBox.setBounds(itemRects[7], x + tw3 - tw2 / 2, ChatLayout.lineHeight + y2, tw4 + 15, this.rowHeight * 5);
				itemRects[7].width = area.left + area.width - 10 - itemRects[7].left;
				drawScaleOptions(canvas, 7, false);
			} else
			{
				itemRects[7].left = -100;
				itemRects[7].width = -100;
			}
			// This skips the label line, the five radio rows and the gap.
			y2 += ChatLayout.lineHeight + this.rowHeight * 5 + this.gap;
			if (this.rowHeight * 2 + y2 >= top2 && y2 < bottom2)
			{
				int baseY = y2 + ChatLayout.ascent;
				paint.setARGB(0xff, 0, 0, 0);
				TT365.drawSpacedText(canvas, paint, "权限", x, baseY, tw4);
				canvas.drawText("：", x + tw4, baseY, paint);
				HitBox.setBounds(itemRects[8], x + tw3 - tw2 / 2, ChatLayout.lineHeight + y2, tw4 + 15, this.rowHeight * 1);
				itemRects[8].width = area.left + area.width - 10 - itemRects[8].left;
				drawApprovalOption(canvas, 8, false);
			} else
			{
				itemRects[8].left = -100;
				itemRects[8].width = -100;
			}
			y2 += ChatLayout.lineHeight + this.rowHeight * 1 + this.gap;
			// The member section exists only for the owner at memberLevel 2. In every other case
			// its hit box is hidden.
			if (isOwner && memberLevel == 2)
			{
				if (ChatLayout.lineHeight * 6 + y2 >= top2 && y2 < bottom2)
				{
					int baseY = y2 + ChatLayout.ascent;
					paint.setARGB(0xff, 0, 0, 0);
					TT365.drawSpacedText(canvas, paint, "群成员", x, baseY, tw4);
					canvas.drawText("：", x + tw4, baseY, paint);
					HitBox.setBounds(itemRects[9], tw2 / 2 + x, ChatLayout.lineHeight + y2 + 10, tw4 + 15, this.rowHeight * 8);
					itemRects[9].width = area.left + area.width - 10 - itemRects[9].left;
					ChatLayout.getSizePaint();
					if (memberLevel == 2)
					{
						int listTop = itemRects[9].top;
						int listLeft = itemRects[9].left;
						int btnWidth = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
						// The row width is split into the member list on the left, a button column
						// btnWidth wide with pad on either side, and the friend list on the right,
						// each list taking half of what remains.
						int pad = ChatLayout.lineHeight * 2 / 5;
						memberListArea.left = listLeft;
						memberListArea.top = listTop;
						int listsWidth = area.left + area.width - 4 - listLeft - pad * 2 - btnWidth;
						memberListArea.width = listsWidth / 2;
						memberListArea.height = this.rowHeight * 8;
						// The friend list starts right after the member list, the two pads and the
						// button column.
						friendListArea.left = btnWidth + (pad * 2 + (memberListArea.left + memberListArea.width));
						friendListArea.top = listTop;
						friendListArea.width = listsWidth / 2;
						friendListArea.height = this.rowHeight * 8;
						if (memberLevel == 2)
						{
							memberList.itemHeight = this.rowHeight;
							friendList.itemHeight = this.rowHeight;
							// 群成员列表
							memberList.setBounds(memberListArea.left, memberListArea.top, memberListArea.width, memberListArea.height);
							// 可选成员列表
							friendList.setBounds(friendListArea.left, friendListArea.top, friendListArea.width, friendListArea.height);
							// The viewport is the area above the footer, so a scrolled list is cut
							// off at the footer instead of drawing over it.
							memberList.setViewport(area.left, area.top, area.width, area.height - footerHeight);
							friendList.setViewport(area.left, area.top, area.width, area.height - footerHeight);
							// 按钮位于两个列表之间，垂直居中
							int x1 = memberListArea.left + memberListArea.width;
							int x2 = friendListArea.left;
							int y1 = memberListArea.top;
							int y3 = memberListArea.top + memberListArea.height;
							int size = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
							int space = ChatLayout.lineHeight;
							int bx = x1 + (x2 - x1 - size) / 2;
							// The four buttons and their spacing are centred on the list height.
							// For example, lineHeight 20 makes size 30 and space 20, so the stack
							// is 4 × 30 + 4 × 20 = 200 high; in a 264-high list it starts 32
							// pixels down.
							int by = (y3 - y1 - size * 4 - space * 3 - space) / 2 + y1;
							moveOneLeftBtn.setBounds(bx, by, size, size);
							by += size + space;
							moveAllLeftBtn.setBounds(bx, by, size, size);
							by += size + space + space;
							// The extra space added before this button separates the two "move to
							// members" buttons from the two "remove" buttons.
							moveOneRightBtn.setBounds(bx, by, size, size);
							moveAllRightBtn.setBounds(bx, by + (size + space), size, size);
						}
						memberList.draw(canvas);
						friendList.draw(canvas);
						moveOneLeftBtn.draw(canvas);
						moveAllLeftBtn.draw(canvas);
						moveOneRightBtn.draw(canvas);
						moveAllRightBtn.draw(canvas);
					}
				} else
				{
					// When the member section scrolls away, the lists and buttons move off screen
					// so touches cannot reach them.
					itemRects[9].left = -100;
					itemRects[9].width = -100;
					if (memberList != null)
					{
						memberList.setBounds(-100, -100, -100, -100);
					}
					if (friendList != null)
					{
						friendList.setBounds(-100, -100, -100, -100);
					}
					if (moveOneLeftBtn != null)
					{
						moveOneLeftBtn.setBounds(-100, -100, -100, -100);
					}
					if (moveAllLeftBtn != null)
					{
						moveAllLeftBtn.setBounds(-100, -100, -100, -100);
					}
					if (moveOneRightBtn != null)
					{
						moveOneRightBtn.setBounds(-100, -100, -100, -100);
					}
					if (moveAllRightBtn != null)
					{
						moveAllRightBtn.setBounds(-100, -100, -100, -100);
					}
				}
			} else
			{
				itemRects[9].left = -100;
				itemRects[9].width = -100;
			}
			// The clip is reset to the full screen so the scrollbar and footer can be drawn
			// outside the content clip.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			// 绘制滚动条
			if (contentHeight > area.height - footerHeight || scrollOffset != 0)
			{
				// The bar's position and length are the visible height scaled by the content
				// height. For example, with 600 visible, contentHeight 1200 and scrollOffset −300,
				// the bar starts 150 pixels down and is 300 long.
				int barTop = (area.height - footerHeight) * (0 - scrollOffset) / contentHeight + area.top;
				int barHeight = (area.height - footerHeight) * (area.height - footerHeight) / contentHeight;
				int barWidth = TT365.scrollBarWidth();
				paint.setARGB(0xff, 0, 0xc0, 0xc0);
				canvas.drawRect(area.left + area.width - 1 - barWidth, barTop, area.left + area.width - 1, barTop + barHeight, paint);
			}
			// 绘制底部状态栏背景
			paint.setARGB(0xff, 0xc0, 0xc0, 0xc0);
			canvas.drawRect(area.left + 1, area.top + area.height - footerHeight - 1, area.left + area.width - 1, area.top + area.height - 1, paint);
			// The owner sees edit when read-only and submit when editing, beside close. Everyone
			// else sees only close.
			if (isOwner)
			{
				// 群主：编辑按钮或提交按钮，以及关闭按钮
				if (memberLevel == 0)
				{
					editBtn.draw(canvas);
				} else
				{
					submitBtn.draw(canvas);
				}
				closeBtn.draw(canvas);
			} else
			{
				// 其他用户，只需绘制关闭按钮
				closeBtn.draw(canvas);
			}
			// An animating avatar needs another frame, so a one-shot repaint is armed for 80 ms
			// later.
			if (this.imageIndex > 0)
			{
				scheduleRepaint();
			}
		} catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when a selection changes in either list. Only the transfer buttons depend on
	 * selection, so only they are refreshed.
	 */
	@Override
	public final void deliver(TreeNode item, ScrollListView list)
	{
		// 群成员列表或好友列表的选择更改了
		if (memberLevel == 2 && item != null)
		{
			if (list == memberList)
			{
				refreshButtons(true);
			} else if (list == friendList)
			{
				refreshButtons(true);
			}
		}
	}
	
	/**
	 * Copies a stored group record into the editable fields. groupNumber is split into the four
	 * location codes, and the type byte is split into the permission booleans.
	 */
	public final void loadGroupInfo(BookDetail group)
	{
		groupId = group.title;
		groupNumber = group.updateTime;
		// The eight bytes are read as four shorts at offsets 0, 2, 4 and 6, mirroring the order
		// saveGroupInfo writes them: province, city, industry, tag.
		byte[] bytes = ByteCodec.encodeLong(groupNumber);
		provinceIndex = ByteCodec.decodeShort(bytes, 0);
		cityIndex = ByteCodec.decodeShort(bytes, 2);
		industryIndex = ByteCodec.decodeShort(bytes, 4);
		tagIndex = ByteCodec.decodeShort(bytes, 6);
		categoryChoice = group.status;
		// A stored category of 0 or below would index categoryNames at −1, so it is raised to the
		// first category.
		if (categoryChoice <= 0)
		{
			categoryChoice = 1;
		}
		keywords = group.category;
		title = group.author;
		intro = group.summary;
		permissionFlags = group.type;
		// scaleIndex changes only when rowLimit equals one of the five options exactly. Any other
		// limit keeps the previous selection.
		for (int i = 0; i < scaleOptions.length; i++)
		{
			if (group.rowLimit == scaleOptions[i])
			{
				scaleIndex = i;
				break;
			}
		}
		// 解析权限标记
		if (permissionFlags >= 16)
		{
			// The flags are peeled off from the highest value down. For example, 13 gives search
			// (13 − 8 = 5), photo sharing (5 − 4 = 1), no member chat, and invite approval (1 − 1
			// = 0).
			allowRecommend = true;
			permissionFlags -= 16;
		} else
		{
			allowRecommend = false;
		}
		if (permissionFlags >= 8)
		{
			allowSearch = true;
			permissionFlags -= 8;
		} else
		{
			allowSearch = false;
		}
		if (permissionFlags >= 4)
		{
			allowPhotoShare = true;
			permissionFlags -= 4;
		} else
		{
			allowPhotoShare = false;
		}
		if (permissionFlags >= 2)
		{
			allowMemberChat = true;
			permissionFlags -= 2;
		} else
		{
			allowMemberChat = false;
		}
		if (permissionFlags > 0)
		{
			allowInviteApproval = true;
			permissionFlags--;
		} else
		{
			allowInviteApproval = false;
		}
	}
	
	public static HitBox touchArea = new HitBox();
	/**
	 * Static, so the row being edited is shared with onItemClick and with applyInputText, which
	 * applies keyboard input when it returns. −1 means nothing is being edited.
	 */
	public static int editTarget = -1;
	/**
	 * The text handed to the input field when it opens, taken from the field being edited.
	 */
	public static String editText = "";
	/**
	 * Returns false whenever an overlay covers the view. Otherwise it reports whether the plaza
	 * screen is the selected listener.
	 */
	public static boolean isChatScreenShown()
	{
		if (TT365View.overlay != null)
		{
			// 覆盖
			return false;
		}
		return TT365View.isSelectedListener(TT365View.plazaScreen);
	}
	public static boolean isLocked()
	{
		return false;
	}
	/**
	 * Ownership is decided once, from the owner's name. Only the owner gets popups and the edit,
	 * submit and change-avatar buttons, so for anyone else those stay null and every use of them
	 * is guarded by isOwner.
	 */
	public GroupInfoScreen(String ownerId, int memberLevel, int source)
	{
		this.ownerId = ownerId;
		this.memberLevel = memberLevel;
		this.source = source;
		if (ownerId.equals(TT365.currentName))
		{
			this.isOwner = true;
		}
		// 加载所在地列表
		TT365.loadLocationLists();
		// Icon loading errors are swallowed so the screen still opens.
		try
		{
			// 准备图标
			this.radioIcon = new BitmapHolder();
			this.radioCheckedIcon = new BitmapHolder();
			this.checkIcon = new BitmapHolder();
			BitmapHolder.loadFromAssets(radioIcon, TT365.mainView.getResources().getAssets(), "images/radio.png", 1);
			BitmapHolder.loadFromAssets(radioCheckedIcon, TT365.mainView.getResources().getAssets(), "images/radiochk.png", 1);
			BitmapHolder.loadFromAssets(checkIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
		} catch(Throwable e)
		{
		}
		if (this.isOwner)
		{
			provincePopup = new ScrollableList(0, ChatLayout.lineHeight / 2, source);
			provincePopup.labels = new String[0];
			provincePopup.listener = this;
			provincePopup.dragging = false;
			cityPopup = new ScrollableList(0, ChatLayout.lineHeight / 2, source);
			cityPopup.labels = new String[0];
			cityPopup.listener = this;
			cityPopup.dragging = false;
			// At level 2 the friend list is filled from TT365.collectFriends, and the member list
			// starts with the current user, whom ">" will not remove.
			if (memberLevel == 2)
			{
				// 群成员列表
				memberList = new ScrollListView(0, source);
				friendList = new ScrollListView(0, source);
				memberList.listener = this;
				friendList.listener = this;
				// 填充好友列表
				ArrayList list = TT365.collectFriends(null);
				friendList.items = list;
				friendList.dirty = true;
				// 群成员中先加入自己
				memberList.items.add(TT365.currentItem);
				memberList.dirty = true;
				
				// Buttons are enabled from the initial lists without a repaint, because nothing
				// has been drawn yet.
				refreshButtons(false);
			}
			editBtn = new CellView("编辑", source);
			// Edit shows only in read-only mode; submit and change-avatar show only while editing.
			if (memberLevel <= 0)
			{
				editBtn.visible = true;
			} else
			{
				editBtn.visible = false;
			}
			changeAvatarBtn = new CellView("更换群头像", source);
			if (isOwner && memberLevel > 0)
			{
				changeAvatarBtn.visible = true;
			} else
			{
				changeAvatarBtn.visible = false;
			}
			submitBtn = new CellView("提交", source);
			if (memberLevel > 0)
			{
				submitBtn.visible = true;
			} else
			{
				submitBtn.visible = false;
			}
		}
		// Every hit box exists before the first draw, so hit tests never meet a null entry.
		for (int i = 0; i < itemRects.length; i++)
		{
			itemRects[i] = new HitBox();
		}
		closeBtn = new CellView("关闭", source);
		closeBtn.visible = true;
	}
	@Override
	public final void layoutTopBox()
	{
	}

	
	/**
	 * Called with scroll steps while a drag is active. event.height is the vertical step. The
	 * offset is kept between the lowest value that still shows the content's end and 0. For
	 * example, area 700, header 50 and contentHeight 1200 allow −550 to 0. The screen repaints
	 * only when the offset actually changes.
	 */
	@Override
	public final void onItemAction(Layout event, int timeDiff)
	{
		if (scrolling)
		{
			int dy = event.height; // 移动距离
			if (dy != 0)
			{
				int scrollOffset = this.scrollOffset;
				scrollOffset += dy;
				if (area.height - headerHeight - scrollOffset > contentHeight)
				{
					scrollOffset = area.height - headerHeight - contentHeight;
				}
				if (scrollOffset > 0)
				{
					scrollOffset = 0;
				}
				if (this.scrollOffset != scrollOffset)
				{
					this.scrollOffset = scrollOffset;
					repaintScreen();
				}
			}
		}
	}

	/**
	 * Releases the previous avatar before loading the new one. The file is kept so saveGroupInfo
	 * can read its bytes for upload.
	 */
	@Override
	public final void onFileChosen(File newFile)
	{
		try
		{
			// 选择文件
			FrameCursor.release(this.avatar);
			this.avatarFile = newFile;
			this.avatar = FrameCursor.load(avatarFile);
			repaintScreen();
		} catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Saves the group as a local record and creates the friend group from the current member list.
	 * The submitted flag lets this run only once, even if it is called again. Errors are printed,
	 * not rethrown.
	 */
	public final void submitGroup(boolean isEdit, long sequence)
	{
		try
		{
			if (submitted)
			{
				return;
			}
			submitted = true;
			BookDetail group = new BookDetail();
			group.title = groupKey;
			group.id = groupStamp;
			group.updateTime = this.groupNumber;
			if (categoryChoice <= 0)
			{
				categoryChoice = 1;
			}
			group.status = (short)categoryChoice;
			group.category = keywords;
			group.author = title;
			group.summary = intro;
			// permissionFlags and maxMembers hold what saveGroupInfo last computed, so saving
			// after a submit stores the values that were sent.
			group.type = (byte)permissionFlags;
			group.rowLimit = (short)maxMembers;
			group.iconData = this.avatarBytes;
			group.cover = "";
			group.publisher = ownerId;
			group.lastRead = groupStamp;
			group.sequence = sequence;
			group.storageFlag = 1; // beside the details the group-info reply saves, where 群详情 reads them
			BookDetail.saveDetail(group, sequence);
			TT365.createFriendGroup(group, memberList.items);
		} catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Each tick applies any finished keyboard input and, if something changed, asks the main view
	 * for a redraw.
	 */
	@Override
	public final void tick()
	{
		if (applyInputText())
		{
			TT365.mainView.isReady2();
		}
	}
	
	public Timer           repaintTimer = null;
	public PeriodicTask     repaintTask = null;
	/**
	 * Cancels the pending repaint timer and drops both references, so scheduleRepaint can arm a
	 * new one.
	 */
	private void stopRedraw()
	{
		try
		{
			if (repaintTimer != null)
			{
				repaintTimer.cancel();
			}
		} catch(Throwable e)
		{
		}
		repaintTask = null;
		repaintTimer = null;
	}
	// 开始重绘动画
	public final void scheduleRepaint()
	{
		// At most one timer is pending at a time, and none is armed once release has set closing.
		// The task runs once after 80 ms.
		if (!closing && repaintTimer == null)
		{
			repaintTimer = new Timer();
			repaintTask = new PeriodicTask(this);
			repaintTimer.schedule(repaintTask, 80L);
		}
	}
	/**
	 * Redraws the whole area, but only after the surface view has counted its minimum frames.
	 * Before stage 3 the request is passed to the surface view instead. The canvas is posted only
	 * if it was locked, and all errors are swallowed.
	 */
	final void repaintScreen()
	{
		try
		{
			if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames))
			{
				if (TT365.surfaceView.stage < 3)
				{
					TT365.surfaceView.isReady2();
				} else
				{
					boolean locked = false;
					Canvas c = null;
					try
					{
						c = TT365.surfaceView.holder.lockCanvas(new Rect(area.left, area.top, area.left + area.width, area.top + area.height));
						if (c != null)
						{
							locked = true;
							draw(c);
						}
					} catch(Throwable e)
					{
					}
					if (locked)
					{
						try
						{
							TT365.surfaceView.holder.unlockCanvasAndPost(c);
						} catch (Throwable e)
						{
						}
					}
				}
			}
		} catch(Throwable e)
		{
		}
	}
	/**
	 * 处理输入框中输入的内容
	 */
	private boolean applyInputText()
	{
		// Consumes a finished input, signalled by TT365.inputResult > 0. It writes the text into
		// the field named by editTarget, closes the input, clears editTarget and reports that a
		// redraw is needed. Rows 2 and 3 are set from popups, so their text is ignored here.
		boolean needRedraw = false;
		if (TT365.inputResult > 0)
		{
			boolean ok = TT365.inputResult > 0;
			if (ok)
			{
				String str = TT365.inputField.getText().toString();
				if (str == null) str = "";
				if (editTarget == 0) // 群ID
				{
					groupId = str;
					// Clearing the ID hides the availability note. A new non-empty ID clears the
					// old status and sends a query holding the length-prefixed ID and the current
					// user's name, one after the other.
					if (groupId.length() <= 0)
					{
						// 群ID为空
						idStatus = -1;
					} else if (!lastGroupId.equals(groupId))
					{
						try
						{
							// 群ID改变了，查询是否可用
							idStatus = -1;
							DataBlock p = new DataBlock();
							p.type = (byte)0x51;
							byte[] buf1 = ByteCodec.encodeUtf8Prefixed(groupId);
							byte[] buf2 = ByteCodec.encodeUtf8Prefixed(TT365.currentName);
							p.data = new byte[buf1.length + buf2.length];
							System.arraycopy(buf1, 0, p.data, 0, buf1.length);
							System.arraycopy(buf2, 0, p.data, buf1.length, buf2.length);
							// lastGroupId is updated before sending, so the same ID is not queried
							// again even if this send throws.
							lastGroupId = groupId;
							ChatManager.sendMessage(p);
						} catch(Throwable e)
						{
						}
					}
				} else if (editTarget == 4) // 关键词
				{
					keywords = str;
				} else if (editTarget == 5) // 群标题
				{
					title = str;
				} else if (editTarget == 6) // 群介绍
				{
					intro = str;
				}
			}
			// Detaches the keyboard and tells the view to hide the input, with "N" in place of the
			// "Y" + id used to open it.
			TT365.keyboardCallback = null;
			TT365.mainView.postEvent("TT_InputE", "N");
			editTarget = -1;
			needRedraw = true;
		}
		return needRedraw;
	}
	/**
	 * Builds and sends the group's update message. bodyLength is totalled first and must match the
	 * writes below exactly, otherwise arraycopy runs past the array. Layout: byte 1; a one-byte
	 * length and bytes for latString and for lngText; the prefixed ID; four 2-byte codes; a 2-byte
	 * category; prefixed keywords, title and intro; 2-byte size; 1-byte flags; 2-byte member
	 * count; prefixed member keys; 4-byte avatar length; avatar bytes.
	 */
	private void saveGroupInfo()
	{
		byte[] buf1 = TT365.latString.getBytes();
		byte[] buf2 = TT365.lngText.getBytes();
		int bodyLength = 1 + (1 + buf1.length) + (1 + buf2.length);
		byte[] groupIdBytes = ByteCodec.encodeUtf8Prefixed(this.groupId);
		// 群ID与所在地代码、类别
		bodyLength += groupIdBytes.length + 8 + 2;
		// 关键词、群标题、群介绍
		byte[] keywordsBytes = ByteCodec.encodeUtf8Prefixed(keywords);
		bodyLength += keywordsBytes.length;
		byte[] titleBytes = ByteCodec.encodeUtf8Prefixed(title);
		bodyLength += titleBytes.length;
		byte[] introBytes = ByteCodec.encodeUtf8Prefixed(intro);
		// The final 2 + 1 + 2 are the size, flags and member count. For example, latString and
		// lngText of 4 and 5 bytes, prefixed ID 6, keywords 5, title 7, intro 9, two member keys
		// of 4 and no avatar total 6 + 6 + 6 + 10 + 21 + 5 + 8 + 4 = 66.
		bodyLength += introBytes.length + 2 + 1 + 2;
		ArrayList<MessageBundle> managers = new ArrayList<MessageBundle>();
		if (memberLevel == 2 && memberList != null)
		{
			// Member keys are collected under the list lock, so their count and bytes match what
			// is later written.
			synchronized(this.memberList)
			{
				for (int i = 0; i < memberList.items.size(); i++)
				{
					TreeNode item = (TreeNode)memberList.items.get(i);
					MessageBundle admin = new MessageBundle();
					admin.firstPart = ByteCodec.encodeUtf8Prefixed(item.key);
					managers.add(admin);
					bodyLength += admin.firstPart.length;
				}
			}
		}
		bodyLength += 4; // 头像长度
		if (avatarFile != null)
		{
			bodyLength += (int)avatarFile.length();
		}
		DataBlock p = new DataBlock();
		// The message type depends on whether the owner is at memberLevel 1 or any other level.
		if (this.memberLevel == 1)
		{
			p.type = (byte)0x68;
		} else
		{
			p.type = (byte)0x52;
		}
		p.data = new byte[bodyLength];
		p.data[0] = 1;
		p.data[1] = (byte)buf1.length;
		System.arraycopy(buf1, 0, p.data, 2, buf1.length);
		int k = 2 + buf1.length;
		p.data[k] = (byte)buf2.length;
		k++;
		System.arraycopy(buf2, 0, p.data, k, buf2.length);
		k += buf2.length;
		// 填充群ID
		System.arraycopy(groupIdBytes, 0, p.data, k, groupIdBytes.length);
		k += groupIdBytes.length;
		// 填充国家、城市等代码
		byte[] tmp = ByteCodec.encodeUnsignedShort(this.provinceIndex);
		// Each code is written as 2 bytes, in the order loadGroupInfo reads them back.
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		tmp = ByteCodec.encodeUnsignedShort(this.cityIndex);
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		tmp = ByteCodec.encodeUnsignedShort(this.industryIndex);
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		tmp = ByteCodec.encodeUnsignedShort(this.tagIndex);
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		// 以上四个代码共8字节
		this.groupNumber = ByteCodec.decodeLong(p.data, k - 8);
		// 类别
		tmp = ByteCodec.encodeUnsignedShort(this.categoryChoice);
		// Reading the eight code bytes just written back into groupNumber keeps it matching the
		// location that was sent.
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		System.arraycopy(keywordsBytes, 0, p.data, k, keywordsBytes.length);
		k += keywordsBytes.length;
		System.arraycopy(titleBytes, 0, p.data, k, titleBytes.length);
		k += titleBytes.length;
		System.arraycopy(introBytes, 0, p.data, k, introBytes.length);
		k += introBytes.length;
		// 人数规模字段
		this.maxMembers = scaleOptions[this.scaleIndex];
		// 权限标记字节
		this.permissionFlags = 0;
		// Rebuilt from the booleans, not taken from loadGroupInfo. For example, invite approval
		// plus search gives 1 + 8 = 9.
		if (allowInviteApproval) permissionFlags += 1; // 允许邀请批准
		if (allowMemberChat) permissionFlags += 2;
		if (allowPhotoShare) permissionFlags += 4;
		if (allowSearch) permissionFlags += 8;
		if (allowRecommend) permissionFlags += 16;
		tmp = ByteCodec.encodeUnsignedShort(this.maxMembers);
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		p.data[k] = (byte)this.permissionFlags;
		k += 1;
		// 群成员数量
		tmp = ByteCodec.encodeUnsignedShort(managers.size());
		// The count comes from the same list whose keys were measured above, so the count and the
		// keys agree.
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		for (int i = 0; i < managers.size(); i++)
		{
			MessageBundle admin = managers.get(i);
			System.arraycopy(admin.firstPart, 0, p.data, k, admin.firstPart.length);
			k += admin.firstPart.length;
		}
		int avatarLength = 0;
		if (avatarFile != null)
		{
			// The avatar file length was read once for bodyLength and is read again here for the
			// length field and the buffer.
			avatarLength = (int)avatarFile.length();
		}
		// 头像字节数
		tmp = ByteCodec.encodeInt(avatarLength);
		System.arraycopy(tmp, 0, p.data, k, tmp.length);
		k += tmp.length;
		// 头像
		if (this.avatarFile != null)
		{
			// 群头像图像数据
			avatarBytes = new byte[avatarLength];
			FileInputStream input = null;
			try
			{
				input = new FileInputStream(avatarFile);
				// If reading the file throws, a failure dialog is shown and nothing is sent.
				input.read(avatarBytes);
			} catch(Throwable e)
			{
				FileUtil.syncAndClose(input);
				TT365.mainView.showDialog("提交失败！", 0, null);
				return;
			}
			FileUtil.syncAndClose(input);
			System.arraycopy(avatarBytes, 0, p.data, k, avatarBytes.length);
		}
		// 发送数据包
		TT365.mainView.postEventWithLevel(TT365.strings.lookup("wait"), TT365.strings.lookup("Committing..."), TT365View.waitType);
		// The wait notice is shown before sending. If the send throws, the view is resumed and the
		// failure dialog replaces it.
		try
		{
			ChatManager.sendMessage(p);
		} catch(Throwable e)
		{
			try
			{
				TT365.mainView.resume();
				TT365.mainView.showDialog("提交失败！", 0, null);
			} catch(Throwable ex)
			{
			}
		}
	}
	/**
	 * Routes a drag in the same priority order as onTouchDown. Only a press that started scrolling
	 * moves the content, and only after the finger has moved at least one line vertically.
	 */
	public final void onTouchMove(int x, int y)
	{
		if (cityPopup != null && cityPopup.dragging && cityPopup.touching)
		{
			cityPopup.onDrag(x, y);
		} else if (provincePopup != null && provincePopup.dragging && provincePopup.touching)
		{
			provincePopup.onDrag(x, y);
		} else if (isOwner && memberLevel == 2 && memberList.touching)
		{
			// 交给群成员列表处理
			memberList.onTouchMove(x, y);
		} else if (isOwner && memberLevel == 2 && friendList.touching)
		{
			// 交给好友列表处理
			friendList.onTouchMove(x, y);
		} else if (touchPressed)
		{
			if (!scrolling)
			{
				int dy = y > touchY ? y - touchY : touchY - y;
				int dx = x > touchX ? touchX : touchX;
				if (dy < ChatLayout.lineHeight)
				{
					return;
				}
				scrolling = true;
				// Once a drag becomes a scroll, the pressed row is deselected and redrawn, so
				// lifting the finger does not open it.
				int last = selectedItem;
				selectedItem = -1;
				if (last < 7)
				{
					repaintItem(last, true);
				}
			}
			touchX = x;
			touchY = y;
			Layout event = new Layout();
			// Move points use flags 1 and carry the milliseconds since the press, so the scroller
			// can work out speed.
			event.flags = 1;
			event.left = x;
			event.top = y;
			event.index = (int)(System.currentTimeMillis() - touchDownTime);
			TT365.scroller.addPoint(event);
			consumed = false;
		}
	}
	/**
	 * Completes a press. A popup being dragged gets the release first. Then each pressed button
	 * acts only if the finger is still inside it. Then a list or scroll gesture ends. Otherwise a
	 * pressed row acts if the release lands in the same row.
	 */
	public final void onTouchUp(int x, int y)
	{
		touchActive = false;
		if (cityPopup != null && cityPopup.dragging && cityPopup.touching)
		{
			cityPopup.onRelease(x, y);
		} else if (provincePopup != null && provincePopup.dragging && provincePopup.touching)
		{
			provincePopup.onRelease(x, y);
		} else if (isOwner && memberLevel == 0 && editBtn != null && editBtn.disabled)
		{
			// Edit moves to memberLevel 1, not 2, so the ID stays read-only and the member lists
			// stay hidden.
			editBtn.disabled = false;
			editBtn.drawToSurface();
			if (editBtn.containsPoint(x, y))
			{
				// 进入编辑模式
				this.memberLevel = 1;
				repaintScreen();
			}
		} else if (isOwner && memberLevel > 0 && submitBtn != null && submitBtn.disabled)
		{
			submitBtn.disabled = false;
			submitBtn.drawToSurface();
			if (submitBtn.containsPoint(x, y))
			{
				try
				{
					// 判断各项内容合法性
					if (groupId == null) groupId = "";
					// Checks run in this order, and each failure shows a dialog and stops: ID
					// present, not marked taken, at most 20 characters; title present; keywords at
					// most 100; title at most 40; intro at most 200. Trimmed values are stored
					// back into the fields.
					groupId = groupId.trim();
					if (groupId.length() <= 0)
					{
						TT365.mainView.showDialog("请输入群ID！", 0, null);
						return;
					} else if (idStatus == 0)
					{
						TT365.mainView.showDialog("您所填写的群ID已被使用了，请采用别的群ID。", 0, null);
						return;
					} else if (groupId.length() > 20)
					{
						TT365.mainView.showDialog("群ID的长度不能超过20个字符！", 0, null);
						return;
					}
					if (title == null) title = "";
					title = title.trim();
					if (title.length() <= 0)
					{
						TT365.mainView.showDialog("请输入群标题！", 0, null);
						return;
					}
					if (keywords == null) keywords = "";
					keywords = keywords.trim();
					if (keywords.length() > 100)
					{
						TT365.mainView.showDialog("关键词的总长度不能超过100个字符！", 0, null);
						return;
					}
					if (title == null) title = "";
					title = title.trim();
					if (title.length() > 40)
					{
						TT365.mainView.showDialog("群标题的长度不能超过40个字符！", 0, null);
						return;
					}
					if (intro == null) intro = "";
					intro = intro.trim();
					if (intro.length() > 200)
					{
						TT365.mainView.showDialog("群介绍的长度不能超过200个字符！", 0, null);
						return;
					}
					saveGroupInfo();
				} catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		} else if (isOwner && memberLevel > 0 && changeAvatarBtn != null && changeAvatarBtn.disabled)
		{
			changeAvatarBtn.disabled = false;
			changeAvatarBtn.drawToSurface();
			if (changeAvatarBtn.containsPoint(x, y))
			{
				try
				{
					// 选择群头像图像文件
					ImagePickerPanel picker = new ImagePickerPanel("TouXiang", new ArgbColor(0, true));
					// The picker calls onFileChosen on this screen.
					picker.callback = this;
					avatarPicker = picker;
					TT365View.setOverlay(picker, true);
				} catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		} else if (closeBtn.disabled)
		{
			closeBtn.disabled = false;
			closeBtn.drawToSurface();
			if (closeBtn.containsPoint(x, y))
			{
				// Closing clears BackgroundScreen.errorScreen, releases this screen's bitmaps and
				// timer, and then notifies the parent.
				BackgroundScreen.errorScreen = null;
				TT365.mainView.isReady2();
				release();
				if (parentScreen != null)
				{
					parentScreen.onDone();
				}
			}
		} else if (isOwner && memberLevel == 2 && moveOneLeftBtn.disabled)
		{
			moveOneLeftBtn.disabled = false;
			moveOneLeftBtn.drawToSurface();
			if (moveOneLeftBtn.containsPoint(x, y))
			{
				// 把选中的好友加入群成员列表
				TreeNode item;
				// The friend is read under the friend lock, and the member list is changed
				// afterwards under its own lock, so both locks are never held at once.
				synchronized(friendList)
				{
					if (friendList.focusIndex != -1 && friendList.focusIndex < friendList.items.size())
					{
						item = (TreeNode)friendList.items.get(friendList.focusIndex);
					} else
					{
						item = null;
					}
				}
				if (item != null)
				{
					synchronized(memberList)
					{
						// Members are compared by key, so adding someone who is already a member
						// does nothing.
						boolean exists = false;
						for (int i = 0; i < memberList.items.size(); i++)
						{
							TreeNode member = (TreeNode)memberList.items.get(i);
							if (item.key.equals(member.key))
							{
								exists = true;
								break;
							}
						}
						if (!exists)
						{
							memberList.items.add(item);
							// Focus is clamped into the list, for example from −1 to 0 when the
							// first friend is added.
							if (memberList.focusIndex < 0)
							{
								memberList.focusIndex = 0;
							}
							if (memberList.focusIndex > memberList.items.size() - 1)
							{
								memberList.focusIndex = memberList.items.size() - 1;
							}
							memberList.invalidate();
						}
					}
					refreshButtons(true);
				}
			}
		} else if (isOwner && memberLevel == 2 && moveAllLeftBtn.disabled)
		{
			moveAllLeftBtn.disabled = false;
			moveAllLeftBtn.drawToSurface();
			if (moveAllLeftBtn.containsPoint(x, y))
			{
				// 把全部好友加入群成员列表
				ArrayList list = new ArrayList<>();
				// The friends are copied first, so the member list can be rebuilt under its own
				// lock alone.
				synchronized(friendList)
				{
					for (int i = 0; i < friendList.items.size(); i++)
					{
						list.add((TreeNode)friendList.items.get(i));
					}
				}
				synchronized(memberList)
				{
					// The member list is rebuilt as the current user followed by every friend.
					// Earlier members who are not friends are dropped.
					memberList.items.clear();
					memberList.items.add(TT365.currentItem);
					for (int i = 0; i < list.size(); i++)
					{
						TreeNode item = (TreeNode)list.get(i);
						memberList.items.add(item);
					}
					memberList.dirty = true;
					if (memberList.focusIndex < 0)
					{
						memberList.focusIndex = 0;
					}
					if (memberList.focusIndex > memberList.items.size() - 1)
					{
						memberList.focusIndex = memberList.items.size() - 1;
					}
					memberList.invalidate();
				}
				refreshButtons(true);
			}
		} else if (isOwner && memberLevel == 2 && moveOneRightBtn.disabled)
		{
			moveOneRightBtn.disabled = false;
			moveOneRightBtn.drawToSurface();
			if (moveOneRightBtn.containsPoint(x, y))
			{
				// 把选中的成员移出群成员列表
				synchronized(memberList)
				{
					if (memberList.focusIndex != -1 && memberList.focusIndex < memberList.items.size())
					{
						TreeNode item = (TreeNode)memberList.items.get(memberList.focusIndex);
						// The current user, matched by name, must stay a member.
						if (item != null && item.key.equals(TT365.currentName))
						{
							TT365.mainView.showDialog("群成员里一定有您自己，不能移去！", 0, null);
							return;
						}
						memberList.items.remove(memberList.focusIndex);
						memberList.dirty = true;
						// After removing the last row, focus moves back to the new last row, or to
						// −1 if the list is empty.
						if (memberList.focusIndex > memberList.items.size() - 1)
						{
							memberList.focusIndex = memberList.items.size() - 1;
						}
						memberList.invalidate();
					}
				}
				refreshButtons(true);
			}
		} else if (isOwner && memberLevel == 2 && moveAllRightBtn.disabled)
		{
			moveAllRightBtn.disabled = false;
			moveAllRightBtn.drawToSurface();
			if (moveAllRightBtn.containsPoint(x, y))
			{
				// 群成员列表只保留自己
				synchronized(memberList)
				{
					// Resets the members to the current user alone.
					memberList.items.clear();
					memberList.items.add(TT365.currentItem);
					memberList.focusIndex = 0;
					memberList.invalidate();
				}
				refreshButtons(true);
			}
		} else if (isOwner && memberLevel == 2 && memberList.touching)
		{
			memberList.onTouchUp(x, y);
		} else if (isOwner && memberLevel == 2 && friendList.touching)
		{
			friendList.onTouchUp(x, y);
		} else if (touchPressed && scrolling)
		{
			// Ending a scroll sends a point with flags 2 and the total elapsed time, so the
			// scroller can finish with momentum.
			touchPressed = false;
			scrolling = false;
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int)(System.currentTimeMillis() - touchDownTime);
			TT365.scroller.addPoint(event);
		} else
		{
			int item = selectedItem;
			// The selection is cleared whether or not the tap acts, so every press affects at most
			// one release.
			selectedItem = -1;
			if (item != -1)
			{
				if (item < 7)
				{
					repaintItem(item, true);
				}
				// The tap must end in the same row it started in.
				if (itemRects[item].contains(x, y))
				{
					if (item != 2 && item != 3)
					{
						// The ID is a text field only at memberLevel 2. Rows 4–6 are text fields
						// whenever editing. Row 1 never reaches here, because onTouchDown refuses
						// to select it.
						if (item == 0 && memberLevel == 2 || item > 0 && item < 7)
						{
							// 弹出输入框
							editTarget = item;
							// touchArea frames the value box with 3 pixels on each side and 15
							// extra below.
							HitBox.setBounds(touchArea, itemRects[editTarget].left - 3, itemRects[editTarget].top - 4, itemRects[editTarget].width + 6, itemRects[editTarget].height + 15);
							if (item == 0)
							{
								editText = groupId;
							} else if (item == 4)
							{
								editText = keywords;
							} else if (item == 5)
							{
								editText = title;
							} else if (item == 6)
							{
								editText = intro;
							}
							TT365.keyboardCallback = this;
							// The input field opens with the group-info id, and this screen
							// becomes its keyboard callback, so applyInputText later receives the
							// text.
							TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.groupInfo);
							TT365.mainView.release();
						} else if (item == 7)
						{
							// 选择群规模
							int row = (y - itemRects[item].top) / rowHeight;
							// The tapped radio row is (y − top) / rowHeight. For example,
							// rowHeight 33 and a tap 70 below the top give row 2, which is 200
							// members. Tapping the row that is already selected does nothing.
							if (row >= 0 && row < scaleOptions.length && row != scaleIndex)
							{
								scaleIndex = row;
								boolean ok = true;
								Canvas canvas = null;
								try
								{
									// The redraw is clipped to the part of the box between the
									// area top and the footer. If none of it is visible, nothing
									// is locked.
									int top = itemRects[7].top;
									int bottom = itemRects[7].top + itemRects[7].height;
									if (top < area.top)
									{
										top = area.top;
									}
									if (bottom > area.top + area.height - footerHeight)
									{
										bottom = area.top + area.height - footerHeight;
									}
									if (bottom <= top)
									{
										ok = false;
									} else
									{
										canvas = TT365.mainView.holder.lockCanvas(new Rect(itemRects[7].left, top, itemRects[7].left + itemRects[7].width, bottom));
										if (canvas == null)
										{
											ok = false;
										} else
										{
											try
											{
												drawScaleOptions(canvas, 7, true);
											} catch(Throwable e)
											{
											}
										}
									}
								} catch(Throwable e)
								{
									ok = false;
								}
								if (ok)
								{
									try
									{
										TT365.mainView.holder.unlockCanvasAndPost(canvas);
									} catch(Throwable e)
									{
									}
								}
							}
						} else if (item == 8)
						{
							// 切换权限选项
							int row = (y - itemRects[item].top) / rowHeight;
							// Only row 0 passes this test, so only invite approval can be toggled.
							if (row >= 0 && row <= 0)
							{
								if (row == 0)
								{
									allowInviteApproval = !allowInviteApproval;
								} else if (row == 1)
								{
									allowMemberChat = !allowMemberChat;
								} else if (row == 2)
								{
									allowPhotoShare = !allowPhotoShare;
								} else if (row == 3)
								{
									allowSearch = !allowSearch;
								} else if (row == 4)
								{
									allowRecommend = !allowRecommend;
								}
								boolean ok = true;
								Canvas canvas = null;
								try
								{
									int top = itemRects[8].top;
									int bottom = itemRects[8].top + itemRects[8].height;
									if (top < area.top)
									{
										top = area.top;
									}
									if (bottom > area.top + area.height - footerHeight)
									{
										bottom = area.top + area.height - footerHeight;
									}
									if (bottom <= top)
									{
										ok = false;
									} else
									{
										canvas = TT365.mainView.holder.lockCanvas(new Rect(itemRects[8].left, top, itemRects[8].left + itemRects[8].width, bottom));
										if (canvas == null)
										{
											ok = false;
										} else
										{
											try
											{
												drawApprovalOption(canvas, 8, true);
											} catch(Throwable e)
											{
											}
										}
									}
								} catch(Throwable e)
								{
									ok = false;
								}
								if (ok)
								{
									try
									{
										TT365.mainView.holder.unlockCanvasAndPost(canvas);
									} catch(Throwable e)
									{
									}
								}
							}
						}
					} else
					{
						// 所在地或类别，弹出下拉列表
						editTarget = item;
						// For location or category, the popup is filled and positioned, and then
						// redrawn if it was opened.
						loadChoices(item);
						if (provincePopup != null && provincePopup.dragging)
						{
							provincePopup.redraw();
						}
						if (cityPopup != null && cityPopup.dragging)
						{
							cityPopup.redraw();
						}
					}
				}
			}
			// The press is always cleared here, so the next touch starts fresh.
			touchPressed = false;
			scrolling = false;
		}
	}
	
	/**
	 * Stops animation for good, recycles the bitmaps and the avatar, and frees list icons. The
	 * lists exist only at memberLevel 2, so errors while freeing them are swallowed.
	 */
	public final void release()
	{
		closing = true;
		stopRedraw();
		BitmapHolder.recycle(radioIcon);
		radioIcon = null;
		BitmapHolder.recycle(radioCheckedIcon);
		radioCheckedIcon = null;
		BitmapHolder.recycle(checkIcon);
		checkIcon = null;
		FrameCursor.release(avatar);
		avatar = null;
		try
		{
			memberList.recycleIcons();
		} catch(Throwable e)
		{
		}
		try
		{
			friendList.recycleIcons();
		} catch(Throwable e)
		{
		}
	}
}
