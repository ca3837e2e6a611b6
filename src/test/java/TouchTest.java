/*
 * Sends taps and drags as pointer calls at screen points: menu rows, soft keys, arrows and the
 * corner key in the menus, the two halves of the screen in a level, and a drag on the world map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Taps on the screen: menu rows, soft keys, arrows and corners, the level's halves, the map.
public class TouchTest extends GameTest {
	@Test
	public void menuRowsSoftKeysArrowsAndCornersAnswerTaps() throws Exception {
		game = Game.boot();
		// the third row of the main menu is the options
		game.touchEntry(1, 2, 2);
		game.waitFor("the options", 3000, () -> game.onMenu("optionsMenu"));
		// the right soft key goes back
		game.touch(406, 300);
		game.waitFor("the main menu", 3000, () -> game.onMenu("mainMenu"));
		// the down arrow moves the selection
		int selected = game.getInt("selectedItem");
		game.touchEntry(2, 6, -1);
		game.waitFor("the selection to move", 2000, () -> game.getInt("selectedItem") > selected);
		// the top-left corner is key 1: four taps open every world
		for (int i = 0; i < 4; i++) {
			game.touch(10, 10);
		}
		assertEquals(10, ((short[]) game.get("worldProgress"))[4]);
	}

	@Test
	public void theLevelsHalvesMoveThePaddleAndTheMapFollowsADrag() throws Exception {
		game = Game.boot();
		game.startQuickGame();
		int x = Game.intOf(game.paddle(), "x");
		// A press held 400 ms on the left half moves the paddle left; one at 380, on the right
		// half, moves it back right.
		game.call("pointerPressed", 50, 200);
		Thread.sleep(400);
		game.call("pointerReleased", 50, 200);
		Thread.sleep(200);
		int left = Game.intOf(game.paddle(), "x");
		assertTrue(left < x);
		game.call("pointerPressed", 380, 200);
		Thread.sleep(400);
		game.call("pointerReleased", 380, 200);
		Thread.sleep(200);
		assertTrue(Game.intOf(game.paddle(), "x") > left);
		game.stop();

		game = Game.boot();
		game.startStory(false);
		// All worlds are opened so a drag has another world to select.
		game.set("worldProgress", new short[] {10, 10, 10, 10, 10, 1});
		int world = game.getInt("selectedWorld");
		game.call("pointerPressed", 50, 200);
		// The drag goes 50 px up in steps of 5 px, 60 ms apart.
		for (int y = 200; y >= 150; y -= 5) {
			game.call("pointerDragged", 50, y);
			Thread.sleep(60);
		}
		game.call("pointerReleased", 50, 150);
		game.waitFor("the map to move", 2000, () -> game.getInt("selectedWorld") != world);
	}
}
