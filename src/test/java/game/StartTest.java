/*
 * Checks start-up and the title screen. The first test covers info lines, images, the progress
 * value and the menu items. The second checks that the sound setting and the unlocked level
 * persist across QUIT and a fresh start. The third checks the idle hi-score screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsInfoLoadsImagesAndReachesTitleMenu() throws Exception {
		Phone.start();
		String[] info = (String[]) Phone.world("infoLines");
		assertEquals("MIDP: 2.0", info[0]);
		assertEquals("Config: CLDC-1.1", info[4]);
		assertEquals("Sound: enabled", info[5]);
		Object[] tiles = World.tileImages, sprites = (Object[]) Phone.world("spriteImages");
		assertEquals(105, tiles.length);
		assertEquals(29, sprites.length);
		for (int i = 0; i < tiles.length; i++) {
			assertNotNull(tiles[i]);
		}
		for (int i = 0; i < sprites.length; i++) {
			assertNotNull(sprites[i]);
		}
		assertNotNull(Phone.world("logoImage"));
		// The progress value expected once loading is complete.
		assertEquals(134, Phone.number("progressValue"));
		assertTrue(Phone.inside("titleMenu"));
		// Polled because the menu items are filled in after titleMenu is entered.
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.world("menuItems") != null;
			}
		}, "the menu items");
		String[] items = (String[]) Phone.world("menuItems");
		assertEquals("START ", items[0]);
		assertEquals("QUIT", items[2]);
	}

	@Test
	public void soundAndUnlockedLevelSurviveQuitAndRestart() throws Exception {
		Phone.start();
		// DOWN then FIRE toggles the second item to SOUND ON.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return "SOUND ON".equals(((String[]) Phone.world("menuItems"))[1]);
			}
		}, "SOUND ON");
		// UP returns to START, so playLevel's FIRE begins a game.
		Phone.key(Phone.UP);
		Phone.playLevel(1);
		// Finishing level 1 unlocks level 2.
		Phone.moves(Phone.RIGHT, 13);
		Phone.playOn(Phone.world("mapObjects"));
		assertEquals(2, Phone.number("maxLevel"));
		Phone.pauseMenu(4);
		Phone.waitIn("titleMenu");
		// From START, UP reaches QUIT at index 2.
		Phone.key(Phone.UP);
		Phone.key(Phone.FIRE);
		// QUIT: destroyApp saves; then a fresh start must read it all back.
		Phone.check(new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.read(null, Eq.class, "midlet") == null;
			}
		}, "the MIDlet to end");
		// maxLevel is forced back to 1 in memory, so reading 2 after restart must come from the
		// saved record store.
		Phone.set("maxLevel", new Integer(1));
		Phone.start();
		assertEquals(Boolean.TRUE, Phone.world("soundOn"));
		assertEquals(2, Phone.number("maxLevel"));
		Phone.key(Phone.FIRE);
		Phone.waitIn("levelSelect");
		assertEquals(2, Phone.number("currentLevel"));
		// Level select opens at the highest unlocked level, and RIGHT can't pass it.
		Phone.key(Phone.RIGHT);
		assertEquals(2, Phone.number("currentLevel"));
	}

	@Test
	public void idleTitleShowsTheHiScores() throws Exception {
		Phone.start();
		Phone.waitIn("showHighScoresTitle");
		// The top entry shows the score padded to five digits.
		assertEquals("00400", ((String[]) Phone.world("scoreStrings"))[0]);
		Phone.key(Phone.FIRE);
		Phone.waitIn("selectMenuItem");
	}
}
