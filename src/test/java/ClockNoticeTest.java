import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the notice the start gives at 16:44 on the game's clock (UTC+9, fillClock): initGame opens on
 * the notices (state 6) with item 15, and the logo follows. The game reads the real time, so the start
 * runs in a JVM of its own under faketime (Debian package faketime) at 07:44 UTC.
 */
public class ClockNoticeTest {

	@Test
	public void startingAtSixteenFortyFourGrantsItemFifteenWithItsNoticeBeforeTheLogo() throws Exception {
		ProcessBuilder start = new ProcessBuilder("faketime", "-f", "@2026-12-18 07:44:00",
				System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", AtSixteenFortyFour.class.getName());
		start.environment().put("TZ", "UTC");
		assertEquals("the start under faketime", 0, start.inheritIO().start().waitFor());
	}

	public static class AtSixteenFortyFour {

		@Test
		public void start() throws Exception {
			Phone.start();
			Phone.waitFor("languageCount", 2);
			Phone.key('1');
			Phone.waitFor("screenState", 6);
			assertEquals(15, Phone.getInt("unlockId"));
			boolean shown = false;
			for (int i = 0; i < 5 && !shown; i++) {
				shown = DuelTest.textAfterKey(Phone.DOWN).contains("- New item! -");
			}
			assertTrue(shown);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 20);                   // the logo, then the sound question
			assertEquals(1, ((int[]) Phone.get("itemStates"))[0] >> 15 & 1);
		}
	}
}
