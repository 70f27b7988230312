import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThirdClimbEventTest {

	/** Event 8 climbs (type 2) and books 1 point per 30 units climbed, in its Feet unit: shelf by
	 * shelf, he walks out from under the lowest shelf above to its open end and jumps diagonally
	 * onto it (straight up through a pulley, which lets him pass from below), striking a computer
	 * character in his way, up into layout 11 to its target; the result is its best. */
	@Test
	public void thirdClimbBooksTheHeightClimbedAndIsWonByClimbing() throws Exception {
		Booth.enter(7);
		assertEquals(2, Phone.getInt("levelType"));
		assertEquals(8, Phone.getInt("levelId"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][8] & 0xFF;
		int[] x = (int[]) Phone.get("posX"), y = (int[]) Phone.get("posY"), act = (int[]) Phone.get("actionType");
		int[] kind = (int[]) Phone.get("boxKind"), left = (int[]) Phone.get("boxX"), width = (int[]) Phone.get("boxW");
		int[] bottom = (int[]) Phone.get("boxY"), height = (int[]) Phone.get("boxH"), type = (int[]) Phone.get("unitType");
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt("runScore") < target) {
			assertTrue("the score stayed " + Phone.getInt("runScore"), System.currentTimeMillis() < end && Phone.getInt("screenMode") == 100);
			Thread.sleep(40);
			if (act[0] == 19 || act[0] == 23 || act[0] == 24) {
				continue;                             // in the air (on a character's head he stands on none)
			}
			// the lowest ledge above his feet; he stands on one from 15 left of it to 15 right of it
			int next = -1;
			for (int i = 2; i < Phone.getInt("boxCount"); i++) {
				int rise = y[0] - bottom[i] - height[i];
				if (rise > 10 && rise < 85 && (next < 0 || rise < y[0] - bottom[next] - height[next])) {
					next = i;
				}
			}
			int from = next < 0 ? 0 : left[next] - 15, to = next < 0 ? 999 : left[next] + width[next] + 15;
			int key = Phone.UP;
			if (next >= 0 && (x[0] < from || x[0] > to || kind[next] != 5 && kind[next] != 6)) {
				boolean right = x[0] < from || x[0] <= to && (from <= 27 || x[0] - from >= to - x[0] && to < 165);
				key = x[0] < from && from - x[0] <= 36 ? '3' : x[0] > to && x[0] - to <= 36 ? '1' : right ? Phone.RIGHT : Phone.LEFT;
				// a computer character in his way on his shelf is struck first
				for (int u = 1; u < Phone.getInt("unitCount"); u++) {
					int ahead = (x[u] - x[0]) * (right ? 1 : -1);
					if (type[u] == 0 && Math.abs(y[u] - y[0]) < 20 && ahead > 0 && ahead < 50) {
						Phone.key(right ? Phone.RIGHT : Phone.LEFT);
						key = Phone.FIRE;
					}
				}
			}
			Phone.key(key);
			Thread.sleep(150);
		}
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("runScore"), d[4 + 8 - 1]);
	}
}
