/*
 * Checks how presses are kept in the keysDown and keysCleared masks: a tap shorter than a frame is
 * still seen once, and a release acts at once after a frame has seen the key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The key masks that keyPressed and keyReleased keep for the game loop.
public class KeyMaskTest extends GameTest {
	@Test
	public void aTapShorterThanAFrameIsSeenByOneFrameAndAReleaseOfAHeldKeyActsAtOnce() throws Exception {
		game = Game.start();
		// no frame runs between the press and the release
		game.hold();
		game.press(53);
		game.release(53);
		// Key 53 is bit 2048 here; its release only marks it in keysCleared and leaves it down for
		// one frame.
		assertEquals(2048, game.getInt("keysDown") & 2048);
		assertEquals(2048, game.getInt("keysCleared"));
		game.resume();
		game.waitFor("the tap to be dropped after its frame", 2000, () -> game.getInt("keysCleared") == 0);
		assertEquals(0, game.getInt("keysDown") & 2048);

		// FIRE (-5) and '6' are held; once a frame has seen them, releasing FIRE clears its bit at once
		game.press(-5);
		game.press(54);
		game.waitFor("a frame to see the held keys", 2000, () -> game.getInt("prevKeyFlags") == (16 | 4096));
		game.release(-5);
		assertEquals(4096, game.getInt("keysDown"));
		assertEquals(0, game.getInt("keysCleared"));
	}
}
