/*
 * Runs one Modbus session on a thread that the constructor starts. It opens the chosen transport
 * and may first enter calibration mode. Until stop() is called it loops: it sends the writes the
 * panels marked pending, reads every register block and asks the frame to refresh. The Register
 * arrays and status fields are shared with the Swing thread and touched only under this object's
 * lock, while the Modbus I/O runs outside it. When the loop ends or fails, the transport is
 * closed, threads waiting on this object are woken and the frame learns of the disconnection and
 * any error text.
 */
package certa.spider.tool;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import certa.modbus.client.ModbusClient;
import certa.modbus.client.ModbusTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransport;
import certa.modbus.client.TcpTransport;

/**
 * Connection to the controller on a thread of its own: sends the values written in the panels,
 * polls the registers and calls the frame back on the Swing thread. The fields are changed and
 * read under the lock of this object.
 */
public class ConnectionThread implements Runnable {
	/**
	 * Times in ms: the connect timeout, the timeout for each answer, the pause before each request
	 * and the sleep between poll cycles.
	 */
	static final int CONNECT_TIMEOUT = 3000;
	static final int RESPONSE_TIMEOUT = 1000;
	static final int PAUSE = 20;
	static final int POLL_INTERVAL = 300;

	/**
	 * Layout of the 21 input registers read in one block: version, mode bits and stack, then a
	 * 16-character name packed two per register in 3 to 10, temperatures in 11 to 15 and ADC
	 * values in 16 to 20.
	 */
	static final int HREGS_COUNT = 75;
	static final int INPUTS_COUNT = 21;
	static final int INPUT_VERSION = 0;
	static final int INPUT_MODE = 1;
	static final int INPUT_STACK = 2;
	static final int INPUT_PROG_NAME = 3;
	static final int PROG_NAME_LENGTH = 16;
	static final int INPUT_TEMPS = 11;
	static final int INPUT_ADCS = 16;
	/**
	 * Bit masks within the mode register.
	 */
	static final int MODE_INIT = 1;
	static final int MODE_NO_PROGRAM = 2;
	static final int MODE_CALIBRATION = 4;
	static final int MODE_PROGRAMMING = 8;

	private static final Logger log = LoggerFactory.getLogger(ConnectionThread.class);

	private final MainFrame frame;
	private final int id;
	private final boolean calibration;
	private final ModbusTransport transport;
	private final SpiderModbusClient client = new SpiderModbusClient();
	/**
	 * Volatile so the loop sees stop() from another thread without taking the lock.
	 */
	private volatile boolean stopped;

	String version = "";
	String progName = "";
	boolean modeInit, modeNoProgram, modeCalibration, modeProgramming;
	int stack, requestsCount, errorsCount;
	/**
	 * The array index is the device address: every read starts at 0, and writes use the index as
	 * the address.
	 */
	final Register[] hregs = newRegisters(HREGS_COUNT);
	final Register[] Temps = newRegisters(5);
	final Register[] ADCs = newRegisters(5);
	final Register[] dinputs = newRegisters(9);
	final Register[] coils = newRegisters(8);

	public ConnectionThread(MainFrame frame, CommSettingsPanel setup) {
		this.frame = frame;
		id = setup.getDeviceId();
		calibration = setup.calibration;
		// A serial RTU line, Modbus TCP with strict header checks, or otherwise RTU frames over
		// TCP.
		if (setup.isRtu())
			transport = new RtuTransport(setup.getPortName(), setup.getBaudRate(), setup.getStopBits(),
					setup.getParity(), RESPONSE_TIMEOUT, PAUSE);
		else if (setup.isTcp())
			transport = new TcpTransport(setup.getTcpHost(), setup.getTcpPort(), null, 0, CONNECT_TIMEOUT,
					RESPONSE_TIMEOUT, PAUSE, true);
		else
			transport = new RtuOverTcpTransport(setup.getTcpHost(), setup.getTcpPort(), CONNECT_TIMEOUT,
					RESPONSE_TIMEOUT, PAUSE);
		// The thread starts inside the constructor, so every field must be set before this line.
		new Thread(this, "ConnectionThread").start();
	}

	private static Register[] newRegisters(int count) {
		Register[] regs = new Register[count];
		for (int i = 0; i < count; i++)
			regs[i] = new Register();
		return regs;
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		String error = null;
		try {
			transport.open();
			// Calls into the frame are always posted to the Swing thread, never made from this
			// one.
			SwingUtilities.invokeLater(frame::connected);
			if (calibration) {
				// The request from InitSetCalibrationModeRequest with true is sent once before
				// polling; the one with false is sent only when the loop ends normally, since an
				// exception skips it.
				client.InitSetCalibrationModeRequest(id, 0, true);
				request();
			}
			while (!stopped) {
				// Register writes go before coil writes, and only register writes lead to the
				// load-save request below.
				boolean saveNeeded = writePending(hregs, false);
				writePending(coils, true);
				if (saveNeeded) {
					// Sent once per cycle after any register writes, however many there were.
					client.InitLoadSaveRequest(id, true);
					request();
				}
				readAll();
				SwingUtilities.invokeLater(frame::updateData);
				// An InterruptedException from this sleep ends the session through the catch
				// below.
				Thread.sleep(POLL_INTERVAL);
			}
			if (calibration) {
				client.InitSetCalibrationModeRequest(id, 0, false);
				request();
			}
		} catch (Throwable e) {
			// Any failure, I/O or otherwise, ends the session, and its message is kept for the
			// frame.
			log.error("Connection error", e);
			error = ConnectDialog.errorMessage(e);
		} finally {
			// The port is closed in every case before the frame hears of the end.
			transport.close();
		}
		synchronized (this) {
			// Wakes any thread waiting on this object for the session to end; the port is already
			// closed by then.
			notifyAll();
		}
		// Copied into a final local so the lambda can capture it.
		final String message = error;
		SwingUtilities.invokeLater(() -> frame.disconnected(message));
	}

	private void request() throws IOException {
		// execute throws only on I/O errors; a timeout or a bad answer just adds to errorsCount
		// and polling goes on.
		transport.execute(client);
		synchronized (this) {
			requestsCount++;
			if (client.getResult() != ModbusClient.RESULT_OK)
				errorsCount++;
		}
	}

	/**
	 * Sends every pending write of regs and returns true when there was one.
	 */
	private boolean writePending(Register[] regs, boolean coil) throws IOException {
		boolean written = false;
		for (int i = 0; i < regs.length; i++) {
			int value;
			synchronized (this) {
				// needWrite is cleared and the value taken together under the lock, while the
				// request is sent outside it so the Swing thread is not held up during I/O.
				if (!regs[i].isWriting())
					continue;
				regs[i].needWrite = false;
				value = regs[i].writingValue();
			}
			// A coil is switched on for any non-zero value.
			if (coil)
				client.InitWriteCoilRequest(id, i, value != 0);
			else
				client.InitWriteRegisterRequest(id, i, value);
			request();
			written = true;
		}
		return written;
	}

	/**
	 * Callers hold the lock, as read and readAll do. Register i takes the answer's value at
	 * address first + i.
	 */
	private void update(Register[] regs, int first, boolean signed) {
		for (int i = 0; i < regs.length; i++)
			regs[i].updateValue(client, first + i, signed);
	}

	/**
	 * Sends the read request built for regs, which start at address 0.
	 */
	private void read(Register[] regs) throws IOException {
		request();
		synchronized (this) {
			// Updated under the lock so the Swing thread never sees a block that is only partly
			// refreshed.
			update(regs, 0, false);
		}
	}

	private void readAll() throws IOException {
		// Four requests per cycle, each from address 0: holding registers, input registers,
		// discrete inputs and coils.
		client.InitReadHoldingsRequest(id, 0, HREGS_COUNT);
		read(hregs);

		client.InitReadInputsRequest(id, 0, INPUTS_COUNT);
		request();
		synchronized (this) {
			// Temperatures are read as signed values and ADC values as unsigned.
			update(Temps, INPUT_TEMPS, true);
			update(ADCs, INPUT_ADCS, false);
			// The status fields change only on a good answer and keep their old values otherwise.
			if (client.getResult() == ModbusClient.RESULT_OK) {
				int ver = client.getResponseRegister(INPUT_VERSION, false);
				// The high byte is the major number and the low byte the minor: 0x0203 gives
				// "2.3".
				version = (ver >> 8) + "." + (ver & 0xFF);
				int mode = client.getResponseRegister(INPUT_MODE, false);
				modeInit = (mode & MODE_INIT) != 0;
				modeNoProgram = (mode & MODE_NO_PROGRAM) != 0;
				modeCalibration = (mode & MODE_CALIBRATION) != 0;
				modeProgramming = (mode & MODE_PROGRAMMING) != 0;
				stack = client.getResponseRegister(INPUT_STACK, false);
				StringBuilder name = new StringBuilder();
				for (int i = 0; i < PROG_NAME_LENGTH; i++) {
					int reg = client.getResponseRegister(INPUT_PROG_NAME + i / 2, false);
					// An even i takes the high byte and an odd i the low one, so register 3 holds
					// characters 0 and 1; a zero character ends the name early.
					char c = (char) (i % 2 == 0 ? reg >> 8 : reg & 0xFF);
					if (c == 0)
						break;
					name.append(c);
				}
				progName = name.toString();
			}
		}

		client.InitReadDInputsRequest(id, 0, dinputs.length);
		read(dinputs);

		client.InitReadCoilsRequest(id, 0, coils.length);
		read(coils);
	}
}
