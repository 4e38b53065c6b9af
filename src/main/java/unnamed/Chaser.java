/*
 * A map object that in phase 1 moves vertically by the signed byte from World.readInput, and
 * collidesAt can shove it one column into an empty cell. timer counts the steps of the current
 * run, and most ways a run ends fire World.event(state). release enters phase 2, a six-image
 * sequence, and phase 0 then calls World.changeLayer on every update.
 */
package unnamed;

import eq.Eq;

public final class Chaser extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 34 };
  
  private static final short[] moves = { 35, 36, 37, 38, 39, 40 };
  
  private short moveIndex = 0;
  
  public int target = -1;
  
  public final void copyFrom(Chaser sprite) {
    moveIndex = sprite.moveIndex;
    target = sprite.target;
    super.copyFrom((Sprite)sprite);
  }
  
  private static short offset = 0;
  
  public final void setOffset(int index) {
    // offset is static, so this shifts the image index for every Chaser; index 2 gives 14, which
    // draws frame 34 as image 48.
    offset = (short)(7 * index);
  }
  
  public static final void advanceFrame() {
    frame++;
    if (frame >= frames.length) {
      frame = 0;
    }
  }
  
  public final void playAt(int x, int y) {
    switch (phase) {
      case 1:
        Eq.world.draw(World.images[frames[frame] + offset], x, y);
        break;
      case 2:
        Eq.world.draw(World.images[moves[moveIndex] + offset], x, y);
        break;
    }
  }
  
  /* Movement */
  
  public final void release() {
    phase = 2;
    // Fires the event for target rather than for state.
    World.event(target);
  }
  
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
    // Cell values decode as follows: 0 is empty, and bit 0x8000 means the low 15 bits index an
    // object in World.lookup. Bit 0x4000 is a second flag, and any other nonzero value ends the
    // run.
    extra = (0xFFFF & World.getCell(posX, height));
    if (extra == 0) {
      timer++;
      moveTo(posX, height);
      return 1;
    }
    if ((extra & 0x4000) != 0 || (extra & 0x8000) != 0) {
      if ((extra & 0x8000) == 32768) {
        extra = (0x7FFF & extra);
        // Type 2 releases this Chaser without moving it. Type 3 is released only if this run has
        // already moved and the object is still in phase 1. Type 7 is released after a move, and
        // then the checks below apply.
        switch (World.lookup(extra).active) {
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
          case 7:
            if (timer > 0) {
              World.lookup(extra).release();
            }
            break;
          case 2:
            release();
            return 0;
        }
      }
      // A slide is tried only on a run's first step. At (3,5) with delta 1, timer 0 and (3,6)
      // blocked, it moves to (2,5) if (2,5) and (2,6) are empty, otherwise to (4,5) under the same
      // test.
      if (timer != 0) {
        timer = 0;
        World.event(state);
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
        World.event(state);
      }
      return 0;
    }
    return 0;
  }
  
  /* Behaviour */
  
  public final byte collidesAt(short dx, short dy) {
    if (phase == 1 && dx != 0) {
      width = (short)(posX + dx);
      if (width >= 0 && width < World.mapWidth) {
        extra = (0xFFFF & World.getCell(width, posY));
        if (extra == 0) {
          moveTo(width, posY);
          return 1;
        }
      }
    }
    return 0;
  }
  
  public final void update() {
    switch (phase) {
      case 0:
        World.changeLayer(layer);
        break;
      case 1: {
        move((short)((byte)World.readInput()));
        break;
      }
      case 2:
        moveIndex++;
        if (moveIndex >= moves.length) {
          phase = 0;
        }
    }
  }
  
}
