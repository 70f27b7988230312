import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StarStageEventTest {

	@Test
	public void blockStageWithStarsPlaysToItsEndAndBooksTheStarsAsTheBest() throws Exception {
		Booth.enter(5);
		assertEquals(6, Phone.getInt("cursorY"));
		assertEquals(6, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		// walking right stops at the low platform on the right (the player is taller than the room under
		// it); a jump from the walk carries him onto it, where a star lies
		int[] x = (int[]) Phone.get("objDestX"), y = (int[]) Phone.get("objDestY");
		for (int tries = 0; tries < 8 && !(y[0] == -65 && x[0] > 208 - 15); tries++) {
			for (int i = 0; i < 6 && x[0] < 208 - 15; i++) {   // a computer character may knock him off
				Phone.key(Phone.RIGHT);
				Thread.sleep(150);
			}
			assertTrue(x[0] < 208);
			Phone.key(Phone.RIGHT);
			Phone.key(Phone.UP);
			Thread.sleep(1500);
		}
		assertEquals("on the platform", -65, y[0]);
		Booth.playToResults(new int[] { Phone.FIRE, Phone.LEFT, Phone.UP }, 60000);
		// the time runs out, or a hit on a bystander ends it at once
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(Phone.getInt("dropX"), d[4 + 6 - 1]);
	}
}
