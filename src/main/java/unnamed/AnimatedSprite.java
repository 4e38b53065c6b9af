/*
 * Draws one entry of a repeating cycle of World.images while active, and takes itself out of the
 * world once the World status drops to 0. The frame index is static, so advanceFrame steps every
 * instance at once and all of them draw the same frame. Release both zeroes the status and removes
 * the object by its layer.
 */
package unnamed;

import app.Eq;

/** This class identifies an animated graphic object. */
public final class AnimatedSprite extends Sprite
{
    // ===== static variables =====
    private static short frameIndex = 0;
    private static final short[] frames =
            {
                    31, 32, 33, 32
            };

    // ===== static methods =====

    public static final void advanceFrame()
    {
        // With four entries the index runs 0, 1, 2, 3 and then wraps back to 0.
        if (++frameIndex >= frames.length)
        {
            frameIndex = 0;
        }
    }


    public final void playAt(int xOffset, int yOffset)
    {
        switch (phase)
        {
            case IS_ACTIVE:
                Eq.world.drawImage(World.images[frames[frameIndex]], xOffset, yOffset);
                break;
        }
    }


    public final byte collidesAt(short newX, short newY)
    {
        return 0;
    }


    public final void update()
    {
        switch (phase)
        {
            case IS_DISABLED:
                release();
                break;
            case IS_ACTIVE:
                // A World status of zero ends the sprite: it releases itself and returns early.
                if (World.getStatus() == 0)
                {
                    release();
                    return;
                }
                break;
            case IS_CREATED:
                return;
        }

    }


    public final void release()
    {
        World.setStatus(0);
        World.removeObject(super.layer);
    }
}
