package gui;

/**
 * Wspólny interfejs metod wywoływanych w trakcie pobierania i kasowania danych.
 *
 */
public interface WindowInteract {
	
	/**
	 * Ustawianie właściwości progress bar podczas pobierania danych.
	 * @param nr - Bieżący numer rekordu
	 * @param total - Liczba rekordów do pobrania. 0 = nieznana.
	 */
	public void setProgressDownload(int nr, int total);
	
	/**
	 * Aktualizacja postępu kasowania buforów.
	 * @param nr
	 */	
	public void setProgressKasowanie(int nr);
	
	/**
	 * Czy wymuszono przerwanie operacji
	 */
	public boolean getForcePrzerwij();
	
	/**
	 * Określenie filtra czasowego pobierania rekordów
	 * @param time
	 */
	public boolean getDownloadFilter(long[] time);
	
	/**
	 * Passes a completion flag to the window; implementers define what true and false mean.
	 */
	public void setFlagComplete(boolean flag);
	

}
