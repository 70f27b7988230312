import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PillarsEventTest {

	/** Event 10 stands on the ten pillars; the bomb its set-up adds (unit 11) falls between pillars 1
	 * and 10. Its goal is kept in whole minutes, as the intro shows it (goal / 60, format 0). */
	@Test
	public void theBombFallsAmongThePillars() throws Exception {
		Booth.enter(9);
		assertEquals(9, Phone.getInt("cursorY"));
		assertEquals(10, Phone.getInt("cursorFrame"));
		int[] kind = (int[]) Phone.get("objX"), x = (int[]) Phone.get("objDestX"), y = (int[]) Phone.get("objDestY");
		assertEquals(5, kind[11]);
		assertTrue(x[1] <= x[11] && x[11] <= x[10]);
		int top = y[11];
		DuelTest.waitUntil("the bomb to fall", () -> y[11] > top, 3000);
		int target = ((byte[][]) Phone.get("mapTable"))[1][10] & 0xFF;
		assertEquals("the intro shows the goal / 60", 0, target % 60);
	}
}
