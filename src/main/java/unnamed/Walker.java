/*
 * A moving map object driven by the signed byte from World.readInput that never fires World.event.
 * It steps vertically through empty cells, slides one column when blocked on a run's first step,
 * and otherwise stops and resets timer. Type 3 and type 7 objects it lands on after moving are
 * released as in Turret, and phase 0 calls World.changeLayer on every update.
 */
package unnamed;

import eq.Eq;

public final class Walker extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 4, 5, 6, 7 };
  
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
      case 1: {
        move((short)((byte)World.readInput()));
        break;
      }
      case 2:
        break;
    }
  }
  
  public final byte move(short delta) {
    // height holds the target row, and width and angle hold the two neighbouring columns used for
    // the slide checks.
    height = (short)(posY + delta);
    if (height < 0 || height >= World.mapHeight) {
      if (timer != 0) {
        timer = 0;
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
          case 19: {
            if (timer != 0) {
              timer = 0;
            }
            return 0;
          }
          case 7: {
            if (timer != 0) {
              World.lookup(extra).release();
            }
            break;
          }
          case 3: {
            if (timer != 0) {
              if (World.lookup(extra).phase == 1) {
                World.lookup(extra).release();
              }
            }
            timer = 0;
            return 0;
          }
        }
      }
      // A run that has already moved stops here instead of sliding, so slides start only from
      // rest.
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
      // A plain nonzero cell, with neither flag bit set, always ends the run.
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
