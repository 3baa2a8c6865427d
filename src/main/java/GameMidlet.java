/*
 * Serves as the MIDlet entry point and as a shared static toolbox for the other classes. It holds
 * the bitmap font and its glyph map, the level-progress and high-score values kept in the record
 * store, and the sprite cache arrays that SpriteSheet fills and MainCanvas clears on every screen
 * switch. startApp builds the canvas, reads saved progress and starts the canvas loop before
 * showing it. Each persisted value lives in its own record store holding one record, so writing
 * replaces the value instead of appending. The CRC and big-endian helpers serve SpriteSheet when
 * it assembles frame images from encoded resources.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static Random random = new Random();
	public static MainCanvas canvas;
	/**
	 * Levels are persisted as one letter counted from 'A'; loadSettings overwrites both defaults
	 * at startup.
	 */
	public static int unlockedLevel = 2;
	public static int highestLevel = 1;
	public static int spaceWidth = 8;
	public static SpriteSheet font;
	public static byte[] glyphIndex;
	/**
	 * Stays null until loadHighScores runs; insertHighScore, saveHighScores, lowestScore and
	 * getHighScoreLines index these arrays directly, so loadHighScores must come first.
	 */
	public static String[] highScoreNames = null;
	public static int[] highScoreValues = null;
	/**
	 * Parallel arrays form the sprite cache: entry i matches path key cacheKeys[i] together with
	 * cacheFlags[i]; SpriteSheet.loadAndCache grows them by one per miss.
	 */
	public static String[] cacheKeys = new String[0];
	public static SpriteSheet[] cacheImages = new SpriteSheet[0];
	public static int[] cacheFlags = new int[0];
	// PNG chunk templates, followed by the key bytes used to decode resources.
	public static final byte[] pngData = new byte[] { 80, 76, 84, 69, -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 8, 3, 0, 0, 0, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 73, 68, 65, 84, 120, -38, 1, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 89, 71, 113, -112, -73, -60, 114, -43, -77 };

	public GameMidlet() {
		instance = this;
		font = SpriteSheet.load("/k16.hex");
		// Maps an ASCII code to a frame of the font sheet; characters missing from the alphabet
		// keep 0 and draw as the first glyph.
		glyphIndex = new byte[128];
		char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ.0123456789,!".toCharArray();
		for (int i = 0; i < alphabet.length; i++) {
			glyphIndex[alphabet[i]] = (byte) i;
		}
		// Copies the entries for 'A'..'Z' (codes 65..90) onto 'a'..'z' (97..122), so lowercase
		// text draws with the uppercase glyphs.
		System.arraycopy(glyphIndex, 65, glyphIndex, 97, 26);
	}

	public static final int randomInt(int bound) {
		// A zero bound returns 0 instead of dividing by zero; otherwise the remainder of the
		// absolute value is taken.
		return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
	}

	protected final void startApp() {
		canvas = new MainCanvas(1);
		loadSettings();
		canvas.startGameLoop();
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Drops the static canvas reference and clears the current display.
	 */
	protected final void pauseApp() {
		synchronized (this) {
			canvas = null;
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void destroyApp(boolean unconditional) {
		canvas = null;
		Display.getDisplay(this).setCurrent(canvas);
		notifyDestroyed();
	}

	public static final void quit() {
		instance.destroyApp(true);
	}

	/**
	 * Reads one letter per value and subtracts 'A': a stored "D" gives level 3. An empty or
	 * missing record gives 1.
	 */
	public static final void loadSettings() {
		String saveA = readRecord("A");
		if (saveA.length() > 0) {
			unlockedLevel = saveA.charAt(0) - 65;
		} else {
			unlockedLevel = 1;
		}
		String saveB = readRecord("B");
		if (saveB.length() > 0) {
			highestLevel = saveB.charAt(0) - 65;
		} else {
			highestLevel = 1;
		}
	}

	public static final void saveSettings() {
		// Raises highestLevel to at least unlockedLevel before writing, so record B is never below
		// A; unlocked 4 and highest 3 both save as 'E'.
		highestLevel = Math.max(highestLevel, unlockedLevel);
		writeRecord("A", ("" + (char) (65 + unlockedLevel)).getBytes());
		writeRecord("B", ("" + (char) (65 + highestLevel)).getBytes());
	}

	/**
	 * Runs only while highScoreNames is null. Starts from ten default entries in descending order
	 * and replaces each slot with records "C"+i and "D"+i when non-empty; a non-numeric score is
	 * skipped by the catch, keeping the default score for that slot.
	 */
	public static final void loadHighScores() {
		String[] defaultNames = new String[] { "BABE", "BABE", "BABE", "BABE", "BABE", "BABE", "BABE", "BABE", "BABE", "BABE" };
		int[] defaultScores = new int[] { 10000, 8000, 6000, 4000, 2000, 1000, 800, 600, 400, 100 };
		if (highScoreNames == null) {
			highScoreNames = defaultNames;
			highScoreValues = defaultScores;
			for (int i = 0; i < highScoreNames.length; i++) {
				try {
					String storedName = readRecord("C" + i);
					String storedScore = readRecord("D" + i);
					if (storedName.length() > 0) {
						highScoreNames[i] = storedName;
					}
					if (storedScore.length() > 0) {
						highScoreValues[i] = Integer.parseInt(storedScore);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * Keeps the table in descending order: the first slot holding a lower score takes the new
	 * entry, and each displaced entry is carried one slot down, so the last one falls off.
	 * Inserting 7000 into the defaults puts it at index 2 and drops 100; an equal score lands
	 * below the existing one.
	 */
	public static final void insertHighScore(String playerName, int score) {
		for (int i = 0; i < highScoreNames.length; i++) {
			if (highScoreValues[i] < score) {
				// Shifts the remaining entries down; the shared index ends the outer loop too.
				for (; i < highScoreNames.length; i++) {
					String tmpName = highScoreNames[i];
					int tmpScore = highScoreValues[i];
					highScoreNames[i] = playerName;
					highScoreValues[i] = score;
					playerName = tmpName;
					score = tmpScore;
				}
			}
		}
	}

	public static final void saveHighScores() {
		for (int i = 0; i < highScoreNames.length; i++) {
			writeRecord("C" + i, highScoreNames[i].getBytes());
			writeRecord("D" + i, ("" + highScoreValues[i]).getBytes());
		}
	}

	public static final int lowestScore() {
		// The smallest score, because insertHighScore keeps the values in descending order.
		return highScoreValues[highScoreValues.length - 1];
	}

	public static final String[] getHighScoreLines() {
		// Three lines per entry: rank and name, score, then a blank; entry 0 of the defaults gives
		// "1. BABE", "10000", "".
		String[] lines = new String[highScoreNames.length * 3];
		for (int i = 0; i < highScoreNames.length; i++) {
			lines[i * 3 + 0] = (i + 1) + ". " + highScoreNames[i];
			lines[i * 3 + 1] = "" + highScoreValues[i];
			lines[i * 3 + 2] = "";
		}
		return lines;
	}

	/**
	 * Deleting the whole store first leaves exactly one record after addRecord, which readRecord
	 * takes as the first enumerated. All errors are swallowed, so a failed write just leaves the
	 * value missing and its default is used next load.
	 */
	public static final void writeRecord(String recordName, byte[] data) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static final String readRecord(String recordName) {
		byte[] data = null;
		try {
			// Opening without create makes a missing store throw, which ends in the empty-string
			// result. Bytes are decoded with the platform default encoding.
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.hasNextElement()) {
				data = store.getRecord(enumeration.nextRecordId());
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		if (data == null) {
			return "";
		}
		return new String(data);
	}

	public static final byte[] readPalette(String path) {
		try {
			// The resource's first byte is an entry count and the buffer holds three bytes per
			// entry; a count of 16 reads 48 bytes. Any failure returns null, which SpriteSheet
			// treats as no palette replacement.
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
			byte[] buf = new byte[in.read() * 3];
			SpriteSheet.readAll(in, buf);
			in.close();
			return buf;
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the ';'-separated section at the given index, or the whole file when it is negative.
	public static final String readTextSection(String path, int remaining) {
		try {
			String result = "";
			// A null path falls back to a default text resource.
			if (path == null) {
				path = "/s03.txt";
			}
			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
			int ch = in.read();
			// With a non-negative index, each ';' counts down and characters are kept only while
			// the count is zero, without '\r'; the ';' that would take it below zero ends the
			// read. Index 1 on "a;b;c" returns "b". A negative index keeps everything, including
			// ';' and '\r'.
			while (ch >= 0) {
				if (remaining < 0) {
					result += (char) ch;
				} else if (ch == ';') {
					if (--remaining < 0) {
						break;
					}
				} else if (remaining == 0 && ch != '\r') {
					result += (char) ch;
				}
				ch = in.read();
			}
			in.close();
			System.gc();
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	// Draws text with the bitmap font (or only measures it when g is null); x == -1024 centres it.
	public static final int drawText(Graphics g, String text, int x, int y) {
		if (x == -1024) {
			// Centres by measuring first with a null Graphics: a 176-pixel canvas and a 40-pixel
			// text give x = 68.
			x = (canvas.getWidth() - drawText(null, text, 0, 0)) / 2;
		}
		int startX = x;
		byte[] chars = text.getBytes();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == 32) {
				x += spaceWidth;
				continue;
			}
			if (g != null) {
				font.drawFrame(g, glyphIndex[chars[i]], x, y);
			}
			int idx = glyphIndex[chars[i]];
			// The advance of a glyph is its frame width plus its x offset; spaces add spaceWidth
			// instead. The return value is the total advance.
			x += font.frames[idx].getWidth() + font.offsetX[idx];
		}
		return x - startX;
	}

	public final String[] wrapText(String text, int maxWidth) {
		int pos = 0;
		Vector lines = new Vector();
		while (true) {
			// Each pass skips leading spaces, takes at most 25 characters and cuts them at the
			// first newline.
			while (pos < text.length() && text.charAt(pos) == 32) {
				pos++;
			}
			String segment = text.substring(pos, Math.min(text.length(), pos + 25));
			boolean hasNewline = false;
			int nlIdx = segment.indexOf("\n");
			if (nlIdx >= 0) {
				hasNewline = true;
				segment = segment.substring(0, nlIdx);
			}
			// While too wide, characters are dropped from the end until the segment ends with a
			// space or no longer holds a space after its first character, so words are kept whole
			// where possible. The newline flag is cleared because the newline no longer follows
			// the shortened segment.
			while (drawText(null, segment, 0, 0) > maxWidth) {
				do {
					hasNewline = false;
					segment = segment.substring(0, segment.length() - 1);
				} while ((segment.length() > 1 && segment.indexOf(" ") > 0) && !segment.endsWith(" "));
			}
			// Advancing one extra position skips the newline the segment was cut at.
			pos += (hasNewline ? 1 : 0) + segment.length();
			lines.addElement(segment.trim());
			if (pos >= text.length()) {
				String[] arr = new String[lines.size()];
				for (int i = 0; i < arr.length; i++) {
					arr[i] = (String) lines.elementAt(i);
				}
				return arr;
			}
		}
	}

	public static final SpriteSheet findCached(String path, int flags, int index) {
		// Paths are compared upper-cased and trimmed, as loadAndCache stores them, so "/a.hex" and
		// "/A.HEX " share an entry only when their flags are also equal.
		if (flags == cacheFlags[index] && path.toUpperCase().trim().compareTo(cacheKeys[index]) == 0) {
			return cacheImages[index];
		}
		return null;
	}

	public static final int paletteLength(int val) {
		// Adds a key byte from pngData to the low byte of the value, keeps the result in 0..255
		// and returns three bytes per entry.
		val = (byte) val + pngData[65] & 0xFF;
		return val * 3;
	}

	public static final void writeIntBigEndian(byte[] buf, int offset, int value) {
		// Most significant byte first: 258 is written as 0, 0, 1, 2.
		buf[offset + 3] = (byte) value;
		buf[offset + 2] = (byte) (value >> 8);
		buf[offset + 1] = (byte) (value >> 16);
		buf[offset] = (byte) (value >> 24);
	}

	// Writes the CRC-32 of data[start..end) right after the range.
	public static final void writeCrc(byte[] data, int start, int end) {
		// The lookup table is rebuilt on every call, and the four result bytes go to
		// data[end..end+3], so the buffer needs room after the range.
		long crc = 4294967295L;
		long[] table = new long[256];
		buildCrcTable(table);
		for (int i = start; i < end; i++) {
			crc = table[(int) ((crc ^ data[i]) & 255L)] ^ crc >> 8;
		}
		writeIntBigEndian(data, end, (int) (crc ^ 4294967295L));
	}

	/**
	 * The flag bits are checked in a fixed order and later matches overwrite earlier ones, so 256
	 * wins over 512, 1024, 128 and 2048; flags 128|512 yield the palette from PALETTE_PATHS[0].
	 * Flags with none of these bits give null, keeping the resource's own palette.
	 */
	public static final byte[] loadPalette(String path, int flags) {
		byte[] result = null;
		if ((flags & 2048) > 0) {
			result = readPalette(SpriteSheet.PALETTE_PATHS[2]);
		}
		if ((flags & 128) > 0) {
			result = SpriteSheet.readGreyPalette(path);
		}
		if ((flags & 1024) > 0) {
			result = readPalette(SpriteSheet.PALETTE_PATHS[1]);
		}
		if ((flags & 512) > 0) {
			result = readPalette(SpriteSheet.PALETTE_PATHS[0]);
		}
		if ((flags & 256) > 0) {
			result = SpriteSheet.readTintedPalette(path);
		}
		return result;
	}

	/**
	 * Fills the 256-entry lookup used by writeCrc: each entry is its index shifted right eight
	 * times, XOR-ing the constant whenever the low bit was set.
	 */
	public static final void buildCrcTable(long[] table) {
		long c = 0L;
		for (int n = 0; n < 256; n++) {
			c = n;
			for (int k = 7; k >= 0; k--) {
				if ((c & 1L) == 0L) {
					c >>= 1;
				} else {
					c = 3988292384L ^ c >> 1;
				}
			}
			table[n] = c;
		}
	}

	/**
	 * Replaces the arrays instead of clearing them, so sheets already handed out stay usable;
	 * later loads read their resources again.
	 */
	public static final void clearCache() {
		cacheKeys = new String[0];
		cacheImages = new SpriteSheet[0];
		cacheFlags = new int[0];
	}
}
