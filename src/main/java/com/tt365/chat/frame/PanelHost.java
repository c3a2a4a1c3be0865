/*
 * Declares the operations that chat panels and the input editor call on their host: ready and busy
 * checks, mode, bounds, chat info, user lookup, settings, the input editor and sprite drawing.
 */
package com.tt365.chat.frame;

import com.tt365.TreeNode;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;
import com.tt365.widget.ScrollableList;

public interface PanelHost {
	public boolean isBusy();

	public boolean isReady();

	public byte getMode();

	public void setMode(short mode);

	public Frame getBounds();

	public Frame getController();

	public TreeNode getChatInfo();

	public void drawSprite(ScrollableList menu, int sx, int sy, int sw, int sh, boolean flag);

	public void refresh();

	public int getType();

	public FileSavePanel getSettings();

	public void setSettings(FileSavePanel settings);

	public FrameCursor findUser(long senderId);

	public ChatInputEditor getChatScreen();
}
