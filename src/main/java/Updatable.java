// Constants shared by the game's classes.
public interface Updatable {
	// The six world slots of the map: worlds 0 to 4, then slot 5, the upgrade shop.
	int[] WORLDS = {0, 1, 2, 3, 4, 5};
	// The world shown at each place of the world map, in display order.
	int[] LEVEL_ORDER = {0, 1, 2, 3, 4, 5};
	// The three rows of the upgrade shop, each a list of upgrade ids (applyProgressStep):
	// 0 balls held at once, 3 rebounds from a safety net.
	int[] OPT_OPEN_COMBO = {0, 3};
	// 4 item slots, 5 how long an item lasts.
	int[] OPT_POWER = {4, 5};
	// 2 lightning damage, 1 largest paddle size.
	int[] OPT_LIGHTNING_BALL = {2, 1};
}
