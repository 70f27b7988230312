import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnerEventTest {

	/** Jumping (up) and running on (right) keep the stage scrolling, one point per 30 px, until the time runs out;
	 * idling scores nothing. */
	@Test
	public void jumpingOverTheBlocksWinsTheRunner() throws Exception {
		Booth.enter(4);
		assertEquals(5, Phone.getInt("cursorY"));
		assertEquals(5, Phone.getInt("cursorFrame"));
		// Left alone, the player runs into the first block and stays behind it: no scroll, no score.
		DuelTest.waitUntil("the time bar to drain", () -> Phone.getInt("chainCount") < 100, 15000);
		assertEquals(0, Phone.getInt("dropX"));
		Booth.playToResults(new int[] { Phone.UP, Phone.RIGHT }, 60000);
		assertEquals("ran on over every stretch of the stage to the time out", 0, Phone.getInt("chainCount"));
		int[] d = (int[]) Phone.get("descriptionSeen");
		int target = ((byte[][]) Phone.get("mapTable"))[1][5];
		assertTrue("score " + Phone.getInt("dropX") + " of " + target, Phone.getInt("dropX") >= target);
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[8]);
	}
}
