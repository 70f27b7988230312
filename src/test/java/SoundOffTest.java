import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundOffTest {

	@Test
	public void soundOffAtStartAsksForNoTrack() throws Exception {
		Phone.toMainMenu(false);
		Phone.call("playTrack", 0);
		Phone.call("playTrack", 15);
		assertEquals(0, ((int[]) Phone.get("descriptionSeen"))[72]);
		for (Object player : (Object[]) Phone.get("players")) {
			assertNull(player);
		}
		// MMAPI's Manager registers every player it creates with the bridge: none was created.
		Field created = MIDletBridge.class.getDeclaredField("players");
		created.setAccessible(true);
		assertEquals(0, ((List<?>) created.get(null)).size());
	}
}
