/*
 * Wraps and unwraps PKKb layer-1 frames moved between Fifo buffers. encodeFrame writes SOF, the
 * payload with each control byte (SOF, EOF, ESC) replaced by ESC plus a code of 1–3, then EOF.
 * decodeFrame reverses this: it drops bytes up to the first SOF and un-escapes until EOF.
 */
package PKKB;

import SoldeNor.Fifo;

/** Klasa obsługująca warstwę L1 protokołu PKKb.
 * Modyfikuje ramkę w FIFO zgodnie z zasadami kodowania ramki
 *  */
public class PkkbL1 {
	
	public enum PKKB_CtrlChar
	{
		PKKB_SOF((byte)0xAA),
		PKKB_EOF((byte)0xAB),
		PKKB_ESC((byte)0xAC)
		;
		private byte value;
		
		PKKB_CtrlChar(byte value) { this.value=value; }
		public byte getValue() { return value; }
	}

	public enum PKKB_EncodedChar
	{
		PKKB_ESC_SOF((byte)1),
		PKKB_ESC_EOF((byte)2),
		PKKB_ESC_ESC((byte)3)
		;
		private byte value;
		
		PKKB_EncodedChar(byte value) { this.value=value; }
		public byte getValue() { return value; }
	}
	
	private static byte esc_decode(byte data)
	{
		if(data == PKKB_EncodedChar.PKKB_ESC_SOF.getValue()) return PKKB_CtrlChar.PKKB_SOF.getValue();
		if(data == PKKB_EncodedChar.PKKB_ESC_EOF.getValue()) return PKKB_CtrlChar.PKKB_EOF.getValue();
		if(data == PKKB_EncodedChar.PKKB_ESC_ESC.getValue()) return PKKB_CtrlChar.PKKB_ESC.getValue();
		
		return data;
	}
	private static byte esc_encode(byte data)
	{
		if(data == PKKB_CtrlChar.PKKB_SOF.getValue()) return PKKB_EncodedChar.PKKB_ESC_SOF.getValue();
		if(data == PKKB_CtrlChar.PKKB_EOF.getValue()) return PKKB_EncodedChar.PKKB_ESC_EOF.getValue();
		if(data == PKKB_CtrlChar.PKKB_ESC.getValue()) return PKKB_EncodedChar.PKKB_ESC_ESC.getValue();
		
		return data;
	}
	
	private static boolean is_ctrl_code(byte data)
	{
		if(data == PKKB_CtrlChar.PKKB_SOF.getValue()) return true;
		if(data == PKKB_CtrlChar.PKKB_EOF.getValue()) return true;
		if(data == PKKB_CtrlChar.PKKB_ESC.getValue()) return true;
		
		return false;
	}
	
	/**
	 * For example, payload 0x10 0xAB encodes to 0xAA 0x10 0xAC 0x02 0xAB. It returns false as soon
	 * as any put fails, and whatever was already written stays in frameOut.
	 */
	public static boolean encodeFrame(Fifo frameIn, Fifo frameOut) {
		byte znak;
		
		if(!frameOut.put(PKKB_CtrlChar.PKKB_SOF.getValue())) return false;
		
		while(true)
		{
			if(frameIn.isEmpty()) break;
			
			znak=(byte) frameIn.get();
			if(is_ctrl_code(znak)) {
				if(!frameOut.put(PKKB_CtrlChar.PKKB_ESC.getValue())) return false;
				znak=esc_encode(znak);
			}
			if(!frameOut.put(znak)) return false;
		}
		
		if(!frameOut.put(PKKB_CtrlChar.PKKB_EOF.getValue())) return false;
		
		return true;
	}

	public static boolean decodeFrame(Fifo frameIn, Fifo frameOut) 
	{
		byte znak;
		
		// Szukanie początku ramki
		while(!frameIn.isEmpty())
		{
			znak=(byte) frameIn.get();
			if(znak == PKKB_CtrlChar.PKKB_SOF.getValue()) break;
		}
	
		// Reached with an empty input both when no SOF was found and when SOF was the last byte,
		// so either case fails.
		if(frameIn.isEmpty()) return false;
		
		while(true)
		{
			if(frameIn.isEmpty()) return false;
			
			znak=(byte) frameIn.get();
			if(PKKB_CtrlChar.PKKB_ESC.getValue() == znak )
			{
				// The byte after ESC is mapped back from 1, 2 or 3 to its control byte; any other
				// value passes through unchanged.
				znak = esc_decode((byte) frameIn.get());
			} else
			{
				if(PKKB_CtrlChar.PKKB_EOF.getValue() == znak) return true; // koniec ramki
				// A raw SOF inside a frame ends decoding with false, and the bytes already decoded
				// stay in frameOut. Running out of input before EOF also gives false.
				if(PKKB_CtrlChar.PKKB_SOF.getValue() == znak) {  					
					return false;
				}
				
			}
			if(!frameOut.put(znak)) return false;
		}

	}

	
	
}
