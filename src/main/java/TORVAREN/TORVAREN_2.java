/*
 * Represents one device of type KBZB-39 whose state lives in a per-instance byte register table
 * keyed by IndexElement codes and a string table keyed by StringElement codes. Raw records come in
 * through setRecord or setStringFromRecord, which split the bytes into registers and strings.
 * Storing the configuration string through setString also decodes it into the Konfiguracja object,
 * which then supplies the model, the voltage version and the battery capacity. Nested enums turn
 * register bytes into flag sets, models and modes. The description methods combine these with
 * low/high register pairs into plain-text and HTML summaries.
 */
package TORVAREN;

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

public class TORVAREN_2  extends PkkbDevice{

	private static final long serialVersionUID = 2L;
	public final static String nameShort = "KBZB-39";
	public Konfiguracja konfig;
	/**
	 * The maps describe the register and string layout once for all instances, while each instance
	 * builds its own tables over them, so values never mix between devices.
	 */
	public static IndexMap indexMap = new IndexMap(IndexElement.values()[0]);
	public static StringMap stringMap = new StringMap(StringElement.values()[0]);
	private IndexTable indexTable = new IndexTable(indexMap);
	private StringTable stringTable = new StringTable(stringMap);

	public IndexMap getIndexMap(){
		return indexMap;
	}
	
	public StringMap getStringMap(){
		return stringMap;
	}
	
	@Override
	public IndexTable getIndexTable(){
		return indexTable;
	}

	@Override
	public StringTable getStringTable() {
		return stringTable;
	}
	
	//konstruktor
	public TORVAREN_2(){
		// konfig is created first because most getters delegate to it; the device type is written
		// both into the configuration and into the generic device-type register, and isConfigured
		// later compares that register.
		this.konfig = new Konfiguracja(this);
		KabeDeviceType typ = KabeDeviceType.KABE_TYP_ZAS_KBZB_39;
		konfig.setValue(Konfiguracja.KeyConfig.DeviceType, typ.getValue());
		setIndex(PkkbIndexMap.INDEX_DEVICE_TYPE,  (byte) typ.getValue());
	}

	public int getAkuCapacity_mAh(){
		return konfig.getAkuCapacity_mAh();
	}
	
	public String getAkuCapacityAh(){
		// Integer division truncates, so 7500 mAh is reported as "7".
		return Integer.toString(konfig.getAkuCapacity_mAh()/1000);
	}
	
	public int getAkuResistance_mOhm(){
		// Reads the register pair starting at the low byte INDEX_AKU_REZYST_L (26) with its high
		// byte at 27.
		return get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L);
	}
		
	@Override
	//zwraca typ zasilacza zapisany w konfiguracji
	public KabeDeviceType getDeviceType(){
		// The type comes from the configuration, not from the device-type register that the
		// constructor also sets.
		return KabeDeviceType.getEnum(konfig.getValue(Konfiguracja.KeyConfig.DeviceType));
	}
	
	public ModelMS getModelMS(){
		return konfig.getModelMS();
	}
	
	public ModelMM getModelMM(){
		return konfig.getModelMM();
	}

	//zwraca wartosc pradu ladowania wyliczona z pojemnosci akumulatora (1120/24000 pojemnosci w mAh)
	public int getChargeCurrent() {
		// Works out capacity*1120/24000 in int arithmetic with truncation, e.g. 7000 mAh gives
		// 7840000/24000 = 326; the intermediate product overflows int above about 1917000 mAh.
		int tmp = getAkuCapacity_mAh();
		tmp = tmp * 28 * 40;
		tmp = tmp / (600 * 40);
		return tmp;
	}


	/**
	 * zwraca wartosc napiecia dla przeciwzwarciowego bezpiecznika topikowego, zapisana w konfiguracji
	 */
	public int getMaxUFuse(){
		return konfig.getValue(Konfiguracja.KeyConfig.MaxUFuse);
	}
	
	//*************bity flag****************
	public static enum ErrorFlag {
		AKU,
		OUT,
		BEZPIECZNIKI,
		U230V,
		LADOWARKA,
		DOCIAZENIE,
		TOR_POMIAROWY,
		INNY;

		public final static EnumSet<ErrorFlag> Awarie = EnumSet.of(
				AKU,OUT,LADOWARKA,DOCIAZENIE,TOR_POMIAROWY,INNY
				);
		public final static EnumSet<ErrorFlag> Usterki = EnumSet.of(
				BEZPIECZNIKI,U230V
				);
		public final static EnumSet<ErrorFlag> StanOK = EnumSet.noneOf(ErrorFlag.class);

		/**
		 * For example U230V has ordinal 3, so its flag value is 8.
		 */
		public int getFlagValue(){return 1<<this.ordinal();}
		public boolean containsFlag(int value){
			if((this.getFlagValue()&value)!=0)
				return true;
			else
				return false;
		}
		public static EnumSet<ErrorFlag> makeFlagSet(int flags){
			EnumSet<ErrorFlag> result = EnumSet.noneOf(ErrorFlag.class);
			// Tests every constant against the raw value, e.g. 0x05 yields AKU and BEZPIECZNIKI;
			// bits above the eighth never match a constant and are ignored.
			for(ErrorFlag flag : EnumSet.allOf(ErrorFlag.class))
				if(flag.containsFlag(flags))
					result.add(flag);
			return result;
		}
	}	;

	/**
	 * Same bit scheme as ErrorFlag, decoding INDEX_AKU_STATUS; six constants are in Awarie and two
	 * in Usterki, with each constant in exactly one.
	 */
	public static enum AkuFlag {
		BRAK_AKU,
		NISKIE_NAPIECIE_AKU,  
		WYSOKIE_NAPIECIE_AKU,
		WYSOKA_REZYSTANCJA_OBWODU,
		NISKI_PRAD_DOCIAZENIA,
		WYSOKI_PRAD_DOCIAZENIA,
		WYSOKI_PRAD_AKU,
		USZKODZENIE_CZUJNIKA_TEMPERATURY,
		;

		public final static EnumSet<AkuFlag> Awarie = EnumSet.of(
				BRAK_AKU,
				WYSOKIE_NAPIECIE_AKU,
				WYSOKA_REZYSTANCJA_OBWODU,
				NISKI_PRAD_DOCIAZENIA,
				WYSOKI_PRAD_DOCIAZENIA,
				WYSOKI_PRAD_AKU
				);
		public final static EnumSet<AkuFlag> Usterki = EnumSet.of(
				NISKIE_NAPIECIE_AKU,
				USZKODZENIE_CZUJNIKA_TEMPERATURY
				);
		public final static EnumSet<AkuFlag> StanOK = EnumSet.noneOf(AkuFlag.class);

		public int getFlagValue(){return 1<<this.ordinal();}
		public boolean containsFlag(int value){
			if((this.getFlagValue()&value)!=0)
				return true;
			else
				return false;
		}
		public static EnumSet<AkuFlag> makeFlagSet(int flags){
			EnumSet<AkuFlag> result = EnumSet.noneOf(AkuFlag.class);
			for(AkuFlag flag : EnumSet.allOf(AkuFlag.class))
				if(flag.containsFlag(flags))
					result.add(flag);
			return result;
		}
	}	;

	/**
	 * Same bit scheme, decoding INDEX_ZAS_STATUS; five constants are in Awarie and three in
	 * Usterki, with no constant left out.
	 */
	public static enum ZasFlag {
		NISKIE_NAPIECIE_NA_WYJSCIU,  
		WYSOKIE_NAPIECIE_NA_WYJSCIU,
		WYSOKI_PRAD_WYJSCIA,
		BRAK_NAPIECIA_230VAC,
		BRAK_BEZPIECZNIKA,
		AWARIA_KLUCZA,
		AWARIA_MODULU_MM,
		NIEOKRESLONY_BLAD;

		public final static EnumSet<ZasFlag> Awarie = EnumSet.of(
				NISKIE_NAPIECIE_NA_WYJSCIU,
				WYSOKIE_NAPIECIE_NA_WYJSCIU,
				AWARIA_KLUCZA,
				AWARIA_MODULU_MM,
				NIEOKRESLONY_BLAD
				);
		public final static EnumSet<ZasFlag> Usterki = EnumSet.of(
				WYSOKI_PRAD_WYJSCIA,
				BRAK_NAPIECIA_230VAC,
				BRAK_BEZPIECZNIKA
				);
		public final static EnumSet<ZasFlag> StanOK = EnumSet.noneOf(ZasFlag.class);

		public int getFlagValue(){return 1<<this.ordinal();}
		public boolean containsFlag(int value){
			if((this.getFlagValue()&value)!=0)
				return true;
			else
				return false;
		}
		public static EnumSet<ZasFlag> makeFlagSet(int flags){
			EnumSet<ZasFlag> result = EnumSet.noneOf(ZasFlag.class);
			for(ZasFlag flag : EnumSet.allOf(ZasFlag.class))
				if(flag.containsFlag(flags))
					result.add(flag);
			return result;
		}
	}	;

	//bity stanu bezpiecznikow glownych
	//jesli wszystko ok - ustawione oba bity *_OK
	public static enum MainFuseFlag {
		/**
		 * UNUSED holds bit 0, so the fuse bits are 0x02 and 0x04 and a raw value of 0x06 means
		 * both fuses are OK.
		 */
		UNUSED,
		GLOWNY_BEZPIECZNIK1_OK,
		GLOWNY_BEZPIECZNIK2_OK
		;

		public int getFlagValue(){return 1<<this.ordinal();}
		public boolean containsFlag(int value){
			if((this.getFlagValue()&value)!=0)
				return true;
			else
				return false;
		}
		public static EnumSet<MainFuseFlag> makeFlagSet(int flags){
			EnumSet<MainFuseFlag> result = EnumSet.noneOf(MainFuseFlag.class);
			for(MainFuseFlag flag : EnumSet.allOf(MainFuseFlag.class))
				if(flag.containsFlag(flags))
					result.add(flag);
			return result;
		}

		public static boolean isOk(EnumSet<MainFuseFlag> flagSet) {
			if(flagSet.contains(GLOWNY_BEZPIECZNIK1_OK)&&flagSet.contains(GLOWNY_BEZPIECZNIK2_OK))
				return true;
			else
				return false;
		}
		
		public static String getErrString(EnumSet<MainFuseFlag> flagSet) {
			// Lists each fuse whose OK bit is missing, e.g. raw 0x02 gives "Uszkodzone:B2 " with a
			// trailing space, and an empty set gives "Uszkodzone:B1 B2 ".
			if(isOk(flagSet)) return "Sprawne";
			String result="Uszkodzone:";
			result += flagSet.contains(GLOWNY_BEZPIECZNIK1_OK)? "" : "B1 ";
			result += flagSet.contains(GLOWNY_BEZPIECZNIK2_OK)? "" : "B2 ";
			return result;
		}
	}	;

	//*****************modele i wersje**************************************	
	public static enum ModelMS { //1 jako hipower, 0 jako lowpower
		MODEL_MS_LowPower(0),
		MODEL_MS_HiPower(1),
		/**
		 * 0xff cast to byte is -1, which getEnum matches for a raw 0xff byte; it is also the
		 * fallback for any code that matches no constant.
		 */
		MODEL_MS_unknown((byte) 0xff);	
		//rezystory pomiaru pradu
		public final static int rSenseAkuLP_mOhm = 20;
		public final static int rSenseAkuHP_mOhm = 5;
		public final static int rSenseZasLP_mOhm = 20;
		public final static int rSenseZasHP_mOhm = 5;
		//wzmocnienie wzmacniacza pomiaru pradu
		public final static double amplifierCurentGain = 11.f;
		public final static double curentAttenuation = 1000.0;
		public final static double voltageDivider = 11.0f;
		public final static double uReference = 3.3;
		//wartosc zliczen przy Vref
		public final static int MAX_ADC = 4096;
		//rezystancja dociazenia
		public final static int rDociaz = 1000; 
		
		ModelMS(int defaultValue){
			this.value = (byte) defaultValue;
			// Only code 1 selects the 5 mOhm sense resistors; every other code, the unknown model
			// included, gets 20 mOhm.
			switch(value){
			case 1: {rSenseAku = rSenseAkuHP_mOhm; rSenseZas = rSenseZasHP_mOhm; break;}
			default:{rSenseAku = rSenseAkuLP_mOhm; rSenseZas  = rSenseZasLP_mOhm;break;}
			}		
		}
		private byte value;
		private int rSenseAku;
		private int rSenseZas;
		public byte getValue() {return value;}
		
		public static ModelMS getEnum(byte value) {
			for(ModelMS x : values()){
				if (value == x.getValue()) return x;
			}
			return MODEL_MS_unknown;
		}
		//calkowite wzmocnienie toru pomiaru pradu
		public int getIGain(){
			return 73242; 
		}
		public int getIAkuGain(){
			// Divides the fixed total gain by the sense resistor, giving 73242/5 = 14648 for code
			// 1 and 73242/20 = 3662 otherwise; the zas gain below works the same way.
			return getIGain() / rSenseAku;
		}
		public int getIZasGain(){
			return getIGain() / rSenseZas;
		}
		public int getCurrentAttenuation() {
			return (int) curentAttenuation;
		}
		public int getIDocGain(){
			return 0;
		}
		public int getRDociaz(){
			return rDociaz;
		}

	};

	public static enum ModelVersionVolt { //wersja napieciowa 12V/24V
		WERSJA_24V(0,24000),
		WERSJA_12V(1,12000);
		private byte value;
		private int volt;
		ModelVersionVolt(int defaultValue,int defaultVolt){this.value = (byte) defaultValue;volt = defaultVolt;}
		public byte getValue() {return value;}
		
		public static ModelVersionVolt getEnum(byte value) {
			for(ModelVersionVolt x : values()){
				if (value == x.getValue()) return x;
			}
			// Unmatched codes fall back to WERSJA_24V rather than to an unknown marker.
			return WERSJA_24V;
		}
		public int getVoltage_mV(){
			return volt;
		}
		public String getShortDescr(){
			if (this.equals(WERSJA_24V)) return "24V";
			if (this.equals(WERSJA_12V)) return "12V";
			return "??V";
		}

	};

	public static enum ModelMM { // wersje modelu modulu zasilacza
		MODEL_M35W(1,1200  ),
		MODEL_M50W(2,1800  ),
		MODEL_M75W(3,2700  ),
		MODEL_M100W(4,3700 ),
		MODEL_M150W(5,5500 ),
		MODEL_M240W(6,8800 ),
		/**
		 * The unknown model still reports 1000 mA as its maximum current.
		 */
		MODEL_MM_unknown((byte) 0xff,1000);
		private byte value;
		//maksymalny prad modulu w mA
		private int current;
		ModelMM(int defaultValue,int defaultCurrent){
			this.value = (byte) defaultValue;
			current = defaultCurrent;
		}
		public byte getValue() {return value;}
		
		public static ModelMM getEnum(byte value) {
			for(ModelMM x : values()){
				if (value == x.getValue()) return x;
			}
			return MODEL_MM_unknown;
		}
		public int getMaxCurrent(){
			return current;
		}
		public String getShortDescr(){
			if (this.equals(MODEL_MM_unknown)) return "XXA";
			String jedn = Integer.toString(current / 1000);
			// Keeps whole amperes plus only the hundreds digit, e.g. 1800 gives "1.8A", 1250 would
			// give "1.2A", and an exact multiple of 1000 gets no fraction.
			String dzie = (current % 1000 == 0)? "" : "." + Integer.toString(current % 1000 / 100);
			return jedn + dzie + 'A';
		}
	};

	/**
	 * Codes run without gaps from 10 to 43, so getIncremented walks every register in order;
	 * INDEX_OUT_OF_INDEX is the end marker, whose successor code 44 resolves to null and stops
	 * readBlock and saveBlock.
	 */
	public enum IndexElement implements PkkbIndex{
		//stan urzadzenia
		INDEX_TORVAREN_STATUS(10),
		//flagi bledow ogolnych
		INDEX_TORVAREN_ERRORS(11),
		//flagi stanu akumulatora
		INDEX_AKU_STATUS(12),
		//flagi stanu zasilacza
		INDEX_ZAS_STATUS(13),
		//flagi stanu bezpiecznikow glownych
		INDEX_BEZP_STATUS(14),
		INDEX_RESERVED0(15),  
		INDEX_RESERVED1(16),  
		//obecnosc sieci 230V
		INDEX_SIEC230V(17),
		INDEX_OUT_U_L(18),
		INDEX_OUT_U_H(19),
		INDEX_OUT_I_L(20),
		INDEX_OUT_I_H(21),
		INDEX_AKU_U_L(22),
		INDEX_AKU_U_H(23),
		INDEX_AKU_I_L(24),
		INDEX_AKU_I_H(25),
		//rezystancja obwodu akumulatora w mOhm
		INDEX_AKU_REZYST_L(26), 
		INDEX_AKU_REZYST_H(27),
		INDEX_AKU_TEMPERATURE_L(28),
		INDEX_AKU_TEMPERATURE_H(29),
		INDEX_RESERVED2(30),	
		//aktualny tryb pracy akumulatora
		INDEX_AKU_MODE(31),
		INDEX_FORCE_TEST(32),
		INDEX_FORCE_RESET(33),
		INDEX_INTERNAL_FLAG1(34),
		INDEX_INTERNAL_FLAG2(35),
		INDEX_CALIBRATION_START(36),
		INDEX_CALIBRATION_ENABLE(37),
		INDEX_USER_WRITE_ENABLE(38),
 		INDEX_MODEL_MS(39),  //indeks z enumeratorem modelu MS
		INDEX_RESERVED3(40),
		INDEX_MODEL_MM(41),  //indeks z enumeratorem modelu MM
		INDEX_AKU_CAPACITY(42), //pojemnosc akumulatora w Ah

		INDEX_OUT_OF_INDEX(43); //marker konca indeksow

		private byte value;
		
		IndexElement(int defaultValue){this.value = (byte) defaultValue;}
		
		@Override
		public byte getValue() {return value;}

		/**
		 * Lazily cached copy of values(), shared by all constants; getElement searches it linearly
		 * and returns null for any code outside 10..43.
		 */
		static IndexElement[] map = null;
		public IndexElement[] getAllElements(){
			if (map == null) makeMap();
			return map;
		}
		
		public IndexElement getElement(byte value){
			for(IndexElement x : getAllElements()){
				if (value == x.getValue()) return x;
			}
			return null;
		}

		public IndexElement getFirstElement(){
			return INDEX_TORVAREN_STATUS;
		}

		public IndexElement getIncremented(){
			return getElement((byte)(getValue()+1));
		}
		
		private static void makeMap(){
			map = IndexElement.values();
		}
		public PkkbIndex getLastElement(){
			return INDEX_OUT_OF_INDEX;
		}
		
		public boolean isTheSameAs(PkkbIndex other){
			if(this.getValue() == other.getValue())	return true;
			else return false;
		}
		
		public PkkbIndex tryMorph(PkkbIndex other){
			// Converts another PkkbIndex implementation to the constant with the same byte code,
			// or to null if there is none.
			return getElement(other.getValue());
		}
		
		/**
		 * Renders a single register byte: flag registers become flag-set names, low bytes are
		 * shown unsigned, and high bytes of voltage, resistance and temperature are shown unsigned
		 * and shifted (0x01 gives "256"); current high bytes keep their sign (0xFF gives "-256"),
		 * and unlisted codes such as the reserved ones give "?".
		 */
		public String getDescr(byte value){
						
			switch(this){
			case INDEX_TORVAREN_STATUS:   return ErrorFlag.makeFlagSet(value).toString();
			case INDEX_TORVAREN_ERRORS:   return ErrorFlag.makeFlagSet(value).toString();
			case INDEX_AKU_STATUS:  	return AkuFlag.makeFlagSet(value).toString();
			case INDEX_ZAS_STATUS: 		return ZasFlag.makeFlagSet(value).toString();
			case INDEX_BEZP_STATUS:  	return MainFuseFlag.makeFlagSet(value).toString();
			case INDEX_OUT_I_L: 
			case INDEX_OUT_U_L: 
			case INDEX_AKU_U_L:
			case INDEX_AKU_I_L:
			case INDEX_AKU_REZYST_L: 
			case INDEX_AKU_TEMPERATURE_L: 
								   	return Integer.toString(value & 0x00ff);			
								 	
			case INDEX_OUT_U_H: 
			case INDEX_AKU_U_H: 
			case INDEX_AKU_REZYST_H:
			case INDEX_AKU_TEMPERATURE_H:
									return Integer.toString((value & 0x00ff)<<8);	
			case INDEX_OUT_I_H:
			case INDEX_AKU_I_H:
									return Integer.toString(value<<8);	
			case INDEX_RESERVED1:	return " - ";	
			case INDEX_SIEC230V:    return Integer.toString(value & 0x00ff);	
			// The byte is sign-extended before the lookup, and any code that AkuMode does not
			// define, such as 12, prints "?".
			case INDEX_AKU_MODE:	return AkuMode.getEnum(value) == null ? "?" : AkuMode.getEnum(value).toString(); 
			case INDEX_FORCE_TEST:
			case INDEX_FORCE_RESET:	return " - ";		
			case INDEX_INTERNAL_FLAG1:
		    case INDEX_INTERNAL_FLAG2: return " - ";	
			case INDEX_CALIBRATION_START: return "S/X";	
			case INDEX_CALIBRATION_ENABLE:return "W/X";
			case INDEX_USER_WRITE_ENABLE:return " - ";
			case INDEX_MODEL_MS: return ModelMS.getEnum(value).toString(); 
			case INDEX_MODEL_MM: return ModelMM.getEnum(value).toString(); 			
			case INDEX_AKU_CAPACITY: return (Integer.toString(value & 0x00ff) + " Ah"); 						
			default: return "?";
			}
		}
		
		/**
		 * Shows each 16-bit pair once, on its high register, and returns "~" for the low one; for
		 * example high 0x12 with low 0x34 gives 4660. Voltage, resistance and temperature are
		 * masked to 0..65535, while current pairs skip the 0xff00 mask so any sign bits of the
		 * shifted high value stay.
		 */
		public String getDescr(IndexTable table){
			
			switch(this){
			case INDEX_OUT_U_L: return "~"; //nie wyswietlaj	
			case INDEX_OUT_I_L: return "~"; //nie wyswietlaj	
			case INDEX_AKU_U_L:    return "~";	
			case INDEX_AKU_I_L:    return "~";	
			case INDEX_AKU_REZYST_L: return "~";	
			case INDEX_AKU_TEMPERATURE_L: return "~";	
			case INDEX_OUT_U_H: return Integer.toString((0xff00 & (table.get(INDEX_OUT_U_H)<<8)) | (0x00ff & table.get(INDEX_OUT_U_L)) );				
			case INDEX_OUT_I_H: return Integer.toString((table.get(INDEX_OUT_I_H)<<8) | (0x00ff & table.get(INDEX_OUT_I_L)) );
			case INDEX_AKU_U_H: return Integer.toString((0xff00 & (table.get(INDEX_AKU_U_H)<<8)) | (0x00ff & table.get(INDEX_AKU_U_L))		  );
			case INDEX_AKU_I_H: return Integer.toString((table.get(INDEX_AKU_I_H)<<8) | (0x00ff & table.get(INDEX_AKU_I_L))		  		  );
			case INDEX_AKU_REZYST_H: return Integer.toString((0xff00 & (table.get(INDEX_AKU_REZYST_H)<<8)) | (0x00ff & table.get(INDEX_AKU_REZYST_L)) );
			case INDEX_AKU_TEMPERATURE_H: return Integer.toString((0xff00 & (table.get(INDEX_AKU_TEMPERATURE_H)<<8)) | (0x00ff & table.get(INDEX_AKU_TEMPERATURE_L)) );

			// All other registers fall back to the single-byte rendering of their stored value.
			default: return getDescr(table.get(this));
			}
		}
			 		

	};

	//uklad danych w rekordzie V2: przesuniecie i dlugosc kazdego bloku
	public enum RecV2Data implements RecordStructure{
		//dane z bloku indexow
		INDEX_MEM(0,43+0),
		//dane z bloku Stringow
		STRING_SerialNr(INDEX_MEM.getOffset()+INDEX_MEM.getLength(),20+1),
		STRING_CPUID(STRING_SerialNr.getOffset()+STRING_SerialNr.getLength(),          		24+1),
		STRING_UserStr(STRING_CPUID.getOffset()+STRING_CPUID.getLength(),          			20+1),
		STRING_Config(STRING_UserStr.getOffset()+STRING_UserStr.getLength(),           		78+1),
		STRING_Calibr(STRING_Config.getOffset()+STRING_Config.getLength(),             		36+1),
		;
		
		private int offset;
		private int length;

		private RecV2Data(int buffOffset, int strLength){
			offset = buffOffset;
			length = strLength;
		}
		@Override public int getOffset(){return offset;}
		@Override public int getLength(){return length;}
	}

	
	/**
	 * String codes run from 10 to 20 with STR_LAST_STRING as the end marker; getElement returns
	 * null for other codes.
	 */
	public static enum StringElement implements PkkbString{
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
		STR_LAST_STRING(20);	//koniec liczenia indeksu stringów
		
		private byte value;

		StringElement(int defaultValue){this.value = (byte) defaultValue;}

		@Override
		public byte getValue() {return value;}
		
		static StringElement[] map = null;
		public StringElement[] getAllElements(){
			if (map == null) makeMap();
			return map;
		}
		
		public StringElement getElement(byte value){
			for(StringElement x : getAllElements()){
				if (value == x.getValue()) return x;
			}
			return null;
		}

		public StringElement getFirstElement(){
			return STR_SERIALNO;
		}
		
		private static void makeMap(){
			map = StringElement.values();
		}
		

		public boolean isTheSameAs(PkkbString other){
			if(this.getValue() == other.getValue())	return true;
			else return false;
		}
		
		public PkkbString tryMorph(PkkbString other){
			return getElement(other.getValue());
		}
	}

	/**
	 * Codes 0..11 and 20..23 are defined; getEnum returns null for the gap and for anything else,
	 * so callers print "?".
	 */
	public static enum AkuMode{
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
		AKU_AWARIA(23),
		;
		private int value;
		AkuMode(int defaultValue){value = defaultValue;}
		public int getValue(){return value;}
		public static AkuMode getEnum(int value) {
			for(AkuMode x : values()){
				if (value == x.getValue()) return x;
			}
			return null;
		}
	}

	@Override
	public String getShortName() {return nameShort;}

	@Override
	public String getSubName() {
		// For example the 50 W module with 24 V and 7000 mAh gives "1.8A 24V 7Ah"; devices not yet
		// configured get a fixed placeholder.
		return isConfigured()	? getModelMM().getShortDescr() +  " " + getVersionVolt().getShortDescr() + " " +
					getAkuCapacityAh() + "Ah"
								: "??A+??A ??Ah";		
	}

	public ModelVersionVolt getVersionVolt() {
		// Falls back to 24V when no configuration object exists.
		if(this.konfig == null) return ModelVersionVolt.WERSJA_24V;
		return this.konfig.getVersionVolt();
	}

	@Override 
	public String getMultilineString() {
		KabeDeviceType typ = getDeviceType(); 
		// Any other configured type returns only its name with a marker instead of readings.
		if(typ != KabeDeviceType.KABE_TYP_ZAS_KBZB_39)
			return typ.toString() + " ???" ;
		
		String result = getShortName()+ " " + getSubName() +  " :" + getModelMM() + " " +
				" Akumulator:" + getAkuCapacityAh() + "Ah" + "\n"; 
		result += 
				"Napiecie wyjscia:" + Utils.getValueWithDot( get2IndexesLoHi(IndexElement.INDEX_OUT_U_L)/10) + " V " + "\n" +
				"Prad wyjscia:" + 	  Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_OUT_I_L)/10) + " A " + "\n" +
				"Napiecie akumulatora:" + Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_U_L)/10) + " V " + "\n" +
				"Prad akumulatora:" +	  Utils.getValueWithDot(get2IndexesLoHi(IndexElement.INDEX_AKU_I_L)/10) + " A " + "\n" +
				"Rezystancja obwodu akumulatora:" + get2IndexesLoHi(IndexElement.INDEX_AKU_REZYST_L) + " mOhm " + "\n" +
				"Siec 230V:" + (getIndex(IndexElement.INDEX_SIEC230V)>200 ? "OK" : "BRAK") + "\n" +
				"Adres Pkkb:" + this.getAdres();

		return result;
	}
	

	
	//*******************zwraca zlozona wartosc z dwoch indeksow**************************
	public int get2IndexesLoHi(PkkbIndex indeksLo){
		// Takes the low-byte register; the table combines it with the register that follows.
		return indexTable.getLoHi(indeksLo);
	}

	//zapisz dwa indeksy
	public void set2IndexesLoHi(PkkbIndex indeksLo, int value){
		indexTable.setLoHi(indeksLo, value);
	}

	//czyta blok wartosci z indeksow o podanej dlugosci
	public Fifo readBlock(PkkbIndex indeks, int length){
		// Reads length registers in code order, e.g. INDEX_AKU_U_L with length 4 reads codes 22 to
		// 25; it stops early at the end of the enumeration, returns an empty Fifo for length 0 or
		// less, and returns null for a null start.
		if(indeks==null) return null;
		Fifo result = new Fifo();
		do{
			if (length-- <= 0) break;
			result.put(getIndex(indeks));
			indeks = indeks.getIncremented();		
		} while (indeks != null);
		return result;
	}
	
	//zapisuje blok danych o dlugosci ilosc do indeksow startujac od podanego
	public boolean saveBlock(PkkbIndex indeks, Fifo fifo, int ilosc){
		// Returns true once the Fifo is drained or the count is reached, and false when the
		// registers run out first, even if the last byte landed on INDEX_OUT_OF_INDEX; a negative
		// count never reaches zero and so sets no limit.
		if((indeks==null) || (fifo == null)) return false;
		do{
			if (!fifo.isNotEmpty() ) return true;
			if (ilosc==0) return true;
			ilosc--;
			setIndex(indeks, (byte) fifo.get());
			indeks = indeks.getIncremented();
		} while (indeks != null);
		return false;
	}
	//***********************************************************************

	public AkuMode getAkuMode(){
		// Returns null when the register holds a code AkuMode does not define.
		int mode = getIndex(IndexElement.INDEX_AKU_MODE); 
		return AkuMode.getEnum(mode);
	}

	public String getAkuModeString(){return getAkuMode() == null ? "?" : getAkuMode().name();}

	@Override
	public String getStatusDescr(String descr){
		// A null prefix counts as empty and a non-empty one gets a space; failures are checked
		// before faults, so a mix of both reports "AWARIA", e.g. "Zas" becomes "Zas AWARIA".
		if(descr == null) descr = "";
		if(descr.length()!=0) descr += ' ';
		EnumSet<ErrorFlag> err = getErrorFlags();
		if (!Collections.disjoint(err, ErrorFlag.Awarie)) return descr + "AWARIA";
		if (!Collections.disjoint(err, ErrorFlag.Usterki)) return descr + "Usterka";
		
		return descr +"OK";
	}
	
	public EnumSet<ErrorFlag> getErrorFlags(){
		return ErrorFlag.makeFlagSet(getIndex(IndexElement.INDEX_TORVAREN_ERRORS));
	}
	
	public EnumSet<AkuFlag> getAkuFlags(){
		return AkuFlag.makeFlagSet(getIndex(IndexElement.INDEX_AKU_STATUS));
	}

	public EnumSet<ZasFlag> getZasFlags(){
		return ZasFlag.makeFlagSet(getIndex(IndexElement.INDEX_ZAS_STATUS));
	}

	public EnumSet<MainFuseFlag> getMainFuseFlags(){
		return MainFuseFlag.makeFlagSet(getIndex(IndexElement.INDEX_BEZP_STATUS));
	}

	public boolean isConfigured(){
		// Counts as configured only when the device-type register matches KBZB-39 and the
		// configuration string is non-empty.
		if(	this.getIndex(PkkbIndexMap.INDEX_DEVICE_TYPE)!= KabeDeviceType.KABE_TYP_ZAS_KBZB_39.getValue()) return false;
		String config = getString(StringElement.STR_CONFIGURATION);
		if (config == null) return false;
		if(config.length()==0) return false;
		return true;
	}
	
	@Override
	public void setString(PkkbString index, String txt){
		// The text is stored first; then each new configuration string is decoded into konfig, so
		// every path that sets it, record loading included, keeps the derived settings current.
		super.setString(index, txt);
		if (index == StringElement.STR_CONFIGURATION) {
			Fifo fifo = new Fifo();
			fifo.putString(txt);
			konfig.decodeConfigString(fifo);
		}
		if (index == StringElement.STR_CALIBRATION) {
			Fifo fifo = new Fifo();
			fifo.putString(txt);
    	}

	}
			
		@Override
		public String getSerialNr(){
			return getString(StringElement.STR_SERIALNO);
		}
		
		@Override
		public boolean setStringFromRecord(RecordStructure recStructDef, Fifo fifo) {
			// Only V1 record structures are mapped, and through setString, so a V1 configuration
			// string is decoded too; the method returns true for every input, including structures
			// it does not handle.
			if ( recStructDef instanceof RecordV1.RecordStructV1) {	
				RecordV1.RecordStructV1 rec = (RecordV1.RecordStructV1) recStructDef;
				switch(rec){
				case RecV1_STRING_Config:
					{ setString(StringElement.STR_CONFIGURATION, fifo.getAsString()); break; }
				case RecV1_STRING_Calibr:
					{ setString(StringElement.STR_CALIBRATION, fifo.getAsString()); break; }
				case RecV1_STRING_CPUID:
					{ setString(StringElement.STR_CPUID, fifo.getAsString()); break; }
				case RecV1_STRING_SerialNr:
					{ setString(StringElement.STR_SERIALNO, fifo.getAsString()); break; }
				case RecV1_STRING_UserStr:
					{ setString(StringElement.STR_USER, fifo.getAsString()); break; }
				default: break;	
				} //koniec switcha
			} //koniec 'if'
			return true;		
		}

	
	//ustawia indeksy i stringi z surowego rekordu, rozbijajac go na poszczegolne bloki
	public boolean setRecord(List<Byte> rawBytes){
		// Needs at least 226 bytes (calibration offset 189 plus length 37); the first 43 bytes
		// fill the registers, then each string is cut out by its RecV2Data slice, with the
		// configuration decoded before the other strings.
		if (rawBytes == null) return false;
		if (rawBytes.size() < RecV2Data.STRING_Calibr.getOffset() + RecV2Data.STRING_Calibr.getLength() ) return false;
		Fifo fifo = new Fifo();
		for (int i = RecV2Data.INDEX_MEM.getOffset(); i < RecV2Data.INDEX_MEM.getLength()+RecV2Data.INDEX_MEM.getOffset(); i++){
			fifo.put(rawBytes.get(i));
		}
		setIndexes(fifo);
		initString(rawBytes,RecV2Data.STRING_Config, StringElement.STR_CONFIGURATION);
		initString(rawBytes,RecV2Data.STRING_Calibr, StringElement.STR_CALIBRATION  );
    	initString(rawBytes,RecV2Data.STRING_CPUID,StringElement.STR_CPUID);
		initString(rawBytes,RecV2Data.STRING_SerialNr,StringElement.STR_SERIALNO);
		initString(rawBytes,RecV2Data.STRING_UserStr,StringElement.STR_USER);
		return true;
	}
	
	private boolean initString(List<Byte> rawBytes, RecordStructure rec, StringElement strElem) {
		// Copies the slice for rec into a Fifo and stores it through setString, returning false
		// when the list is null or too short for that slice.
		if (rawBytes == null) return false;
		if (rawBytes.size() < rec.getOffset()+ rec.getLength()) return false;
		Fifo fifo = new Fifo();
 		for (int i = rec.getOffset(); i < rec.getLength()+rec.getOffset(); i++){
			fifo.put(rawBytes.get(i));
		}
		setString(strElem, fifo.getAsString());
		return true;
	}

	public String getUniqueID(){return getString(StringElement.STR_CPUID);}

	public String getUserString(){return getString(StringElement.STR_USER);}
	
	/**
	 * DETAILS falls through into NORMAL, and parts are prepended, so DETAILS yields status, fuses,
	 * aku, then zas, NORMAL yields status and fuses, and any other level yields only the status.
	 */
	public String getErrorDescr(InfoComplexity cmpl){
		String result = "";
		EnumSet<ErrorFlag> err = getErrorFlags();
		String errors = "Status: " + (err.isEmpty() ?  "OK" : "Błędy: " + err.toString());
		EnumSet<AkuFlag> errAku = getAkuFlags();
		EnumSet<ZasFlag> errZas = getZasFlags();
		EnumSet<MainFuseFlag>errFuses = getMainFuseFlags();
		switch(cmpl){
		default: break;
		case DETAILS:{
			String aku = "<br>Aku " + (errAku.isEmpty() ?  "OK" : "Błędy: " + errAku.toString());
			String zas = "<br>Zasilanie " + (errZas.isEmpty() ?  "OK" : "Błędy: " + errZas.toString());
			result = zas + result;
			result = aku + result;
		}
		case NORMAL:{
			String fuse = "<br>Bezp. Główne.: " + (MainFuseFlag.getErrString(errFuses));
			result = fuse + result;
		}
		}
		result = errors + result;
		return result;
	}
	
	private String miliValueWithDot(int val){
		// Divides by 1000 and rounds to one decimal, e.g. 12345 gives "12.3"; String.format uses
		// the default locale, which decides the decimal separator.
		Double dval = (val / 1000.0);
		return String.format("%1$.1f",dval);
	}
	
	public String getInfoDescr(InfoComplexity cmpl){
		String result = "";
		// Both strings are built for every level but are used only for DETAILS, and prepending
		// them puts the calibration string before the configuration string.
		String confStr = "<br>Konfig:" + Utils.splitLongString(getString(StringElement.STR_CONFIGURATION), 8);
		String calibStr = "<br>Kalibr:"  + Utils.splitLongString(getString(StringElement.STR_CALIBRATION  ), 8);
		// The do-while(false) only lets break skip the block for levels other than DETAILS.
		do{ // konfiguracja i kalibracja tylko dla DETAILS
			if (cmpl != InfoComplexity.DETAILS) break;

			 result = confStr + result;
			 result = calibStr + result;
		} while(false);
		int uOut = get2IndexesLoHi(IndexElement.INDEX_OUT_U_L);
		int uAku = get2IndexesLoHi(IndexElement.INDEX_AKU_U_L);
		int iOut = get2IndexesLoHi(IndexElement.INDEX_OUT_I_L);
		int iAku = get2IndexesLoHi(IndexElement.INDEX_AKU_I_L);
		int rAku = getAkuResistance_mOhm();		
		String valsStr = "<br>Napięcia: wyj: " + miliValueWithDot(uOut) + "V; aku:" + miliValueWithDot(uAku) + "V;"; 
		String prady = "<br> Prądy: wyj: " + miliValueWithDot(iOut) + "A; aku:" + miliValueWithDot(iAku) + "A; " ;
		// Values of 300 and above are bolded and 1000 and above are capped in the text, e.g. 450
		// gives "<B>450mΩ</B>", 1200 gives "<B>pow. 1.0 Ω</B>" and 120 gives "120mΩ".
		String rezystAku = "<br>Rezyst. aku:" + (rAku >= 300 ? "<B>" : "") + (rAku >= 1000 ? "pow. 1.0 \u03a9" : rAku + "m\u03a9") + (rAku >= 300 ? "</B>" : "");
		// DETAILS falls through into NORMAL so that both get the readings placed before any
		// configuration text, while other levels return an empty string.
		switch(cmpl){
		default: break;
		case DETAILS:{

		}
		case NORMAL:{
			valsStr += prady + rezystAku;
			result = valsStr + result;
		}
		}
		return result;
	}

	@Override
	public boolean updateFromConfig(){
		return true;
	}

	
}
