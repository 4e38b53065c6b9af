package game;

/**
 * Coin is the gravity object: collecting it flips gravity.
 */
final class Coin extends Wanderer {
	private static short frameIndex = 0;

	/**
	 * Frame 79 appears twice so the animation swings back and forth over 4 steps.
	 */
	private static final short[] frames = {
		78, 79, 80, 79
 	};

	public Coin() {
		super();
	}

	public final static void advanceFrame() {
		frameIndex++;
		if (frameIndex >= frames.length) {
			frameIndex = 0;
		}
	}
	
	public final void draw(int x, int y) {
		switch (state) {
		case 1:
			Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
			break;
		}
	}

	public final void step() {
		World.playSound(soundId);
		// Collecting flips gravity for 100 frames.
		World.setFlipTimer(100);
		World.removeObject(objectIndex);
	}
}
