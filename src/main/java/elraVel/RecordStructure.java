/*
 * Gives the byte offset and length of one field within a raw record.
 */
package elraVel;

public interface RecordStructure 
{
	public int getOffset();
	public int getLength();
}
