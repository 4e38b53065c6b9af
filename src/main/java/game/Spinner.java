/*
 * Moves an object that falls one cell per update along the gravity direction and slides sideways
 * off blocked cells when at rest, playing its sound when a fall ends. Reaching state 0, or being
 * stepped, collects it: the collected count rises by one, the score rises by 5, and the object is
 * removed.
 */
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
			step();
			return;
		case 1:
			break;
		default:
			return;
		}
		
		targetRow = (short)(row + (byte)World.getGravity());
		// A target row outside the map ends any fall with the sound.
		if (targetRow >= 0 && targetRow < World.MAP_H) {
			leftCol = (short)(col - 1);
			rightCol = (short)(col + 1);
			mapTile = 0xFFFF & World.getCell(col, targetRow);
			if (mapTile == 0) {
				moveTo(col, targetRow);
				moveCount++;
				return;
			}
			else if ((mapTile & 0x4000) == 0 &&
					  (mapTile & 0x8000) == 0) {
				if (moveCount != 0) {
					World.playSound(soundId);
					moveCount = 0;
				}
			}
			else {
				// the high bit marks a sprite, the low 15 bits hold its index
				if ((mapTile & 0x8000) == 0x8000) {
					mapTile &= 0x7FFF;
					switch (World.getObject(mapTile).getType()) {
					case 3:
						// Landing on a type 3 sprite in state 1 triggers it only after a fall, and
						// the object then stays put.
						if (moveCount > 0) {
							if (World.getObject(mapTile).state == 1) {
								World.getObject(mapTile).step();
							}
						}
						moveCount = 0;
						return;
					case 7:
						if (moveCount > 0) {
							World.getObject(mapTile).step();
						}
						break;
					case 19:
						if (moveCount != 0) {
							moveCount = 0;
							World.playSound(soundId);
						}
						return;
					}
				}
				// Reached for type 7, other sprites and flagged tiles. A falling object stops with
				// the sound. A resting one tries left, then right, and each side needs the side
				// cell and the cell diagonally below it empty.
				if (moveCount != 0) {
					moveCount = 0;
					World.playSound(soundId);
				}
				else if (leftCol >= 0 &&
						 World.getCell(leftCol, row) == 0 &&
						 World.getCell(leftCol, targetRow) == 0) {
					moveTo(leftCol, row);
					moveCount++;
					return;
				}
				else if (rightCol < World.MAP_W &&
						 World.getCell(rightCol, row) == 0 &&
						 World.getCell(rightCol, targetRow) == 0) {
					moveTo(rightCol, row);
					moveCount++;
					return;
				}
				else if (moveCount != 0) {
					World.playSound(soundId);
					moveCount = 0;
					return;
				}
			}
		}
		else if (moveCount != 0) {
			moveCount = 0;
			World.playSound(soundId);
		}
		return;
	}

	public final void step() {
		World.setCollected(World.getCollected() + 1);
		World.addScore(5);
		World.playSound(soundId);
		World.removeObject(objectIndex);
	}
}
