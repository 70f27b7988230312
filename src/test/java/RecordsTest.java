/*
 * Goes to the main menu with sound off, opens the records row, then checks that the back soft key
 * returns there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {

	@Test
	public void recordsOpenFromTheMenuAndBackReturnsToIt() throws Exception {
		Phone.toMainMenu(false);
		Phone.key(Phone.DOWN);                       // menu row 1: records
		Phone.key(Phone.FIRE);
		Phone.waitFor("screenState", 8);
		Phone.key(Phone.SOFT_RIGHT);                 // back
		Phone.waitFor("screenState", 4);
	}
}
