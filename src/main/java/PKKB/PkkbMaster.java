/*
 * Builds request frames as Fifo byte sequences, each starting with a command byte and an index,
 * followed by a count or data where the command needs one. Every builder also overwrites the
 * shared static lastIndex and lastCommand, so the getters report the most recently built frame;
 * only readAllIndexes is synchronized.
 */
package PKKB;

import SoldeNor.Fifo;

public class PkkbMaster 
{
	private PkkbMaster()
	{
		
	}
	
	static byte lastIndex;
	static Pkkb.PkkbCommand lastCommand;
	
	public static byte getLastIndex() 
	{
		return lastIndex;
	}

	public static Pkkb.PkkbCommand getLastCommand() 
	{
		return lastCommand;
	}

	public static Fifo readIndex1Byte(byte index)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.READ;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);
		
		return frame;
	}

	public static Fifo readIndex2Bytes(byte index)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.READBLOCK;

		frame.put(lastCommand.getValue());
		frame.put(lastIndex);
		// Fixed count 2, making this the same frame as readIndexesBlock(index, 2).
		frame.put((byte)2);
		
		return frame;
	}
	
	public static Fifo writeIndex1Byte(byte index, byte value)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.WRITE;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);
		frame.put(value);
		
		return frame;
	}

	static Fifo writeIndex2Bytes(byte index, int value)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.WRITEBLOCK;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);
		frame.put((byte)2);

		// High byte first: 0x1234 is sent as 0x12 then 0x34, and bits above 16 are dropped.
		frame.put((byte)(value>>8));
		frame.put((byte)value);

		return frame;
	}
	
	public static Fifo writeIndexString(byte index, Fifo data)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.WRITESTRING;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);

		frame.putAll(data);
		
		return frame;
	}
	
	public static Fifo writeIndexString(byte index, String command)
	{
		Fifo frame=new Fifo();
		
		// Each char is cast to byte, keeping only its low 8 bits; the overload called below
		// records lastIndex and lastCommand.
		for(int i=0;i<command.length();i++)
			frame.put((byte)command.charAt(i));
		
		return writeIndexString(index, frame);
	}
	

	public static Fifo readIndexString(byte index)
	{
		Fifo frame=new Fifo();

		lastIndex=index;
		lastCommand=Pkkb.PkkbCommand.READSTRING;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);

		
		return frame;
	}

	public static Fifo readIndexesBlock(byte startIndex, byte blockLength)
	{
		Fifo frame=new Fifo();

		lastIndex=startIndex;
		lastCommand=Pkkb.PkkbCommand.READBLOCK;
		
		frame.put(lastCommand.getValue());
		frame.put(lastIndex);
		frame.put(blockLength);
		
		return frame;
	}

	public synchronized static Fifo readAllIndexes(PkkbDevice dev)
	{
		Fifo frame;
		
		// The block starts at index 0 with a length taken from the device's maximum index.
		frame=readIndexesBlock((byte)0,dev.getIndexMap().getMaxIndex().getValue());
		
		return frame;
	}
	
	

}
