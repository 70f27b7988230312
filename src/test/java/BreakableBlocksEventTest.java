import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BreakableBlocksEventTest {

	@Test
	public void breakableBlockWavesEndWhenThePlayerFallsOut() throws Exception {
		Booth.enter(8);
		assertEquals(7, Phone.getInt("cursorY"));
		assertEquals(9, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertTrue(Phone.getInt("chainCount") > 0);
	}
}
