import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: go online from the records, enter ID, nickname and name, upload and page the online ranking. */
public class OnlineRankingTest {

	@Test
	public void recordsGoOnlineEditTheEntriesUploadAndShowTheServersRanking() throws Exception {
		OnlineServer server = new OnlineServer(15114);
		try {
			// another player's upload: 500 in event 1, so the server ranks this phone 2nd there and in the total
			Online.upload("RIVAL", "RIVAL01", 500);
			Phone.toMainMenu(false);
			Phone.key(Phone.DOWN);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 8);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 10);
			// Yes: the ID is still the default, so the ID form opens at once
			Phone.key(Phone.FIRE);
			Online.enter("1234", true);
			Phone.waitFor("screenState", 12);
			assertEquals("1234", Online.text("scene", "nameText"));
			// state 12 (ID): edit, Cancel keeps the ID; then confirm
			Phone.key(Phone.RIGHT);
			Phone.key(Phone.FIRE);
			Online.enter("9999", false);
			Phone.waitFor("menuCursors", 7, 1);
			assertEquals("1234", Online.text("scene", "nameText"));
			Phone.key(Phone.LEFT);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 11);
			// state 11 (nickname): OK stores it
			Phone.key(Phone.RIGHT);
			Phone.key(Phone.FIRE);
			Online.enter("Tester", true);
			Phone.waitFor("menuCursors", 7, 0);
			assertEquals("Tester", Online.text("playerRecord", "name"));
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 13);
			// state 13 (name): blank text keeps the old one, OK with text stores it
			String before = Online.text("playerRecord", "userId");
			Phone.key(Phone.RIGHT);
			Phone.key(Phone.FIRE);
			Online.enter("   ", true);
			Phone.waitFor("menuCursors", 7, 1);
			assertEquals(before, Online.text("playerRecord", "userId"));
			Phone.key(Phone.FIRE);
			Online.enter("ME01", true);
			Phone.waitFor("menuCursors", 7, 0);
			assertEquals("ME01", Online.text("playerRecord", "userId"));
			Phone.key(Phone.FIRE);
			// connecting, login, upload, six ranking pages; notices on the way are confirmed
			Online.confirmUntil(16);
			Object[] pages = (Object[]) Phone.get("rankPages");
			assertEquals(2, Online.field(pages[1], "rankLow")); // event 1: RIVAL 500 above us
			assertEquals(1, Online.field(pages[2], "rankLow")); // event 2: all 0, shared first
			assertEquals(2, Online.field(pages[0], "rankLow")); // total
			assertEquals("RIVAL", Online.text(((byte[][]) Phone.get("rankNames"))[3]));
			assertEquals("RIVAL", Online.text(((byte[][]) Phone.get("rankNames"))[0]));
			Phone.key(Phone.RIGHT);
			Phone.waitFor("menuCursors", 9, 1);
			Phone.key(Phone.LEFT);
			Phone.key(Phone.LEFT);
			Phone.waitFor("menuCursors", 9, 11);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 8);
		} finally {
			server.close();
		}
	}
}
