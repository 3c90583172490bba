/*
 * Describes one device type on top of PkkbDevice: the byte addresses of its index and string
 * tables, how its status bytes decode into flag sets, and the model constants behind its current
 * gains. setRecord splits a raw byte list by the RecV2Data offsets and fills both tables, while
 * setStringFromRecord fills only strings. Both routes end in setString, which also passes
 * configuration and calibration text to konfig. konfig then answers model, capacity and
 * device-type queries. The description builders read the tables back through getIndex,
 * get2IndexesLoHi and getString. Index and string layouts are static and shared, while each
 * instance owns its tables and konfig.
 */
package RALSATRA;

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

public class RALSATRA_2 extends PkkbDevice {

	//////////// Definicje
	private static final long serialVersionUID = 2L;
	/**
	 * Returned by getShortName, so it heads the first line of getMultilineString.
	 */
	public static final String nameShort = "KBZB-38";
	
	/**
	 * Created in the constructor. It receives the decoded configuration and calibration strings
	 * from setString and is the source of the model enums, battery capacity, fuse limit and device
	 * type.
	 */
	public Konfiguracja konfig;
	
	//////////////////////////////////////////////////////////////////////////
	// Definicje:
	
	// Definicje indeksow modulu
	public enum IndexElement implements PkkbIndex 
	{ // Element   ( adres )
		/**
		 * Each constant's argument is its byte address in the index table. Addresses run without
		 * gaps from 10 to 43, which getIncremented relies on to step from one entry to the next.
		 */
		INDEX_RALSATRA_STATUS				(10),  	
		INDEX_RALSATRA_ERRORS             (11),
		
		INDEX_AKU_STATUS				(12), 
		INDEX_ZAS_STATUS				(13),
		INDEX_BEZP_STATUS				(14),
		INDEX_BEZP_ROZBICIE				(15),
		
		INDEX_RESERVED1					(16),  // Rezerwa
		INDEX_SIEC230V					(17),  // >200 -> siec OK

		/**
		 * Measurements are stored as Lo/Hi byte pairs with the Lo address first; get2IndexesLoHi
		 * and getDescr(IndexTable) combine each pair through its Lo or Hi entry.
		 */
		INDEX_OUT_U_L					(18),
		INDEX_OUT_U_H					(19),
		INDEX_OUT_I_L					(20),
		INDEX_OUT_I_H					(21),
		INDEX_AKU_U_L					(22),
		INDEX_AKU_U_H					(23),
		INDEX_AKU_I_L					(24),
		INDEX_AKU_I_H					(25),
		INDEX_AKU_REZYST_L				(26),  // [mOhm]
		INDEX_AKU_REZYST_H				(27),

		// Statusy czujnikow
		INDEX_AKU_TEMPERATURE_L			(28),
		INDEX_AKU_TEMPERATURE_H			(29),
		INDEX_DS18B20Status				(30),

		INDEX_AKU_MODE					(31),  // Tryb pracy aku (zakres 0..10)

		INDEX_FORCE_TEST				(32),  // start testu aku
		INDEX_FORCE_RESET   			(33),  // reset
		INDEX_INTERNAL_FLAG1            (34),  // Flagi rozne
		INDEX_INTERNAL_FLAG2            (35),  // Flagi 2gie
		INDEX_CALIBRATION_START			(36),  // rozpocznij kalibracje
		INDEX_CALIBRATION_ENABLE		(37),  // wpusc dane kalibracyjne

		INDEX_USER_WRITE_ENABLE 		(38),  // wpusc nie krytyczne nastawy usera
		INDEX_MODEL_MS					(39),
		INDEX_MODEL_ML					(40),
		INDEX_MODEL_MM					(41),
		INDEX_AKU_CAPACITY				(42),
		
		/**
		 * Last valid address: getIncremented on this entry looks up 44, finds nothing and returns
		 * null, which ends readBlock and saveBlock.
		 */
		INDEX_OUT_OF_INDEX				(43);  
		

		private byte value;
		
		private IndexElement(int defaultValue)
		{value = (byte)defaultValue;}

		public byte getValue()
		{return value;}

		/**
		 * Filled lazily with values() on the first getAllElements call and null until then.
		 */
		static IndexElement[] map = null;
		
		public IndexElement[] getAllElements()
		{
			if (map == null)
				makeMap();
			return map;		
		}
		
		/**
		 * Linear search by address; returns null when no constant has the given byte, e.g. 9 or
		 * 44.
		 */
		public IndexElement getElement(byte value) 
		{
			for(IndexElement x : getAllElements())
				if(value == x.getValue())
					return x;
			return null;
		}	
		
		public IndexElement getFirstElement()
		{return INDEX_RALSATRA_STATUS;
		}
		
		public IndexElement getIncremented() 
		{return getElement((byte)(getValue()+1));
		}
		
		private static void makeMap() 
		{map = values();
		}
		
		public PkkbIndex getLastElement()
		{return INDEX_OUT_OF_INDEX;
		}
		
		/**
		 * Compares addresses only, so an index constant of another PkkbIndex type with the same
		 * byte counts as the same.
		 */
		public boolean isTheSameAs(PkkbIndex other)
		{
			if (getValue() == other.getValue())
				return true;
			return false;
		}
		
		/**
		 * Maps any PkkbIndex onto this enum by address, giving null when this device has no entry
		 * at that address.
		 */
		public PkkbIndex tryMorph(PkkbIndex other)
		{return getElement(other.getValue());
		}
		
		/**
		 * Renders one raw byte for display. Flag bytes become the printed flag set, and low halves
		 * print unsigned, e.g. (byte)0xC8 gives "200". High halves print their contribution:
		 * voltage-type highs are masked first, so 0x01 gives "256", while current highs multiply
		 * the signed byte, so (byte)0xFF gives "-256".
		 */
		public String getDescr(byte value)
		{
			switch (this) 
			{
				case INDEX_RALSATRA_STATUS:
					return ErrorFlag.makeFlagSet(value).toString();
				case INDEX_RALSATRA_ERRORS:
					return ErrorFlag.makeFlagSet(value).toString();
				case INDEX_AKU_STATUS:
					return AkuFlag.makeFlagSet(value).toString();
				case INDEX_ZAS_STATUS:
					return ZasFlag.makeFlagSet(value).toString();
				case INDEX_BEZP_STATUS:
					return MainFuseFlag.makeFlagSet(value).toString();
				case INDEX_BEZP_ROZBICIE:
					return XFuseFlag.makeFlagSet(value).toString();
				
				case INDEX_RESERVED1:
				case INDEX_DS18B20Status:
				case INDEX_FORCE_TEST:
				case INDEX_FORCE_RESET:
				case INDEX_INTERNAL_FLAG1:
				case INDEX_INTERNAL_FLAG2:
				case INDEX_USER_WRITE_ENABLE:
					return " - ";

				case INDEX_SIEC230V:
					return Integer.toString(value&0xFF);
					
				case INDEX_OUT_U_L:			
				case INDEX_OUT_I_L:			
				case INDEX_AKU_U_L:			
				case INDEX_AKU_I_L:			
				case INDEX_AKU_REZYST_L:		
				case INDEX_AKU_TEMPERATURE_L:
				return Integer.toString(value&0xFF);
				
				case INDEX_OUT_U_H:
				case INDEX_AKU_U_H:
				case INDEX_AKU_REZYST_H:			
				case INDEX_AKU_TEMPERATURE_H:
				return Integer.toString((value&0xFF)<<8);
					
				case INDEX_OUT_I_H:
				case INDEX_AKU_I_H:
				return Integer.toString(value*256);

				case INDEX_AKU_MODE:
					// AkuMode.getEnum returns null outside 0..10, so those bytes show as "?".
					return AkuMode.getEnum(value) == null ? "?" : AkuMode.getEnum(value).toString();

				case INDEX_CALIBRATION_START:
					return "S/X";	
				case INDEX_CALIBRATION_ENABLE:
					return "W/X";
					
				case INDEX_MODEL_MS:
					// The Model getEnum methods fall back to their unknown constant, so these
					// calls never get null.
					return ModelMS.getEnum(value).toString();				
				case INDEX_MODEL_ML:
					return ModelML.getEnum(value).toString();					
				case INDEX_MODEL_MM:
					return ModelMM.getEnum(value).toString();
					
				case INDEX_AKU_CAPACITY:
					return Integer.toString(value&0xFF) + " Ah";
					
				case INDEX_OUT_OF_INDEX:
				default:
					return "?";
			}				
		}

		// take hi-part of 2-bytes
		public String getDescr(IndexTable table)
		{
			// Shows each Lo/Hi pair as one 16-bit number on its Hi entry and "~" on the Lo entry.
			// Voltage, resistance and temperature mask the high part to 0xFF00, giving 0..65535:
			// Hi 0x30 with Lo 0x39 gives 12345.
			switch (this) 
			{
				case INDEX_OUT_U_L:	
				case INDEX_OUT_I_L:	
				case INDEX_AKU_U_L:	
				case INDEX_AKU_I_L:	
				case INDEX_AKU_REZYST_L:			
				case INDEX_AKU_TEMPERATURE_L:	
					return "~";
				
				case INDEX_OUT_U_H:
					return Integer.toString(((table.get(INDEX_OUT_U_H)<<8)&0xFF00) | (table.get(INDEX_OUT_U_L)&0xFF));
				case INDEX_OUT_I_H:	
					// The current high byte is shifted without the 0xFF00 mask, so its sign is
					// kept: Hi (byte)0xFF with Lo 0x38 gives -256 | 56 = -200.
					return Integer.toString(((table.get(INDEX_OUT_I_H)<<8)) | (table.get(INDEX_OUT_I_L)&0xFF));
				
				case INDEX_AKU_U_H:
					return Integer.toString(((table.get(INDEX_AKU_U_H)<<8)&0xFF00) | (table.get(INDEX_AKU_U_L)&0xFF));
				case INDEX_AKU_I_H:	
					return Integer.toString(((table.get(INDEX_AKU_I_H)<<8)) | (table.get(INDEX_AKU_I_L)&0xFF));
					
				case INDEX_AKU_REZYST_H:						
					return Integer.toString(((table.get(INDEX_AKU_REZYST_H)<<8)&0xFF00) | (table.get(INDEX_AKU_REZYST_L)&0xFF));
				case INDEX_AKU_TEMPERATURE_H:	
					return Integer.toString(((table.get(INDEX_AKU_TEMPERATURE_H)<<8)&0xFF00) | (table.get(INDEX_AKU_TEMPERATURE_L)&0xFF));
				
				default:
					// Every other entry falls back to the single-byte rendering of its own value.
					return getDescr(table.get(this));						
			}
		}

	}
	
	/**
	 * Static, so every instance shares one layout starting at the first index element; each
	 * instance builds its own IndexTable from it.
	 */
	public static IndexMap indexMap = new IndexMap(IndexElement.INDEX_RALSATRA_STATUS);
	
	@Override
	public IndexMap getIndexMap()
	{return indexMap;
	}
	
	////////////////////////////////////////
	// Definicje slow:
	
	public enum StringElement implements PkkbString 
	{
		/**
		 * Arguments are string-table addresses 0x0a..0x14.
		 */
		STR_SERIALNO			(0x0a),	
		STR_CPUID               (0x0b),
		STR_USER				(0x0c), 
		STR_OUT					(0x0d),
		STR_AKU					(0x0e),
		STR_INTERNAL			(0x0f),
		STR_RESERVED			(0x10), 
		STR_CONFIGURATION		(0x11),
		STR_ADC_INFO			(0x12),
		STR_CALIBRATION			(0x13),
		STR_LAST_STRING			(0x14);
				
		private byte value;
		
		private StringElement(int defaultValue)
		{value = (byte)defaultValue;}

		public byte getValue()
		{return value;}

		static StringElement[] map = null;
		
		public StringElement[] getAllElements()
		{
			if (map == null)
				makeMap();
			return map;		
		}
		
		/**
		 * Returns null for addresses outside 0x0a..0x14.
		 */
		public StringElement getElement(byte value) 
		{
			for(StringElement x : getAllElements())
				if(value == x.getValue())
					return x;
			return null;
		}	
		
		public StringElement getFirstElement()
		{return STR_SERIALNO;
		}
		
		private static void makeMap() 
		{map = values();
		}
		
		public boolean isTheSameAs(PkkbString other)
		{
			if (getValue() == other.getValue())
				return true;
			return false;
		}
		
		public PkkbString tryMorph(PkkbString other)
		{return getElement(other.getValue());
		}
	}
	
	public static StringMap	stringMap = new StringMap(StringElement.STR_SERIALNO);
	
	@Override
	public StringMap getStringMap()
	{return stringMap;
	}
		
	////////////////////////////////////////
	// Definicje zawartosci
	
	public enum ErrorFlag
	{
		/**
		 * Bit positions follow the ordinal: AKU is 0x01, OUT 0x02, BEZPIECZNIKI 0x04, and so on up
		 * to INNY at 0x80.
		 */
		AKU,
		OUT,
		BEZPIECZNIKI,
		U230V,
		LADOWARKA,
		DOCIAZENIE,
		TOR_POMIAROWY,
		INNY;
		
		public int getFlagValue() 
		{return 1<<this.ordinal();
		}
		
		public boolean containsFlag(int value) 
		{ if ((value & getFlagValue())== 0x00)
					return false;
			  else
					return true;
		}
		
		/**
		 * Builds the set of flags whose bits are set, e.g. 0x0C gives {BEZPIECZNIKI, U230V}. Only
		 * bits 0..7 are tested, so a sign-extended negative byte such as (byte)0x80 still yields
		 * just {INNY}, and 0 yields an empty set equal to StanOK.
		 */
		public static EnumSet<ErrorFlag> makeFlagSet(int flags)
		{
			EnumSet<ErrorFlag> result = EnumSet.noneOf(ErrorFlag.class);
			for (ErrorFlag flag : EnumSet.allOf(ErrorFlag.class))
				if (flag.containsFlag(flags))
					result.add(flag);
			return result;
		}

		/**
		 * Awarie and Usterki split all eight flags between them, and getStatusDescr ranks any
		 * Awarie flag above any Usterki flag.
		 */
		public static final EnumSet<ErrorFlag> Awarie =
				EnumSet.of(AKU, OUT, LADOWARKA, DOCIAZENIE, TOR_POMIAROWY, INNY);
		
		public static final EnumSet<ErrorFlag> Usterki =
				EnumSet.of(BEZPIECZNIKI, U230V);

		// pusty zbior - stan OK
		public static final EnumSet<ErrorFlag> StanOK = EnumSet.noneOf(ErrorFlag.class);
	}	 	

	
	public enum AkuFlag {
		/**
		 * Same ordinal-to-bit scheme as ErrorFlag: BRAK_AKU is 0x01, through
		 * USZKODZENIE_CZUJNIKA_TEMPERATURY at 0x80.
		 */
		BRAK_AKU,
		NISKIE_NAPIECIE_AKU,           
		WYSOKIE_NAPIECIE_AKU,
		WYSOKA_REZYSTANCJA_OBWODU,
		NISKI_PRAD_DOCIAZENIA,
		WYSOKI_PRAD_DOCIAZENIA,		
		WYSOKI_PRAD_AKU,             
		USZKODZENIE_CZUJNIKA_TEMPERATURY,
		;
		
		public int getFlagValue() 
		{return 1<<this.ordinal();
		}

		public boolean containsFlag(int value) 
		{ if ((value & getFlagValue())== 0x00)
					return false;
			  else
					return true;
		}
		
		public static EnumSet<AkuFlag> makeFlagSet(int flags)
		{
			EnumSet<AkuFlag> result = EnumSet.noneOf(AkuFlag.class);
			for (AkuFlag flag : EnumSet.allOf(AkuFlag.class))
				if (flag.containsFlag(flags))
					result.add(flag);
			return result;
		}			
		
		// Awarie:
		public static final EnumSet<AkuFlag> Awarie =
				EnumSet.of(BRAK_AKU,
						WYSOKIE_NAPIECIE_AKU, WYSOKA_REZYSTANCJA_OBWODU, NISKI_PRAD_DOCIAZENIA, WYSOKI_PRAD_DOCIAZENIA, 
						WYSOKI_PRAD_AKU);  
		
		// Usterki:
		public static final EnumSet<AkuFlag> Usterki =
				EnumSet.of(NISKIE_NAPIECIE_AKU, USZKODZENIE_CZUJNIKA_TEMPERATURY);

		// pusty zbior - stan OK
		public static final EnumSet<AkuFlag> StanOK = EnumSet.noneOf(AkuFlag.class);
		
	}
	
	public enum ZasFlag 
	{
		/**
		 * Bits 0x01 through 0x80 by ordinal, decoded from INDEX_ZAS_STATUS.
		 */
		NISKIE_NAPIECIE_NA_WYJSCIU,
		WYSOKIE_NAPIECIE_NA_WYJSCIU,
		WYSOKI_PRAD_WYJSCIA,
		BRAK_NAPIECIA_230VAC,
		BRAK_BEZPIECZNIKA,
		AWARIA_MODULU_ML,
		AWARIA_MODULU_MM,
		NIEOKRESLONY_BLAD,
		;
		
		public int getFlagValue() 
		{return 1<<this.ordinal();
		}

		public boolean containsFlag(int value) 
		{ if ((value & getFlagValue())== 0x00)
					return false;
			  else
					return true;
		}
		
		public static EnumSet<ZasFlag> makeFlagSet(int flags)
		{
			EnumSet<ZasFlag> result = EnumSet.noneOf(ZasFlag.class);
			for (ZasFlag flag : EnumSet.allOf(ZasFlag.class))
				if (flag.containsFlag(flags))
					result.add(flag);
			return result;
		}
		
		
		// Awarie:
		public static final EnumSet<ZasFlag> Awarie =
				EnumSet.of(NISKIE_NAPIECIE_NA_WYJSCIU, 
						WYSOKIE_NAPIECIE_NA_WYJSCIU,
						AWARIA_MODULU_ML,
						AWARIA_MODULU_MM,
						NIEOKRESLONY_BLAD);
		
		// Usterki:
		public static final EnumSet<ZasFlag> Usterki =
				EnumSet.of(WYSOKI_PRAD_WYJSCIA, BRAK_NAPIECIA_230VAC, BRAK_BEZPIECZNIKA);

		// pusty zbior - stan OK
		public static final EnumSet<ZasFlag> StanOK = EnumSet.noneOf(ZasFlag.class);
	}
	
	///// ModelMM
	public enum ModelMM {
		/**
		 * The first argument is the model code byte, the second the current in mA used by
		 * getMaxCurrent and getShortDescr.
		 */
		MODEL_MM_1A   (0,  1000),
		MODEL_MM_2A5  (1,  2500),
		MODEL_MM_5A   (2,  5000),
		MODEL_MM_10A  (3, 10000),
		/**
		 * 255 is stored as byte -1, so getEnum((byte)0xFF) matches this constant directly, and
		 * every other unmatched code also ends here.
		 */
		MODEL_MM_unknown(255, 1000);

		private byte value;
		private int current;
		private ModelMM(int defaultValue, int defaultCurrent)
		{value = (byte)defaultValue;
		 current = defaultCurrent;
		}
		
		public byte getValue() 
		{return value;
		}
		
		public static ModelMM getEnum(byte value) 
		{
			for(ModelMM x : values())
				if(value == x.getValue())
					return x;			
			return MODEL_MM_unknown;
		}
	
		public int getMaxCurrent()
		{return current;
		}

		/**
		 * Formats mA as amps with at most one decimal: 2500 gives "2" + ".5" + "A" = "2.5A", and
		 * 10000 gives "10A". The unknown model gives "XXA" whatever its current.
		 */
		public String getShortDescr()
		{
			if (this.equals(MODEL_MM_unknown))
			return "XXA";
			
			String jedn = Integer.toString(current/1000); 
			// Only the hundreds digit of the remainder is printed, so 2500 contributes ".5" and
			// 1000 contributes nothing.
			String dzie = (current%1000)!=0 ? "." + Integer.toString((current%1000)/100) : "";
			return jedn + dzie + 'A';
		}
		
	}
	
	public enum ModelML {  
		MODEL_ML_1A   (0,   1000),  // A
		MODEL_ML_2A5  (1,   2500),
		MODEL_ML_unknown(255, 1000);  // default
		
		private byte value;
		private int current;		
		/**
		 * Shared by all ML models; ModelMS.getILadGain divides by it.
		 */
		private static final int rSenseLad_mOhm = 20;  // mOhm
		
		private ModelML(int defaultValue, int defaultCurrent)
		{value = (byte)defaultValue;
		 current = defaultCurrent;
		}
		
		public byte getValue() 
		{return value;
		}
		
		public static ModelML getEnum(byte value) 
		{
			for(ModelML x : values())
				if(value == x.getValue())
					return x;			
			return MODEL_ML_unknown;
		}

		public static int getRSense()
		{return rSenseLad_mOhm;
		}

		public int getChargeCurrent()
		{return current;
		 }
		
		public String getShortDescr()
		{
			if (this.equals(MODEL_ML_unknown))
			return "XXA";
			
			String jedn = Integer.toString(current/1000); 
			String dzie = (current%1000)!=0 ? "." + Integer.toString((current%1000)/100) : "";
			return jedn + dzie + 'A';
		}
		
	}

	
	public enum ModelMS {
		/**
		 * Code 1 selects the 5 mOhm sense resistors; code 0 and the unknown code get the 20 mOhm
		 * ones, as the constructor sets them.
		 */
		MODEL_MS_LowPower  (0),
		MODEL_MS_HiPower   (1),
		MODEL_MS_unknown(255);
	
		private byte value;

		public static final int rSenseAkuLP_mOhm = 20;
		public static final int rSenseAkuHP_mOhm =  5;

		public static final int rSenseZasLP_mOhm = 20; 
		public static final int rSenseZasHP_mOhm =  5;
		
		public static final double amplifierCurentGain = 11.0;
		public static final double curentAttenuation = 1000.0;
		public static final double voltageDivider = 11.0;
		public static final double uReference = 3.3;
		public static final int    MAX_ADC = 4096;
		public static final int rDociaz = 1000;  // w promilach tj 1,0 Ohm
		
		private int rSenseAku;
		private int rSenseZas;
		
		private ModelMS(int defaultValue)
		{value = (byte)defaultValue;
		 // value is already a byte here, so 255 arrives as -1 and takes the default branch
		 // together with 0.
		 switch (value) 
		 {
		 case 1:			
				rSenseAku = rSenseAkuHP_mOhm;
				rSenseZas = rSenseZasHP_mOhm;
				break;
			case 0:
			default:
				rSenseAku = rSenseAkuLP_mOhm;
				rSenseZas = rSenseZasLP_mOhm;
				break;
		 }
		}
		
		public byte getValue() 
		{return value;
		}
		
		public static ModelMS getEnum(byte value) 
		{
			for(ModelMS x : values())
				if(value == x.getValue())
					return x;			
			return MODEL_MS_unknown;
		}
		
		// wzmocnienie pradowe toru pomiarowego
		public int getIGain()
		{return 73242;
		}

		/**
		 * Integer division by the sense resistance in mOhm: the 5 mOhm hi-power model gives
		 * 73242/5 = 14648, the 20 mOhm low-power one gives 3662.
		 */
		public int getIAkuGain()
		{return getIGain() / rSenseAku;
		}
		
		public int getIZasGain()
		{return getIGain() / rSenseZas;
		}
		
		/**
		 * Uses the fixed 20 mOhm of ModelML whatever this model is, so the result is 3662 for
		 * every ModelMS.
		 */
		public int getILadGain()
		{return getIGain() / ModelML.getRSense();
		}
		
		public int getCurrentAttenuation()
		{return 1000;
		}
		
		public int getIDocGain()
		{return 0;
		}

		public int getRDociaz()
		{return rDociaz;
		}

	}
	
	/**
	 * The three model getters read konfig, so they reflect the last decoded configuration string,
	 * not the INDEX_MODEL_* bytes.
	 */
	public ModelMS getModelMS()
	{return konfig.getModelMS();
	}
	
	public ModelML getModelML()
	{return konfig.getModelML();
	}
	
	public ModelMM getModelMM()
	{return konfig.getModelMM();
	}
	
        ///////////////////////////////////////////
	// Konsturktor
            				
	public RALSATRA_2()
	{
		// konfig must exist before the device type is stored in it. The field initializers for
		// indexTable and stringTable have already run by this point, after the superclass
		// constructor.
		konfig = new Konfiguracja(this);

		// Ustawiamy typ
		KabeDeviceType typ = KabeDeviceType.KABE_TYP_ZAS_KBZB_38;
		konfig.setValue(Konfiguracja.KeyConfig.DeviceType,typ.getValue());
		// The same type code goes both into konfig, which getDeviceType reads, and into the index
		// table, which isConfigured checks.
		setIndex(PkkbIndexMap.INDEX_DEVICE_TYPE, (byte)typ.getValue());
		}
		
	
	// Wypelnialki
	private IndexTable indexTable = new IndexTable(indexMap);	

	@Override
	public IndexTable getIndexTable()
	{return indexTable;
	}
	
	private StringTable stringTable = new StringTable(stringMap);	

	@Override
	public StringTable getStringTable()
	{return stringTable;
	}

	////////////////////// Metody nadpisane //////////////////////////////////
	
	@Override
	public KabeDeviceType getDeviceType()
	{return KabeDeviceType.getEnum(konfig.getValue(Konfiguracja.KeyConfig.DeviceType));
	}

	/**
	 * Each flag getter decodes one status byte from the index table on every call, so the sets
	 * follow the latest index data.
	 */
	public EnumSet<ErrorFlag> getErrorFlags()
	{return ErrorFlag.makeFlagSet(getIndex(IndexElement.INDEX_RALSATRA_ERRORS));
	}
	
	public EnumSet<AkuFlag>   getAkuFlags()
	{return AkuFlag.makeFlagSet(getIndex(IndexElement.INDEX_AKU_STATUS));
	}
	
	public EnumSet<ZasFlag>   getZasFlags()
	{return ZasFlag.makeFlagSet(getIndex(IndexElement.INDEX_ZAS_STATUS));
	}

	public EnumSet<MainFuseFlag> getMainFuseFlags()
	{return MainFuseFlag.makeFlagSet(getIndex(IndexElement.INDEX_BEZP_STATUS));
	}

	public EnumSet<XFuseFlag> getXFuseFlags()
	{return XFuseFlag.makeFlagSet(getIndex(IndexElement.INDEX_BEZP_ROZBICIE));
	}

	@Override
	public String getStatusDescr(String descr)
	{
		
		// null is treated as empty. A non-empty prefix gets one space before the verdict, e.g.
		// "Zas" with the AKU error bit set gives "Zas AWARIA".
		if (descr == null) descr = "";
		if (descr.length()!=0) descr+=' ';  // narasta nam opis
		
		EnumSet<ErrorFlag> err = getErrorFlags();
		// Awarie is checked first, so a byte with both the AKU and U230V bits yields "AWARIA".
		// Since the two sets cover every flag, "OK" comes only from an error byte of zero.
		if (!Collections.disjoint(err, ErrorFlag.Awarie))
			return descr+"AWARIA";
		if (!Collections.disjoint(err, ErrorFlag.Usterki))
			return descr+"Usterka";
		
		return descr+"OK";
	}

	// wartosc 16-bit z pary indeksow Lo/Hi
	public int get2IndexesLoHi(PkkbIndex indeksLo)
	{return indexTable.getLoHi(indeksLo);
	}
	
	/**
	 * Counterpart of get2IndexesLoHi: both take the Lo index of a pair, e.g. INDEX_AKU_U_L.
	 */
	public void    set2IndexesLoHi(PkkbIndex indeksLo, int value)
	{indexTable.setLoHi(indeksLo, value);			
	}
	
	//////////////////////////////////////////////////

	 public int getAkuCapacity_mAh()
	 {return konfig.getAkuCapacity_mAh();
	 }

	 /**
	  * Whole amp-hours by integer division: 7500 mAh gives "7".
	  */
	 public String getAkuCapacityAh()
	 {return Integer.toString(konfig.getAkuCapacity_mAh() / 1000);
	 }

	 /**
	  * Reads the resistance Lo/Hi pair at addresses 26 and 27.
	  */
	 public int getAkuResistance_mOhm()
	 {return get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L);
	 }

	 public int getChargeCurrent()
	 {
		// Scales capacity by 1120/24000 in integer steps, multiplying first: 7000 mAh gives
		// 7840000 / 24000 = 326.
		int tmp = getAkuCapacity_mAh();
		tmp *= 1120;
		tmp /= 24000;
		return tmp;
	 }

	 public int getMaxUFuse()
	 {return konfig.getValue(Konfiguracja.KeyConfig.MaxUFuse);
	 }
	
	/**
	 * Copies up to ilosc consecutive index bytes starting at indeks and stops early at the end of
	 * the table. Starting at INDEX_AKU_CAPACITY with ilosc 5 yields only the bytes at 42 and 43. A
	 * null start gives null, and an ilosc of zero or less gives an empty Fifo.
	 */
	public Fifo readBlock(PkkbIndex indeks, int ilosc)
	{
		if (indeks == null)
		return null;

		Fifo result = new Fifo();
		
		while (ilosc-- > 0)
		{
			result.put(getIndex(indeks));
			indeks = indeks.getIncremented();
			if (indeks == null)
			return result;
			
		}
		return result;
	}

	/**
	 * Writes bytes from fifo to consecutive indexes until the fifo empties or ilosc reaches zero.
	 * It returns false as soon as a write has no next index after it, even when that write was the
	 * last one asked for; bytes already written stay. A negative ilosc never reaches zero, so the
	 * whole fifo is written.
	 */
	public boolean saveBlock(PkkbIndex indeks, Fifo fifo, int ilosc)
	{
		if (indeks == null)
		return false;
		
		if (fifo == null)
		return false;

		while (fifo.isNotEmpty() && ilosc != 0)
		{
			ilosc--;
			setIndex(indeks, (byte)fifo.get());
			
			indeks = indeks.getIncremented();
			if (indeks == null)
			return false;
			
		}
		return true;
	}

	// Metody dla zasilacza 'kabe'
	// Czytanie trybu pracy urzadzenia
	public AkuMode getAkuMode()
	{
		// Returns null when the mode byte is outside 0..10; getAkuModeString and getDescr show
		// that as "?".
		int mode=getIndex(IndexElement.INDEX_AKU_MODE);
		return AkuMode.getEnum(mode);
	}

	
	public  enum AkuMode {  // Tryb pracy aku
		/**
		 * Constant arguments are the codes stored at INDEX_AKU_MODE.
		 */
		AKU_START        ( 0),	// 0x00
		AKU_LADOWANIE    ( 1),	// 0x01
		AKU_KONSERWACJA  ( 2),	// 0x02
		
		AKU_OCZEKIWANIE  ( 3),	// 0x03
		AKU_PRZED_TESTEM ( 4),	// 0x04
		AKU_TEST         ( 5),	// 0x05
		AKU_PO_TESCIE    ( 6),	// 0x06
		AKU_POWROT_PO_TESCIE(7),// 0x07

		AKU_PRACA_Z_AKU  ( 8),	// 0x08
		AKU_ODLACZENIE   ( 9), 	// 0x09
		AKU_DIAGNOSTYKA  (10),	// 0x0A
		;

		private int value;
		private AkuMode(int defaultValue)
		{value = defaultValue;}

		public int getValue()
		{return value;}

		public static AkuMode getEnum(int value)
		{
			for (AkuMode x : values())
				if (value==x.getValue())
				return x;
			return null;
		}
	}

		/**
		 * Prints the constant name, e.g. AKU_TEST for code 5.
		 */
		public String getAkuModeString()
		{return getAkuMode() == null ? "?" : getAkuMode().name();}

		/// Metody nadpisane ////////////////////////////////////////

		public String getMultilineString()
		{

			// Only this device type gets the full report; any other type yields its name followed
			// by " ???".
			KabeDeviceType typ = getDeviceType();

			if (typ != KabeDeviceType.KABE_TYP_ZAS_KBZB_38)
			return typ.toString()+ " ???";
			
			// Voltages and currents are divided by 10 before Utils.getValueWithDot, while
			// resistance prints as raw mOhm.
			String result =
					getShortName()+" "+ getSubName()
					+" :"+getModelMM()+" "+getModelML()
					+" Akumulator:" + getAkuCapacityAh() + "Ah"
					+"\n"+"Napiecie wyjscia:"+Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_OUT_U_L)/10)+" V "
					+"\n"+"Prad wyjscia:"   +Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_OUT_I_L)/10)+" A "
					+"\n"+"Napiecie akumulatora:" +Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_U_L)/10)+" V "
					+"\n"+"Prad akumulatora:"   +Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_I_L)/10)+" A "
					+"\n"+"Rezystancja obwodu akumulatora:" +get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L)+" mOhm "
					+"\n"+"Siec 230V:" +(getIndex(IndexElement.INDEX_SIEC230V)>200 ? "OK" : "BRAK") 
					+"\n"+"Adres Pkkb:"+getAdres();
					
			
			return result;
		}



		/**
		 * Needs both the device-type index set to this type and a non-empty configuration string;
		 * until then getSubName shows question marks.
		 */
		public boolean isConfigured()
		{
			if (this.getIndex(PkkbIndexMap.INDEX_DEVICE_TYPE) != KabeDeviceType.KABE_TYP_ZAS_KBZB_38.getValue())
				return false;

			String config = getString(StringElement.STR_CONFIGURATION);
			if (config == null)
				return false;

			if (config.length() == 0)
				return false;
			
			return true;
		}

		///////////////////////////////////////////////////////////////////////////////
		public String getShortName()
			{return nameShort;
			}
		// modele MM+ML i pojemnosc aku, gdy brak konfiguracji - nieznane
		public String getSubName()
		{
			// For example, MODEL_MM_5A, MODEL_ML_1A and 7000 mAh give "5A+1A 7Ah".
			if (this.isConfigured())
				return getModelMM().getShortDescr() + "+" +
						getModelML().getShortDescr() + " " +
						getAkuCapacityAh() + "Ah";
				else
				return "??A+??A ??Ah";
		}
		////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public void setString(PkkbString index, String txt)
		{
			// The text is stored first, and configuration and calibration strings are then also
			// parsed into konfig. So every path that sets them, setRecord and setStringFromRecord
			// included, updates the models and capacity.
			super.setString(index, txt);

			if (index== StringElement.STR_CONFIGURATION)
			{
				Fifo fifo = new Fifo();
				fifo.putString(txt);
				konfig.decodeConfigString(fifo);
			}
			
			if (index== StringElement.STR_CALIBRATION)
			{
				Fifo fifo = new Fifo();
				fifo.putString(txt);
				konfig.decodeCalibrString(fifo);
			}
		}
		
	 @Override
	 public String getSerialNr()
	 {return getString(StringElement.STR_SERIALNO);
	 }
	
	@Override
	public boolean setStringFromRecord(RecordStructure recStructDef, Fifo fifo)
	{
		// Only RecordV1 structures are handled. Other structures and unlisted V1 record types
		// change nothing, and the method returns true in every case.
		if (recStructDef instanceof RecordV1.RecordStructV1)
		{
			RecordV1.RecordStructV1 rec = (RecordV1.RecordStructV1)recStructDef;
			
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
	 * Byte layout of a raw record. Each entry's offset plus length is the next entry's offset,
	 * from INDEX_MEM at 0x00 to STRING_Calibr ending at 0xBD + 0x25 = 226.
	 */
	public static enum RecV2Data implements RecordStructure
	{
		INDEX_MEM				(0x00, 0x2B),
		STRING_SerialNr         (0x2B, 0x15),
		STRING_CPUID            (0x40, 0x19),
		STRING_UserStr          (0x59, 0x15),
		STRING_Config           (0x6E, 0x4F),
		STRING_Calibr           (0xBD, 0x25);
		
		private int offset;
		private int length;

		private RecV2Data(int buffOffset, int strLength)
		{
			offset = buffOffset;
			length = strLength;
		}

		public int getOffset()
		{return offset;}

		public int getLength()
		{return length;}
}
	
	
	
	public boolean setRecord(List<Byte> rawBytes)
	{
		if (rawBytes == null)
		return false;

		// STRING_Calibr ends last, so this one check covers every region: a list of fewer than 226
		// bytes returns false with nothing changed.
		if (rawBytes.size() < RecV2Data.STRING_Calibr.getOffset()+RecV2Data.STRING_Calibr.getLength())
		return false;

		// indeksy, pamiec
		Fifo fifo = new Fifo();
		// The first 0x2B = 43 bytes are handed to setIndexes as one Fifo.
		for (int i = RecV2Data.INDEX_MEM.getOffset(); i < RecV2Data.INDEX_MEM.getLength()+RecV2Data.INDEX_MEM.getOffset(); i++)
		fifo.put(rawBytes.get(i));

		setIndexes(fifo);
		
		// Configuration and calibration go through setString, which also decodes them into konfig.
		initString(rawBytes, RecV2Data.STRING_Config, StringElement.STR_CONFIGURATION);
		initString(rawBytes, RecV2Data.STRING_Calibr, StringElement.STR_CALIBRATION);

		initString(rawBytes, RecV2Data.STRING_CPUID, StringElement.STR_CPUID);
		initString(rawBytes, RecV2Data.STRING_SerialNr, StringElement.STR_SERIALNO);
		initString(rawBytes, RecV2Data.STRING_UserStr, StringElement.STR_USER);
		
		return true;
	}


	/**
	 * Copies the byte range of rec into a Fifo and stores it as text via setString. Returns false
	 * without changing anything when the list is null or too short for that range.
	 */
	private boolean initString(List<Byte> rawBytes, RecordStructure rec, StringElement strElem)
	{
		if (rawBytes == null)
		return false;

		if (rawBytes.size() < rec.getOffset()+rec.getLength())
		return false;

		Fifo fifo = new Fifo();
		for (int i = rec.getOffset(); i < rec.getLength() + rec.getOffset(); i++)
		fifo.put(rawBytes.get(i));
		setString(strElem, fifo.getAsString());

		return true;
	}
	
	/**
	 * Identifies the device by its CPUID string, not by its serial number.
	 */
	@Override
	public String getUniqueID()
	{return this.getString(StringElement.STR_CPUID);
	}

	@Override
	public String getUserString()
	{return getString(StringElement.STR_USER);
	}
	
	public static enum MainFuseFlag
	{
		/**
		 * Bit 0x01 marks the fuse module as present; bits 0x02 and 0x04 report the two main fuses
		 * as OK.
		 */
		JEST_MODUL_BEZPIECZNIKOW,
		GLOWNY_BEZPIECZNIK1_OK,
		GLOWNY_BEZPIECZNIK2_OK,
		;

		public int getFlagValue() 
		{return 1<<this.ordinal();
		}

		public boolean containsFlag(int value) 
		{ if ((value & getFlagValue())== 0x00)
					return false;
			  else
					return true;
		}
		
		public static EnumSet<MainFuseFlag> makeFlagSet(int flags)
		{
			EnumSet<MainFuseFlag> result = EnumSet.noneOf(MainFuseFlag.class);
			for (MainFuseFlag flag : EnumSet.allOf(MainFuseFlag.class))
				if (flag.containsFlag(flags))
					result.add(flag);
			return result;
		}		
		
		/**
		 * Needs both main-fuse OK bits; JEST_MODUL_BEZPIECZNIKOW plays no part.
		 */
		public static boolean isOk(EnumSet<MainFuseFlag> flagSet)
		{
			if (flagSet.contains(GLOWNY_BEZPIECZNIK1_OK) && flagSet.contains(GLOWNY_BEZPIECZNIK2_OK))
				return true;
			else
				return false;
		}
		
		/**
		 * Lists each main fuse whose OK bit is missing: a set holding only GLOWNY_BEZPIECZNIK1_OK
		 * gives "Uszkodzone:B2 ".
		 */
		public static String getErrString(EnumSet<MainFuseFlag> flagSet)
		{
			if (isOk(flagSet))
				return "Sprawne";
			else
			{
				String result = "Uszkodzone:";
				result += flagSet.contains(MainFuseFlag.GLOWNY_BEZPIECZNIK1_OK) ? "" : "B1 ";
				result += flagSet.contains(MainFuseFlag.GLOWNY_BEZPIECZNIK2_OK) ? "" : "B2 ";
				return result;
			}
		}
		
	}
	
	public static enum XFuseFlag
	{
		/**
		 * BEZPIECZNIK1 through BEZPIECZNIK8 map to bits 0x01 through 0x80 of INDEX_BEZP_ROZBICIE.
		 */
		BEZPIECZNIK1,
		BEZPIECZNIK2,
		BEZPIECZNIK3,
		BEZPIECZNIK4,
		BEZPIECZNIK5,
		BEZPIECZNIK6,
		BEZPIECZNIK7,
		BEZPIECZNIK8,
		;

		public int getFlagValue() 
		{return 1<<this.ordinal();
		}

		public boolean containsFlag(int value) 
		{ if ((value & getFlagValue())== 0x00)
					return false;
			  else
					return true;
		}
		
		public static EnumSet<XFuseFlag> makeFlagSet(int flags)
		{
			EnumSet<XFuseFlag> result = EnumSet.noneOf(XFuseFlag.class);
			for (XFuseFlag flag : EnumSet.allOf(XFuseFlag.class))
				if (flag.containsFlag(flags))
					result.add(flag);
			return result;
		}

		/**
		 * Empty set; getErrorDescr compares against it to decide whether the extra fuse module
		 * reports no blown fuse.
		 */
		public static EnumSet<XFuseFlag> sprawne = EnumSet.noneOf(XFuseFlag.class);
		public static String getUszkodzone(EnumSet<XFuseFlag> flags)
		{
			StringBuilder result = new StringBuilder();
			// A set bit is a blown fuse, so the set flags are listed. Numbers are 1-based: only
			// BEZPIECZNIK3 set gives "3 ", and no bit set gives "brak".
			if (flags.isEmpty())
			return "brak";
			for (XFuseFlag xFuseFlag : flags)
			{result.append((xFuseFlag.ordinal()+1) +" ");}
			return result.toString();
		}
		
		
	}

	////////////////////////// OP ////////////////////////////////
	
	public String getErrorDescr(InfoComplexity cmpl)
	{
		// Sections are prepended to result, so each later case lands in front of the earlier ones,
		// and the status line is added last at the very front.
		String result = "";
		
		EnumSet<ErrorFlag> err = getErrorFlags();
		String errors = "Status: " + (err.isEmpty() ? "OK" : "Błędy: " + err.toString());
		
		EnumSet<AkuFlag> errAku = getAkuFlags();
		EnumSet<ZasFlag> errZas = getZasFlags();
		EnumSet<MainFuseFlag> mainFuse = getMainFuseFlags();
		
		// DETAILS falls through into NORMAL and BRIEF adds nothing. The final DETAILS order is
		// status, main fuses, extra module, battery, supply, and BRIEF returns only the status
		// line.
		switch (cmpl)
		{
		case BRIEF:
			break;
			
		case DETAILS:
			String aku = "<br>Aku " + (errAku.isEmpty() ? "OK" : "Błędy: " + errAku.toString());
			String zas = "<br>Zasilanie " + (errZas.isEmpty() ? "OK" : "Błędy: " + errZas.toString());
			result = zas + result;
			result = aku + result;
			// bez break - przechodzi do NORMAL
			
		case NORMAL:
			String fuse = "<br>Bezp. Główne.: " + MainFuseFlag.getErrString(getMainFuseFlags());
			EnumSet<XFuseFlag> errXFuse = getXFuseFlags();
			String xfuse = "<br>Mod.Wyj.Dod.: ";
			// Extra fuse states are shown only when the presence bit is set; otherwise the module
			// is reported as not installed, whatever its byte holds.
			if (mainFuse.contains(MainFuseFlag.JEST_MODUL_BEZPIECZNIKOW))
			xfuse += errXFuse.equals(XFuseFlag.sprawne) ? "OK." : " niesprawne:"
					+ XFuseFlag.getUszkodzone(errXFuse);
			else
			xfuse += "niezainstalowany;";
			
			result = xfuse + result;
			result = fuse  + result;			
		}
		
		result = errors + result;
		return result;
	}

	/**
	 * Shows a thousandths value with one rounded decimal, using the default locale's separator:
	 * 12345 gives "12.3" under an English locale.
	 */
	private String miliValueWithDot(int val)
	{
		Double dval = (double)val / 1000;
		return String.format("%1$.1f", dval);
	}

	public String getInfoDescr(InfoComplexity cmpl)
	{
		String result = "";

		String confStr = "<br>Konfig:" + Utils.splitLongString(getString(StringElement.STR_CONFIGURATION), 8);
		String calibStr = "<br>Kalibr:" + Utils.splitLongString(getString(StringElement.STR_CALIBRATION), 8);
		
		// All five values are read at every level, even BRIEF, which returns an empty string.
		int uOut = get2IndexesLoHi(IndexElement.INDEX_OUT_U_L);
		int uAku = get2IndexesLoHi(IndexElement.INDEX_AKU_U_L);
		int iOut = get2IndexesLoHi(IndexElement.INDEX_OUT_I_L);
		int iAku = get2IndexesLoHi(IndexElement.INDEX_AKU_I_L);
		int rAku = getAkuResistance_mOhm();
		
		String valsStr = "<br>Napięcia: wyj: " + miliValueWithDot(uOut) + "V; aku:" + miliValueWithDot(uAku) + "V;";
		String prady =   "<br> Prądy: wyj: " + miliValueWithDot(iOut) + "A; aku:" + miliValueWithDot(iAku) + "A; ";
		// From 300 mOhm the value is bold, and from 1000 it is replaced by a fixed text: 450 gives
		// "<B>450mΩ</B>", and 1200 gives "<B>pow. 1.0 Ω</B>".
		String rezystAku ="<br>Rezyst. aku:" + (rAku >= 300 ? "<B>" : "") + 
				(rAku >= 1000 ? "pow. 1.0 Ω" : rAku + "mΩ") + 
				(rAku >= 300 ? "</B>" : "");
		
		// kolejne sekcje dopisywane na poczatek wyniku, DETAILS przechodzi do NORMAL
		switch (cmpl)
		{
		// Because each step prepends, the final DETAILS order is voltages, currents, resistance,
		// calibration, configuration.
		case DETAILS:
			result = confStr + result;
			result = calibStr + result;
		case NORMAL:
			valsStr = valsStr + prady + rezystAku;
			result = valsStr + result;
		case BRIEF:
		}

		return result;
	}

	// zawsze zwraca true
	@Override
	public boolean updateFromConfig()
	{
		{return true;}
	}	
}
