/*
 * Walks the start sequence as a player does, checking the MainScreen fields read by reflection at
 * the language chooser, the sound question, the title and the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startGoesFromTheLanguageChoiceThroughLogoSoundQuestionAndTitleToTheMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.display().getCurrent() instanceof MainScreen);
		// run() found lang.en and lang.us, so it waits at the chooser with no language picked.
		Phone.waitFor("languageCount", 2);
		Phone.waitFor("selectedLanguage", -1);
		// Row 0 of strings stays empty until a language is picked.
		assertEquals(null, ((byte[][]) Phone.get("strings"))[0]);
		Phone.key('2');
		Phone.toSoundQuestion();
		assertEquals(5, Phone.getInt("selectedLanguage"));
		assertEquals("localhost", new String(((byte[][]) Phone.get("strings"))[0], 0, 9));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 3);
		assertEquals(0, ((Animation) Phone.get("settings")).sound);
		// A number key, not fire, also passes the title.
		Phone.key('7');
		Phone.waitFor("screenState", 4);
	}
}
