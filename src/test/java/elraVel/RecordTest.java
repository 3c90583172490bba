/*
 * Builds flash pages with RecordBytes and parses them through Record.getInstance. The tests cover
 * each of the three device types with its strings, configuration and name, and the rejection of a
 * bad checksum, a free page and an unknown type. They also cover a configuration string cut short
 * by a non-hex pair, a battery mode with no name, and a Java serialization round trip of records.
 */
package elraVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import PKKB.PkkbDevice;
import RALSATRA.RALSATRA_2;
import ZENRIDEX.ZENRIDEX_2;

public class RecordTest {
	static final long CZAS = 1797000000L;

	static Record record(byte[] page) {
		return Record.getInstance(RecordBytes.list(page), 0);
	}

	@Test
	public void parsesEachDeviceWithStringsAndConfiguration() {
		// Types 12, 13 and 14 give KBZB-38, KBZB-40 and KBZB-39, and the KBZB-40 page uses the V1
		// layout, so both page layouts are parsed here.
		Record kbzb38 = record(RecordBytes.v2(12, CZAS, "38/0117", "3E0042000F51353437383930", "Serwerownia", "0C0001021100"));
		Record kbzb40 = record(RecordBytes.v1(13, CZAS, "40/0031", "2A001F000A51303832363739", "Portiernia", "0D0000031100"));
		Record kbzb39 = record(RecordBytes.v2(14, CZAS, "39/0008", "41003A001151353138343337", "Hala B", "0E000005110001"));

		PkkbDevice dev = kbzb38.getKbDevice();
		assertEquals("38/0117", dev.getSerialNr());
		assertEquals("3E0042000F51353437383930", dev.getUniqueID());
		assertEquals("Serwerownia", dev.getUserString());
		assertEquals("KBZB-38 5A+2.5A 17Ah", dev.toString());
		// The timestamp is the four little-endian bytes that RecordBytes.header writes.
		assertEquals(CZAS, kbzb38.getTimeStamp());

		dev = kbzb40.getKbDevice();
		assertEquals("40/0031", dev.getSerialNr());
		assertEquals("2A001F000A51303832363739", dev.getUniqueID());
		assertEquals("Portiernia", dev.getUserString());
		assertEquals("KBZB-40 2.7A 17Ah", dev.toString());

		assertEquals("KBZB-39 5.5A 12V 17Ah", kbzb39.getKbDevice().toString());
		assertEquals("Hala B", kbzb39.getKbDevice().getUserString());
	}

	@Test
	public void rejectsBadChecksumFreePageAndUnknownType() {
		byte[] page = RecordBytes.v2(12, CZAS, "38/0117", "3E00", "", "0C0001021100");
		// Flipping one data bit breaks the checksum, so no record is made.
		page[16 + 50] ^= 1;
		assertNull(record(page));

		byte[] free = new byte[RecordBytes.PAGE];
		Arrays.fill(free, (byte) 0xFF);
		assertNull(record(free));

		// The checksum is correct here, yet type 9 still gives null.
		assertNull(record(RecordBytes.v1(9, CZAS, "36/1", "1C00", "", "")));
	}

	@Test
	public void configurationStopsAtFirstPairThatIsNotHex() {
		RALSATRA_2 dev = (RALSATRA_2) record(RecordBytes.v2(12, CZAS, "38/0117", "3E00", "", "0C0001021100")).getKbDevice();
		// In "0C0000XX0500" the pair XX is not hex, so only bytes 0..2 are read: DeviceType 12,
		// ModelMS 0 and ModelML 0.
		dev.setString(RALSATRA_2.StringElement.STR_CONFIGURATION, "0C0000XX0500");
		// ML is now 1A; MM (5A) and the capacity (17Ah) stand after the stop and keep their values
		assertEquals("KBZB-38 5A+1A 17Ah", dev.toString());
	}

	@Test
	public void batteryModeWithNoNameIsShownAsUnknown() {
		// index 31 holds the battery mode; 0x7F names no mode
		assertEquals("?", ((RALSATRA_2) record(RecordBytes.v2(12, CZAS, "38/0117", "3E00", "", "0C0001021100", 31, 0x7F)).getKbDevice()).getAkuModeString());
		assertEquals("?", ((ZENRIDEX_2) record(RecordBytes.v2(13, CZAS, "40/0031", "2A00", "", "0D0000031100", 31, 0x7F)).getKbDevice()).getAkuModeString());
		// getDescr gives the same "?" for the raw value, without any record.
		assertEquals("?", RALSATRA_2.IndexElement.INDEX_AKU_MODE.getDescr((byte) 0x7F));
		assertEquals("?", ZENRIDEX_2.IndexElement.INDEX_AKU_MODE.getDescr((byte) 0x7F));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void savedRecordsLoadBackTheSame() throws Exception {
		ArrayList<Record> lista = new ArrayList<Record>();
		lista.add(record(RecordBytes.v2(12, CZAS, "38/0117", "3E00", "", "0C0001021100")));
		lista.add(record(RecordBytes.v2(14, CZAS, "39/0008", "4100", "", "0E000005110001")));

		// The list goes through Java serialization to bytes and back, so Record, its device and
		// every object they hold must be Serializable, or writeObject throws.
		ByteArrayOutputStream bajty = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bajty);
		oos.writeObject(lista);
		oos.close();
		ArrayList<Record> wczytane = (ArrayList<Record>) new ObjectInputStream(
				new ByteArrayInputStream(bajty.toByteArray())).readObject();

		assertEquals(2, wczytane.size());
		for (int i = 0; i < 2; i++) {
			// Equal serial numbers and names after loading show that the strings and the
			// configuration survive the round trip.
			assertEquals(lista.get(i).getKbDevice().getSerialNr(), wczytane.get(i).getKbDevice().getSerialNr());
			assertEquals(lista.get(i).getKbDevice().toString(), wczytane.get(i).getKbDevice().toString());
		}
	}
}
