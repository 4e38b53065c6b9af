/*
 * The map object that pushes. In phase 1, collidesAt moves it one cell when the target allows it,
 * releasing, scoring or pushing whatever object sits there, and tryPush acts on the next cell
 * without moving. Phase 2 plays one step image after release. Phase 3 rises and lands on
 * targetX/targetY, phase 4 plays the landing images back to phase 1, and phase 0 lowers World's
 * block count and score on every update.
 */
package unnamed;

import eq.Eq;

public final class Pusher extends Sprite {
  
  /* Animation */
  
  private static short frame = 0;
  
  private static final short[] frames = { 0, 1, 2, 1 };
  
  /**
   * stepIndex and fallIndex are static, so every Pusher shares them.
   */
  private static short stepIndex = 0;
  
  private static final short[] steps = { 3 };
  
  private static final short[] risingFrames = { 73, 74, 75, 76, 77 };
  
  private static final short[] fallingFrames = { 77, 76, 75, 74, 73 };
  
  private static short fallIndex = 0;
  
  public short targetX = 0;
  
  public short targetY = 0;
  
  public final void copyFrom(Pusher sprite) {
    targetX = sprite.targetX;
    targetY = sprite.targetY;
    stepIndex = Pusher.stepIndex;
    fallIndex = stepIndex;
    super.copyFrom((Sprite)sprite);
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
        Eq.world.draw(World.images[frames[frame]], x, y);
        break;
      case 2:
        Eq.world.draw(World.images[steps[stepIndex]], x, y);
        break;
      case 3:
        Eq.world.draw(World.images[risingFrames[fallIndex]], x, y);
        break;
      case 4:
        Eq.world.draw(World.images[fallingFrames[fallIndex]], x, y);
        break;
    }
  }
  
  /* Behaviour */
  
  public final void activate() {
    fallIndex = 0;
    phase = 4;
  }
  
  /**
   * Types 5, 9, 17, 18 and 19 are released in place, and types 1 and 4 answer through their own
   * collidesAt. A plain cell without bit 0x4000 is cleared to 0. Returns 1 when something
   * happened, and 0 off the map or otherwise.
   */
  public final byte tryPush(short dx, short dy) {
    width = (short)(posX + dx);
    height = (short)(posY + dy);
    if (width < 0 || width >= World.mapWidth || height < 0 || height >= World.mapHeight) {
      return 0;
    }
    extra = (0xFFFF & World.getCell(width, height));
    if ((extra & 0x8000) != 0) {
      extra = (0x7FFF & extra);
      switch (World.lookup(extra).active) {
        case 5:
          World.lookup(extra).release();
          return 1;
        case 17:
          World.lookup(extra).release();
          return 1;
        case 18:
          World.lookup(extra).release();
          return 1;
        case 19:
          World.lookup(extra).release();
          return 1;
        case 9:
          World.lookup(extra).release();
          return 1;
        case 1:
          return World.lookup(extra).collidesAt(dx, dy);
        case 4:
          return World.lookup(extra).collidesAt(dx, dy);
      }
    }
    else {
      if ((extra & 0x4000) == 0) {
        World.setCell(width, height, (short)0);
        return 1;
      }
    }
    return 0;
  }
  
  public final void release() {
    phase = 2;
    World.event(state);
    World.lastSelected = -1;
    World.setBlocks(World.getBlocks() - 1);
  }
  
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
          case 6:
            // Type 6 calls World.delay with a time one second before World.getTime, and the step
            // is blocked.
            World.delay(World.getTime() - 1000L);
            return 0;
          case 2:
            World.lookup(extra).release();
            moveTo(width, height);
            release();
            return 1;
          case 5:
            World.lookup(extra).release();
            moveTo(width, height);
            return 1;
          case 19:
            World.lookup(extra).release();
            moveTo(width, height);
            return 1;
          case 8:
            if (World.lookup(extra).getPhase() == 2) {
              World.addScore(1);
              moveTo(width, height);
              return 1;
            }
            break;
          // Types 1 and 4 are pushed first, and this Pusher follows only if that object actually
          // moved.
          case 1:
            if (World.lookup(extra).collidesAt(dx, dy) == 1) {
              moveTo(width, height);
              return 1;
            }
            break;
          case 4:
            if (World.lookup(extra).collidesAt(dx, dy) == 1) {
              moveTo(width, height);
              return 1;
            }
            break;
        }
      }
      else {
        if ((extra & 0x4000) == 0) {
          extra = (0x3FFF & extra);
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
        World.setBlocks(World.getBlocks() - 1);
        World.addScore(-1);
        break;
      case 1:
        return;
      case 2:
        stepIndex++;
        if (stepIndex >= steps.length) {
          phase = 0;
          // Clamped to the last valid index, because stepIndex is shared and any Pusher in phase 2
          // draws with it.
          stepIndex = (short)(steps.length - 1);
        }
        break;
      case 3:
        fallIndex++;
        if (fallIndex >= risingFrames.length) {
          fallIndex = 0;
          phase = 4;
          int cell;
          // Any object found at the landing cell is released before this Pusher moves onto it.
          // With five rising images, the landing happens on the fifth update of phase 3.
          if (((cell = (0xFFFF & World.getCell(targetX, targetY))) & 0x8000) == 32768) {
            World.lookup((0x7FFF & cell)).release();
          }
          moveTo(targetX, targetY);
        }
        break;
      case 4:
        fallIndex++;
        if (fallIndex >= fallingFrames.length) {
          fallIndex = 0;
          phase = 1;
        }
        break;
    }
  }
  
}
