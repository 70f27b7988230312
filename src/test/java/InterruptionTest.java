import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * hideNotify/showNotify as the emulator calls them when another screen is shown and taken away.
 * The resume event (18) is raised only after hideNotify closed an open connection; with none open
 * the event simply goes on.
 */
public class InterruptionTest {

	@Test(timeout = 60000)
	public void interruptionWithoutAConnectionLeavesTheEventRunning() throws Exception {
		Phone.toMainMenu(false);
		Phone.toFirstEvent();
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		assertFalse((Boolean) Phone.get("started"));
		display.setCurrent(game);
		Thread.sleep(300);
		assertEquals(19, Phone.getInt("combo"));
		assertEquals(100, Phone.getInt("maxCombo"));
		assertEquals(1, Phone.getInt("cursorFrame"));
	}
}
