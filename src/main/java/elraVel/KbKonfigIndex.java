package elraVel;

/**
 * Klucz konfiguracji zasilacza; getValue() to numer bajtu w stringu konfiguracji.
 */
public interface KbKonfigIndex {
	
	public int getValue();
}
