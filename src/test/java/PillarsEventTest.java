import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PillarsEventTest {

	@Test
	public void pillarsEndWhenThePlayerFallsOut() throws Exception {
		Booth.enter(7);
		assertEquals(9, Phone.getInt("cursorY"));
		assertEquals(8, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { Phone.RIGHT, Phone.UP, Phone.RIGHT }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertTrue(Phone.getInt("chainCount") > 0);
	}
}
