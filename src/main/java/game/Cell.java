package game;

/**
 * Cell is the entity that contains map cells.
 */
final class Cell {
	/**
	 * Kept beside level and data for each map cell.
	 */
	public byte flags = 0;
	
	/**
	 * Level of the cell.
	 */
	public byte level;
	
	/**
	 * Cell data content.
	 */
	public byte[]data = null;
	/**
	 * Creates a new Cell instance.
	 */
	Cell() {
		level = 0;
	}
}
