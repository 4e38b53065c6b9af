/*
 * Plays levels 4 to 10 through Phone and checks what each special object does once the player
 * walks right into it. Each test restarts the MIDlet with Phone.start and enters its level with
 * Phone.playLevel. Things the game thread changes over time are polled, either through await or
 * through Phone.check, rather than asserted once. The count helper scans the whole map through
 * Phone.typeAt, so cells without an object never match a real type.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 4 to 10 show one special object each near the start of the first lane, row 2. */
public class ObjectTest {
	/**
	 * Polls through Phone.check until the cell holds an object of the given type, failing with
	 * "what" on timeout; a type of -1 waits for the cell to hold no object.
	 */
	static void await(final int col, final int row, final int type, String what) throws Exception {
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return Phone.typeAt(col, row) == type;
			}
		}, what);
	}

	static int count(int type) {
		int found = 0;
		// Walks the map in row-major order: for a map 20 wide, i = 45 is column 5, row 2.
		for (int i = 0; i < World.MAP_W * World.MAP_H; i++) {
			if (Phone.typeAt(i % World.MAP_W, i / World.MAP_W) == type) {
				found++;
			}
		}
		return found;
	}

	@Test
	public void aPushedBubbleDestroysTheWalkerAndWalkersFall() throws Exception {
		Phone.start();
		Phone.playLevel(4);
		assertEquals(1, Phone.typeAt(4, 2));
		assertEquals(2, Phone.typeAt(5, 2));
		// After three steps right, type 3 stands at column 4 and the type-1 object has moved on to
		// column 5.
		Phone.moves(Phone.RIGHT, 3);
		assertEquals(3, Phone.typeAt(4, 2));
		assertEquals(1, Phone.typeAt(5, 2));
		await(5, 2, -1, "the bubble to pop");
		Phone.moves(Phone.RIGHT, 5);
		await(8, 2, 2, "the walker to fall into the lane");
		assertEquals(0, World.gameStatus);
	}

	@Test
	public void jellyAddsAQuarterOfTheTimeLimit() throws Exception {
		Phone.start();
		Phone.playLevel(5);
		// A known start value makes the bonus measurable; the window below leaves 5000 for time
		// that runs down during the moves.
		World.setTimeLeft(100000L);
		Phone.moves(Phone.RIGHT, 3);
		long time = World.getTimeLeft();
		assertTrue("time " + time, time > 155000L && time <= 160000L);
		assertEquals(0, count(9));
	}

	@Test
	public void aRockFallingOnATypeSevenRemovesThemAllAndOpensTheGates() throws Exception {
		Phone.start();
		Phone.playLevel(6);
		assertEquals(2, count(7));
		assertEquals(1, count(6));
		// The special count starts at 2, one for each type-7 cell.
		assertEquals(2, World.getSpecialCount());
		Phone.moves(Phone.RIGHT, 4);
		// Polled because the rock falls over several frames.
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return count(7) == 0 && count(6) == 0;
			}
		}, "the gates to open");
		assertEquals(0, World.getSpecialCount());
	}

	@Test
	public void theTeleporterMovesThePlayerToItsTarget() throws Exception {
		Phone.start();
		Phone.playLevel(7);
		assertEquals(16, Phone.typeAt(4, 2));
		Phone.moves(Phone.RIGHT, 3);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				// State 1 is the standing state that Phone.move waits for, so this holds only once
				// the player has arrived at row 6.
				return Phone.player().getRow() == 6 && Phone.player().getState() == 1;
			}
		}, "the teleport");
		assertEquals(4, Phone.player().getCol());
		assertEquals(0, World.getCell((short) 4, (short) 2));
		// Phone.moves throws if blocked, so this proves the player can walk again.
		Phone.moves(Phone.LEFT, 1);
	}

	@Test
	public void gravityMakesRocksRiseForAHundredFrames() throws Exception {
		Phone.start();
		Phone.playLevel(8);
		Phone.moves(Phone.RIGHT, 5);
		assertEquals(-1, World.getGravity());
		// Just after pickup, the flip counter is still near its full hundred frames.
		assertTrue(Phone.number("flipFrames") > 90);
		await(3, 2, 4, "the rocks to rise");
		assertEquals(4, Phone.typeAt(5, 2));
		Phone.moves(Phone.RIGHT, 1);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return World.getGravity() == 1;
			}
		}, "gravity to return");
		await(3, 3, 4, "the rocks to fall back");
	}

	@Test
	public void theElixirAddsALife() throws Exception {
		Phone.start();
		Phone.playLevel(9);
		assertEquals(18, Phone.typeAt(4, 2));
		// Lives start at 5, so the elixir gives 6.
		Phone.moves(Phone.RIGHT, 3);
		assertEquals(6, World.getLives());
	}

	@Test
	public void theChaserIsCollectedWithoutScore() throws Exception {
		Phone.start();
		Phone.playLevel(10);
		assertEquals(19, Phone.typeAt(4, 2));
		Phone.moves(Phone.RIGHT, 3);
		assertEquals(3, Phone.typeAt(4, 2));
		assertEquals(0, count(19));
		// Collecting the chaser leaves the score at 0.
		assertEquals(0, Phone.number("score"));
	}
}
