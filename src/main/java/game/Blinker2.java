/*
 * A Blinker2 cycles four frames while active. Its update calls step when idle, or when active once
 * World.getSpecialCount() is zero. step passes 0 to World.resetSpecialCount and its index to
 * World.removeObject.
 */
package game;

final class Blinker2 extends Sprite
{

    public Blinker2()
    {
    }

    public static final void advanceFrame()
    {
        frameIndex++;
        if(frameIndex >= frames.length)
            frameIndex = 0;
    }

    public final void draw(int x, int y)
    {
        switch(state)
        {
        case 1:
            Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
            break;
        }
    }

    public final byte collisionAt(short x, short y)
    {
        return 0;
    }

    public final void update()
    {
        switch(state)
        {
        default:
            break;

        case 2:
            return;

        case 1:
            // finishes only once the world reports zero
            if(World.getSpecialCount() != 0)
                break;
            // fall through

        case 0:
            step();
            break;
        }
    }

    public final void step()
    {
        World.resetSpecialCount(0);
        World.removeObject(objectIndex);
    }

    /**
     * These are indices into World.tileImages, with the middle frame repeated so the cycle runs
     * 31, 32, 33, 32.
     */
    private static final short frames[] = {
        31, 32, 33, 32
    };
    private static short frameIndex = 0;

}
