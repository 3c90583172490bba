package RALSATRA;

import SoldeNor.Fifo;

import java.io.Serializable;
import java.util.ArrayList;

import elraVel.KbKonfigIndex;
import elraVel.KbKonfigMap;

/**
 * Konfiguracja zasilacza KBZB-38, odczytana ze stringu STR_CONFIGURATION.
 * String to ASCII hex: bajt n to znaki 2n i 2n+1, a jego wartość trafia do klucza o numerze n:
 * DeviceType 0 (wartość KabeDeviceType), ModelMS 1, ModelML 2, ModelMM 3,
 * AkuCapacity 4 (pojemność aku w Ah), MaxUFuse 5.
 */
public class Konfiguracja implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum KeyConfig implements KbKonfigIndex
	{
		DeviceType		(0),
		ModelMS			(1),
		ModelML			(2),
		ModelMM			(3),
		AkuCapacity		(4),
		MaxUFuse		(5);

		private int value;

		private KeyConfig(int defaultValue)
		{value = defaultValue;}

		public int getValue()
		{return value;}
	}

	private static final KbKonfigMap mapa = new KbKonfigMap(KeyConfig.values());

	private int[] wartosci = new int[KeyConfig.values().length];

	// bajty kalibracyjne ze stringu STR_CALIBRATION
	private ArrayList<Byte> kalibracja = new ArrayList<Byte>();

	/**
	 * @param zasilacz - urzadzenie, ktorego konfiguracja dotyczy
	 */
	public Konfiguracja(RALSATRA_2 zasilacz)
	{
	}

	public void setValue(KeyConfig klucz, int wartosc)
	{wartosci[klucz.ordinal()] = wartosc;
	}

	public int getValue(KeyConfig klucz)
	{return wartosci[klucz.ordinal()];
	}

	public int getAkuCapacity_mAh()
	{return getValue(KeyConfig.AkuCapacity) * 1000;
	}

	public RALSATRA_2.ModelMS getModelMS()
	{return RALSATRA_2.ModelMS.getEnum((byte) getValue(KeyConfig.ModelMS));
	}

	public RALSATRA_2.ModelML getModelML()
	{return RALSATRA_2.ModelML.getEnum((byte) getValue(KeyConfig.ModelML));
	}

	public RALSATRA_2.ModelMM getModelMM()
	{return RALSATRA_2.ModelMM.getEnum((byte) getValue(KeyConfig.ModelMM));
	}

	/**
	 * Czyta pary hex az do konca lub pierwszej pary, ktora nie jest liczba hex; bajt bez klucza
	 * jest pomijany, a klucze za miejscem przerwania zachowuja poprzednie wartosci.
	 */
	public void decodeConfigString(Fifo fifo)
	{
		int nr = 0;
		int wartosc;
		while ((wartosc = fifo.getByteAs2HexAscii()) != Fifo.BUFFER_EMPTY_FLAG_U16)
		{
			KbKonfigIndex klucz = mapa.getEnum(nr++);
			if (klucz != null)
				setValue((KeyConfig) klucz, wartosc);
		}
	}

	public void decodeCalibrString(Fifo fifo)
	{
		ArrayList<Byte> bajty = new ArrayList<Byte>();
		int wartosc;
		while ((wartosc = fifo.getByteAs2HexAscii()) != Fifo.BUFFER_EMPTY_FLAG_U16)
			bajty.add((byte) wartosc);
		kalibracja = bajty;
	}
}
