import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockStageEventTest {

	@Test
	public void blockStageEndsByTimeOrFallAndIsLostWithoutKnockOuts() throws Exception {
		Booth.enter(3);
		assertEquals(0, Phone.getInt("cursorY"));
		assertEquals(4, Phone.getInt("cursorFrame"));
		assertTrue(Phone.getInt("chainCount") > 0);
		Booth.playToResults(new int[] { Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.UP }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, d[16]);                       // no computer character knocked out: a loss (time out or fallen out)
	}
}
