/*
 * A Wanderer falls and slides like the Chaser but also acts on sprites it lands on. When it lands
 * while moving, it steps an active type-3 sprite or a type-7 sprite, and it stops on type 19. Its
 * own step, run on its idle update, adds time to the world clock, plays its sound and passes its
 * index to World.removeObject.
 */
package game;

class Wanderer extends Sprite {

    private static short frameIndex = 0;
    private static final short[] frames = new short[]{23, 24, 25, 24};

    public Wanderer() {
    }

    @Override
    public final byte collisionAt(short x, short y) {
        return 0;
    }

    public static void advanceFrame() {
        frameIndex++;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
    }

    @Override
    public void draw(int x, int y) {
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
                direction = (byte) World.getGravity();

                targetRow = (short) (row + direction);

                // Off the board, the fall stops and the count resets; for example, at row MAP_H -
                // 1 with gravity 1, targetRow equals MAP_H.
                if (targetRow < 0 || targetRow >= World.MAP_H) {
                    if (moveCount != 0) {
                        moveCount = 0;
                    }
                    return;
                }

                leftCol = (short) (col - 1);

                rightCol = (short) (col + 1);

                // Masking to 16 bits keeps bit 0x8000 testable as a set flag on a non-negative
                // value.
                mapTile = (World.getCell(col, targetRow) & 0xFFFF);

                if (mapTile == 0) {
                    moveTo(col, targetRow);
                    moveCount++;
                    return;
                }

                // A non-empty cell with neither 0x4000 nor 0x8000 set blocks the move, and the
                // move count resets.
                if ((mapTile & 0x4000) == 0) {
                    if ((mapTile & 0x8000) == 0) {
                        moveCount = 0;
                        return;
                    }
                }

                if ((mapTile & 0x8000) == 0x8000) {
                    // strip the sprite marker to get the sprite's index
                    mapTile &= 0x7FFF;

                    switch (World.getObject(mapTile).getType()) {
                        case 3:

                            // A type-3 sprite is stepped only if this one was moving and that
                            // sprite is still active, and either way the fall stops.
                            if ((moveCount > 0) && (World.getObject(mapTile).state == STATE_ACTIVE)) {
                                World.getObject(mapTile).step();
                            }

                            moveCount = 0;
                            return;

                        // Stepping a type-7 sprite does not return, so the sideways checks
                        // below still run for this sprite.
                        case 7:
                            // With moveCount 2, the type-7 sprite steps, and the check below then
                            // resets the count and returns; with 0 it is not stepped and a slide
                            // is tried.
                            if (moveCount > 0) {
                                World.getObject(mapTile).step();
                            }
                            break;
                        // A type-19 sprite below always blocks, and no sideways move is
                        // tried.
                        case 19:

                            if (moveCount != 0) {
                                moveCount = 0;
                            }
                            return;
                    }
                }

                // A blocked fall right after moving only resets the count, and the slide waits for
                // the next update.
                if (moveCount != 0) {
                    moveCount = 0;
                    return;
                }

                // Left wins over right, and each side needs both its own cell and the cell below
                // it empty; at column 0, leftCol is -1, so left is skipped.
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
    public void step() {

        // Adds a quarter of the time limit to the clock.
        World.setTimeLeft(World.getTimeLeft() + (World.getMaxTime() >> 2));

        World.playSound(soundId);

        World.removeObject(objectIndex);
    }
}
