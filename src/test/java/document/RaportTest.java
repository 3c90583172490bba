/*
 * Builds one KBZB-38 record and checks the HTML that Raport makes in the full (PELNY) and simple
 * (PROSTY) forms. It also checks the signer line, which shows a name or dots when none is given,
 * and that the generated report prints as exactly one page.
 */
package document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import elraVel.Record;
import elraVel.RecordBytes;

public class RaportTest {

	static List<Record> lista() {
		List<Record> lista = new ArrayList<Record>();
		// Index 3 is set to 5, shown as Adres:5, along with indexes 14, 18 and 19; the long CPU ID
		// is printed in groups of eight characters.
		lista.add(Record.getInstance(RecordBytes.list(RecordBytes.v2(12, 1797000000L, "38/0117",
				"3E0042000F51353437383930", "Serwerownia", "0C0001021100", 3, 5, 14, 0x06, 18, 0xE8, 19, 0x35)), 0));
		return lista;
	}

	@Test
	public void specialReportHasAllEntries() {
		String html = new Raport().generateHtml(Raport.Typ.PELNY, lista(), "Jan Kowalski");

		assertTrue(html.contains("wykonany przez: Jan Kowalski"));
		assertTrue(html.contains("<td><font size=\"2\">1.</font></td>"));
		assertTrue(html.contains("KBZB-38 5A+2.5A 17Ah<br> SerNr:38/0117<br> opis:Serwerownia<br>Adres:5<br> cpuid:3E004200 0F513534 37383930 "));
		// The voltage is formatted with the default locale, so the expected text is built with
		// String.format the same way rather than written as a literal.
		assertTrue(html.contains("Napięcia: wyj: " + String.format("%1$.1f", 13.8) + "V"));
		assertTrue(html.contains("Status: OK<br>Bezp. Główne.: Sprawne<br>Mod.Wyj.Dod.: niezainstalowany;<br>Aku OK<br>Zasilanie OK"));
		assertTrue(html.contains("Konfig:0C000102 1100"));
	}

	@Test
	public void simpleReportLeavesOutDetails() {
		String html = new Raport().generateHtml(Raport.Typ.PROSTY, lista(), null);

		assertTrue(html.contains("KBZB-38 5A+2.5A 17Ah<br> SerNr:38/0117</font>"));
		assertTrue(html.contains("wykonany przez: ......"));
		assertFalse(html.contains("Adres:"));
		assertFalse(html.contains("Aku OK"));
		assertFalse(html.contains("Konfig:"));
	}

	@Test
	public void printsAsOnePage() throws Exception {
		Raport raport = new Raport();
		raport.generate(Raport.Typ.PROSTY, lista(), null);
		BufferedImage obraz = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);

		// Page index 0 exists, and index 1 must report NO_SUCH_PAGE.
		assertEquals(Printable.PAGE_EXISTS, raport.print(obraz.getGraphics(), new PageFormat(), 0));
		assertEquals(Printable.NO_SUCH_PAGE, raport.print(obraz.getGraphics(), new PageFormat(), 1));
	}
}
