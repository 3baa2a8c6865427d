/*
 * Plays real levels from the main menu through MainCanvas, with GameMidlet.random seeded at 1 so
 * that ghost choices repeat from run to run. Each test starts a game with play(), then edits Game
 * fields such as positions, lives, score and pelletCount to reach an outcome quickly. It checks
 * the game states passed on the way: 5 playing, 6 paused, 7 level cleared, 9 level picture, 11
 * caught, 12 game over and 0 after a reset, then the menu modes 3, 8, 9 and 10 that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

import org.junit.Test;

/** Jobs 4-9, 11, 13 and 17 of the game: play, its end and the saved progress. */
public class PlayJobsTest {
	private final Emulator e;

	public PlayJobsTest() throws Exception {
		e = new Emulator();
		e.set("GameMidlet", "random", new Random(1));
		e.mainMenu();
	}

	@Test
	public void levelLoadsAndPlayerEatsPellets() throws Exception {
		Object game = e.play();
		assertEquals(5, e.num(game, "gameState"));
		int pellets = 0;
		// The level file holds one byte per cell; pellets are the codes 12, 13 and 16 to 19.
		InputStream in = getClass().getResourceAsStream("/w01.hex");
		for (int c = in.read(); c >= 0; c = in.read()) {
			pellets += c == 12 || c == 13 || (c >= 16 && c <= 19) ? 1 : 0;
		}
		assertEquals(pellets, e.num(game, "pelletCount"));
		// After these 6 frames x is 54 and one pellet worth 5 has been eaten.
		e.frames(6);
		assertEquals(54, e.num(game, "playerX"));
		assertEquals(5, e.num("Game", "score"));
		assertEquals(pellets - 1, e.num(game, "pelletCount"));
		// Up is buffered as nextDir 2; the 29 frames are 24 to the left, from 54 to 30, and 5
		// upward, ending at y 70.
		e.press(-1);
		assertEquals(2, e.num(game, "nextDir"));
		e.release(-1);
		e.frames(29);
		assertEquals(30, e.num(game, "playerX"));
		assertEquals(70, e.num(game, "playerY"));
	}

	@Test
	public void powerPelletLetsPlayerEatGhostsThatGoHome() throws Exception {
		Object game = e.play();
		// A start at (10,5) reaches a power pellet within six frames; ghost 2 then gets direction
		// 0 while ghosts 0 and 1 are placed at (5,5) heading 4.
		e.set(game, "playerX", 10);
		e.set(game, "playerY", 5);
		e.frames(6);
		assertTrue(((boolean[]) e.get(game, "ghostScared"))[0]);
		Array.set(e.get(game, "ghostDirs"), 2, 0);
		int score = e.num("Game", "score");
		for (int ghost = 0; ghost < 2; ghost++) {
			Array.set(e.get(game, "ghostX"), ghost, 5);
			Array.set(e.get(game, "ghostY"), ghost, 5);
			Array.set(e.get(game, "ghostDirs"), ghost, 4);
		}
		e.frames(1);
		// Two ghosts eaten in one frame score 400 + 800 = 1200.
		assertEquals(score + 1200, e.num("Game", "score"));
		// Eaten ghosts travel home for up to 600 frames and stop on a cell with code 34 or 29 to
		// 31.
		for (int i = 0; i < 600 && eaten(game); i++) {
			e.frames(1);
		}
		assertFalse(eaten(game));
		int[][] cells = (int[][]) e.get(game, "cells");
		int code = cells[e.at(game, "ghostX", 0) / 5][e.at(game, "ghostY", 0) / 5];
		assertTrue(code == 34 || (code >= 29 && code <= 31));
		assertEquals(5, e.num(game, "gameState"));
	}

	private boolean eaten(Object game) throws Exception {
		boolean[] eaten = (boolean[]) e.get(game, "ghostEaten");
		return eaten[0] || eaten[1];
	}

	@Test
	public void caughtCostsALifeThenGameOverLeadsToNameEntry() throws Exception {
		Object game = e.play();
		e.frames(6);
		e.catchPlayer(game);
		// Being caught costs a life, from 2 to 1; fire resets to state 0 with the player back at x
		// 60, and a second fire resumes play.
		assertEquals(11, e.num(game, "gameState"));
		e.key(-5);
		assertEquals(1, e.num(game, "lives"));
		assertEquals(0, e.num(game, "gameState"));
		assertEquals(60, e.num(game, "playerX"));
		e.key(-5);
		e.frames(3);
		// With no lives left, being caught ends the game (12); a score of 5000 enters the table,
		// so fire leads to name entry.
		e.set(game, "lives", 0);
		e.set("Game", "score", 5000);
		e.catchPlayer(game);
		assertEquals(12, e.num(game, "gameState"));
		e.key(-5);
		e.waitFor(9);
	}

	@Test
	public void lastPelletSavesLevelShowsPictureThenNextLevel() throws Exception {
		Object game = e.play();
		// With pelletCount 1 the next pellet is the last; record A reads "C" as soon as the level
		// is cleared, and unlockedLevel reads 2 once the picture is left.
		e.set(game, "pelletCount", 1);
		e.frames(6);
		assertEquals(7, e.num(game, "gameState"));
		assertEquals("C", e.call("GameMidlet", "readRecord", "A"));
		e.key(-5);
		assertEquals(9, e.num(game, "gameState"));
		e.key(-5);
		e.frames(1);
		assertEquals(0, e.num(game, "gameState"));
		assertEquals(2, e.num("GameMidlet", "unlockedLevel"));
		assertTrue(e.num(game, "pelletCount") > 100);
	}

	@Test
	public void lastLevelShowsEndingThenNameEntry() throws Exception {
		// Unlocked level 7 makes play() start the last level, whose clearing leads to the ending
		// text (mode 10) and then to name entry.
		e.set("GameMidlet", "unlockedLevel", 7);
		e.call("GameMidlet", "saveSettings");
		Object game = e.play();
		e.set(game, "pelletCount", 1);
		e.set("Game", "score", 5000);
		e.frames(6);
		e.key(-5);
		e.key(-5);
		e.waitFor(10);
		assertEquals("WELL DONE!", ((String[]) e.get(e.screen(), "textLines"))[0]);
		e.frames(40);
		e.key(-5);
		e.waitFor(9);
	}

	@Test
	public void softKeysPauseResumeAndQuit() throws Exception {
		Object game = e.play();
		// The left soft key acts on release: pressing keeps play going, releasing pauses, and x
		// stays 60 over five paused frames until -6 resumes.
		e.press(-6);
		assertEquals(5, e.num(game, "gameState"));
		e.release(-6);
		assertEquals(6, e.num(game, "gameState"));
		e.frames(5);
		assertEquals(60, e.num(game, "playerX"));
		e.key(-6);
		assertEquals(59, e.num(game, "playerX"));
		// The first right soft key keeps the pause; the second returns to the main menu.
		e.key(-7);
		assertEquals(6, e.num(game, "gameState"));
		e.key(-7);
		e.waitFor(3);
	}

	@Test
	public void hashClosesTheGame() throws Exception {
		e.play();
		// The hash key acts on press: the canvas is gone before any release.
		e.press(35);
		assertNull(e.get("GameMidlet", "canvas"));
	}

	@Test
	public void nameEntryAddsScoreToTableAndOffersNameAgain() throws Exception {
		Object game = e.play();
		e.set(game, "lives", 0);
		e.set("Game", "score", 20000);
		e.catchPlayer(game);
		e.key(-5);
		e.waitFor(9);
		Object entry = e.screen();
		// Cursor moves and fire pick the letters; the -6 midway leaves an even phase and entry
		// goes on until the final -6 stores "BAB".
		e.key(-4);
		e.key(-5);
		e.key(-3);
		e.key(-5);
		e.key(-6);
		assertEquals(0, e.num(entry, "phase") & 1);
		e.key(-5);
		e.key(-7);
		e.key(-4);
		e.key(-5);
		assertEquals("BAB", e.get(entry, "nameInput"));
		e.key(-6);
		e.waitFor(8);
		// 20000 tops the table: name and score are saved in C0 and D0, the old first entry moves
		// to C1, and TPH keeps the name to offer next time.
		assertEquals("BAB", ((String[]) e.get("GameMidlet", "highScoreNames"))[0]);
		assertEquals(20000, e.at("GameMidlet", "highScoreValues", 0));
		assertEquals("BAB", e.call("GameMidlet", "readRecord", "C0"));
		assertEquals("BABE", e.call("GameMidlet", "readRecord", "C1"));
		assertEquals("20000", e.call("GameMidlet", "readRecord", "D0"));
		assertEquals("BAB", e.call("GameMidlet", "readRecord", "TPH"));
	}

	@Test
	public void progressIsReadAtStartAndBeforeEachGame() throws Exception {
		Object game = e.play();
		e.set(game, "pelletCount", 1);
		e.frames(6);
		e.set("GameMidlet", "unlockedLevel", 1);
		e.set("GameMidlet", "highestLevel", 1);
		// startApp reads progress again and starts a new canvas thread, which stopLoop ends, while
		// keys still go to the Emulator's canvas.
		e.call(e.midlet, "startApp");
		e.stopLoop();
		assertEquals(2, e.num("GameMidlet", "unlockedLevel"));
		assertEquals(2, e.num("GameMidlet", "highestLevel"));
		e.set("GameMidlet", "unlockedLevel", 1);
		// Two right soft keys leave the cleared level for the main menu; play() then reads the
		// saved progress again before the game.
		e.key(-7);
		e.key(-7);
		e.waitFor(3);
		e.play();
		assertEquals(2, e.num("GameMidlet", "unlockedLevel"));
	}
}
