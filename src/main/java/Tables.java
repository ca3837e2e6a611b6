// Fixed lookup tables.
public final class Tables {
	// Angle offsets, in degrees, of the pieces of a two-piece rotated decoration.
	static int[] smallAngles = {0, 180, 0};
	// Angle offsets, in degrees, of the pieces of a four-piece rotated decoration.
	static int[] largeAngles = {0, 90, 180, 270, 0};
}
