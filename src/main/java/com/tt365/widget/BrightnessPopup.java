/*
 * Draws a four-row popup for choosing how brightness changes (keep, brighten by a percentage,
 * darken by a percentage, close) and turns touches into MenuListener calls. draw lays out the row
 * hit boxes and places the two percentage arrows. onTouchDown and onTouchUp test touches against
 * that layout, so a draw must come before touches are handled. A press marks a hovered row or a
 * pressed arrow; the release changes selectedIndex only if it lands on the same target, then
 * reports through onOptionSelected, onValueSelected or onDismiss. redraw repaints only the popup's
 * rectangle on the main view's surface.
 */
package com.tt365.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ArrowButton;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

/**
 * 亮度调节弹出面板
 * 包含: 1.亮度保持原样  2.变亮 [x]%  3.变暗 [x]%  4.关闭
 * 变亮/变暗旁边有下拉框用于选择百分比
 */
public final class BrightnessPopup {

	/**
	 * Shared by every popup: index 0 is drawn for unselected rows and index 1 for the selected
	 * row, so both entries must be set before draw dereferences them.
	 */
	public static BitmapHolder[] icons = new BitmapHolder[2];

	public int mode = 0;

	public Frame bounds = new Frame();
	/**
	 * Height of each row; draw copies it into every itemBounds entry, so a change takes effect on
	 * the next draw.
	 */
	public int rowHeight = 24;
	public MenuListener listener = null;

	// 滑块
	public ArrowButton brightSlider = null;   // 变亮滑块
	public ArrowButton contrastSlider = null;  // 变暗滑块

	// 项目标签
	public String[] labels = {"亮度保持原样", "变亮", "变暗", "关  闭"};

	// 选中/悬停/按下
	public int selectedIndex = 0;
	/**
	 * Reported with item 1 to onOptionSelected and drawn after the brighten label.
	 */
	public int brightness = 0;    // 变亮百分比值
	public int contrast = 0;      // 变暗百分比值
	public int downIndex = -1;
	/**
	 * Row under the finger between press and release, or -1; it drives the highlight in draw, and
	 * a row tap counts only if the release lands on this same row.
	 */
	public int hoverIndex = -1;

	// 点击区域
	public HitBox[] itemBounds = new HitBox[4];

	// 交互
	public boolean dragging = false;
	public boolean pressed = false;

	/** 是否绘制边框 */
	public boolean showFrame = true;

	/**
	 * Arrow size follows the font line height: with lineHeightBelow1 18 the arrows are 12 wide and
	 * 8 high. Item boxes get only a provisional left and height here; draw sets their real
	 * position.
	 */
	public BrightnessPopup(boolean light, int mode) {
		showFrame = true;
		this.mode = mode;
		brightSlider = new ArrowButton(ArrowButton.DIR_DOWN, mode);
		brightSlider.arrowWidth = ChatLayout.lineHeightBelow1 * 2 / 3;
		brightSlider.arrowHeight = brightSlider.arrowWidth * 2 / 3;
		contrastSlider = new ArrowButton(ArrowButton.DIR_DOWN, mode);
		contrastSlider.arrowWidth = ChatLayout.lineHeightBelow1 * 2 / 3;
		contrastSlider.arrowHeight = brightSlider.arrowWidth * 2 / 3;
		for (int i = 0; i < itemBounds.length; i++) {
			itemBounds[i] = new HitBox();
			itemBounds[i].left = 7;
			itemBounds[i].height = rowHeight;
		}
	}

	/**
	 * Stores the popup rectangle without repainting; the new geometry is used on the next draw or
	 * redraw.
	 */
	public final void setBounds(int a, int b, int c, int d) {
		if (bounds.left != a || bounds.top != b || bounds.width != c || bounds.height != d) {
			bounds.left = a;
			bounds.top = b;
			bounds.width = c;
			bounds.height = d;
		}
	}

	/**
	 * Does nothing when the value is unchanged; otherwise repaints and reports (1, value) whether
	 * or not the brighten row is the selected one.
	 */
	public final void setBrightness(int val) {
		if (brightness != val) {
			brightness = val;
			redraw();
			if (listener != null) {
				listener.onOptionSelected(1, brightness);
			}
		}
	}
	
	/**
	 * Same flow as setBrightness, but reports item -1 with the darken value.
	 */
	public final void setContrast(int val) {
		if (contrast != val) {
			contrast = val;
			redraw();
			if (listener != null) {
				listener.onOptionSelected(-1, contrast);
			}
		}
	}

	public final void draw(Canvas g) {
		try {
			// Widens the clip to the whole screen before painting.
			g.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Region.Op.REPLACE);
			Paint paint = ChatLayout.getPaintBelow1();
			paint.setColor(colorTheme.getArgb());
			g.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top
					+ bounds.height, paint);

			int minH = ChatLayout.lineHeight;
			// Rows stack from 5 px below the top. With top 100 and row height 24, the boxes start
			// at 105, 129 and 153, and the close row starts at 182 because of its extra 5 px gap.
			int y = bounds.top + 5;

			for (int i = 0; i < labels.length; i++) {
				// Hit boxes are rebuilt on every draw, so touch handling relies on the layout of
				// the most recent draw.
				itemBounds[i].top = y;
				itemBounds[i].height = rowHeight;

				itemBounds[i].left = bounds.left + 2;
				itemBounds[i].width = bounds.width - 4;

				int x = bounds.left + minH / 4;
				if (i == 3) {
					// The close row's box moves down by the same 5 px that y gains below, keeping
					// the box and the text aligned.
					itemBounds[i].top += 5;
				}
				// 高亮显示
				if (hoverIndex == i) {
					// A hovered row gets a blue bar and white text; other rows use black text.
					paint.setARGB(255, 0, 0, 255);
					g.drawRect(x, itemBounds[i].top, bounds.left + bounds.width - 3,
							itemBounds[i].top + itemBounds[i].height, paint);
					paint.setARGB(255, 255, 255, 255);
				} else {
					paint.setARGB(255, 0, 0, 0);
				}

				if (i < 3) {
					// 前三项有图标和文本
					int iconX = bounds.left + minH / 2;
					int sel = (selectedIndex == i) ? 1 : 0;
					// Centres the icon square vertically in the row.
					icons[sel].drawable.setBounds(iconX, (itemBounds[i].height - ChatLayout.lineHeightBelow1) / 2 + y, iconX + ChatLayout.lineHeightBelow1, (itemBounds[i].height - ChatLayout.lineHeightBelow1) / 2 + y + ChatLayout.lineHeightBelow1);
					icons[sel].drawable.draw(g);

					int textX = iconX + ChatLayout.lineHeightBelow1 + minH / 3;
					g.drawText(labels[i], textX,
							(itemBounds[i].height + ChatLayout.ascentBelow1) / 2 + y,
							paint);

					// 变亮/变暗显示百分比和下拉框
					if (i == 1 || i == 2) {
						// The number is blue unless the row is hovered, where it keeps the
						// highlight's white.
						if (hoverIndex != i) {
							paint.setARGB(255, 0, 0, 255);
						}
						int pctX = textX + (int) paint.measureText(labels[i]) + 2;
						int val = (i == 1) ? brightness : contrast;
						g.drawText("" + val, pctX,
								(itemBounds[i].height + ChatLayout.ascentBelow1) / 2 + y,
								paint);

						// The '%' sign follows the digits and is drawn with the getPaintBelow2
						// paint, using its own ascent for the baseline.
						int symX = pctX + (int) paint.measureText(val + "") + 1;
						if (hoverIndex != i) {
							paint.setARGB(255, 0, 0, 0);
						}
						Paint p2 = ChatLayout.getPaintBelow2();
						g.drawText("%", symX,
								(itemBounds[i].height + ChatLayout.ascentBelow2) / 2 + y,
								p2);

						// 下拉滑块
						int sliderX = symX + (int) p2.measureText("%") + 3;
						// 创建滑块边界用于点击检测
						HitBox sb = new HitBox();
						// The arrow is a square with sides of lineHeightBelow1, placed 3 px after
						// the '%' and centred in the row; onTouchDown and onTouchUp test against
						// this position.
						sb.left = sliderX;
						sb.width = ChatLayout.lineHeightBelow1;
						sb.height = sb.width;
						sb.top = (itemBounds[i].height - sb.height) / 2 + y;
						if (i == 1) {
							brightSlider.setBounds(sb.left, sb.top, sb.width, sb.height);
							brightSlider.drawButton(g);
						} else {
							contrastSlider.setBounds(sb.left, sb.top, sb.width, sb.height);
							contrastSlider.drawButton(g);
						}
					}
				} else {
					// "关闭"项，居中
					y += 5; // 额外间隔
					// The close label has no icon; its x is made of line-height offsets plus the
					// width of one '关' character.
					int cx = bounds.left + minH / 2 + minH + minH / 3 + (int) paint.measureText("关");
					g.drawText(labels[i], cx,
							(itemBounds[i].height + ChatLayout.ascentBelow1) / 2 + y,
							paint);
				}
				// For the close row, y already includes the extra 5 px added above.
				y += itemBounds[i].height;
			}

			if (showFrame) {
				TT365.drawFrame(g, bounds);
			}
		} catch (Throwable ex1) {
			// Any failure while drawing is logged and swallowed, so draw never throws.
			Log.i("KKK", "ex1=" + ex1.toString());
			ex1.printStackTrace();
		}
	}

	/**
	 * Half-open test: the right and bottom edges count as outside.
	 */
	public final boolean contains(int lx, int ly) {
		return lx >= bounds.left && lx < bounds.left + bounds.width
				&& ly >= bounds.top && ly < bounds.top + bounds.height;
	}

	/**
	 * Every new press first notifies onDismiss and clears the previous hover.
	 */
	public final void onTouchDown(int lx, int ly) {
		dragging = true;
		if (listener != null) {
			listener.onDismiss();
		}
		hoverIndex = -1;
		downIndex = -1;
		// Arrows are tested before rows, and their zones are wider than the drawn arrow: from 5 px
		// left of its left edge to 10 px plus two line heights to the right of it, within that
		// row's vertical span.
		if (ly >= itemBounds[1].top
				&& ly < itemBounds[1].top + itemBounds[1].height
				&& lx >= brightSlider.left - 5
				&& lx < brightSlider.left + 10 + ChatLayout.lineHeight * 2) {
			// 处理点击变亮下拉滑块
			brightSlider.pressed = true;

		} else if (ly >= itemBounds[2].top
				&& ly < itemBounds[2].top + itemBounds[2].height
				&& lx >= contrastSlider.left - 5
				&& lx < contrastSlider.left + 10 + ChatLayout.lineHeight * 2) {
			// 处理点击变暗下拉滑块
			contrastSlider.pressed = true;

		} else {
			// Otherwise the first row box that holds the point becomes hoverIndex.
			for (int i = 0; i < itemBounds.length; i++) {
				if (itemBounds[i].contains(lx, ly)) {
					hoverIndex = i;
					break;
				}
			}
		}
		// Repaints only when the press marked a row or an arrow.
		if (hoverIndex != -1 || brightSlider.pressed || contrastSlider.pressed) {
			redraw();
		}
	}

	public final void onTouchUp(int lx, int ly) {
		dragging = false;

		// 记录抬起前状态
		int originalSelected = selectedIndex;
		int originalHover = hoverIndex;
		boolean brightPressed = brightSlider.pressed;
		boolean contrastPressed = contrastSlider.pressed;

		downIndex = -1;
		hoverIndex = -1;

		// 重置滑块按下状态
		brightSlider.pressed = false;
		contrastSlider.pressed = false;

		// 判断抬起位置
		int clickedIndex = -1;
		boolean clickedBrightSlider = false;
		boolean clickedContrastSlider = false;

		// Uses the same hit zones as onTouchDown, so press and release are judged alike.
		if (ly >= itemBounds[1].top
				&& ly < itemBounds[1].top + itemBounds[1].height
				&& lx >= brightSlider.left - 5
				&& lx < brightSlider.left + 10 + ChatLayout.lineHeight * 2) {
			clickedBrightSlider = true;

		} else if (ly >= itemBounds[2].top
				&& ly < itemBounds[2].top + itemBounds[2].height
				&& lx >= contrastSlider.left - 5
				&& lx < contrastSlider.left + 10 + ChatLayout.lineHeight * 2) {
			clickedContrastSlider = true;

		} else {
			for (int i = 0; i < labels.length; i++) {
				if (itemBounds[i].contains(lx, ly)) {
					clickedIndex = i;
					break;
				}
			}
		}

		// A selection needs the press and the release on the same target: an arrow must have been
		// pressed, or the row must equal the row hovered at the press. The close row (3) is never
		// selected, so selectedIndex stays within 0..2. Example: selected 0, then press and
		// release on row 1, gives 1.
		if (clickedBrightSlider && brightPressed) {
			// 在变亮滑块上按下并抬起，选中变亮项
			selectedIndex = 1;
		} else if (clickedContrastSlider && contrastPressed) {
			// 在变暗滑块上按下并抬起，选中变暗项
			selectedIndex = 2;
		} else if (clickedIndex != -1 && clickedIndex == originalHover && clickedIndex < 3) {
			// 点击了普通项目
			selectedIndex = clickedIndex;
		}

		// Repaints before any callback, so the cleared highlight and the new selection are already
		// shown.
		if (originalHover != -1 || brightPressed || contrastPressed) {
			redraw();
		}

		// An arrow tap hands the arrow's position to onValueSelected.
		if (clickedBrightSlider && brightPressed) {
			// 点击变亮滑块，选择百分比
			if (listener != null) {
				listener.onValueSelected(brightSlider.left, brightSlider.top);
			}
		} else if (clickedContrastSlider && contrastPressed) {
			// 点击变暗滑块，选择百分比
			if (listener != null) {
				listener.onValueSelected(contrastSlider.left, contrastSlider.top);
			}
		} else if (clickedIndex != -1 && clickedIndex == originalHover) {
			// Releasing on the close row notifies onDismiss and calls mainView.isReady2() when a
			// surface view exists; the selection is left unchanged.
			if (originalHover == 3) {
				// "关闭"项，调用取消监听器
				pressed = false;
				if (listener != null) {
					listener.onDismiss();
				}
				if (TT365.surfaceView != null) {
					TT365.mainView.isReady2();
				}
			} else if (originalSelected != selectedIndex) {
				// 选择发生改变，通知对应选项
				if (listener != null) {
					// Reports the newly selected row with its matching percentage; for example, a
					// change to row 2 sends (-1, contrast).
					if (selectedIndex == 0) {
						listener.onOptionSelected(0, 0);
					} else if (selectedIndex == 1) {
						listener.onOptionSelected(1, brightness);
					} else if (selectedIndex == 2) {
						listener.onOptionSelected(-1, contrast);
					}
				}
			} else if (selectedIndex == 1) {
				// 再次点击已选中的变亮项，选择百分比
				if (listener != null) {
					// Tapping the brighten or darken row when it is already selected acts like
					// tapping its arrow; tapping row 0 again does nothing.
					listener.onValueSelected(brightSlider.left, brightSlider.top);
				}
			} else if (selectedIndex == 2 && listener != null) {
				// 再次点击已选中的变暗项，选择百分比
				listener.onValueSelected(contrastSlider.left, contrastSlider.top);
			}
		}
	}

	/**
	 * Repaints only the popup rectangle through the main view's surface holder, and only once
	 * mainView.frameCounter has reached minFrames or maxFrames. While mainView.stage is below 3,
	 * it calls isReady2() instead of drawing.
	 */
	public final void redraw() {
		try {
			if (TT365.surfaceView != null
					&& (TT365.mainView.frameCounter >= TT365.mainView.minFrames || TT365.mainView.frameCounter >= TT365.mainView.maxFrames)) {
				if (TT365.mainView.stage < 3) {
					TT365.mainView.isReady2();
					return;
				}
				// 定向刷新
				Canvas g = null;
				// The canvas is posted back only if it was locked, and every failure is swallowed,
				// so redraw never throws.
				boolean locked = false;
				try {
					g = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
					if (g != null) {
						locked = true;
						draw(g);
					}
				} catch (Throwable ex) {
				}
				if (locked) {
					try {
						TT365.mainView.holder.unlockCanvasAndPost(g);
					} catch (Throwable ex) {
					}
				}
			}
		} catch (Throwable ex) {
			// 发生异常，不让错误传播到外层
		}
	}

	/** 背景颜色 */
	public ArgbColor colorTheme = new ArgbColor(ArgbColor.PALETTE_17, true);

	/**
	 * Has an empty body, so a call only forces the class to load and run its static
	 * initialization, which creates the empty icons array.
	 */
	public static void warmUp() {
	}

}
