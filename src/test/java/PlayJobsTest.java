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
		InputStream in = getClass().getResourceAsStream("/w01.hex");
		for (int c = in.read(); c >= 0; c = in.read()) {
			pellets += c == 12 || c == 13 || (c >= 16 && c <= 19) ? 1 : 0;
		}
		assertEquals(pellets, e.num(game, "pelletCount"));
		e.frames(6);
		assertEquals(54, e.num(game, "playerX"));
		assertEquals(5, e.num("Game", "score"));
		assertEquals(pellets - 1, e.num(game, "pelletCount"));
		e.press(-1);
		e.release(-1);
		e.frames(29);
		assertEquals(30, e.num(game, "playerX"));
		assertEquals(70, e.num(game, "playerY"));
	}

	@Test
	public void powerPelletLetsPlayerEatGhostsThatGoHome() throws Exception {
		Object game = e.play();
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
		assertEquals(score + 1200, e.num("Game", "score"));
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
}
