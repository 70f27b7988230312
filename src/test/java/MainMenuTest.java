import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	/** The state each menu action (0 play .. 5 quit) opens. */
	private static final int[] OPENS = { 19, 8, 5, 7, 9, 21 };

	@Test
	public void mainMenuRowsGoInTheDataOrderAndFireOpensEachRowsScreen() throws Exception {
		Phone.toMainMenu(false);
		byte[] order = ((byte[][]) Phone.get("mapTable"))[47];
		Phone.waitFor("menuCursors", 0, 0);
		// Up from the first row wraps to the last, down wraps back; keys the menu does not use change nothing.
		Phone.key(Phone.UP);
		Phone.waitFor("menuCursors", 0, 5);
		Phone.key(Phone.DOWN);
		Phone.waitFor("menuCursors", 0, 0);
		Phone.key('*');
		Phone.key(Phone.LEFT);
		assertEquals(4, Phone.getInt("screenState"));
		assertEquals(0, ((int[]) Phone.get("menuCursors"))[0]);
		// Rows 1..5, then row 0: fire opens the screen of the row's action, and each screen's own
		// way back returns to the menu (records, help, about: back; options: fire saves; quit: No).
		for (int row : new int[] { 1, 2, 3, 4, 5, 0 }) {
			int action = order[row] & 0xFF;
			assertEquals(row, Phone.menuTo(action));
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", OPENS[action]);
			if (action == 0) {
				break;
			}
			Phone.key(action == 2 ? Phone.FIRE : Phone.SOFT_RIGHT);
			Phone.waitFor("screenState", 4);
		}
		// Play opens the hub: state 19, mode 100, level type 4.
		Phone.waitFor("screenMode", 100);
		Phone.waitFor("levelType", 4);
	}
}
