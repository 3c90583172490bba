package PKKB;

import elraVel.IndexTable;

public interface PkkbIndex {
	
	public byte getValue();

	/**
	 * In PkkbIndexMap this gives null when no element has that number.
	 */
	public abstract PkkbIndex getElement(byte indexNr);
	
	/** Pobierz pierwszy element z całości, niekoniecznie 0 **/
	public abstract PkkbIndex getFirstElement(); 
	
	/** Pobierz ostatni element z całości, niekoniecznie #255 **/
	public abstract PkkbIndex getLastElement(); 
	
	public PkkbIndex[] getAllElements();

	public boolean isTheSameAs(PkkbIndex index);

	/** Stara sie skorygować niepoprawny indeks.
	 * Jeśli się nie uda, wynik jest zerowy.
	 * Tam, gdzie się da, korzysta z tego wyliczeniowego indeksu, z którego
	 * została wywołana metoda. **/
	public abstract PkkbIndex tryMorph(PkkbIndex index);
	
	/** Pobiera opis wartości indeksu, na podstawie wartości liczbowej. **/
	public abstract String getDescr(byte value);

	public abstract String getDescr(IndexTable indexTable);

	/**
	 * In PkkbIndexMap this gives null past the last element.
	 */
	public abstract PkkbIndex getIncremented();

}
