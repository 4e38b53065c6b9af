package game;

final class Spinner extends Sprite {
	private static short frameIndex = 0;

	private static final short[] frames = {
    	16, 17, 18, 19
 	};

	public Spinner() {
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
			// State 0 steps each update, which adds a gem and 5 points and restores the tile.
			step();
			return;
		case 1:
			break;
		default:
			return;
		}
		
		targetRow = (short)(row + (byte)World.nextRandom());
		if (targetRow >= 0 && targetRow < World.rowCount) {
			leftCol = (short)(col - 1);
			rightCol = (short)(col + 1);
			mapTile = 0xFFFF & World.cellAt(col, targetRow);
			if (mapTile == 0) {
				moveTo(col, targetRow);
				stuckCount++;
				return;
			}
			else if ((mapTile & 0x4000) == 0 &&
					  (mapTile & 0x8000) == 0) {
				if (stuckCount != 0) {
					World.playSound(soundId);
					stuckCount = 0;
				}
			}
			else {
				// the high bit marks a sprite, the low 15 bits hold its index
				if ((mapTile & 0x8000) == 0x8000) {
					mapTile &= 0x7FFF;
					switch (World.spriteAt(mapTile).getDirection()) {
					case 3:
						if (stuckCount > 0) {
							if (World.spriteAt(mapTile).state == 1) {
								World.spriteAt(mapTile).step();
							}
						}
						stuckCount = 0;
						return;
					case 7:
						if (stuckCount > 0) {
							World.spriteAt(mapTile).step();
						}
						break;
					case 19:
						if (stuckCount != 0) {
							stuckCount = 0;
							World.playSound(soundId);
						}
						return;
					}
				}
				if (stuckCount != 0) {
					stuckCount = 0;
					World.playSound(soundId);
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
				else if (stuckCount != 0) {
					World.playSound(soundId);
					stuckCount = 0;
					return;
				}
			}
		}
		else if (stuckCount != 0) {
			stuckCount = 0;
			World.playSound(soundId);
		}
		return;
	}

	public final void step() {
		World.setGems(World.getGems() + 1);
		World.addPoints(5);
		World.playSound(soundId);
		World.placeTile(tileCode);
	}
}
