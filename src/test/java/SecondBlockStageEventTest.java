import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecondBlockStageEventTest {

	/** Event 7 (hub booth 6): the same block stage kind, stronger characters; every knock-out scores (score format 1).
	 * They fight back; the hits fill the gauge on the way: powered up, his hits count double. */
	@Test
	public void secondBlockStageIsWonByKnockingOutTheComputerCharacters() throws Exception {
		boolean[] seen = BlockStageEventTest.win(6, 7, 0);
		assertTrue("a computer character's hit knocked the player back (and took its penalty off his time)", seen[0]);
		assertTrue("a powered hit", seen[1]);
		assertTrue("the combo counter drawn over a run of hits", seen[2]);
	}
}
