/*
 * A map object that collidesAt can shove one cell in phase 1. It moves into any cell with neither
 * bit 0x8000 nor 0x4000 set, or onto a type 19 or type 2 object, which it releases first. Landing
 * on a type 2 object also releases the Slider itself: phase 2 plays four images and fires
 * World.event(state), and phase 0 then calls World.changeLayer on every update.
 */
package unnamed;

import eq.Eq;

public final class Slider extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 8, 9, 10, 11, 10, 9 };
  
  /**
   * stepIndex belongs to each instance, so each Slider plays its own release sequence while frame
   * stays shared.
   */
  private static final short[] steps = { 12, 13, 14, 15 };
  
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
    if (phase != 1) {
      return 0;
    }
    width = (short)(posX + dx);
    height = (short)(posY + dy);
    if (width >= 0 && width < World.mapWidth && height >= 0 && height < World.mapHeight) {
      extra = (0xFFFF & World.getCell(width, height));
      if ((extra & 0x8000) != 0) {
        extra = (0x7FFF & extra);
        switch (World.lookup(extra).active) {
          case 19:
            World.lookup(extra).release();
            moveTo(width, height);
            return 1;
          case 2:
            World.lookup(extra).release();
            moveTo(width, height);
            release();
            return 1;
        }
      }
      else {
        if ((extra & 0x4000) == 0) {
          moveTo(width, height);
          return 1;
        }
      }
      return 0;
    }
    return 0;
  }
  
  public final void update() {
    switch (phase) {
      case 0:
        World.changeLayer(layer);
        break;
      case 1:
        return;
      case 2:
        stepIndex++;
        // stepIndex stops at 4, one past the last image, but phase 0 draws nothing.
        if (stepIndex >= steps.length) {
          phase = 0;
        }
        break;
    }
  }
  
  /* Event */
  
  public final void release() {
    phase = 2;
    World.event(state);
  }
  
}
