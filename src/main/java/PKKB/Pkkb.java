/*
 * Holds the PKKb frame-size constant and the command codes. Each command carries a one-byte code,
 * and getEnum maps a received byte back to its command.
 */
package PKKB;

/** Klasa/namespace zawiera wynikające ze specyfikacji PKKb typy danych.**/
public class Pkkb {
	
	public static final int MAXFRAMESIZE = 50;
	
	/** Komendy PKKB.  **/
	public enum PkkbCommand {
		READ(1),
		WRITE(2),
		READBLOCK(3),
		WRITEBLOCK(4),
		ANSWER(5),
		READSTRING(6),
		WRITESTRING(7),
		ASSIGN(0x10);
		
		int value;
		
		/**
		 * Scans every constant in turn, so any byte with no matching code, such as 0, returns null
		 * and the caller must handle that.
		 */
		public static PkkbCommand getEnum(byte value)
		{
			for(PkkbCommand x : PkkbCommand.values())
			{
				if(value==x.getValue()) return x;
			}
			return null;
		}
		
		PkkbCommand(int defaultValue)
		{
			value = defaultValue;
		}
		public byte getValue() {return (byte) value;}
	}
}
