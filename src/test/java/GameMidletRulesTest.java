/*
 * Calls GameMidlet's static helpers by reflection inside a started emulator and checks the rules
 * under the high score table, the text sections, word wrapping and the saved level progress. Each
 * assertion traces one case, such as a tie, a record that does not parse, a missing file or a
 * value that must never fall.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rules of GameMidlet that the jobs rest on: scores, texts and saved progress. */
public class GameMidletRulesTest {
	private final Emulator e;

	public GameMidletRulesTest() throws Exception {
		e = new Emulator();
	}

	@Test
	public void insertHighScoreRanksEqualScoresAfterOldOnesAndDropsLast() throws Exception {
		// The table is loaded first so that it holds its defaults before the insert.
		e.call("GameMidlet", "loadHighScores");
		e.call("GameMidlet", "insertHighScore", "NEW", 4000);
		String[] names = (String[]) e.get("GameMidlet", "highScoreNames");
		int[] scores = (int[]) e.get("GameMidlet", "highScoreValues");
		// The new 4000 ties the fourth entry and goes after it, at index 4; the old tenth entry
		// falls off, so the table stays ten long.
		assertEquals("BABE", names[3]);
		assertEquals("NEW", names[4]);
		assertArrayEquals(new int[] { 10000, 8000, 6000, 4000, 4000, 2000, 1000, 800, 600, 400 }, scores);
	}

	@Test
	public void loadHighScoresKeepsDefaultsForMissingAndUnparsableRecords() throws Exception {
		// Only slots 0 and 1 get records, and the score for slot 1 is not a number.
		e.call("GameMidlet", "writeRecord", "C0", "ANN".getBytes());
		e.call("GameMidlet", "writeRecord", "D0", "12345".getBytes());
		e.call("GameMidlet", "writeRecord", "C1", "BOB".getBytes());
		e.call("GameMidlet", "writeRecord", "D1", "X1".getBytes());
		e.call("GameMidlet", "loadHighScores");
		String[] names = (String[]) e.get("GameMidlet", "highScoreNames");
		assertEquals("ANN", names[0]);
		// BOB's name is kept although "X1" fails to parse, so slot 1 keeps the default score 8000
		// while slot 2 keeps both defaults.
		assertEquals("BOB", names[1]);
		assertEquals("BABE", names[2]);
		assertEquals(12345, e.at("GameMidlet", "highScoreValues", 0));
		assertEquals(8000, e.at("GameMidlet", "highScoreValues", 1));
		assertEquals(6000, e.at("GameMidlet", "highScoreValues", 2));
	}

	@Test
	public void readTextSectionGivesSectionWholeFileOrNull() throws Exception {
		// A null path with a section number reads from the built-in text; section 22 is the
		// heading that the ending screen shows.
		assertEquals("PLAY", e.call("GameMidlet", "readTextSection", null, 0));
		assertEquals("WELL DONE!", e.call("GameMidlet", "readTextSection", null, 22));
		// Section -1 returns the whole file, which here opens with the same heading.
		assertEquals("WELL DONE!\n\nYOU HAVE", ((String) e.call("GameMidlet", "readTextSection", "/s01.txt", -1)).substring(0, 20));
		assertNull(e.call("GameMidlet", "readTextSection", "/s09.txt", 0));
	}

	@Test
	public void wrapTextBreaksAtSpacesAndNewlinesAndEndsOnTrailingSpaces() throws Exception {
		assertArrayEquals(new String[] { "AAAA", "BBBB", "", "CC" }, (String[]) e.call(e.midlet, "wrapText", "AAAA BBBB\n\nCC", 40));
		// Spaces after the last newline end the text with one empty line rather than a line of
		// spaces.
		assertArrayEquals(new String[] { "AAAA", "" }, (String[]) e.call(e.midlet, "wrapText", "AAAA\n  ", 40));
		assertArrayEquals(new String[] { "" }, (String[]) e.call(e.midlet, "wrapText", "", 40));
	}

	@Test
	public void savedLevelsRoundTripAndHighestNeverFallsBelowUnlocked() throws Exception {
		// Saving with unlocked 5 raises the saved highest level to 5 although highestLevel is 3;
		// saving again with unlocked 2 keeps highest at 5.
		e.set("GameMidlet", "unlockedLevel", 5);
		e.set("GameMidlet", "highestLevel", 3);
		e.call("GameMidlet", "saveSettings");
		e.set("GameMidlet", "unlockedLevel", 2);
		e.call("GameMidlet", "saveSettings");
		// highestLevel is zeroed in memory, so the 5 read back can only come from the record.
		e.set("GameMidlet", "highestLevel", 0);
		e.call("GameMidlet", "loadSettings");
		assertEquals(2, e.num("GameMidlet", "unlockedLevel"));
		assertEquals(5, e.num("GameMidlet", "highestLevel"));
		// A record that was never written reads as the empty string.
		assertEquals("", e.call("GameMidlet", "readRecord", "Z"));
	}
}
