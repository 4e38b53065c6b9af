/*
 * Moves an object that falls one cell per update along the gravity direction, with no sounds, and
 * slides it sideways off blocked cells when at rest. Landing after a fall triggers type 3 sprites
 * in state 1 and type 7 sprites. State 0 or a step removes the object.
 */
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
			Eq.view.drawImageAt(World.tileImages[frames[frameIndex]], x, y);
			break;
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			World.removeObject(objectIndex);
			return;
		case 1:
			break;
		default:
			return;
		}
		
		// The gravity offset cast to byte gives the row offset: 1, or -1 while gravity is flipped.
		targetRow = (short)(row + (byte)World.getGravity());
		if (targetRow >= 0 && targetRow < World.MAP_H) {
			leftCol = (short)(col - 1);
			rightCol = (short)(col + 1);
			mapTile = 0xFFFF & World.getCell(col, targetRow);
			if (mapTile == 0) {
				moveTo(col, targetRow);
				// moveCount counts moves made in a row; nonzero means the last update moved.
				moveCount++;
				return;
			}
			else if ((mapTile & 0x4000) == 0 &&
					  (mapTile & 0x8000) == 0) {
				// A plain tile ends the fall, and the object never slides off plain tiles.
				moveCount = 0;
			}
			else {
				// the high bit marks a sprite, the low 15 bits hold its index
				if ((mapTile & 0x8000) == 0x8000) {
					mapTile &= 0x7FFF;
					switch (World.getObject(mapTile).getType()) {
					case 3:
						if (moveCount != 0) {
							if (World.getObject(mapTile).state == 1) {
								World.getObject(mapTile).step();
							}
						}
						moveCount = 0;
						return;
					case 7:
						if (moveCount != 0) {
							World.getObject(mapTile).step();
						}
						break;
					case 19:
						if (moveCount != 0) {
							moveCount = 0;
						}
						return;
					}
				}
				// A falling object stops here. A resting one tries left, then right, each needing
				// the side cell and the cell diagonally below it empty, so an object on a flagged
				// tile or sprite slides off one update after landing.
				if (moveCount != 0) {
					moveCount = 0;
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
			}
		}
		else if (moveCount != 0) {
			moveCount = 0;
		}
	}

	public final void step() {
		World.removeObject(objectIndex);
	}
}
