/*
 * Builds MenuScreen objects directly by mode number, without the canvas, and calls their key, tick
 * and paint methods to check one rule at a time. The modes used are 3 for the main menu, 8 for the
 * high score table and 9 for name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of MenuScreen: the greyed gallery entry, name entry, the code and text scrolling. */
public class MenuScreenRulesTest {
	private final Emulator e;

	public MenuScreenRulesTest() throws Exception {
		e = new Emulator();
	}

	@Test
	public void galleryEntryNeedsASecondLevel() throws Exception {
		e.set("GameMidlet", "highestLevel", 1);
		// labelEnabled[2] is the gallery entry, off at highestLevel 1 and on from 2.
		assertFalse(((boolean[]) e.get(e.create("MenuScreen", 3), "labelEnabled"))[2]);
		e.set("GameMidlet", "highestLevel", 2);
		assertTrue(((boolean[]) e.get(e.create("MenuScreen", 3), "labelEnabled"))[2]);
	}

	@Test
	public void nameEntrySkipsLowScoreWrapsCursorAndKeepsEmptyName() throws Exception {
		// With score 0 no place in the table is reached, so the first tick already returns mode 8
		// and name entry is skipped.
		assertEquals(8, e.call(e.create("MenuScreen", 9), "tick"));
		e.set("Game", "score", 500);
		Object entry = e.create("MenuScreen", 9);
		assertEquals("", e.get(entry, "nameInput"));
		// The cursor has 27 places: left from 0 wraps to 26 and right from 26 wraps back to 0.
		e.call(entry, "keyPressed", -3, 2);
		assertEquals(26, e.num(entry, "cursorIndex"));
		e.call(entry, "keyReleased", -3, 2);
		e.call(entry, "keyPressed", -4, 5);
		assertEquals(0, e.num(entry, "cursorIndex"));
		// Confirming with no letters leaves the name empty.
		e.call(entry, "keyReleased", -7, 0);
		assertEquals("", e.get(entry, "nameInput"));
	}

	@Test
	public void codeRestartsAfterAWrongKey() throws Exception {
		Object menu = e.create("MenuScreen", 3);
		// A wrong key resets codeIndex to 0 and is not counted as a new start, although 42 is also
		// the first code key.
		for (int k : new int[] { 42, 54, 42 }) {
			e.call(menu, "keyReleased", k, 0);
		}
		assertEquals(0, e.num(menu, "codeIndex"));
		for (int k : new int[] { 42, 54, 57, 54, 57, 42 }) {
			e.call(menu, "keyReleased", k, 0);
		}
		assertTrue((Boolean) e.get("MenuScreen", "codeEntered"));
	}

	@Test
	public void textScrollStopsAtTheTop() throws Exception {
		Object table = e.create("MenuScreen", 8);
		// In phase 2 with up held, the target starts at 100 − maxScroll; after 40 paints it stops
		// at 0, and the offset reaches exactly 0 too.
		e.set(table, "phase", 2);
		e.set(table, "scrollTarget", 100 - e.num(table, "maxScroll"));
		e.set(table, "upHeld", true);
		for (int i = 0; i < 40; i++) {
			e.call(table, "paint", e.graphics);
		}
		assertEquals(0, e.num(table, "scrollTarget"));
		assertEquals(0, e.num(table, "scrollOffset"));
	}
}
