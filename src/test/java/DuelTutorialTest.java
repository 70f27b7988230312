import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The duel's tutorial, as a new user plays it: "Yes", its lines and practices in turn, into the duel. */
public class DuelTutorialTest {

	@Test
	public void yesToTheTutorialGoesThroughItsThreePracticesWithTheirLinesIntoTheDuel() throws Exception {
		Phone.toMainMenu(false);
		Phone.key(Phone.FIRE);
		Phone.waitFor("levelType", 4);
		Phone.waitFor("screenMode", 100);
		Booth.jumpIn();
		Phone.waitFor("levelId", 1);
		assertEquals(12, Phone.getInt("levelType"));
		Thread.sleep(500);
		assertEquals(0, ((int[]) Phone.get("menuCursors"))[8]);  // "Yes" is chosen
		// each step (descriptionSeen[59]) as phase and line (lang 172 + descriptionSeen[57]): the
		// question, a line before and after each practice (2 fire, 3 fire then up, 4 '*'), the duel
		int[] d = (int[]) Phone.get("descriptionSeen");
		StringBuilder steps = new StringBuilder();
		long end = System.currentTimeMillis() + 60000;
		int step = -1;
		while (Phone.getInt("levelType") == 12 && System.currentTimeMillis() < end) {
			if (d[59] != step) {
				step = d[59];
				steps.append(" " + d[58] + ":" + d[57]);
			}
			if (d[58] == 4) {
				Phone.key('*');
			} else {
				Phone.key(Phone.FIRE);                // "Yes", the next page, the practice's fire
				if (d[58] == 3) {
					Phone.key(Phone.UP);
				}
			}
			Thread.sleep(300);
		}
		assertEquals(" 0:0 1:1 2:1 1:2 1:3 3:3 1:4 1:5 4:5 1:6 1:7", steps.toString());
		assertEquals(8, Phone.getInt("levelType"));     // the duel, phase 5, to 10 points
		assertEquals(5, d[58]);
		assertEquals(10, d[22]);
		DuelTest.playPattern();                       // its patterns in turn from 0
		assertEquals(1, Phone.getInt("runScore"));
		assertEquals(1, d[66]);
	}
}
