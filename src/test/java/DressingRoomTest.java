import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mode 106, booth 11 of the hub: the 8x4 grid of items; an owned item is worn, saved and used in play. */
public class DressingRoomTest {

	static int[] counters() throws Exception {
		return (int[]) Phone.get("descriptionSeen");
	}

	static int[] items() throws Exception {
		return (int[]) Phone.get("itemStates");
	}

	/** From the hub, left to booth 11 and in. */
	static void enter() throws Exception {
		toBooth(11, Phone.LEFT);
		Phone.pressUntil(Phone.FIRE, "screenMode", 106);
	}

	static void toBooth(int booth, int key) throws Exception {
		for (int i = 0; i < 12 && counters()[51] != booth; i++) {
			Phone.key(key);
			Thread.sleep(300);
		}
		assertEquals(booth, counters()[51]);
	}

	@BeforeClass
	public static void intoTheHub() throws Exception {
		Phone.toMainMenu(false);
		hub();
	}

	static void hub() throws Exception {
		Phone.key(Phone.FIRE);
		Phone.waitFor("levelType", 4);
		Phone.waitFor("screenMode", 100);
		Thread.sleep(1500); // the hub takes keys once its characters have come in
	}

	@Test(timeout = 60000)
	public void dressingRoomShowsTheGridArrowsWrapAndBackReturnsToTheHub() throws Exception {
		enter();
		for (int i = 0; i < 32; i++) {
			assertNotNull("picture " + i, ((Object[]) Phone.get("images"))[204 + i]);
			assertNotNull("name " + i, ((byte[][]) Phone.get("itemNames"))[i]);
		}
		// The cursor starts on the worn item (row 0 here).
		assertEquals(items()[5] / 8, counters()[74]);
		assertEquals(items()[5] % 8, counters()[75]);
		for (int i = items()[5]; i > 0; i--) {
			Phone.key(Phone.LEFT);
		}
		Phone.key(Phone.UP);
		assertEquals(3, counters()[74]);
		Phone.key(Phone.DOWN);
		assertEquals(0, counters()[74]);
		Phone.key(Phone.LEFT); // column 0 wraps to column 7 of the row above
		assertEquals(3, counters()[74]);
		assertEquals(7, counters()[75]);
		Phone.key(Phone.RIGHT);
		assertEquals(0, counters()[74]);
		assertEquals(0, counters()[75]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("screenMode", 100);
		assertEquals(4, Phone.getInt("levelType"));
		assertEquals(0, Phone.getInt("levelId"));
	}

	@Test(timeout = 60000)
	public void dressingRoomWearsOnlyAnOwnedItemSavesItAndTheEventUsesItsStats() throws Exception {
		enter();
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE); // item 1 is not owned: back to the hub, still wearing item 0
		Phone.waitFor("screenMode", 100);
		assertEquals(0, items()[5]);
		items()[0] |= 2; // as an event would grant item 1
		enter();
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenMode", 100);
		assertEquals(1, items()[5]);
		// It was saved: the game's own load reads item 1 back.
		items()[5] = 0;
		Method load = MainScreen.class.getDeclaredMethod("loadSave");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(1, items()[5]);
		// Item 1's stats (attributeTable 3, 2, 1, 4) go to the player, and stat 3 = 1 gives 5% more time.
		toBooth(0, Phone.RIGHT);
		Phone.pressUntil(Phone.FIRE, "screenMode", 103);
		Phone.pressUntil(Phone.FIRE, "screenMode", 100);
		assertEquals(0x4123, ((int[]) Phone.get("unitStats"))[0]);
		int base = ((byte[][]) Phone.get("mapTable"))[0][36 + 1] * 10;
		assertEquals(base + 5 * base / 100, counters()[43]);
		// Event 1, the key duel, asks its tutorial question first; "No" starts the duel.
		Phone.key(Phone.RIGHT);
		Phone.pressUntil(Phone.FIRE, "levelType", 8);
		// Back to the hub for the other test: pause, quit, yes, main menu row 0.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenMode", 105);
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 21);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("screenState", 4);
		hub();
	}
}
