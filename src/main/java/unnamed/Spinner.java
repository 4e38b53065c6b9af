/*
 * A map object that animates five shared images in phase 1. It calls World.changeLayer at once in
 * phase 0, and in phase 1 once World.getTimerValue reaches 0. collidesAt always blocks it.
 */
package unnamed;

import eq.Eq;

public final class Spinner extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 26, 27, 28, 29, 30 };
  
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
    }
  }
  
  /* Behaviour */
  
  public final byte collidesAt(short dx, short dy) {
    return 0;
  }
  
  public final void update() {
    switch (phase) {
      case 0:
        release();
        break;
      case 1:
        // A nonzero timer returns early; at zero, release runs on every update because the phase
        // stays 1.
        if (World.getTimerValue() == 0) {
          release();
        }
        else {
          return;
        }
      case 2:
    }
  }
  
  /* Release */
  
  public final void release() {
    World.changeLayer(layer);
  }
  
}
