/*
 * Keeps one byte parameter for each index of an IndexMap, in a table sized to the map's combined
 * index count. get and set use an index's value directly as the slot number and reject slots out
 * of range. getLoHi and setLoHi treat two consecutive indexes as one 16-bit number, with the low
 * byte first.
 */
package elraVel;

import PKKB.PkkbIndex;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Tablica zawierająca parametry
 *
 */
public class IndexTable implements Serializable, Iterable<PkkbIndex> {
	
	private int size;
	private PkkbIndex[] tab;
	private byte[] paramTable;
	
	private static final long serialVersionUID = 3132994838995286167L;
	
	class IndexIterator implements Iterator<PkkbIndex> {

		private int pos = 0;
		
		public IndexIterator() {
			}
		
		@Override
		public boolean hasNext() {
			if (pos >= size) {
				return false;
			}
			return true;
		}

		@Override
		public PkkbIndex next() {
			if (pos >= size) {
				return null;
			}
			PkkbIndex ind = tab[pos];
			pos++;
			return ind;
		}

		@Override
		public void remove() {
			// Nic nie robi
		}
		
	}

	public IndexTable(IndexMap map) {
		tab = map.getAllEnums();
		size = tab.length;
		paramTable = new byte[size];
	}
	
	public int getCount() {
		return size;
	}
	
	/**
	 * Pobranie parametru na podstawie indeksu
	 * @param ind
	 */
	public byte get(PkkbIndex ind) {
		if (ind == null) {
			return 0;
			}		
		int nr = ind.getValue();
		// A negative or too-large slot number reads as 0, the same as a null index.
		if (nr < 0 || nr >= size) {
			
			return 0;
			}
		return paramTable[nr];
		}
	
	/**
	 * Zapamiętanie nowej wartości parametru
	 * @param ind - numer indeksu
	 * @param val - nowa wartość
	 * @return - powodzenie operacji
	 */
	public boolean set(PkkbIndex ind, byte val) {
		int nr = ind.getValue();
		if (nr < 0 || nr >= size) {
			
			return false;
			}
		paramTable[nr] = val;
		return true;
		}
	
	public int getLoHi(PkkbIndex ind_L) {
		int lo = get(ind_L) & 0xFF;
		ind_L = ind_L.getIncremented();
		if (ind_L == null) {
			return 0;
			}
		// Example: a low byte of 0x34 and a high byte of 0xFF give hi = 0xFF00. That reaches
		// 0x8000, so the upper bits are filled and the result is 0xFFFFFF34, which is -204.
		int hi = (get(ind_L) << 8) & 0xFF00;
		if (hi >= 0x00008000) {
			hi |= 0xFFFF0000;
			}
		return (lo | hi);
		}
	
	/**
	 * Stores bits 0 to 7 at ind_Lo and bits 8 to 15 at the next index, and drops any higher bits.
	 * When there is no next index, the low byte is already written before false is returned.
	 */
	public boolean setLoHi(PkkbIndex ind_Lo, int val) {
		set(ind_Lo, (byte) (val & 0x00FF));
		ind_Lo = ind_Lo.getIncremented();
		if (ind_Lo == null) {
			return false;
			}
		set(ind_Lo, (byte) ((val >> 8) & 0x00FF));
		return true;
		}
	
	@Override
	public Iterator<PkkbIndex> iterator() {
		return new IndexIterator();
	}
	
}
