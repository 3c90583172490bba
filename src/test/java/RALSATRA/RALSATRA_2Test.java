/*
 * Checks the error description of a KBZB-38 record for the extra output module. The page's index
 * 14 holds the module and main fuse bits, and index 15 holds the blown-fuse bits, where 0x04 (bit
 * 2) names fuse 3.
 */
package RALSATRA;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import document.InfoComplexity;
import elraVel.Record;
import elraVel.RecordBytes;

public class RALSATRA_2Test {

	static String wynik(int bezpStatus, int bezpRozbicie) {
		// Device type 12 and the configuration string make this a KBZB-38 page; the trailing pairs
		// write index 14 and index 15.
		Record rcd = Record.getInstance(RecordBytes.list(RecordBytes.v2(12, 1797000000L, "38/0117", "3E00", "",
				"0C0001021100", 14, bezpStatus, 15, bezpRozbicie)), 0);
		return rcd.getKbDevice().getErrorDescr(InfoComplexity.NORMAL);
	}

	@Test
	public void reportNamesOnlyTheBlownOutputFuse() {
		// module present (bit 0) and both main fuses good (bits 1, 2); only fuse 3 blown
		assertTrue(wynik(0x07, 0x04), wynik(0x07, 0x04).endsWith("Mod.Wyj.Dod.:  niesprawne:3 "));
		assertTrue(wynik(0x07, 0x00), wynik(0x07, 0x00).endsWith("Mod.Wyj.Dod.: OK."));
		assertTrue(wynik(0x06, 0x04), wynik(0x06, 0x04).endsWith("Mod.Wyj.Dod.: niezainstalowany;"));
	}
}
