/*
 * Builds the main window for reading and writing a device's registers through a ConnectionThread.
 * It has a toolbar with connect and disconnect buttons and mode badges, a central area showing
 * either an intro panel or a scrolled work area, and a status bar with counters. The connect
 * button records the chosen mode and starts the thread. connected() rebuilds the work panels for
 * that mode, and disconnected() returns to the intro panel. updateData() and every write action
 * hold the connection's monitor while they touch its registers.
 */
package certa.spider.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * The frame is its own WindowListener so that closing the window can stop the connection before
 * the program exits; only windowClosing does any work.
 */
public class MainFrame extends JFrame implements WindowListener {
	private static final long serialVersionUID = 1L;
	
	protected JButton btnConnect, btnDisconnect;
	JLabel lblVersion;
	JPanel pnlToolbar;
	JScrollPane scroll;
	JPanel pnlMainContent, pnlWorkContent;
	JPanel pnlStatus, pnlStatusStats;
	JLabel lblStatusNotConnected;
	JLabel lblStatusPort, lblStatusRequests, lblStatusErrors, lblStatusStack;
	/**
	 * These mode badges start hidden (resetControls) and are switched on one by one from the
	 * connection's mode flags in updateData.
	 */
	JLabel lblModeInit, lblModeNoProg, lblModeCalibr, lblModeProg;
	JLabel lblProgName;
	
	IntroPanel pnlIntro;
	AInputsPanel pnlAnalogIn;
	DInputsPanel pnlDigitalIn;
	AOutputsPanel pnlAnalogOut;
	DOutputsPanel pnlDigitalOut;
	NetParamsPanel pnlNetParams1, pnlNetParams2;
	ClockParamsPanel pnlClockParams;
	
	/**
	 * Null while no link is active, and set back to null by disconnected(). The object is also the
	 * monitor that every read and write of its registers in this class synchronizes on.
	 */
	protected ConnectionThread connection;
	
	static final String TITLE = "SPIDER Tool v"+VersionInfo.fullString;
	
	/**
	 * Preference key: windowClosing saves the maximized state under it and the constructor reads
	 * it to restore that state.
	 */
	static final String PROP_MAXIMIZE = "main.maximized";
	
	/**
	 * Set from the connect dialog before the connection starts. Panel constructors and field
	 * initializers read it, so it decides both the layout and which fields exist when
	 * createControls runs.
	 */
	boolean calibration;
	
	/**
	 * Field initializers run before the constructor body, so both listeners already exist when the
	 * buttons register them.
	 */
	ActionListener connect = new ConnectButtonActionListener();
	ActionListener disconnect = new DisconnectActionListener();
	
	
	/**
	 * Index 0 of each array is a blank "no change" entry for the combo boxes. SPEED and PARITY
	 * store index minus one on the device; STOP_BITS, WEEKDAY and MONTH store the index itself.
	 */
	private static String[] SPEED = {"", "1200", "2400", "4800", "9600", "19200", "38400"};
	private static String[] STOP_BITS = {"", "1", "2"};
	private static String[] PARITY = {"", "NO", "EVEN", "ODD"};
	private static String[] WEEKDAY = {"", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС"};
	private static String[] MONTH = {"", "январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
	
	 
	public MainFrame() {
		super(TITLE);
		
		setLayout(new BorderLayout());
		// Closing does nothing by default so that windowClosing can stop the connection first; it
		// then switches the close operation to exit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		// Column gaps of 20 after the connect button and 30 between the later cells; the last
		// column grows to take up spare width.
		pnlToolbar = new JPanel(new MigLayout("", "[]20[]30[]30[]30[]30[]30[]30[grow]", ""));
		
		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		lblVersion = new JLabel(" ");
		lblModeInit = new JLabel("<html><center><b><font color='blue'>Перемычка<br>INIT</font></b></center></html>");
		lblModeNoProg = new JLabel("<html><center><b><font color='purple'>Программа<br>не загружена</font></b></center></html>");
		lblModeCalibr = new JLabel("<html><center><b><font color='red'>Режим<br>калибровки</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>Запись<br>ПО</font></b></center></html>");
		lblProgName = new JLabel(" ");
		
		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblVersion, "al left");
		pnlToolbar.add(lblModeInit, "al left");
		pnlToolbar.add(lblModeNoProg, "al left");
		pnlToolbar.add(lblModeCalibr, "al left");
		pnlToolbar.add(lblModeProg, "al left");
		pnlToolbar.add(lblProgName, "al left");
		
		add(pnlToolbar, BorderLayout.NORTH);
		
		//-----------------------------
		
		pnlMainContent = new JPanel(new CardLayout());
		
		pnlWorkContent = new JPanel(new MigLayout(""));
		// One scroll pane is created and reused. Each connect only refills pnlWorkContent.
		scroll = new JScrollPane(pnlWorkContent);		
		pnlIntro = new IntroPanel();
		
		add(pnlMainContent, BorderLayout.CENTER);
		
		//------------------------------
		
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
		lblStatusNotConnected = new JLabel("Не подключено");
		lblStatusPort = new JLabel("");
		lblStatusRequests = new JLabel("");
		lblStatusErrors = new JLabel("");
		lblStatusStack = new JLabel("");
		pnlStatusStats.add(lblStatusPort);
		pnlStatusStats.add(new JLabel("    Стек: "));
		pnlStatusStats.add(lblStatusStack);
		pnlStatusStats.add(new JLabel("      Запросы: "));
		pnlStatusStats.add(lblStatusRequests);
		pnlStatusStats.add(new JLabel("    Ошибки: "));
		pnlStatusStats.add(lblStatusErrors);
		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);
		
		setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980, 770));
		
		// Must come after every panel and status label exists, because it fills the centre and
		// resets the labels. A null error skips the dialog.
		disconnected(null);
		
		pack();
		setLocationByPlatform(true);
		// Restores the maximized state saved by windowClosing; the default is a normal-sized
		// window.
		if (Main.props.getBool(PROP_MAXIMIZE, false))
			setExtendedState(MAXIMIZED_BOTH);
	}
	
	/**
	 * Rebuilds all work panels from scratch, so their field widths and layout match the current
	 * calibration flag. The layout puts both port panels and the clock on one row and the I/O
	 * panels below.
	 */
	private void createControls() {
		pnlWorkContent.removeAll();
		pnlAnalogIn = new AInputsPanel();
		pnlDigitalIn = new DInputsPanel(5);
		pnlAnalogOut = new AOutputsPanel();
		pnlDigitalOut = new DOutputsPanel();
		pnlNetParams1 = new NetParamsPanel(59, "Параметры порта 1 (rcB, rcA)");
		pnlNetParams2 = new NetParamsPanel(64, "Параметры порта 2 (B, A)");
		pnlClockParams = new ClockParamsPanel();
		
		pnlWorkContent.add(new JLabel("Параметры портов вступают в силу после снятия перемычки. Если перемычки нет - после перезапуска контроллера"), "span, wrap");
		pnlWorkContent.add(pnlNetParams1, "split, span");
		pnlWorkContent.add(pnlNetParams2, "");
		pnlWorkContent.add(pnlClockParams, "wrap");
		if (calibration) {
			pnlWorkContent.add(pnlAnalogIn, "");
			// In calibration mode the digital inputs and outputs share one cell spanning two rows,
			// top-aligned next to the analog inputs.
			pnlWorkContent.add(pnlDigitalIn, "spany 2, split, top");
			pnlWorkContent.add(pnlDigitalOut, "top, wrap");
			pnlWorkContent.add(pnlAnalogOut, "");
		} else {
			pnlWorkContent.add(pnlAnalogIn, "");
			pnlWorkContent.add(pnlDigitalIn, "");
			pnlWorkContent.add(pnlAnalogOut, "");
			pnlWorkContent.add(pnlDigitalOut, "");
		}
	}
	
	/**
	 * Brings the title, toolbar and status counters back to their blank state; the counters show
	 * "-" until updateData fills them.
	 */
	private void resetControls() {
		setTitle(TITLE);
		lblVersion.setText("");
		lblProgName.setText("");
		lblModeInit.setVisible(false);
		lblModeNoProg.setVisible(false);
		lblModeCalibr.setVisible(false);
		lblModeProg.setVisible(false);
		lblStatusStack.setText("-");
		lblStatusRequests.setText("-");
		lblStatusErrors.setText("-");
	}
	
	void startWait() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	void endWait() {
		// A null cursor makes the frame use its parent's cursor again, which ends the wait cursor.
		setCursor(null);
	}
	
	/**
	 * Swaps the centre from the intro panel to the freshly built work area. It relies on
	 * calibration having been set by the connect listener.
	 */
	public void connected() {
		createControls();
		// The centre keeps exactly one child: it is cleared before each add, and the one child is
		// the one shown.
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		repaint();
	}
	
	/**
	 * Puts the frame back to its idle state and shows the error, if there is one, in a modal
	 * dialog before the connection reference is dropped.
	 */
	public void disconnected(String error) {
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		if (error != null)
			JOptionPane.showMessageDialog(this, error, "Ошибка", JOptionPane.ERROR_MESSAGE);
		connection = null;
		resetControls();
		repaint();
	}

	/**
	 * Shows raw / k with prec decimals, or "-" when the register is not good. For example, a raw
	 * 253 with k = 10 and prec = 1 is shown as 25.3. A pending write is scaled the same way and
	 * passed on, so the field shows both values.
	 */
	private void updateRegister(JTextField tf, Register r, int k, int prec, boolean coil) {
		String value = "-";
		if (r.isGood())
			value = Utils.FormatDouble((double)r.getValue() / k, prec);
		
		// For coils, the field turns green only when the text is exactly "1". A null background
		// lets the field fall back to its inherited colour.
		if (coil)
			tf.setBackground("1".equals(value) ? Color.GREEN : null);
		
		String wValue = null;
		if (r.isWriting())
			wValue = Utils.FormatDouble((double)r.writingValue() / k, prec);
		updateRegisterText(tf, value, wValue);
	}
	
	/**
	 * Right-aligned fields (those from createRegViews) read "pending --> current"; others, such as
	 * fields from createRegView, read "current <-- pending".
	 */
	private void updateRegisterText(JTextField tf, String value, String wValue) {
		if (!Utils.strEmpty(wValue)) {
			if (tf.getHorizontalAlignment() == JTextField.RIGHT)
				value = wValue + "  -->  " + value;
			else
				value = value + "  <--  " + wValue;
		}
		// Text is only set when it differs, so refreshing an unchanged value does not reset the
		// field.
		if (!value.equals(tf.getText()))
			tf.setText(value);
	}
		
	/**
	 * Does nothing without a connection. Each panel's updateData reads connection without a null
	 * check, so this guard and connected() having built the panels come first.
	 */
	public void updateData() {
		if (connection == null)
			return;
		// Holding the connection's monitor keeps all labels and panels consistent with one
		// snapshot of its fields.
		synchronized (connection) {
			lblVersion.setText("Прошивка: "+ connection.version);
			// The program name is shown in bold only when a program is loaded; otherwise the label
			// is empty.
			lblProgName.setText(connection.modeNoProgram ? "" : "<html>Программа: <b>"+connection.progName+"</b></html>");
			lblModeInit.setVisible(connection.modeInit);
			lblModeNoProg.setVisible(connection.modeNoProgram);
			lblModeCalibr.setVisible(connection.modeCalibration);
			lblModeProg.setVisible(connection.modeProgramming);
			lblStatusStack.setText(Integer.toString(connection.stack));
			lblStatusRequests.setText(Integer.toString(connection.requestsCount));
			lblStatusErrors.setText(Integer.toString(connection.errorsCount));
			
			pnlNetParams1.updateData();
			pnlNetParams2.updateData();		
			pnlClockParams.updateData();
			pnlDigitalIn.updateData();
			pnlAnalogIn.updateData();
			pnlAnalogOut.updateData();
			pnlDigitalOut.updateData();
		}
	}
	
	public void loadConfig(File file) {
		Main.props.loadFile(file);
	}
	
	/**
	 * Asks the thread to stop and then waits on its monitor for up to 3000 ms, returning earlier
	 * if it is notified. An interrupt ends the wait without an error. The connection field is not
	 * cleared here.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.stop();
			synchronized (connection) {
				try { connection.wait(3000); } catch (InterruptedException e) {}
			}
		}
	}

	public void windowOpened(WindowEvent e) {}

	/**
	 * JFrame applies the default close operation after the listeners run, so switching it to
	 * EXIT_ON_CLOSE here makes this same close end the program once the connection has been
	 * stopped.
	 */
	public void windowClosing(WindowEvent e) {
		closeConnection();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Main.props.saveBool(PROP_MAXIMIZE, getExtendedState() == MAXIMIZED_BOTH);
	}

	public void windowClosed(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowActivated(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}
	
	
	private class ConnectButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// A second click while a connection exists is ignored.
			if (connection != null) {
				return;
			}
			
			//Вызов диалога подключения/настройки
			CommSettingsPanel setup = ConnectDialog.showDialog();
			// A null result means the dialog produced no settings, and nothing changes.
			if (setup != null) {
				// Stored before the thread is created, because connected() builds the panels from
				// this flag.
				calibration = setup.calibration;
				
				String descr = setup.getDescr();
				lblStatusPort.setText("<html><b>"+descr+"</b></html>");
				setTitle(TITLE+" - "+descr + (calibration ? " - КАЛИБРОВКА" : ""));
				// The new thread gets the frame and the settings; the frame's connection field
				// holds it until disconnected() clears it.
				connection = new ConnectionThread(Main.frameInstance(), setup);
			}
		}
	}
	
	private class DisconnectActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Only stops the thread. The frame goes back to the intro panel when disconnected() is
			// called.
			closeConnection();
		}
	}
	
	static JButton createButton(String title, ActionListener l) {
		JButton btn = new JButton(title);
		btn.addActionListener(l);
		return btn;
	}

	/**
	 * A read-only display field that cannot take focus, so tab and keys skip it.
	 */
	private static JTextField createRegView(int nChars) {
		JTextField tf = new JTextField(nChars);
		tf.setEditable(false);
		tf.setFocusable(false);
		return tf;
	}
	
	/**
	 * An input field whose key presses go to an EnterHandler, which is given writeAction and the
	 * field itself.
	 */
	private static JTextField createRegEdit(int nChars, ActionListener writeAction) {
		JTextField tf = new JTextField(nChars);
		tf.addKeyListener(new EnterHandler(writeAction, tf));
		return tf;
	}
	
	static RegComboBox createRegCombo(String[] items, KeyListener writeAction) {
		RegComboBox cb = new RegComboBox(items);
		cb.addKeyListener(writeAction);
		// Starts on the blank "no change" item, so a write with nothing picked is dropped by
		// writeReg's range check.
		cb.setSelectedIndex(0);
		return cb;
	}
	
	/**
	 * Writes only when min <= data <= max (bounds included). Anything else is dropped without a
	 * message.
	 */
	private void writeReg(Register r, int data, int min, int max) {
		if ((data < min) || (data > max))
			return;
		r.writeValue(data);
	}
	
	/**
	 * With a non-null srcTF, only the field that fired the event is written, so Enter in one field
	 * does not send the others. Text is scaled by k and rounded, and only values in min..max are
	 * written. For example, "5.25" with k = 100 becomes 525.
	 */
	private void writeRegFromTF(Register r, JTextField tfWrite, int k, int min, int max, JTextField srcTF) {
		if ((srcTF != null) && (srcTF != tfWrite))
			return;
		String text = tfWrite.getText();
		// The field is cleared before parsing, so rejected input disappears as well.
		tfWrite.setText("");
		double dData = Utils.StringToDouble(text);
		if (Double.isNaN(dData))
			return;
		int iData = Utils.Round(dData * k);
		if ((iData < min) || (iData > max))
			return;
		r.writeValue(iData);
	}
	
	/**
	 * View arrays are right-aligned, which also makes updateRegisterText put the pending value on
	 * the left.
	 */
	private static JTextField[] createRegViews(int nTF, int nChars) {
		JTextField[] tf = new JTextField[nTF];
		for (int i=0; i<nTF; i++) {
			tf[i] = createRegView(nChars);
			tf[i].setHorizontalAlignment(JTextField.RIGHT);
		}
		return tf;
	}
	
	private static JTextField[] createRegEdits(int nTF, int nChars, ActionListener writeAction) {
		JTextField[] tf = new JTextField[nTF];
		for (int i=0; i<nTF; i++)
			tf[i] = createRegEdit(nChars, writeAction);
		return tf;
	}
	
	
	void resetTF(JTextField[] tf) {
		for (int i=0; i<tf.length; i++)
			tf[i].setText("");
	}
	
	
	
	
	//------------------------- PANELS -------------------------------//
	
	class NetParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * First of four consecutive holding registers: address, speed code, stop bits, then parity
		 * code at +3.
		 */
		private final int startAddr;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					// Each setting is range-checked separately, so an empty or blank one is
					// skipped while the others are still written. Picking "9600" (index 4) writes
					// speed code 3. Picking "EVEN" (index 2) writes parity 1. Stop bits write the
					// index itself, 1 or 2.
					writeRegFromTF(connection.hregs[startAddr], tfSetNetId, 1, 1, 254, null);
					writeReg(connection.hregs[startAddr+1], cbxSetNetSpeed.getSelectedIndex()-1, 0, 5);
					// Each combo returns to the blank item after the write, so the next write
					// leaves that setting alone unless it is picked again.
					cbxSetNetSpeed.setSelectedIndex(0);
					writeReg(connection.hregs[startAddr+3], cbxSetNetParity.getSelectedIndex()-1, 0, 2);
					cbxSetNetParity.setSelectedIndex(0);
					writeReg(connection.hregs[startAddr+2], cbxSetNetStopBits.getSelectedIndex(), 1, 2);
					cbxSetNetStopBits.setSelectedIndex(0);

					// Refreshes this panel at once so the pending values appear without waiting
					// for the frame's update.
					updateData();
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfNetId = createRegView(14);
		JTextField tfNetSpeed = createRegView(14);
		JTextField tfNetParity = createRegView(14);
		JTextField tfNetStopBits = createRegView(14);
		
		JTextField tfSetNetId = createRegEdit(4, write);
		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter);
		RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
		RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);
		
		protected JButton btnWrite = createButton("Записать", write);
		
		public NetParamsPanel(int startAddr, String title) {
			super(new MigLayout("", "", ""));
			this.setBorder(BorderFactory.createTitledBorder(title));
			this.startAddr = startAddr;
			
			add(new JLabel("Адрес:"), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");
			
			add(new JLabel("Скорость:"), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");
			
			add(new JLabel("Контроль четности:"), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");
			
			add(new JLabel("Стоп-биты:"), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");
			
			add(btnWrite, "skip 1");
		}
		
		/**
		 * Maps a stored parity code to its label by shifting past the blank item: 0 gives "NO".
		 * Out-of-range codes show the stored number.
		 */
		private String parityString(int code) {
			if ((code + 1 >= 0) && (code + 1 < PARITY.length))
				return PARITY[code + 1];
			else return Integer.toString(code);
		}
		
		/**
		 * Returns early while hidden. The speed is formatted as a number first and then replaced
		 * with its label, so code 3 shows "9600". A value out of range stays numeric.
		 */
		public void updateData() {
			if (!isVisible())
				return;
			
			updateRegister(tfNetId, connection.hregs[startAddr], 1, 0, false);
			updateRegister(tfNetSpeed, connection.hregs[startAddr+1], 1, 0, false);
			int speed = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
			if ((speed >= 0) && (speed < SPEED.length-1)) { 
				tfNetSpeed.setText(SPEED[speed+1]);
			}
			Register reg = connection.hregs[startAddr+3];
			// Parity goes through parityString instead of updateRegister, so both the current and
			// the pending code show as labels.
			updateRegisterText(tfNetParity, reg.isGood() ? parityString(reg.getValue()) : "-", 
					reg.needWrite ? parityString(reg.writingValue()) : null);
			updateRegister(tfNetStopBits, connection.hregs[startAddr+2], 1, 0, false);
		}
	}
	
	class ClockParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					// The clock registers run from 68 (seconds) to 74 (year). Each text field is
					// limited to its calendar range, for example 0..23 for hours.
					writeRegFromTF(connection.hregs[68], tfSetSecond, 1, 0, 59, null);
					writeRegFromTF(connection.hregs[69], tfSetMinute, 1, 0, 59, null);
					writeRegFromTF(connection.hregs[70], tfSetHour, 1, 0, 23, null);
					// The weekday and month combos store their index (1..7, 1..12); index 0 gives
					// 0, which is out of range and skipped.
					writeReg(connection.hregs[71], cbxSetDOW.getSelectedIndex(), 1, 7);
					cbxSetDOW.setSelectedIndex(0);
					writeRegFromTF(connection.hregs[72], tfSetDate, 1, 1, 31, null);
					writeReg(connection.hregs[73], cbxSetMonth.getSelectedIndex(), 1, 12);
					cbxSetMonth.setSelectedIndex(0);
					writeRegFromTF(connection.hregs[74], tfSetYear, 1, 0, 99, null);
					
					updateData();
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
	
		JTextField tfSeconds = createRegView(14), 	tfMinutes = createRegView(14), tfHours = createRegView(14), 
			tfDayOfWeek = createRegView(14), tfDayOfMonth = createRegView(14), tfMonth = createRegView(14), 
			tfYear =  createRegView(14);	
	
		JTextField tfSetSecond = createRegEdit(4, write),
			tfSetMinute = createRegEdit(4, write),
			tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);
		
		protected JButton btnWrite = createButton("Записать", write);
		protected JButton btnSync = createButton("Зап. текущее время", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Calendar now = Calendar.getInstance();
				// Subtracting 2000 keeps a year in that century inside the 0..99 range that the
				// write accepts.
				tfSetYear.setText(Integer.toString(now.get(Calendar.YEAR) % 2000));
				// Calendar.MONTH counts from 0, so +1 lines it up with the MONTH array.
				cbxSetMonth.setSelectedIndex(now.get(Calendar.MONTH) + 1);
				tfSetDate.setText(Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
				// Calendar gives Sunday = 1 to Saturday = 7. Subtracting one and mapping 0 to 7
				// gives Monday = 1 to Sunday = 7, the order of WEEKDAY.
				int dayOfWeek = now.get(Calendar.DAY_OF_WEEK)-1;
				if (dayOfWeek == 0) dayOfWeek = 7;
				cbxSetDOW.setSelectedIndex(dayOfWeek);
				tfSetHour.setText(Integer.toString(now.get(Calendar.HOUR_OF_DAY)));
				tfSetMinute.setText(Integer.toString(now.get(Calendar.MINUTE)));
				tfSetSecond.setText(Integer.toString(now.get(Calendar.SECOND)));
				// The fields are filled first and then the normal write runs, so every value goes
				// through the same range checks. The write ignores its event argument.
				write.actionPerformed(null);
			}});

		public ClockParamsPanel() {
			super(new MigLayout("", "", ""));
			
			this.setBorder(BorderFactory.createTitledBorder("Настройка часов"));
			
			add(new JLabel("Год:"), "al right");
			add(tfYear, "");
			add(tfSetYear, "wrap");
			
			add(new JLabel("Месяц:"), "al right");
			add(tfMonth, "");
			add(cbxSetMonth, "wrap");
			
			add(new JLabel("День:"), "al right");
			add(tfDayOfMonth, "");
			add(tfSetDate, "wrap");
			
			add(new JLabel("День недели:"), "al right");
			add(tfDayOfWeek, "");
			add(cbxSetDOW, "wrap");
			
			add(new JLabel("Час:"), "al right");
			add(tfHours, "");
			add(tfSetHour, "wrap");
			
			add(new JLabel("Минута:"), "al right");
			add(tfMinutes, "");
			add(tfSetMinute, "wrap");
			
			add(new JLabel("Секунда:"), "al right");
			add(tfSeconds, "");
			add(tfSetSecond, "wrap");	
			
			add(btnSync, "span 2");
			add(btnWrite, "");
		}
		
		public void updateData() {
			if (!isVisible())
				return;
			
			updateRegister(tfSeconds, connection.hregs[68], 1, 0, false);
			updateRegister(tfMinutes, connection.hregs[69], 1, 0, false);
			updateRegister(tfHours, connection.hregs[70], 1, 0, false);
			updateRegister(tfDayOfWeek, connection.hregs[71], 1, 0, false);
			int dayOfWeek = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
			if ((dayOfWeek > 0) && (dayOfWeek < WEEKDAY.length)) { 
				tfDayOfWeek.setText(WEEKDAY[dayOfWeek]);
			}
			updateRegister(tfDayOfMonth, connection.hregs[72], 1, 0, false);
			updateRegister(tfMonth, connection.hregs[73], 1, 0, false);
			int monthInt = Utils.StringToIntDef(tfMonth.getText(), -1);
			// A month number in 1..12 is replaced by its name, and the weekday above by its label.
			// Out-of-range or "-" text is left as it is.
			if ((monthInt > 0) && (monthInt < MONTH.length)) { 
				tfMonth.setText(MONTH[monthInt]);
			}
			updateRegister(tfYear, connection.hregs[74], 1, 0, false);
		}
	}
	
	/**
	 * Steps one register by arrow keys from the field it is attached to. Each step is written
	 * immediately and shown in the field.
	 */
	class UpDownHandler extends KeyAdapter {
		private final int regAddr;
		private final JTextField tf;
		public UpDownHandler(int regAddr, JTextField tf) {
			this.regAddr = regAddr;
			this.tf = tf;
		}
		
		private void incRegValue(int delta) {
			if (connection == null)
				return;
			Register reg = connection.hregs[regAddr];
			synchronized (connection) {
				if (!reg.isGood())
					return;
				// An empty or non-numeric field (default -1) starts from the pending write value
				// if there is one, otherwise from the current value.
				int data = Utils.StringToIntDef(tf.getText(), -1);
				if (data < 0)
					data = reg.needWrite ? reg.valueToWrite : reg.getValue();
				
				data += delta;
				// Steps that would leave 0..1023 are dropped. For example, 1020 with Ctrl+Up (+10)
				// is ignored.
				if ((data < 0) || (data > 1023))
					return;
				
				reg.writeValue(data);
				tf.setText(Integer.toString(data));
			}
		}
		
	    /**
	     * Up and Down step by 1, or by 10 with Ctrl held. Escape clears the field so the next step
	     * starts from the register again.
	     */
	    public void keyPressed(KeyEvent e) {
	    	if (e.getKeyCode() == KeyEvent.VK_UP)
	    		incRegValue(e.isControlDown() ? 10 : 1);
	    	if (e.getKeyCode() == KeyEvent.VK_DOWN)
	    		incRegValue(e.isControlDown() ? -10 : -1);
	    	if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
	    		tf.setText("");
	    }
	}
	
	
	class AInputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					JTextField src = null;
					// A text-field source (Enter in one edit) limits the write to that field. A
					// button source or a null event writes all ten fields.
					if (e != null)
						src = e.getSource() instanceof JTextField ? (JTextField)e.getSource() : null;
					for (int i=0; i<5; i++) {
						// R1 calibration values go to holding registers 16..20 and R2 values to
						// 0..4, one per input.
						writeRegFromTF(connection.hregs[16+i], tfSetR1[i], 1, 0, 65535, src); 
						writeRegFromTF(connection.hregs[0+i], tfSetR2[i], 1, 0, 65535, src);
					}
					updateData();
				}
			}
		};
		
		/**
		 * Initializers read calibration, so the panel must be built after the mode is set;
		 * calibration mode uses narrower temperature fields.
		 */
		JTextField[] tfTemp = createRegViews(5, calibration ? 4 : 8);	
		JTextField[] tfADC = createRegViews(5, 5);
		JTextField[] tfR1 = createRegViews(5, 10);
		JTextField[] tfR2 = createRegViews(5, 10);
		JTextField[] tfSetR1 = createRegEdits(5, 5, writeData), tfSetR2 = createRegEdits(5, 5, writeData);
				
		public AInputsPanel() {
			super(new MigLayout("", "", ""));
			this.setBorder(BorderFactory.createTitledBorder("Аналоговые входы"));
			
			if (calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ом</b> (-40 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R2 = 1535,8 Ом</b> (140 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			
			add(new JLabel("Темп., °C"), "skip 1, al center");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка R1"), "span 3, al right");
				add(new JLabel("Калибровка R2"), "span 4, al right, wrap");
			}
			
			for (int i=0; i<5; i++) {
				// Outside calibration each input starts a new row. In calibration the row is
				// closed by the wrap on its last button.
				add(new JLabel("AI"+(i+1)+": "), calibration? "al right" : "al right, newline");
				
				add(tfTemp[i], "");
				if (calibration) {
					add(tfADC[i], "");
					add(tfR1[i], "");
					add(tfSetR1[i], "");
					// Copies the live ADC reading into the R1 field and focuses it, ready to
					// write.
					add(createButton("<-", new CopyAction(tfADC[i], tfSetR1[i])), "");
					add(tfR2[i], "skip 1");
					add(tfSetR2[i], "");
					add(createButton("<-", new CopyAction(tfADC[i], tfSetR2[i])), "wrap");
				}
			}
			
			if (calibration)
				add(createButton("Записать все", writeData), "span, al right");
		}
		
		public void updateData() {
			if (!isVisible())
				return;
			// Temperatures are raw tenths: k = 10 with one decimal.
			for (int i=0; i<tfTemp.length; i++)
				updateRegister(tfTemp[i], connection.Temps[i], 10, 1, false);
			if (calibration) {
				for (int i=0; i<tfADC.length; i++) 
					updateRegister(tfADC[i], connection.ADCs[i], 1, 0, false);
				for (int i=0; i<tfR1.length; i++) 
					updateRegister(tfR1[i], connection.hregs[16+i], 1, 0, false);
				for (int i=0; i<tfR2.length; i++) 
					updateRegister(tfR2[i], connection.hregs[0+i], 1, 0, false);
			}
		}
	}
	
	/**
	 * Copies one field's text into another and moves focus to the target.
	 */
	class CopyAction implements ActionListener {
		final JTextField src, tgt;
		CopyAction(JTextField src, JTextField tgt) {
			this.src = src;
			this.tgt = tgt;
		}
		
		public void actionPerformed(ActionEvent e) {
			tgt.setText(src.getText());
			tgt.requestFocusInWindow();
		}
	}
	
	class DInputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Nine inputs, shown with the coil colouring, so an input at 1 turns green.
		 */
		JTextField[] tfDI = createRegViews(9, calibration ? 4 : 8);
		
		public DInputsPanel(int nRows) {
			// In calibration the layout has four columns, with a 20-pixel gap between the two
			// label/field pairs.
			super(new MigLayout("", calibration? "[][]20[][]" : "", ""));
			this.setBorder(BorderFactory.createTitledBorder("Дискретные входы"));
			if (!calibration)
				nRows = tfDI.length+1; 
			// With calibration the inputs are laid out in two columns of nRows rows: DI1 sits
			// beside DI6. Otherwise nRows is larger than the count, so each input gets its own
			// row.
			for (int i=0; i<Math.min(nRows, tfDI.length); i++) {
				// With nRows = 5 and nine fields, i = 0..3 pair with 5..8, and i = 4 falls to the
				// else branch, so DI5 sits alone on the last row.
				if (i+nRows < tfDI.length) {
					add(new JLabel("DI"+(i+1)+": "), "al right");
					add(tfDI[i], "");
					add(new JLabel("DI"+(i+nRows+1)+": "), "al right");
					add(tfDI[i+nRows], "wrap");
				} else {
					add(new JLabel("DI"+(i+1)+": "), "al right");
					add(tfDI[i], "wrap");
				}
			}
		}
		
		public void updateData() {
			if (!isVisible())
				return;
			for (int i=0; i<tfDI.length; i++)
				updateRegister(tfDI[i], connection.dinputs[i], 1, 0, true);
		}
	}
	
	class AOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					JTextField src = null;
					if (e != null)
						src = e.getSource() instanceof JTextField ? (JTextField)e.getSource() : null;
					for (int i=0; i<3; i++) {
						// Output voltage is scaled by 100, so the 0..1200 limit means 0.00 to
						// 12.00 in displayed units. The DAC values (registers 40..42) and W values
						// (46..48) are written as entered.
						writeRegFromTF(connection.hregs[52+i], tfSetOut[i], 100, 0, 1200, src);
						writeRegFromTF(connection.hregs[40+i], tfSetDAC[i], 1, 0, 65535, src);
						writeRegFromTF(connection.hregs[46+i], tfSetW[i], 1, 0, 65535, src);
					}
					updateData();
				}
			}
		};
		
		/**
		 * The three arrays are indexed by output number 0..2 and match register offsets 52, 40 and
		 * 46.
		 */
		JTextField[] tfOut = createRegViews(3, 10),tfDAC = createRegViews(3, 10), tfW = createRegViews(3, 10);
		JTextField[] tfSetDAC = createRegEdits(3, 6, writeData), tfSetW = createRegEdits(3, 5, writeData), tfSetOut = createRegEdits(3, 5, writeData);
		
		public AOutputsPanel() {
			super(new MigLayout("", "", ""));
			this.setBorder(BorderFactory.createTitledBorder("Аналоговые выходы"));
			add(new JLabel("Напряжение, В"), "skip 1, span 2, al right");
			if (calibration) {
				add(new JLabel("Значение ЦАП"), "span 2, al right");
				add(new JLabel("Калибовка W"), "span 2, al right, wrap");
			}

			for (int i=0; i<3; i++) {
				// Outside calibration only the voltage readout is shown, one output per row.
				add(new JLabel("AO"+(i+1)+": "), calibration ? "al right" : "al right, newline");

				add(tfOut[i], "");
				if (calibration) {
					add(tfSetOut[i], "");
					add(tfDAC[i], "");
					add(tfSetDAC[i], "");
					// Arrow keys in the DAC field step register 40+i directly, without pressing
					// Enter.
					tfSetDAC[i].addKeyListener(new UpDownHandler(40+i, tfSetDAC[i]));
					add(tfW[i], "");
					add(tfSetW[i], "");
					// Copies the current DAC readout into the W field.
					add(createButton("<-", new CopyAction(tfDAC[i], tfSetW[i])), "wrap");
				}
			}
			if (calibration)
				add(createButton("Записать все", writeData), "span, al right");
		}
		
		public void updateData() {
			if (!isVisible())
				return;
			for (int i=0; i<tfOut.length; i++) {
				updateRegister(tfOut[i], connection.hregs[52+i], 100, 2, false);
			}
			for (int i=0; i<tfDAC.length; i++) {
				updateRegister(tfDAC[i], connection.hregs[40+i], 1, 0, false);
			}
			for (int i=0; i<tfW.length; i++) {
				updateRegister(tfW[i], connection.hregs[46+i], 1, 0, false);
			}
		}
	}
	
	class DOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener coilsOn = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					// Sets every coil the connection holds to 1; the loop length comes from
					// connection.coils, not from the eight display fields.
					for (int i=0; i<connection.coils.length; i++)
						writeReg(connection.coils[i], 1, 0, 1);
					updateData();
				}
			}
		};
		
		ActionListener coilsOff = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					for (int i=0; i<connection.coils.length; i++)
						writeReg(connection.coils[i], 0, 0, 1);
					updateData();
				}
			}
		};
		
		/**
		 * Eight coil displays: DO1..DO7 and then FDO1 for index 7.
		 */
		JTextField[] tfCoils = createRegViews(8, 7);
		
		public DOutputsPanel() {
			super(new MigLayout("", "", ""));
			this.setBorder(BorderFactory.createTitledBorder("Дискретные выходы"));

			
			for (int i=0; i<8; i++) {
				String lbl = (i < 7 ? "DO"+(i+1) : "FDO"+(i-7+1))+": ";
				add(new JLabel(lbl), "al right");
				// In calibration mode the row continues with a toggle button, which ends the row.
				add(tfCoils[i], calibration ? "" : "wrap");
				if (calibration) {
					JButton btn  = new JButton("1/0");
					btn.addActionListener(new CoilAction(i));
					add(btn, "wrap");
				}
			}
			if (calibration) {
				JPanel pnl = new JPanel(new MigLayout("", "", ""));
				JButton btn1 = new JButton("Все 1");
				btn1.addActionListener(coilsOn);
				pnl.add(btn1, "");
				JButton btn0 = new JButton("Все 0");
				btn0.addActionListener(coilsOff);
				pnl.add(btn0, "");
				
				add(pnl, "span, al center");
			}
		}
		
		public void updateData() {
			if (!isVisible())
				return;
			if (!isVisible())
				return;
			for (int i=0; i<tfCoils.length; i++)
				updateRegister(tfCoils[i], connection.coils[i], 1, 0, true);
		}
		
		
		/**
		 * Flips the coil at addr. A current value of 0 writes 1, and any other value writes 0.
		 */
		class CoilAction implements ActionListener {
			final int addr;
			public CoilAction(int addr) {
				this.addr = addr;
			}
			public void actionPerformed(ActionEvent e) {
				if (connection == null)
					return;
				synchronized (connection) {
					Register reg = connection.coils[addr];
					int curValue = reg.getValue();
					writeReg(reg, curValue == 0 ? 1 : 0, 0, 1);
					updateData();
				}
			}
		}
	}
}
