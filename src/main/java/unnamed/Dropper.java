/*
 * A moving map object with the same step, slide and stop rules as the other movers, but it never
 * calls World.event. In phase 1 it moves by the signed byte from World.readInput, and phase 0
 * calls World.changeLayer on every update.
 */
package unnamed;

import eq.Eq;

public final class Dropper extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 101, 102, 103, 104 };
  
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
    // Always returns 0, so a push never moves it.
    return 0;
  }
  
  public final void update() {
    switch (phase) {
      case 0:
        release();
        break;
      case 1: {
        // The cast to byte keeps the input's sign, so 0xFF becomes a step of -1.
        move((short)((byte)World.readInput()));
        break;
      }
      case 2:
        break;
    }
  }
  
  /**
   * A type 19 object below only ends the run. Any other object, or a cell with 0x4000 set, allows
   * a sideways slide when timer is 0, and a plain nonzero cell just stops the run.
   */
  public final byte move(short delta) {
    height = (short)(posY + delta);
    if (height < 0 || height >= World.mapHeight) {
      return 0;
    }
    width = (short)(posX - 1);
    angle = (short)(posX + 1);
    extra = (0xFFFF & World.getCell(posX, height));
    if (extra == 0) {
      moveTo(posX, height);
      timer++;
      return 1;
    }
    if ((extra & 0x4000) != 0 || (extra & 0x8000) != 0) {
      if ((extra & 0x8000) == 32768) {
        extra = (0x7FFF & extra);
        switch (World.lookup(extra).active) {
          case 19:
            if (timer != 0) {
              timer = 0;
            }
            return 0;
        }
      }
      if (timer != 0) {
        timer = 0;
        return 0;
      }
      if (width >= 0
          && World.getCell(width, posY) == 0
          && World.getCell(width, height) == 0) {
        moveTo(width, posY);
        timer++;
        return 1;
      }
      if (angle < World.mapWidth
          && World.getCell(angle, posY) == 0
          && World.getCell(angle, height) == 0) {
        moveTo(angle, posY);
        timer++;
        return 1;
      }
    }
    else {
      if (timer != 0) {
        timer = 0;
      }
    }
    return 0;
  }
  
  /* Release */
  
  public final void release() {
    World.changeLayer(layer);
  }
  
}
