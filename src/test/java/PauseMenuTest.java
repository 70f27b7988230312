import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 105: the pause menu opened from an event, rows resume, restart, options, help, quit. The
 * tests share one phone in event 4, a block stage: each starts and ends in it (mode 100), but
 * the quit row, last by name, which leaves for the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

	@BeforeClass
	public static void intoEventFour() throws Exception {
		Booth.enter(3);
	}

	static int row() throws Exception {
		return ((int[]) Phone.get("menuCursors"))[2];
	}

	static void pause() throws Exception {
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenMode", 105);
		assertEquals(0, row());
	}

	/** Moves the pause cursor down to the row and chooses it with fire. */
	static void choose(int row) throws Exception {
		while (row() != row) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
	}

	@Test
	public void pauseMenuStopsTheTimeBarAndResumeOrBackGoesOnWhereItStopped() throws Exception {
		int full = ((int[]) Phone.get("descriptionSeen"))[43];
		Thread.sleep(500);
		pause();
		int left = Phone.getInt("health");
		assertTrue(left < full);
		Thread.sleep(500);
		assertEquals(left, Phone.getInt("health"));
		choose(0);
		Phone.waitFor("screenMode", 100);
		assertEquals(4, Phone.getInt("levelId"));
		Thread.sleep(300);
		assertTrue(Phone.getInt("health") < left);
		// The left soft key is back in the menu too, and back resumes.
		pause();
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenMode", 100);
	}

	@Test
	public void pauseMenuRestartStartsTheEventAgainWithAFullTimeBar() throws Exception {
		Thread.sleep(500);
		pause();
		int left = Phone.getInt("health");
		choose(1);
		Phone.waitFor("screenMode", 100);
		assertEquals(19, Phone.getInt("screenState"));
		assertEquals(4, Phone.getInt("levelId"));
		assertTrue(Phone.getInt("health") > left);
	}

	@Test
	public void pauseMenuOptionsSavesAndComesBackToThePauseMenu() throws Exception {
		pause();
		choose(2);
		Phone.waitFor("screenState", 5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 105);
		assertEquals(2, row());
		choose(0);
		Phone.waitFor("screenMode", 100);
		assertEquals(4, Phone.getInt("levelId"));
	}

	@Test
	public void quitRowAsksFirstNoGoesBackToTheEventYesToTheMainMenu() throws Exception {
		pause();
		Phone.key(Phone.UP); // wraps from resume to quit
		assertEquals(4, row());
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 100);
		assertEquals(4, Phone.getInt("levelId"));
		pause();
		choose(4);
		Phone.waitFor("screenState", 21);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenState", 4);
	}

	@Test
	public void pauseMenuSkipsRestartInAnOnlineMatch() throws Exception {
		pause();
		// An online match is level type 10; the row moves and wraps past restart both ways.
		java.lang.reflect.Field type = MainScreen.class.getDeclaredField("levelType");
		type.setAccessible(true);
		type.setInt(null, 10);
		Phone.key(Phone.DOWN);
		assertEquals(2, row());
		Phone.key(Phone.UP);
		assertEquals(0, row());
		type.setInt(null, 0);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenMode", 100);
	}
}
