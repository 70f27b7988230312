import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnerEventTest {

	@Test
	public void runnerEndsWhenThePlayerIsPushedOffOrTheTimeRunsOut() throws Exception {
		Booth.enter(4);
		assertEquals(5, Phone.getInt("cursorY"));
		assertEquals(5, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { Phone.UP, Phone.FIRE, 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(Phone.getInt("dropX"), d[8]);
	}
}
