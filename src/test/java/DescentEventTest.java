import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DescentEventTest {

	/** Event 2 scores 1 per 2 frames of their time bar; standing still the bar runs out below
	 * the target, each landing from a jump refills it, so jumping on reaches the target. */
	static void winByJumping(int booth, int levelType) throws Exception {
		Booth.enter(booth);
		int event = booth + 1;
		assertEquals(levelType, Phone.getInt("levelType"));
		assertEquals(event, Phone.getInt("levelId"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][event] & 0xFF;
		assertTrue("standing still reaches the target", Phone.getInt("health") / 2 + 1 < target);
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt("runScore") < target) {
			assertTrue("the score stayed " + Phone.getInt("runScore"), System.currentTimeMillis() < end && Phone.getInt("screenMode") == 100);
			Phone.key(Phone.UP);
			Thread.sleep(200);
		}
		Booth.playToResults(new int[] { 0 }, 30000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[4 + event - 1]);
	}

	@Test
	public void descentIsWonByJumpingAndNotByStandingStill() throws Exception {
		winByJumping(1, 2);
	}
}
