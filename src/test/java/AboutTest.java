import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutTest {

	private static String text(byte[] bytes) throws Exception {
		int end = 0;
		while (bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, "ISO-8859-1");
	}

	@Test
	public void aboutShowsStringNineWithTheApplicationPropertyAndItsPicturesThenBackReturns() throws Exception {
		Phone.toMainMenu(false);
		Phone.menuTo(4);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 9);
		Object[] images = (Object[]) Phone.get("images");
		for (int i = 295; i <= 299; i++) {
			assertNotNull("picture " + i, images[i]);
		}
		// The line is string 9 followed by the property named by string 10, as the MIDlet reports it.
		// Started by class name, MicroEmulator has no JAR properties: the property is null.
		byte[][] strings = (byte[][]) Phone.get("strings");
		String property = MIDletBridge.getCurrentMIDlet().getAppProperty(text(strings[10]).trim());
		assertNull(property);
		assertEquals("null", text((byte[]) Phone.call("getAppProperty", (Object) strings[10])));
		assertEquals(text(strings[9]) + "null", text((byte[]) Phone.get("scratchText")));
		// Keys the screen does not use change nothing; back returns to the menu and drops the pictures.
		Phone.key(Phone.UP);
		Phone.key(Phone.LEFT);
		assertEquals(9, Phone.getInt("screenState"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
		for (int i = 295; i <= 299; i++) {
			assertNull("picture " + i, images[i]);
		}
	}
}
