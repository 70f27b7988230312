import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DescentEventTest {

	@Test
	public void descentRunsOutOfTimeAndBooksTheTimeAsTheBest() throws Exception {
		Booth.enter(1);
		assertEquals(2, Phone.getInt("cursorY"));
		assertEquals(2, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(Phone.getInt("dropX"), d[5]);
	}
}
