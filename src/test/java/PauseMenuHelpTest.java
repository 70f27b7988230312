/*
 * Opens help from row 3 of the pause menu in event 1 and turns one page. Fire then leaves help for
 * state 19 with the pause menu still up, and resume returns to the event.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 105 row 3: help from the pause menu, and back to the pause menu. */
public class PauseMenuHelpTest {

	@Test
	public void pauseMenuHelpShowsTheHelpPagesAndComesBackToThePauseMenu() throws Exception {
		Phone.toMainMenu(false);
		Phone.toFirstEvent();
		PauseMenuTest.pause();
		PauseMenuTest.choose(3);
		Phone.waitFor("screenState", 7);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("screenState", 7);
		assertEquals(1, ((int[]) Phone.get("menuCursors"))[3]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 105);
		PauseMenuTest.choose(0);
		Phone.waitFor("screenMode", 100);
		assertEquals(1, Phone.getInt("levelId"));
	}
}
