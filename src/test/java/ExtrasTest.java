/*
 * JUnit tests that boot the game headless through Game and drive it with key taps and screen
 * touches, then check GameCanvas statics after each step. Each test starts its own game and waits
 * on gameState, menuState or menu identity instead of fixed delays. Changes to the game's live
 * objects go through betweenFrames, so the loop never sees a half-set state. The tests cover
 * buying a shop upgrade, filling a gallery page, the four extra modes, the final level's keeper
 * and the key-sequence cheats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The upgrade shop, the gallery, the extra modes, the final level and the cheats.
public class ExtrasTest extends GameTest {
	@Test
	public void theShopSellsAnUpgradeForGoldAndItWorks() throws Exception {
		game = Game.boot();
		game.startStory(false);
		// Enough gold for the purchase; the balance checked below is this less the 20000 the
		// upgrade costs.
		game.set("balance", 100000L);
		// the shop is the world before the first
		game.tap(-2);
		game.waitFor("the shop's place", 2000, () -> game.getInt("selectedWorld") == 5);
		game.tap(53);
		game.waitFor("the shop", 5000, () -> game.getInt("gameState") == 28);
		game.tap(53);
		game.waitFor("the rows", 3000, () -> game.getInt("menuState") == 1);
		// Checked while the rows are shown, before anything is touched.
		assertTrue("the shop's title at the top left", drawsOn(0, 0, 150, 20));
		// Touches are screen coordinates on the 426x320 device that Game.start sets up.
		game.touch(71, 255);
		game.waitFor("the first row's upgrades", 3000, () -> game.getInt("menuState") == 2);
		assertEquals(0, game.getInt("selectedRow"));
		game.touch(71, 220);
		game.waitFor("the purchase question", 3000, () -> game.getInt("menuState") == 3);
		game.touch(134, 143);
		game.waitFor("the purchase", 3000, () -> ((byte[]) game.get("upgradeTiers"))[0] == 1);
		assertEquals(80000L, game.get("balance"));
		// catch capacity 2 from tier 1
		assertEquals(2, game.getInt("lastLevelState"));
		// Two taps of -7 back out of the shop to the world map.
		game.tap(-7);
		game.tap(-7);
		game.waitFor("the world map", 3000, () -> game.getInt("gameState") == 26);
	}

	// Whether a full redraw of the shop puts anything but its background into the rectangle.
	private boolean drawsOn(int x, int y, int width, int height) throws Exception {
		// The same size as the emulated screen, so the shop's layout lands here as it does on the
		// device.
		Image screen = Image.createImage(426, 320);
		Graphics g = screen.getGraphics();
		java.lang.reflect.Field spriteGraphics = Game.field(game.gameClass("Sprite"), "graphics");
		// Under the canvas lock, Sprite's shared Graphics is swapped for this image's, so calls
		// that draw through it land here too, not only those that use paintScreen's own g; the old
		// one is put back afterwards.
		game.betweenFrames(() -> {
			Object before = spriteGraphics.get(null);
			spriteGraphics.set(null, g);
			game.set("repaintFlags", 0x4000);
			game.call("paintScreen", g);
			spriteGraphics.set(null, before);
		});
		int[] pixels = new int[width * height];
		screen.getRGB(pixels, 0, width, x, y, width, height);
		for (int pixel : pixels) {
			// The alpha is masked off; any pixel that is not exactly the background colour counts
			// as drawn.
			if ((pixel & 0xffffff) != 0x0d184d) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theGalleryBuysItemsAndAFullPageStartsItsMode() throws Exception {
		game = Game.boot();
		game.set("balance", 5000000L);
		// This is the live static array, so its entries can be polled while the game writes them.
		boolean[] owned = (boolean[]) game.get("blockedSlots");
		game.choose(2533);
		game.waitFor("the gallery", 5000, () -> game.getInt("gameState") == 29);
		game.touch(200, 80);
		game.waitFor("the first item bought", 3000, () -> owned[0]);
		// The first item costs 100000.
		assertEquals(5000000L - 100000L, game.get("balance"));
		game.tap(-4);
		for (int row = 0; row < 4; row++) {
			int item = 4 + row;
			// After the -4 tap, the rows at y 80, 130, 180 and 230 buy items 4 to 7.
			game.touch(200, 80 + row * 50);
			game.waitFor("item " + item + " bought", 3000, () -> owned[item]);
		}
		// With that page full, 53 starts its mode, awaited as mode 1 in state 13.
		game.tap(53);
		game.waitFor("the endless mode", 20000, () -> game.getInt("mode") == 1 && game.getInt("gameState") == 13);
	}

	@Test
	public void eachExtraModeStartsOnARandomMapOnceUnlocked() throws Exception {
		game = Game.boot();
		// locked until its gallery page is full
		game.choose(2410);
		game.waitFor("the extra modes", 3000, () -> game.onMenu("extrasMenu"));
		// The lock is read as bit 0x10000 of the first item's entry, whose low 16 bits hold the
		// text id that choose matches.
		assertNotEquals(0, ((int[]) game.get("extrasMenu"))[1] & 0x10000);
		game.tap(-7);
		game.waitFor("the main menu", 3000, () -> game.onMenu("mainMenu"));
		boolean[] owned = (boolean[]) game.get("blockedSlots");
		// Owning items 4 to 19 fills the pages that unlock all four modes.
		for (int i = 4; i < 20; i++) {
			owned[i] = true;
		}
		// Each pair is a menu text id and the mode it must start.
		int[][] modes = {{2412, 1}, {2408, 3}, {2414, 5}, {2538, 8}};
		for (int[] mode : modes) {
			game.choose(2410);
			game.waitFor("the extra modes", 3000, () -> game.onMenu("extrasMenu"));
			game.choose(mode[0]);
			game.waitFor("the map", 20000, () -> game.getInt("gameState") == 13 && game.getInt("menuStep") == 15);
			assertEquals(mode[1], game.getInt("mode"));
			// A random map is checked by its shape: height 20 and at least one object.
			assertEquals(20, game.getInt("mapHeight"));
			assertTrue(game.getInt("objectCount") > 0);
			// Only mode 5 puts an actor in slot 2.
			assertEquals(mode[1] == 5, ((Object[]) game.get("actors"))[2] != null);
			game.tap(53);
			game.waitFor("the intro", 5000, () -> game.getInt("gameState") == 15 || game.getInt("gameState") == 16);
			// 53 is tapped until play (state 14) begins, since the number of intro screens differs
			// between modes.
			while (game.getInt("gameState") != 14) {
				game.tap(53);
			}
			// quit ends at the press-5 screen, and one more 53 returns to the main menu for the
			// next mode.
			game.quit();
			game.tap(53);
			game.waitFor("the main menu", 3000, () -> game.onMenu("mainMenu"));
		}
	}

	@Test
	public void theFinalLevelIsWonByWearingItsKeeperOut() throws Exception {
		game = Game.boot();
		game.startStory(false);
		// The next start from the world map then plays level 35, which levelIndex confirms below.
		game.set("pendingLevel", 35);
		game.tap(53);
		game.playLevel();
		assertEquals(35, game.getInt("levelIndex"));
		assertTrue(game.getBoolean("GameCanvas", "keeperLevel"));
		game.tap(53);
		// of two balls, the first one leaves the field and the other takes its slot
		Object[] balls = (Object[]) game.get("balls");
		Class<?> actor = game.gameClass("Actor");
		// Actor's copy constructor clones the ball into a second one.
		java.lang.reflect.Constructor<?> copy = actor.getDeclaredConstructor(actor);
		copy.setAccessible(true);
		// Ball 0 is released and moved far below the field, the clone takes slot 1, and a single
		// updateEnemies call must drop ball 0 and shift the clone into slot 0.
		game.betweenFrames(() -> {
			Object second = copy.newInstance(balls[0]);
			Game.setOf(balls[0], "held", false);
			Game.setOf(balls[0], "y", 100000);
			Game.setOf(balls[0], "prevY", 100000);
			balls[1] = second;
			game.set("ballCount", 2);
			game.call("updateEnemies");
			assertEquals(second, balls[0]);
		});
		assertEquals(1, game.getInt("ballCount"));
		Object keeper = game.get("camera");
		Object ball = game.ball();
		// the ball is sent at the keeper again and again; each return away from it is a hit
		for (int i = 0; i < 40 && game.getInt("gameState") == 14; i++) {
			int kx = (Integer) game.callOn(keeper, "centerX");
			int ky = (Integer) game.callOn(keeper, "centerY");
			game.betweenFrames(() -> {
				// Positions here are the pixel centre shifted left by 8, so the ball starts 60
				// pixels below the keeper's centre and is sent upward with vy -1800.
				Game.setOf(ball, "x", kx << 8);
				Game.setOf(ball, "y", (ky + 60) << 8);
				Game.setOf(ball, "prevX", kx << 8);
				Game.setOf(ball, "prevY", (ky + 60) << 8);
				Game.setOf(ball, "vx", 0);
				Game.setOf(ball, "vy", -1800);
				Game.setOf(ball, "held", false);
			});
			Thread.sleep(450);
		}
		// Either end state, 17 or 18, counts as the level won.
		game.waitFor("the level won", 5000, () -> game.getInt("gameState") == 18 || game.getInt("gameState") == 17);
	}

	@Test
	public void cheatsToggleUnlockAndWorkInTheGridAndInALevel() throws Exception {
		game = Game.boot();
		// 1111 opens every world
		for (int i = 0; i < 4; i++) {
			game.tap(49);
		}
		assertEquals(10, ((short[]) game.get("worldProgress"))[4]);
		// cheats start on; *0*0 switches them off and on again
		assertTrue(game.getBoolean("GameCanvas", "cheatToggle"));
		// 42 and 48 are the key codes of '*' and '0', as 49 is of '1'.
		for (int key : new int[] {42, 48, 42, 48}) {
			game.tap(key);
		}
		assertFalse(game.getBoolean("GameCanvas", "cheatToggle"));
		for (int key : new int[] {42, 48, 42, 48}) {
			game.tap(key);
		}
		assertTrue(game.getBoolean("GameCanvas", "cheatToggle"));

		// '*' on the world map opens the level grid; 5 on a cell plays that level. The main menu
		// shows the world map once it is opened again.
		game.choose(2077);
		game.waitFor("the options", 3000, () -> game.onMenu("optionsMenu"));
		game.tap(-7);
		game.waitFor("the main menu", 3000, () -> game.onMenu("mainMenu"));
		game.choose(2074);
		game.waitFor("the world map", 5000, () -> game.getInt("gameState") == 26);
		// the stars collected open the bonus world first, with a message that 5 closes
		game.waitFor("the bonus world's message", 3000, () -> game.getInt("bossPhase") == -2);
		game.tap(53);
		game.waitFor("the map's keys", 3000, () -> game.getInt("bossPhase") == -1);
		game.tap(42);
		game.waitFor("the level grid", 3000, () -> game.get("currentMenu") == game.get("cheatGridMenu") && game.getInt("gameState") == 3);
		// The three moves must end on cell 10, which the next wait checks.
		game.tap(-4);
		game.tap(-4);
		game.tap(-2);
		game.waitFor("cell 10", 2000, () -> game.getInt("selectedItem") == 10);
		game.set("hintsDisabled", true);
		game.tap(53);
		game.playLevel();
		assertEquals(10, game.getInt("levelIndex"));

		// in a level: 3 a life, 9 a million gold, * the end of the level
		int lives = game.getInt("lives");
		game.tap(51);
		assertEquals(lives + 1, game.getInt("lives"));
		// score holds the gold as a long.
		long gold = (Long) game.get("score");
		game.tap(57);
		assertEquals(gold + 1000000L, game.get("score"));
		game.tap(42);
		game.waitFor("the level's end", 3000, () -> game.getInt("gameState") == 17);
	}
}
