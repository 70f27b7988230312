import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StarStageEventTest {

	@Test
	public void blockStageWithStarsRunsToTheEndOfItsTime() throws Exception {
		Booth.enter(5);
		assertEquals(6, Phone.getInt("cursorY"));
		assertEquals(6, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { Phone.FIRE, Phone.LEFT, Phone.UP }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, Phone.getInt("chainCount"));
	}
}
