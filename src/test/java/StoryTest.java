/*
 * Plays story levels to check progress: the next level after a clear, continue across a new boot,
 * a padded level record, the last level of a world opening the next, and hints that follow the
 * option.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The story: world map, briefing, levels, time bonus, world records, hints and saved progress.
public class StoryTest extends GameTest {
	// '*' (a cheat, on from the start) ends the level; 5 goes on through the result screens.
	private void clearLevel() throws Exception {
		// The clear passes through state 17 while the paddle walks off, then state 20 until
		// timeLeft has been paid down to 0.
		game.tap(42);
		game.waitFor("the level's end", 3000, () -> game.getInt("gameState") == 17);
		game.waitFor("the walk off", 10000, () -> Game.intOf(game.paddle(), "x") > 134656);
		// the press ends the walk, and its release pays the time left as gold
		game.tap(53);
		game.waitFor("the time bonus paid", 3000, () -> game.getInt("gameState") == 20 && game.getInt("timeLeft") == 0);
		game.tap(53);
	}

	@Test
	public void aLevelClearedGivesTheTimeBonusAndTheNextLevelAndContinueResumesThereAfterARestart() throws Exception {
		game = Game.boot();
		game.startStory(false);
		game.tap(53);
		game.playLevel();
		assertEquals(0, game.getInt("levelIndex"));
		clearLevel();
		game.waitFor("the next level", 5000, () -> game.getInt("gameState") == 13 && game.getInt("levelIndex") == 1);
		// The first world's entry in worldProgress reaches 2, and the clear leaves at least 2000
		// gold.
		assertEquals(2, ((short[]) game.get("worldProgress"))[0]);
		assertTrue((Long) game.get("score") >= 2000);

		// quit to the main menu through the pause menu's confirm
		game.playLevel();
		game.quit();
		game.stop();

		// A second boot, with true, must offer continue (2076), which loads level index 1 in mode
		// 9.
		game = Game.boot(true);
		game.choose(2076);
		game.waitFor("the saved level", 5000, () -> game.getInt("gameState") == 13);
		assertEquals(1, game.getInt("levelIndex"));
		assertEquals(9, game.getInt("mode"));
	}

	@Test
	public void aLevelRecordEndingInAPaddingByteStillLoads() throws Exception {
		// padded/14 is the game's level file cut down to the first level, whose record now ends in
		// a zero byte
		game = Game.boot(false, "target/test-classes/padded");
		game.startStory(false);
		game.tap(53);
		game.playLevel();
		assertEquals(0, game.getInt("levelIndex"));
	}

	@Test
	public void theLastLevelOfAWorldShowsTheRecordsAndOpensTheNextWorld() throws Exception {
		game = Game.boot();
		game.startStory(false);
		// the saved level is resumed when it belongs to the chosen world
		game.set("pendingLevel", 6);
		game.tap(53);
		game.playLevel();
		assertEquals(6, game.getInt("levelIndex"));
		clearLevel();
		game.waitFor("the world records", 5000, () -> game.getInt("gameState") == 21);
		game.tap(53);
		game.waitFor("the press-5 screen", 10000, () -> game.getInt("gameState") == 2);
		game.tap(53);
		game.waitFor("the world map", 5000, () -> game.getInt("gameState") == 26);
		// Clearing level 6 sets the first world to 10 and opens the second with 1.
		assertEquals(10, ((short[]) game.get("worldProgress"))[0]);
		assertEquals(1, ((short[]) game.get("worldProgress"))[1]);
	}

	@Test
	public void hintsPopUpInALevelOnlyWhenTheyAreOn() throws Exception {
		game = Game.boot();
		game.startStory(true);
		game.tap(53);
		// startStory(true) shows a tip at menuStep 15 before the briefing (state 15) and get ready
		// (16); the hint state 27 then holds two notices.
		game.waitFor("the level's tip", 15000, () -> game.getInt("gameState") == 13 && game.getInt("menuStep") == 15);
		game.tap(53);
		game.waitFor("the briefing", 3000, () -> game.getInt("gameState") == 15);
		game.tap(53);
		game.waitFor("get ready", 3000, () -> game.getInt("gameState") == 16);
		game.tap(53);
		game.waitFor("a hint", 5000, () -> game.getInt("gameState") == 27);
		assertEquals(2, game.getInt("pendingNotices"));
		for (int left = 1; left >= 0; left--) {
			int count = left;
			// Each notice is waited on until menuIndex reaches 9, then 53 dismisses it and
			// pendingNotices drops by one.
			game.waitFor("the hint to be shown a while", 3000, () -> game.getInt("menuIndex") >= 9);
			game.tap(53);
			game.waitFor("the hint to go", 3000, () -> game.getInt("pendingNotices") == count);
		}
		game.waitFor("play", 3000, () -> game.getInt("gameState") == 14);

		// with hints off, the next level shows none
		game.set("hintsDisabled", true);
		clearLevel();
		game.playLevel();
		// A second of play must pass without leaving state 14.
		Thread.sleep(1000);
		assertEquals(14, game.getInt("gameState"));
	}
}
