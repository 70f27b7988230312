import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 100);
		Booth.jumpIn();
		assertEquals(12, Phone.getInt("levelType"));
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.waitFor("levelType", 8);
		Thread.sleep(800);
	}

	/** From standing, presses the keys of the pattern on show (patternTable row 2n, as many as mapTable
	 * row 27 gives; 126 = toward the facing), each once the step before has counted, and waits for
	 * the next pattern; a missed row is left to be played again. */
	static void playPattern() throws Exception {
		int[] d = (int[]) Phone.get("descriptionSeen");
		int[] facing = (int[]) Phone.get("unitFacing");
		int[] action = (int[]) Phone.get("actionType");
		byte[][] pat = (byte[][]) Phone.get("patternTable");
		int[] raw = { Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE };
		waitUntil("the player to stand", () -> action[0] == 0 && d[65] == -1, 5000);
		int p = d[66];
		int score = Phone.getInt("runScore");
		for (int s = 0; s < ((byte[][]) Phone.get("mapTable"))[27][p]; s++) {
			int k = pat[2 * p][s];
			Phone.key(raw[(k == 126 ? 16 + facing[0] : k) - 16]);
			long end = System.currentTimeMillis() + 1000;
			while (d[65] < s && d[67] != 1 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			if (d[65] < s || d[67] == 1) {
				return;
			}
		}
		waitUntil("the next pattern", () -> Phone.getInt("runScore") > score && d[65] == -1, 5000);
	}

	/** Stands in for the back buffer's Graphics and keeps the text lines drawn; everything else is dropped. */
	static final class TextLines extends Graphics {
		final List<String> lines = new CopyOnWriteArrayList<>();
		public void drawChars(char[] c, int offset, int length, int x, int y, int anchor) { lines.add(new String(c, offset, length)); }
		public int getColor() { return 0; }
		public void setColor(int rgb) { }
		public void setClip(int x, int y, int w, int h) { }
		public void drawImage(Image i, int x, int y, int a) { }
		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void drawArc(int x, int y, int w, int h, int s, int a) { }
		public void fillArc(int x, int y, int w, int h, int s, int a) { }
	}

	/** Presses the key and returns the text lines the game draws in the next half second. */
	static List<String> textAfterKey(int code) throws Exception {
		java.lang.reflect.Field buffer = MainScreen.class.getDeclaredField("bufferGraphics");
		buffer.setAccessible(true);
		Object real = buffer.get(null);
		TextLines text = new TextLines();
		buffer.set(null, text);
		try {
			Phone.key(code);
			Thread.sleep(500);
		} finally {
			buffer.set(null, real);
		}
		return text.lines;
	}

	static void setStatic(String field, int value) throws Exception {
		java.lang.reflect.Field f = MainScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	@Test
	public void aLostDuelReplaysOnHashAWinUnlocksGrantsAndRanksUpWithItsNoticesInTurnAndRecordsKeepIt() throws Exception {
		Phone.toMainMenu(true);                       // sound on: the result jingles
		int[] flags = (int[]) Phone.get("itemStates");
		int[] d = (int[]) Phone.get("descriptionSeen");
		assertEquals(0, flags[4] >> 1 & 1);          // booth 1 locked
		assertEquals(0, flags[0] >> 5 & 1);          // item 5 not owned
		// As a saved game would hold them: 998 points, all from event 2's best (a time: 16:38).
		// The rank is total / 500 below 2000 (computeRank), so 3 more points rise from 1 to 2,
		// and rank 2 grants item 5.
		d[5] = 998;
		setStatic("totalScoreLow", 998);
		enterDuel();
		// one pattern, then no keys: the time runs out and the duel is lost; nothing to notice
		// (a score of 0 would win item 20, see EventTest)
		while (Phone.getInt("runScore") < 1) {
			playPattern();
		}
		waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 40000);
		assertEquals(0, d[16]);
		assertEquals(0, Phone.getInt("pendingNotices"));
		Phone.waitFor("matchCount", 0);
		assertEquals(19, Phone.getInt("currentTrack"));  // the losing jingle
		// '#' plays the same event again
		Phone.key('#');
		Phone.waitFor("screenMode", 100);
		assertEquals(1, Phone.getInt("levelId"));
		assertEquals(12, Phone.getInt("levelType"));   // the duel's tutorial question again
		Thread.sleep(500);
		assertEquals(1, ((int[]) Phone.get("menuCursors"))[8]);  // "no" is still chosen
		Phone.key(Phone.FIRE);
		Phone.waitFor("levelType", 8);
		Thread.sleep(800);
		// from 40 points on the patterns are drawn from 24..36, four keys each
		while (Phone.getInt("runScore") <= 40 && Phone.getInt("screenMode") < 107) {
			playPattern();
		}
		// the time runs out: 107 books the result, 108 the curtain, 109 the results
		waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 40000);
		assertEquals(1, d[16]);                       // a win: the target (mapTable[1]) was reached
		int best = d[4];
		assertTrue(best > 40);                        // best of event 1
		assertEquals(998 + best, Phone.getInt("totalScoreLow"));
		assertEquals(1, flags[4] >> 1 & 1);           // booth 1 now open
		assertEquals(7, Phone.getInt("pendingNotices"));   // new item, rank up, new booth
		Phone.waitFor("matchCount", 0);
		assertEquals(18, Phone.getInt("currentTrack"));  // the winning jingle
		// any key: the notices, one per key, item first
		assertTrue(textAfterKey('5').contains("- New item! -"));
		Phone.waitFor("screenState", 6);
		assertEquals(5, Phone.getInt("unlockId"));  // the item shown
		Thread.sleep(700);
		assertTrue(textAfterKey(Phone.FIRE).contains("- Rank up! -"));
		assertEquals(1, flags[0] >> 5 & 1);           // item 5 now owned
		assertEquals(6, Phone.getInt("pendingNotices"));
		assertTrue(textAfterKey(Phone.FIRE).contains("- New booth open! -"));
		assertEquals(4, Phone.getInt("pendingNotices"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 100);
		Phone.waitFor("levelId", 0);              // back in the hub
		assertEquals(4, Phone.getInt("levelType"));
		assertEquals(0, Phone.getInt("pendingNotices"));
		// records (state 8) from the main menu: the total, then each best in its unit
		for (int i = 0; i < 8 && Phone.getInt("screenState") != 4; i++) {
			Phone.key(Phone.SOFT_RIGHT);              // back from the hub
			Thread.sleep(700);
		}
		Phone.waitFor("screenState", 4);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 8);
		assertTrue(textAfterKey(Phone.RIGHT).contains("" + best));   // event 1: a count
		assertTrue(textAfterKey(Phone.RIGHT).contains("16:38"));     // event 2: a time, m:ss
		Phone.key(Phone.LEFT);
		assertTrue(textAfterKey(Phone.LEFT).contains("" + (998 + best)));  // the total points
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
		// a restart: the start's load path (run in the quit prompt, as OptionsTest does) brings it all back
		Phone.menuTo(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		d[4] = d[5] = flags[0] = flags[4] = 0;
		setStatic("totalScoreLow", 0);
		Phone.call("loadSave");
		assertEquals(best, d[4]);
		assertEquals(998, d[5]);
		assertEquals(998 + best, Phone.getInt("totalScoreLow"));
		assertEquals(1, flags[0] >> 5 & 1);
		assertEquals(1, flags[4] >> 1 & 1);
	}
}
