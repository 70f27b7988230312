import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

/** Helpers for the online tests: the text forms, the game's byte strings, uploads through the server's protocol. */
final class Online {

	/** Waits for the InputForm on the display, types the text and fires OK or Cancel as the emulator does; waits for the game to come back. */
	static void enter(String text, boolean ok) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!(Phone.display().getCurrent() instanceof InputForm)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no InputForm shown, combo " + Phone.getInt("screenState"));
			}
			Thread.sleep(20);
		}
		InputForm form = (InputForm) Phone.display().getCurrent();
		form.textField.setString(text);
		Phone.display().commandAction(ok ? InputForm.okCommand : InputForm.cancelCommand, form);
		while (!(Phone.display().getCurrent() instanceof MainScreen)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the form stayed");
			}
			Thread.sleep(20);
		}
	}

	/** Presses FIRE on message boxes (2) and notices (6) until the state is reached. */
	static void confirmUntil(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (Phone.getInt("screenState") != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("combo stayed " + Phone.getInt("screenState") + ", expected " + state);
			}
			int c = Phone.getInt("screenState");
			if (c == 2 || c == 6) {
				Phone.key(Phone.FIRE);
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Queues a key the game has mapped already, as keyPressed does. Used for the back key (13): it
	 * comes from GAME_B, which no key of MicroEmulator's default device gives below code 35.
	 */
	static void gameKey(int mapped) throws Exception {
		Field ring = MainScreen.class.getDeclaredField("keyBuffer");
		Field head = MainScreen.class.getDeclaredField("keyQueueTail");
		ring.setAccessible(true);
		head.setAccessible(true);
		int at = head.getInt(null);
		((int[]) ring.get(null))[at] = mapped;
		head.setInt(null, (at + 1) % 20);
	}

	/** From the records through the confirm and the three entry screens to connecting. */
	static void recordsToConnecting() throws Exception {
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 10);
		connect("1234");
	}

	/** From the send confirm (10): yes, the ID form the first time, the three entry screens, connect. */
	static void connect(String id) throws Exception {
		Phone.key(Phone.FIRE);
		if (Phone.getInt("screenState") == 10) {
			enter(id, true);
		}
		Phone.waitFor("screenState", 12);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 11);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 13);
		Phone.key(Phone.FIRE);
	}

	static String text(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0) {
			n++;
		}
		return new String(b, 0, n);
	}

	static Object fieldObject(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int field(Object o, String name) throws Exception {
		return ((Number) fieldObject(o, name)).intValue();
	}

	/** A byte-string field of one of MainScreen's static objects, as text. */
	static String text(String object, String name) throws Exception {
		return text((byte[]) fieldObject(Phone.get(object), name));
	}

	/** Uploads another player's records (id 3, 53 bytes, as the game writes them) and reads the server's answer. */
	static void upload(String name, String id, int best1) throws Exception {
		byte[] p = new byte[53];
		p[1] = 53;
		p[2] = 109;
		p[3] = 3;
		p[4] = 11;
		System.arraycopy(name.getBytes(), 0, p, 6, name.length());
		System.arraycopy(id.getBytes(), 0, p, 14, id.length());
		p[24] = (byte) (best1 >> 8);
		p[25] = (byte) best1;
		p[46] = (byte) (best1 >> 8); // total % 10000
		p[47] = (byte) best1;
		Socket s = new Socket("127.0.0.1", 15114);
		try {
			OutputStream out = s.getOutputStream();
			out.write(p);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readFully(new byte[in.readUnsignedShort() - 2]);
		} finally {
			s.close();
		}
	}
}
