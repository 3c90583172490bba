/*
 * Maps numeric device type codes to named types. For the types that have an implementation, it
 * also creates the matching PkkbDevice.
 */
package elraVel;

import RALSATRA.RALSATRA_2;

import TORVAREN.TORVAREN_2;

import ZENRIDEX.ZENRIDEX_2;

import PKKB.PkkbDevice;

public enum KabeDeviceType {
	KABE_TYP_NIEZNANY(0),
	KABE_TYP_MASTER(1),
	KABE_TYP_ZASILACZ(2),
	KABE_TYP_MODUL_SYGNAL(3),
	KABE_TYP_REPEATER(4),
	KABE_TYP_CZUJNIK_PALIWA(5),
	KABE_TYP_HELIKOPTER(6),
	KABE_TYP_ZAS_HELI_V1(7),
	KABE_TYP_ZAS_KBPK_01(8),
	KABE_TYP_ZAS_KBZB_36(9),
	KABE_TYP_ZAS_KBZB_33(10),
	KABE_TYP_ZAS_KBZB_35(11),
	KABE_TYP_ZAS_KBZB_38(12),
	KABE_TYP_ZAS_KBZB_40(13),
	KABE_TYP_ZAS_KBZB_39(14);
	
	private int value;
	
	private KabeDeviceType(int defaultValue) {
		value = defaultValue;
	}
	
	public int getValue() {
		return value;
		}
	
	/**
	 * Searches all constants in turn. Any code without a constant, such as 15 or -1, gives
	 * KABE_TYP_NIEZNANY.
	 */
	public static KabeDeviceType getEnum(int value) {
		for (KabeDeviceType x : KabeDeviceType.values()) {
			if (value == x.getValue()) {
				return x;
				}
			}		
		return KABE_TYP_NIEZNANY;
		}
	
	/**
	 * Tworzenie nowego obiektu 
	 */
	public PkkbDevice makeNewPkkbDevice() {
		// Only KABE_TYP_ZAS_KBZB_38, KABE_TYP_ZAS_KBZB_40 and KABE_TYP_ZAS_KBZB_39 build a device;
		// every other type returns null.
		PkkbDevice pkkbDevice = null;
		switch (this) {
		case KABE_TYP_ZAS_KBZB_38 :
			pkkbDevice = new RALSATRA_2();
			break;
		case KABE_TYP_ZAS_KBZB_40 :
			pkkbDevice = new ZENRIDEX_2();
			break;
		case KABE_TYP_ZAS_KBZB_39 :
			pkkbDevice = new TORVAREN_2();
			break;
	
		default:
			break;
		}
		
		return pkkbDevice;
		}
	}
