import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the online match at booth 10 of the hub, from downloading opponents to uploading the result. */
public class OnlineMatchTest {

	@Test
	public void boothTenDownloadsOpponentsPlaysTheMatchAndUploadsTheResult() throws Exception {
		OnlineServer server = new OnlineServer(15114);
		try {
			Online.upload("RIVAL", "RIVAL01", 500);
			Online.upload("OTHER", "OTHER01", 300);
			Phone.toMainMenu(false);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 19);
			Phone.waitFor("levelType", 4);
			Phone.key(Phone.LEFT);
			Phone.key(Phone.LEFT);
			Phone.waitFor("descriptionSeen", 51, 10);
			// A new player (0 points) plays until he places last (idle, he mostly does); a match he does
			// not place last in is left unsent ('*', then the prompt's left choice) and booth 10 is entered again.
			Object[] p = (Object[]) Phone.get("matchEntries");
			for (int match = 1;; match++) {
				// the booth's description pages, then the choice: the hub hands over to the online flow
				Phone.pressUntil(Phone.FIRE, "screenState", 10);
				Online.connect("5678");
				Online.confirmUntil(17);
				// the closest totals first: OTHER (300), then RIVAL (500)
				assertEquals(2, Online.field(Phone.get("opponentCount"), "value"));
				assertEquals("OTHER", Online.text((byte[]) Online.fieldObject(p[0], "name")));
				assertEquals("RIVAL", Online.text((byte[]) Online.fieldObject(p[1], "name")));
				Phone.key('#');
				Phone.waitFor("screenMode", 103);
				Phone.pressUntil(Phone.FIRE, "levelType", 10); // past the intro
				Phone.waitFor("screenMode", 100);
				// the match runs out its time (about half a minute) and shows the results
				long end = System.currentTimeMillis() + 90000;
				while (Phone.getInt("screenState") != 18 && System.currentTimeMillis() < end) {
					Thread.sleep(200);
				}
				Phone.waitFor("screenState", 18);
				Phone.waitFor("descriptionSeen", 85, 0); // the places and deltas are set
				// three places: first +3, last -3, the middle 0 (a tie shares the place)
				boolean first = false;
				for (int i : new int[] { 0, 1, 4 }) {
					int place = Online.field(p[i], "place");
					first |= place == 1;
					assertEquals(place == 1 ? 3 : place == 3 ? -3 : 0, Online.field(p[i], "delta"));
				}
				assertTrue(first);
				if (Online.field(p[4], "place") == 3) {
					break;
				}
				assertTrue("not last in " + match + " matches", match < 6);
				Phone.key('*');
				Phone.waitFor("screenState", 2);
				Phone.key(Phone.LEFT);
				Phone.key(Phone.FIRE);
				Phone.waitFor("screenState", 19);
				Phone.waitFor("descriptionSeen", 51, 10);
			}
			assertEquals(0, ((int[]) Phone.get("descriptionSeen"))[14]);
			// '#' asks to send; Yes connects, logs in and uploads the result (id 6)
			Phone.key('#');
			Phone.waitFor("screenState", 10);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 2);
			assertEquals(Online.text(((byte[][]) Phone.get("uiTexts"))[7]), Online.text((byte[]) Phone.get("wrapSource")));
			assertEquals(1, Online.field(Phone.get("serverRecord"), "status")); // the server knew the ID and took the packet
			// last place takes 3 points, but a player's points stop at 0, as the server's do
			int[] d = (int[]) Phone.get("descriptionSeen");
			assertEquals(0, d[14]);
			Phone.key(Phone.FIRE);
			Phone.waitFor("screenState", 19);
			Phone.waitFor("levelType", 4);
			Phone.waitFor("descriptionSeen", 51, 10);
			// the hub still runs (the booth 10 label draws the points): a key scrolls it
			Phone.key(Phone.RIGHT);
			Phone.waitFor("descriptionSeen", 51, 11);
			// and the saved points load back as 0
			d[14] = 7;
			Phone.call("loadSave");
			assertEquals(0, d[14]);
		} finally {
			server.close();
		}
	}
}
