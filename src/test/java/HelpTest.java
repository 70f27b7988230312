import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

	@Test
	public void helpTurnsElevenPagesScrollsALongPageAndBackReturnsToTheMenu() throws Exception {
		Phone.toMainMenu(false);
		int rows = Phone.getInt("stageStep");
		// The shipped pages all fit the screen, so page 1 is given a text longer than it.
		StringBuilder longPage = new StringBuilder("LONG");
		for (int line = 1; line < rows + 3; line++) {
			longPage.append('^').append(line);
		}
		((byte[][]) Phone.get("menuTexts"))[1] = (longPage + "\0").getBytes("ISO-8859-1");
		Phone.menuTo(3);
		Phone.key(Phone.FIRE);
		Phone.waitFor("combo", 7);
		Phone.waitFor("animFrames", 3, 0);
		// Page 0 is the first: left, and down on a page that fits, change nothing.
		Phone.key(Phone.LEFT);
		Phone.key(Phone.DOWN);
		Phone.key('*');
		assertEquals(0, ((int[]) Phone.get("animFrames"))[3]);
		assertEquals(0, ((int[]) Phone.get("animFrames"))[4]);
		// Page 1 is longer than the screen: down scrolls to its last screenful and no further, up back.
		Phone.key(Phone.RIGHT);
		Phone.waitFor("animFrames", 3, 1);
		assertEquals(rows + 3, ((Tween) Phone.get("tween")).lineCount);
		for (int i = 1; i <= 4; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.waitFor("animFrames", 4, 3);
		Phone.key(Phone.UP);
		Phone.waitFor("animFrames", 4, 2);
		// A page change starts the next page at its top; right stops at page 10, the eleventh.
		for (int page = 2; page <= 10; page++) {
			Phone.key(Phone.RIGHT);
			Phone.waitFor("animFrames", 3, page);
			Phone.waitFor("animFrames", 4, 0);
			assertEquals(new String(((byte[][]) Phone.get("menuTexts"))[page], 0, 4, "ISO-8859-1"),
					new String((byte[]) Phone.get("scoreText"), 0, 4, "ISO-8859-1"));
		}
		Phone.key(Phone.RIGHT);
		assertEquals(10, ((int[]) Phone.get("animFrames"))[3]);
		Phone.key(Phone.LEFT);
		Phone.waitFor("animFrames", 3, 9);
		// Back returns to the menu it came from.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("combo", 4);
	}
}
