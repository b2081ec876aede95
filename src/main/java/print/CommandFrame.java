/*
 * Builds framed printer commands: a 0x02 start byte, a two-byte big-endian length, sequence
 * number, command, an optional block-count byte, the payload, a 0x03 end byte and an XOR checksum.
 * PrintManager sends block frames for print data and plain frames for setup.
 */
package print;

/**
 * 命令帧合成
 */
public class CommandFrame {
	/**
	 * 合成数据打印的命令帧
	 */
	public static byte[] buildBlockFrame(byte cmd, byte[] value, byte sn) {
		byte[] frame;

		// Counts whole 48-byte blocks only and sets the top bit below; a 96-byte payload gives 2,
		// sent as 0x82, in a 104-byte frame.
		int blocks = value.length / 48;
		int len = value.length + 3;

		frame = new byte[3 + len + 2];
		int index = 0;

		frame[index++] = 0x02;

		frame[index++] = (byte) (len >> 8);
		frame[index++] = (byte) len;

		frame[index++] = sn;
		frame[index++] = cmd;
		frame[index++] = (byte) (blocks | 0x80);

		System.arraycopy(value, 0, frame, index, value.length);

		index += value.length;
		frame[index++] = 0x03;

		frame[index++] = checksum(frame, 1, index - 1);

		return frame;
	}

	/**
	 * 合成打印前的命令帧
	 */
	public static byte[] buildFrame(byte cmd, byte[] value, byte sn) {
		byte[] frame;

		int len = value.length + 2;

		frame = new byte[3 + len + 2];
		int index = 0;

		frame[index++] = 0x02;

		frame[index++] = (byte) (len >> 8);
		frame[index++] = (byte) len;

		frame[index++] = sn;
		frame[index++] = cmd;

		System.arraycopy(value, 0, frame, index, value.length);

		index += value.length;
		frame[index++] = 0x03;

		frame[index++] = checksum(frame, 1, index - 1);
		return frame;
	}

	/**
	 * 对 buf[start..end]（含 end）做异或校验
	 */
	public static byte checksum(byte[] buf, int start, int end) {
		// The range is inclusive; callers pass 1 and the position of 0x03, so the start byte is
		// left out of the checksum.
		byte[] temp = new byte[end - start + 1];
		System.arraycopy(buf, start, temp, 0, temp.length);

		byte checksum = 0x00;
		for (int i = 0; i < temp.length; i++) {
			checksum ^= temp[i];
		}
		return checksum;
	}
}
