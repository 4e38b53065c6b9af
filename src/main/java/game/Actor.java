/*
 * An Actor shows a twelve-frame animation while active. On its idle-state update it plays its
 * sound and passes its index to World.removeObject. It also carries a destination cell that other
 * code sets and reads, and its own update never moves it.
 */
package game;

final class Actor extends Sprite {

    /**
     * This index is static, so every Actor shows the same frame, and advanceFrame moves them all
     * together.
     */
    private static short frameIndex = 0;
    /**
     * These are indices into World.tileImages, running up and back down so the animation
     * ping-pongs.
     */
    private static final short[] frames = new short[]{66, 67, 68, 69, 70, 71, 72, 71, 70, 69, 68, 67};
    private short destinationCol = 0;
    private short destinationRow = 0;

    public Actor() {
    }

    public final void copyState(Actor other) {
        destinationCol = other.destinationCol;
        destinationRow = other.destinationRow;
        super.copyFrom(other);
    }

    public final void setDestination(short col, short row) {
        destinationCol = col;
        destinationRow = row;
    }

    public final short getDestinationCol() {
        return destinationCol;
    }

    public final short getDestinationRow() {
        return destinationRow;
    }

    @Override
    public final byte collisionAt(short x, short y) {
        return 0;
    }

    public static final void advanceFrame() {
        frameIndex++;
        // The index wraps after 11, the last of the twelve frames.
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
    }

    @Override
    public final void draw(int x, int y) {
        // Idle and collected Actors draw nothing.
        switch (state) {
            case STATE_ACTIVE:
                Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
                break;
        }
    }

    @Override
    public final void update() {
        switch (state) {
            case STATE_COLLECTED:
                return;
            case STATE_IDLE:
                step();
                break;
            case STATE_ACTIVE:
                // An active Actor does nothing on its own here; it is moved from outside through
                // setDestination and moveTo.
                break;
        }
    }

    @Override
    public final void step() {
        World.playSound(soundId);

        World.removeObject(objectIndex);
    }
}
