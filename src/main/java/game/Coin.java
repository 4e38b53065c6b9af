package game;

/**
 * Coin is a valuable amount of in game money.
 */
final class Coin extends Wanderer {
	private static short frameIndex = 0;

	/**
	 * Frame 79 appears twice so the animation swings back and forth over 4 steps.
	 */
	private static final short[] frames3 = {
		78, 79, 80, 79
 	};

	public Coin() {
		super();
	}

	public final static void advanceFrame() {
		frameIndex++;
		if (frameIndex >= frames3.length) {
			frameIndex = 0;
		}
	}
	
	public final void draw(int x, int y) {
		switch (state) {
		case 1:
			Eq.view.drawTile(World.tileImages[frames3[frameIndex]], x, y);
			break;
		}
	}

	public final void step() {
		World.playSound(soundId);
		// Coins award 100 points through addBonus rather than raising the coin count.
		World.addBonus(100);
		World.placeTile(tileCode);
	}
}
