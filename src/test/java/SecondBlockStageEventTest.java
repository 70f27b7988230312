import org.junit.Test;

public class SecondBlockStageEventTest {

	/** Event 7 (hub booth 6): the same block stage kind, stronger characters; every knock-out scores (score format 1). */
	@Test
	public void secondBlockStageIsWonByKnockingOutTheComputerCharacters() throws Exception {
		BlockStageEventTest.win(6, 7, 0, new int[] { Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE });
	}
}
