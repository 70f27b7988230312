import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first booth's event, the key-sequence duel, played from the hub to its results by keys. */
public class DuelTest {

	static void waitUntil(String what, java.util.concurrent.Callable<Boolean> test, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!test.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** From the main menu: play, fire into the middle booth (booth 0), past the intro, "no" to the tutorial. */
	static void enterDuel() throws Exception {
		Phone.key(Phone.FIRE);
		Phone.waitFor("combo", 19);
		Phone.waitFor("maxCombo", 100);
		Thread.sleep(800);
		Phone.key(Phone.FIRE);                        // jump into the middle booth
		Thread.sleep(1500);
		for (int i = 0; i < 8 && Phone.getInt("maxCombo") != 103; i++) {
			Phone.key(Phone.FIRE);                    // confirm
			Thread.sleep(700);
		}
		Phone.waitFor("maxCombo", 103);
		waitUntil("the intro to fade in", () -> Phone.getInt("clockValue") > 3, 10000);
		Phone.key(Phone.FIRE);
		Phone.waitFor("maxCombo", 100);
		assertEquals(12, Phone.getInt("cursorY"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitFor("cursorY", 8);
		Thread.sleep(800);
	}

	/** Presses the keys of the pattern on show (patternTable row 2n; 126 = toward the facing). */
	static void playPattern() throws Exception {
		int[] d = (int[]) Phone.get("descriptionSeen");
		int[] facing = (int[]) Phone.get("objTarget");
		byte[][] pat = (byte[][]) Phone.get("patternTable");
		int[] raw = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE };
		int p = d[66];
		for (int s = 0; s < 3; s++) {
			int k = pat[2 * p][s];
			Phone.key(raw[(k == 126 ? 16 + facing[0] : k) - 16]);
		}
		Thread.sleep(1200);
	}

	@Test
	public void winningTheDuelRaisesTheBestUnlocksTheNextBoothShowsTheNoticeAndIsSaved() throws Exception {
		Phone.toMainMenu(false);
		int[] flags = (int[]) Phone.get("itemStates");
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, flags[4] >> 1 & 1);          // booth 1 locked
		enterDuel();
		while (Phone.getInt("dropX") < 3) {
			playPattern();
		}
		// the time runs out: 107 books the result, 108 the curtain, 109 the results
		waitUntil("the results", () -> Phone.getInt("maxCombo") == 109, 40000);
		assertEquals(1, d[16]);                       // a win: the target (mapTable[1]) was reached
		assertTrue(d[4] >= 3);                        // best of event 1
		assertEquals(1, flags[4] >> 1 & 1);           // booth 1 now open
		assertTrue((Phone.getInt("fallTimer") & 4) != 0);
		Phone.waitFor("matchCount", 0);
		Phone.key('5');
		Phone.waitFor("combo", 6);                    // notices: the new booth
		Thread.sleep(700);
		Phone.key(Phone.FIRE);
		Phone.waitFor("combo", 19);
		Phone.waitFor("maxCombo", 100);
		Phone.waitFor("cursorFrame", 0);              // back in the hub
		assertEquals(4, Phone.getInt("cursorY"));
		assertEquals(0, Phone.getInt("fallTimer"));
		// saved: the record holds the open booths
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("usernvrom", false);
		assertEquals(64, rs.getRecord(1).length);
		rs.closeRecordStore();
		// records (state 8) from the main menu show the new best
		for (int i = 0; i < 8 && Phone.getInt("combo") != 4; i++) {
			Phone.key(Phone.SOFT_RIGHT);              // back from the hub
			Thread.sleep(700);
		}
		Phone.waitFor("combo", 4);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("combo", 8);
		assertTrue(d[4] >= 3);
	}
}
