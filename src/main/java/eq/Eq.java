/*
 * Runs the MIDlet lifecycle around one World. The constructor saves the instance, takes the
 * Display and builds the World. The first startApp shows the World, calls its start method and
 * runs it on a minimum-priority thread of its own. Later startApp calls after a pause only clear
 * the flag, while pauseApp sets World.pauseRequested and destroyApp stops the world. The static
 * helpers read system properties and memory, and quit shuts down through the saved instance.
 */
package eq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.World;

public class Eq extends MIDlet {
  public static Display display = null;
  private static Eq instance = null;
  public static World world = null;
  private static Thread gameThread = null;
  
  public static final long getTotalMemory() {
    return Runtime.getRuntime().totalMemory();
  }
  
  /**
   * Reads the character at index 5 of the profiles property and subtracts '0', so a '3' there
   * gives 3; the minor number reads index 7 the same way.
   */
  public static final byte getProfileMajor() {
    return (byte)(System.getProperty("microedition.profiles").charAt(5) - '0');
  }

  public static final byte getProfileMinor() {
    return (byte)(System.getProperty("microedition.profiles").charAt(7) - '0');
  }

  public static final String getPlatform() {
    return System.getProperty("microedition.platform");
  }

  public static final String getConfiguration() {
    return System.getProperty("microedition.configuration");
  }
  
  public Eq() {
    instance = this;
    display = Display.getDisplay(this);
    world = new World();
  }
  
  public static final void sleep(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (Exception e) {
    }
  }
   
  private boolean paused = false;
  
  public final void startApp() {
    if (paused) {
      paused = false;
    }
    else {
      // initialize here for the first time
      if (world != null) {
        display.setCurrent(world);
        world.start();
        gameThread = new Thread(world);
        gameThread.setPriority(Thread.MIN_PRIORITY);
        gameThread.start();
      }
    }
  }
  
  public final void pauseApp() {
    paused = true;
    if (world != null) {
      World.pauseRequested = true;
    }
  }
  
  public final void destroyApp(boolean unconditional) {
    if (world != null) {
      world.stop();
    }
  }
  
  public static final void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
  
}
