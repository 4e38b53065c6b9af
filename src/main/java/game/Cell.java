package game;

/**
 * One sound clip loaded by SoundPlayer.
 */
final class Cell {
	/**
	 * Priority of the clip: a higher one interrupts a lower one.
	 */
	public byte priority = 0;
	
	/**
	 * Index of the clip's content type in MimeTypes.contentTypes.
	 */
	public byte contentType;
	
	/**
	 * The clip's bytes.
	 */
	public byte[]data = null;
	/**
	 * Creates a new Cell instance.
	 */
	Cell() {
		contentType = 0;
	}
}
