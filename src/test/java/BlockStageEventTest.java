import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockStageEventTest {

	/** Event 4 (hub booth 3): one hit knocks a computer character out, each knock-out scores one. */
	@Test
	public void blockStageIsWonByKnockingOutTheComputerCharacters() throws Exception {
		win(3, 4, 0, new int[] { Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE });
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
