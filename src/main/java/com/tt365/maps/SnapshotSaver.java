/*
 * Runs when the map snapshot bitmap is ready. The bitmap is wrapped in a FrameCursor, and its
 * pixel size and density-scaled size go into an ImagePacket. The image is scaled down to fit the
 * editor's width, keeping its aspect ratio, and inserted as an ImagePanel. Text follows it, taken
 * from the PoiItem at poiListView.selectedIndex.
 */
package com.tt365.maps;

import android.graphics.Bitmap;

import com.baidu.mapapi.map.BaiduMap;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.ImagePanel;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the map snapshot to filePath as a JPEG, then attaches it as a sticker to the current chat
 * input editor if there is one.
 * The name and address of the place selected in the list follow it as text.
 */
final class SnapshotSaver implements BaiduMap.SnapshotReadyCallback {

	final TTMap map;
	private final String filePath;

	SnapshotSaver(TTMap map, String filePath) {
		this.map = map;
		this.filePath = filePath;
	}

	@Override
	public final void onSnapshotReady(Bitmap snapshot) {

		// 保存成JPG
		File file = new File(filePath);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The stream is flushed only when compress reports success. syncAndClose runs in every
			// case, even with out still null if opening the file failed.
			if (snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		FileUtil.syncAndClose(out);

		// 然后创建贴图
		if (TT365.inputEditor != null) {

			ChatInputEditor dh = TT365.inputEditor;
			try {

				// 然后把这个贴上去
				BitmapHolder bitmap = new BitmapHolder();
				BitmapHolder.setBitmap(bitmap, snapshot, 1);

				FrameCursor sc = new FrameCursor(bitmap);
				int sw = 0;
				int sh = 0;
				// An empty cursor leaves both sizes at 0.
				if (!FrameCursor.isEmpty(sc)) {
					sw = sc.frames.width;
					sh = sc.frames.height;
				}

				// 先创建Packet，这是用来保存资料的
				ImagePacket packet = new ImagePacket();
				packet.sourceFile = file;
				// fromId and toId carry the pixel width and height. sizeHint and flags carry them
				// times density / 160, e.g. 480 px at density 240 gives 720.
				packet.fromId = sw;
				packet.toId = sh;
				packet.sizeHint = (int) (sw * TT365.density / 160f);
				packet.flags = (int) (sh * TT365.density / 160f);
				packet.imageId = file.getName();

				int maxWidth = 0;
				// Mode 0 reserves one lineHeight plus 4 px, other modes 4.5 lineHeights. With
				// lineHeight 40 and width 600 that gives 556 or 420.
				if (dh.host.getMode() == 0) {
					maxWidth = dh.bounds.width - 4 - (ChatLayout.lineHeight);
				} else {
					maxWidth = dh.bounds.width - (ChatLayout.lineHeight * 4) - (ChatLayout.lineHeight / 2);
				}

				packet.mediaInfo = sc;
				int ww = packet.sizeHint;
				if (ww > maxWidth) {
					ww = maxWidth;
				}
				// 高度按原图比例计算
				packet.mediaSource = FrameCursor.scaleTo(sc, ww, ww * sh / sw);

				// 根据packet创建ImagePanel，然后把这个加到dh中
				ImagePanel ip = new ImagePanel(packet, dh, dh.ownerId);
				ip.bounds.width = packet.mediaSource.frames.width;
				ip.bounds.height = packet.mediaSource.frames.height;
				ip.flags = dh.host.getMode();

				dh.insertElement(ip, false);

				// 再附上所选位置的地址（第一项是"[位置]"）
				PoiItem place = (PoiItem) map.poiListView.items.get(map.poiListView.selectedIndex);
				dh.appendText(place.name + " " + place.address, true);

			} catch (Throwable e) {
				e.printStackTrace();
			}

		}

	}
}
