/*
 * Models one power-supply device as a PkkbDevice with numbered byte registers (IndexElement) and
 * string slots (StringElement), kept in per-instance tables built from shared static maps. Raw
 * records arrive through setRecord, which fills the registers from the first 43 bytes and then the
 * strings at the RecV2Data offsets. Storing the configuration string also re-decodes the
 * Konfiguracja object, which later answers model, capacity and device-type queries. Status
 * registers become EnumSets by bit position through the flag enums. The description methods
 * combine those sets and the 16-bit low/high register pairs into plain text and HTML-like text for
 * display.
 */
package ZENRIDEX;

import SoldeNor.Fifo;
import SoldeNor.Utils;

import PKKB.PkkbDevice;
import PKKB.PkkbIndex;
import PKKB.PkkbIndexMap;
import PKKB.PkkbString;

import document.InfoComplexity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import elraVel.IndexMap;
import elraVel.IndexTable;
import elraVel.KabeDeviceType;
import elraVel.RecordStructure;
import elraVel.RecordV1;
import elraVel.StringMap;
import elraVel.StringTable;

public class ZENRIDEX_2 extends PkkbDevice
{
private static final long serialVersionUID = 2L;

	/**
	 * Returned by getShortName and placed at the start of the multiline description.
	 */
	static public final String nameShort = "KBZB-40";

	/**
	 * Register addresses 10 to 43, each constant holding its address as a byte. Multi-byte
	 * readings are split into _L/_H pairs at consecutive addresses, low byte first.
	 * INDEX_OUT_OF_INDEX is the last address, and past it getIncremented yields null.
	 */
	public static enum IndexElement implements PkkbIndex
		{
		INDEX_ZENRIDEX_STATUS(10),
		INDEX_ZENRIDEX_ERRORS(11),
		
		INDEX_AKU_STATUS(12),
		INDEX_ZAS_STATUS(13),
		INDEX_BEZP_STATUS(14),


		INDEX_RESERVED0(15),
		INDEX_RESERVED1(16),
		
		
		INDEX_SIEC230V(17),


		INDEX_OUT_U_L(18), INDEX_OUT_U_H(19),
		INDEX_OUT_I_L(20), INDEX_OUT_I_H(21),

		INDEX_AKU_U_L(22), INDEX_AKU_U_H(23),
		INDEX_AKU_I_L(24), INDEX_AKU_I_H(25),

		INDEX_AKU_REZYST_L(26), INDEX_AKU_REZYST_H(27),
		INDEX_AKU_TEMPERATURE_L(28), INDEX_AKU_TEMPERATURE_H(29),

		INDEX_RESERVED2(30),

		INDEX_AKU_MODE(31),

		INDEX_FORCE_TEST(32),
		INDEX_FORCE_RESET(33),

		INDEX_INTERNAL_FLAG1(34),
		INDEX_INTERNAL_FLAG2(35),

		INDEX_CALIBRATION_START(36),
		INDEX_CALIBRATION_ENABLE(37),
		INDEX_USER_WRITE_ENABLE(38),

		INDEX_MODEL_MS(39),
		INDEX_RESERVED3(40),
		INDEX_MODEL_MM(41),
		INDEX_AKU_CAPACITY(42),

		INDEX_OUT_OF_INDEX(43)
		;

		/**
		 * Filled with values() on the first getAllElements call and then shared by all constants.
		 */
		static IndexElement[] map = null;

		IndexElement(final int defaultValue)
			{
			value = (byte) defaultValue;
			}

		private byte value;

		@Override
		public byte getValue()
			{
			return value;
			}


		@Override
		public IndexElement[] getAllElements()
			{
			if (map == null)
				{
				makeMap();
				}
			return map;
			}


		private static void makeMap()
			{
			map = IndexElement.values();
			}


		/**
		 * Searches linearly by address and returns null when no constant has that address, for
		 * example 9 or 44.
		 */
		@Override
		public IndexElement getElement(byte value)
			{
			for (IndexElement x : getAllElements())
				{
				if (value == x.getValue()) { return x; }
				}
			return null;
			}


		@Override
		public IndexElement getFirstElement()
			{
			return INDEX_ZENRIDEX_STATUS;
			}


		/**
		 * Steps to the next address. From INDEX_OUT_OF_INDEX (43) it asks for 44, finds nothing
		 * and returns null, which ends the loops in readBlock and saveBlock.
		 */
		@Override
		public IndexElement getIncremented()
			{
			return getElement((byte) (getValue() + 1));
			}


		@Override
		public PkkbIndex getLastElement()
			{
			return INDEX_OUT_OF_INDEX;
			}


		/**
		 * Compares addresses only, so an element of another PkkbIndex enum with the same byte
		 * value counts as the same.
		 */
		@Override
		public boolean isTheSameAs(PkkbIndex other)
			{
			if (getValue() == other.getValue())
				return true;
			else
				return false;
			}


		/**
		 * Translates another enum's element to the constant at the same address, or returns null
		 * if this enum has nothing there.
		 */
		@Override
		public PkkbIndex tryMorph(PkkbIndex other)
			{
			return getElement(other.getValue());
			}


		/**
		 * Formats one raw register byte without looking at its partner. The status and error
		 * registers both decode through ErrorFlag, and the other status registers use their own
		 * flag enums. Plain readings are shown unsigned through value & 0xFF.
		 */
		@Override
		public String getDescr(byte value)
			{
			switch (this)
				{
				case INDEX_ZENRIDEX_STATUS:
					return ErrorFlag.makeFlagSet(value).toString();
				case INDEX_ZENRIDEX_ERRORS:
					return ErrorFlag.makeFlagSet(value).toString();
				case INDEX_AKU_STATUS:
					return AkuFlag.makeFlagSet(value).toString();
				case INDEX_ZAS_STATUS:
					return ZasFlag.makeFlagSet(value).toString();
				case INDEX_BEZP_STATUS:
					return MainFuseFlag.makeFlagSet(value).toString();

				case INDEX_RESERVED1:
				case INDEX_FORCE_TEST:
				case INDEX_FORCE_RESET:

				case INDEX_INTERNAL_FLAG1:
				case INDEX_INTERNAL_FLAG2:
				case INDEX_USER_WRITE_ENABLE:
					return " - ";
					
				case INDEX_SIEC230V:
					return Integer.toString(value & 0xFF);


				case INDEX_OUT_U_L:
				case INDEX_OUT_I_L:

				case INDEX_AKU_U_L:
				case INDEX_AKU_I_L:

				case INDEX_AKU_REZYST_L:

				case INDEX_AKU_TEMPERATURE_L:
					return Integer.toString(value & 0xFF);

				case INDEX_OUT_U_H:

				case INDEX_AKU_U_H:
				case INDEX_AKU_REZYST_H:
				case INDEX_AKU_TEMPERATURE_H:
					// A high byte alone is shown as its share of the 16-bit value, so 0x01 gives
					// 256.
					return Integer.toString((value & 0xFF) << 8);

				case INDEX_OUT_I_H:
				case INDEX_AKU_I_H:
					// Current high bytes skip the mask, so the byte keeps its sign and 0xFF gives
					// -256.
					return Integer.toString(value << 8);

				case INDEX_AKU_MODE:
					// AkuMode.getEnum returns null for any code outside 0-11 and 20-23, including
					// bytes above 127 that widen to negative ints, hence the "?" fallback.
					return AkuMode.getEnum(value) == null ? "?" : AkuMode.getEnum(value).toString();
				

				case INDEX_CALIBRATION_START:
					return "S/X";
				case INDEX_CALIBRATION_ENABLE:
					return "W/X";


				case INDEX_MODEL_MS:
					// Both model getEnum methods fall back to their unknown constant instead of
					// null, so toString has a receiver for every byte.
					return ModelMS.getEnum(value).toString();
				case INDEX_MODEL_MM:
					return ModelMM.getEnum(value).toString();
				case INDEX_AKU_CAPACITY:
					return Integer.toString(value & 0xFF) + " Ah";


				default:
					return "?";
				}
			}


		/**
		 * Takes the whole table so that a register pair can be joined into one value.
		 */
		@Override
		public String getDescr(IndexTable table)
			{

			// low bytes are shown as "~", high bytes show the combined 16-bit value
			switch (this)
				{
				case INDEX_OUT_U_L:
				case INDEX_OUT_I_L:

				case INDEX_AKU_U_L:
				case INDEX_AKU_I_L:

				case INDEX_AKU_REZYST_L:
				case INDEX_AKU_TEMPERATURE_L:
					return "~";
				// Voltage, resistance and temperature pairs are unsigned: the high byte is shifted
				// into bits 8-15 and masked, and the low byte is masked. High 0x01 and low 0xF4
				// give 256 | 244 = 500.
				case INDEX_OUT_U_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_OUT_U_H) << 8 & 0x0000FF00)
									| (table.get(IndexElement.INDEX_OUT_U_L) & 0x000000FF));
				// Current pairs leave the shifted high byte unmasked, so a negative high byte
				// sign-extends. High 0xFF and low 0x38 give -256 | 56 = -200.
				case INDEX_OUT_I_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_OUT_I_H) << 8)
									| (table.get(IndexElement.INDEX_OUT_I_L) & 0x000000FF));

				case INDEX_AKU_U_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_AKU_U_H) << 8 & 0x0000FF00)
									| (table.get(IndexElement.INDEX_AKU_U_L) & 0x000000FF));
				case INDEX_AKU_I_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_AKU_I_H) << 8)
									| (table.get(IndexElement.INDEX_AKU_I_L) & 0x000000FF));

				case INDEX_AKU_REZYST_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_AKU_REZYST_H) << 8 & 0x0000FF00)
									| (table.get(IndexElement.INDEX_AKU_REZYST_L) & 0x000000FF));
				case INDEX_AKU_TEMPERATURE_H:
					return Integer.toString(
							(table.get(IndexElement.INDEX_AKU_TEMPERATURE_H) << 8 & 0x0000FF00)
									| (table.get(IndexElement.INDEX_AKU_TEMPERATURE_L) & 0x000000FF));

				default:
					// Every other register falls back to the single-byte formatter, using this
					// register's current value.
					return getDescr(table.get(this));
				}
			}
		}


	/**
	 * Shared by every instance; each device builds its own IndexTable from it.
	 */
	static public IndexMap indexMap = new IndexMap(IndexElement.INDEX_ZENRIDEX_STATUS);


	/**
	 * String slot numbers 10 to 20, handled the same way as the registers, with STR_LAST_STRING
	 * closing the range.
	 */
	public static enum StringElement implements PkkbString
		{
		STR_SERIALNO(10),
		STR_CPUID(11),
		STR_USER(12),

		STR_OUT(13),
		STR_AKU(14),
		STR_INTERNAL(15),
		STR_RESERVED(16),

		STR_CONFIGURATION(17),
		STR_ADC_INFO(18),
		STR_CALIBRATION(19),

		STR_LAST_STRING(20);
		static StringElement[] map = null;

		StringElement(final int defaultValue)
			{
			value = (byte) defaultValue;
			}

		private byte value;

		@Override
		public byte getValue()
			{
			return value;
			}


		@Override
		public StringElement[] getAllElements()
			{
			if (map == null)
				{
				makeMap();
				}
			return map;
			}


		private static void makeMap()
			{
			map = StringElement.values();
			}


		/**
		 * Returns null for any number outside 10-20.
		 */
		@Override
		public StringElement getElement(byte value)
			{
			for (StringElement x : getAllElements())
				{
				if (value == x.getValue()) { return x; }
				}
			return null;
			}


		@Override
		public StringElement getFirstElement()
			{
			return STR_SERIALNO;
			}


		/**
		 * Compares slot numbers only, so it works across any PkkbString enum.
		 */
		@Override
		public boolean isTheSameAs(PkkbString other)
			{

			if (getValue() == other.getValue())
				return true;
			else
				return false;
			}


		@Override
		public PkkbString tryMorph(PkkbString other)
			{
			return getElement(other.getValue());
			}
		}


	/**
	 * Shared by all instances, in the same way as indexMap.
	 */
	static public StringMap stringMap = new StringMap(StringElement.STR_SERIALNO);



	@Override
	public IndexMap getIndexMap()
		{
		return indexMap;
		}


	@Override
	public StringMap getStringMap()
		{
		return stringMap;
		}


	/**
	 * Register values for this device alone, filled by setRecord and saveBlock and read by every
	 * getter and description.
	 */
	private IndexTable indexTable = new IndexTable(indexMap);


	@Override
	public IndexTable getIndexTable()
		{
		return indexTable;
		}


	private StringTable stringTable = new StringTable(stringMap);


	@Override
	public StringTable getStringTable()
		{
		return stringTable;
		}


	
	/**
	 * Decoded configuration. setString refreshes it whenever STR_CONFIGURATION changes, and it
	 * supplies the model, capacity and device type.
	 */
	public Konfiguracja konfig;
	
	
	/**
	 * Writes the device type both into the configuration and into the device-type register.
	 * getDeviceType reads the first and isConfigured reads the second, so the two agree from the
	 * start.
	 */
	public ZENRIDEX_2()
		{
		KabeDeviceType typ = KabeDeviceType.KABE_TYP_ZAS_KBZB_40;
		konfig = new Konfiguracja(this);

		konfig.setValue(Konfiguracja.KeyConfig.DeviceType, typ.getValue());
		setIndex(PkkbIndexMap.INDEX_DEVICE_TYPE, (byte) typ.getValue());

		}
	
	
	
	public int getAkuCapacity_mAh()
		{

		return konfig.getAkuCapacity_mAh();

		}
	/**
	 * Integer division truncates, so 7500 mAh yields "7".
	 */
	public String getAkuCapacityAh()
		{
		
		return Integer.toString(konfig.getAkuCapacity_mAh() / 1000);
		}
	

	
	/**
	 * Joins the resistance register pair low byte first. getInfoDescr compares the result against
	 * 300 and 1000.
	 */
	public int getAkuResistance_mOhm()
		{
		return get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L);
		}
	

	/**
	 * Picks the shunt resistors: only code 1 selects the 5 mOhm high-power pair, while codes 0 and
	 * 0xFF both use 20 mOhm.
	 */
	public enum ModelMS
		{
		MODEL_MS_LowPower(0),
		MODEL_MS_HiPower(1),
		MODEL_MS_unknown(0xFF);

		public static final int rSenseAkuLP_mOhm = 20;
		public static final int rSenseAkuHP_mOhm = 5;

		public static final int rSenseZasLP_mOhm = 20;
		public static final int rSenseZasHP_mOhm = 5;

		public static final double amplifierCurentGain = 11;
		public static final double curentAttenuation = 1000;
		public static final double voltageDivider = 11;
		public static final double uReference = 3.3;
		public static final int MAX_ADC = 4096;
		public static final int rDociaz = 1000;

		private byte value;
		private int rSenseAku;
		private int rSenseZas;


		ModelMS(int defaultValue)
			{
			value = (byte) defaultValue;

			switch (value)
				{
				case 1:
					rSenseAku = rSenseAkuHP_mOhm;
					rSenseZas = rSenseZasHP_mOhm;
					break;
				default:
					rSenseAku = rSenseAkuLP_mOhm;
					rSenseZas = rSenseZasLP_mOhm;
					break;
				}
			}


		public byte getValue()
			{
			return value;
			}


		/**
		 * A byte that matches no constant maps to MODEL_MS_unknown rather than to null.
		 */
		public static ModelMS getEnum(byte value)
			{
			for (ModelMS x : values())
				{
				if (value == x.getValue())
					{ return x; }
				}
			return MODEL_MS_unknown;
			}


		public int getIGain()
			{
			// fixed gain, divided by the sense resistance in the callers
			return 73242;
			}


		/**
		 * Divides the fixed gain by the shunt using integer division. Low power gives 73242 / 20 =
		 * 3662 and high power gives 73242 / 5 = 14648, both truncated.
		 */
		public int getIAkuGain()
			{

			return getIGain() / rSenseAku;
			}


		public int getIZasGain()
			{

			return getIGain() / rSenseZas;
			}


		public int getCurrentAttenuation()
			{
			return (int) (curentAttenuation);
			}


		public int getIDocGain()
			{
			return 0;
			}


		public int getRDociaz()
			{
			return rDociaz;
			}
		}


	/**
	 * Each constant pairs its model code with a maximum current in milliamps, which getShortDescr
	 * turns into amps.
	 */
	public enum ModelMM
		{
		MODEL_M35W(1, 1200),
		MODEL_M50W(2, 1800),
		MODEL_M75W(3, 2700),
		MODEL_M100W(4, 3700),
		MODEL_M150W(5, 5500),
		MODEL_M240W(6, 8800),
		MODEL_MM_unknown(0xFF, 1000);

		private byte value;
		private int current;


		ModelMM(int defaultValue, int defaultCurrent)
			{
			value = (byte) defaultValue;
			current = defaultCurrent;
			}


		public byte getValue()
			{
			return value;
			}


		/**
		 * Unmatched bytes fall back to MODEL_MM_unknown.
		 */
		public static ModelMM getEnum(byte value)
			{
			for (ModelMM x : values())
				{
				if (value == x.getValue())
					{ return x; }
				}
			return MODEL_MM_unknown;
			}


		public int getMaxCurrent()
			{

			return current;
			}


		/**
		 * Prints whole amps plus one tenths digit: 1800 gives "1" + ".8" + "A" = "1.8A". A
		 * multiple of 1000 prints without a dot, and digits below tenths are dropped.
		 */
		public String getShortDescr()
			{
			if (equals(MODEL_MM_unknown))
				{
				return "XXA";
				}
			String jedn = Integer.toString(current / 1000);
			String dzie = (current % 1000 != 0) ? "."
					+ Integer.toString(current % 1000 / 100) : "";
			return jedn + dzie + 'A';
			}
		}


	/**
	 * Mode codes read from INDEX_AKU_MODE. Codes 12 to 19 have no constant, so getEnum returns
	 * null for them.
	 */
	public enum AkuMode  
	{
	AKU_INIT(0),
	AKU_LADOWANIE(1),
	AKU_KONSERWACJA(2),
	AKU_OCZEKIWANIE(3),
	AKU_PRZED_TESTEM(4),
	AKU_TEST(5),
	AKU_PO_TESCIE(6),
	AKU_POWROT_PO_TESCIE(7),
	AKU_PRACA_Z_AKU(8),
	AKU_ODLACZENIE(9),
	AKU_DIAGNOSTYKA(10),
	AKU_RESTART(11),
	AKU_BEZ_AKU(20),
	AKU_MM_TEST(21),
	AKU_PO_TESCIE_MM(22),
	AKU_AWARIA(23);

    private int value;

    AkuMode(int defaultValue)
		{
    	value = defaultValue;
		}

    
    public int getValue()
		{
		return value;
		}

    public static AkuMode getEnum(int value)
		{
		for (AkuMode x : values())
			{
			if (value == x.getValue())
				{ return x; }
			}
		return null;
		}
	}

    public String getAkuModeString() {

    	return getAkuMode() == null ? "?" : getAkuMode().name();
    }
    
    
    /**
     * Returns null for an unlisted code, which getAkuModeString turns into "?".
     */
    public AkuMode getAkuMode() {
    	
    int mode = getIndex(IndexElement.INDEX_AKU_MODE);
  
    return AkuMode.getEnum(mode);
    
    }
    
    
    
	/**
	 * Byte layout of a record for setRecord: registers 0-42, serial 43-63, CPU id 64-88, user
	 * 89-109, configuration 110-188 and calibration 189-225, so a full record is 226 bytes. Each
	 * offset is the previous offset plus its length, so changing one length moves every later
	 * field.
	 */
	public enum RecV2Data implements RecordStructure
		{

		INDEX_MEM(0, 43),

		STRING_SerialNr(43, 21),
		STRING_CPUID(43 + 21, 25),
		STRING_UserStr(43 + 21 + 25, 21),
		STRING_Config(43 + 21 + 25 + 21, 79),
		STRING_Calibr(43 + 21 + 25 + 21 + 79, 37);

		private int offset;
		private int length;


		private RecV2Data(int buffOffset, int strLength)
			{
			offset = buffOffset;
			length = strLength;
			}


		@Override
		public int getOffset()
			{
			return offset;
			}


		@Override
		public int getLength()
			{
			return length;
			}
		};


		/**
		 * Bit i of the error register is the i-th constant, so the declaration order defines the
		 * decoding. Awarie lists failures and Usterki lists faults, and getStatusDescr ranks
		 * faults below failures.
		 */
		public static enum ErrorFlag
		{
		AKU,
		OUT,
		BEZPIECZNIKI,
		U230V,
		LADOWARKA,
		DOCIAZENIE,
		TOR_POMIAROWY,

		INNY;
		public static final EnumSet<ErrorFlag> Awarie = EnumSet
				.of(AKU, OUT, LADOWARKA, DOCIAZENIE, TOR_POMIAROWY, INNY);
		public static final EnumSet<ErrorFlag> Usterki = EnumSet
				.of(BEZPIECZNIKI, U230V);
		public static final EnumSet<ErrorFlag> StanOK = 
				EnumSet.noneOf(ErrorFlag.class);			

			/**
			 * AKU maps to 0x01 and so on up to INNY at 0x80.
			 */
			public int getFlagValue()
				{
				return 1 << this.ordinal();
				}


			public boolean containsFlag(int value)
				{
				if ((this.getFlagValue() & value) == 0)
					{
					return false;
					}
				return true;
				}


			/**
			 * Tests each constant's bit against the given value, so 0x05 yields {AKU,
			 * BEZPIECZNIKI}. A sign-extended byte such as 0x81 (-127) still yields {AKU, INNY},
			 * because only bits 0-7 have constants.
			 */
			public static EnumSet<ErrorFlag> makeFlagSet(int flags)
				{
				EnumSet<ErrorFlag> result = EnumSet
						.noneOf(ErrorFlag.class);
				for (ErrorFlag flag : EnumSet
						.allOf(ErrorFlag.class))
					{
					if (flag.containsFlag(flags))
						{
						result.add(flag);
						}
					}
				return result;
				}
			}



	public EnumSet<ErrorFlag> getErrorFlags()
		{

		return ErrorFlag.makeFlagSet(getIndex(IndexElement.INDEX_ZENRIDEX_ERRORS));

		}


	/**
	 * Uses the same bit-per-ordinal scheme for the battery status register, so reordering the
	 * constants changes the decoding.
	 */
	public static enum AkuFlag
		{
	
		BRAK_AKU,
		NISKIE_NAPIECIE_AKU,
		WYSOKIE_NAPIECIE_AKU,
		WYSOKA_REZYSTANCJA_OBWODU,
		NISKI_PRAD_DOCIAZENIA,
		WYSOKI_PRAD_DOCIAZENIA,
		WYSOKI_PRAD_AKU,
		USZKODZENIE_CZUJNIKA_TEMPERATURY;

			public static final EnumSet<AkuFlag> Awarie = 
					EnumSet.of(
							BRAK_AKU,
							WYSOKIE_NAPIECIE_AKU,
							WYSOKA_REZYSTANCJA_OBWODU,
							NISKI_PRAD_DOCIAZENIA,
							WYSOKI_PRAD_DOCIAZENIA,
							WYSOKI_PRAD_AKU);
			
			public static final EnumSet<AkuFlag> Usterki = 
					EnumSet.of(
							NISKIE_NAPIECIE_AKU,
							USZKODZENIE_CZUJNIKA_TEMPERATURY);
			
			public static final EnumSet<AkuFlag> StanOK = 
					EnumSet.noneOf(AkuFlag.class);			

			public int getFlagValue()
				{
				return 1 << this.ordinal();
				}


			public boolean containsFlag(int value)
				{
				if ((this.getFlagValue() & value) == 0)
					{
					return false;
					}
				return true;
				}


			public static EnumSet<AkuFlag> makeFlagSet(int flags)
				{
				EnumSet<AkuFlag> result = EnumSet
						.noneOf(AkuFlag.class);
				for (AkuFlag flag : EnumSet
						.allOf(AkuFlag.class))
					{
					if (flag.containsFlag(flags))
						{
						result.add(flag);
						}
					}
				return result;
				}
			}

	
	public EnumSet<AkuFlag> getAkuFlags()
		{
		return AkuFlag.makeFlagSet(getIndex(IndexElement.INDEX_AKU_STATUS));
		}



	/**
	 * Uses the same bit-per-ordinal scheme for the supply status register.
	 */
	public static enum ZasFlag
		{
		NISKIE_NAPIECIE_NA_WYJSCIU,
		WYSOKIE_NAPIECIE_NA_WYJSCIU,
		WYSOKI_PRAD_WYJSCIA,
		BRAK_NAPIECIA_230VAC,
		BRAK_BEZPIECZNIKA,
		AWARIA_KLUCZA,
		AWARIA_MODULU_MM,
		NIEOKRESLONY_BLAD;
		
		public static final EnumSet<ZasFlag> Awarie = 
				EnumSet.of(
						NISKIE_NAPIECIE_NA_WYJSCIU,
						WYSOKIE_NAPIECIE_NA_WYJSCIU,
						AWARIA_KLUCZA,
						AWARIA_MODULU_MM,
						NIEOKRESLONY_BLAD);
		
		public static final EnumSet<ZasFlag> Usterki = 
				EnumSet.of(
						WYSOKI_PRAD_WYJSCIA,
						BRAK_NAPIECIA_230VAC,
						BRAK_BEZPIECZNIKA);
		
		public static final EnumSet<ZasFlag> StanOK = 
				EnumSet.noneOf(ZasFlag.class);			

		public int getFlagValue()
			{
			return 1 << this.ordinal();
			}


		public boolean containsFlag(int value)
			{
			if ((this.getFlagValue() & value) == 0)
				{
				return false;
				}
			return true;
			}


		public static EnumSet<ZasFlag> makeFlagSet(int flags)
			{
			EnumSet<ZasFlag> result = EnumSet
					.noneOf(ZasFlag.class);
			for (ZasFlag flag : EnumSet
					.allOf(ZasFlag.class))
				{
				if (flag.containsFlag(flags))
					{
					result.add(flag);
					}
				}
			return result;
			}
		}


	public EnumSet<ZasFlag> getZasFlags()
		{
		return ZasFlag.makeFlagSet(getIndex(IndexElement.INDEX_ZAS_STATUS));
		}


	/**
	 * Bit 0 stands for no fuse. When set, bits 1 and 2 report the two main fuses as working.
	 */
	public static enum MainFuseFlag
	{
	UNUSED,
	GLOWNY_BEZPIECZNIK1_OK,
	GLOWNY_BEZPIECZNIK2_OK;

		public int getFlagValue()
			{
			return 1 << this.ordinal();
			}


		public boolean containsFlag(int value)
			{
			if ((this.getFlagValue() & value) == 0)
				{
				return false;
				}
			return true;
			}


		public static EnumSet<MainFuseFlag> makeFlagSet(int flags)
			{
			EnumSet<MainFuseFlag> result = EnumSet
					.noneOf(MainFuseFlag.class);
			for (MainFuseFlag flag : EnumSet
					.allOf(MainFuseFlag.class))
				{
				if (flag.containsFlag(flags))
					{
					result.add(flag);
					}
				}
			return result;
			}


		public static boolean isOk(EnumSet<MainFuseFlag> flagSet)
			{
			if (flagSet.contains(GLOWNY_BEZPIECZNIK1_OK) && flagSet.contains(GLOWNY_BEZPIECZNIK2_OK))
				return true;
			else
				return false;
			}


		/**
		 * Lists every fuse whose OK bit is clear. A register value of 0x02 gives "Uszkodzone:B2 ",
		 * and 0x06 gives "Sprawne".
		 */
		public static String getErrString(EnumSet<MainFuseFlag> flagSet)
			{
			if (isOk(flagSet))
				{
				return "Sprawne";
				}
			String result = "Uszkodzone:";
			result = result + (flagSet.contains(GLOWNY_BEZPIECZNIK1_OK) ? "" : "B1 ");
			result = result + (flagSet.contains(GLOWNY_BEZPIECZNIK2_OK) ? "" : "B2 ");
			return result;
			}
		}



	public EnumSet<MainFuseFlag> getMainFuseFlags()
		{
		return MainFuseFlag.makeFlagSet(getIndex(IndexElement.INDEX_BEZP_STATUS));
		}


	@Override
	public String getShortName()
		{
		return nameShort;
		}


	/**
	 * Appends one overall verdict to the given prefix, with failures taking precedence over
	 * faults. "X" with only BEZPIECZNIKI set becomes "X Usterka", and a null or empty prefix gets
	 * no space.
	 */
	@Override
	public String getStatusDescr(String descr)
		{
		if (descr == null)
			descr = "";

		if (descr.length() != 0)
			{
			descr = descr + ' ';
			}

		EnumSet<ErrorFlag> err = getErrorFlags();


		if (!Collections.disjoint(err, ErrorFlag.Awarie))
			descr = descr + "AWARIA";
		else if (!Collections.disjoint(err, ErrorFlag.Usterki))
			descr = descr + "Usterka";
		else
			descr = descr + "OK";

		return descr;
		}


	/**
	 * Reads the type from the decoded configuration, not from the device-type register.
	 */
	@Override
	public KabeDeviceType getDeviceType()
		{
		return KabeDeviceType.getEnum(konfig
				.getValue(Konfiguracja.KeyConfig.DeviceType));
		}


	public ModelMS getModelMS()
		{
		return konfig.getModelMS();
		}


	public ModelMM getModelMM()
		{
		return konfig.getModelMM();
		}


	/**
	 * Computes capacity times 1120 over 24000 in integer math, so 7000 mAh gives 7840000 / 24000 =
	 * 326. The product overflows int above about 1917000 mAh.
	 */
	public int getChargeCurrent()
		{
		int tmp = getAkuCapacity_mAh();
		tmp = tmp * 1120;
		tmp = tmp / (30 * 800);

		return tmp;
		}


	public int getMaxUFuse()
		{
		return konfig.getValue(Konfiguracja.KeyConfig.MaxUFuse);
		}


	/**
	 * Takes the low-byte element of a pair; the table finds the high byte and joins the two.
	 */
	public int get2IndexesLoHi(PkkbIndex indeksLo)
		{
		return indexTable.getLoHi(indeksLo);
		}

	public void set2IndexesLoHi(PkkbIndex indeksLo, int value)
		{
		indexTable.setLoHi(indeksLo, value);
		}


	/**
	 * Collects up to length consecutive register bytes and stops early when the addresses run out.
	 * Starting at INDEX_AKU_CAPACITY with length 5 yields only 2 bytes. A length of zero or less
	 * gives an empty Fifo.
	 */
	public Fifo readBlock(PkkbIndex indeks, int length)
		{
		if (indeks == null)
			return null;
		Fifo result = new Fifo();
		while (length-- > 0)
			{
			result.put(getIndex(indeks));
			indeks = indeks.getIncremented();
			if (indeks == null)
				break;
			}
		return result;
		}


	/**
	 * Writes bytes to consecutive registers until the Fifo empties or ilosc reaches zero, and both
	 * of those return true. A negative ilosc never reaches zero, so then only the Fifo and the
	 * register range limit the copy.
	 */
	public boolean saveBlock(PkkbIndex indeks, Fifo fifo, int ilosc)
		{
		if (indeks == null || fifo == null)
			return false;
		// false when the index range ends before the data does
		while (true)
			{
			// The stop check runs before each write, so an empty Fifo or a zero count writes
			// nothing and returns true.
			if (!fifo.isNotEmpty() || ilosc == 0)
				return true;
			ilosc--;
			setIndex(indeks, (byte) fifo.get());
			indeks = indeks.getIncremented();
			if (indeks == null)
				break;
			}
		return false;
		}



	@Override
	public String getMultilineString()
		{

		KabeDeviceType typ = getDeviceType();

		// For any other type stored in the configuration, only the type name and a marker are
		// shown.
		if (typ != KabeDeviceType.KABE_TYP_ZAS_KBZB_40)
			{
			return typ.toString() + " ???";
			}

		// Voltage and current readings are divided by 10 before Utils.getValueWithDot formats
		// them. The mains line reads OK only when its register is above 200.
		String result =
				getShortName()
						+ " "
						+ getSubName()
						+ " :"
						+ getModelMM()
						+ " "
						+ " Akumulator:"
						+ getAkuCapacityAh()
						+ "Ah"
						+ "\n"
						+ "Napiecie wyjscia:"
						+ Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_OUT_U_L) / 10)
						+ " V "
						+ "\n"
						+ "Prad wyjscia:"
						+ Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_OUT_I_L) / 10)
						+ " A "
						+ "\n"
						+ "Napiecie akumulatora:"
						+ Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_U_L) / 10)
						+ " V "
						+ "\n"
						+ "Prad akumulatora:"
						+ Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_I_L) / 10)
						+ " A "
						+ "\n"
						+ "Rezystancja obwodu akumulatora:"
						+ get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L)
						+ " mOhm "
						+ "\n"
						+ "Siec 230V:"
						+ ((getIndex(IndexElement.INDEX_SIEC230V) > 200) ? ("OK")
								: ("BRAK"))
						+ "\n"
						+ "Adres Pkkb:"
						+ getAdres();
		return result;
		}



	/**
	 * Requires two things: the device-type register matches this model and the configuration
	 * string is non-empty. Until then getSubName shows placeholders.
	 */
	public boolean isConfigured()
		{
		if (getIndex(PkkbIndexMap.INDEX_DEVICE_TYPE) != KabeDeviceType.KABE_TYP_ZAS_KBZB_40
				.getValue())
			return false;
		else
			{
			String config = getString(StringElement.STR_CONFIGURATION);
			if (config == null)
				return false;
			else if (config.length() == 0)
				return false;
			}

		return true;
		}


	@Override
	public String getSubName()
		{
		// For example, MODEL_M50W with 7000 mAh gives "1.8A 7Ah".
		return (isConfigured()) ?
				getModelMM().getShortDescr()
						+ " "
						+ getAkuCapacityAh()
						+ "Ah"
				:
				"??A+??A ??Ah";
		}


	/**
	 * The parent stores the text first. Configuration text is then passed through a Fifo to
	 * konfig, so model and capacity queries follow the new string.
	 */
	@Override
	public void setString(PkkbString index, String txt)
		{
		super.setString(index, txt);
		if (index == StringElement.STR_CONFIGURATION)
			{
			Fifo fifo = new Fifo();
			fifo.putString(txt);
			konfig.decodeConfigString(fifo);
			}

		if (index == StringElement.STR_CALIBRATION)
			{
			Fifo fifo = new Fifo();
			fifo.putString(txt);
			}
		}


	@Override
	public String getSerialNr()
		{
		return getString(StringElement.STR_SERIALNO);
		}


	/**
	 * Only RecordV1 fields are mapped into string slots. Any other structure or an unlisted V1
	 * field is ignored, and the result is true in every case.
	 */
	@Override
	public boolean setStringFromRecord(RecordStructure recStructDef, Fifo fifo)
		{

		if (recStructDef instanceof RecordV1.RecordStructV1)
			{
			RecordV1.RecordStructV1 rec = (RecordV1.RecordStructV1) recStructDef;
			switch (rec)
				{
				case RecV1_STRING_Config:
					setString(StringElement.STR_CONFIGURATION, fifo.getAsString());
					break;
				case RecV1_STRING_Calibr:
					setString(StringElement.STR_CALIBRATION, fifo.getAsString());
					break;
				case RecV1_STRING_CPUID:
					setString(StringElement.STR_CPUID, fifo.getAsString());
					break;
				case RecV1_STRING_SerialNr:
					setString(StringElement.STR_SERIALNO, fifo.getAsString());
					break;
				case RecV1_STRING_UserStr:
					setString(StringElement.STR_USER, fifo.getAsString());
					break;
				default:
					break;
				}
			}

		return true;
		}


	/**
	 * Rejects null or any list shorter than 226 bytes. It then loads the registers from bytes 0-42
	 * before the strings, and sets the configuration string first among them, which decodes
	 * konfig.
	 */
	@Override
	public boolean setRecord(List<Byte> rawBytes)
		{
		if (rawBytes == null)
			{
			return false;
			}
		if (rawBytes.size() < RecV2Data.STRING_Calibr.getOffset()
				+ RecV2Data.STRING_Calibr.getLength())
			{
			return false;
			}

		Fifo fifo = new Fifo();
		for (int i = RecV2Data.INDEX_MEM.getOffset(); i < RecV2Data.INDEX_MEM.getLength()
				+ RecV2Data.INDEX_MEM.getOffset(); i++)
			{
			fifo.put(rawBytes.get(i));
			}
		setIndexes(fifo);

		initString(rawBytes, RecV2Data.STRING_Config, StringElement.STR_CONFIGURATION);
		initString(rawBytes, RecV2Data.STRING_Calibr, StringElement.STR_CALIBRATION);
		initString(rawBytes, RecV2Data.STRING_CPUID, StringElement.STR_CPUID);

		initString(rawBytes, RecV2Data.STRING_SerialNr, StringElement.STR_SERIALNO);
		initString(rawBytes, RecV2Data.STRING_UserStr, StringElement.STR_USER);

		return true;
		}


	/**
	 * Copies the field's bytes into a Fifo and stores them through setString, so the configuration
	 * hook runs here too. Returns false without writing when the list is null or too short.
	 */
	private boolean initString(List<Byte> rawBytes, RecordStructure rec, StringElement strElem)
		{
		if (rawBytes == null)
			{
			return false;
			}
		if (rawBytes.size() < rec.getOffset()
				+ rec.getLength())
			{
			return false;
			}

		Fifo fifo = new Fifo();
		for (int i = rec.getOffset(); i < rec.getLength()
				+ rec.getOffset(); i++)
			{
			fifo.put(rawBytes.get(i));
			}

		setString(strElem, fifo.getAsString());

		return true;
		}


	/**
	 * The CPU id string serves as the device's unique id.
	 */
	@Override
	public String getUniqueID()
		{
		return getString(StringElement.STR_CPUID);
		}


	@Override
	public String getUserString()
		{
		return getString(StringElement.STR_USER);
		}


	/**
	 * DETAILS reads status, fuses, battery, supply in that order, because each part is prepended
	 * and the status line is prepended last. NORMAL gives status and fuses, and any other level
	 * gives status only.
	 */
	@Override
	public String getErrorDescr(InfoComplexity cmpl)
		{
		String result = "";
		EnumSet<ErrorFlag> err = getErrorFlags();
		String errors = "Status: " + (err.isEmpty() ? "OK" : ("Błędy: " + err.toString()));

		EnumSet<AkuFlag> errAku = getAkuFlags();
		EnumSet<ZasFlag> errZas = getZasFlags();

		EnumSet<MainFuseFlag> errFuse  = getMainFuseFlags();
		
		
		// more detailed levels fall through to add the less detailed parts
		switch (cmpl)
			{
			case DETAILS:
				String aku = "<br>Aku " + ((errAku.isEmpty()) ? "OK" : ("Błędy: " + errAku.toString()));
				String zas = "<br>Zasilanie " + ((errZas.isEmpty()) ? "OK" : ("Błędy: " + errZas.toString()));

				result = zas + result;
				result = aku + result;

				
			case NORMAL:
				String fuse = "<br>Bezp. Główne.: " + MainFuseFlag.getErrString(errFuse);

				result = fuse + result;
				break;
			default:
				break;
			}
		result = errors + result;
		return result;
		}


	/**
	 * Divides by 1000 and prints one decimal, so 13800 gives "13.8". String.format uses the
	 * default locale, so the decimal separator may be a comma.
	 */
	private String miliValueWithDot(int val)
		{
		Double dval = (val / (double) 1000);

		return String.format("%1$.1f", dval);

		}


	/**
	 * DETAILS yields voltages, currents, battery resistance, then calibration and configuration
	 * split by Utils.splitLongString. NORMAL gives only the measurements, and other levels give an
	 * empty string.
	 */
	@Override
	public String getInfoDescr(InfoComplexity cmpl)
		{

		String result = "";

		String confStr = "<br>Konfig:"
				+ Utils.splitLongString(getString(StringElement.STR_CONFIGURATION), 8);
		String calibStr = "<br>Kalibr:"
				+ Utils.splitLongString(getString(StringElement.STR_CALIBRATION), 8);

		int uOut = get2IndexesLoHi(IndexElement.INDEX_OUT_U_L);
		int uAku = get2IndexesLoHi(IndexElement.INDEX_AKU_U_L);

		int iOut = get2IndexesLoHi(IndexElement.INDEX_OUT_I_L);
		int iAku = get2IndexesLoHi(IndexElement.INDEX_AKU_I_L);

		int rAku = getAkuResistance_mOhm();

		String valsStr = "<br>Napięcia: wyj: " + miliValueWithDot(uOut) + "V; aku:"
				+ miliValueWithDot(uAku) + "V;";
		String prady = "<br> Prądy: wyj: " + miliValueWithDot(iOut) + "A; aku:"
				+ miliValueWithDot(iAku) + "A; ";

		// From 300 mΩ the resistance is wrapped in bold, and from 1000 mΩ the number is replaced
		// by "pow. 1.0 Ω". For example, 450 gives "<B>450mΩ</B>".
		String rezystAku = ("<br>Rezyst. aku:" +
				(rAku >= 300 ? "<B>" : "") +
				(rAku >= 1000 ? "pow. 1.0 Ω" : (rAku + "mΩ"))
				+
				(rAku >= 300 ? "</B>" : ""));

		switch (cmpl)
			{
			case DETAILS:
				result = confStr + result;
				result = calibStr + result;
			case NORMAL:
				valsStr = valsStr + prady + rezystAku;
				result = valsStr + result;
			default:
				break;
			}
		return result;
		}


	/**
	 * Reports success without doing anything.
	 */
	@Override
	public boolean updateFromConfig()
		{
		return true;
		}

	}
