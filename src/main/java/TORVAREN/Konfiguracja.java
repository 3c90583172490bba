package TORVAREN;

import SoldeNor.Fifo;

import java.io.Serializable;

import elraVel.KbKonfigIndex;
import elraVel.KbKonfigMap;

/**
 * Konfiguracja zasilacza KBZB-39, odczytana ze stringu STR_CONFIGURATION.
 * String to ASCII hex: bajt n to znaki 2n i 2n+1, a jego wartosc trafia do klucza o numerze n:
 * DeviceType 0 (wartosc KabeDeviceType), ModelMS 1, ModelMM 3, AkuCapacity 4 (pojemnosc aku w Ah),
 * MaxUFuse 5, VersionVolt 6; bajt 2 nie ma klucza.
 */
public class Konfiguracja implements Serializable{

	private static final long serialVersionUID = 1L;

	public static enum KeyConfig implements KbKonfigIndex{
		DeviceType(0),
		ModelMS(1),
		ModelMM(3),
		AkuCapacity(4),
		MaxUFuse(5),
		VersionVolt(6);
		private int value;
		KeyConfig(int defaultValue){value = defaultValue;}
		@Override public int getValue(){return value;}
	}

	private static final KbKonfigMap mapa = new KbKonfigMap(KeyConfig.values());
	private int[] wartosci = new int[KeyConfig.values().length];

	//zasilacz - urzadzenie, ktorego konfiguracja dotyczy
	public Konfiguracja(TORVAREN_2 zasilacz){
	}

	public void setValue(KeyConfig klucz, int wartosc){
		wartosci[klucz.ordinal()] = wartosc;
	}

	public int getValue(KeyConfig klucz){
		return wartosci[klucz.ordinal()];
	}

	public int getAkuCapacity_mAh(){
		return getValue(KeyConfig.AkuCapacity) * 1000;
	}

	public TORVAREN_2.ModelMS getModelMS(){
		return TORVAREN_2.ModelMS.getEnum((byte) getValue(KeyConfig.ModelMS));
	}

	public TORVAREN_2.ModelMM getModelMM(){
		return TORVAREN_2.ModelMM.getEnum((byte) getValue(KeyConfig.ModelMM));
	}

	public TORVAREN_2.ModelVersionVolt getVersionVolt(){
		return TORVAREN_2.ModelVersionVolt.getEnum((byte) getValue(KeyConfig.VersionVolt));
	}

	//czyta pary hex do konca lub do pierwszej pary, ktora nie jest liczba hex; bajt bez klucza jest pomijany
	public void decodeConfigString(Fifo fifo){
		int nr = 0;
		int wartosc;
		while((wartosc = fifo.getByteAs2HexAscii()) != Fifo.BUFFER_EMPTY_FLAG_U16){
			KbKonfigIndex klucz = mapa.getEnum(nr++);
			if(klucz != null) setValue((KeyConfig) klucz, wartosc);
		}
	}
}
