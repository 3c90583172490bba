package elraVel;

import RALSATRA.RALSATRA_2;

import TORVAREN.TORVAREN_2;

import ZENRIDEX.ZENRIDEX_2;

import SoldeNor.Fifo;

import PKKB.PkkbIndexMap;

import java.io.Serializable;
import java.util.List;

public class RecordV1 extends Record implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are contiguous: each offset is the previous offset plus its length, ending with
	 * the CRC at 244-245, so a record is 246 bytes.
	 */
	public enum RecordStructV1 implements RecordStructure
	{

		RecV1_Header(		0,  8),	///< header structure Record::Header

		/**
		 *  Bufor, w ktorym sa indeksy parametrow
		 *  Rozmiar bufora: 45 bajtow
		 */
		RecV1_INDEX(  		8, 45),

		/**
		 * STRING - wartosci parametrow konfiguracyjnych 
		 */
		RecV1_STRING_Config( 53, 80),

		/** 
		 * STRING - parametry kalibracyjne
		 */
		RecV1_STRING_Calibr(133, 38),

		/** 
		 * STRING - numer wersji data flasha i CPU ID
		 */
		RecV1_STRING_CPUID(171, 25),	

		/**
		 * STRING - Serial nr
		 */
		RecV1_STRING_SerialNr( 196, 20),

		/**
		 * STRING - User String declared by user
		 */
		RecV1_STRING_UserStr(	216, 20),

		RecV1_reserved(			236, 8),  	///<Reserved space, constant length

		/**
		 * CRC16 - suma kontrolna danych 
		 */
		RecV1_CRC16(	244, 2);

		private int offset;
		private int length;

		private RecordStructV1(int buffOffset, int strLength)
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
	 * The device type byte lies inside the index area at 8 plus its index; stored as a byte, the
	 * sum must stay at most 127.
	 */
	public static final byte RECORDV1_DEV_TYPE_OFFSET = (byte) (RecordStructV1.RecV1_INDEX.getOffset() + PkkbIndexMap.INDEX_DEVICE_TYPE.getValue());

	public static final int RECORD_LENGTH = RecordStructV1.RecV1_CRC16.getOffset() +	RecordStructV1.RecV1_CRC16.getLength();

	/// Maximum record length
	public static final int MAXIMUM_RECORD_LENGTH = 256;

	protected boolean init()
	{
		if (header == null)
			header = new Record.Header(rawBytes);
		if (header.getRECORD_Busy() != Record.RecordBusyValue.REC_BUSY.getValue())
			return false;

		// The time offset is applied before the length and CRC checks, so the header is shifted
		// even if the record is then rejected.
		header.updateTimeInHeader(timeOffset);

		// The CRC reads bytes 0-245, so shorter data must be refused first.
		if (rawBytes.size() < RECORD_LENGTH)
			return false;

		if (!isCrcOK(rawBytes))
			return false;

		KabeDeviceType typ = KabeDeviceType.getEnum( rawBytes.get(RECORDV1_DEV_TYPE_OFFSET));
		switch (typ)
		{
		case KABE_TYP_ZAS_KBZB_38:		kbDevice = new RALSATRA_2(); break;
		case KABE_TYP_ZAS_KBZB_40:		kbDevice = new ZENRIDEX_2(); break;
		case KABE_TYP_ZAS_KBZB_39:		kbDevice = new TORVAREN_2(); break;
		default:
			// Other types leave kbDevice null; initIndexes then returns false, so updateFromConfig
			// is reached only with a device.
			kbDevice = null;
		}

		if (!initIndexes(rawBytes))
		{
			return false;
		}
		if (!initStrings(rawBytes))
		{
			return false;
		}

		// Its result is ignored; only header, length, CRC and index failures reject a V1 record.
		kbDevice.updateFromConfig();

		return true;
	}

	/**
	 * @param rawBytes - lista bajtow ze strony RECORD #N 
	 * @return - true, jesli strona zawiera poprawnie zapisany indeks
	 */
	private boolean initIndexes(List<Byte> rawBytes)
	{
		if (kbDevice == null)
			return false;

		// Room for the 45 index bytes plus two.
		Fifo fifo = new Fifo(RecordStructV1.RecV1_INDEX.getLength() + 2);
		for	(int i = RecordStructV1.RecV1_INDEX.getOffset();
				i < (RecordStructV1.RecV1_INDEX.getLength() 
						+ RecordStructV1.RecV1_INDEX.getOffset());	
				i ++)
		{
			fifo.put(rawBytes.get(i));
		}

		int written = kbDevice.setIndexes(fifo);
		// Accepts when the device took at least 43 of the 45 index bytes.
		if (written >= RecordStructV1.RecV1_INDEX.getLength() -2)
			return true;

		return false;
	}
	
	/**
	 * @param rawBytes - lista bajtow ze strony RECORD #N
	 * @param rec - struktura stringu
	 * @return - true - jesli string byl prawidlowo zapisany
	 */
	private boolean initString(List<Byte> rawBytes, RecordStructure rec)
	{
		if (kbDevice == null)
			return false;
		if (rawBytes.size() < rec.getOffset() + rec.getLength())
			return false;

		Fifo fifo = new Fifo();
		for	(int i = rec.getOffset();
				i < (rec.getLength() 
						+ rec.getOffset());	
				i ++)
			fifo.put(rawBytes.get(i));

		if (kbDevice.setStringFromRecord(rec, fifo))
			return true;
		return false;
	}


	/**
	 * @param rawBytes - lista bajtow ze strony RECORD #N
	 * @return - zawsze true
	 * 
	 * Metoda nie sygnalizuje bledow lub ich braku 
	 */
	private boolean initStrings(List<Byte> rawBytes)
	{
		// Results are ignored, so a string the device refuses does not reject the record.
		initString(rawBytes, RecordStructV1.RecV1_STRING_Config);
		initString(rawBytes, RecordStructV1.RecV1_STRING_Calibr);
		initString(rawBytes, RecordStructV1.RecV1_STRING_CPUID);
		initString(rawBytes, RecordStructV1.RecV1_STRING_SerialNr);
		initString(rawBytes, RecordStructV1.RecV1_STRING_UserStr);
		
		return true;
	}

	/**
	 * @param rawBytes (array of bytes) - block which should suppose containing record
	 * @return calculated crc16 (records V1) 
	 */
	private int calculateCrc16(List<Byte> rawBytes)
	{
		//calculate CRC16
		long crc = RECORD_CRC_INITVAL;

		// Sum of bytes 0-243 starting from 0x0660, kept to 16 bits; bytes summing to 0x1000 give
		// 0x1660.
		for (int i = 0; i < RECORD_LENGTH - 2; i ++)
		{
			int tmp = 0x00FF & rawBytes.get(i);
			crc += tmp;
			crc = crc & 0xFFFF;
		}

		return (int)crc;
	}

	/**
	 * @param rawBytes (array of bytes) - block which should suppose containing record
	 * @return true if crc16 for record is valid (records V1)
	 */
	private boolean isCrcOK(List<Byte> rawBytes)
	{
		int crc = calculateCrc16(rawBytes);
		int b2 = rawBytes.get(RecordStructV1.RecV1_CRC16.getOffset());
		int b1 = rawBytes.get(RecordStructV1.RecV1_CRC16.getOffset()+1);
		// The stored CRC is little-endian, low byte at 244 and high byte at 245, so 0x1660 is
		// stored as 0x60, 0x16.
		b1 = (0xFF & b1) << 8 | (0xFF & b2); 

		if (b1 == crc)
			return true;
		else
			return false;

	}

}
