/*
 * Plays a story level and walks its pause menu: resume, the pause after the phone hides the game,
 * the hint and sound toggles, help, restart, the world map and the exit confirm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The pause menu of a level.
public class PauseTest extends GameTest {
	@Test
	public void theLeftSoftKeyOrHidingTheGamePausesAndEveryItemWorks() throws Exception {
		game = Game.boot();
		game.startStory(false);
		game.tap(53);
		game.playLevel();

		game.pause();
		// Item 2089 resumes, returning to play state 14.
		game.choose(2089);
		game.waitFor("play again", 3000, () -> game.getInt("gameState") == 14);

		// the phone hides the game
		game.call("hideNotify");
		// hideNotify followed by showNotify must leave the game on the pause menu rather than in
		// play.
		game.call("showNotify");
		game.waitFor("the pause menu", 3000, () -> game.onMenu("pauseMenu"));
		boolean hintsOff = game.getBoolean("GameCanvas", "hintsDisabled");
		game.choose(2091);
		game.waitFor("hints to toggle", 3000, () -> game.getBoolean("GameCanvas", "hintsDisabled") != hintsOff);
		// Hints are toggled twice so the setting is as before for the rest of the test.
		game.choose(2091);
		game.waitFor("hints to toggle back", 3000, () -> game.getBoolean("GameCanvas", "hintsDisabled") == hintsOff);
		game.choose(2092);
		game.waitFor("sound to go on", 3000, () -> game.getBoolean("InputHandler", "soundOn"));
		game.choose(2082);
		game.waitFor("the help pages", 3000, () -> game.getInt("gameState") == 6);
		game.tap(-7);
		game.waitFor("the pause menu", 3000, () -> game.onMenu("pauseMenu"));

		game = restartLevelFrom(game);
		game.pause();
		// Item 2074 asks first in helpMenuY; 2059 accepts, and the world map follows the press-5
		// screen.
		game.choose(2074);
		game.waitFor("the map confirm", 3000, () -> game.onMenu("helpMenuY"));
		game.choose(2059);
		game.waitFor("the press-5 screen", 10000, () -> game.getInt("gameState") == 2);
		game.tap(53);
		game.waitFor("the world map", 5000, () -> game.getInt("gameState") == 26);

		game.tap(53);
		game.playLevel();
		game.pause();
		game.choose(2084);
		game.waitFor("the exit confirm", 3000, () -> game.onMenu("exitMenu"));
		game.choose(2063);
		game.waitFor("the pause menu", 3000, () -> game.onMenu("pauseMenu"));
	}

	// Restart asks first, then loads the level again.
	private Game restartLevelFrom(Game game) throws Exception {
		// The parameter shadows the field; when the game is not on the pause menu a level is
		// played and paused first, so the restart confirm is reached either way.
		if (!game.onMenu("pauseMenu")) {
			game.playLevel();
			game.pause();
		}
		game.choose(2088);
		game.waitFor("the restart confirm", 3000, () -> game.onMenu("restartMenu"));
		game.choose(2067);
		game.waitFor("the level again", 5000, () -> game.getInt("gameState") == 13);
		game.playLevel();
		assertEquals(14, game.getInt("gameState"));
		assertTrue(game.getInt("ballCount") == 1);
		return game;
	}
}
