/** Goes from the main menu into one booth's event. Booths other than 0 are opened by setting the
 * open-booth bits (itemStates[4]) as a saved game with every booth won would hold them. */
final class Booth {

	static void enter(int booth) throws Exception {
		Phone.toMainMenu(false);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 19);
		Phone.waitFor("screenMode", 100);
		((int[]) Phone.get("itemStates"))[4] = 4095;
		Thread.sleep(800);
		int[] d = (int[]) Phone.get("descriptionSeen");
		for (int i = 1; i <= booth; i++) {
			final int next = i;
			Phone.key(Phone.RIGHT);
			DuelTest.waitUntil("the hub to scroll", () -> d[51] == next, 3000);
			Thread.sleep(500);
		}
		jumpIn();
	}

	/** In the hub: jumps into the middle booth, confirms its pages, passes the intro into the event. */
	static void jumpIn() throws Exception {
		Thread.sleep(800);
		Phone.key(Phone.FIRE);                        // jump into the middle booth
		Thread.sleep(1500);
		for (int i = 0; i < 8 && Phone.getInt("screenMode") != 103; i++) {
			Phone.key(Phone.FIRE);                    // confirm
			Thread.sleep(700);
		}
		Phone.waitFor("screenMode", 103);
		DuelTest.waitUntil("the intro to fade in", () -> Phone.getInt("stateTicks") > 3, 10000);
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenMode", 100);
	}

	/** Presses the keys in turn (0 = none) until the event ends; returns at the results (mode 109). */
	static void playToResults(int[] keys, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (int i = 0; Phone.getInt("screenMode") < 107; i++) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the event did not end; time left " + Phone.getInt("health"));
			}
			if (keys[i % keys.length] != 0) {
				Phone.key(keys[i % keys.length]);
			} else {
				Thread.sleep(150);
			}
		}
		DuelTest.waitUntil("the results", () -> Phone.getInt("screenMode") == 109, 10000);
	}
}
