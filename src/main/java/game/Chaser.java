/*
 * While active, a Chaser falls one row per update in the world's gravity direction and slides one
 * column sideways when blocked, moving cells through moveTo. moveCount counts consecutive moves,
 * and a blocked fall right after moving only resets it, so the slide is tried on the next update.
 * Unlike the Wanderer, it never steps a sprite it lands on, and its idle update passes its index
 * to World.removeObject.
 */
package game;

final class Chaser extends Sprite {

    private static short frameIndex = 0;
    private static final short[] frames = new short[]{101, 102, 103, 104};

    public Chaser() {
    }

    @Override
    public final byte collisionAt(short x, short y) {
        return 0;
    }

    public static final void advanceFrame() {
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
    }

    @Override
    public final void draw(int x, int y) {
        switch (state) {
            case STATE_ACTIVE:

                Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
                break;
        }
    }

    @Override
    public final void update() {
        byte direction;
        switch (state) {
            case STATE_COLLECTED:
                return;
            case STATE_IDLE:
                step();
                break;
            case STATE_ACTIVE:
                // Gravity is added to the row, so with row 4 and gravity 1 targetRow is 5.
                direction = (byte) World.getGravity();

                targetRow = (short) (row + direction);

                // Leaving the board ends the update without resetting moveCount, whereas the
                // Wanderer resets it here.
                if (targetRow < 0 || targetRow >= World.MAP_H) {
                    return;
                }

                leftCol = (short) (col - 1);

                rightCol = (short) (col + 1);

                // Masking to 16 bits lets the flag tests below see 0x8000 as a set bit on a
                // non-negative value.
                mapTile = (World.getCell(col, targetRow) & 0xFFFF);

                if (mapTile == 0) {
                    moveTo(col, targetRow);
                    moveCount++;
                    return;
                }

                // A non-empty cell with neither 0x4000 nor 0x8000 set stops the fall and resets
                // the count, and no sideways move is tried.
                if ((mapTile & 0x4000) == 0) {
                    if ((mapTile & 0x8000) == 0) {
                        moveCount = 0;
                        return;
                    }
                }

                // Only a type-19 sprite in the way is handled specially; every other sprite
                // falls through to the sideways checks.
                if ((mapTile & 0x8000) == 0x8000) {
                    // strip the sprite marker to get the sprite's index
                    mapTile &= 0x7FFF;

                    switch (World.getObject(mapTile).getType()) {
                        case 19:

                            if (moveCount != 0) {
                                moveCount = 0;
                            }
                            return;
                        default:
                            break;
                    }
                }

                // Reaching here after a move only resets the count, so only a Chaser that did not
                // move on its last update tries to slide.
                if (moveCount != 0) {
                    moveCount = 0;
                    return;
                }

                // Left is tried first and needs both the side cell and the cell below it to be
                // empty; at column 0 leftCol is -1, so only right is tried.
                if ((leftCol >= 0) && (World.getCell(leftCol, row) == 0)) {
                    if (World.getCell(leftCol, targetRow) == 0) {
                        moveTo(leftCol, row);
                        moveCount++;
                        return;
                    }
                }

                if ((rightCol < World.MAP_W) && (World.getCell(rightCol, row) == 0)) {
                    if (World.getCell(rightCol, targetRow) == 0) {
                        moveTo(rightCol, row);
                        moveCount++;
                    }
                }
                break;
        }
    }

    @Override
    public final void step() {
        World.removeObject(objectIndex);
    }
}
