package game;

final class Cannon extends Sprite {
	/**
	 * Shared by all cannons, so every instance shows the same animation frame.
	 */
	private static short frameIndex = 0;

	private static final short[] frames = {
    	26, 27, 28, 29, 30
 	};

	public Cannon() {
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
			break;
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			break;
		case 1:
			// With no type-7 objects left, control falls through to removeObject; otherwise nothing
			// changes.
			if (World.getSpecialCount() == 0) {
				break;
			}
			return;
		case 2:
		default:
			return;
		}
		
		// Reached only from state 0, or from state 1 when no type-7 object is left.
		World.removeObject(objectIndex);
	}

	
	public final void step() {
		World.removeObject(objectIndex);
	}
}
