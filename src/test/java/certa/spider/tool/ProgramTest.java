package certa.spider.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ControllerStandIn;

/**
 * The program as a user drives it: started by Main, connected through its dialog to the
 * controller stand-in.
 */
class ProgramTest {
	ControllerStandIn device = new ControllerStandIn(1);
	List<ServerSocket> servers = new ArrayList<>();
	MainFrame frame;

	@BeforeEach
	void start() throws Exception {
		// No settings file on the command line, so the default one is used.
		Main.params = new String[0];
		onEdt(() -> { new Main().run(); return null; });
		frame = Main.frameInstance();
	}

	@AfterEach
	void stop() throws Exception {
		// Disconnects only when a connection is left, then waits for the frame to drop it before
		// disposing.
		if (frame.connection != null) {
			onEdt(() -> { frame.btnDisconnect.doClick(); return null; });
			waitFor(() -> frame.connection == null);
		}
		onEdt(() -> { frame.dispose(); return null; });
		for (ServerSocket s : servers)
			s.close();
	}

	/**
	 * Runs c on the Swing thread and returns its value; exceptions, failed assertions included,
	 * reach the test wrapped by get.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Waits on the Swing thread for a value that is neither null nor false. */
	static <T> T waitFor(Callable<T> c) throws Exception {
		// Polls every 50 ms for up to 15 s. A Boolean counts only when true, any other value when
		// non-null.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = onEdt(c);
			if ((value != null) && !Boolean.FALSE.equals(value))
				return value;
		}
		// fail throws, so its generic return only lets the method compile.
		return fail("timed out");
	}

	/**
	 * mbap true serves Modbus TCP frames and false RTU frames over TCP; the server is added to
	 * servers so stop closes it.
	 */
	int serve(boolean mbap) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		servers.add(server);
		daemon(() -> device.serveTcp(server, mbap));
		return server.getLocalPort();
	}

	interface Job {
		void run() throws IOException;
	}

	/**
	 * Daemon threads do not keep the JVM alive, and an IOException, such as the one from a closed
	 * server, just ends the job.
	 */
	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	int reg(int address) {
		synchronized (device) {
			return device.hregs[address];
		}
	}

	/**
	 * Fills the dialog for Modbus TCP or RTU over TCP to localhost and ticks init, which fixes
	 * device id 1.
	 */
	static Consumer<CommSettingsPanel> tcp(int port, boolean rtu) {
		return p -> {
			(rtu ? p.rbMbRtuOverTcp : p.rbModbusTcp).doClick();
			p.tfHost.setText("localhost");
			p.tfTcpPort.setText(Integer.toString(port));
			if (!p.chkInit.isSelected())
				p.chkInit.doClick();
		};
	}

	void connect(boolean calibration, Consumer<CommSettingsPanel> fill) throws Exception {
		// Posted without waiting, so the test thread stays free to find the dialog while the click
		// is still being handled.
		SwingUtilities.invokeLater(frame.btnConnect::doClick);
		ConnectDialog dialog = waitFor(() -> (ConnectDialog) Arrays.stream(Window.getWindows())
				.filter(w -> (w instanceof ConnectDialog) && w.isVisible()).findFirst().orElse(null));
		onEdt(() -> {
			fill.accept(dialog.pnlComm);
			// Calls the OK action directly so that the Ctrl modifier can be passed; with it the
			// connection starts in calibration mode.
			dialog.ok.actionPerformed(new ActionEvent(dialog.btnOk, ActionEvent.ACTION_PERFORMED, "",
					calibration ? ActionEvent.CTRL_MASK : 0));
			return null;
		});
	}

	void connectAndWait(boolean calibration, Consumer<CommSettingsPanel> fill) throws Exception {
		connect(calibration, fill);
		waitFor(() -> frame.lblVersion.getText().endsWith("2.3"));
	}

	/**
	 * Depth-first search through all nested components for buttons with exactly this text.
	 */
	static List<AbstractButton> buttons(Container c, String text) {
		List<AbstractButton> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if ((child instanceof AbstractButton) && text.equals(((AbstractButton) child).getText()))
				found.add((AbstractButton) child);
			if (child instanceof Container)
				found.addAll(buttons((Container) child, text));
		}
		return found;
	}

	void assertShowsDevice() throws Exception {
		onEdt(() -> {
			ConnectionThread c = frame.connection;
			assertEquals("Прошивка: 2.3", frame.lblVersion.getText());
			assertTrue(frame.lblProgName.getText().contains("<b>STAND-IN</b>"));
			assertTrue(frame.lblModeInit.isVisible());
			assertFalse(frame.lblModeNoProg.isVisible() || frame.lblModeCalibr.isVisible() || frame.lblModeProg.isVisible());
			assertEquals("128", frame.lblStatusStack.getText());
			assertEquals("-10.5", frame.pnlAnalogIn.tfTemp[2].getText());
			assertEquals(1400, c.ADCs[4].getValue());
			assertEquals("1", frame.pnlDigitalIn.tfDI[4].getText());
			assertEquals("0", frame.pnlDigitalIn.tfDI[8].getText());
			assertEquals("0", frame.pnlDigitalOut.tfCoils[7].getText());
			assertEquals("38400", frame.pnlNetParams1.tfNetSpeed.getText());
			assertEquals("EVEN", frame.pnlNetParams2.tfNetParity.getText());
			assertEquals("декабрь", frame.pnlClockParams.tfMonth.getText());
			assertEquals("СР", frame.pnlClockParams.tfDayOfWeek.getText());
			assertEquals("10.00", frame.pnlAnalogOut.tfOut[2].getText());
			assertTrue(c.requestsCount >= 4);
			assertEquals(0, c.errorsCount);
			assertEquals(Integer.toString(c.requestsCount), frame.lblStatusRequests.getText());
			return null;
		});
	}

	@Test
	void startShowsStartPageAndVersion() throws Exception {
		onEdt(() -> {
			assertEquals(MainFrame.TITLE, frame.getTitle());
			// The title carries the program version.
			assertTrue(MainFrame.TITLE.endsWith(" v1.0.0"));
			assertTrue(frame.pnlIntro.isShowing());
			assertTrue(frame.lblStatusNotConnected.isShowing());
			assertEquals("Не подключено", frame.lblStatusNotConnected.getText());
			return null;
		});
	}

	@Test
	void modbusTcpShowsTheDevice() throws Exception {
		connectAndWait(false, tcp(serve(true), false));
		assertShowsDevice();
	}

	@Test
	void rtuOverTcpShowsTheDevice() throws Exception {
		connectAndWait(false, tcp(serve(false), true));
		assertShowsDevice();
	}

	@Test
	void rtuOnSerialLineShowsTheDevice(@TempDir Path dir) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("A"),
				"pty,raw,echo=0,link=" + dir.resolve("B")).start();
		try {
			// socat creates the links in the background, so the test waits for both.
			waitFor(() -> Files.exists(dir.resolve("A")) && Files.exists(dir.resolve("B")));
			daemon(() -> device.serveSerial(dir.resolve("A").toString()));
			connectAndWait(false, p -> {
				p.rbModbusRtu.doClick();
				p.cmbxComPort.setSelectedItem(dir.resolve("B").toString());
				if (!p.chkInit.isSelected())
					p.chkInit.doClick();
			});
			assertShowsDevice();
			// Init forces 38400 baud, 8 bits, no parity and 2 stop bits.
			assertTrue(frame.lblStatusPort.getText().contains("(38400-8-NO-2)"));
		} finally {
			// Disconnects before socat is killed; the AfterEach stop then finds no connection
			// left.
			stop();
			socat.destroy();
		}
	}

	@Test
	void calibrationModeIsEnteredAndLeft() throws Exception {
		connect(true, tcp(serve(true), false));
		waitFor(() -> frame.lblModeCalibr.isVisible());
		assertTrue(frame.getTitle().endsWith("КАЛИБРОВКА"));
		// Ending the session sends the switch-off request, so bit 4 of input register 1 must be
		// clear afterwards.
		stop();
		synchronized (device) {
			assertEquals(0, device.inputs[1] & 4);
		}
	}

	@Test
	void portSettingsReachTheDeviceAndAreSaved() throws Exception {
		// Set before connecting so the first read shows it; the first panel's parity field shows
		// holding register 62 unconverted.
		device.hregs[62] = 5;
		connectAndWait(false, tcp(serve(true), false));
		assertEquals("5", onEdt(frame.pnlNetParams1.tfNetParity::getText));
		onEdt(() -> {
			MainFrame.NetParamsPanel p = frame.pnlNetParams2;
			p.tfSetNetId.setText("7");
			p.cbxSetNetSpeed.setSelectedItem("19200");
			p.cbxSetNetParity.setSelectedItem("ODD");
			p.cbxSetNetStopBits.setSelectedItem("2");
			p.btnWrite.doClick();
			return null;
		});
		waitFor(() -> {
			synchronized (device) {
				return (device.eeprom != null) && (device.eeprom[64] == 7);
			}
		});
		synchronized (device) {
			// Id, speed, parity and stop bits, in that order, at 64 to 67.
			assertArrayEquals(new int[] {7, 4, 2, 2}, Arrays.copyOfRange(device.eeprom, 64, 68));
		}
		waitFor(() -> frame.pnlNetParams2.tfNetParity.getText().equals("ODD"));
	}

	@Test
	void clockIsSetToNow() throws Exception {
		connectAndWait(false, tcp(serve(true), false));
		onEdt(() -> { frame.pnlClockParams.btnSync.doClick(); return null; });
		Calendar now = Calendar.getInstance();
		// Maps Calendar's Sunday 1 to Saturday 7 onto Monday 1 to Sunday 7: Monday 2 gives (2 + 5)
		// % 7 + 1 = 1, and Sunday 1 gives 7. The month counts from 1, and the year is taken modulo
		// 2000.
		int[] date = {(now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 2000};
		// Registers 71 to 74 hold day of week, day, month and year, and register 70 holds the
		// hour.
		waitFor(() -> Arrays.equals(date, new int[] {reg(71), reg(72), reg(73), reg(74)}));
		assertEquals(now.get(Calendar.HOUR_OF_DAY), reg(70));
	}

	@Test
	void analogValuesReachTheDevice() throws Exception {
		connectAndWait(true, tcp(serve(true), false));
		onEdt(() -> {
			MainFrame.AInputsPanel in = frame.pnlAnalogIn;
			in.tfSetR1[0].setText("900");
			in.tfSetR2[1].setText("1600");
			in.writeData.actionPerformed(null);
			MainFrame.AOutputsPanel out = frame.pnlAnalogOut;
			// A comma works as the decimal point: 11,5 reaches register 52 as 1150.
			out.tfSetOut[0].setText("11,5");
			out.tfSetOut[1].setText("12.01");
			out.tfSetDAC[2].setText("700");
			out.tfSetW[0].setText("999");
			out.tfSetW[1].setText("abc");
			out.writeData.actionPerformed(null);
			// The set fields are emptied once their values are taken.
			assertEquals("", out.tfSetOut[1].getText());
			// Sends an up-arrow press straight to the second DAC field's listeners; its effect
			// shows in register 41.
			KeyEvent up = new KeyEvent(out.tfSetDAC[1], KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : out.tfSetDAC[1].getKeyListeners())
				l.keyPressed(up);
			return null;
		});
		// Each value lands in its holding register: 900 in 16, 1600 in 1, 1150 in 52, 700 in 42
		// and 999 in 46.
		waitFor(() -> (reg(16) == 900) && (reg(1) == 1600) && (reg(52) == 1150) && (reg(42) == 700)
				&& (reg(46) == 999) && (reg(41) == 513));
		// Registers 53 and 47 still hold 500 and 1000, not values from 12.01 or abc.
		assertEquals(500, reg(53));
		assertEquals(1000, reg(47));
	}

	@Test
	void digitalOutputsToggleAndSetAll() throws Exception {
		connectAndWait(true, tcp(serve(true), false));
		// The third toggle button switches coil 2 on, then the set-all buttons turn every coil on
		// and then off.
		onEdt(() -> { buttons(frame.pnlDigitalOut, "1/0").get(2).doClick(); return null; });
		waitFor(() -> device.coils[2]);
		onEdt(() -> { buttons(frame.pnlDigitalOut, "Все 1").get(0).doClick(); return null; });
		waitFor(() -> !Arrays.toString(device.coils).contains("false"));
		onEdt(() -> { buttons(frame.pnlDigitalOut, "Все 0").get(0).doClick(); return null; });
		waitFor(() -> !Arrays.toString(device.coils).contains("true"));
	}

	@Test
	void disconnectReturnsToStartPage() throws Exception {
		connectAndWait(false, tcp(serve(true), false));
		long start = System.currentTimeMillis();
		onEdt(() -> { frame.btnDisconnect.doClick(); return null; });
		// woken by the connection, not by the end of the frame's 3 s wait
		assertTrue(System.currentTimeMillis() - start < 2500);
		waitFor(() -> frame.connection == null);
		onEdt(() -> {
			assertTrue(frame.pnlIntro.isShowing());
			assertTrue(frame.btnConnect.isEnabled());
			return null;
		});
	}

	@Test
	void settingsFileFromCommandLine(@TempDir Path dir) throws Exception {
		int port = serve(true);
		File file = dir.resolve("my.properties").toFile();
		// modbusType 2 loads as RTU over TCP. After the dialog switches to Modbus TCP the file
		// holds type 1, so settings are saved to the file named on the command line.
		Files.writeString(file.toPath(), "comm.modbusType=2\ncomm.tcpHost=localhost\ncomm.tcpPort=" + port + "\n");
		// The frame from start is disposed first so Main can build a new one with this file.
		onEdt(() -> { frame.dispose(); return null; });
		Main.params = new String[] {file.getPath()};
		onEdt(() -> { new Main().run(); return null; });
		frame = Main.frameInstance();
		try {
			connectAndWait(false, p -> {
				assertTrue(p.isRtuOverTcp());
				assertEquals(Integer.toString(port), p.tfTcpPort.getText());
				p.rbModbusTcp.doClick();
			});
			assertTrue(Files.readString(file.toPath()).contains("comm.modbusType=1"));
		} finally {
			// Main.props is loaded again from the default file so later tests do not use the
			// temporary one.
			Main.props.loadFile(new File("spidertool.properties"));
		}
	}

	@Test
	void refusedConnectionShowsItsError() throws Exception {
		int port;
		// The port is freed at once, so nothing listens there and the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		connect(false, tcp(port, false));
		// The error shows as a dialog titled Ошибка whose JOptionPane holds the exception message.
		JDialog error = waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
				.filter(w -> (w instanceof JDialog) && w.isVisible() && "Ошибка".equals(((JDialog) w).getTitle()))
				.findFirst().orElse(null));
		Object message = onEdt(() -> ((JOptionPane) error.getContentPane().getComponent(0)).getMessage());
		assertTrue(message.toString().contains("refused"), message.toString());
		onEdt(() -> { error.dispose(); return null; });
		waitFor(() -> frame.pnlIntro.isShowing() && (frame.connection == null));
	}

	@Test
	void unansweredDeviceIdShowsDashesAndCountsErrors() throws Exception {
		connect(false, tcp(serve(true), false).andThen(p -> {
			p.chkInit.doClick();
			p.tfDevId.setText("7");
		}));
		waitFor(() -> (frame.pnlAnalogIn != null) && frame.pnlAnalogIn.tfTemp[0].getText().equals("-"));
		onEdt(() -> {
			assertNotNull(frame.connection);
			// Every request failed, and unknown values show as dashes.
			assertEquals(frame.connection.requestsCount, frame.connection.errorsCount);
			assertEquals("-", frame.pnlNetParams1.tfNetId.getText());
			assertEquals(frame.lblStatusRequests.getText(), frame.lblStatusErrors.getText());
			return null;
		});
	}
}
