package TortaRix;

/**
 * Prędkości transmisji portu szeregowego obsługiwane przez KB-RPZ.
 */
public enum BaudRate {
    Baud115200(115200);

    private final int value;

    BaudRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
