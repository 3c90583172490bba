/*
 * Round-trip tests for PKKb framing. A one-byte write command is wrapped by the L2 layer and then
 * by L1, and decoding L1 and then L2 must give the command bytes back, or no data when the L2
 * frame is altered.
 */
package PKKB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SoldeNor.Fifo;

public class PkkbFrameTest {

	/** A command with a control byte (0xAB) in it, framed by L2 then L1. */
	static Fifo ramka(PkkbL2 l2) {
		// writeIndex1Byte gives the WRITE command, index 3 and value 0xAB, which is exactly what
		// the decoded data must equal below.
		Fifo l2Ramka = l2.encodeFrame(PkkbMaster.writeIndex1Byte((byte) 3, (byte) 0xAB), false);
		Fifo l1Ramka = new Fifo();
		assertTrue(PkkbL1.encodeFrame(l2Ramka, l1Ramka));
		return l1Ramka;
	}

	@Test
	public void encodedCommandDecodesBack() {
		// with the one-byte and with the four-byte checksum
		for (PkkbL2Header.PKKBH_DlCrc suma : new PkkbL2Header.PKKBH_DlCrc[] { PkkbL2Header.PKKBH_DlCrc.DL_CRC1,
				PkkbL2Header.PKKBH_DlCrc.DL_CRC4 }) {
			PkkbL2 l2 = new PkkbL2();
			// The decoder below is a fresh PkkbL2 with default settings, so each checksum width
			// must decode without it being told which width was used.
			l2.getHeaderIn().DL_CRC = suma;
			Fifo l2Ramka = new Fifo();
			assertTrue(PkkbL1.decodeFrame(ramka(l2), l2Ramka));
			Fifo dane = new Fifo();
			new PkkbL2().decodeFrame(l2Ramka, dane);

			assertArrayEquals(new byte[] { Pkkb.PkkbCommand.WRITE.getValue(), 3, (byte) 0xAB }, dane.getAsByteTab());
			assertTrue(l2Ramka.isEmpty());
		}
	}

	@Test
	public void wrongChecksumGivesNoData() {
		Fifo l2Ramka = new Fifo();
		PkkbL1.decodeFrame(ramka(new PkkbL2()), l2Ramka);
		byte[] bajty = l2Ramka.getAsByteTab();
		// Changing the last byte of the L2 frame and putting the bytes back must leave the
		// decoder's output empty.
		bajty[bajty.length - 1]++;
		l2Ramka.putByteArray(bajty, bajty.length);

		Fifo dane = new Fifo();
		new PkkbL2().decodeFrame(l2Ramka, dane);
		assertTrue(dane.isEmpty());
	}
}
