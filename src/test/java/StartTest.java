import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void midletStartsTheGameThreadUpToTheLanguageChoice() throws Exception {
		Phone.start();
		assertTrue(Phone.display().getCurrent() instanceof MainScreen);
		// run() found lang.en and lang.us, so it waits at the chooser with no language picked.
		Phone.waitFor("languageCount", 2);
		Phone.waitFor("selectedLanguage", -1);
		assertEquals(null, ((byte[][]) Phone.get("strings"))[0]);
	}
}
