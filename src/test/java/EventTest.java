import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

	private static void waitMode(int mode, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (Phone.getInt("screenMode") != mode) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screenMode stayed " + Phone.getInt("screenMode") + ", expected " + mode);
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void hubScrollsEntersTheFirstBoothAndTheDuelRunsToItsResults() throws Exception {
		Phone.toMainMenu(false);
		Phone.key(Phone.FIRE);                       // menu row 0: play
		Phone.waitFor("screenState", 19);
		waitMode(100, 10000);
		assertEquals(4, Phone.getInt("levelType"));    // the hub
		int[] flags = (int[]) Phone.get("itemStates");
		assertEquals(1, flags[4] & 1);               // booth 0 open
		assertEquals(0, flags[4] >> 1 & 1);          // booth 1 locked
		int[] counters = (int[]) Phone.get("descriptionSeen");
		Thread.sleep(800);
		Phone.key(Phone.RIGHT);
		long end = System.currentTimeMillis() + 5000;
		while (counters[51] != 1 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(1, counters[51]);
		Phone.key(Phone.LEFT);
		end = System.currentTimeMillis() + 5000;
		while (counters[51] != 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(0, counters[51]);
		Booth.jumpIn();                              // fire jumps into the middle booth, fire confirms it
		assertEquals(1, Phone.getInt("levelId"));
		assertEquals(12, Phone.getInt("levelType"));   // the duel's tutorial question
		Phone.key(Phone.RIGHT);                      // "no"
		Phone.key(Phone.FIRE);
		end = System.currentTimeMillis() + 5000;
		while (Phone.getInt("levelType") != 8 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(8, Phone.getInt("levelType"));
		assertTrue(Phone.getInt("health") > 0);
		waitMode(109, 60000);                        // the time runs out: curtain, then results
		assertEquals(0, counters[16]);               // no key pressed in the duel: a loss
		// a score of 0 in event 1 wins item 20 (checkAchievements, flag 0x2 of mapTable[2]): its notice, then it is owned
		assertEquals(1, Phone.getInt("pendingNotices"));
		Phone.waitFor("matchCount", 0);
		assertTrue(DuelTest.textAfterKey('5').contains("- New item! -"));
		assertEquals(20, Phone.getInt("unlockId"));
		Thread.sleep(700);
		Phone.key(Phone.FIRE);
		waitMode(100, 10000);
		Phone.waitFor("levelId", 0);             // back in the hub
		assertEquals(4, Phone.getInt("levelType"));
		assertEquals(1, flags[1] >> 4 & 1);
		// and worn from the dressing room: row 2, column 4
		Thread.sleep(1500);
		DressingRoomTest.enter();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.SOFT_LEFT);
		waitMode(100, 10000);
		assertEquals(20, flags[5]);
	}
}
