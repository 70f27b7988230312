import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClimbEventTest {

	/** Event 3 scores 1 per 60 units scrolled down: standing still on the first shelf scores
	 * nothing, running right and left off the open shelf ends drops shelf by shelf to the target.
	 * Further down a shelf may be a pulley (sparkX 5 or 6), which carries him toward its gap. */
	@Test
	public void climbIsWonByRunningOffTheShelvesAndNotByStandingStill() throws Exception {
		Booth.enter(2);
		assertEquals(1, Phone.getInt("cursorY"));
		assertEquals(3, Phone.getInt("cursorFrame"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][3] & 0xFF;
		Thread.sleep(2500);
		assertTrue("standing still scored " + Phone.getInt("dropX"), Phone.getInt("dropX") < 2);
		int[] on = (int[]) Phone.get("objWidth"), block = (int[]) Phone.get("sparkX");
		boolean pulley = false;
		long end = System.currentTimeMillis() + 60000;
		for (int i = 0; Phone.getInt("dropX") < target; i++) {
			pulley |= on[0] >= 0 && (block[on[0]] == 5 || block[on[0]] == 6);
			assertTrue("the score stayed " + Phone.getInt("dropX"), System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			Phone.key(i % 32 < 16 ? Phone.RIGHT : Phone.LEFT);
		}
		assertTrue("no pulley met", pulley);
		Booth.playToResults(new int[] { 0 }, 30000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[4 + 3 - 1]);
	}
}
