/*
 * Sprite is the base for sprites on the world grid, holding a column, a row, a world object index,
 * an idle, active or collected state, and a move counter. place and moveTo mark the sprite's cell
 * with its index plus bit 0x8000, which subclasses strip to look the sprite up.
 */
package game;

public abstract class Sprite {

    protected static final byte STATE_IDLE = 0;
    protected static final byte STATE_ACTIVE = 1;
    protected static final byte STATE_COLLECTED = 2;
    protected int objectIndex;
    /**
     * These scratch values are recomputed at the start of each active update, and copyFrom does
     * not copy them.
     */
    protected short leftCol;
    protected short targetRow;
    protected short rightCol;
    protected short col;
    protected short row;
    protected int mapTile;
    protected byte soundId = 0;
    protected byte state = STATE_IDLE;
    protected byte moveCount = 0;
    private byte type = 0;

    public abstract void draw(int x, int y);

    public final void setSoundId(int id) {
        this.soundId = (byte) id;
    }

    public Sprite() {
        soundId = -1;
        objectIndex = 0;
        col = 0;
        row = 0;
        state = STATE_IDLE;
        moveCount = 0;
        type = 0;
    }

    public final void place(short col, short row, int objectIndex) {
        this.col = col;
        this.row = row;
        // objectIndex must fit in 15 bits, or OR-ing in 0x8000 and the short cast would lose part
        // of it.
        this.objectIndex = objectIndex;

        // 0x8000 marks the cell as holding a sprite
        World.setCell(col, row, (short) (this.objectIndex | 0x8000));
    }

    public final void copyFrom(Sprite other) {
        objectIndex = other.objectIndex;
        col = other.col;
        row = other.row;
        soundId = other.soundId;
        state = other.state;
        moveCount = other.moveCount;
        type = other.type;
    }

    public abstract byte collisionAt(short x, short y);

    public void activate() {
        state = STATE_ACTIVE;
    }

    public abstract void step();

    public final short getCol() {
        return col;
    }

    public final short getRow() {
        return row;
    }

    public final int getType() {
        return type;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public abstract void update();

    public final void moveTo(short col, short row) {
        // The old cell is cleared before the new one is written, so moving onto the same cell
        // still leaves it marked.
        World.setCell(this.col, this.row, (short) 0);

        this.col = col;
        this.row = row;

        World.setCell(this.col, this.row, (short) (objectIndex | 0x8000));
    }

    public final short getState() {
        return state;
    }
}
