/*
 * Connects to a named serial port through purejavacomm, configured as 8N1 without flow control,
 * and forwards each received batch of bytes to a registered SerialComManager via setDataAvailable.
 * Outgoing bytes are written straight to the port's output stream. One port is held at a time:
 * opening closes any previous one, and isOpen reports only whether a port object is held.
 * Instances come from getInstance or from the constructor taking a manager, and
 * registerSerialManager replaces the receiver of incoming data.
 */
package TortaRix;

import SoldeNor.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

public class SerialPortHandler implements SerialDataExchanger, SerialPortEventListener {

    /**
     * Receiver of incoming bytes; while it is null, received data is dropped with a log message.
     */
    SerialComManager dataManager = null;
    private SerialPort serialPort = null; // Value of port.


    //singleton
    private static SerialPortHandler instance;
    private SerialPortHandler(){}
    public static SerialPortHandler getInstance(){
        if(instance == null){
            instance = new SerialPortHandler();
        }
        return instance;
    }

    public boolean registerSerialManager(SerialComManager scm){
    	dataManager = scm;
    	return true;
    }

    public boolean isOpen(){
        if(serialPort != null){
            return true;
        }
        return false;
    }



    @Override
    public boolean close() {
        // The listener is detached before closing, and the field is nulled so isOpen returns false
        // and the next connect starts fresh.
        if (serialPort != null) {
            serialPort.removeEventListener();
            serialPort.close();
            serialPort = null;
        }
        return true;
    }

    @Override
    public boolean open(String name, BaudRate baudRate){
        boolean result = false;

        if (serialPort != null) {
            close();
        }

        try {
            result = connect(name, baudRate.getValue());
            return result;
        } catch (IOException e) {
            System.out.println("Nie można otworzyć portu szeregowego " + name);
            return false;
        }

    }
    public static ArrayList<String> getSerialPortsNames() {
        ArrayList<String> portsNames = new ArrayList<String>();
        try {
            //List all port names
            Enumeration ports = CommPortIdentifier.getPortIdentifiers();
            while (ports.hasMoreElements()) {
                CommPortIdentifier port = (CommPortIdentifier) ports.nextElement();
                // Only serial ports are listed; each name is also printed with its current owner,
                // or "free" when none holds it.
                if (port.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    portsNames.add(port.getName());
		    String owner = port.getCurrentOwner();
		    if (owner == null) owner = "free";
                    System.out.println(port.getName()+ " -> " + owner);
                }
            }
        } catch (Exception e) {
            Log.outln(e.getMessage());

        }
        return portsNames;
    }


    public SerialPortHandler(SerialComManager newDataManager) {
        super();
        dataManager = newDataManager;
    }

    /**
     * Try to connect to the given serial port.
     *
     * @param portName
     *            The name of the COM port. You must write it *exactly* as it
     *            is in the Windows Device Manager, or in Unix type "mknod
     *            <PortNameHere> c 1 1" at the command line (you need to be
     *            root).
     */
    public boolean connect(String portName, int baudRate) throws IOException {
        if(isOpen()){
            close();
        }
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // Opens under the given application name, waiting up to 5000 ms if another owner holds
            // the port.
            serialPort = (SerialPort) portId.open("PKKB Tester ", 5000);

            System.out.println("Connecting with port: " + portName);
            setSerialPortParameters(baudRate);

            // register event handler
            initListener();

            return true;

        } catch(Exception e){
            System.out.println("Cannot connect to serial port: " + e.toString());
            close();
        }
        return false;
    }


    /**
     *
     * @throws IOException
     */
    private void setSerialPortParameters(int baudRate) throws IOException {
        try {
            // Set serial port to 8N1
            serialPort.setSerialPortParams(baudRate,
                                           SerialPort.DATABITS_8,
                                           SerialPort.STOPBITS_1,
                                           SerialPort.PARITY_NONE);

            // we dont want handshaking
            serialPort.setFlowControlMode(
                SerialPort.FLOWCONTROL_NONE
            );

        } catch (UnsupportedCommOperationException ex) {
            // Rethrown as IOException so connect handles it like any other failure.
            throw new IOException("Unsupported serial port parameter");
        }
    }



    /**
     * Registers this object as the port's listener and asks for data-available events, which are
     * what serialEvent reads from.
     */
    public void initListener() {
        try{
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);

        } catch(TooManyListenersException e){
            System.out.println("Too many listeners. " + e.toString());
        }
    }


    /**
     * Requires an open port; returns false when the write fails.
     */
    public boolean send(byte[] toSend) {
        try {
            serialPort.getOutputStream().write(toSend);
            return true;
        } catch (IOException e) {
            System.out.println("Cannot write to serial port! " + e.toString());

        }
        return false;
    }

    public void serialEvent(SerialPortEvent event) {
        InputStream in = null;
        byte[] buffer = null;
        try {
            in = serialPort.getInputStream();

            // Reads what the stream reports as available at this moment; later bytes arrive in
            // further events and are appended by setDataAvailable.
            int available = in.available();
            if (available < 1) {
                return; // No bytes available.
            }

            buffer = new byte[available];
            in.read(buffer);

        } catch (IOException e) {
            System.out.println("Failed to read data. " + e.toString());
        }

        // If the stream cannot be obtained or queried, buffer stays null and is still passed on,
        // which makes a waiting command stop and return what it has gathered.
        if(dataManager != null) { //Sprawdzamy czy dataManager został zarejestrowany
        	dataManager.setDataAvailable(buffer);
        }
        else{
        	Log.out("SerialEvent:dataManager is null!");
        }
    }
}
