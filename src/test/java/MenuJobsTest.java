/*
 * Drives the whole MIDlet from its start through MainCanvas with key codes and painted frames,
 * following the screen modes that Emulator.mode reads: 1 logo, 2 title, 3 main menu, 4 play menu,
 * 5 play, 6 gallery, 7 help and 8 high score table. Key -5 confirms, while -1 and -2 move the
 * selection up and down. Progress set through GameMidlet's statics and saveSettings before a menu
 * opens is what that menu reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 1-3, 10, 12 and 14-16 of the game, from the start of the MIDlet. */
public class MenuJobsTest {
	private final Emulator e;

	public MenuJobsTest() throws Exception {
		e = new Emulator();
	}

	/** From the start, moves down to the given main menu entry and opens it. */
	private void open(int entry) throws Exception {
		// Entries count from 0 in the order play, high scores, gallery, help and exit, as the
		// tests below open them.
		e.mainMenu();
		for (int i = 0; i < entry; i++) {
			e.key(-2);
		}
		e.key(-5);
	}

	@Test
	public void logoThenTitleThenFireOpensMainMenu() throws Exception {
		// The logo lasts one frame with its first image loaded; two more frames bring the title.
		e.frames(1);
		assertEquals(1, e.mode());
		assertNotNull(Array.get(e.get(e.get(e.screen(), "logo"), "frames"), 0));
		e.frames(2);
		assertEquals(2, e.mode());
		e.key(-5);
		e.frames(1);
		assertEquals(3, e.mode());
	}

	@Test
	public void mainMenuMovesAndIgnoresGreyedGallery() throws Exception {
		e.mainMenu();
		Object menu = e.screen();
		// Entry 2 is the gallery, greyed out with the default progress, so fire leaves the menu in
		// mode 3 even after 60 frames.
		e.key(-2);
		e.key(-2);
		assertEquals(2, e.num(menu, "selected"));
		e.key(-5);
		e.frames(60);
		assertEquals(3, e.mode());
		e.key(-1);
		assertEquals(1, e.num(menu, "selected"));
		e.key(-5);
		e.waitFor(8);
	}

	@Test
	public void playMenuBackThenNewGameFromLevelOne() throws Exception {
		e.set("GameMidlet", "unlockedLevel", 3);
		e.call("GameMidlet", "saveSettings");
		open(0);
		e.waitFor(4);
		// Two downs and fire pick the play menu's back entry; after reopening it, up and fire
		// start a new game.
		e.key(-2);
		e.key(-2);
		e.key(-5);
		e.waitFor(3);
		e.key(-5);
		e.waitFor(4);
		e.key(-1);
		e.key(-5);
		e.waitFor(5);
		// A new game resets unlockedLevel to 1 and record A to "B", while record B keeps "D" from
		// the level 3 progress saved above.
		assertEquals("B", e.call("GameMidlet", "readRecord", "A"));
		assertEquals(1, e.num("GameMidlet", "unlockedLevel"));
		assertEquals("D", e.call("GameMidlet", "readRecord", "B"));
	}

	@Test
	public void codeFlashesOnceThenStarClearsLevel() throws Exception {
		e.mainMenu();
		Object menu = e.screen();
		// key paints a frame after each key, so after these five codeEntered is still false; the
		// closing star is pressed and released without a frame, so needsClear can be seen set
		// before the next paint clears it.
		for (int k : new int[] { 42, 54, 57, 54, 57 }) {
			e.key(k);
		}
		assertFalse((Boolean) e.get("MenuScreen", "codeEntered"));
		e.press(42);
		e.release(42);
		assertTrue((Boolean) e.get(menu, "needsClear"));
		e.frames(1);
		assertFalse((Boolean) e.get(menu, "needsClear"));
		Object game = e.play();
		// With the code entered, the star key during play clears the level at once: state 7, with
		// level 2 unlocked and saved.
		e.key(42);
		assertEquals(7, e.num(game, "gameState"));
		assertEquals(2, e.num("GameMidlet", "unlockedLevel"));
		assertEquals("C", e.call("GameMidlet", "readRecord", "A"));
	}

	@Test
	public void highScoreTableScrollsAndSlidesBack() throws Exception {
		open(1);
		e.waitFor(8);
		Object table = e.screen();
		String[] lines = (String[]) e.get(table, "textLines");
		// Ten entries of three lines each: rank and name, then score, then a third line, so entry
		// 10 starts at index 27.
		assertEquals(30, lines.length);
		assertEquals("1. BABE", lines[0]);
		assertEquals("10000", lines[1]);
		assertEquals("10. BABE", lines[27]);
		// Forty frames let the table settle before down is held for forty more; the target then
		// sits at the bottom limit −maxScroll and the offset has moved below zero.
		e.frames(40);
		e.press(-2);
		e.frames(40);
		e.release(-2);
		assertEquals(-e.num(table, "maxScroll"), e.num(table, "scrollTarget"));
		assertTrue(e.num(table, "scrollOffset") < 0);
		e.key(-5);
		e.waitFor(3);
	}

	@Test
	public void helpShowsWrappedTextAndGoesBack() throws Exception {
		open(3);
		e.waitFor(7);
		String[] lines = (String[]) e.get(e.screen(), "textLines");
		assertEquals("HELP", lines[0]);
		assertEquals("GUIDE THE RUNNER THROUGH", lines[2]);
		assertTrue(e.num(e.screen(), "maxScroll") > 0);
		e.frames(40);
		e.key(-5);
		e.waitFor(3);
	}

	@Test
	public void galleryCyclesClearedLevelsAndGoesBack() throws Exception {
		// highestLevel 3 enables the gallery entry, which needs at least 2.
		e.set("GameMidlet", "highestLevel", 3);
		open(2);
		e.waitFor(6);
		Object gallery = e.screen();
		assertEquals(0xc83c3c, picture(gallery));
		// From level 1, -4 reaches level 2, -7 goes back to 1 and -3 reaches 2 again; -6 returns
		// to the main menu.
		e.key(-4);
		assertEquals(2, e.num(gallery, "levelNumber"));
		assertEquals(0x3ca03c, picture(gallery));
		e.key(-7);
		assertEquals(1, e.num(gallery, "levelNumber"));
		e.key(-3);
		assertEquals(2, e.num(gallery, "levelNumber"));
		e.key(-6);
		e.waitFor(3);
	}

	private int picture(Object gallery) throws Exception {
		// Reads the top-left pixel of the first background's first frame; getRGB returns alpha in
		// the top byte, which the mask drops.
		Image image = (Image) Array.get(e.get(((Object[]) e.get(gallery, "backgrounds"))[0], "frames"), 0);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void exitClosesTheGame() throws Exception {
		open(4);
		// Exit ends the MIDlet some frames later, which clears GameMidlet.canvas; the loop allows
		// up to 60 frames.
		for (int i = 0; i < 60 && e.get("GameMidlet", "canvas") != null; i++) {
			e.frames(1);
		}
		assertNull(e.get("GameMidlet", "canvas"));
	}
}
