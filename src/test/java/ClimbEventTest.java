import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClimbEventTest {

	@Test
	public void climbRunsToTheEndOfItsTime() throws Exception {
		Booth.enter(2);
		assertEquals(1, Phone.getInt("cursorY"));
		assertEquals(3, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, Phone.getInt("chainCount"));
	}
}
