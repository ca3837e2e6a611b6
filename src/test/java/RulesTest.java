/*
 * Checks the rules by placing the ball, gifts and path data straight into the game's fields and
 * watching the frames that follow: wall and paddle bounces, a brick break and its score, the item
 * slots in chainTable, and the fixed-point sine, cosine and path step. One launched game serves
 * the whole class, so keepPlaying resets lives, paddle flags, slots and timers before each test to
 * keep earlier tests from leaking in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the play: bounces, breaking and scoring, gifts and the item slots.
public class RulesTest {
	/**
	 * Shared by every test of the class; started once in start and stopped once in stop.
	 */
	private static Game game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.boot();
		game.startQuickGame();
		game.tap(53);
	}

	@AfterClass
	public static void stop() throws Exception {
		game.stop();
	}

	// A fresh ball, free, at (x, y) pixels with the velocity (vx, vy).
	private Object throwBall(int x, int y, int vx, int vy) throws Exception {
		Object ball = game.ball();
		game.betweenFrames(() -> {
			Game.setOf(ball, "held", false);
			// Positions are in 1/256 pixel, so x << 8 turns pixels into the ball's units; the
			// previous position is set to the same point as well.
			Game.setOf(ball, "x", x << 8);
			Game.setOf(ball, "y", y << 8);
			Game.setOf(ball, "prevX", x << 8);
			Game.setOf(ball, "prevY", y << 8);
			Game.setOf(ball, "vx", vx);
			Game.setOf(ball, "vy", vy);
			game.set("ballCount", 1);
			game.set("levelStarted", true);
		});
		return ball;
	}

	// Lives to spare, no item working and no ball held.
	@Before
	public void keepPlaying() throws Exception {
		game.betweenFrames(() -> {
			game.set("lives", (byte) 9);
			Game.setOf(game.paddle(), "flags", 1);
			game.set("chainTable", new int[] {0, 0, 0});
			game.set("gameOverFlag", false);
			game.set("autoFire", false);
			game.set("idleTime", 0L);
		});
	}

	@Test
	public void theBallBouncesOffTheWallsAndThePaddleAimsItByWhereItLands() throws Exception {
		Object ball = throwBall(110, 200, -1800, 0);
		game.waitFor("the left wall", 2000, () -> Game.intOf(ball, "vx") > 0);
		throwBall(200, 60, 0, -1800);
		game.waitFor("the top wall", 2000, () -> Game.intOf(ball, "vy") > 0);

		// Shifting right by 8 gives the paddle's x in pixels; the ball then drops 12 px to its
		// right or left.
		int paddle = Game.intOf(game.paddle(), "x") >> 8;
		int returns = game.getInt("roundCatches");
		throwBall(paddle + 12, 250, 0, 1800);
		game.waitFor("the paddle", 2000, () -> Game.intOf(ball, "vy") < 0);
		assertTrue("right of the centre sends it right", Game.intOf(ball, "vx") > 0);
		assertEquals(returns + 1, game.getInt("roundCatches"));
		throwBall(paddle - 12, 250, 0, 1800);
		game.waitFor("the paddle", 2000, () -> Game.intOf(ball, "vy") < 0);
		assertTrue("left of the centre sends it left", Game.intOf(ball, "vx") < 0);
	}

	@Test
	public void aBrickHitBouncesTheBallAndABrokenBrickScoresAndFreesItsCells() throws Exception {
		// a simple brick of the bottom row, under which the ball rises
		Object[] blocks = (Object[]) game.get("objects");
		short[][] map = (short[][]) game.get("baseTiles");
		Object brick = null;
		int slot = -1;
		for (int i = 0; i < game.getInt("objectCount") && brick == null; i++) {
			Object b = blocks[i];
			// A kind-0 brick with properties[0] of 0 and an empty cell below it (baseTiles below
			// 0), so a rising ball reaches it unhindered.
			if (b != null && Game.intOf(b, "kind") == 0 && ((int[]) Game.field(b.getClass(), "properties").get(b))[0] == 0
					&& map[Game.intOf(b, "tileX")][Game.intOf(b, "tileY") + 1] < 0) {
				brick = b;
				slot = i;
			}
		}
		Object target = brick;
		int cellX = Game.intOf(brick, "tileX");
		int cellY = Game.intOf(brick, "tileY");
		long gold = (Long) game.get("score");
		long earned = ((long[]) game.get("scores"))[14];
		// The ball rises straight up from below the brick; a brick at cell (2, 3) puts it at (128,
		// 113).
		Object ball = throwBall(98 + cellX * 10 + 10, 43 + cellY * 10 + 40, 0, -1800);
		game.waitFor("the brick", 2000, () -> Game.intOf(ball, "vy") > 0);
		game.waitFor("the brick to break", 2000, () -> Game.field(target.getClass(), "removed").getBoolean(target));
		// The brick covered two cells, both set to -1 once it breaks, and the break adds 50 to
		// score and to scores[14].
		assertEquals(-1, map[cellX][cellY]);
		assertEquals(-1, map[cellX + 1][cellY]);
		assertEquals(gold + 50, (long) (Long) game.get("score"));
		assertEquals(earned + 50, ((long[]) game.get("scores"))[14]);
		final int gone = slot;
		// A broken brick stays in objects until it has faded, then its slot becomes null.
		game.waitFor("the faded brick to go", 2000, () -> ((Object[]) game.get("objects"))[gone] == null);
	}

	@Test
	public void aCaughtGiftFillsTheLowestFreeSlotAndTheNextItemStartsWhenOneEndsOrOnKey7() throws Exception {
		// a gun falls onto the paddle: slot 0 is free, so the gun works at once
		int x = Game.intOf(game.paddle(), "x");
		game.betweenFrames(() -> game.call("addGift", 15, x, 270 << 8, 0, 0, false));
		// Slot 0 of chainTable holds the working item; gift 15 sets paddle flag 512 and gives 6
		// shots.
		game.waitFor("the gun", 3000, () -> ((int[]) game.get("chainTable"))[0] == 15);
		assertTrue((Game.intOf(game.paddle(), "flags") & 512) != 0);
		assertEquals(6, Game.intOf(game.paddle(), "ammo"));
		// FIRE with no ball held shoots
		game.tap(53);
		assertEquals(5, Game.intOf(game.paddle(), "ammo"));
		// with slot 0 taken the next item waits in slot 1, and slot 0 is free only while 1 is
		game.betweenFrames(() -> game.call("addGift", 10, x, 270 << 8, 0, 0, false));
		game.waitFor("the catch", 3000, () -> ((int[]) game.get("chainTable"))[1] == 10);
		// the gun ends when its time is up; the slots move on and the catch starts
		game.set("idleTime", 1L);
		// Setting idleTime to 1 ends the gun's time, so slot 1 shifts into slot 0, the catch sets
		// flag 2 and flag 512 clears.
		game.waitFor("the catch to start", 3000, () -> ((int[]) game.get("chainTable"))[0] == 10);
		assertArrayEquals(new int[] {10, 0, 0}, (int[]) game.get("chainTable"));
		game.waitFor("the catch to work", 3000, () -> (Game.intOf(game.paddle(), "flags") & 2) != 0);
		assertFalse((Game.intOf(game.paddle(), "flags") & 512) != 0);

		// with no item working, the right soft key (7) moves a waiting item into slot 0
		game.betweenFrames(() -> {
			game.set("chainTable", new int[] {0, 8, 0});
			game.set("gameOverFlag", false);
			game.set("autoFire", false);
		});
		game.tap(-7);
		game.waitFor("the magnet", 3000, () -> (Game.intOf(game.paddle(), "flags") & 4) != 0);
		assertEquals(8, ((int[]) game.get("chainTable"))[0]);
	}

	@Test
	public void sineAndCosineGoRoundTheCircleAndAPathFollowerKeepsToItsSegment() throws Exception {
		// a turn is 4096, and 4096 stands for 1
		assertEquals(2896, game.call("sine", 1536));
		// 1536 is 135 degrees of the 4096 turn, so sine is about 0.7071 times 4096, 2896; 3584 is
		// 315 degrees and gives -2896.
		assertEquals(-2896, game.call("sine", 3584));
		assertEquals(4096, game.call("cosine", 0));
		assertEquals(-4096, game.call("cosine", 2048));

		// at 60 pixels a second a 50 ms frame moves 3 pixels on the longer axis; the other axis
		// moves by the slope, here half of that
		int[][] paths = {new int[15], new int[15]};
		// Index 2 holds the speed in pixels a second, 3 to 6 two points in pixels, and 13 and 14
		// the current point shifted by 8.
		for (int[] path : paths) {
			path[2] = 60;
			path[3] = path[4] = 10;
			path[13] = path[14] = 10 << 8;
		}
		paths[0][5] = 110;
		paths[0][6] = 60;
		paths[1][5] = 60;
		paths[1][6] = 110;
		game.betweenFrames(() -> {
			Object before = game.get("pathData");
			game.set("pathData", paths);
			game.set("frameDelta", 50L);
			game.call("stepPath", 0);
			game.call("stepPath", 1);
			// The game's own path data is put back in the same step, so play goes on with it.
			game.set("pathData", before);
		});
		// Path 0 runs 100 px right and 50 px down, so x gains 3 px to 13 << 8 and y half of it,
		// 1.5 px or 384; path 1 swaps the axes.
		assertArrayEquals(new int[] {13 << 8, (10 << 8) + 384}, new int[] {paths[0][13], paths[0][14]});
		assertArrayEquals(new int[] {(10 << 8) + 384, 13 << 8}, new int[] {paths[1][13], paths[1][14]});
	}
}
