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
			Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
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
		
		targetRow = (short)(row + (byte)World.getGoalState());
		if (targetRow >= 0 && targetRow < World.MAP_H) {
			leftCol = (short)(col - 1);
			rightCol = (short)(col + 1);
			mapTile = 0xFFFF & World.getCell(col, targetRow);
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
					switch (World.getObject(mapTile).getDirection()) {
					case 3:
						if (stuckCount > 0) {
							if (World.getObject(mapTile).state == 1) {
								World.getObject(mapTile).step();
							}
						}
						stuckCount = 0;
						return;
					case 7:
						if (stuckCount > 0) {
							World.getObject(mapTile).step();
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
						 World.getCell(leftCol, row) == 0 &&
						 World.getCell(leftCol, targetRow) == 0) {
					moveTo(leftCol, row);
					stuckCount++;
					return;
				}
				else if (rightCol < World.MAP_W &&
						 World.getCell(rightCol, row) == 0 &&
						 World.getCell(rightCol, targetRow) == 0) {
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
		World.addCollected(World.getCollected() + 1);
		World.addScore(5);
		World.playSound(soundId);
		World.removeObject(tileCode);
	}
}
