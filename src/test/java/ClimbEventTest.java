import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClimbEventTest {

	/** Event 3 scores 1 per 60 units scrolled down: standing still on the first shelf scores
	 * nothing, running off the open end of each shelf drops shelf by shelf to the target.
	 * The shelves below the first may be special blocks (sparkX other than 1): in the stage's first part a
	 * pulley toward the gap, a jump, thorn or reverse block, further down a pulley (5 or 6). */
	@Test
	public void climbIsWonByRunningOffTheShelvesAndNotByStandingStill() throws Exception {
		Booth.enter(2);
		assertEquals(1, Phone.getInt("cursorY"));
		assertEquals(3, Phone.getInt("cursorFrame"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][3] & 0xFF;
		Thread.sleep(2500);
		assertTrue("standing still scored " + Phone.getInt("dropX"), Phone.getInt("dropX") < 2);
		int[] on = (int[]) Phone.get("objWidth"), block = (int[]) Phone.get("sparkX"), left = (int[]) Phone.get("sparkY"), x = (int[]) Phone.get("objDestX");
		boolean special = false;
		long end = System.currentTimeMillis() + 60000;
		for (int key = Phone.RIGHT; Phone.getInt("dropX") < target; Phone.key(key)) {
			special |= on[0] >= 0 && block[on[0]] != 1;
			assertTrue("the score stayed " + Phone.getInt("dropX"), System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			if (on[0] >= 0) {
				key = left[on[0]] > 32 ? Phone.LEFT : Phone.RIGHT;   // toward the open end of the shelf he stands on
			} else if (x[0] > 143 || x[0] < 49) {
				key = x[0] > 143 ? Phone.LEFT : Phone.RIGHT;        // in the air by a wall (a jump block's bounce): away from it
			}
		}
		assertTrue("no special block met", special);
		Booth.playToResults(new int[] { 0 }, 30000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[4 + 3 - 1]);
	}
}
