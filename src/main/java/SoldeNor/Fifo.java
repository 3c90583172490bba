/*
 * Bounded byte queue used to build and parse serial protocol messages: put methods append bytes,
 * multi-byte integers, hex-ASCII pairs or strings while there is room, and get methods remove
 * bytes from the front and decode them. Reads never block, and an empty queue is reported by
 * BUFFER_EMPTY_FLAG_U16 from get, by 0 from getAsByte and by the U32 flag from the 4-hex-digit
 * reader. Capacity is checked before each single byte, so a multi-byte put that runs out of room
 * leaves the bytes it already added in the queue.
 */
package SoldeNor;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class Fifo {
    /**
     * Capacity in bytes; every put path refuses a byte once the queue holds this many.
     */
    protected int maxSize;
    protected Queue< Byte> bufor = new LinkedList< Byte>();
    //stała zwracana w przypadku próby pobrania bajtu z pustego bufora
    public static final int BUFFER_EMPTY_FLAG_U16 = 0xFF00;
    /**
     * As an int this is -256, outside the 0..0xFFFF range that get2BytesAs4HexAscii returns on
     * success.
     */
    public static final int BUFFER_EMPTY_FLAG_U32 = 0xFFFFFF00;
    static final int DEFAULT_FIFO_SIZE = 500;


    public Fifo(int size) {
        maxSize=size;
    }
    public Fifo() {
        maxSize = DEFAULT_FIFO_SIZE;
    }
    public boolean put(byte bajt) {     //zwraca false gdy jest przepełnienie
        if(bufor.size() >= maxSize) {
            return false;
        }
        return bufor.add(bajt);
    }

    public boolean putUint16(int value) {//zwraca false gdy jest przepełnienie
        // High byte first: 0x1234 is queued as 0x12 then 0x34, and if the second put fails 0x12
        // stays queued.
        if (!put((byte) (value>>8))) {
            return false;
        }
        if (!put((byte) (value))) {
            return false;
        }
        return true;
    }
    public boolean putUint32(long value) {//zwraca false gdy jest przepełnienie
        if(!putUint16((int) (value>>16))) {
            return false;
        }
        if(!putUint16((int) (value))) {
            return false;
        }
        return true;
    }
    public boolean putByteArray(byte[] tab, int length) {
        int i;
        for(i=0; i<length; i++) {
            if (bufor.size() >= maxSize) {
                return false;
            }
            bufor.add(tab[i]);
        }
        return true;
    }
    public boolean putByteList(List< Byte> list) {
        for( Byte b:list) {
            if (bufor.size() >= maxSize) {
                return false;
            }
            bufor.add(b);
        }
        return true;
    }

    public int get() {            //zwraca wartość bajtu lub BUFFER_EMPTY_FLAG_U16, jeśli jest koniec
        Byte tmp = bufor.poll();
        if(tmp == null) {
            return (BUFFER_EMPTY_FLAG_U16);
        }
        return 0xFF&tmp;        //zwracam wartość bez znaku
    }
    public byte getAsByte() {
        Byte tmp = bufor.poll();
        // Unlike get, an empty queue yields 0 here, which cannot be told apart from a real zero
        // byte.
        if(tmp == null) {
            return 0;
        }
        return tmp;
    }

    public int get2BytesAsInt(){
        return get2BytesAsInt(Endianess.BIG_ENDIAN);
    }

    public int get2BytesAsInt(Endianess order){
        int result;
        // getAsByte returns a signed byte, so the high byte sign-extends while the low byte is
        // masked: 0xFF 0x01 in big-endian order gives -255.
        int b1 = getAsByte();
        int b2 = getAsByte();

        switch (order) {
            case LITTLE_ENDIAN:
                // Little-endian means the first byte read is the low one, so 0x34 0x12 gives
                // 0x1234.
                result = b2 << 8 | (b1 & 0xFF);
                break;
            case BIG_ENDIAN:
                result = b1 << 8 | (b2 & 0xFF);
            default:
                result = b1 << 8 | (b2 & 0xFF);
                break;
        }
        return result;
    }

    public long get4BytesAsLong(){
        return get4BytesAsLong(Endianess.BIG_ENDIAN);
    }

    public long get4BytesAsLong(Endianess order){
        long result;
        // Both halves use the same order; in little-endian mode bytes x0 x1 x2 x3 give halves x1x0
        // and x3x2, combined so x3 ends up most significant.
        long b1 = get2BytesAsInt(order);
        long b2 = get2BytesAsInt(order);

        switch (order) {
            case LITTLE_ENDIAN:
                result = b2 << 16 | (b1 & 0XFFFF);
                break;
            case BIG_ENDIAN:
                result = b1 << 16 | (b2 & 0XFFFF);
            default:
                result = b1 << 16 | (b2 & 0XFFFF);
                break;
        }
        return result;
    }

    public byte[] getAsByteTab() {
        byte[] result = new byte[get_count()];
        int i = 0;
        while (isNotEmpty()) {
            result[i++] = getAsByte();
        }
        return result;
    }

    public int getByteAs2HexAscii() {
        int val1, val2;
        // Both characters are taken before either is checked, so on a one-byte queue that lone
        // byte is consumed as well.
        val1 = get();
        val2 = get();
        if(val1 == BUFFER_EMPTY_FLAG_U16 || val2 == BUFFER_EMPTY_FLAG_U16) {
            return BUFFER_EMPTY_FLAG_U16;
        }
        val1 = Utils.AsciiBcd2toByte((byte) val1, (byte) val2);
        // A converted value above 0xFF is treated as an invalid pair and reported with the empty
        // flag.
        if (val1 > 0xFF) {
            return BUFFER_EMPTY_FLAG_U16;
        }
        return val1;
    }
    public int get2BytesAs4HexAscii (){ //zwraca wartość liczby
        int val1, val2;
        // The first pair becomes the high byte and the second the low byte; when either pair
        // fails, the characters already read stay consumed.
        val1 = getByteAs2HexAscii();
        val2 = getByteAs2HexAscii();
        if(val1 == BUFFER_EMPTY_FLAG_U16 || val2 == BUFFER_EMPTY_FLAG_U16) {
            return BUFFER_EMPTY_FLAG_U32;
        }
        return (val1<<8) | val2;
    }

    public boolean putAll(Fifo src) { //zwraca false jeśli nie możemy przenieść całości
        boolean result = true;

        // Bytes move one at a time and only while there is room, so src loses exactly the bytes
        // that were accepted.
        while (!src.isEmpty()) {
            if(is_full()) {  //reszta zostaje w src
                return false;
            }
            int tmp = src.get();

            if(!put((byte) tmp)) {  //put zwraca false, gdy jest przepełnienie
                result = false;
            }
        }
        return result;
    }
    public boolean putByteAs2AsciiBCD(byte inValue) {
        put((byte) Utils.byteTo1HexChar ((byte) (inValue >> 4)));
        return put((byte) Utils.byteTo1HexChar (inValue));

    }

    public boolean put2BytesAs4AsciiBCD(int inValue) {
        putByteAs2AsciiBCD((byte) (inValue >> 8));
        return putByteAs2AsciiBCD((byte) inValue);

    }


    public boolean putHexString(String data) {
        int i = 0;
        // Characters are consumed in pairs, the first as the high nibble; an odd-length string
        // returns false after the complete pairs before it have been queued.
        while (i < data.length()) {
          byte bajt = Utils.asciiToHexValue(data.charAt(i++));
            if(i >= data.length()) {
                return false;
            }
            bajt <<= 4;
            bajt |= Utils.asciiToHexValue(data.charAt(i++));
            put(bajt);
        }
        return true;
    }

    public boolean putString(String linia) {
        byte[] bajty;
        if(linia == null) {
            return false;
        }
        bajty = linia.getBytes();
        for(int i=0; i<bajty.length;i++) {
            if(!put(bajty[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Fifo clone() {
        // Drains this queue into two fresh copies of the same capacity, then adopts the first
        // copy's queue, so this object keeps its contents and the returned copy is independent of
        // it.
        Fifo dolly1 = new Fifo(maxSize);
        Fifo dolly2 = new Fifo(maxSize);
        byte bajt;

        while (!this.isEmpty()) {
            bajt = (byte) get();
            dolly1.put(bajt);
            dolly2.put(bajt);
        }
        bufor=dolly1.bufor;
        return dolly2;
    }
    public char getAsChar() {     //zwraca wartość char lub BUFFER_EMPTY_FLAG, jeśli jest koniec
        // On an empty queue the flag 0xFF00 comes back as the char U+FF00, not as 0.
        return (char) get();
    }

    public String getAsHexCharacter() {
        String result;

        // Two lowercase hex digits per byte; an empty queue gives "00" because the low byte of the
        // flag is zero.
        result=Integer.toHexString(get()& 0xFF);
        if(result.length() == 1) {
                result='0'+result;
        }
        return result;
    }

    public String getAsString(int maxIlosc) { //pobiera do c-str, parametr 'maxIlosc' jak ujemny, to pobiera wszystko
        char znak;
        String result;
        StringBuilder buff;

        buff = new StringBuilder();
        znak = 0;
        if(maxIlosc < 0) {
            maxIlosc = get_count();
        }
        // Stops at the requested count, at an empty queue or at a NUL byte, which is consumed but
        // not appended.
        while(!isEmpty() && maxIlosc-- > 0) {
            znak = getAsChar();
            if (znak == 0) {
                break;
            }
            buff.append(znak);
        }
        result = buff.toString();
        return result;
    }

    public String getAsString() {
        return getAsString(get_count());
    }

    public String getAsHexString() {
        String result, value;

        result="[";
        // Produces for example "[ 0a ff ]"; an empty queue gives "[ ]".
        while(isNotEmpty()) {
                value=" "+getAsHexCharacter();
                result+=value;
        }
        result+=" ]";
        return result;
    }

    public int get_count() {
        return bufor.size();
    }
    public int countFree() {
        return maxSize - get_count();
    }

    public boolean isEmpty() {
        return bufor.isEmpty();
    }

    public boolean isNotEmpty() {
        return !bufor.isEmpty();
    }
    public boolean is_full() {
        if(bufor.size() >= maxSize) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean skip(int ilosc) {  //pomija ilość bajtów
        // Returns false when the queue runs out before the count is reached, after consuming
        // everything that was there; a count of zero or less returns true at once.
        while (ilosc > 0) {
            ilosc--;
            if (isNotEmpty()) {
                get();
            }
            else {
                return false;
            }
        }
        return true;
    }

    public void flush() {
        bufor.clear();
    }

    public enum Endianess {
        BIG_ENDIAN,
        LITTLE_ENDIAN
    }
}
