/*
 * Looks string numbers up first in the device's extended set and then in the base PKKB set, and
 * joins both sets' elements into one array that is built once and cached.
 */
package elraVel;

import PKKB.PkkbString;
import PKKB.PkkbStringMap;

import java.io.Serializable;

/**
 * Kontener łączący stringi z PKKB (0..9) oraz stringi rozszerzone urządzenia (od 10),
 * tak by pozycje w StringTable odpowiadały numerom stringów.
 */
public class StringMap implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	PkkbString mainStringMap = null;
	PkkbString extStringMap = null;
	
	PkkbString[] tab = null;
	
	public StringMap(PkkbString extString) {
		mainStringMap = PkkbStringMap.STRING_UNUSED0.getFirstElement();
		extStringMap = extString;
	}
	
	public PkkbString getEnum(byte value) {
		// The base set is consulted only when the extended lookup gives null, so a number present
		// in both resolves to the extended element.
		PkkbString str = extStringMap.getElement(value);
		if (str == null) {
			str = mainStringMap.getElement(value);
		}
		return str;
	}
	
	public PkkbString[] getAllEnums() {
		// Every call after the first returns this same shared array, with base elements first and
		// extended ones after.
		if (tab != null) {
			return tab;
		}
		
		PkkbString[] main = mainStringMap.getAllElements();
		PkkbString[] ext = extStringMap.getAllElements();
		PkkbString[] result = new PkkbString[main.length + ext.length];
		System.arraycopy(main, 0, result, 0, main.length);
		System.arraycopy(ext, 0, result, main.length, ext.length);
		
		tab = result;
		return tab;
	}
}
