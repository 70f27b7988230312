import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThirdClimbEventTest {

	/** Event 10 scores 1 per 2 frames of its time bar; standing still the bar runs out below the
	 * target, each landing from a jump refills it, so jumping on reaches the target. */
	@Test
	public void thirdClimbIsWonByJumpingAndNotByStandingStill() throws Exception {
		Booth.enter(9);
		assertEquals(3, Phone.getInt("cursorY"));
		assertEquals(10, Phone.getInt("cursorFrame"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][10] & 0xFF;
		assertTrue("standing still reaches the target", Phone.getInt("chainCount") / 2 + 1 < target);
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt("dropX") < target) {
			assertTrue("the score stayed " + Phone.getInt("dropX"), System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			Phone.key(Phone.UP);
			Thread.sleep(200);
		}
		Booth.playToResults(new int[] { 0 }, 30000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[4 + 10 - 1]);
	}
}
