/*
 * Holds a byte array, a flag and a count, starting null and zero.
 */
package unnamed;

public final class Block {
  
  /* Block */
  
  public byte[] data;
  
  public byte flag;
  
  public byte count;
  
  public Block() {
    data = null;
    flag = 0;
    count = 0;
  }
  
}
