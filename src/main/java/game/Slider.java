/*
 * Moves the sprite into a neighbouring cell through collisionAt, reacting to the type of sprite
 * found there, while hitAt acts on that cell without moving. A type 16 sprite supplies a
 * destination. Update then runs a five-frame vanish in state 3, jumps to the destination, and runs
 * a five-frame appear in state 4 before returning to state 1. Stepping costs a life and shows the
 * death frame in state 2, after which state 0 ends the attempt.
 */
package game;

final class Slider extends Sprite {
	private static short frameIndex = 0;

	private static final short[] frames = {
    	 0,  1,  2,  1
 	};
	/**
	 * Shared by every instance. Update clamps it back to the last frame, so draw never indexes
	 * past the one-element deathFrames.
	 */
	private static short deathIndex = 0;
	private static final short[] deathFrames = {
    	3
 	};
	private static final short[] vanishFrames = {
		73, 74, 75, 76, 77
	};
	private static final short[] appearFrames = {
		77, 76, 75, 74, 73
	};
	/**
	 * Static and shared by all instances; copyFrom resets it to the shared deathIndex.
	 */
	private static short teleportIndex = 0;
	/**
	 * Destination cell, copied from a type 16 sprite and used when the vanish animation ends.
	 */
	private short targetX = 0;
	private short targetY = 0;

	public Slider() {
		super();
	}

	public final void copyFrom(Slider sprite) {
		targetX = sprite.targetX;
		targetY = sprite.targetY;
		// Uses the static deathIndex rather than the copied sprite's own value.
		teleportIndex = deathIndex;
		copyFrom((Sprite)sprite);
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
		case 2:
			Eq.view.drawImageAt(World.tileImages[deathFrames[deathIndex]], x, y);
			break;
		case 3:
			Eq.view.drawImageAt(World.tileImages[vanishFrames[teleportIndex]], x, y);
			break;
		case 4:
			Eq.view.drawImageAt(World.tileImages[appearFrames[teleportIndex]], x, y);
			break;
		}
	}

	/**
	 * Acts on the cell at the given offset without moving there.
	 */
	public final byte hitAt(short deltaCol, short deltaRow) {
		// Works in any state, unlike collisionAt. Types 1 and 4 are pushed in the same direction
		// and their result is returned, and a plain tile without the 0x4000 flag is cleared to 0.
		leftCol = (short)(col + deltaCol);
		targetRow = (short)(row + deltaRow);
		if (leftCol >= 0 && leftCol < World.MAP_W &&
			targetRow >= 0 && targetRow < World.MAP_H) {
			mapTile = 0xFFFF & World.getCell(leftCol, targetRow);
			// the high bit marks a sprite, the low 15 bits hold its index
			if ((mapTile & 0x8000) == 0x8000) {
				mapTile &= 0x7FFF;
				switch (World.getObject(mapTile).getType()) {
				case 1:
				case 4:
					return World.getObject(mapTile).collisionAt(deltaCol, deltaRow);
				case 5:
				case 9:
				case 17:
				case 18:
				case 19:
					World.getObject(mapTile).step();
					return 1;
				}
			}
			else if ((mapTile & 0x4000) == 0) {
				World.setCell(leftCol, targetRow, (short)0);
				return 1;
			}
			return 0;
		}
		return 0;
	}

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
				case 1:
					// The pushed sprite moves first; this sprite follows only if that push
					// returned 1.
					if (World.getObject(mapTile).collisionAt(deltaCol, deltaRow) == 1) {
						moveTo(leftCol, targetRow);
						return 1;
					}
					break;
				case 2:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					step();
					return 1;
				case 4:
					if (World.getObject(mapTile).collisionAt(deltaCol, deltaRow) == 1) {
						moveTo(leftCol, targetRow);
						return 1;
					}
					break;
				case 5:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				case 6:
					// A type 6 sprite blocks the move and takes 1000 off the remaining time on
					// each attempt.
					World.setTimeLeft(World.getTimeLeft() - 1000L);
					return 0;
				case 8:
					// A type 8 sprite lets it in only while that sprite is in state 2, which also
					// sets game status 1.
					if (World.getObject(mapTile).getState() == 2) {
						World.setGameStatus(1);
						moveTo(leftCol, targetRow);
						return 1;
					}
					break;
				case 9:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				case 16:
					targetX = ((Actor)World.getObject(mapTile)).getDestinationCol();
					targetY = ((Actor)World.getObject(mapTile)).getDestinationRow();
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					state = 3;
					return 1;
				case 17:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				case 18:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				case 19:
					World.getObject(mapTile).step();
					moveTo(leftCol, targetRow);
					return 1;
				}
			}
			else if ((mapTile & 0x4000) == 0) {
				mapTile &= 0x3FFF;
				moveTo(leftCol, targetRow);
				return 1;
			}
		}
		return 0;
	}

	public final void update() {
		switch (state) {
		case 0:
			// State 0 costs a life and ends the attempt on every update while the sprite stays in it.
			World.setLives(World.getLives() - 1);
			World.setGameStatus(-1);
			return;
		case 1:
			return;
		case 2:
			// With one death frame, the first update moves the sprite to state 0.
			deathIndex++;
			if (deathIndex >= deathFrames.length) {
				state = 0;
				deathIndex = (short)(deathFrames.length - 1);
				return;
			}
			break;
		case 3:
			teleportIndex++;
			// After five updates it triggers any sprite at the destination, then moves there and
			// starts the appear frames from index 0.
			if (teleportIndex >= vanishFrames.length) {
				teleportIndex = 0;
				state = 4;
				int target = 0xFFFF & World.getCell(targetX, targetY);
				if ((target & 0x8000) == 0x8000) {
					World.getObject(target & 0x7FFF).step();
				}
				moveTo(targetX, targetY);
				return;
			}
			break;
		case 4:
			teleportIndex++;
			if (teleportIndex >= appearFrames.length) {
				teleportIndex = 0;
				state = 1;
				return;
			}
			break;
		}
	}
	/**
	 * Starts the appear animation directly, without a vanish or a move.
	 */
	public final void activate() {
		teleportIndex = 0;
		state = 4;
	}

	public final void step() {
		state = 2;
		World.playSound(soundId);
		World.gameStatus = -1;
		// Each step costs one life and ends the play loop in this frame.
		World.setLives(World.getLives() - 1);
	}
}
