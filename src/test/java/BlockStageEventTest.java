import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockStageEventTest {

	/** Event 4 (hub booth 3): one hit knocks a computer character (units 1, 2) out, each knock-out scores one.
	 * Unit 3 is a bystander: he walks up to the player and never attacks. The player's hits reach forward, so he
	 * strikes with the bystander behind him. Played again ('#'), a hit on the bystander ends the run at once. */
	@Test
	public void blockStageIsWonByKnockingOutTheComputerCharactersAndAHitOnTheBystanderEndsIt() throws Exception {
		Booth.enter(3);
		assertEquals(4, Phone.getInt("unitCount"));
		int[] x = (int[]) Phone.get("posX"), face = (int[]) Phone.get("unitFacing"), life = (int[]) Phone.get("objLife");
		assertEquals(4, life[3] & 6);
		assertEquals(2, life[1] & 6);
		play(4, 0);
		Phone.key('#');
		Phone.waitFor("screenMode", 100);
		while (Phone.getInt("screenMode") == 100) {
			Phone.key(face[0] == (x[3] > x[0] ? 1 : 0) ? Phone.FIRE : x[3] > x[0] ? Phone.RIGHT : Phone.LEFT);
		}
		assertTrue("the time left", Phone.getInt("health") > 0);
	}

	/** Enters the booth and wins its event: see play. */
	static boolean[] win(int booth, int event, int type) throws Exception {
		Booth.enter(booth);
		return play(event, type);
	}

	/** Plays until the score reaches the event's target (mapTable[1]); nothing scores without keys. As a player would: turns
	 * to the nearest computer character, walks up to it, fires within reach, but not with event 4's bystander (objLife bit 4)
	 * in front of him within reach (the whole stage, powered), and jumps over him when he stands between; a full gauge
	 * is spent at once ('*': powered up); a lost run is played again ('#'). Then idles (a knock-out under way still counts,
	 * and the computer characters still hit him): the time bar runs out (the event's own end), the results show a win
	 * (descriptionSeen[16]) and the score saved as the best.
	 * Returns what the player met: knocked back by a computer character, a powered hit, the combo counter drawn. */
	static boolean[] play(int event, int type) throws Exception {
		assertEquals(type, Phone.getInt("levelType"));
		assertEquals(event, Phone.getInt("levelId"));
		int target = ((byte[][]) Phone.get("mapTable"))[1][event] & 255;
		int[] d = (int[]) Phone.get("descriptionSeen"), t = (int[]) Phone.get("actionType"), power = (int[]) Phone.get("unitType");
		int[] x = (int[]) Phone.get("posX"), life = (int[]) Phone.get("objY"), facing = (int[]) Phone.get("unitFacing");
		int[] hit = (int[]) Phone.get("itemStates"), kind = (int[]) Phone.get("eventKind"), tick = (int[]) Phone.get("eventTimer"), count = (int[]) Phone.get("eventValue");
		int[] flags = (int[]) Phone.get("objLife"), step = (int[]) Phone.get("actorTimer");
		byte[] combo = ((byte[][]) Phone.get("effectFrames"))[4];
		boolean[] seen = new boolean[3];
		boolean armed = false;                    // powered up and no hit of his own still marked (itemStates[9] below 6)
		long end = System.currentTimeMillis() + 300000;
		for (int lost = 0; Phone.getInt("runScore") < target; ) {
			assertTrue("score " + Phone.getInt("runScore") + " of " + target, System.currentTimeMillis() < end);
			if (Phone.getInt("screenMode") >= 107) {     // lost (the time, or a hit on the bystander): played again, as a player would
				assertTrue("lost five times, the last at " + Phone.getInt("runScore") + " of " + target, ++lost < 5);
				DuelTest.waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 20000);
				Phone.key('#');
				Phone.waitFor("screenMode", 100);
				continue;
			}
			seen[0] |= t[0] >= 27 && t[0] <= 30;
			seen[1] |= armed && hit[9] == 6;      // a hit of his while powered
			armed = power[0] == 1 && (armed || hit[9] < 6);
			for (int s = 0; s < 15; s++) {
				seen[2] |= kind[s] == 4 && tick[s] > 0 && combo[tick[s]] == 99 && count[s] > 0;
			}
			int near = 0, by = 0;
			boolean blocked = false;
			for (int u = 1; u < Phone.getInt("unitCount"); u++) {
				if (event == 4 && (flags[u] & 4) != 0) {
					assertTrue("the bystander attacks", t[u] < 4 || t[u] > 17);
					by = u;
					blocked |= Math.abs(x[u] - x[0]) < (power[0] == 1 ? 90 : 70) && (facing[0] == 1 ? x[0] - x[u] : x[u] - x[0]) < 12;
				} else if (power[u] == 0 && life[u] > 0 && t[u] != 41 && (near == 0 || Math.abs(x[u] - x[0]) < Math.abs(x[near] - x[0]))) {
					near = u;
				}
			}
			int toward = x[near] > x[0] ? 1 : 0;
			if (d[48] == 100 && power[0] == 0) {
				Phone.key('*');
			} else if (by > 0 && near > 0 && t[0] <= 2 && (x[by] - x[0]) * (x[near] - x[0]) > 0
					&& Math.abs(x[by] - x[0]) < Math.min(60, Math.abs(x[near] - x[0]))) {
				Phone.key(toward == 1 ? '3' : '1');   // the bystander between him and the fighter: jumps over him
			} else if (near > 0 && (Math.abs(x[near] - x[0]) > 40 || facing[0] != toward)) {
				Phone.key(Phone.LEFT - toward);
			} else if (!blocked && (t[0] != 25 || step[0] <= 2)) {   // a defence's counter comes at its end
				Phone.key(Phone.FIRE);
			} else {
				Thread.sleep(30);                 // the bystander not yet behind him
			}
		}
		DuelTest.waitUntil("the time to run out", () -> {
			seen[0] |= t[0] >= 27 && t[0] <= 30;  // idle, he is still hit
			return Phone.getInt("screenMode") == 109;
		}, 60000);
		int score = Phone.getInt("runScore");
		assertEquals(1, d[16]);
		assertEquals(score, d[4 + event - 1]);
		return seen;
	}
}
