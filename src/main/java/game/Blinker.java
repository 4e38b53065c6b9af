/*
 * Draws a tile that cycles through three animation frames until the World's collected count
 * reaches its needed count, then switches to a single fixed image and plays its sound.
 */
package game;

final class Blinker extends Sprite {
	private static short frameIndex = 0;

	private static final short[] frames = {
    	63, 64, 65
 	};
	/**
	 * Not used.
	 */
	private short timer = 0;

	private static final short[] openFrames = {
    	62
 	};

	public Blinker() {
		super();
	}

	public final byte collisionAt(short deltaCol, short deltaRow) {
		return 0;
	}
	
	public final static void nextFrame() {
		frameIndex++;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
	}
	
	public final void draw(int x, int y) {
		switch (state) {
		case 1:
			Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
			return;
		case 2:
			Eq.view.drawImageAt(World.tileImages[openFrames[0]], x, y);
			break;
		}
	}

	public final void update() {
		switch (state) {
		case 1:
			// Once the count is reached, step sets state 2, so the sound plays once and later
			// updates take the default branch.
			if (World.getCollected() < World.getDiamondsNeeded()) {
				break;
			}
			step();
		default:
			return;
		}
	}
	
	public final void step() {
		state = 2;
		World.playSound(soundId);
	}
}
