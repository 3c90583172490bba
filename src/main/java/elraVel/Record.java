package elraVel;

import PKKB.PkkbDevice;

import java.io.Serializable;
import java.util.List;

/**
 * Base for records parsed from raw bytes. getInstance fills in the header, raw bytes and time
 * offset before it calls init.
 */
public abstract class Record implements Serializable 
{
	private static final long serialVersionUID = 3802517106117792113L;

	public static final int MINIMUM_RECORD_LENGTH = 8; 

	public static class Header implements Serializable
	{
		private static final long serialVersionUID = 7274409649627380081L;

		private byte 	RECORD_Busy;		///< busy value, see RecordBusyValue
		private byte  	REC_VERSION; 		///< version
		private int RECORD_Number;			///< record number
		private long	timeStamp;			///< timestamp i sekundach

		public byte getRECORD_Busy() {return RECORD_Busy;}

		public byte getREC_VERSION() {return REC_VERSION;}

		public int getRECORD_Number() {return RECORD_Number;}

		public long  getTimeStamp() {return timeStamp;}

		public void setRECORD_Busy(byte rECORD_Busy) {
			RECORD_Busy = rECORD_Busy;
		}

		public void setREC_VERSION(byte rEC_VERSION) {
			REC_VERSION = rEC_VERSION;
		}

		public void setRECORD_Number(int rECORD_Number) {
			RECORD_Number = rECORD_Number & 0x0000FFFF;
		}

		public void setTimeStamp(long timeStamp) {
			this.timeStamp = timeStamp & 0xFFFFFFFFFFFFFFFFL;
		}

		public Header
		(
				byte busy,
				byte	version,
				short	number,
				long 	time
				)
		{
			setRECORD_Busy(busy);
			setREC_VERSION(version);
			setRECORD_Number(number);
			setTimeStamp(time);
		}

		/**
		 * @param rawData - raw record bytes; marked as bad block if shorter than the header
		 */
		public Header(List<Byte> rawData) 
		{
			// Starts as a bad block, so a buffer shorter than 8 bytes yields a header that
			// getInstance rejects.
			setRECORD_Busy(RecordBusyValue.REC_BADBLOCK.getValue());
			if (rawData.size() < MINIMUM_RECORD_LENGTH)
				return;

			setRECORD_Busy(rawData.get(0)); 
			setREC_VERSION(rawData.get(1)); 
			// The record number is little-endian in bytes 2-3: bytes 0x34, 0x12 give 0x1234.
			setRECORD_Number
			(
					(0xFF & rawData.get(3)) << 8  |	
					(0xFF & rawData.get(2))
			);

			// Bytes 4-7 hold an unsigned 32-bit little-endian timestamp, read from byte 7 down;
			// 0x10, 0, 0, 0 gives 16.
			long tmp = 0;
			for (int i = 7; i >= 4; i --)
			{
				int bv = 0xFF & rawData.get(i);
				tmp = tmp << 8;
				tmp = tmp | bv;
			}

			setTimeStamp(tmp);
		}
		
		/**
		 * @param timeOffset - offset in milliseconds, added to the timestamp as seconds
		 */
		public void updateTimeInHeader(long timeOffset) 
		{
			// Integer division truncates, so 2500 ms adds 2 s. Each call adds again, so apply the
			// offset once per record.
			this.timeStamp += (timeOffset / 1000);
		}
	}

	protected Header header = null;
	protected List<Byte> rawBytes = null;
	
	public long timeOffset = 0;

	protected abstract boolean init(); //< parse rawData
	
	PkkbDevice kbDevice = null; 

	/**
	 * Starting value of the additive 16-bit checksum used by both record versions.
	 */
	public static final int RECORD_CRC_INITVAL = 0x0660; ///< inital value for record checksum 
	public static final byte VER1A = 1; ///< version 1 of records
	public static final byte VER1B = (byte)0xFF;  ///< version 1 of records, alternative marker
	public static final byte VER2  = 2; ///< version 2 of records

	/// Busy byte values
	public enum RecordBusyValue 
	{
		REC_BUSY((byte) 0xAA),
		REC_BADBLOCK((byte) 0x77),
		REC_FREE((byte) 0xFF);

		/**
		 * Define a save byte value to mark busy / bad block / unused dataflash block 
		 */
		private byte value;

		private RecordBusyValue(byte initVal)
		{
			value = initVal;
		}

		public byte getValue() {return value;}

		/**
		 * Returns null for any byte that is not one of the three markers.
		 */
		public static RecordBusyValue getEnum(byte val)
		{
			for (RecordBusyValue rec : RecordBusyValue.values())
				if (val == rec.getValue())
					return rec;

			return null;
		}
	};	
	
	/**
	 * @param rawData - raw (byte array) data
	 * @param timeOffset - time offset in milliseconds
	 * @return instance of Record found in data area
	 */
	public static Record getInstance(List<Byte> rawData, long timeOffset)
	{
		Record result = null;
		if (rawData.size() < MINIMUM_RECORD_LENGTH)
			return result;

		Header head = new Header(rawData);
		// Only busy blocks hold records; free and bad blocks give null.
		if (head.RECORD_Busy != RecordBusyValue.REC_BUSY.getValue())
			return result;

		// Versions 1 and 0xFF both use the V1 layout; any other version gives null.
		switch (head.REC_VERSION)
		{
		case VER1A:
		case VER1B:
			result = new RecordV1();
			break;
		case VER2:
			result = new RecordV2();
			break;
		default:
			break;
		}

		if (result == null)
			return null;

		result.header    = head;
		result.rawBytes  = rawData;
		result.timeOffset = timeOffset;
		
		// init finds the header already set, so it does not parse it again; a failed init drops
		// the record.
		if (!result.init())
			return null;

		return result;
	}

	/**
	 * On an instance not built by getInstance, header stays null until its init runs.
	 */
	public long getTimeStamp() {return header.timeStamp;}

	public PkkbDevice getKbDevice() {return kbDevice;}
}
