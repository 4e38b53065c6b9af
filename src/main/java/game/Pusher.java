package game;

final class Pusher extends Sprite {
	private static short frameIndex = 0;

	private static final short[] frames = {
    	 8,  9, 10, 11, 10,  9
 	};
	/**
	 * Per-instance index into burstFrames; state 2 ends in state 0 after 4 updates.
	 */
	private short burstIndex = 0;
	private static final short[] burstFrames = {
		12, 13, 14, 15
	};

	public Pusher() {
		super();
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
			Eq.view.drawImageAt(World.tileImages[burstFrames[burstIndex]], x, y);
			break;
		}
	}

	/**
	 * Returns 1 and moves when the pushed cell is empty or holds a sprite with type 2 or 19;
	 * anything else blocks.
	 */
	public final byte collisionAt(short deltaCol, short deltaRow) {
		if (state != 1) {
			return 0;
		}
		leftCol = (short)(col + deltaCol);
		targetRow = (short)(row + deltaRow);
		if (leftCol >= 0 && leftCol < World.MAP_W &&
			targetRow >= 0 && targetRow < World.MAP_H) {
			mapTile = 0xFFFF & World.getCell(leftCol, targetRow);
			// the high bit marks a sprite, the low 15 bits hold its index
			if ((mapTile & 0x8000) == 0x8000) {
				mapTile &= 0x7FFF;
				switch (World.getObject(mapTile).getType()) {
				case 2:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					// Triggering a type 2 sprite also starts this sprite's own burst
					// animation.
					step();
					return 1;
				case 19:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				}
			}
			else if ((mapTile & 0x4000) == 0) {
				moveTo(leftCol, targetRow);
				return 1;
			}
			return 0;
		}
		return 0;
	}

	public final void update() {
		switch (state) {
		case 0:
			World.removeObject(objectIndex);
			return;
		case 1:
			return;
		case 2:
			burstIndex++;
			if (burstIndex >= burstFrames.length) {
				state = 0;
				return;
			}
			break;
		}
	}

	public final void step() {
		state = 2;
		World.playSound(soundId);
	}
}
