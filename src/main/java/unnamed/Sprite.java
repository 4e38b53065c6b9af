package unnamed;

/**
 * This is the base class of all classes that are capable of moving, or are used as animated graphics.
 */
public abstract class Sprite
{
    // ===== constants =====
    //parameter/phase constants
    /** Signifies that a Sprite object instance is disabled (or to be disabled). */
    public static final byte IS_DISABLED = 0;
    /** Signifies that a Sprite object instance is active (or to be activated). */
    public static final byte IS_ACTIVE = 1;
    /** Signifies that a Sprite object instance has been created if set. */
    public static final byte IS_CREATED = 2;


    /**
     * Also stored in the world cell with bit 15 set, so only its low 15 bits survive there.
     */
    public int layer;
    public short width;
    public short height;
    public short angle;
    public short posX;   // x position
    public short posY;   // y position
    public int extra;
    public byte phase;
    public byte active;
    public byte timer;
    public byte state = IS_DISABLED;


    /**
     * Called from render loop to display an instance of a Sprite object.
     *
     * @param xOffset  - the integral X-axis screen coordinate
     * @param yOffset  - the integral Y-axis screen coordinate
     */
    public abstract void playAt(int xOffset, int yOffset);


    /**
     * Sets the state of an instance of class Sprite.
     *
     * @param nState - the new state
     */
    public final void setState(int nState)
    {
        state = (byte) nState;
    }


    /** The constructor */
    public Sprite()
    {
        // Overrides the IS_DISABLED default with -1, a value that none of the phase constants use.
        state = -1;
        layer = 0;
        posX = 0;
        posY = 0;
        phase = 0;
        timer = 0;
        active = 0;
    }


    /**
     * Places a Sprite in the world.
     *
     * @param x     - the integral x position
     * @param y     - the integral y position
     * @param layer - the layer at which the object will be placed.
     */
    public final void placeAt(short x, short y, int layer)
    {
        posX = x;
        posY = y;
        this.layer = layer;
        // The cell value marks occupancy. For example, layer 5 gives 0x8005.
        World.setCell(x, y, (short) (this.layer | 0x8000));
    }


    /**
     * Sets the Sprite parameters to those of <i>gameObj</i>.
     *
     * @param gameObj - the Sprite to be cloned.
     */
    public final void copyFrom(Sprite gameObj)
    {
        // width, height, angle and extra are not copied.
        layer = gameObj.layer;
        posX = gameObj.posX;
        posY = gameObj.posY;
        state = gameObj.state;
        phase = gameObj.phase;
        timer = gameObj.timer;
        active = gameObj.active;
    }


    /**
     * Checks whether the object at <tt>newX</tt>, <tt>newY</tt> collides with another object.
     *
     * @param newX - X-axis position of object to check
     * @param newY - Y-axis position of object to check
     * @return zero if no collision has occurred.
     */
    public abstract byte collidesAt(short newX, short newY);


    /** This method sets the phase of a Sprite object to IS_ACTIVE. */
    public void activate()
    {
        phase = IS_ACTIVE;
    }


    /** Releases the object. */
    public abstract void release();


    /** Main logic method. */
    public abstract void update();


    /**
     * This method sets the world coordinates of a Sprite object.
     *
     * @param x - the new x position
     * @param y - the new y position
     */
    public final void moveTo(short x, short y)
    {
        // The old cell is cleared before the new one is set. If the position is unchanged, the
        // cell still ends up set.
        World.setCell(posX, posY, (short) 0);

        posX = x;
        posY = y;

        World.setCell(posX, posY, (short) (layer | 0x8000));
    }


    /**
     * Returns the phase of a Sprite object.
     * @return the current phase.
     */
    public final short getPhase()
    {
        return (short) phase;
    }
}
