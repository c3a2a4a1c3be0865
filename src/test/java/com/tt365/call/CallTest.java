package com.tt365.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.tt365.DisplayShadow;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;
import com.tt365.util.Layout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Phone calls: the voice loop (AudioThread over the Speex JNI codec, Robolectric's AudioRecord and
 * AudioTrack for the devices) and a call through RegisterClient against the stand-in's call
 * service, the other party being this test speaking UDP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { DisplayShadow.class, CallTest.TrackShadow.class })
public class CallTest {
	static final int TONE_HZ = 600, AMPLITUDE = 8000;
	static final int CALL_PORT = Integer.getInteger("tt365.callPort", 2228);

	/** The speaker: Robolectric's AudioTrack accepts no short[] writes, so this one keeps them. */
	@Implements(AudioTrack.class)
	public static class TrackShadow extends ShadowAudioTrack {
		static final short[] played = new short[80000];
		static volatile int playedCount;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (played) {
				int n = Math.min(size, played.length - playedCount);
				System.arraycopy(data, offset, played, playedCount, n);
				playedCount += n;
			}
			return size;
		}
	}

	/** The microphone hears a steady tone. */
	static void toneAtTheMicrophone() {
		TrackShadow.playedCount = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++)
					data[offset + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t / 8000));
				return size;
			}
		});
	}

	AudioThread audio;
	RegisterClient client;
	DatagramSocket peer, peerRelay;

	@After
	public void tearDown() throws Exception {
		if (audio != null && audio.worker != null) {
			Thread w = audio.worker;
			audio.stop();
			w.join(3000);
		}
		PhoneCallPanel.stopRecording();
		if (client != null)
			client.shutdown();
		TT365.sipSendThread = TT365.registerClient = null;
		if (peer != null)
			peer.close();
		if (peerRelay != null)
			peerRelay.close();
		ShadowAudioRecord.clearSource();
	}

	/** Speex at 8 kHz keeps a tone: what is played is the same tone at about the same level. */
	@Test
	public void aToneComesBackThroughTheSpeexCodec() throws Exception {
		toneAtTheMicrophone();
		AudioSender sender = new AudioSender();
		AudioReceiver receiver = new AudioReceiver();
		audio = new AudioThread(sender, receiver);
		audio.start();
		// one second of encoded 29-byte frames, handed from the sender's buffer to the receiver's
		int frames = 0;
		for (long end = System.currentTimeMillis() + 5000; frames < 50 && System.currentTimeMillis() < end; Thread.sleep(20))
			synchronized (sender.lock) {
				frames = sender.bufferedBytes / 29;
			}
		assertTrue("frames encoded: " + frames, frames >= 50);
		synchronized (sender.lock) {
			synchronized (receiver.lock) {
				System.arraycopy(sender.audioBuffer, 0, receiver.audioBuffer, 0, 50 * 29);
				receiver.bufferedBytes = 50 * 29;
			}
		}
		for (long end = System.currentTimeMillis() + 5000; TrackShadow.playedCount < 8000 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(8000, TrackShadow.playedCount);
		assertTone(Arrays.copyOfRange(TrackShadow.played, 800, 8000));
	}

	/** The share of the samples' energy at the tone's frequency, and their level. */
	static void assertTone(short[] x) {
		double s = 0, c = 0, e = 0;
		for (int i = 0; i < x.length; i++) {
			s += x[i] * Math.sin(2 * Math.PI * TONE_HZ * i / 8000);
			c += x[i] * Math.cos(2 * Math.PI * TONE_HZ * i / 8000);
			e += (double) x[i] * x[i];
		}
		double correlation = Math.sqrt((s * s + c * c) / (e * x.length / 2));
		double rms = Math.sqrt(e / x.length);
		assertTrue("correlation " + correlation, correlation > 0.9);
		assertTrue("level " + rms, rms > AMPLITUDE / Math.sqrt(2) * 0.5 && rms < AMPLITUDE / Math.sqrt(2) * 1.5);
	}

	/**
	 * The program registers, dials the other user by name, is answered, sends its microphone to the
	 * relay and plays what comes back from it, and hangs up.
	 */
	@Test
	public void aCallIsDialledAnsweredRelayedAndHungUp() throws Exception {
		Start.launch();
		long n = System.nanoTime() % 100000;
		String me = "ca" + n, other = "cb" + n;
		account(me, "pw1");
		account(other, "pw2");
		toneAtTheMicrophone();
		TT365.currentName = me;
		TT365.currentDescription = "pw1";
		TT365.sipSendThread = TT365.registerClient = client = new RegisterClient(TT365.instance);
		client.start();
		for (long end = System.currentTimeMillis() + 5000; client.regResult == 0 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertEquals(1, client.regResult);

		// the other user registers and waits
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(5000);
		send(peer, CALL_PORT, frame(false, out(2).shuf(other).shuf("pw2").b8("").u8(0).b8("").b8("-1.0").b8("-1.0").p("zh").b8("").u8(0).b8("").b8("127.0.0.1")));
		assertEquals(1, receive(peer, 124)[4]);

		PhoneCallPanel panel = new PhoneCallPanel(true, 0);
		TT365.netClient = panel;
		Settings.password = other;
		panel.dialNumber();
		assertEquals(1, panel.callState);
		byte[] dial = receive(peer, 13);
		int[] len = new int[1];
		assertEquals(me, ByteCodec.decodeUtf8Prefixed(dial, 4, len));

		// it rings; both sides get the relay and register there
		send(peer, CALL_PORT, frame(false, out(18).p(me)));
		receive(peer, 19);
		peerRelay = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peerRelay.setSoTimeout(5000);
		send(peerRelay, CALL_PORT + 1, frame(true, out(2).shuf(other).shuf("pw2").b8("").b8("127.0.0.1")));
		assertEquals(3, receive(peerRelay, 3)[2]);
		byte[] ready = receive(peer, 20);
		int at = 3 + ByteCodec.encodeUtf8Prefixed(me).length;
		String meIp = ByteCodec.decodeUtf8Prefixed(ready, at, len);
		int mePort = ByteCodec.decodeInt(ready, at + len[0]);
		send(peer, CALL_PORT, frame(false, out(20).p(other).p("127.0.0.1").i32(peerRelay.getLocalPort())));

		// answered: the program's microphone reaches the other side through the relay
		send(peer, CALL_PORT, frame(false, out(17).u8(2).p(other).p(me)));
		byte[] voice = receiveRelayed(peerRelay);
		int bytes = ByteCodec.decodeInt(voice, 0) - 1;
		assertEquals(3, panel.callState);
		assertTrue(bytes >= 725 && bytes % 29 == 0);

		// and what the other side says through the relay is played
		int before = TrackShadow.playedCount;
		send(peerRelay, CALL_PORT + 1, frame(true, out(22).p(meIp).i32(mePort).i32(bytes).raw(Arrays.copyOfRange(voice, 5, 5 + bytes))));
		for (long end = System.currentTimeMillis() + 5000; TrackShadow.playedCount < before + bytes / 29 * 160 && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(TrackShadow.playedCount >= before + bytes / 29 * 160);

		// a drag down hangs up: the other side hears of it and the audio stops
		Thread voiceLoop = PhoneCallPanel.recPlayController.worker, sending = PhoneCallPanel.recorder.thread;
		Layout drag = new Layout();
		drag.top = panel.touchStartY + 1000;
		panel.dragging = true;
		panel.onDrag(drag);
		assertEquals(4, panel.callState);
		receive(peer, 16);
		assertNull(PhoneCallPanel.recPlayController);
		voiceLoop.join(3000); // it closes the shared codec on its way out
		assertNull(AudioThread.codec);
		sending.join(3000);
		assertFalse("the sender thread ends", sending.isAlive());
	}

	/** The next datagram whose type byte (after the u16 length) is op; others (pings) are skipped. */
	static byte[] receive(DatagramSocket s, int op) throws Exception {
		for (;;) {
			DatagramPacket d = new DatagramPacket(new byte[4096], 4096);
			s.receive(d);
			if (d.getLength() > 2 && d.getData()[2] == op)
				return Arrays.copyOf(d.getData(), d.getLength());
		}
	}

	/** The next relayed audio datagram: u32 (1 + n) | 22 | audio. */
	static byte[] receiveRelayed(DatagramSocket s) throws Exception {
		for (;;) {
			DatagramPacket d = new DatagramPacket(new byte[8192], 8192);
			s.receive(d);
			if (d.getLength() > 5 && d.getData()[4] == 22)
				return Arrays.copyOf(d.getData(), d.getLength());
		}
	}

	static void send(DatagramSocket s, int port, byte[] b) throws Exception {
		s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
	}

	/** The body with its length in front: u16 on the call service, u32 on the relay. */
	static byte[] frame(boolean relay, Out body) throws Exception {
		byte[] b = body.buf.toByteArray();
		Out f = new Out();
		if (relay)
			f.i32(b.length);
		else
			f.out.writeShort(b.length);
		return f.raw(b).buf.toByteArray();
	}

	static Out out(int type) throws Exception {
		return new Out().u8(type);
	}

	/** The program's field forms: u8, i32, p-str (ByteCodec), u8-counted bytes, shuffled hex. */
	static final class Out {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);

		Out u8(int v) throws Exception { out.writeByte(v); return this; }
		Out i32(int v) throws Exception { return raw(ByteCodec.encodeInt(v)); }
		Out p(String s) throws Exception { return raw(ByteCodec.encodeUtf8Prefixed(s)); }
		Out b8(String s) throws Exception { return u8(s.length()).raw(s.getBytes()); }
		Out raw(byte[] b) throws Exception { out.write(b); return this; }

		Out shuf(String s) throws Exception {
			byte[] b = HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(s)).getBytes();
			out.writeShort(b.length);
			return raw(b);
		}
	}

	/**
	 * An account on the running stand-in server. The server may have been started by another test
	 * class in another Robolectric sandbox, so its classes are reached through its own thread.
	 */
	@SuppressWarnings("unchecked")
	static void account(String name, String password) throws Exception {
		ClassLoader loader = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("com.tt365.server.StandInServer$CallService"))
				loader = t.getClass().getClassLoader();
		assertNotNull("the stand-in call service runs in this JVM (its ports are not held by another)", loader);
		Class<?> server = loader.loadClass("com.tt365.server.StandInServer");
		Class<?> type = loader.loadClass("com.tt365.server.StandInServer$Account");
		Constructor<?> make = type.getDeclaredConstructor();
		make.setAccessible(true);
		Object a = make.newInstance();
		for (String[] f : new String[][] { { "name", name }, { "password", password }, { "title", name } }) {
			Field field = type.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(a, f[1]);
		}
		Field accounts = server.getDeclaredField("accounts");
		accounts.setAccessible(true);
		((Map<String, Object>) accounts.get(null)).put(name, a);
	}
}
