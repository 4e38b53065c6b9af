package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * An object of this class is a MIDlet for the game.
 */
public class Eq extends MIDlet {
	/**
	 * The MIDP display of this MIDlet.
	 */
	private static Display display = null;
	/**
	 * The MIDP running instance of this MIDlet.
	 */
	private static Eq midlet = null;
	/**
	 * Instance of world that contains all methods and fields for the game.
	 */
	public static World view = null;
	/**
	 * Worker thread that runs the World; created only on the first startApp, never on a resume.
	 */
	private static Thread viewThread = null;
	/**
	 * Set by pauseApp so the next startApp resumes instead of starting a second thread.
	 */
	private boolean isPaused = false;
	/**
	 * Returns total memory size
	 * @return total memory
	 */
	public static final long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}
	/**
	 * Returns profile major version, J2ME profile
	 * @return major version
	 */
	public static final byte getProfileMajor() {
		// Reads the character at index 5 of the profiles string as the major digit, so a string
		// shorter than 6 characters throws. An ASCII digit less '0' is its value: '2' - '0' = 2.
		return (byte) (System.getProperty("microedition.profiles").charAt(5) - '0');
	}
	/**
	 * Returns profile minor version, J2ME profile
	 * @return minor version
	 */
	public static final byte getProfileMinor() {
		// Index 7 is read as the minor digit; this needs a string of at least 8 characters.
		return (byte) (System.getProperty("microedition.profiles").charAt(7) - '0');
	}
	/**
	 * Returns the phone platform
	 * @return String for phone platform
	 */
	public static final String getPlatform() {
		return System.getProperty("microedition.platform");
	}
	/**
	 * Returns the phone configuration type
	 * @return String for phone configuration type
	 */
	public static final String getConfiguration() {
		return System.getProperty("microedition.configuration");
	}
	/**
	 * Constructs an instance of this MIDlet.
	 */
	public Eq() {
		midlet = this;
		display = Display.getDisplay(this);
		view = new World();
	}
	/**
	 * Sleeps for the given interval.
	 * 
	 * @param interval the number of milliseconds to sleep for.
	 */
	final static void sleep(long interval) {
		try {
		    Thread.sleep(interval);
		} catch (Exception e) {
		}
	}
	public void startApp() {
		// A resume after pauseApp only clears the flag, since the World and its thread already
		// exist.
		if (isPaused) {
			isPaused = false;
			return;
		}
		if (view != null) {
			display.setCurrent(view);
			view.loadHiScores();
			
			viewThread = new Thread(view);
			// Minimum priority leaves the system and event threads ahead of the game loop.
			viewThread.setPriority(Thread.MIN_PRIORITY);
			viewThread.start();
		}
	}
	public void pauseApp() {
		isPaused = true;
		if (view != null) {
			// The World reacts to this flag; the pause is only requested here, not forced.
			World.menuHeld = true;
		}
	}
	public void destroyApp(boolean unconditional) {
		if (view != null) {
			view.saveHiScores();
		}
	}
	/**
	 * Quits the game.
	 */
	public static void quitGame() {
		// destroyApp runs before notifyDestroyed because the MIDlet may not be called back once it
		// is destroyed; after this, quitGame must not be called again since midlet is null.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		midlet = null;
	}
}
