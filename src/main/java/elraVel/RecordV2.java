package elraVel;

import RALSATRA.RALSATRA_2;

import TORVAREN.TORVAREN_2;

import ZENRIDEX.ZENRIDEX_2;

import PKKB.PkkbIndexMap;

import java.io.Serializable;
import java.util.List;

public class RecordV2  extends Record implements Serializable 
{
	/**
	 * Hides Record's 8-byte minimum and covers the header plus the DataSpec at 8-15 that
	 * makeDataSpec reads.
	 */
	public static final int MINIMUM_RECORD_LENGTH = 26; 

	/**
	 * Header 0-7, DataSpec 8-15, data 16-255; init requires all 256 bytes before it passes the
	 * data area on.
	 */
	public enum RecordStructV2 implements RecordStructure
	{
		RecV2_Header(0,8), ///< header (taken from Record::Header)
		
		/*! opis danych, struktura RecordV2::DataSpec
		 *  CRC16 - 2 bajty, zarezerwowane - 2 bajty, dlugosc danych - 4 bajty
		 */
		RecV2_DataSpec(8,8),
		
		RecV2_Data(16,240); ///< dane rekordu

		private int offset;
		private int length;

		private RecordStructV2(int buffOffset, int strLength)
		{
			offset = buffOffset;
			length = strLength;
		}

		public int getOffset() 
		{		return offset;	}

		public int getLength() 
		{  		return length;	}
	};

	/**
	 * The device type byte sits inside the data area at 16 plus its index; stored as a byte, the
	 * sum must stay at most 127.
	 */
	public static final byte RECORDV2_DEV_TYPE_OFFSET        = (byte) ( (RecordStructV2.RecV2_Data.getOffset() + PkkbIndexMap.INDEX_DEVICE_TYPE.getValue()));

	private static final long serialVersionUID = 1L;
	
	public static class DataSpec implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/// Data specification descriptor for RecordV2
		private int CRC16;				///< CRC16 sumy kontrolnej danych
		private int reserved; 			///< zarezerwowane		
		private long datasize; 	///< rozmiar danych w bajtach

		public int getCRC16() {	return CRC16;}
		public void setCRC16(int cRC16) {	CRC16 = 0x0000FFFF & cRC16;	}
		public int getReserved() {	return reserved;	}
		public void setReserved(int reserved) {	this.reserved = 0x0000FFFF & reserved;	}
		public long getDatasize() {	return datasize;	}
		public void setDatasize(long datasize) {	this.datasize = ~0L & datasize;	}
		
		
		/**
		 * @return - data as array of bytes
		 */
		public byte[] get()
		{
			// Writes each field high byte first; datasize keeps only its low 32 bits.
			byte[] result = new byte[8];
			result[0] = (byte) (CRC16 >> 8);
			result[1] = (byte) CRC16;
			result[2] = (byte) (reserved >> 8);
			result[3] = (byte) reserved;
			result[4] = (byte) (datasize >> 24);
			result[5] = (byte) (datasize >> 16);
			result[6] = (byte) (datasize >> 8);
			result[7] = (byte) (datasize);
			return result;
		}
		
		/**
		 * @param bytes - arrays of bytes where data are, at least 8 elements
		 * @return - true if there are set up successfully
		 */
		public boolean set(byte[] bytes)
		{
			if (bytes.length < 8)
				return false;
			
			// Reads each field low byte first: the CRC from bytes 0-1, reserved from 2-3, and the
			// data size as unsigned 32-bit from 4-7.
			setCRC16((0xFF & bytes[1]) << 8 | 
					 (0xFF & bytes[0]));
			setReserved((0xFF & bytes[3]) << 8 | 
					    (0xFF & bytes[2]));
			long tmp = 0;
			for (int i = 7; i >= 4; i --)
			{
				int bv = 0xFF & bytes[i];
				tmp = tmp << 8;
				tmp = tmp | bv;
			}
			
			setDatasize(tmp);
			
			return true;
		}
		
		/**
		 * Shorter input leaves every field at zero, because the false result of set is dropped.
		 */
		public DataSpec(byte[] bytes)
		{
			set(bytes);
		}
	}
	
	DataSpec dataSpec = null;

	private DataSpec makeDataSpec(List<Byte> bytes)
	{
		byte tmp[] = new byte[RecordStructV2.RecV2_DataSpec.getLength()];
		
		// Copies bytes 8-15; the caller must already have checked that at least 16 bytes are
		// present.
		for (int i = RecordStructV2.RecV2_DataSpec.getOffset(), j = 0;
				i < RecordStructV2.RecV2_DataSpec.getOffset() + RecordStructV2.RecV2_DataSpec.getLength();
				i ++, j ++)
		{
			tmp[j] = bytes.get(i);
		}
		
		dataSpec = new DataSpec(tmp);
		
		return dataSpec;
	}
	
	protected boolean init()
	{
		if (header == null)
			header = new Record.Header(rawBytes);
		if (header.getRECORD_Busy() != Record.RecordBusyValue.REC_BUSY.getValue())
			return false;

		header.updateTimeInHeader(timeOffset);
		
		if (rawBytes.size() < MINIMUM_RECORD_LENGTH)
			return false;

		// dataSpec must exist before isCrcOK, which reads the data size and the stored CRC from
		// it.
		dataSpec = makeDataSpec(rawBytes);
		if (!isCrcOK(rawBytes))
			return false;
		

		KabeDeviceType typ = KabeDeviceType.getEnum( rawBytes.get(RECORDV2_DEV_TYPE_OFFSET));
		switch (typ)
		{
		case KABE_TYP_ZAS_KBZB_38:		kbDevice = new RALSATRA_2(); break;
		case KABE_TYP_ZAS_KBZB_40:		kbDevice = new ZENRIDEX_2(); break;
		case KABE_TYP_ZAS_KBZB_39:		kbDevice = new TORVAREN_2(); break;
		default:
			kbDevice = null;
		}
		
		// unsupported device type
		if (kbDevice == null)
			return false;
		
		// The full 240-byte data area is required even when datasize is smaller.
		if (rawBytes.size() < (RecordStructV2.RecV2_Data.getOffset() + RecordStructV2.RecV2_Data.getLength() ))
				return false;
		
		// subList is a view backed by rawBytes, not a copy.
		kbDevice.setRecord(rawBytes.subList(RecordStructV2.RecV2_Data.getOffset(), RecordStructV2.RecV2_Data.getOffset() + RecordStructV2.RecV2_Data.getLength()));
		
		// Unlike V1, a failed config update rejects the record.
		return kbDevice.updateFromConfig();
	}
	
	/**
	 * @param rawBytes (array of bytes) - block which should suppose containing record
	 * @return calculated crc16 (only for II records) 
	 */
	private long calculateCrc16(List<Byte> rawBytes)
	{
		//calculate CRC16
		long crc = RECORD_CRC_INITVAL;

		// Sums the first datasize data bytes starting from 0x0660, kept to 16 bits; datasize 2
		// with bytes 0x01, 0x02 gives 0x0663, and datasize 0 gives 0x0660.
		for (int i = RecordStructV2.RecV2_Data.getOffset(); 
			 i < RecordStructV2.RecV2_Data.getOffset() + dataSpec.getDatasize(); 
			 i ++)
		{
			int tmp = 0x00FF & rawBytes.get(i);
			crc += tmp;
			crc = crc & 0xFFFF;
		}

		return crc & 0xFFFFFFFFFFFFFFFFL;
	}
	
	/**
	 * @param rawBytes (array of bytes) - block which should suppose containing record
	 * @return true if crc16 for record is valid (only with II records)
	 */
	private boolean isCrcOK(List<Byte> rawBytes)
	{
		// Keeps the summed range within rawBytes, so calculateCrc16 cannot read past the end.
		if (dataSpec.getDatasize() > rawBytes.size() - RecordStructV2.RecV2_Data.getOffset())
			return false;

		long crc = calculateCrc16(rawBytes);
		if (crc == dataSpec.getCRC16())
			return true;
		else
			return false;

	}

	/**
	 * Fields are filled by Record.getInstance before init runs.
	 */
	public RecordV2(){}
}
