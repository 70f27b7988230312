import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThirdClimbEventTest {

	/** Event 8 climbs (type 2) and books 1 point per 30 units climbed, in its Feet unit: jumping up
	 * the ledges reaches its target, and the result is its best. */
	@Test
	public void thirdClimbBooksTheHeightClimbedAndIsWonByJumping() throws Exception {
		Booth.enter(7);
		assertEquals(2, Phone.getInt("cursorY"));
		assertEquals(8, Phone.getInt("cursorFrame"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][8] & 0xFF;
		long end = System.currentTimeMillis() + 30000;
		while (Phone.getInt("dropX") < target) {
			assertTrue("the score stayed " + Phone.getInt("dropX"), System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			Phone.key(Phone.UP);
			Thread.sleep(200);
		}
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[4 + 8 - 1]);
	}
}
