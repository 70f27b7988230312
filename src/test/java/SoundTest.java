import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {

	private static int playing() throws Exception {
		return ((int[]) Phone.get("descriptionSeen"))[72];
	}

	private static Object player(int track) throws Exception {
		return ((Object[]) Phone.get("players"))[((int[]) Phone.get("trackSounds"))[track]];
	}

	private static long timerB() throws Exception {
		return ((long[]) Phone.get("timerDelay"))[1];
	}

	@Test
	public void soundOnAsksForTheTitleMusicAndTracksFollowTheirPriorities() throws Exception {
		Phone.toMainMenu(true);
		byte[][] tracks = (byte[][]) Phone.get("trackTable");
		// The title asked MMAPI for track 0 (/0.mid); a player exists even though this machine
		// has no audio line. Its length in timer B, then resumeTrack starts it again.
		assertEquals(0, Phone.getInt("currentTrack"));
		assertEquals(1, playing());
		assertEquals(1, ((int[]) Phone.get("descriptionSeen"))[73]);
		assertNotNull(player(0));
		assertEquals((tracks[0][0] & 0xFF) * 100, timerB());
		// Track 15 ranks below the title music (trackTable row 1: 2 > 1) and is dropped.
		Phone.call("playTrack", 15);
		assertEquals(0, Phone.getInt("currentTrack"));
		assertNull(player(15));
		// Options, sound off: the music stops and no track is asked for.
		Phone.menuTo(2);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 5);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("descriptionSeen", 72, 0);
		assertEquals(0, ((Animation) Phone.get("settings")).sound);
		assertEquals(0, playing());
		assertNull(player(0));
		assertEquals(-1, timerB());
		Phone.call("playTrack", 15);
		assertEquals(0, playing());
		assertNull(player(15));
		// Sound on again: with nothing playing any track starts; a lower one is dropped, an equal one replaces it.
		Phone.key(Phone.RIGHT);
		for (int i = 0; i < 50 && ((Animation) Phone.get("settings")).sound != 1; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, ((Animation) Phone.get("settings")).sound);
		Phone.call("playTrack", 15);
		assertEquals(15, Phone.getInt("currentTrack"));
		assertEquals(0, ((int[]) Phone.get("descriptionSeen"))[73]);
		assertNotNull(player(15));
		Phone.call("playTrack", 18);
		assertEquals(15, Phone.getInt("currentTrack"));
		Phone.call("playTrack", 16);
		assertEquals(16, Phone.getInt("currentTrack"));
		// When its time runs out the game's loop calls resumeTrack, which stops a track other than the title music.
		Phone.waitFor("descriptionSeen", 72, 0);
		assertNull(player(16));
		// A higher track replaces a lower one, and resumeTrack starts the title music again.
		Phone.call("playTrack", 15);
		Phone.call("playTrack", 0);
		assertEquals(0, Phone.getInt("currentTrack"));
		Phone.call("resumeTrack");
		assertEquals(1, playing());
		assertEquals(0, Phone.getInt("currentTrack"));
		assertNotNull(player(0));
	}
}
