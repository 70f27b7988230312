import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThirdClimbEventTest {

	@Test
	public void thirdClimbRunsToTheEndOfItsTime() throws Exception {
		Booth.enter(9);
		assertEquals(3, Phone.getInt("cursorY"));
		assertEquals(10, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, Phone.getInt("chainCount"));
	}
}
