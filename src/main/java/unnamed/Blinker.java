/*
 * A map object that cycles three images in phase 1 and releases itself once World's counter
 * reaches World.getLimit. After release it shows one still image and fires World.event(state).
 */
package unnamed;

import eq.Eq;

public final class Blinker extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  /**
   * frame is static, so every Blinker shows the same image; advanceFrame wraps it through 0, 1, 2,
   * 0.
   */
  private static final short[] frames = { 63, 64, 65 };
  
  private static final short[] steps = { 62 };
  
  private short stepIndex = 0;
  
  public static final void advanceFrame() {
    frame++;
    if (frame >= frames.length) {
      frame = 0;
    }
  }
  
  public final void playAt(int x, int y) {
    switch (phase) {
      case 1:
        Eq.world.draw(World.images[frames[frame]], x, y);
        break;
      case 2:
        Eq.world.draw(World.images[steps[stepIndex]], x, y);
        break;
    }
  }
  
  /* Behaviour */
  
  public final byte collidesAt(short dx, short dy) {
    // Always returns 0, so a push never moves it.
    return 0;
  }
  
  public final void update() {
    switch (phase) {
      case 1:
        if (World.getCounter() >= World.getLimit()) {
          release();
        }
    }
  }
  
  /* Release */
  
  public final void release() {
    phase = 2;
    World.event(state);
  }
  
}
