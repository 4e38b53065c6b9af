/*
 * Moves a falling block one cell per update in the direction World's gravity gives, slides it
 * sideways off blocked cells when at rest, and strikes objects it lands on. moveCount counts a run
 * of moves and decides whether a landing plays the sound or triggers the sprite below. Stepping
 * starts a six-frame break animation in state 2, and state 0 then removes the object on its next
 * update.
 */
package game;

final class Shooter extends Sprite {
	private static short frameIndex = 0;
	private static final short[] frames = {
    	34
 	};
	private static final short[] breakFrames = {
		35, 36, 37, 38, 39, 40
	};
	/**
	 * Index into breakFrames while in state 2; the sprite returns to state 0 after the last frame.
	 */
	private short breakStep = 0;
	private int deathSoundId = -1;
	private static short frameOffset = 0;

	public Shooter() {
		super();
	}

	/**
	 * The cast picks the Sprite overload for the shared fields; without it the call would recurse
	 * into this method.
	 */
	public final void copyFrom(Shooter sprite) {
		breakStep = sprite.breakStep;
		deathSoundId = sprite.deathSoundId;
		copyFrom((Sprite)sprite);
	}

	public static void setFrameOffset(int offset) {
		// The images 34 to 40 span 7 tiles, so an offset of 1 draws 41 to 47 instead.
		frameOffset = (short)(7 * offset);
	}

	public final byte collisionAt(short deltaCol, short deltaRow) {
		// Only sideways pushes move it, and only into a cell holding exactly 0.
		if (state == 1 && deltaCol != 0) {
			leftCol = (short)(col + deltaCol);
			if (leftCol >= 0 && leftCol < World.MAP_W) {
				mapTile = 0xFFFF & World.getCell(leftCol, row);
				if (mapTile != 0) {
					return 0;
				}
				moveTo(leftCol, row);
				return 1;
			}
			return 0;
		}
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
			Eq.view.drawImageAt(World.tileImages[
								frames[frameIndex] + frameOffset], x, y);
			return;
		case 2:
			Eq.view.drawImageAt(World.tileImages[
								breakFrames[breakStep] + frameOffset], x, y);
			break;
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			World.removeObject(objectIndex);
			break;
		case 1:
			targetRow = (short)(row + (byte)World.getGravity());
			if (targetRow >= 0 && targetRow < World.MAP_H) {
				leftCol = (short)(col - 1);
				rightCol = (short)(col + 1);
				mapTile = 0xFFFF & World.getCell(col, targetRow);
				if (mapTile == 0) {
					moveCount++;
					moveTo(col, targetRow);
					return;
				}
				else if ((mapTile & 0x4000) == 0 &&
						  (mapTile & 0x8000) == 0) {
					// A plain tile stops it, and the sound plays only if it was moving, so a
					// resting block stays silent.
					if (moveCount != 0) {
						moveCount = 0;
						World.playSound(soundId);
					}
				}
				else {
					// the high bit marks a sprite, the low 15 bits hold its index
					if ((mapTile & 0x8000) == 0x8000) {
						mapTile &= 0x7FFF;
						switch (World.getObject(mapTile).getType()) {
						// A sprite with type 2 below sets this one to state 2 through step().
						case 2:
							step();
							return;
						case 3:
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
					// Reached for type 7, other sprite types and flagged non-sprite tiles. A block
					// that was falling stops with the sound. A resting one tries left, then right,
					// and each side needs both the side cell and the cell diagonally below it
					// empty.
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
				}
			}
			else if (moveCount != 0) {
				moveCount = 0;
				World.playSound(soundId);
			}
			return;
		case 2:
			// breakStep counts up from 0; at 6 the state becomes 0, and the next update removes
			// the object.
			breakStep++;
			if (breakStep >= breakFrames.length) {
				state = 0;
				return;
			}
			break;
		}
	}
	public final void setDeathSoundId(int soundId) {
		deathSoundId = soundId;
	}

	public final void step() {
		state = 2;
		// Plays the sound whose id was given to setDeathSoundId; this is -1 if setDeathSoundId was
		// never called.
		World.playSound(deathSoundId);
	}
}
