import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BreakableBlocksEventTest {

	/** The belt carries the player and the blocks (units of kind 4, or 6) right toward its end at x 430:
	 * the player runs left against it, strikes a block in reach with fire, fire and the side special
	 * (left, which also holds the player against the belt), and stomps (up, down) when carried onto one. */
	@Test
	public void breakingTheBlocksOnTheBeltWins() throws Exception {
		Booth.enter(8);
		assertEquals(7, Phone.getInt("levelType"));
		assertEquals(9, Phone.getInt("levelId"));
		int[] x = (int[]) Phone.get("posX"), kind = (int[]) Phone.get("unitType"), half = (int[]) Phone.get("halfWidth");
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt("screenMode") < 107 && System.currentTimeMillis() < end) {
			int gap = 999;
			for (int i = 1; i < 9; i++) {
				if ((kind[i] == 4 || kind[i] == 6) && x[i] < x[0]) {
					gap = Math.min(gap, x[0] - x[i] - half[i] - 22);
				}
			}
			if (gap < 0) {
				Phone.key(Phone.UP);
				Phone.key(Phone.DOWN);
			} else if (gap < 40) {
				Phone.key(Phone.FIRE);
				Phone.key(Phone.FIRE);
				Phone.key(Phone.LEFT);
			} else if (x[0] > 300) {
				Phone.key(Phone.LEFT);
				Phone.key(Phone.LEFT);
			} else {
				Thread.sleep(50);
			}
		}
		DuelTest.waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 10000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		int target = ((byte[][]) Phone.get("mapTable"))[1][9];
		assertTrue("score " + Phone.getInt("runScore") + " of " + target, Phone.getInt("runScore") >= target);
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[12]);
	}
}
