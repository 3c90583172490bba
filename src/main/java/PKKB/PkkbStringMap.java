/*
 * Ten fixed PKKb string numbers 0..9 shared by compatible devices, each constant holding its
 * number as a byte. getElement and tryMorph both find a constant by number through a scan of
 * values(), and give null when no constant has that number.
 */
package PKKB;

/** Mapa odwzorowania stringów PKKb 0..9, wspólnych dla urządzeń zgodnych z PKKb. **/
public enum PkkbStringMap implements PkkbString {
	STRING_UNUSED0(0),
	STRING_UNUSED1(1),
	STRING_UNUSED2(2),
	STRING_UNUSED3(3),
	STRING_UNUSED4(4),
	STRING_UNUSED5(5),
	STRING_UNUSED6(6),
	STRING_UNUSED7(7),
	STRING_UNUSED8(8),
	STRING_UNUSED9(9);

	private byte value;
	
	PkkbStringMap(int defaultValue)
	{
		value=(byte) defaultValue;
	}
	public byte getValue() { return value; }
	
	@Override
	public PkkbStringMap[] getAllElements()
	{
		return values();
	}
	
	@Override
	public PkkbStringMap getElement(byte value)		{
		// Linear scan over the ten constants in declaration order; any number outside 0..9 falls
		// through to null.
		for(PkkbStringMap x : getAllElements())
		{
			if(value==x.getValue()) return x;
		}
		return null;
	}
	@Override
	public PkkbStringMap getFirstElement() { return STRING_UNUSED0; }

	@Override
	public boolean isTheSameAs(PkkbString string) {
		return getValue()==string.getValue();
	}

	@Override
	public PkkbString tryMorph(PkkbString string) {
		return getElement(string.getValue());
	}
}
