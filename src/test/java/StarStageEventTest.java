import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StarStageEventTest {

	@Test
	public void blockStageWithStarsPlaysToItsEndAndBooksTheStarsAsTheBest() throws Exception {
		Booth.enter(5);
		assertEquals(6, Phone.getInt("levelType"));
		assertEquals(6, Phone.getInt("levelId"));
		assertTrue(Phone.getInt("health") > 0);
		// walking right stops at the low platform on the right (208..272; the player is taller than the room
		// under it); a diagonal jump at its side carries him onto it, where a star lies. A computer
		// character may knock him off it, or past it: then he walks back left to its right side and jumps
		// from there. Should the time run out first, he plays the event again with '#', as a player would.
		int[] x = (int[]) Phone.get("posX"), y = (int[]) Phone.get("posY");
		for (int tries = 0; tries < 16 && !(Phone.getInt("screenMode") == 100 && y[0] == -65 && x[0] > 208 - 15); tries++) {
			if (Phone.getInt("screenMode") != 100) {
				DuelTest.waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 10000);
				Phone.key('#');
				Phone.waitFor("screenMode", 100);
				x = (int[]) Phone.get("posX");
				y = (int[]) Phone.get("posY");
			}
			int dir = x[0] < 208 ? Phone.RIGHT : Phone.LEFT;
			for (int i = 0; i < 10 && Phone.getInt("screenMode") == 100 && (dir == Phone.RIGHT ? x[0] < 208 - 16 : x[0] > 272 + 16); i++) {
				Phone.key(dir);
				Thread.sleep(150);
			}
			// a hit or his defence takes the keys, and a computer character at the platform's side knocks him
			// out of the jump: once he stands or walks again and (for up to 3 s) no one stands at that side,
			// the diagonal jump ('3', '1'), if he is still at that side. Keys after the time ran out would leave the results.
			int[] t = (int[]) Phone.get("actionType");
			int side = dir == Phone.RIGHT ? 208 : 272, x0[] = x, y0[] = y;
			long end = System.currentTimeMillis() + 3000;
			DuelTest.waitUntil("him to stand", () -> Phone.getInt("screenMode") != 100 || t[0] <= 2 && (System.currentTimeMillis() > end || clear(x0, y0, side)), 10000);
			if (Phone.getInt("screenMode") != 100 || (dir == Phone.RIGHT ? x[0] < 208 - 24 : x[0] > 272 + 24)) {
				continue;
			}
			Phone.key(dir == Phone.RIGHT ? '3' : '1');
			Thread.sleep(1500);
		}
		assertEquals("on the platform", -65, y[0]);
		// he stays there, striking no one (each hit adds to the time), until the time runs out
		Booth.playToResults(new int[] { 0 }, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(Phone.getInt("runScore"), d[4 + 6 - 1]);
	}

	/** No computer character stands within 48 pixels of the platform's side, at the platform's height. */
	private static boolean clear(int[] x, int[] y, int side) throws Exception {
		for (int u = 1; u < Phone.getInt("unitCount"); u++) {
			if (Math.abs(x[u] - side) < 48 && Math.abs(y[u] + 65) <= 24) {
				return false;
			}
		}
		return true;
	}
}
