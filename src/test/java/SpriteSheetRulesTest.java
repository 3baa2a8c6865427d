/*
 * Loads sprite sheets and palettes through SpriteSheet and GameMidlet statics and checks three
 * rules: the sheet cache keyed on path and flags, the flip flags, and which palette flag replaces
 * a sheet's own palette when several are set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Array;

import org.junit.Test;

/** Rules of SpriteSheet: its cache, its flips and its replacement palettes. */
public class SpriteSheetRulesTest {
	private final Emulator e;

	public SpriteSheetRulesTest() throws Exception {
		e = new Emulator();
	}

	private Object load(String path, int flags) throws Exception {
		return e.call("SpriteSheet", "loadWithFlags", path, flags);
	}

	@Test
	public void cacheHitNeedsSamePathAndFlagsAndReleaseEmptiesIt() throws Exception {
		Object sheet = load("/k13.hex", 0);
		// The path is trimmed and compared without case, so " /K13.hex " hits the cache, while
		// flags 32 on the same path build a new sheet.
		assertSame(sheet, load(" /K13.hex ", 0));
		assertNotSame(sheet, load("/k13.hex", 32));
		// releaseCache empties GameMidlet.cacheKeys, so the next load builds a fresh object.
		e.call("SpriteSheet", "releaseCache");
		assertEquals(0, ((String[]) e.get("GameMidlet", "cacheKeys")).length);
		assertNotSame(sheet, load("/k13.hex", 0));
	}

	@Test
	public void flipFlagsMirrorFrameOffsets() throws Exception {
		assertEquals(0, e.at(load("/b05.hex", 0), "offsetX", 0));
		// Flag 16 mirrors horizontally, moving offsetX from 0 to 1, and flag 32 mirrors vertically
		// through offsetY; frame 7 still exists in both.
		Object right = load("/b05.hex", 16);
		assertEquals(1, e.at(right, "offsetX", 0));
		assertNotNull(Array.get(e.get(right, "frames"), 7));
		assertEquals(0, e.at(load("/b08.hex", 0), "offsetY", 0));
		Object down = load("/b08.hex", 32);
		assertEquals(1, e.at(down, "offsetY", 0));
		assertNotNull(Array.get(e.get(down, "frames"), 7));
	}

	@Test
	public void replacementPalettesFollowTheirPrecedence() throws Exception {
		String p = "/k04.hex";
		// With no palette flag loadPalette returns null, and the sheet keeps its own palette.
		assertNull(e.call("GameMidlet", "loadPalette", p, 0));
		assertArrayEquals((byte[]) e.call("GameMidlet", "readPalette", "/r02.hex"), (byte[]) e.call("GameMidlet", "loadPalette", p, 2048));
		// Each pair shows which flag wins: 128 over 2048, then 1024 over 128, 512 over 1024 and
		// 256 over 512.
		assertArrayEquals((byte[]) e.call("SpriteSheet", "readGreyPalette", p), (byte[]) e.call("GameMidlet", "loadPalette", p, 128 | 2048));
		assertArrayEquals((byte[]) e.call("GameMidlet", "readPalette", "/r01.hex"), (byte[]) e.call("GameMidlet", "loadPalette", p, 1024 | 128));
		assertArrayEquals((byte[]) e.call("GameMidlet", "readPalette", "/k17.hex"), (byte[]) e.call("GameMidlet", "loadPalette", p, 512 | 1024));
		assertArrayEquals((byte[]) e.call("SpriteSheet", "readTintedPalette", p), (byte[]) e.call("GameMidlet", "loadPalette", p, 256 | 512));
	}
}
