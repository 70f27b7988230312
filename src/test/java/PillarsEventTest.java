import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PillarsEventTest {

	/** Event 10 stands on the ten pillars; the bomb its set-up adds (unit 11) falls between pillars 1
	 * and 10. Its goal is kept in whole minutes, as the intro shows it (goal / 60, format 0). A bomb
	 * coming down on a standing player lands on his head; the up-attack (fire, up) under it rises into
	 * it and knocks it out of the air, which refills the time bar: so the run lasts to the goal. */
	@Test
	public void theBombsAreKnockedOutOfTheAirAmongThePillarsToTheGoal() throws Exception {
		Booth.enter(9);
		assertEquals(9, Phone.getInt("levelType"));
		assertEquals(10, Phone.getInt("levelId"));
		int[] kind = (int[]) Phone.get("unitType"), x = (int[]) Phone.get("posX"), y = (int[]) Phone.get("posY");
		int[] fuse = (int[]) Phone.get("objLife"), act = (int[]) Phone.get("actionType");
		assertEquals(5, kind[11]);
		assertTrue(x[1] <= x[11] && x[11] <= x[10]);
		int top = y[11];
		DuelTest.waitUntil("the bomb to fall", () -> y[11] > top, 3000);
		byte[][] table = (byte[][]) Phone.get("mapTable");
		int target = table[1][10] & 0xFF;
		assertEquals("the intro shows the goal / 60", 0, target % 60);
		assertTrue("standing still reaches the goal", target > (table[0][36 + 10] & 0xFF) * 10 / 2);
		boolean refilled = false;
		long end = System.currentTimeMillis() + 60000;
		for (int time = Phone.getInt("health"); Phone.getInt("runScore") < target; time = Phone.getInt("health")) {
			assertTrue("score " + Phone.getInt("runScore") + ", time " + time, System.currentTimeMillis() < end && Phone.getInt("screenMode") < 107);
			int bomb = 0;                             // the lowest bomb still falling above the pillar tops
			for (int u = 11; u < 16; u++) {
				if (kind[u] == 5 && fuse[u] > 3 && y[u] < y[1] - 34 && (bomb == 0 || y[u] > y[bomb])) {
					bomb = u;
				}
			}
			if (act[0] == 4 || act[0] == 6) {
				Phone.key(Phone.UP);                  // the fire's opening turned into the up-attack
			} else if (bomb == 0 || act[0] >= 11) {
				Thread.sleep(30);
			} else if (Math.abs(x[bomb] - x[0]) > 12) {
				Phone.key(x[bomb] > x[0] ? Phone.RIGHT : Phone.LEFT);
			} else if (y[bomb] > -620) {
				Phone.key(Phone.FIRE);
			} else if (act[0] == 1 || act[0] == 2) {
				Phone.key(Phone.DOWN);                // stops under it
			} else {
				Thread.sleep(30);
			}
			refilled |= Phone.getInt("health") > time;
		}
		assertTrue("no bomb's hit refilled the time bar", refilled);
		DuelTest.waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[4 + 10 - 1]);
	}
}
