import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

	/** Record 1 of "usernvrom", checked against its checksum and unscrambled (bytes 0..61). */
	private static int[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("usernvrom", false);
		assertEquals(1, store.getNumRecords());
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(64, record.length);
		int sum = 0;
		for (int i = 0; i < 62; i++) {
			sum += record[i] & 0xFF;
		}
		assertEquals("checksum", sum & 0xFF, record[62] & 0xFF);
		int[] mix = (int[]) Phone.get("mixTable");
		int[] plain = new int[62];
		for (int i = 0; i < 62; i++) {
			plain[i] = (record[i] ^ mix[(record[63] + i) & 0xFF]) & 0xFF;
		}
		assertEquals(162, plain[0]);
		return plain;
	}

	/** Bits 9-10 of the record: sound. */
	private static int sound(int[] plain) {
		return plain[1] >> 5 & 3;
	}

	/** Bits 11-14 of the record: speed. */
	private static int speed(int[] plain) {
		return plain[1] >> 1 & 15;
	}

	@Test
	public void optionsSetSoundAndSpeedSaveThemToTheRecordStoreAndLoadSaveRestoresThem() throws Exception {
		Phone.toMainMenu(true);
		Animation settings = (Animation) Phone.get("settings");
		int[] bonus = (int[]) Phone.get("speedDelays");
		// The first start found no record and saved the defaults: speed 1.
		assertEquals(1, speed(savedRecord()));
		Phone.menuTo(2);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 5);
		Phone.waitFor("menuCursors", 1, 0);
		// Row 0: right toggles the sound; a key the screen does not use changes nothing.
		assertEquals(1, settings.sound);
		Phone.key(Phone.RIGHT);
		Phone.key('*');
		assertEquals(0, settings.sound);
		assertEquals(0, ((int[]) Phone.get("menuCursors"))[1]);
		// Row 1: the speed steps through 0..9 and wraps.
		Phone.key(Phone.DOWN);
		Phone.waitFor("menuCursors", 1, 1);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.LEFT);
		assertEquals(9, settings.speed);
		Phone.key(Phone.RIGHT);
		assertEquals(0, settings.speed);
		Phone.key(Phone.LEFT);
		assertEquals(9, settings.speed);
		// Row 2: reset asks first, with No chosen; fire on No goes back and resets nothing.
		Phone.key(Phone.DOWN);
		Phone.waitFor("menuCursors", 1, 2);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("screenState", 2);
		assertEquals(1, ((int[]) Phone.get("menuCursors"))[6]);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 5);
		assertEquals(9, settings.speed);
		// Down from the last row wraps to the first; fire saves and returns to the menu.
		Phone.key(Phone.DOWN);
		Phone.waitFor("menuCursors", 1, 0);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 4);
		assertEquals(bonus[9], Phone.getInt("frameDelay"));
		int[] saved = savedRecord();
		assertEquals(0, sound(saved));
		assertEquals(9, speed(saved));
		// The start's load path brings the saved values back. It runs here in the quit prompt,
		// which redraws nothing per frame, so it shares no scratch fields with the game thread.
		Phone.menuTo(5);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		settings.sound = 1;
		settings.speed = 4;
		Phone.call("loadSave");
		assertEquals(0, settings.sound);
		assertEquals(9, settings.speed);
		assertEquals(bonus[9], Phone.getInt("frameDelay"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenState", 4);
		// Reset with Yes: defaults (sound on, speed 1) are saved and the title comes back.
		Phone.menuTo(2);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 5);
		Phone.key(Phone.UP);
		Phone.waitFor("menuCursors", 1, 2);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("screenState", 2);
		Phone.key(Phone.LEFT);
		Phone.waitFor("menuCursors", 6, 0);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 3);
		assertEquals(1, settings.sound);
		assertEquals(1, settings.speed);
		saved = savedRecord();
		assertEquals(1, sound(saved));
		assertEquals(1, speed(saved));
	}
}
