/*
 * Converts one header byte to seven public fields and back: getValue packs them, setValue unpacks
 * them, and the copy constructor duplicates a header through both. DL_CRC holds its two-bit field
 * as an enum of the raw bit patterns.
 */
package PKKB;

public class PkkbL2Header 
{
	public enum PKKBH_DlCrc
	{
		NODL_NOCRC((byte)0b00),
		DL_NOCRC((byte)0b01),
		DL_CRC1((byte)0b10),
		DL_CRC4((byte)0b11);

		byte value;
		
		private PKKBH_DlCrc(byte defaultValue) 
		{
			// Only the low two bits are kept, so each constant fits the field at bits 4-3.
			this.value=(byte)(defaultValue&0b00000011);
		}

		byte getValue()
		{
			return value;
		}

		/**
		 * Returns null for any value outside 0..3, since no constant matches it.
		 */
		public static PKKBH_DlCrc getEnum(byte value)
		{
			for(PKKBH_DlCrc x:PKKBH_DlCrc.values())
				if(value==x.getValue())
					return x;
			
			return null;
		}

		@Override
		public String toString() 
		{
			switch (value) {
			case 0b00:return  "0b00 Bez dlugosci, bez CRC";
			case 0b01:return  "0b01 Dlugosc, bez CRC";
			case 0b10:return  "0b10 Dlugosc, z CRC 1 bajt";
			case 0b11:return  "0b11 Dlugosc, z CRC 4 bajty";
			}

			return "BLAD DL_CRC!!!";
		}
	}
	
	public boolean NEXT;
	public boolean ADRO;
	public boolean ADRN;
	public PKKBH_DlCrc DL_CRC;
	public boolean KONTYN;
	public boolean ACKEX;
	public boolean POZ_NEG;
	
	public PkkbL2Header()
	{
		setDefaultValue();
	}
	
	public PkkbL2Header(PkkbL2Header copy)
	{
		setValue(copy.getValue());
	}
	
	public byte getValue()
	{
		int value=0;
		
		if(NEXT)value|=0b10000000;
		if(ADRO)value|=0b01000000;
		if(ADRN)value|=0b00100000;
		
		// DL_CRC must be non-null here; e.g. NEXT set with DL_CRC1 (0b10) gives 0x80 | 0x10 =
		// 0x90.
		value|=(DL_CRC.getValue()<<3);
		
		if(KONTYN)value|=0b00000100;
		if(ACKEX)value|=0b00000010;
		if(POZ_NEG)value|=0b00000001;

		return (byte)value;
	}
	
	
	public void setValue(byte value)
	{
		NEXT=(value&0b10000000)!=0;
		ADRO=(value&0b01000000)!=0;
		ADRN=(value&0b00100000)!=0;
		
		// The two-bit mask means getEnum always finds a constant, so DL_CRC is never left null.
		DL_CRC=PkkbL2Header.PKKBH_DlCrc.getEnum((byte)((value>>3)&0b00000011));

		KONTYN=(value&0b00000100)!=0;
		ACKEX=(value&0b00000010)!=0;
		POZ_NEG=(value&0b00000001)!=0;
	}
	
	public void setDefaultValue()
	{
		NEXT=false;
		ADRO=false;
		ADRN=false;
        DL_CRC=PkkbL2Header.PKKBH_DlCrc.DL_CRC1;
		KONTYN=false;
		ACKEX=false;
	    POZ_NEG=false;
	}
}
