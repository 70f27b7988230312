import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpTurnsElevenPagesAndBackReturnsToTheMenu() throws Exception {
		Phone.toMainMenu(false);
		Phone.menuTo(3);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 7);
		Phone.waitFor("menuCursors", 3, 0);
		// Page 0 is the first: left, and down on a page that fits, change nothing.
		Phone.key(Phone.LEFT);
		Phone.key(Phone.DOWN);
		Phone.key('*');
		assertEquals(0, ((int[]) Phone.get("menuCursors"))[3]);
		assertEquals(0, ((int[]) Phone.get("menuCursors"))[4]);
		// On this screen a page of the most lines the text holds (16) still fits: nothing scrolls.
		assertTrue(Phone.getInt("maxRows") >= ((byte[][]) Phone.get("lineTexts")).length);
		// A page change starts the next page at its top; right stops at page 10, the eleventh.
		for (int page = 1; page <= 10; page++) {
			Phone.key(Phone.RIGHT);
			Phone.waitFor("menuCursors", 3, page);
			Phone.waitFor("menuCursors", 4, 0);
			assertEquals(new String(((byte[][]) Phone.get("helpPages"))[page], 0, 4, "ISO-8859-1"),
					new String((byte[]) Phone.get("wrapSource"), 0, 4, "ISO-8859-1"));
		}
		Phone.key(Phone.RIGHT);
		assertEquals(10, ((int[]) Phone.get("menuCursors"))[3]);
		Phone.key(Phone.LEFT);
		Phone.waitFor("menuCursors", 3, 9);
		// Back returns to the menu it came from.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
	}
}
