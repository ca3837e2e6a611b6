/*
 * Base for tests that boot the game; stops it after each test.
 */
import org.junit.After;

// A test that starts the game: its MIDlet is ended after each test.
public abstract class GameTest {
	protected Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}
}
