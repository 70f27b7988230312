import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundOffTest {

	@Test
	public void soundOffAtStartAsksForNoTrack() throws Exception {
		Phone.start();
		Phone.waitFor("languageCount", 2);
		Phone.key('1');
		Phone.toSoundQuestion();
		// MMAPI's Manager registers every player it creates with the bridge; at 16:44 the notices
		// asked for their music before the question. From "no" on, none is created.
		Field created = MIDletBridge.class.getDeclaredField("players");
		created.setAccessible(true);
		int asked = ((List<?>) created.get(null)).size();
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 3);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 4);
		Phone.call("playTrack", 0);
		Phone.call("playTrack", 15);
		assertEquals(0, ((int[]) Phone.get("descriptionSeen"))[72]);
		for (Object player : (Object[]) Phone.get("players")) {
			assertNull(player);
		}
		assertEquals(asked, ((List<?>) created.get(null)).size());
	}
}
