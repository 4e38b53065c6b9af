/*
 * Picks each pause menu entry on level 1 and checks its effect. Each test starts from a fresh
 * level 1, set up by the @Before method. The offered flags are indexed like Phone.pauseMenu
 * entries, so index 1 is Map and index 2 is Save. The browseMap helper opens the map and closes it
 * again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PauseTest {
	@Before
	public void level1() throws Exception {
		Phone.start();
		Phone.playLevel(1);
	}

	static boolean[] offered() throws Exception {
		return (boolean[]) Phone.world("pauseMenuEnabled");
	}

	static void browseMap() throws Exception {
		Phone.pauseMenu(1);
		Phone.waitIn("browseMap");
		closeMap();
	}

	static void closeMap() throws Exception {
		// FIRE stays down until the game thread has left browseMap, so the press is present
		// whenever the map loop reads keys.
		Eq.view.keyPressed(Phone.FIRE);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return !Phone.inside("browseMap");
			}
		}, "the map to close");
		Eq.view.keyReleased(Phone.FIRE);
	}

	@Test
	public void backReturnsToPlay() throws Exception {
		// Back resumes play: a step succeeds and gameStatus stays 0.
		Phone.pauseMenu(0);
		Phone.moves(Phone.RIGHT, 1);
		assertEquals(0, World.gameStatus);
	}

	@Test
	public void mapScrollsAndIsOfferedThreeTimesPerLevel() throws Exception {
		Phone.pauseMenu(1);
		Phone.waitIn("browseMap");
		// Browsing starts at column 0; holding RIGHT scrolls to column 10, the edge for this map.
		assertEquals(0, Phone.number("browseCol"));
		Eq.view.keyPressed(Phone.RIGHT);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.number("browseCol") == 10;
			}
		}, "the map to scroll to its edge");
		Eq.view.keyReleased(Phone.RIGHT);
		closeMap();
		// Together with the first browse this makes three uses, which leaves mapUses at 0 and Map
		// disabled.
		browseMap();
		browseMap();
		assertEquals(0, Phone.number("mapUses"));
		Phone.pauseMenu(0);
		assertFalse(offered()[1]);
		Object level1 = Phone.world("mapObjects");
		Phone.set("maxLevel", new Integer(1));
		// Thirteen steps right finish level 1; playOn then waits for the next level's objects,
		// where Map is offered again.
		Phone.moves(Phone.RIGHT, 13);
		Phone.playOn(level1);
		Phone.pauseMenu(0);
		assertTrue(offered()[1]);
	}

	@Test
	public void saveKeepsASnapshotThatLoadRestores() throws Exception {
		Phone.moves(Phone.RIGHT, 2);
		final long saved = World.getTimeLeft();
		Phone.pauseMenu(2);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				// savedLevel becoming 1 shows that the snapshot was taken.
				return Phone.number("savedLevel") == 1;
			}
		}, "the snapshot");
		Phone.pauseMenu(0);
		// Save can't be chosen again straight after saving.
		assertFalse(offered()[2]);
		Phone.moves(Phone.RIGHT, 4);
		// The score is 10 here, while the snapshot holds 5.
		assertEquals(10, Phone.number("score"));
		Phone.pauseMenu(3);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.inside("chooseMenuItem") && Phone.world("menuLabels") == Phone.world("newOrLoadItems");
			}
		}, "Run begin / Load");
		// DOWN then FIRE picks the second item, Load, from the new-or-load menu.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.skipIntro(new Phone.Condition() {
			public boolean holds() {
				return World.gameStatus == 0;
			}
		});
		assertEquals(3, Phone.player().getCol());
		assertEquals(5, Phone.number("score"));
		assertEquals(1, World.getCollected());
		assertEquals(4, World.getLives());
		// A 3000 margin covers time passing around the save and the load.
		assertEquals(saved, World.getTimeLeft(), 3000L);
		// The snapshot keeps cell 2,2 emptied and cell 4,2 occupied.
		assertEquals(0, World.getCell((short) 2, (short) 2));
		assertTrue(World.getCell((short) 4, (short) 2) != 0);
		assertEquals(5, Phone.typeAt(7, 2));
		Phone.pauseMenu(0);
		assertTrue(offered()[2]);
		Phone.moves(Phone.RIGHT, 1);
	}

	@Test
	public void quitCostsTheLife() throws Exception {
		Object first = Phone.world("mapObjects");
		Phone.pauseMenu(3);
		Phone.check(LevelTest.status(-1), "the life to be lost");
		// Quitting takes one of the five starting lives, and level 1 is then played again.
		assertEquals(4, World.getLives());
		Phone.playOn(first);
		assertEquals(1, Phone.number("currentLevel"));
	}

	@Test
	public void abortReturnsToTheTitle() throws Exception {
		Phone.pauseMenu(4);
		Phone.waitIn("titleMenu");
		// Aborting keeps all five lives.
		assertEquals(5, World.getLives());
	}

	@Test
	public void pauseAppOpensThePauseMenu() throws Exception {
		Eq midlet = (Eq) Phone.read(null, Eq.class, "midlet");
		// pauseApp itself must open the pause menu; FIRE then takes the highlighted entry, after
		// which a step right must succeed.
		Phone.set("menuIndex", new Integer(-1));
		midlet.pauseApp();
		Phone.waitIn("chooseMenuItem");
		midlet.startApp();
		Phone.key(Phone.FIRE);
		Phone.moves(Phone.RIGHT, 1);
	}
}
