/*
 * A moving map object driven by the signed byte from World.readInput, with the other movers' step,
 * slide and stop rules. Its release advances World's counter, which Blinker compares with
 * World.getLimit. It also sets mode 5, fires World.event(state) and calls World.changeLayer. Phase
 * 0 calls release on every update, so the counter rises for as long as the Turret stays in that
 * phase.
 */
package unnamed;

import eq.Eq;

public final class Turret extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 16, 17, 18, 19 };
  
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
        move((short)((byte)World.readInput()));
        break;
      }
      case 2:
        break;
    }
  }
  
  /**
   * Works like the other movers, but fires World.event(state) whenever a run ends, including at
   * the map edge. A run that ends on a type 3 object fires none; that object, released when in
   * phase 1, fires its own.
   */
  public final byte move(short delta) {
    height = (short)(posY + delta);
    if (height < 0 || height >= World.mapHeight) {
      if (timer != 0) {
        timer = 0;
        World.event(state);
      }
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
          // The run ends here whether or not the type 3 object was released.
          case 3:
            if (timer > 0) {
              if (World.lookup(extra).phase == 1) {
                World.lookup(extra).release();
              }
            }
            timer = 0;
            return 0;
          case 19:
            if (timer != 0) {
              timer = 0;
              World.event(state);
            }
            return 0;
          // A type 7 object is released when the Turret lands on it after moving, and then the
          // usual end-of-run checks below apply.
          case 7:
            if (timer > 0) {
              World.lookup(extra).release();
            }
            break;
        }
      }
      if (timer != 0) {
        timer = 0;
        World.event(state);
        return 0;
      }
      // On a first-step block, for example at (4,2) moving to (4,3), it tries (3,2) with (3,3),
      // then (5,2) with (5,3).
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
      if (timer != 0) {
        World.event(state);
        timer = 0;
      }
    }
    else {
      if (timer != 0) {
        timer = 0;
        World.event(state);
      }
      return 0;
    }
    return 0;
  }
  
  /* Release */
  
  public final void release() {
    World.setCounter(World.getCounter() + 1);
    World.setMode(5);
    World.event(state);
    World.changeLayer(layer);
  }
  
}
