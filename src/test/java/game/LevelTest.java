/*
 * JUnit tests that drive the game through Phone, which starts it, plays a chosen level, sends key
 * presses and waits until a Phone.Condition holds or fails with the given message. The @Before
 * method puts every test at the start of level 1, so each test sees a fresh lives count, score and
 * map. Tests read World's static state (cells, objects, gameStatus, lives, time) directly and
 * sometimes set it to force a time-out or game over.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Level 1: player (1,2), diamonds (3,2) (7,2) (12,2), rock (5,1) over the lane, rock (9,2) before a hole, exit (14,2). */
public class LevelTest {
	@Before
	public void level1() throws Exception {
		Phone.start();
		Phone.playLevel(1);
	}

	/**
	 * Builds a condition for Phone.check that holds once gameStatus equals the given value; the
	 * tests wait for -1 after a life is lost.
	 */
	static Phone.Condition status(final int status) {
		return new Phone.Condition() {
			public boolean holds() {
				return World.gameStatus == status;
			}
		};
	}

	@Test
	public void loadsTheLevelFromLevelsBin() throws Exception {
		assertEquals("LEVEL 01", Phone.world("levelLabel"));
		assertEquals("LIVES LEFT:5", Phone.world("livesLabel"));
		assertEquals("SCORE:00000", Phone.world("scoreLabel"));
		assertEquals(3, World.getObject(0).getType());
		assertEquals(1, Phone.player().getCol());
		assertEquals(2, Phone.player().getRow());
		assertEquals(3, World.getDiamondsNeeded());
		assertEquals(3, Phone.number("diamondCount"));
		assertEquals(8, Phone.number("objectCount"));
		assertEquals(1, World.getGravity());
		assertEquals(240000L, World.getTimeLeft(), 2000L);
		// Both corners carry bit 0x4000, while (10,3), the hole below the lane, reads zero.
		assertEquals(0x4000, World.getCell((short) 0, (short) 0) & 0x4000);
		assertEquals(0x4000, World.getCell((short) 29, (short) 19) & 0x4000);
		assertEquals(0, World.getCell((short) 10, (short) 3));
		assertEquals(4, Phone.typeAt(9, 2));
		assertEquals(8, Phone.typeAt(14, 2));
	}

	@Test
	public void movingDigsAndFireActsWithoutMoving() throws Exception {
		assertTrue(World.getCell((short) 2, (short) 2) != 0);
		Phone.moves(Phone.RIGHT, 1);
		assertEquals(2, Phone.player().getCol());
		assertEquals(0, World.getCell((short) 1, (short) 2));
		// Key 48 is held, which the check message calls fire+down: the cell below is dug out, yet
		// the player's row stays 2.
		Eq.view.keyPressed(48);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return World.getCell((short) 2, (short) 3) == 0;
			}
		}, "fire+down to dig");
		Eq.view.keyReleased(48);
		assertEquals(2, Phone.player().getRow());
		// fire+right collects the diamond without moving there
		Eq.view.keyPressed(57);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return World.getCollected() == 1;
			}
		}, "fire+right to collect");
		Eq.view.keyReleased(57);
		assertEquals(2, Phone.player().getCol());
		assertEquals(0, World.getCell((short) 3, (short) 2));
	}

	@Test
	public void rocksFallWhenDugUnderAndArePushedIntoAHole() throws Exception {
		// Five steps take the player to column 6, digging out (5,2) under the rock, so the rock
		// drops into the lane; -1 means no object at (5,1).
		Phone.moves(Phone.RIGHT, 5);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return Phone.typeAt(5, 2) == 4 && Phone.typeAt(5, 1) == -1;
			}
		}, "the rock to fall into the lane");
		// Three more steps end at column 9 only because the rock at (9,2) is pushed to column 10,
		// where it falls into the hole at (10,3).
		Phone.moves(Phone.RIGHT, 3);
		assertEquals(9, Phone.player().getCol());
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return Phone.typeAt(10, 3) == 4;
			}
		}, "the pushed rock to drop into the hole");
		Phone.moves(Phone.RIGHT, 1);
		assertEquals(10, Phone.player().getCol());
		assertEquals(0, World.gameStatus);
	}

	@Test
	public void collectingADiamondScoresFiveAndCounts() throws Exception {
		// Two steps reach the diamond at (3,2); type 3 there is the player's type, as object 0
		// shows.
		Phone.moves(Phone.RIGHT, 2);
		assertEquals(1, World.getCollected());
		assertEquals(5, Phone.number("score"));
		assertEquals(3, Phone.typeAt(3, 2));
	}

	@Test
	public void exitOpensOnTheLastDiamondAndEndsTheLevel() throws Exception {
		// The short cell is masked to 16 bits and then to its low 15 bits to get the index of the
		// exit object.
		final Sprite exit = World.getObject(0xFFFF & World.getCell((short) 14, (short) 2) & 0x7FFF);
		// Setting maxLevel to 1 makes the later check that finishing raises it to 2 meaningful.
		Phone.set("maxLevel", new Integer(1));
		// Ten steps end at column 11, past the diamonds at 3 and 7 but short of the one at 12, so
		// the exit stays in state 1.
		Phone.moves(Phone.RIGHT, 10);
		assertEquals(2, World.getCollected());
		assertEquals(1, exit.getState());
		Phone.moves(Phone.RIGHT, 1);
		Phone.check(new Phone.Condition() {
			public boolean holds() {
				return exit.getState() == 2;
			}
		}, "the exit to open");
		Object level1 = Phone.world("mapObjects");
		Phone.moves(Phone.RIGHT, 2);
		assertEquals(1, World.gameStatus);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.inside("drainTime");
			}
		}, "the time to drain");
		// The 15 in the bound is three diamonds at 5 points each.
		Phone.playOn(level1);
		assertTrue(Phone.number("score") > 15 + 8 * 25);
		assertEquals(2, Phone.number("currentLevel"));
		assertEquals(2, Phone.number("maxLevel"));
	}

	@Test
	public void aFallingRockCostsALifeAndTheLevelIsPlayedAgain() throws Exception {
		Object first = Phone.world("mapObjects");
		// Four steps put the player under the rock at (5,1); stepping down digs the cell and the
		// rock hits, taking lives from 5 to 4.
		Phone.moves(Phone.RIGHT, 4);
		Phone.moves(Phone.DOWN, 1);
		Phone.check(status(-1), "the rock to hit");
		assertEquals(4, World.getLives());
		Phone.playOn(first);
		assertEquals(1, Phone.number("currentLevel"));
		assertEquals(1, Phone.player().getCol());
	}

	@Test
	public void runningOutOfTimeCostsALife() throws Exception {
		// Leaving 300 of time runs the clock to zero and costs a life.
		World.setTimeLeft(300L);
		Phone.check(status(-1), "the time-out");
		assertEquals(4, World.getLives());
		assertEquals(0L, World.getTimeLeft());
	}

	@Test
	public void lastLifeLeadsToNameEntryAndGameOver() throws Exception {
		// With one life and a score of 250, the time-out leads to name entry; one RIGHT and eight
		// FIRE presses store "A" padded to eight characters at rank 2, pushing 200 down to rank 3.
		World.setLives(1);
		Phone.set("score", new Integer(250));
		World.setTimeLeft(0L);
		Phone.waitIn("enterName");
		Phone.key(Phone.RIGHT);
		for (int i = 0; i < 8; i++) {
			Phone.key(Phone.FIRE);
		}
		Phone.waitIn("showGameOver");
		int[] scores = (int[]) Phone.world("hiScores");
		char[][] names = (char[][]) Phone.world("hiScoreNames");
		assertEquals(250, scores[2]);
		assertEquals("A       ", new String(names[2]));
		assertEquals(200, scores[3]);
		assertEquals(0, World.getLives());
		Phone.waitIn("titleMenu");
	}

	@Test
	public void aLowScoreSkipsNameEntry() throws Exception {
		World.setLives(1);
		World.setTimeLeft(0L);
		Phone.waitIn("showGameOver");
		assertEquals(400, ((int[]) Phone.world("hiScores"))[0]);
	}

	@Test
	public void finishingTheLastLevelShowsTheWinScreen() throws Exception {
		// Pause menu option 4 returns to the title; on level 28 the route right, down, then left
		// reaches the exit.
		Phone.pauseMenu(4);
		Phone.waitIn("titleMenu");
		Phone.playLevel(28);
		Phone.moves(Phone.RIGHT, 27);
		Phone.moves(Phone.DOWN, 4);
		Phone.moves(Phone.LEFT, 27);
		assertEquals(1, World.gameStatus);
		Phone.waitIn("showWin");
		String score = (String) Phone.world("scoreLabel");
		assertEquals(Phone.number("score"), Integer.parseInt(score));
		Phone.waitIn("enterName");
	}

	@Test
	public void aMissingLevelRecordIsAnError() throws Exception {
		// loadLevel is private, so it is reached by reflection with Eq.view as receiver; level 29
		// has no record and the cause must report that.
		Method load = World.class.getDeclaredMethod("loadLevel", new Class[] { int.class });
		load.setAccessible(true);
		try {
			load.invoke(Eq.view, new Object[] { new Integer(29) });
			throw new AssertionError("level 29 loaded");
		} catch (InvocationTargetException expected) {
			assertEquals("Resource not found", expected.getCause().getMessage());
		}
	}
}
