/*
 * Builds and parses PKKb layer-2 frames: a header byte, optional address bytes, an optional length
 * byte, the payload and an optional checksum. The header's flags and DL_CRC mode decide which
 * fields are present. The header, own address (adres), peer address (adresat) and running checksum
 * are instance state shared by both directions, so decodeFrame overwrites the header and records
 * the sender that a later encodeFrame will address.
 */
package PKKB;

import SoldeNor.Fifo;

/** Warstwa L2 protokołu PKKb. **/
public class PkkbL2 {
	static final int CRC_SEED = 0x6A; // wartość początkowa sumy kontrolnej
	private int crcChecksum;
	
	private PkkbL2Header header=new PkkbL2Header();
	private byte adres;
	private byte adresat;
	private int dlug;

	public PkkbL2Header getHeaderIn() 	{ return header; 	}
	public void setHeader(PkkbL2Header header) { this.header = header; }
	public byte getAdresat()	 { return adresat; } 
	public void setAdresat(byte adresat) {this.adresat=adresat;	}
	byte getAdres() 				{ return adres; }
	public void setAdres(byte newAdres) { adres = newAdres;	}
	
	void dodajCRC(byte znak)
	{
		int zn = znak & 0xff;
		
		// For DL_CRC1 the sum stays within 0–255, so seed 0x6A plus 0xFF gives 0x69. DL_CRC4 adds
		// the signed byte without masking, and checkCRC then compares only its low byte; other
		// modes leave the sum unchanged.
		switch(header.DL_CRC)
		{
		case DL_CRC1:	crcChecksum = (crcChecksum + zn) & 0xFF; break;
		case DL_CRC4: crcChecksum = crcChecksum + znak; break;
		default: break;
		}
	}
	
	void resetCRC()
	{
		// encodeFrame and decodeFrame both call this before adding any byte, so every frame's sum
		// starts from CRC_SEED and never from the constructor's 0.
		crcChecksum=CRC_SEED;
	}
	
	/**
	 * DL_CRC1 and DL_CRC4 compare the low byte of the sum; every other mode returns false.
	 */
	boolean checkCRC(byte crc)
	{
		int val = crc & 0xFF;
		switch(header.DL_CRC)
		{
		case DL_CRC1:
			if(crcChecksum==val) return true;
			break;
		case DL_CRC4:
			if((crcChecksum & 0xFF)==val) return true;
			break;
		default: break;
		}
		return false;
	}

	public PkkbL2()
	{
		crcChecksum=0;
		adresat=0;
		adres=0;
		dlug=0;
	}
	
	/**
	 * Set by decodeFrame on each frame that gets past the address check; null until the first such
	 * frame.
	 */
	ACKstatus ackStatus;
	
	public enum ACKstatus
	{
		ACK_POSITIVE,
		ACK_NEGATIVE,
		NO_ACK
	}
	
	ACKstatus getLastACK() { return ackStatus; }
	
	class HeaderDescr {
		public HeaderDescr() {
		}
	}
	
	/** Dodaje nagłówek, adresy, długość i sumę kontrolną.
	 * @param frameIn - wejściowa ramka L3
	 * @param ack - nieużywany
	 * @return zakodowana ramka */
	public Fifo encodeFrame(Fifo frameIn, boolean ack)
	{
		Fifo result = new Fifo(); 
		result.flush();
		
		resetCRC();
		byte tmp;
		
		// Order of fields: header, recipient (adresat) when ADRO is set, own address when ADRN is
		// set, length, payload, checksum. Every field but the checksum is added to the sum.
		dodajCRC(header.getValue());
		result.put(header.getValue());
		if (header.ADRO)
		{
			dodajCRC(adresat);
			result.put(adresat);
		}
		if (header.ADRN)
		{
			dodajCRC(adres);
			result.put(adres);
		}
		
		if (header.DL_CRC != PkkbL2Header.PKKBH_DlCrc.NODL_NOCRC)
		{
			// The length is the Fifo's count taken before the payload is drained and cast to one
			// byte. It is written in every mode except NODL_NOCRC.
			tmp=(byte) frameIn.get_count();
			dodajCRC(tmp);
			result.put(tmp);
		}			
		// dodawanie danych
		while(!frameIn.isEmpty())
		{
			tmp=(byte) frameIn.get();
			dodajCRC(tmp);
			result.put(tmp);
		}

		if (header.DL_CRC == PkkbL2Header.PKKBH_DlCrc.DL_CRC1)
		{
			result.put((byte) crcChecksum);
		} else if(header.DL_CRC == PkkbL2Header.PKKBH_DlCrc.DL_CRC4)
		{
			// DL_CRC4 writes four bytes: the low byte of the sum, followed by it plus 1, 2 and 3.
			// decodeFrame checks only the first and skips the other three.
			result.put((byte) crcChecksum);
			result.put((byte) (crcChecksum+1));
			result.put((byte) (crcChecksum+2));
			result.put((byte) (crcChecksum+3));
		}
		
		return result;
	}
	
	public PkkbL2Header decodeFrame(Fifo frameIn, Fifo frameOut)
	{
		Fifo result = new Fifo();
		
		if(frameIn==null) return null;
		
		if(frameIn.isEmpty()) return null;
		
		byte znak;

		resetCRC();

		znak = (byte) frameIn.get();
		// The returned header is a separate object from the header field, which is also updated so the
		// flags checked below follow the received header.
		PkkbL2Header headerCopy = new PkkbL2Header(header);
		headerCopy.setValue(znak);
		// Parses the received header into the shared field, so the header used by a later
		// encodeFrame follows the last received one.
		header.setValue(znak);
		dodajCRC(znak);
		
		if(header.NEXT)
		{
			// The NEXT byte is consumed and counted in the checksum, but its value is not used.
			znak = (byte) frameIn.get();
			dodajCRC(znak);
		}
		
		if(header.ADRO)
		{
			znak = (byte) frameIn.get();
			dodajCRC(znak);
			// A recipient byte other than our own address yields the header with an empty
			// frameOut, and ackStatus is left unchanged.
			if(znak!=adres)
			{
				frameOut.putAll(result);
				return headerCopy;
			}
		}
		
		if(header.ADRN)
		{
			znak = (byte) frameIn.get();
			dodajCRC(znak);
			// The sender's address becomes adresat, so the next encodeFrame replies to that
			// device.
			adresat=znak;
		}
		
		if(header.ACKEX)
		{
			if(header.POZ_NEG)
			{
				ackStatus=ACKstatus.ACK_NEGATIVE; 
			} else
			{
				ackStatus=ACKstatus.ACK_POSITIVE;
			}
		} else
		{
			ackStatus=ACKstatus.NO_ACK;
		}
		
		// Without a length or checksum, all remaining input is taken as the payload.
		if(header.DL_CRC == PkkbL2Header.PKKBH_DlCrc.NODL_NOCRC)
		{
			result.putAll(frameIn);
			frameOut.putAll(result);
			return headerCopy;
		}
		dlug = frameIn.get();
		dodajCRC((byte)dlug);
	
		for(int ilosc=dlug;ilosc>0;ilosc--)
		{
			znak=(byte) frameIn.get();
			dodajCRC(znak);
			result.put(znak);
		}
		
		if(header.DL_CRC == PkkbL2Header.PKKBH_DlCrc.DL_CRC1)
		{
			znak=(byte) frameIn.get();
			// On a checksum mismatch the header is still returned but nothing is put into
			// frameOut, so callers must judge the result by frameOut and not by the header.
			if(checkCRC(znak)) {
				frameOut.putAll(result);
				return headerCopy;
			}
			return headerCopy;
		} else if(header.DL_CRC == PkkbL2Header.PKKBH_DlCrc.DL_CRC4)
		{
			znak=(byte) frameIn.get();
			frameIn.skip(3); // pozostałe bajty sumy kontrolnej
			if(checkCRC(znak))
			{
				frameOut.putAll(result);
				return headerCopy;
			}
			return headerCopy;
		}
		frameOut.putAll(result);
		return headerCopy;
	}

}
