/*
 * Builds a bare Game, forces gameState 5 (playing) and calls tick directly on a player and ghosts
 * placed by hand, editing the cell grid to make walls, pellets and steering cells. Positions are
 * pixels, a cell is cells[x / 5][y / 5], and one tick moves an actor one pixel. As the traces
 * below show, direction 0 means stopped, 1 lowers x, 3 raises x and 4 raises y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** The rules of play in Game, each tick called as MainCanvas calls it. */
public class GameRulesTest {
	private final Emulator e;
	private final Object game;
	/**
	 * This is the array that Game reads, so a write here changes the maze for the next tick.
	 */
	private final int[][] cells;

	public GameRulesTest() throws Exception {
		e = new Emulator();
		game = e.create("Game");
		e.set(game, "gameState", 5);
		cells = (int[][]) e.get(game, "cells");
	}

	/**
	 * nextDir is the buffered turn that tick takes once the cell in that direction can be entered.
	 */
	private void player(int x, int y, int dir, int next) throws Exception {
		e.set(game, "playerX", x);
		e.set(game, "playerY", y);
		e.set(game, "playerDir", dir);
		e.set(game, "nextDir", next);
	}

	/** Keeps only ghost 0, at (x, y) going dir. */
	private void ghost(int x, int y, int dir) throws Exception {
		int[] dirs = (int[]) e.get(game, "ghostDirs");
		dirs[1] = dirs[2] = 0;
		dirs[0] = dir;
		Array.set(e.get(game, "ghostX"), 0, x);
		Array.set(e.get(game, "ghostY"), 0, y);
	}

	private void tick() throws Exception {
		e.call(game, "tick");
	}

	@Test
	public void playerTurnsOnlyIntoWalkableCellsAndStopsAtWalls() throws Exception {
		// At (60,50) the turn to 4 is refused, so the player keeps going left to 59.
		player(60, 50, 1, 4);
		tick();
		assertEquals(1, e.num(game, "playerDir"));
		assertEquals(59, e.num(game, "playerX"));
		// At (5,30) the cell to the left is blocked: the direction drops to 0 and x stays 5; a
		// later nextDir of 4 is then taken and y goes from 30 to 31.
		player(5, 30, 1, 1);
		tick();
		assertEquals(0, e.num(game, "playerDir"));
		assertEquals(5, e.num(game, "playerX"));
		e.set(game, "nextDir", 4);
		tick();
		assertEquals(4, e.num(game, "playerDir"));
		assertEquals(31, e.num(game, "playerY"));
	}

	@Test
	public void positionsAndCellsWrapAtTheGridEdge() throws Exception {
		// Opens both edge cells of row 6 (y 30 to 34) with code 35, the code that eatCell leaves
		// behind.
		cells[0][6] = 35;
		cells[25][6] = 35;
		// Going left from x 0 wraps to 129, the last pixel of a grid 26 cells, or 130 pixels,
		// wide.
		player(0, 30, 1, 1);
		tick();
		assertEquals(129, e.num(game, "playerX"));
		player(125, 30, 3, 3);
		// Going right from 125 gives 126, 127, 128, 129, then 0 and 1 after six ticks.
		for (int i = 0; i < 6; i++) {
			tick();
		}
		assertEquals(1, e.num(game, "playerX"));
	}

	@Test
	public void ghostTouchesWithinEightByEightBox() throws Exception {
		// A ghost 8 pixels off on one axis does not catch; at (53,68), 7 off on both axes, the
		// state becomes 11 (caught).
		player(60, 75, 0, 0);
		ghost(68, 75, 1);
		tick();
		assertEquals(5, e.num(game, "gameState"));
		ghost(60, 83, 1);
		tick();
		assertEquals(5, e.num(game, "gameState"));
		ghost(53, 68, 1);
		tick();
		assertEquals(11, e.num(game, "gameState"));
	}

	@Test
	public void powerWindowScoresRunFlashesAtEndAndResets() throws Exception {
		// Code 13 on the player's cell (60 / 5, 75 / 5) is a power pellet; eating it scares all
		// three ghosts.
		cells[12][15] = 13;
		player(60, 75, 1, 1);
		tick();
		boolean[] scared = (boolean[]) e.get(game, "ghostScared");
		assertTrue(scared[0] && scared[1] && scared[2]);
		int score = e.num("Game", "score");
		// All three ghosts are eaten in one tick, and each award is larger than the last: 400,
		// 800, then 1200, 2400 in all.
		for (int g = 0; g < 3; g++) {
			Array.set(e.get(game, "ghostX"), g, 59);
			Array.set(e.get(game, "ghostY"), g, 75);
		}
		tick();
		assertEquals(score + 400 + 800 + 1200, e.num("Game", "score"));
		// Flashing starts only within the last two seconds: 2100 ms left does not flash, 1900 ms
		// does.
		e.set(game, "powerEndTime", System.currentTimeMillis() + 2100);
		tick();
		assertFalse((Boolean) e.get(game, "flashing"));
		e.set(game, "powerEndTime", System.currentTimeMillis() + 1900);
		tick();
		assertTrue((Boolean) e.get(game, "flashing"));
		// Once powerEndTime has passed, the combo multiplier returns to 1 and no ghost is scared
		// any more.
		e.set(game, "powerEndTime", System.currentTimeMillis() - 1);
		tick();
		assertEquals(1, e.num(game, "ghostComboMultiplier"));
		assertFalse(scared[0] || scared[1] || scared[2]);
	}

	@Test
	public void ghostGoesOnInCorridorAndReversesOnlyAtDeadEnd() throws Exception {
		// In an open corridor the ghost keeps direction 3 and steps from 15 to 16.
		ghost(15, 5, 3);
		tick();
		assertEquals(3, e.at(game, "ghostDirs", 0));
		assertEquals(16, e.at(game, "ghostX", 0));
		// Code 15 in cell [4][1], the next cell to the right of x 15, makes a dead end, so the
		// ghost reverses to 1 and steps to 14.
		cells[4][1] = 15;
		ghost(15, 5, 3);
		tick();
		assertEquals(1, e.at(game, "ghostDirs", 0));
		assertEquals(14, e.at(game, "ghostX", 0));
	}

	@Test
	public void eatenGhostFollowsSteeringCellsAndIsRestoredAtHome() throws Exception {
		boolean[] eaten = (boolean[]) e.get(game, "ghostEaten");
		// An eaten ghost entering a steering cell 16 to 19 takes direction code − 15, that is 1 to
		// 4, and the cell becomes code + 20.
		for (int code = 16; code <= 19; code++) {
			cells[3][1] = code;
			ghost(15, 5, 3);
			eaten[0] = true;
			tick();
			assertEquals(code - 15, e.at(game, "ghostDirs", 0));
			assertEquals(code + 20, cells[3][1]);
		}
		// At (60,60) the eaten ghost counts as home and is no longer eaten.
		ghost(60, 60, 2);
		tick();
		assertFalse(eaten[0]);
	}

	@Test
	public void eatCellEmptiesPelletsAndKeepsSteering() throws Exception {
		// eatCell turns a pellet into 35, adds 5 to the score and lowers pelletCount by one; a
		// second call on the same cell changes nothing.
		int pellets = e.num(game, "pelletCount");
		e.call(game, "eatCell", 2, 1);
		assertEquals(35, cells[2][1]);
		assertEquals(5, e.num("Game", "score"));
		assertEquals(pellets - 1, e.num(game, "pelletCount"));
		e.call(game, "eatCell", 2, 1);
		assertEquals(5, e.num("Game", "score"));
		// Steering cells that hold a pellet become code + 20 instead of 35, so the steering
		// survives being eaten.
		for (int code = 16; code <= 19; code++) {
			cells[2][1] = code;
			e.call(game, "eatCell", 2, 1);
			assertEquals(code + 20, cells[2][1]);
		}
	}
}
