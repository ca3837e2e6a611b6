/*
 * Keeps one frame sheet or one phone font per instance and draws them through MIDP Graphics. load
 * fills either the five-short frame records or the font and its text colour. addFrame builds a
 * filled image per frame for one style, and drawFrame uses those images only while that style is
 * still current; otherwise it fills a box itself. Text goes through drawText or wrap, which both
 * build a table of UTF-8 byte ranges (a count, then start/end pairs) that drawLines decodes line
 * by line and places as one block by the anchor. The static graphics, palette, textCursor and
 * lineBreaks are shared by every instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sheets and fonts loaded from the game's resources, and the drawing of frames and text.
 *
 * An entry holds either a frame sheet or a font. A frame sheet is byte 0, a frame count, then for
 * each frame its width, height and the offset of its top-left corner from the frame's origin
 * (signed 16-bit little-endian values), and the palette column of its colour (a byte, 255 for a
 * frame that draws nothing). A font is byte 1, the Font size and style of the phone's own font,
 * and the palette column of its text colour. Frames are drawn as plain boxes.
 *
 * The colours come from the global palette ("/2" entry 2): one row per style, chosen with
 * setStyle, and one column per colour. Text is UTF-8; anchors are MIDP Graphics anchors, and
 * VCENTER centres the text vertically.
 */
public class Sprite {
	// The Graphics of the calls that take none.
	private static Graphics graphics;
	// The global palette: palette[style][column] is an RGB colour.
	private static int[][] palette = {{0xffffff}};
	// The x just past the text drawn last; callers set it back to 0.
	static int textCursor;
	// The line table of the last wrap: [0] is the line count, then the UTF-8 byte start and end
	// of each line.
	static short[] lineBreaks;

	/**
	 * The number of frames; 0 for a font, so drawFrame returns at once for a font sprite.
	 */
	int frameCount;
	boolean repeatable;
	// Frame images built by addFrame, in the style cacheStyle; null drops them all.
	Image[] images;
	/**
	 * The style images was built for; drawFrame uses images only while this equals style.
	 */
	private int cacheStyle;
	// Five values a frame: width, height, x and y offset of the top-left corner, colour column.
	private short[] frames;
	// The font of a text sprite, null for a frame sheet.
	private Font font;
	/**
	 * Palette column of the text colour, read by drawLine.
	 */
	private int textColumn;
	/**
	 * Palette row used for both frames and text; it starts at 0 and changes only through setStyle.
	 */
	private int style;
	// Extra space between wrapped lines, in pixels.
	private int spacing;

	/**
	 * Must be set before drawPart, drawString(String...), drawText(byte[]...), drawWrapped and
	 * renderWrapped, which all draw through it.
	 */
	static void setGraphics(Graphics g) {
		graphics = g;
	}

	static Graphics getGraphics() {
		return graphics;
	}

	// A palette is a row count, a column count, then each row's colours as 3-byte RGB.
	static int[][] decodePalette(byte[] data) {
		// Both counts are masked to 0-255, so a palette has at most 255 rows and 255 columns.
		int rows = data[0] & 0xff;
		int columns = data[1] & 0xff;
		int[][] table = new int[rows][columns];
		// at moves on 3 bytes per colour and is never reset between rows, so row i starts at byte
		// 2 + 3*columns*i; with 3 columns, row 1 begins at byte 11.
		for (int i = 0, at = 2; i < rows; i++) {
			for (int j = 0; j < columns; j++, at += 3) {
				// Three bytes pack into 0xRRGGBB: 0x12, 0x34, 0x56 become 0x123456.
				table[i][j] = (data[at] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | data[at + 2] & 0xff;
			}
		}
		return table;
	}

	static void setPalette(int[][] table) {
		palette = table;
	}

	void load(byte[] data, int offset) {
		// Byte offset+1 is passed as the size and offset+2 as the style, matching Font.getFont's
		// (face, style, size) order.
		if (data[offset] == 1) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, data[offset + 2], data[offset + 1]);
			textColumn = data[offset + 3] & 0xff;
			frameCount = 0;
			return;
		}
		// Any first byte other than 1 is read as a frame sheet.
		frameCount = data[offset + 1] & 0xff;
		frames = new short[frameCount * 5];
		int at = offset + 2;
		// Each frame takes 9 bytes (four 2-byte values and one colour byte), so frame i starts at
		// offset + 2 + 9i.
		for (int i = 0; i < frameCount; i++) {
			for (int k = 0; k < 4; k++, at += 2) {
				// The low byte is masked and the high byte keeps its sign, giving signed 16-bit
				// little-endian: 0xF6, 0xFF give -10.
				frames[i * 5 + k] = (short) (data[at] & 0xff | data[at + 1] << 8);
			}
			// The colour column is read unsigned, so 255 stays 255 and marks a frame that draws
			// nothing.
			frames[i * 5 + 4] = (short) (data[at++] & 0xff);
		}
	}

	private static int colour(int row, int column) {
		// The row is masked non-negative and both indexes wrap by modulo, so any style fits the
		// palette: with 3 rows, style 4 uses row 1, and style -1 becomes 0x7fffffff % 3 = row 1.
		int[] colours = palette[(row & 0x7fffffff) % palette.length];
		return colours[column % colours.length];
	}

	// Builds the image of a frame in the given style (the current one when it is negative).
	void addFrame(int frame, int style, int a, int b) {
		if (style < 0) {
			style = this.style;
		}
		// A change of style drops every image built before, so the cache only ever holds images of
		// one style.
		if (images == null || cacheStyle != style) {
			images = new Image[frameCount];
			cacheStyle = style;
		}
		int w = frameWidth(frame);
		int h = frameHeight(frame);
		int column = frames[frame * 5 + 4];
		// Empty or invisible frames leave their slot null, and drawFrame then draws no image for
		// them.
		if (w <= 0 || h <= 0 || column == 255) {
			return;
		}
		// The image is a solid box of the frame's size, the same pixels drawFrame's fallback
		// fills.
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(colour(style, column));
		g.fillRect(0, 0, w, h);
		images[frame] = image;
	}

	// Caching ends: the frames not built stay drawn as boxes.
	void finish() {
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		// Out-of-range frames, and every frame of a font sprite, draw nothing.
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		int at = frame * 5;
		// x and y are the frame's origin; the stored offsets move them to its top-left corner, so
		// origin (50, 40) with offset (-10, -20) draws from (40, 20).
		x += frames[at + 2];
		y += frames[at + 3];
		// A cached image counts only if it was built in the current style; after setStyle the box
		// is filled anew in the new colour.
		if (images != null && cacheStyle == style && images[frame] != null) {
			g.drawImage(images[frame], x, y, Graphics.TOP | Graphics.LEFT);
		} else if (frames[at + 4] != 255) {
			g.setColor(colour(style, frames[at + 4]));
			g.fillRect(x, y, frames[at], frames[at + 1]);
		}
	}

	void drawPart(int frame, int x, int y, int flags) {
		drawFrame(graphics, frame, x, y, flags);
	}

	int frameWidth(int frame) {
		// There is no bounds check here, unlike drawFrame: a frame outside 0 to frameCount-1
		// throws.
		return frames[frame * 5];
	}

	int frameHeight(int frame) {
		return frames[frame * 5 + 1];
	}

	// The vertical extent of a frame.
	int frameSize(int frame) {
		return frameHeight(frame);
	}

	int getFrameWidth(int frame, int p) {
		return frameWidth(frame);
	}

	int getFrameHeight(int frame, int p) {
		return frameHeight(frame);
	}

	int getFrameOffsetX(int frame, int p) {
		return frames[frame * 5 + 2];
	}

	int getFrameOffsetY(int frame, int p) {
		return frames[frame * 5 + 3];
	}

	// Fills out with the frame's box relative to its origin: x, y, width, height.
	void getFrameRect(int frame, int p, int[] out) {
		out[0] = getFrameOffsetX(frame, p);
		out[1] = getFrameOffsetY(frame, p);
		out[2] = frameWidth(frame);
		out[3] = frameHeight(frame);
	}

	int measure(int frame, int p) {
		return frameWidth(frame);
	}

	void setStyle(int style) {
		this.style = style;
	}

	int getStyle() {
		return style;
	}

	void setTextMode(int spacing) {
		this.spacing = spacing;
	}

	int getAscent() {
		return spacing;
	}

	int getHeight() {
		// 0 for a frame sheet, which has no font.
		return font == null ? 0 : font.getHeight();
	}

	int measureWidth(String s) {
		// Needs a font sprite; font is null for a frame sheet.
		return font.stringWidth(s);
	}

	void reset() {
		// Clears the line spacing and the shared textCursor.
		spacing = 0;
		textCursor = 0;
	}

	private static String decode(byte[] text, int start, int end) {
		// A failed decode, including a range outside the array, gives an empty line instead of an
		// exception.
		try {
			return new String(text, start, end - start, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] encode(String s) {
		try {
			// A failed encode gives no bytes, so the text draws as one empty line.
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	// Draws one line with its top-left corner at (x, y).
	private void drawLine(Graphics g, String s, int x, int y) {
		g.setFont(font);
		g.setColor(colour(style, textColumn));
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		// With several lines, textCursor ends just past the last line drawn.
		textCursor = x + font.stringWidth(s);
	}

	// The left edge of a line of the given width, for the anchor's horizontal bits.
	private static int left(int x, int width, int anchor) {
		// HCENTER puts the line's middle on x: width 60 at x 100 starts at 70.
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - width / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return x - width;
		}
		return x;
	}

	// The top edge of a block of the given height, for the anchor's vertical bits.
	private int top(int y, int height, int anchor) {
		// VCENTER with height 30 at y 100 starts the block at 85; BASELINE is measured from the
		// first line only.
		if ((anchor & Graphics.VCENTER) != 0) {
			return y - height / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return y - height;
		}
		if ((anchor & Graphics.BASELINE) != 0) {
			return y - font.getBaselinePosition();
		}
		return y;
	}

	void drawString(String s, int x, int y, int anchor) {
		// Encoded to UTF-8 first, so String and byte text share one path.
		drawText(graphics, encode(s), x, y, anchor);
	}

	void drawString(Graphics g, byte[] text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	void drawText(byte[] text, int x, int y, int anchor) {
		drawText(graphics, text, x, y, anchor);
	}

	// A text with line breaks is drawn as a block of lines, each placed by the anchor.
	private void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		// Counting newlines first sizes the table exactly: n newlines give n+1 lines, and a
		// trailing newline adds an empty last line.
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '\n') {
				lines++;
			}
		}
		short[] table = new short[1 + 2 * lines];
		table[0] = (short) lines;
		// i runs up to text.length so the last line closes at the end; "ab\ncd" gives the ranges
		// 0-2 and 3-5. A newline byte never occurs inside a multi-byte UTF-8 character, so
		// scanning bytes is enough.
		for (int i = 0, start = 0, line = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == '\n') {
				table[1 + 2 * line] = (short) start;
				table[2 + 2 * line++] = (short) i;
				start = i + 1;
			}
		}
		drawLines(g, text, table, x, y, 0, lines, anchor);
	}

	// Draws count lines of the table from first on, as one block placed by the anchor.
	private void drawLines(Graphics g, byte[] text, short[] lines, int x, int y, int first, int count, int anchor) {
		// count is clipped to the lines the table holds, so asking past the end draws only the
		// rest, and a negative count draws nothing.
		if (first + count > lines[0]) {
			count = lines[0] - first;
		}
		// Lines advance by font height plus spacing, and the block height leaves out the spacing
		// after the last line: 3 lines of height 16 with spacing 2 make 52 pixels.
		int step = font.getHeight() + spacing;
		int top = top(y, count * step - spacing, anchor);
		for (int i = 0; i < count; i++) {
			int line = first + i;
			String s = decode(text, lines[1 + 2 * line], lines[2 + 2 * line]);
			// Each line is placed by its own width, so centred text stays centred line by line.
			drawLine(g, s, left(x, font.stringWidth(s), anchor), top + i * step);
		}
	}

	void drawWrapped(byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {
		drawWrappedTo(graphics, text, lines, x, y, first, last, anchor);
	}

	// Draws the lines first to last (-1: to the end) of a wrapped text.
	void drawWrappedTo(Graphics g, byte[] text, short[] lines, int x, int y, int first, int last, int anchor) {
		// last is inclusive: first 2 and last 4 draw 3 lines, and last -1 draws through the
		// table's count.
		drawLines(g, text, lines, x, y, first, (last < 0 ? lines[0] : last + 1) - first, anchor);
	}

	// Draws lineCount lines from firstLine on: one page of a wrapped text.
	void renderWrapped(byte[] text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int extra) {
		drawLines(graphics, text, lines, x, y, firstLine, lineCount, anchor);
	}

	/**
	 * Breaks UTF-8 text into lines no wider than maxWidth, at spaces where it can and at line
	 * breaks always. The table is also left in lineBreaks.
	 */
	short[] wrap(byte[] text, int maxWidth, int maxHeight) {
		// The text is wrapped as decoded chars measured with the font, and the breaks are turned
		// back into byte offsets when stored.
		String s = decode(text, 0, text.length);
		// byte offset of each char of s
		int[] offsets = new int[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Per-char UTF-8 length: 1 below 0x80, 2 below 0x800, else 3. Each half of a surrogate
			// pair counts 2, so a pair totals its 4 UTF-8 bytes.
			offsets[i + 1] = offsets[i] + (c < 0x80 ? 1 : c < 0x800 || (c >= 0xd800 && c <= 0xdfff) ? 2 : 3);
		}
		// Sized for the worst case of one line per char plus one, then trimmed.
		short[] table = new short[1 + 2 * (s.length() + 1)];
		int count = 0;
		int start = 0;
		// The loop runs while start <= length, so empty text, or text ending in a newline, still
		// gets a final empty line.
		while (start <= s.length()) {
			int end = start;
			int lastSpace = -1;
			while (end < s.length() && s.charAt(end) != '\n') {
				if (s.charAt(end) == ' ') {
					lastSpace = end;
				}
				// end > start forces at least one char onto each line, so a char wider than
				// maxWidth still moves the scan on and the loop always ends.
				if (font.substringWidth(s, start, end + 1 - start) > maxWidth && end > start) {
					break;
				}
				end++;
			}
			int next;
			// Reached only when the width stopped the scan, not at a newline or the end of the
			// text.
			if (end < s.length() && s.charAt(end) != '\n') {
				// the line is full: break at its last space if there is one
				if (lastSpace > start) {
					end = lastSpace;
					next = lastSpace + 1;
				} else {
					// With no space, the line breaks before the char that overflowed, and that
					// char starts the next line.
					next = end;
				}
			} else {
				// At a newline or the text's end, next skips the newline char.
				next = end + 1;
			}
			table[1 + 2 * count] = (short) offsets[start];
			table[2 + 2 * count++] = (short) offsets[end];
			start = next;
		}
		table[0] = (short) count;
		short[] result = new short[1 + 2 * count];
		System.arraycopy(table, 0, result, 0, result.length);
		// Shared and static, so each wrap replaces the table of the one before.
		lineBreaks = result;
		return result;
	}

	short[] wrapString(String s, int maxWidth) {
		return wrap(encode(s), maxWidth, 0);
	}
}
