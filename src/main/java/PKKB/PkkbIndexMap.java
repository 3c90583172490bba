/*
 * Lists the ten PKKb index numbers 0 to 9 common to compatible devices and implements the
 * PkkbIndex lookups over them. Lookups by number scan the cached values() array, so a number
 * outside 0–9 yields null. Increment, morph and the raw-byte description path are built on that
 * lookup or on the constant itself.
 */
package PKKB;

import elraVel.IndexTable;
import elraVel.KabeDeviceType;

/** Mapa odwzorowania indeksów dla urządzeń zgodnych z PKKb. **/
public enum PkkbIndexMap implements PkkbIndex {
	INDEX_PKKB_STATUS(0),
	INDEX_ERROR(1),
	INDEX_PKKB_MODE(2),
	INDEX_ADRES(3),
	INDEX_DEVICE_TYPE(4),
	INDEX_DEVICE_SUBTYPE(5),
	INDEX_HEADER_COPY(6),
	INDEX_UNUSED7(7),
	INDEX_UNUSED8(8),
	INDEX_UNUSED9(9);

	private byte value;
	static PkkbIndexMap[] map=null;
	
	PkkbIndexMap(int defaultValue)
	{
		value=(byte) defaultValue;
	}
	public byte getValue() { return value; }
	
	@Override
	public PkkbIndexMap[] getAllElements()
	{
		// The values() array is built on the first call and then reused for every lookup.
		if(map==null)
		{
			makeMap();
		}
		return map;
	}
	
	/** Zwraca reprezentację w enumie.
	 * Zwraca null gdy indeks jest spoza dostępnego zakresu lub nie istnieje (np. 255).
	 * @param value numer indeksu do przetłumaczenia **/
	@Override
	public PkkbIndexMap getElement(byte value)		{
		for(PkkbIndexMap x : getAllElements())
		{
			if(value==x.getValue()) return x;
		}
		return null;
	}
	@Override
	public PkkbIndexMap getFirstElement() { return INDEX_PKKB_STATUS; }

	@Override
	public PkkbIndexMap getIncremented() 
	{
		// Goes through getElement, so the last constant, INDEX_UNUSED9 (9), looks up 10 and gets
		// null.
		return getElement((byte)( getValue()+1 ));
	}
	private static void makeMap()
	{
		map = PkkbIndexMap.values();
	}

	@Override
	public PkkbIndex getLastElement() { return INDEX_UNUSED9; }
	
	@Override
	public boolean isTheSameAs(PkkbIndex index) {
		
		// Only the numbers are compared, so a constant from another PkkbIndex enum that has the
		// same number counts as the same.
		if(getValue()==index.getValue()) return true;
		
		return false;
	}

	@Override
	public PkkbIndex tryMorph(PkkbIndex index) {
		// Returns this enum's constant with the same number as the given index, or null when that
		// number is not 0–9.
		return getElement(index.getValue());
	}
	@Override
	public String getDescr(byte value) 
	{
		switch(this)
		{
		// Masks to unsigned, so an address byte of (byte)0xFE prints as 254.
		case INDEX_ADRES: return String.format("%d", value & 0xFF);
		case INDEX_DEVICE_TYPE: return KabeDeviceType.getEnum(value).toString();
		case INDEX_DEVICE_SUBTYPE: return " -- ";
		case INDEX_ERROR: return " -- ";
		case INDEX_HEADER_COPY: return " -- ";
		case INDEX_PKKB_MODE: return " -- ";
		case INDEX_PKKB_STATUS: return " -- ";
		case INDEX_UNUSED7: return " -- ";
		case INDEX_UNUSED8: return " -- ";
		case INDEX_UNUSED9: return " -- ";		
		default: return "??";
		}
	}

	@Override
	public String getDescr(IndexTable indexTable) {
		return getDescr(indexTable.get(this));
	}
	
}
