/*
 * Holds one string per PkkbString key, sized to the keys returned by the StringMap and indexed by
 * each key's numeric value. Iteration yields those keys in the map's array order, while get and
 * set skip keys numbered at or above the size; get also returns an empty string for slots never
 * set.
 */
package elraVel;

import PKKB.PkkbString;

import java.io.Serializable;
import java.util.Iterator;

public class StringTable implements Serializable, Iterable<PkkbString> 
{
	private int size;			/// Rozmiar tablicy elementow

	private PkkbString tab[];		/// tablica indeksow parametrow

	private String paramTable[];

	private static final long serialVersionUID = -7192723824596839596L;
	
	class IndexIterator implements Iterator<PkkbString>
	{
		private int pos = 0;

		public IndexIterator(){}

		@Override
		public boolean hasNext()
		{
			if (pos >= size)
				return false;

			return true;
		}

		@Override
		public PkkbString next() 
		{
			PkkbString ir = tab[pos];
			pos ++;
			return ir; 
		}

		@Override
		public void remove() 
		{}

	}

	public StringTable(StringMap map)
	{
		tab = map.getAllEnums();
		size = tab.length;
		paramTable = new String[size]; 
	}

	public String get(PkkbString ind)
	{
		int nr = ind.getValue();

		// With five keys, a key numbered 5 is out of range and reads as empty.
		if (nr >= size)  
			return "";

		if (paramTable[nr] == null)
			return "";

		return paramTable[nr];
	}

	public void set(PkkbString ind, String val)
	{
		int nr = ind.getValue();

		if (nr >= size) 
			return;

		paramTable[nr] = val;
	}	

	@Override
	public Iterator<PkkbString> iterator() 
	{
		return new IndexIterator();
	}

}
