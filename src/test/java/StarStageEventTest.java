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
		Booth.playToResults(new int[] { Phone.FIRE, Phone.LEFT, Phone.UP }, 60000);
		// the time runs out, or a hit on a bystander ends it at once
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(Phone.getInt("dropX"), d[4 + 6 - 1]);
	}
}
