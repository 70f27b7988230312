import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void quitPromptNoReturnsToTheQuitRowAndYesEndsTheMidlet() throws Exception {
		Phone.toMainMenu(false);
		int quitRow = Phone.menuTo(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		// Only the soft keys answer the prompt.
		Phone.key(Phone.FIRE);
		Phone.key(Phone.UP);
		assertEquals(21, Phone.getInt("screenState"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
		assertEquals(quitRow, ((int[]) Phone.get("menuCursors"))[0]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
		Phone.key(Phone.SOFT_LEFT);
		// notifyDestroyed: Headless does not leave the JVM but shows its launcher in the game's place.
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() instanceof Midlet && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
	}
}
