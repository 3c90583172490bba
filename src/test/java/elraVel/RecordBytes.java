package elraVel;

import java.util.ArrayList;
import java.util.List;

/** Builds raw 256-byte flash pages of KB-RPZ records, with a correct checksum, for the tests. */
public class RecordBytes {
	public static final int PAGE = 256;

	/**
	 * V2 page: header, DataSpec, then the data: indexes 0..42 (device type at 4, more as pairs of
	 * index and value), serial number, CPU ID, user text and configuration at their offsets.
	 */
	public static byte[] v2(int type, long time, String serial, String cpuId, String user, String config, int... indexes) {
		byte[] p = new byte[PAGE];
		header(p, Record.VER2, time);
		int d = 16;
		p[d + 4] = (byte) type;
		for (int i = 0; i < indexes.length; i += 2) {
			p[d + indexes[i]] = (byte) indexes[i + 1];
		}
		put(p, d + 43, serial);
		put(p, d + 64, cpuId);
		put(p, d + 89, user);
		put(p, d + 110, config);
		int crc = crc(p, d, PAGE);
		p[8] = (byte) crc;
		p[9] = (byte) (crc >> 8);
		p[12] = (byte) 240;
		return p;
	}

	/** V1 page: header, indexes 0..44 from byte 8, the strings at their offsets, CRC at 244. */
	public static byte[] v1(int type, long time, String serial, String cpuId, String user, String config) {
		byte[] p = new byte[PAGE];
		header(p, Record.VER1A, time);
		p[8 + 4] = (byte) type;
		put(p, 53, config);
		put(p, 171, cpuId);
		put(p, 196, serial);
		put(p, 216, user);
		int crc = crc(p, 0, 244);
		p[244] = (byte) crc;
		p[245] = (byte) (crc >> 8);
		return p;
	}

	public static List<Byte> list(byte[] page) {
		List<Byte> result = new ArrayList<Byte>();
		for (byte b : page) {
			result.add(b);
		}
		return result;
	}

	static void header(byte[] p, byte version, long time) {
		p[0] = Record.RecordBusyValue.REC_BUSY.getValue();
		p[1] = version;
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (time >> (8 * i));
		}
	}

	static void put(byte[] p, int offset, String txt) {
		byte[] b = txt.getBytes();
		System.arraycopy(b, 0, p, offset, b.length);
	}

	static int crc(byte[] p, int from, int to) {
		int crc = Record.RECORD_CRC_INITVAL;
		for (int i = from; i < to; i++) {
			crc = (crc + (p[i] & 0xFF)) & 0xFFFF;
		}
		return crc;
	}
}
