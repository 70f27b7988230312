import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnerEventTest {

	/** Jumping (up) and running on (right) keep the stage scrolling, one point per 30 px, until the time runs out;
	 * idling scores less than the target. */
	@Test
	public void jumpingOverTheBlocksWinsTheRunner() throws Exception {
		Booth.enter(4);
		assertEquals(5, Phone.getInt("levelType"));
		assertEquals(5, Phone.getInt("levelId"));
		// Left alone, the player stops behind the first block (or a pulley carries him a little way), or the
		// computer characters knock him off the stage.
		int target = ((byte[][]) Phone.get("mapTable"))[1][5];
		DuelTest.waitUntil("the time bar to drain", () -> Phone.getInt("health") < 100 || Phone.getInt("screenMode") != 100, 15000);
		assertTrue(Phone.getInt("runScore") < target);
		Booth.playToResults(new int[] { Phone.UP, Phone.RIGHT }, 60000);
		// the blocks on the steps are rolled at random, and a run can end early in a gap, or short of the
		// target when the computer characters knock him down again and again: a lost run is played again
		// with '#', as a player would
		for (int again = 0; again < 3 && (Phone.getInt("health") > 0 || Phone.getInt("runScore") < target); again++) {
			Phone.key('#');
			Phone.waitFor("screenMode", 100);
			Booth.playToResults(new int[] { Phone.UP, Phone.RIGHT }, 60000);
		}
		// a hit in the last frames can take the time below 0
		assertTrue("ran on over every stretch of the stage to the time out", Phone.getInt("health") <= 0);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertTrue("score " + Phone.getInt("runScore") + " of " + target, Phone.getInt("runScore") >= target);
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[8]);
	}
}
