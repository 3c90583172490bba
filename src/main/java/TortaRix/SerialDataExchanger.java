/*
 * Byte-level serial link: open by port name and baud rate, send, close.
 */
package TortaRix;

public interface SerialDataExchanger {

    boolean send(byte[] toSend);

    boolean close();

    boolean open(String name, BaudRate baudRate);

}
