import org.junit.Test;

public class ThirdClimbEventTest {

	@Test
	public void thirdClimbIsWonByJumpingAndNotByStandingStill() throws Exception {
		DescentEventTest.winByJumping(9, 3);
	}
}
