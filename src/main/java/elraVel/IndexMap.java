/*
 * Joins the index set from PkkbIndexMap.INDEX_ADRES with a device's extension index set into one
 * view for lookup and iteration. The constructor builds the combined array through getAllEnums,
 * which keeps it in tab, and then scans that array for the largest value. getEnum and
 * getIncremented look up a byte value, and the iterator walks the cached array with the main
 * elements first.
 */
package elraVel;

import PKKB.PkkbIndex;
import PKKB.PkkbIndexMap;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Kontener łączący indeksy z PKKB oraz indeksy rozszerzone urządzenia
 *
 */
public class IndexMap implements Iterable<PkkbIndex>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	PkkbIndex mainIndexMap = null;
	PkkbIndex extIndexMap = null;	
	/**
	 * Holds the element with the largest value found at construction. The scan starts from the
	 * extension set's first element and replaces it only on a strictly larger value, so on a tie
	 * the earlier holder stays.
	 */
	PkkbIndex maxIndex;
	
	public IndexMap(PkkbIndex extIndex) {
		
		mainIndexMap = PkkbIndexMap.INDEX_ADRES.getFirstElement();
		extIndexMap = extIndex;
		maxIndex = extIndexMap.getFirstElement();
		
		for (PkkbIndex ind : getAllEnums()) {
			if (maxIndex.getValue() < ind.getValue()) {
				// Znaleziono większy indeks
				maxIndex = ind;
			}
		}
	}
	
	PkkbIndex[] tab = null;
	
	public byte getValue(PkkbIndex element) {
		return element.getValue();
	}
	
	public PkkbIndex getIncremented(PkkbIndex element) {
		// The sum is cast back to byte, so a value of 127 wraps to -128 before the lookup.
		return getEnum((byte) (element.getValue() + 1));
		}
	
	/**
	 * Metoda do uwidoczniania i czytelności kodu
	 * @param value
	 */
	public PkkbIndex getEnum(byte value) {
		// The extension set is searched first, so when both sets hold the same value the extension
		// element is returned. The result is null when neither set holds the value.
		PkkbIndex ind = extIndexMap.getElement(value);
		if (ind == null) {
			ind = mainIndexMap.getElement(value);
		}
		return ind;
	}
	
	public PkkbIndex[] getAllEnums() {
		if (tab != null) {
			return tab;
		}
		
		PkkbIndex[] main = mainIndexMap.getAllElements();
		PkkbIndex[] ext = extIndexMap.getAllElements();
		PkkbIndex[] result = new PkkbIndex[main.length + ext.length];
		for (int i = 0; i < main.length ; i++){
			result[i] = main[i];
		}
		for (int i = 0; i < ext.length ; i++){
			result[main.length + i] = ext[i];
		}
		
		tab = result;
		return tab;
	}
	
	public PkkbIndex getMaxIndex() {
		return maxIndex;
	}
	
	class IndexIterator implements Iterator<PkkbIndex> {

		private int pos = 0;
		
		public IndexIterator() {
			if (tab == null) {
				getAllEnums();
			}
			pos = 0;
			}
		
		@Override
		public boolean hasNext() {
			if (pos >= tab.length) {
				return false;
			}
			return true;
		}

		@Override
		public PkkbIndex next() {
			pos++;
			return tab[pos -1];
		}

		@Override
		public void remove() {
			// Nic nie robić
			
		}
		
	}

	@Override
	public Iterator<PkkbIndex> iterator() {
		return new IndexIterator();
	}

}
