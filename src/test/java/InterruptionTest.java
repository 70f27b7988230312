import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * hideNotify/showNotify as the emulator calls them when another screen is shown and taken away.
 * hideNotify closes an open connection and showNotify then raises the resume event (18); with no
 * connection open the event simply goes on. Both tests share one phone, the connection first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptionTest {

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.toMainMenu(false);
	}

	/** Shows another screen over the game and gives the game its screen back. */
	static void interrupt(Runnable whileHidden) throws Exception {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		Thread.sleep(300);
		whileHidden.run();
		display.setCurrent(game);
		Thread.sleep(300);
	}

	@Test(timeout = 60000)
	public void connectionInterruptedWhileWaitingIsClosedAndShowsTheError() throws Exception {
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 8);
		ServerSocket server = new ServerSocket(15114, 50, InetAddress.getByName("127.0.0.1"));
		try {
			Online.recordsToConnecting();
			Socket c = server.accept();
			c.setSoTimeout(5000);
			final DataInputStream in = new DataInputStream(c.getInputStream());
			in.readFully(new byte[81]);
			Phone.waitFor("screenState", 14);
			final int[] read = new int[1];
			interrupt(new Runnable() {
				public void run() {
					try {
						read[0] = in.read();
						assertEquals(14, Phone.getInt("screenState"));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			});
			assertEquals(-1, read[0]); // closed on hideNotify
			Phone.waitFor("screenState", 2);
			assertEquals(Online.text(((byte[][]) Phone.get("uiTexts"))[9]), Online.text((byte[]) Phone.get("wrapSource")));
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 8);
			c.close();
		} finally {
			server.close();
		}
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
		Phone.key(Phone.UP);
		Phone.waitFor("menuCursors", 0, 0);
	}

	@Test(timeout = 60000)
	public void playWithoutAConnectionGoesOn() throws Exception {
		Phone.toFirstEvent();
		interrupt(new Runnable() {
			public void run() {
				try {
					assertFalse((Boolean) Phone.get("suspended"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		assertEquals(19, Phone.getInt("screenState"));
		assertEquals(100, Phone.getInt("screenMode"));
		assertEquals(1, Phone.getInt("levelId"));
	}
}
