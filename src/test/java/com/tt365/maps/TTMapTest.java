/*
 * Drives the send-location flow from the chat: it opens a chat through ChatMediaTest, taps tool
 * button 5 and then the menu's first entry, and builds TTMap from the intent that this starts. It
 * checks the map's centre and its list of places. Confirm is tapped by sending raw touch events,
 * and the test then reads the frames the friend receives. The fix comes from two system
 * properties, which are cleared in finally along with the logout.
 */
package com.tt365.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.DisplayShadow;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.ChatMediaTest;
import com.tt365.ChatTest;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.ImagePanel;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;

/** Send location (job 51): the map centres on the fix, lists the address and nearby places, and confirm sends a snapshot and the address to the friend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class TTMapTest {

	@Test
	public void centresOnTheFixListsPlacesAndConfirmSendsTheSnapshotWithTheAddress() throws Exception {
		// These coordinates are what the map must centre on; they are checked below to within
		// 1e-6.
		System.setProperty("tt365.lat", "31.2318");
		System.setProperty("tt365.lng", "121.4752");
		ChatMediaTest users = new ChatMediaTest();
		try {
			users.openChat();
			ChatFrame chat = users.chat;
			users.tap(chat.toolPanel.buttons[5]);
			ChatTest.until(() -> chat.menuPanel != null && chat.menuPanel.buttons[0].width > 0); // the touch worker handles the tap; laid out as it is drawn
			ChatTest.handled();
			users.tap(chat.menuPanel.buttons[0]); // 发送位置
			ChatTest.until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
			Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
			TTMap map = Robolectric.buildActivity(TTMap.class, intent).setup().get();
			Start.run(500);

			assertEquals(31.2318, map.center.latitude, 1e-6);
			assertEquals(121.4752, map.center.longitude, 1e-6);
			// The first item holds the fix's own address. More than two items means nearby places
			// were added, and loading being false means the search has finished.
			PoiItem first = (PoiItem) map.poiListView.items.get(0);
			assertEquals("[位置]", first.name);
			assertEquals("上海市黄浦区广场路18号", first.address);
			assertTrue(map.poiListView.items.size() > 2);
			assertEquals(false, map.poiListView.loading);

			// The element count before confirm, so the snapshot's index is this value.
			int before = chat.rightPanel.elementCount;
			// Drawing lays out the confirm button, which gives it the bounds that the touch points
			// are taken from.
			map.mapButView.draw(new Canvas(Bitmap.createBitmap(480, 100, Bitmap.Config.ARGB_8888)));
			int x = map.mapButView.confirmButton.left + 2, y = map.mapButView.confirmButton.top + 2;
			long now = SystemClock.uptimeMillis();
			// A point 2 pixels inside the button, pressed and then released 100 ms later, makes a
			// tap.
			map.mapButView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			map.mapButView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
			ImagePanel snapshot = (ImagePanel) chat.rightPanel.elements[before];
			assertTrue(snapshot.source.sourceFile.getName().endsWith(".jpg"));
			assertTrue(snapshot.source.sourceFile.length() > 0);
			assertTrue(snapshot.bounds.width > 0 && snapshot.bounds.height > 0);
			assertTrue(map.isFinishing());

			byte[][] got = users.sendAndReceive(); // what the friend gets: the snapshot, then the address
			assertEquals(MessageBlock.TYPE_IMAGE_PACKET, got[0][0]);
			// The second frame parses as a ProfilePacket whose nickname field holds the "[位置]"
			// label and the address.
			assertEquals("[位置] 上海市黄浦区广场路18号", ((ProfilePacket) MessageBlock.parse(got[1])).nickname);
		} finally {
			// In finally, so a failed run still logs out and leaves no fix behind for later tests.
			users.logOut();
			System.clearProperty("tt365.lat");
			System.clearProperty("tt365.lng");
		}
	}
}
