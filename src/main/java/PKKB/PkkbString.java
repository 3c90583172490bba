package PKKB;

/** Numer stringu (słowa) urządzenia zgodnego z PKKb, odpowiednik PkkbIndex. **/
public interface PkkbString {
	
	public byte getValue();

	/**
	 * Gives null when no element has that number.
	 */
	public abstract PkkbString getElement(byte stringNr);
	
	/** Pobierz pierwszy element z całości, niekoniecznie 0 **/
	public abstract PkkbString getFirstElement(); 
	
	public PkkbString[] getAllElements();

	public boolean isTheSameAs(PkkbString string);

	/** Stara sie skorygować niepoprawny numer stringu.
	 * Jeśli się nie uda, wynik jest zerowy. **/
	public abstract PkkbString tryMorph(PkkbString string);

}
