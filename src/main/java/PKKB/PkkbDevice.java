/*
 * Abstract base for a PKKb device whose one-byte index values and text strings live in tables
 * supplied by subclasses. Accessors that take a raw number first turn it into an enum key through
 * the subclass map, then read or write the matching table. saveBlock and setIndexes pour bytes
 * from a Fifo into consecutive indexes in the order the index map iterates them, and stop as soon
 * as the Fifo runs dry.
 */
package PKKB;

import SoldeNor.Fifo;

import document.InfoComplexity;

import java.io.Serializable;
import java.util.List;

import elraVel.IndexMap;
import elraVel.IndexTable;
import elraVel.KabeDeviceType;
import elraVel.RecordStructure;
import elraVel.StringMap;
import elraVel.StringTable;

public abstract class PkkbDevice implements Serializable {
	  private static final long serialVersionUID = 1L;
	
	public abstract IndexMap getIndexMap();
	
	public abstract StringMap getStringMap();
	
	public abstract IndexTable getIndexTable();
	
	public abstract StringTable getStringTable();
	
	public void setIndex(PkkbIndex index, byte value)
	{
		getIndexTable().set(index, value);
	}
	
	public byte getIndex(PkkbIndex index)
	{
		return getIndexTable().get(index);
	}
	
	public void setString(PkkbString index, String txt)
	{
		getStringTable().set(index,txt);
	}
	
	public String getString(PkkbString index)
	{
		return getStringTable().get(index);
	}
	
	public PkkbIndex getIndexEnum(byte indexNr)
	{
		return getIndexMap().getEnum(indexNr);
	}
	
	public PkkbString getStringEnum(byte stringNr)
	{
		return getStringMap().getEnum(stringNr);
	}

	public byte getIndex(byte indexNr) 
	{
		return getIndex(getIndexEnum(indexNr));
	}

	public String getString(byte stringNr) 
	{
		return getString(getStringEnum(stringNr));
	}
	
	public abstract KabeDeviceType getDeviceType();
	
	public int getAdres() 
	{
		// Masking reads the address as unsigned, so a stored (byte)0xC8 gives 200 rather than -56.
		return 0xFF & getIndex(PkkbIndexMap.INDEX_ADRES);
	}

	public abstract String getStatusDescr(String status);

	/** Zapisuje wartości z FIFO od podanego indeksu do kolejnych indeksów. **/
	public void saveBlock(PkkbIndex index, Fifo fifo) 
	{
		IndexMap map = getIndexMap();
		boolean zapis=false;
		
		// Entries before the given index are skipped; from the first match on, each entry takes
		// the next Fifo byte. If the index never matches, nothing is written and the Fifo is left
		// untouched.
		for(PkkbIndex pkkbIndex : map)
		{
			// Checked before every entry, so a short Fifo fills only the leading indexes from the
			// match onward and leaves the later ones unchanged.
			if(fifo.isEmpty()) return;
			if(index==pkkbIndex)
			{
				setIndex(pkkbIndex, (byte)fifo.get());
				zapis=true;
			} else if(zapis)
			{
				setIndex(pkkbIndex, (byte)fifo.get());
			}

			
		}
	
		
	}

	/** Odczytuje wartości z FIFO do kolejnych indeksów
	 * @param fifo bufor źródłowy
	 * @return ile indeksów zapisano **/
	public int setIndexes(Fifo fifo) 
	{
		IndexMap map = getIndexMap();
		int counter=0;
		
		// Fills from the first map entry. For example, a 3-byte Fifo sets the first three indexes
		// and returns 3; the count is capped by the map size, and any bytes left over stay in the
		// Fifo.
		for(PkkbIndex pkkbIndex : map)
		{
			if(fifo.isEmpty()) return counter;
			setIndex(pkkbIndex, fifo.getAsByte());
			counter++;
		}
		
		return counter;
	}
	
	public abstract String getShortName();
	
	public abstract String getSubName();
	
	@Override
	public String toString()
	{
		return getShortName() + ' ' + getSubName();
	}
	
	public abstract String getMultilineString();
	public abstract String getSerialNr();

	/** Ustawia jeden rekord danych z urządzenia **/
	public abstract boolean setStringFromRecord(RecordStructure record, Fifo records);

	public abstract boolean setRecord(List<Byte> readArray);
	
	public abstract String getUniqueID();

	public abstract String getUserString();

	public abstract String getErrorDescr(InfoComplexity complexity);
	
	public abstract String getInfoDescr(InfoComplexity ic);
	
	/** Aktualizuje urządzenie na podstawie konfiguracji. */
	public abstract boolean updateFromConfig();
}
