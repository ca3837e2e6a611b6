/*
 * Follows which clip plays on each screen, with sound chosen at start-up or toggled in the
 * options, and checks the sound item's label text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Sound: the start-up question, the toggles and their labels, the music of each screen and its
// return after a pause. The test machine has no audio device, so nothing is heard.
public class SoundTest extends GameTest {
	private int clip() throws Exception {
		// Calls the static isPressed(0) of InputHandler by reflection; when it is true,
		// keyCodes[0] is read as the playing clip, otherwise -1 stands for silence.
		Class<?> sound = game.gameClass("InputHandler");
		java.lang.reflect.Method isPressed = sound.getDeclaredMethod("isPressed", int.class);
		isPressed.setAccessible(true);
		boolean playing = (Boolean) isPressed.invoke(null, 0);
		return playing ? ((int[]) Game.field(sound, "keyCodes").get(null))[0] : -1;
	}

	private String label(int id) throws Exception {
		// loadText returns the text's bytes, read here as UTF-8.
		return new String((byte[]) game.call("loadText", id), "UTF-8");
	}

	@Test
	public void withSoundOnEachScreenHasItsMusicAndAPauseResumesIt() throws Exception {
		game = Game.start();
		game.waitFor("the sound question", 10000, () -> game.onMenu("soundMenu"));
		// Game.start stops at the sound question; -1 then -5 picks the answer that turns sound on.
		game.tap(-1);
		game.tap(-5);
		game.waitFor("the press-5 screen", 10000, () -> game.getInt("gameState") == 2);
		assertTrue(game.getBoolean("InputHandler", "soundOn"));
		assertEquals("Sound: on", label(2092));
		assertEquals(1, clip());
		game.tap(53);
		game.waitFor("the main menu", 3000, () -> game.onMenu("mainMenu"));
		assertEquals(1, clip());

		game.startStory(false);
		assertEquals(2, clip());
		game.tap(53);
		game.playLevel();
		// fireKey holds the level's music, one of the clips 3 to 5.
		int music = game.getInt("fireKey");
		assertTrue(music >= 3 && music <= 5);
		assertEquals(music, clip());
		// the phone hides the game: the music stops and comes back a few frames after it shows
		game.call("hideNotify");
		assertEquals(-1, clip());
		game.call("showNotify");
		game.waitFor("the pause menu", 3000, () -> game.onMenu("pauseMenu"));
		game.choose(2089);
		game.waitFor("the level's music again", 3000, () -> clip() == music);

		// Key 42 ends the level with clip 7, and holding 53 during the time bonus plays clip 10.
		game.tap(42);
		game.waitFor("the level-clear jingle", 3000, () -> clip() == 7);
		game.waitFor("the walk off", 10000, () -> Game.intOf(game.paddle(), "x") > 134656);
		// 5 held down: the time bonus counts with its own sound
		game.press(53);
		game.waitFor("the time bonus counting", 3000, () -> clip() == 10);
		game.release(53);
	}

	@Test
	public void withSoundOffNothingPlaysUntilTheOptionsTurnItOnAndTheLabelFollows() throws Exception {
		game = Game.boot();
		assertFalse(game.getBoolean("InputHandler", "soundOn"));
		assertEquals(-1, clip());
		assertEquals("Sound: off", label(2092));
		game.choose(2077);
		game.waitFor("the options", 3000, () -> game.onMenu("optionsMenu"));
		// Turning 2092 on starts the menu's clip 1, and turning it off again stops it.
		game.choose(2092);
		game.waitFor("the menu's music", 3000, () -> clip() == 1);
		assertEquals("Sound: on", label(2092));
		game.choose(2092);
		game.waitFor("quiet", 3000, () -> clip() == -1);
		assertEquals("Sound: off", label(2092));
	}
}
