/*
 * Drives a quick game through keys and direct field access, checking paddle steering, the launch,
 * brick breaks and score, the loss of lives down to game over and retry, and a full clear back to
 * the main menu. Each test boots its own game, which GameTest stops afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Playing levels: the quick game, the story, the pause menu, hints and saved progress.
public class GameplayTest extends GameTest {
	@Test
	public void quickGamePaddleMovesTheBallLaunchesAndBreaksBricks() throws Exception {
		game = Game.boot();
		game.startQuickGame();
		int x = Game.intOf(game.paddle(), "x");
		// Key -3 held for 300 ms must move the paddle left, and 54 held as long must then move it
		// right.
		game.hold(-3, 300);
		assertTrue(Game.intOf(game.paddle(), "x") < x);
		x = Game.intOf(game.paddle(), "x");
		game.hold(54, 300);
		assertTrue(Game.intOf(game.paddle(), "x") > x);
		// the held ball follows the paddle
		assertEquals(Game.intOf(game.paddle(), "x"), Game.intOf(game.ball(), "x"));

		int targets = game.getInt("aliveCount");
		// Tapping 53 frees the held ball and sends it off with a negative vy.
		game.tap(53);
		assertFalse(Game.field(game.ball().getClass(), "held").getBoolean(game.ball()));
		assertTrue(Game.intOf(game.ball(), "vy") < 0);
		game.waitFor("a brick to break", 8000, () -> game.getInt("aliveCount") < targets);
		assertTrue((Long) game.get("score") > 0);
	}

	@Test
	public void aLostBallCostsALifeAndTheLastOneEndsTheGameWithRetryOrLeave() throws Exception {
		game = Game.boot();
		game.startQuickGame();
		game.tap(53);
		// the paddle stays far right while the ball falls past on the left
		game.set("lives", (byte) 2);
		Game.setOf(game.ball(), "vx", -600);
		game.press(-4);
		game.waitFor("a life to go", 15000, () -> game.getInt("lives") == 1);
		game.release(-4);
		// After a life is lost, the test waits for exactly one ball, held on the paddle, before
		// the next launch.
		game.waitFor("a new ball on the paddle", 3000, () -> game.getInt("ballCount") == 1
				&& Game.field(game.ball().getClass(), "held").getBoolean(game.ball()));
		game.tap(53);
		Game.setOf(game.ball(), "vx", -600);
		game.press(-4);
		game.waitFor("the game-over menu", 15000, () -> game.onMenu("gameOverMenu"));
		game.release(-4);
		// Item 2155 of the game-over menu must put the level back into play with a full 3 lives.
		game.choose(2155);
		game.waitFor("the level again", 15000, () -> game.getInt("gameState") == 14);
		assertEquals(3, game.getInt("lives"));
	}

	@Test
	public void aClearedQuickGameTalliesTheBallsAndReturnsToTheMenu() throws Exception {
		game = Game.boot();
		game.startQuickGame();
		game.tap(53);
		// every brick takes deadly hits through the game's own damage path; a gift brick lets one
		// gift go a hit
		game.betweenFrames(() -> {
			Object[] blocks = (Object[]) game.get("objects");
			for (int hit = 0; hit < 5; hit++) {
				for (int i = 0; i < game.getInt("objectCount"); i++) {
					if (blocks[i] != null) {
						// Five rounds repeat the hit on every block still present, so blocks left
						// standing after one round are hit again.
						game.call("markBlock", i, null, 1000, 0);
					}
				}
			}
		});
		// the level ends once the last falling collectible has left the board
		game.waitFor("the tally", 15000, () -> game.getInt("gameState") == 18);
		// The tally state leads to the walk-off and then to the press-5 screen, where 53 returns
		// to the main menu.
		game.waitFor("the paddle to walk off", 10000, () -> game.getInt("gameState") == 17);
		game.waitFor("the press-5 screen", 20000, () -> game.getInt("gameState") == 2);
		game.tap(53);
		game.waitFor("the main menu", 5000, () -> game.onMenu("mainMenu"));
	}
}
