/*
 * Serves one simulated device over a TCP listener or a serial device file, answering requests for
 * its id from preset in-memory arrays that writes and the two custom functions change.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for the controller, a device that no machine here has. It answers Modbus requests for
 * its own device id on the controller's register map and prints one line per request it serves.
 *
 *   java stubs/ControllerStandIn.java tcp PORT [ID]       Modbus TCP
 *   java stubs/ControllerStandIn.java rtutcp PORT [ID]    RTU over TCP
 *   java stubs/ControllerStandIn.java rtu DEVICE [ID]     RTU on a serial line (e.g. one end of a pty pair)
 */
public class ControllerStandIn {
	static final int MODE_CALIBRATION = 4;
	static final int GAP_MS = 20;

	public final int id;
	public final int[] hregs = new int[75];
	public final int[] inputs = new int[21];
	public final boolean[] dinputs = new boolean[9];
	public final boolean[] coils = new boolean[8];
	public int[] eeprom;

	public ControllerStandIn(int id) {
		this.id = id;
		int[] r2 = {1536, 1537, 1538, 1539, 1540}, r1 = {843, 844, 845, 846, 847};
		System.arraycopy(r2, 0, hregs, 0, 5);
		System.arraycopy(r1, 0, hregs, 16, 5);
		Arrays.fill(hregs, 40, 43, 512);
		Arrays.fill(hregs, 46, 49, 1000);
		int[] rest = {250, 500, 1000, 0, 0, 0, 0, 1, 5, 2, 0, 0, 2, 3, 1, 1, 0, 30, 12, 3, 9, 12, 26};
		System.arraycopy(rest, 0, hregs, 52, rest.length);
		inputs[0] = 0x0203;
		inputs[1] = 1;
		inputs[2] = 128;
		byte[] name = "STAND-IN".getBytes();
		for (int i = 0; i < name.length; i++)
			inputs[3 + i / 2] |= (name[i] & 0xFF) << (i % 2 == 0 ? 8 : 0);
		int[] temps = {215, 220, -105, 0, 1250}, adcs = {1000, 1100, 1200, 1300, 1400};
		for (int i = 0; i < 5; i++) {
			inputs[11 + i] = temps[i] & 0xFFFF;
			inputs[16 + i] = adcs[i];
		}
		dinputs[0] = dinputs[2] = dinputs[4] = true;
	}

	public static void main(String[] args) throws IOException {
		ControllerStandIn device = new ControllerStandIn(args.length > 2 ? Integer.parseInt(args[2]) : 1);
		if (args[0].equals("rtu")) {
			device.serveSerial(args[1]);
		} else {
			device.serveTcp(new ServerSocket(Integer.parseInt(args[1])), args[0].equals("tcp"));
		}
	}

	public void serveSerial(String device) throws IOException {
		System.out.println("Serving RTU on " + device + ", id " + id);
		try (InputStream in = new FileInputStream(device); OutputStream out = new FileOutputStream(device)) {
			serve(in, out, false);
		}
	}

	public void serveTcp(ServerSocket server, boolean mbap) throws IOException {
		System.out.println("Serving " + (mbap ? "Modbus TCP" : "RTU over TCP") + " on port " + server.getLocalPort() + ", id " + id);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> {
				try (socket) {
					serve(socket.getInputStream(), socket.getOutputStream(), mbap);
				} catch (IOException e) {
					System.out.println("Connection closed: " + e.getMessage());
				}
			}).start();
		}
	}

	void serve(InputStream in, OutputStream out, boolean mbap) throws IOException {
		byte[] buf = new byte[300];
		while (true) {
			if (mbap) {
				if (!readFully(in, buf, 0, 7))
					return;
				int length = ((buf[4] & 0xFF) << 8) | (buf[5] & 0xFF);
				if (!readFully(in, buf, 7, length - 1))
					return;
				if ((buf[6] & 0xFF) != id)
					continue;
				byte[] answer = answer(Arrays.copyOfRange(buf, 7, 6 + length));
				buf[4] = (byte) ((answer.length + 1) >> 8);
				buf[5] = (byte) (answer.length + 1);
				out.write(buf, 0, 7);
				out.write(answer);
			} else {
				int n = readFrame(in, buf);
				if (n < 0)
					return;
				if ((n < 4) || (crc16(buf, n - 2) != ((buf[n - 2] & 0xFF) | ((buf[n - 1] & 0xFF) << 8)))) {
					System.out.println("CRC error, frame ignored");
					continue;
				}
				if ((buf[0] & 0xFF) != id)
					continue;
				byte[] answer = answer(Arrays.copyOfRange(buf, 1, n - 2));
				byte[] frame = new byte[answer.length + 3];
				frame[0] = (byte) id;
				System.arraycopy(answer, 0, frame, 1, answer.length);
				int crc = crc16(frame, answer.length + 1);
				frame[answer.length + 1] = (byte) crc;
				frame[answer.length + 2] = (byte) (crc >> 8);
				out.write(frame);
			}
			out.flush();
		}
	}

	static boolean readFully(InputStream in, byte[] buf, int offset, int length) throws IOException {
		return in.readNBytes(buf, offset, length) == length;
	}

	/**
	 * An RTU frame ends with a pause on the line.
	 */
	static int readFrame(InputStream in, byte[] buf) throws IOException {
		int n = in.read(buf, 0, buf.length);
		while (n > 0) {
			try {
				Thread.sleep(GAP_MS);
			} catch (InterruptedException e) {
				return n;
			}
			if (in.available() == 0)
				return n;
			int read = in.read(buf, n, buf.length - n);
			if (read < 0)
				return n;
			n += read;
		}
		return n;
	}

	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	synchronized byte[] answer(byte[] pdu) {
		int fn = pdu[0] & 0xFF;
		int address = pdu.length >= 5 ? ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF) : 0;
		int value = pdu.length >= 5 ? ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF) : 0;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(fn);
		switch (fn) {
		case 1:
		case 2: {
			boolean[] bits = fn == 1 ? coils : dinputs;
			System.out.println("Read " + (fn == 1 ? "coils " : "discrete inputs ") + address + ".." + (address + value - 1));
			if ((value < 1) || (address + value > bits.length))
				return exception(fn, 2);
			answer.write((value + 7) / 8);
			for (int b = 0; b < value; b += 8) {
				int octet = 0;
				for (int i = b; i < Math.min(b + 8, value); i++)
					octet |= bits[address + i] ? 1 << (i - b) : 0;
				answer.write(octet);
			}
			break;
		}
		case 3:
		case 4: {
			int[] regs = fn == 3 ? hregs : inputs;
			System.out.println("Read " + (fn == 3 ? "holding" : "input") + " registers " + address + ".." + (address + value - 1));
			if ((value < 1) || (address + value > regs.length))
				return exception(fn, 2);
			answer.write(value * 2);
			for (int i = address; i < address + value; i++) {
				answer.write(regs[i] >> 8);
				answer.write(regs[i]);
			}
			break;
		}
		case 5:
		case 6:
			System.out.println("Write " + (fn == 5 ? "coil " : "holding register ") + address + " = " + (fn == 5 ? (value != 0 ? 1 : 0) : value));
			if (address >= (fn == 5 ? coils.length : hregs.length))
				return exception(fn, 2);
			if (fn == 5)
				coils[address] = value != 0;
			else
				hregs[address] = value;
			return pdu;
		case 77:
			if (pdu[3] != 0)
				inputs[1] |= MODE_CALIBRATION;
			else
				inputs[1] &= ~MODE_CALIBRATION;
			System.out.println("Calibration mode " + (pdu[3] != 0 ? "on" : "off"));
			return pdu;
		case 78:
			if (pdu[1] == 1) {
				eeprom = hregs.clone();
				System.out.println("Holding registers saved to EEPROM");
			} else if (eeprom != null) {
				System.arraycopy(eeprom, 0, hregs, 0, hregs.length);
				System.out.println("Holding registers loaded from EEPROM");
			}
			return pdu;
		default:
			System.out.println("Unknown function " + fn);
			return exception(fn, 1);
		}
		return answer.toByteArray();
	}

	static byte[] exception(int fn, int code) {
		System.out.println("Exception " + code + " for function " + fn);
		return new byte[] {(byte) (fn | 0x80), (byte) code};
	}
}
