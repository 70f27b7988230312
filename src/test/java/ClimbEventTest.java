import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClimbEventTest {

	/** Event 3 scores 1 per 60 units scrolled down: standing still on the first shelf scores
	 * nothing, running off the open end of each shelf drops shelf by shelf to the target.
	 * The shelves below the first may be special blocks (boxKind other than 1): in the stage's first part a
	 * pulley toward the gap, a thorn or reverse block, further down a pulley (5 or 6). A computer character
	 * in his way along the shelf is struck. */
	@Test
	public void climbIsWonByRunningOffTheShelvesAndNotByStandingStill() throws Exception {
		Booth.enter(2);
		assertEquals(1, Phone.getInt("levelType"));
		assertEquals(3, Phone.getInt("levelId"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][3] & 0xFF;
		Thread.sleep(2500);
		assertTrue("standing still scored " + Phone.getInt("runScore"), Phone.getInt("runScore") < 2);
		int[] on = (int[]) Phone.get("actorContact"), block = (int[]) Phone.get("boxKind"), left = (int[]) Phone.get("boxX"), x = (int[]) Phone.get("posX");
		boolean special = false;
		long end = System.currentTimeMillis() + 60000;
		int[] y = (int[]) Phone.get("posY"), kind = (int[]) Phone.get("unitType"), state = (int[]) Phone.get("actionType"), facing = (int[]) Phone.get("unitFacing");
		while (Phone.getInt("runScore") < target) {
			special |= on[0] >= 0 && block[on[0]] != 1;
			assertTrue("the score stayed " + Phone.getInt("runScore"), System.currentTimeMillis() < end && Phone.getInt("screenMode") == 100);
			int toward = on[0] >= 0 ? (left[on[0]] > 32 ? 0 : 1) : x[0] > 143 ? 0 : x[0] < 49 ? 1 : facing[0];
			boolean inTheWay = false;              // a computer character on his shelf, just ahead of him
			for (int u = 1; u <= 2; u++) {
				inTheWay |= kind[u] == 0 && state[u] != 41 && Math.abs(y[u] - y[0]) < 8 && Math.abs(x[u] - x[0]) < 50 && (x[u] > x[0] ? 1 : 0) == toward;
			}
			if (on[0] >= 0 && inTheWay && facing[0] == toward) {
				Phone.key(Phone.FIRE);
			} else if (on[0] >= 0 || facing[0] != toward) {
				// toward the open end of the shelf he stands on; in the air by a wall, away from it, once (again, he dashes)
				Phone.key(toward == 1 ? Phone.RIGHT : Phone.LEFT);
			} else {
				Thread.sleep(60);
			}
		}
		assertTrue("no special block met", special);
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[4 + 3 - 1]);
	}
}
