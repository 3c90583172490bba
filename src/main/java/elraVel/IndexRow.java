package elraVel;

import PKKB.PkkbIndex;

/**
 * Pairs one index with an int value. Both fields are public and are set only by the constructor.
 */
public class IndexRow {
	
	/**
	 * Elementarny wiersz: indeks i jego wartość
	 *
	 */
	// indeks
	public PkkbIndex index;
	// wartość
	public int value;
	
	public IndexRow(PkkbIndex pkkbIndex, int initVal) {
		index = pkkbIndex;
		value = initVal;
		}

}
