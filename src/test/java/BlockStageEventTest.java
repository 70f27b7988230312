import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockStageEventTest {

	/** Event 4 (hub booth 3): one hit knocks a computer character (units 1, 2) out, each knock-out scores one.
	 * Unit 3 is a bystander: he walks up to the player and never attacks. The player's hits reach forward, so he
	 * strikes with the bystander behind him. Played again ('#'), a hit on the bystander ends the run at once. */
	@Test
	public void blockStageIsWonByKnockingOutTheComputerCharactersAndAHitOnTheBystanderEndsIt() throws Exception {
		Booth.enter(3);
		assertEquals(4, Phone.getInt("gridTop"));
		int[] x = (int[]) Phone.get("objDestX"), face = (int[]) Phone.get("objTarget"), action = (int[]) Phone.get("objTimer");
		int[] life = (int[]) Phone.get("objLife"), kind = (int[]) Phone.get("objX");
		assertEquals(4, life[3] & 6);
		assertEquals(2, life[1] & 6);
		int target = ((byte[][]) Phone.get("mapTable"))[1][4] & 255;
		long end = System.currentTimeMillis() + 60000;
		while (Phone.getInt("dropX") < target) {
			assertTrue("score " + Phone.getInt("dropX") + " of " + target, System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			assertTrue("the bystander attacks", action[3] < 4 || action[3] > 17);
			int f = kind[1] == 0 && (kind[2] != 0 || Math.abs(x[1] - x[0]) < Math.abs(x[2] - x[0])) ? 1 : 2;
			int toward = x[f] > x[0] ? 1 : 0;
			if (kind[f] != 0 || face[0] == toward && Math.abs(x[f] - x[0]) < 42 && Math.abs(x[3] - x[0]) < 60 && (face[0] == 1 ? x[0] - x[3] : x[3] - x[0]) < 12) {
				Thread.sleep(30);   // nobody to strike, or the bystander not yet behind him
			} else if (face[0] == toward && Math.abs(x[f] - x[0]) < 42) {
				Phone.key(Phone.FIRE);
			} else {
				Phone.key(toward == 1 ? Phone.RIGHT : Phone.LEFT);
			}
		}
		DuelTest.waitUntil("the time to run out", () -> Phone.getInt("maxCombo") == 109, 60000);
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(Phone.getInt("dropX"), d[4 + 4 - 1]);
		Phone.key('#');
		Phone.waitFor("maxCombo", 100);
		while (Phone.getInt("maxCombo") == 100) {
			Phone.key(face[0] == (x[3] > x[0] ? 1 : 0) ? Phone.FIRE : x[3] > x[0] ? Phone.RIGHT : Phone.LEFT);
		}
		assertTrue("the time left", Phone.getInt("chainCount") > 0);
	}

	/** Plays the keys until the score reaches the event's target (mapTable[1]); nothing scores without them. Then idles (a knock-out under way still counts):
	 * the time bar runs out (the event's own end), the results show a win (descriptionSeen[16]) and the score saved as the best. */
	static void win(int booth, int event, int type, int[] keys) throws Exception {
		Booth.enter(booth);
		assertEquals(type, Phone.getInt("cursorY"));
		assertEquals(event, Phone.getInt("cursorFrame"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][event] & 255;
		long end = System.currentTimeMillis() + 60000;
		for (int i = 0; Phone.getInt("dropX") < target; i++) {
			assertTrue("score " + Phone.getInt("dropX") + " of " + target, System.currentTimeMillis() < end && Phone.getInt("maxCombo") == 100);
			Phone.key(keys[i % keys.length]);
		}
		DuelTest.waitUntil("the time to run out", () -> Phone.getInt("maxCombo") == 109, 60000);
		int score = Phone.getInt("dropX");
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(1, d[16]);
		assertEquals(score, d[4 + event - 1]);
	}
}
