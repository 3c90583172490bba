package ZENRIDEX;

import SoldeNor.Fifo;

import java.io.Serializable;

import elraVel.KbKonfigIndex;
import elraVel.KbKonfigMap;

/**
 * Konfiguracja zasilacza KBZB-40, odczytana ze stringu STR_CONFIGURATION.
 * String to ASCII hex: bajt n to znaki 2n i 2n+1, a jego wartość trafia do klucza o numerze n:
 * DeviceType 0 (wartość KabeDeviceType), ModelMS 1, ModelMM 3, AkuCapacity 4 (pojemność aku
 * w Ah), MaxUFuse 5; bajt 2 nie ma klucza.
 */
public class Konfiguracja implements Serializable
	{

	private static final long serialVersionUID = 1L;

	public enum KeyConfig implements KbKonfigIndex
		{
		DeviceType(0),
		ModelMS(1),
		ModelMM(3),
		AkuCapacity(4),
		MaxUFuse(5);

		private int value;

		KeyConfig(final int defaultValue)
			{
			value = defaultValue;
			}

		@Override
		public int getValue()
			{
			return value;
			}
		}

	private static final KbKonfigMap mapa = new KbKonfigMap(KeyConfig.values());

	private int[] wartosci = new int[KeyConfig.values().length];

	/**
	 * @param zasilacz urządzenie, którego konfiguracja dotyczy
	 */
	public Konfiguracja(ZENRIDEX_2 zasilacz)
		{
		}

	public void setValue(KeyConfig klucz, int wartosc)
		{
		wartosci[klucz.ordinal()] = wartosc;
		}

	public int getValue(KeyConfig klucz)
		{
		return wartosci[klucz.ordinal()];
		}

	public int getAkuCapacity_mAh()
		{
		return getValue(KeyConfig.AkuCapacity) * 1000;
		}

	public ZENRIDEX_2.ModelMS getModelMS()
		{
		return ZENRIDEX_2.ModelMS.getEnum((byte) getValue(KeyConfig.ModelMS));
		}

	public ZENRIDEX_2.ModelMM getModelMM()
		{
		return ZENRIDEX_2.ModelMM.getEnum((byte) getValue(KeyConfig.ModelMM));
		}

	/**
	 * Reads hex pairs up to the end or the first pair that is not hex; a byte with no key is
	 * skipped, and the keys past the stop keep their values.
	 */
	public void decodeConfigString(Fifo fifo)
		{
		int nr = 0;
		int wartosc;
		while ((wartosc = fifo.getByteAs2HexAscii()) != Fifo.BUFFER_EMPTY_FLAG_U16)
			{
			KbKonfigIndex klucz = mapa.getEnum(nr++);
			if (klucz != null)
				{
				setValue((KeyConfig) klucz, wartosc);
				}
			}
		}
	}
