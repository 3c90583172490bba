/*
 * Keeps a set of KbKonfigIndex elements sorted by ascending value and answers lookups over that
 * sorted array: by value, by successor value and by maximum. The constructor fills tab once, and
 * every other member only reads it.
 */
package elraVel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class KbKonfigMap implements Iterable<KbKonfigIndex>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	class KonfigIterator implements Iterator<KbKonfigIndex> {

		private int count = 0;
		
		public KonfigIterator() {
			count = 0;
			}
		
		@Override
		public boolean hasNext() {
			if (count < tab.length) {
				return true;
				}
			return false;
			}

		@Override
		public KbKonfigIndex next() {
			return tab[count++];
			}
		
		
	}
	
	KbKonfigIndex[] tab = null;
	
	
	public KbKonfigMap(KbKonfigIndex[] indeksy) {
		if (indeksy == null) {
			// With null input tab stays null, and the members that read tab then throw
			// NullPointerException.
			return;
			}
		List<KbKonfigIndex> enumList = new ArrayList<KbKonfigIndex>();
		for (KbKonfigIndex kbKonfigIndex : indeksy) {
			enumList.add(kbKonfigIndex);
			}
		// Sortowanie po wartości indeksu
		Collections.sort(enumList, new Comparator<KbKonfigIndex>() {
			@Override
			public int compare(KbKonfigIndex lhs, KbKonfigIndex rhs) {
				if (lhs.getValue() < rhs.getValue()) {
					return -1;
					}
				if (lhs.getValue() > rhs.getValue()) {
					return 1;
					}
				return 0;
				}			
			});
		
		tab = enumList.toArray(new KbKonfigIndex[enumList.size()]);
		
		
		}
	
	public static int getIndexNr(KbKonfigIndex element) {
		return element.getValue();
		}
	
	public KbKonfigIndex getIncremented(KbKonfigIndex element) {
		// This is a search for exactly value + 1, not for the next larger value. With values 3, 4
		// and 7, element 4 gives null because 5 is absent, even though 7 exists.
		int val = element.getValue() + 1;
		for (KbKonfigIndex el : tab) {
			if (el.getValue() == val) {
				return el;
				}
			}
		return null;
		}
	
	/**
	 * Metoda do czytelności kodu
	 * @param nr
	 */
	public KbKonfigIndex getEnum(int nr) {
		for (KbKonfigIndex el : tab) {
			if (el.getValue() == nr) {
				return el;
				}
			}
		return null;
		}
	
	public KbKonfigIndex[] getAllEnums() {
		return tab;
		}
	
	public KbKonfigIndex getMaxIndex() {
		if (tab.length == 0) {
			return null;
			}		
		// After sorting, the last element holds the largest value.
		return tab[tab.length -1];
		}
		
	@Override
	public Iterator<KbKonfigIndex> iterator() {
		return new KonfigIterator();
		}
	

}
