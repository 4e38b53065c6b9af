package game;

/**
 * Bonus is an object that can be collected.
 */
final class Bonus extends Wanderer {
	private static short frameIndex = 0;

	private static final short[] frames = {
		20, 21, 22
 	};

	public Bonus() {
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

	/**
	 * Collecting adds one life, plays the sound, then removes the object.
	 */
	public final void step() {
		World.setLives(World.getLives() + 1);
		World.playSound(soundId);
		World.removeObject(objectIndex);
	}
}
