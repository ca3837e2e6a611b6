/*
 * Boots the game and steers its menus with key codes and item ids, reading the menu tables and
 * option fields by reflection to check what is shown, hidden or disabled. choose picks an item by
 * id, and waitFor polls until the game has reacted on later frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start-up, the main menu and its screens, driven with keys as a player would.
public class MenuTest extends GameTest {
	/**
	 * Finds the entry whose low 16 bits equal id and returns the whole int, whose higher bits hold
	 * the item's flags; throws an AssertionError, failing the test, when no entry matches.
	 */
	private int item(String menu, int id) throws Exception {
		for (int entry : (int[]) game.get(menu)) {
			if ((entry & 0xffff) == id) {
				return entry;
			}
		}
		throw new AssertionError("no item " + id);
	}

	@Test
	public void bootAsksForSoundThenShowsTheMainMenuWithNothingToContinue() throws Exception {
		game = Game.boot();
		assertEquals("1.0.0", game.get("version"));
		assertFalse(game.getBoolean("InputHandler", "soundOn"));
		// nothing saved: continue and the world map are hidden, a new game is offered
		assertNotEquals(0, item("mainMenu", 2076) & 0x20000);
		assertNotEquals(0, item("mainMenu", 2074) & 0x20000);
		assertEquals(0, item("mainMenu", 2525) & 0x20000);
		// With nothing saved the selection starts on item 2081.
		assertEquals(2081, game.selectedItem());
	}

	@Test
	public void theLeftSoftKeyRunsTheSelectedItemAndTheRightOneHasNothingToDo() throws Exception {
		game = Game.boot();
		// Each tap of -2 moves the selection on: 2081, then 2525, then 2077.
		game.tap(-2);
		game.waitFor("the selection to move", 2000, () -> game.selectedItem() == 2525);
		game.tap(-2);
		game.waitFor("the selection to move", 2000, () -> game.selectedItem() == 2077);
		// -7 on the main menu must leave it in place; -6 then runs the selected 2077 and opens the
		// options.
		game.tap(-7);
		Thread.sleep(300);
		assertTrue(game.onMenu("mainMenu"));
		game.tap(-6);
		game.waitFor("the options", 2000, () -> game.onMenu("optionsMenu"));
	}

	@Test
	public void optionsToggleAndResetProgressIsOfferedOnlyOnceSomethingIsSaved() throws Exception {
		game = Game.boot();
		game.choose(2077);
		game.waitFor("the options", 2000, () -> game.onMenu("optionsMenu"));
		boolean hintsOff = game.getBoolean("GameCanvas", "hintsDisabled");
		game.choose(2091);
		game.waitFor("hints to toggle", 2000, () -> game.getBoolean("GameCanvas", "hintsDisabled") != hintsOff);
		game.choose(2092);
		game.waitFor("sound to go on", 2000, () -> game.getBoolean("InputHandler", "soundOn"));
		game.choose(2090);
		game.waitFor("the story to go off", 2000, () -> !game.getBoolean("GameCanvas", "introEnabled"));
		// nothing is saved yet, so the reset item is disabled and does nothing
		assertNotEquals(0, item("optionsMenu", 2115) & 0x10000);
		game.choose(2115);
		Thread.sleep(300);
		assertTrue(game.onMenu("optionsMenu"));

		// with progress saved, the item opens its confirm, and yes deletes the progress
		game.set("balance", 5000L);
		// Saving with a balance set makes progress exist, which enables the reset item.
		game.call("saveProgress");
		game.tap(-7);
		game.waitFor("the main menu", 2000, () -> game.onMenu("mainMenu"));
		game.choose(2077);
		game.waitFor("the options", 2000, () -> game.onMenu("optionsMenu"));
		assertEquals(0, item("optionsMenu", 2115) & 0x10000);
		game.choose(2115);
		game.waitFor("the reset confirm", 2000, () -> game.onMenu("resetMenu"));
		// Item 2070 confirms the reset; the balance is back to 0 and the reset item is disabled
		// again.
		game.choose(2070);
		game.waitFor("the main menu", 2000, () -> game.onMenu("mainMenu"));
		assertEquals(0L, game.get("balance"));
		game.choose(2077);
		game.waitFor("the options", 2000, () -> game.onMenu("optionsMenu"));
		assertNotEquals(0, item("optionsMenu", 2115) & 0x10000);
	}

	@Test
	public void helpAboutAndStatisticsPageWithLeftAndRightAndGoBackWithTheRightSoftKey() throws Exception {
		game = Game.boot();
		// Each pair is an item id and the page count expected in cursorMax.
		int[][] screens = {{2082, 11}, {2083, 3}, {2087, 7}};
		for (int[] screen : screens) {
			game.choose(screen[0]);
			game.waitFor("the text pages", 2000, () -> game.getInt("gameState") == 6);
			assertEquals(screen[1], game.getInt("cursorMax"));
			// Paging is clamped: -3 on the first page stays on row 0, and pressing -4 once more
			// than there are pages, 12 times for 11 pages, ends on row 10, the last.
			game.tap(-3);
			assertEquals(0, game.getInt("cursorRow"));
			for (int page = 1; page < screen[1] + 2; page++) {
				game.tap(-4);
			}
			assertEquals(screen[1] - 1, game.getInt("cursorRow"));
			game.tap(-3);
			assertEquals(screen[1] - 2, game.getInt("cursorRow"));
			game.tap(-7);
			game.waitFor("the main menu", 2000, () -> game.onMenu("mainMenu"));
		}
	}

	@Test
	public void exitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
		game = Game.boot();
		game.choose(2084);
		game.waitFor("the exit confirm", 2000, () -> game.onMenu("exitMenu"));
		// Item 2063 declines and returns to the main menu; 2062 accepts, ends the MIDlet and must
		// leave saveRequested set.
		game.choose(2063);
		game.waitFor("the main menu", 2000, () -> game.onMenu("mainMenu"));
		game.choose(2084);
		game.waitFor("the exit confirm", 2000, () -> game.onMenu("exitMenu"));
		game.choose(2062);
		game.waitFor("the MIDlet to end", 3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);
		assertTrue(game.getBoolean("GameCanvas", "saveRequested"));
	}
}
