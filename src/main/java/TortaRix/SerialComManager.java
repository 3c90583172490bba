/*
 * Drives a text command protocol over a serial link: each request is framed as "$NAME=argument#",
 * sent through a SerialDataExchanger, and answered by bytes that the port side delivers
 * asynchronously through setDataAvailable. command is the synchronous core: it clears pending
 * input, sends, then waits on this object's monitor until enough bytes arrive or it gives up. The
 * other methods use it to identify the device, set and read its clock, and download or erase its
 * flash pages one by one. initialize must be called with an exchanger before any port or command
 * method.
 */
package TortaRix;

import SoldeNor.Fifo;
import SoldeNor.Utils;
import SoldeNor.Log;

import gui.WindowInteract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import elraVel.Record;

/**
 * Klasa porty szeregowe
 */

public class SerialComManager implements Runnable {
    /**
     * Milliseconds per single wait in command; with at most 21 empty rounds, a silent device is
     * abandoned after roughly two seconds.
     */
    public static final int DEFAULT_TIMEOUT = 100;

    public static final String cmdGetRec = "GETREC";
    public static final String cmdGetTime = "GETTIME";
    public static final String cmdGetTim2 = "GETTIM2";
    public static final String cmdGetType = "GETTYPE";
    public static final String cmdSetTime = "SETTIME";
    public static final String cmdClearRec = "CLEARREC";
    public static final String answerType = "$KB-RPZ01#";
    public static final String cmdStartChar="$";        //może nie być więcej niż jeden znak
    public static final String cmdArgChar="=";      //podobnie
    public static final String cmdFinishChar="#";

    public static final int FLASH_PAGE_COUNT=4096;
    public static final int FLASH_PAGE_SIZE=256;
    public static final int FLASH_CHUNK_SIZE = 50;


    /**
     * Bytes received but not yet taken by command, shared between the port's event thread and the
     * caller and guarded by this object's monitor; null marks a failed read.
     */
    byte toRead[] = new byte[0];
    SerialDataExchanger dataExchanger = null;

    public void initialize(SerialDataExchanger sde) {
        dataExchanger = sde;
    }

    public boolean openPort(String name) {
        return dataExchanger.open(name, BaudRate.Baud115200);
    }

    public boolean closePort() {
        return dataExchanger.close();
    }

    private void send(byte[] toSend) {
        dataExchanger.send(toSend);
    }

    /**
     * wait releases the monitor so setDataAvailable can append and notify; returns true both on
     * notify and on timeout, false only when interrupted.
     */
    private synchronized boolean waitForNotify() {
        try {
            wait(DEFAULT_TIMEOUT);
            return true;
        } catch (InterruptedException e) {
            System.out.println("Timeout on wait()!");
            return false;
        }
    }

    public ArrayList<Byte> command(String cmmd, int minimumLength) {
        ArrayList<Byte> result = new ArrayList<>();
        Log.outln("Cmd: " + cmmd);
        byte[] odebrane;
        synchronized (this) {
            // Discarding leftovers first keeps late bytes of an earlier exchange from being
            // counted as this answer.
            toRead = new byte[0];           //bez resztek poprzedniej odpowiedzi
        }
        send(cmmd.getBytes());
        int falses = 0;
        do {
            synchronized (this) {
                if (toRead != null && toRead.length == 0) {
                    waitForNotify();
                }
                odebrane = toRead;
                // Taking the buffer and replacing it under the same lock means bytes appended
                // afterwards land in the new array and are neither lost nor read twice.
                toRead = new byte[0];       //każdy bajt pobierany tylko raz
            }
            // null comes from setDataAvailable(null); the loop ends and the bytes gathered so far
            // are returned.
            if (odebrane == null) {
                return result;
            }
            if (odebrane.length > 0) {
                for(Byte bt: odebrane) {
                        result.add(bt);
                }
            } else {
                // Empty rounds are counted in total, not consecutively, and the 21st returns null.
                falses++;
                if(falses > 20) {
                    return null;            //timeout
                }
            }
        } while (result.size() < minimumLength);
        Log.outln("Ret: " + Utils.ByteArrayListToString(result));
        return result;
    }

    private String byteArrayToString(ArrayList<Byte> arr) {
        if (arr == null) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        // Each byte becomes one char; bytes above 0x7F sign-extend to chars from U+FF80 upward.
        for (byte b : arr) {
            str.append((char) b);
        }
        return str.toString();
    }

    //komendy
    public boolean commandGetType() {                  //info o typie urządzenia

        // Waits for at least as many bytes as the expected reply and succeeds if that reply
        // appears anywhere in them; a timeout gives an empty string and false.
        ArrayList<Byte> result = command(cmdStartChar+cmdGetType+cmdFinishChar,answerType.length());
        String tmp = byteArrayToString(result);
        return tmp.contains(answerType);
    }

    public synchronized void setDataAvailable(byte[] result) {
        // New bytes are appended to unconsumed ones; a null argument sets the buffer to null so a
        // waiting command stops, and the next non-null argument then starts a fresh buffer.
        if (result != null && toRead != null) {     //dołącz do jeszcze nie pobranych
            byte[] razem = Arrays.copyOf(toRead, toRead.length + result.length);
            System.arraycopy(result, 0, razem, toRead.length, result.length);
            result = razem;
        }
        toRead = result;
        notifyAll();
    }

    public ArrayList<ArrayList<Byte>> commandGetFlash(WindowInteract wi, long timeOffset) {
        ArrayList<ArrayList<Byte>> result = new ArrayList<>();
        ArrayList<Byte> record = new ArrayList<>();
        ArrayList<Byte> chunk;
        long filterTimes[] = new long[2];
        wi.getDownloadFilter(filterTimes);
        long minTime = filterTimes[0];
        long maxTime = filterTimes[1];
        Record.Header header;
        for (int i = 0; i < FLASH_PAGE_COUNT; i++) {
            if (wi.getForcePrzerwij()) {
                return result;
            }
            wi.setProgressDownload(result.size(),  i+1);
            // Reads only the 8-byte header at offset 0 first, e.g. "$GETREC=5.0:8#" for page 5, so
            // skipped pages cost one short request.
            chunk = command(cmdStartChar + cmdGetRec + cmdArgChar + i + '.' + 0 + ':' + 8 + cmdFinishChar, 8);
            if (chunk == null) {
                return null;                  //timeout
            }
            header = new Record.Header(chunk);
            if (header.getRECORD_Busy() != Record.RecordBusyValue.REC_BUSY.getValue()) {
                continue;                       //strona nieużywana
            }
            header.updateTimeInHeader(timeOffset);
            if(header.getTimeStamp()< minTime) {
                continue;                 //za wcześnie dla naszych filtrów
            }
            if(header.getTimeStamp()> maxTime) {
                continue;                 //za późno dla naszych filtrów
            }
            // Offsets 0, 50, 100, 150 and 200 fetch 50 bytes each and offset 250 fetches 6,
            // covering exactly 256 bytes; the literal 6 equals 256 minus 250 only for these
            // constants.
            for (int k = 0; k < FLASH_PAGE_SIZE; k += FLASH_CHUNK_SIZE) {
                int chunk_size = FLASH_CHUNK_SIZE;
                if (k + FLASH_CHUNK_SIZE > FLASH_PAGE_SIZE) {
                    chunk_size = 6;
                }
                chunk = command(cmdStartChar + cmdGetRec + cmdArgChar + i + '.' + k + ':' + chunk_size + cmdFinishChar, chunk_size);
                if (chunk == null) {
                    return null;              //błąd pobierania jakiegoś fragmentu (timeout)
                }
                record.addAll(chunk);
            }
            // Each stored record holds the page from offset 0 onward, header included, because the
            // body reads start again at offset 0.
            result.add(record);
            record = new ArrayList<Byte>();
        }
        return result;
    }

    public void run() {

    }
    public boolean commandSetDate(Date date) {
        // Success only means some reply byte arrived in time; the reply content is not checked.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        String cmd = cmdStartChar+cmdSetTime+cmdArgChar+sdf.format(date)+cmdFinishChar;
        return command(cmd, 1) != null;
    }

    public Date commandGetDateLocal() {               //null jeśli odpowiedź jest błędna
        String cmd = cmdStartChar+cmdGetTim2+cmdFinishChar;
        ArrayList<Byte> tab = command(cmd, 1);
        if (tab == null) {
            return null;
        }
        Fifo ff = new Fifo();
        ff.putByteList(tab);
        // The reply must start with '$'; the 19 characters taken next match the length of the
        // "HH:mm:ss dd.MM.yyyy" pattern.
        if(ff.getAsChar()!='$') {
            return null;
        }
        String czas = ff.getAsString(19);
        if (czas == null) {
            return new Date(0);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        try {
            Date data = sdf.parse(czas);
            return data;
        } catch (ParseException e) {
            return null;
        }

    }
    public Date commandGetDateRtc() {               //null jeśli odpowiedź jest błędna
        String cmd = cmdStartChar+cmdGetTime+cmdFinishChar;
        ArrayList<Byte> tab = command(cmd, 1);
        if (tab == null) {
            return null;
        }
        Fifo ff = new Fifo();
        ff.putByteList(tab);
        if(ff.getAsChar()!='$') {
            return null;
        }
        // Of up to 12 characters after '$', the first 10 are parsed as decimal seconds since the
        // epoch, so "0000000060" gives a Date 60000 ms after it; fewer than 10 characters give
        // Date(0).
        String epochStr = ff.getAsString(12);
        if (epochStr == null) {
            return new Date(0);
        }
        if(epochStr.length() < 10) {
            return new Date(0);
        }
        try {
            long data = Long.parseLong(epochStr.substring(0, 10));
            return new Date(data * 1000);
        } catch (NumberFormatException e) {
            return null;
        }

    }



    public boolean commandClearFlash(WindowInteract wi) {
        int tryNr;
        int i;
        boolean result = true;
        Fifo fifo = new Fifo();
        // Each page gets its own "$CLEARREC=i#" request with up to three attempts and counts as
        // erased when the reply contains "Skasowano".
        for (i = 0; i < FLASH_PAGE_COUNT; i++) {     //czyścimy małe bloki
            if (wi.getForcePrzerwij()) {
                result=false;
                break;
            }
            tryNr=3;
            wi.setProgressKasowanie(i);
            while (tryNr > 0) {
                ArrayList<Byte> tab = command(cmdStartChar + cmdClearRec + cmdArgChar + i + cmdFinishChar, 1);
                // The shared fifo is emptied before each attempt so text from an earlier reply
                // cannot produce a match.
                fifo.flush();
                String answer = "";
                if (tab != null) {
                    fifo.putByteList(tab);
                    answer = fifo.getAsString(tab.size());
                }
                if (answer.contains("Skasowano")) {
                    Log.out(" OK: " + i);
                    break;
                } else {
                    Log.outln(" tryNr:" + tryNr);
                }
                tryNr--;
            } //while tryNr
            // tryNr reaches 0 only when all three attempts failed, because a success breaks out
            // with tryNr still at least 1.
            if(tryNr == 0) {
                result = false;
            }
        }   //for i
        // Reached in every case, including a user abort, so the window learns that the operation
        // ended.
        wi.setFlagComplete(true);
        return result;
    } //commandClearFlash
}
