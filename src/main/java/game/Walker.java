package game;

final class Walker extends Sprite {
	private static short frameIndex = 0;

	private static final short[] frames = {
    	 4,  5,  6,  7
 	};

	public Walker() {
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
			Eq.view.drawTile(World.tileImages[frames[frameIndex]], x, y);
			break;
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			World.placeTile(tileCode);
			return;
		case 1:
			break;
		default:
			return;
		}
		
		// The random value cast to byte gives a row offset; it can be negative or zero.
		targetRow = (short)(row + (byte)World.nextRandom());
		if (targetRow >= 0 && targetRow < World.rowCount) {
			leftCol = (short)(col - 1);
			rightCol = (short)(col + 1);
			// Masks to 16 bits so the sign extension of a negative cell value cannot set bits
			// above 0xFFFF.
			mapTile = 0xFFFF & World.cellAt(col, targetRow);
			if (mapTile == 0) {
				moveTo(col, targetRow);
				// stuckCount counts moves made in a row; nonzero means the last update moved.
				stuckCount++;
				return;
			}
			else if ((mapTile & 0x4000) == 0 &&
					  (mapTile & 0x8000) == 0) {
				stuckCount = 0;
			}
			else {
				// the high bit marks a sprite, the low 15 bits hold its index
				if ((mapTile & 0x8000) == 0x8000) {
					mapTile &= 0x7FFF;
					switch (World.spriteAt(mapTile).getDirection()) {
					case 3:
						if (stuckCount != 0) {
							if (World.spriteAt(mapTile).state == 1) {
								World.spriteAt(mapTile).step();
							}
						}
						stuckCount = 0;
						return;
					case 7:
						if (stuckCount != 0) {
							World.spriteAt(mapTile).step();
						}
						break;
					case 19:
						if (stuckCount != 0) {
							stuckCount = 0;
						}
						return;
					}
				}
				// A block reached right after a move just ends the run; a sideways move is tried
				// only when already at rest.
				if (stuckCount != 0) {
					stuckCount = 0;
				}
				else if (leftCol >= 0 &&
						 World.cellAt(leftCol, row) == 0 &&
						 World.cellAt(leftCol, targetRow) == 0) {
					moveTo(leftCol, row);
					stuckCount++;
					return;
				}
				else if (rightCol < World.colCount &&
						 World.cellAt(rightCol, row) == 0 &&
						 World.cellAt(rightCol, targetRow) == 0) {
					moveTo(rightCol, row);
					stuckCount++;
					return;
				}
			}
		}
		else if (stuckCount != 0) {
			stuckCount = 0;
		}
	}

	public final void step() {
		World.placeTile(tileCode);
	}
}
