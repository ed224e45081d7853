/*
 * Builds a Swing panel where the user picks a MODBUS transport (RTU, TCP or RTU over TCP) and
 * enters serial port, TCP host and port, and device id, then validates them and exposes the parsed
 * values through getters. Edits, radio clicks and stop-bit or parity changes end in the update
 * listener. It shows only the section for the chosen transport, reruns validData to refresh the
 * error labels and cached fields, and then notifies the one external listener. initControls loads
 * the values from Main.props under the comm.* keys, and saveParams writes them back. The INIT
 * checkbox locks speed, stop bits, parity and device id to fixed values, stashing the user's own
 * values in Main.props and restoring them when it is cleared.
 */
package certa.spider.tool;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Набор элементов для выбора параметров коммуникации.
 */
public class CommSettingsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Single external observer, set through setListener; it is called with a null event after
	 * every update and after setEnabled, so it must not rely on the event argument.
	 */
	private ActionListener listener;
	JPanel pnlModbusType;
		ButtonGroup rgModbusType;
		JRadioButton rbModbusRtu;
		JRadioButton rbModbusTcp;
		JRadioButton rbMbRtuOverTcp;
	/**
	 * Not touched inside this class; ConnectDialog sets it when its OK button is pressed with Ctrl
	 * held.
	 */
	boolean calibration; // true если заказан вход в режим калибровки
	JPanel pnlRtuParams;
		JComboBox<String> cmbxComPort;
		JLabel lblComPortError;
		JComboBox<String> cmbxSpeed;
		JLabel lblSpeedError;
		JComboBox<String> cmbxStopBits;
		JComboBox<String> cmbxParity;
		JCheckBox chkInit;
	JPanel pnlTcpParams;
		JTextField tfHost;
		JLabel lblHostError;
		JTextField tfTcpPort;
		JLabel lblPortError;
	JPanel pnlId;
		JTextField tfDevId;
		JLabel lblDevIdError;

	/**
	 * Offered speeds only; the combo is editable, so any other speed is accepted if it passes
	 * validData's range check of 300 to 115200.
	 */
	private static String[] SPEED = { "2400", "4800", "9600", "14400", "19200", "38400" };
	private static String[] STOP_BITS = { "1", "2" };
	/**
	 * Order matters: validData stores the selected index as the parity value, and getDescr maps it
	 * back through this array, so 0 is NO, 1 is ODD and 2 is EVEN.
	 */
	private static String[] PARITY = { "NO", "ODD", "EVEN" };
	
	/**
	 * Central refresh path: the RTU section is shown only for plain RTU and the TCP section for
	 * both TCP variants; validation runs before the external listener so that it sees the current
	 * dataValid and cached values.
	 */
	ActionListener update = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			pnlRtuParams.setVisible(rbModbusRtu.isSelected());
			pnlTcpParams.setVisible(rbModbusTcp.isSelected() || rbMbRtuOverTcp.isSelected());
			validData();
			if (listener != null)
			{
				listener.actionPerformed(null);
			}
		}
	};
	
	/**
	 * Entering INIT first saves the user's speed, stop bits, parity and device id to Main.props,
	 * then forces 38400, 2 stop bits, NO parity and id 1; leaving INIT reloads the saved values.
	 * The save must come before the overwrite, or the fixed values would be stored instead of the
	 * user's.
	 */
	ActionListener initChange = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			boolean init = chkInit.isSelected();
			cmbxSpeed.setEnabled(!init);
			cmbxStopBits.setEnabled(!init);
			cmbxParity.setEnabled(!init);
			tfDevId.setEnabled(!init);
			if (init)
			{
				saveSerialParams();
				cmbxSpeed.setSelectedItem("38400");
				cmbxStopBits.setSelectedItem("2");
				cmbxParity.setSelectedItem(PARITY[0]);
				tfDevId.setText("1");
			}
			else
			{
				loadSerialParams();
			}
		}
	};
	
	/**
	 * Routes text edits in the port, speed, host, TCP port and device id fields into update,
	 * except while inUpdate is set, so the setText calls in initControls, which fire remove and
	 * insert events, do not each trigger a refresh.
	 */
	DocumentListener editCheck = new DocumentListener()
	{
		public void doUpdate()
		{
			if (!inUpdate)
			{
				update.actionPerformed(null);
			}
		}
		
		@Override
		public void changedUpdate(DocumentEvent e)
		{
			doUpdate();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e)
		{
			doUpdate();
		}
		
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			doUpdate();
		}
	};
	
	// названия сохраняемых свойств
	static final String MODBUS_TYPE = "comm.modbusType";
	static final String PORT_NAME = "comm.portName";
	static final String PORT_SPEED = "comm.portSpeed";
	static final String PORT_STOP = "comm.stopBits";
	static final String PORT_PARITY = "comm.parity";
	static final String PORT_INIT = "comm.init";
	static final String TCP_HOST = "comm.tcpHost";
	static final String TCP_PORT = "comm.tcpPort";
	static final String DEVICE_ID = "comm.deviceId";
	
	/**
	 * Set only while initControls runs; it gates document events only, while radio clicks and
	 * combo actions still reach update directly.
	 */
	boolean inUpdate;
	/**
	 * Sentinel returned by getInt for unparsable or out-of-range input; Integer.MIN_VALUE lies
	 * below every minimum checked here (1 and 300), so it can never also be a valid result.
	 */
	static final int BAD_VALUE = Integer.MIN_VALUE;
	
	/**
	 * Cached by validData from the visible sections only; fields of a hidden section keep whatever
	 * was stored while it was last visible.
	 */
	int deviceId;
	String portName; 
	int baudRate;
	int stopBits;
	int parity;
	String hostName;
	int tcpPort;
	/**
	 * Stays false until validData has run once.
	 */
	boolean dataValid = false;
	
	/**
	 * Обновление списка доступных портов.
	 */
	void updatePortsList()
	{
		// сохраняем текущее значение, могли что-нибудь ввести
		String name = getEditComboText(cmbxComPort);

		SerialPort[] port = SerialPort.getCommPorts();
		String names[] = new String[port.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = port[i].getSystemPortName();
		}

		// Replacing the model would drop the typed text, so it is restored afterwards; because the
		// combo is editable, setSelectedItem keeps the name even when that port is missing from
		// the new list.
		cmbxComPort.setModel(new DefaultComboBoxModel<>(names));
		cmbxComPort.setSelectedItem(name);
	}
	
	public CommSettingsPanel()
	{
		super(new MigLayout("insets 0", "", ""), true);
		pnlModbusType = new JPanel(new MigLayout("", "[]20[]20[]", ""));
		pnlModbusType.setBorder(BorderFactory.createTitledBorder("MODBUS"));
			rgModbusType = new ButtonGroup();
			rbModbusRtu = new JRadioButton("RTU");
			rbModbusTcp = new JRadioButton("TCP");
			rbMbRtuOverTcp = new JRadioButton("RTU over TCP");
			rgModbusType.add(rbModbusRtu);
			rgModbusType.add(rbModbusTcp);
			rgModbusType.add(rbMbRtuOverTcp);
			pnlModbusType.add(rbModbusRtu);
			pnlModbusType.add(rbModbusTcp);
			pnlModbusType.add(rbMbRtuOverTcp);
			rbModbusRtu.addActionListener(update);
			rbModbusTcp.addActionListener(update);
			rbMbRtuOverTcp.addActionListener(update);

		pnlRtuParams = new JPanel(new MigLayout("", "[align right][]", ""));
		pnlRtuParams.setBorder(BorderFactory.createTitledBorder("Последовательный порт"));
		cmbxComPort = new JComboBox<>();
		cmbxComPort.setEditable(true);
		((JTextComponent) cmbxComPort.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
		lblComPortError = new ErrorLabel("Введите название порта");
		cmbxSpeed = new JComboBox<>(new DefaultComboBoxModel<>(SPEED));
		cmbxSpeed.setEditable(true);
		((JTextComponent) cmbxSpeed.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
		lblSpeedError = new ErrorLabel("число от 300 до 115200");
		cmbxStopBits = new JComboBox<>(new DefaultComboBoxModel<>(STOP_BITS));
		cmbxParity = new JComboBox<>(new DefaultComboBoxModel<>(PARITY));
		cmbxStopBits.addActionListener(update);
		cmbxParity.addActionListener(update);
			// hidemode 3 makes a hidden error label take no space, so the layout shrinks once the
			// input becomes valid.
			pnlRtuParams.add(lblComPortError, "skip 1, align left, hidemode 3, wrap");
			pnlRtuParams.add(new JLabel("Порт:"), "");
			pnlRtuParams.add(cmbxComPort, "wrap");
			pnlRtuParams.add(new JLabel("Скорость:"), "");
			pnlRtuParams.add(cmbxSpeed, "wrap");
			pnlRtuParams.add(lblSpeedError, "skip 1, align left, hidemode 3, wrap");
			pnlRtuParams.add(new JLabel("Стоп-биты:"), "");
			pnlRtuParams.add(cmbxStopBits, "wrap");
			pnlRtuParams.add(new JLabel("Четность:"), "");
			pnlRtuParams.add(cmbxParity, "wrap");

		pnlTcpParams = new JPanel(new MigLayout("", "[align right][]", ""));
		pnlTcpParams.setBorder(BorderFactory.createTitledBorder("Параметры TCP/IP"));
		tfHost = new JTextField(20);
		tfHost.getDocument().addDocumentListener(editCheck);
		lblHostError = new ErrorLabel("Введите сетевой адрес");
		tfTcpPort = new JTextField(8);
		tfTcpPort.getDocument().addDocumentListener(editCheck);
		lblPortError = new ErrorLabel("Введите число от 1 до 65535");
			pnlTcpParams.add(lblHostError, "skip 1, align left, hidemode 3, wrap");
			pnlTcpParams.add(new JLabel("Адрес:"), "");
			pnlTcpParams.add(tfHost, "wrap");
			pnlTcpParams.add(lblPortError, "skip 1, align left, hidemode 3, wrap");
			pnlTcpParams.add(new JLabel("Порт:"), "");
			pnlTcpParams.add(tfTcpPort, "");
			
		pnlId = new JPanel(new MigLayout("", "", ""));
			chkInit = new JCheckBox("Режим INIT (перемычка)");
			chkInit.addActionListener(initChange);
			pnlId.add(chkInit, "span 2, wrap");
			tfDevId = new JTextField(5);
			tfDevId.getDocument().addDocumentListener(editCheck);
			lblDevIdError = new ErrorLabel("Введите число от 1 до 255");
			pnlId.add(lblDevIdError, "span, alignx center, hidemode 3, wrap");
			pnlId.add(new JLabel("Номер в сети MODBUS:"), "");
			pnlId.add(tfDevId, "wrap");

		add(pnlModbusType, "grow, span");
		// hidemode 3 lets the hidden transport section collapse entirely, which is why
		// ConnectDialog repacks after each update.
		add(pnlRtuParams, "grow, span, newline, hidemode 3");
		add(pnlTcpParams, "grow, span, newline, hidemode 3");
		add(pnlId, "span, alignx center, newline, hidemode 3");
	}
	
	/**
	 * Builds a one-line summary from the cached values, with the 8 data bits as fixed text; for
	 * example, port COM3 at 38400, parity index 0 and 2 stop bits gives "COM3 (38400-8-NO-2)".
	 * Returns "?" when no transport radio is selected.
	 */
	public String getDescr()
	{
		if (isRtu())
		{
			return (getPortName() + " (" + getBaudRate() + "-8-" 
					+ PARITY[getParity()] + "-" + getStopBits() + ")");
		}
		else if (isTcp())
		{
			return (getTcpHost() + ":" + getTcpPort() + " (TCP)");
		}
		else if (isRtuOverTcp())
		{
			return (getTcpHost() + ":" + getTcpPort() + " (RTU over TCP)");
		}
		return "?";
	}
	
	public void setListener(ActionListener l)
	{
		listener = l;
	}
	
	/**
	 * Toggles only the direct children of p; components nested deeper are not visited.
	 */
	void setPanelEnabled(JPanel p, boolean en)
	{
		for (Component c : p.getComponents())
		{
			c.setEnabled(en);
		}
		p.setEnabled(en);
	}
		
	@Override
	public void setEnabled(boolean en)
	{
		super.setEnabled(en);
		setPanelEnabled(pnlModbusType, en);
		setPanelEnabled(pnlTcpParams, en);
		setPanelEnabled(pnlRtuParams, en);
		setPanelEnabled(pnlId, en);
		// INIT keeps its fixed serial values and device id locked.
		boolean free = en && !chkInit.isSelected();
		cmbxSpeed.setEnabled(free);
		cmbxStopBits.setEnabled(free);
		cmbxParity.setEnabled(free);
		tfDevId.setEnabled(free);
		
		if (listener != null)
		{
			listener.actionPerformed(null);
		}
	}
	
	/**
	 * Загрузка стандартных для RTU параметров (кроме порта).
	 */
	private void loadSerialParams()
	{
		// Defaults apply when a key is missing: 38400, 2 stop bits, NO parity and an empty device
		// id, which validData then flags as invalid.
		cmbxSpeed.setSelectedItem(Main.props.getString(PORT_SPEED, "38400"));
		cmbxStopBits.setSelectedItem(Main.props.getString(PORT_STOP, "2"));
		cmbxParity.setSelectedItem(Main.props.getString(PORT_PARITY, PARITY[0]));
		tfDevId.setText(Main.props.getString(DEVICE_ID, ""));
	}
	
	/**
	 * Сохранение стандартных для RTU параметров (кроме порта).
	 */
	private void saveSerialParams()
	{
		// Speed is read from the editor text rather than the selected item, so a typed speed that
		// is not in the list is kept too.
		Main.props.saveString(PORT_SPEED, getEditComboText(cmbxSpeed));
		Main.props.saveString(PORT_STOP, (String) cmbxStopBits.getSelectedItem());
		Main.props.saveString(PORT_PARITY, (String) cmbxParity.getSelectedItem());
		Main.props.saveString(DEVICE_ID, tfDevId.getText());
	}
	
	public void initControls()
	{
		// inUpdate is cleared in finally, so an exception while loading cannot leave document
		// events suppressed.
		inUpdate = true;
		try
		{
			cmbxComPort.requestFocusInWindow();
			// Stored type 0 selects RTU, 1 selects TCP, and any other value selects RTU over TCP;
			// doClick fires update, which switches which sections are visible.
			int type = Main.props.getInt(MODBUS_TYPE, 0);
			if (type == 0)
			{
				rbModbusRtu.doClick();
			}
			else if (type == 1)
			{
				rbModbusTcp.doClick();
			}
			else
			{
				rbMbRtuOverTcp.doClick();
			}
			cmbxComPort.setSelectedItem(Main.props.getString(PORT_NAME, ""));
			loadSerialParams();
			// setSelected fires no action listeners, so initChange is called by hand; with INIT
			// on, it writes back the values just loaded (or their defaults) and then replaces them
			// with the fixed ones.
			chkInit.setSelected(Main.props.getBool(PORT_INIT, true));
			initChange.actionPerformed(null);
			tfHost.setText(Main.props.getString(TCP_HOST, ""));
			tfTcpPort.setText(Main.props.getString(TCP_PORT, ""));
			tfDevId.requestFocusInWindow();
		}
		finally
		{
			inUpdate = false;
		}
		// Runs after inUpdate is cleared, so the error labels and cached values match the loaded
		// controls.
		validData();
	}
	
	/**
	 * Reads the editor's live text, which can differ from getSelectedItem while the user is still
	 * typing in an editable combo.
	 */
	String getEditComboText(JComboBox<String> combo)
	{
		return ((JTextComponent) combo.getEditor().getEditorComponent()).getText();
	}
	
	public void saveParams()
	{
		// Encoding matches initControls: 0 is RTU, 1 is TCP and 2 is RTU over TCP.
		int type = 0;
		if (rbModbusTcp.isSelected())
		{
			type = 1;
		}
		else if (rbMbRtuOverTcp.isSelected())
		{
			type = 2;
		}
		Main.props.saveInt(MODBUS_TYPE, type);
		// The port name is saved in every mode, including INIT.
		Main.props.saveString(PORT_NAME, getEditComboText(cmbxComPort));
		// в режиме INIT поля RTU содержат фиксированные значения, поэтому параметры RTU
		// сохраняются только вне этого режима
		boolean init = chkInit.isSelected();
		if (!init)
		{
			saveSerialParams();
		}
		Main.props.saveBool(PORT_INIT, init);
		Main.props.saveString(TCP_HOST, tfHost.getText());
		Main.props.saveString(TCP_PORT, tfTcpPort.getText());
	}
	
	/**
	 * Получение целого значения из указанной строки для указанного диапазона.
	 * Если данные правильные, возвращается прочитанное значение, если неправильные, то BAD_VALUE.
	 * 
	 * @param value Строка для парсинга.
	 * @param min Крайнее левое значение диапазона (включая).
	 * @param max Крайнее правое значение диапазона (включая).
	 * @param lbl Надпись для показа ошибки, если она нужна.
	 * @return Прочитанное значение.
	 */
	int getInt(String value, int min, int max, JLabel lbl)
	{
		int val;
		try
		{
			// For example, "abc" fails to parse and "70000" for the TCP port exceeds 65535, so
			// both become BAD_VALUE and show the label; a valid value such as "502" hides it
			// again.
			val = Integer.parseInt(value);
		}
		catch(NumberFormatException ex)
		{
			val = BAD_VALUE;
		}
		if ((val < min) || (val > max))
		{
			val = BAD_VALUE;
		}
		lbl.setVisible(val == BAD_VALUE);
		return val;
	}
	
	// проверка введенных данных, возвращает true, если они корректны
	private boolean validData()
	{
		boolean bad = false;
		// Only visible sections are checked, so an empty port in the hidden RTU section does not
		// block a TCP connection.
		if (pnlRtuParams.isVisible())
		{
			portName = getEditComboText(cmbxComPort);
			if (Utils.strEmpty(portName))
			{
				lblComPortError.setVisible(true);
				bad = true;
			}
			else
			{
				lblComPortError.setVisible(false);
			}

			// A bad speed shows the error label and makes the data invalid.
			baudRate = getInt(getEditComboText(cmbxSpeed), 300, 115200, lblSpeedError);
			bad |= baudRate == BAD_VALUE;
			// Index 0 ("1") gives 1 stop bit and index 1 ("2") gives 2.
			stopBits = cmbxStopBits.getSelectedIndex() + 1;
			parity = cmbxParity.getSelectedIndex();
		}
		if (pnlTcpParams.isVisible())
		{
			hostName = tfHost.getText();
			if (Utils.strEmpty(hostName))
			{
				lblHostError.setVisible(true);
				bad = true;
			}
			else
			{
				lblHostError.setVisible(false);
			}

			tcpPort = getInt(tfTcpPort.getText(), 1, 65535, lblPortError);
			bad |= tcpPort == BAD_VALUE;
		}
		// The device id is checked in every mode, including INIT, where it is fixed at 1.
		deviceId = getInt(tfDevId.getText(), 1, 255, lblDevIdError);
		bad |= deviceId == BAD_VALUE;
		dataValid = !bad;
		return dataValid;
	}
	
	/**
	 * Returns the result of the last validData without rechecking; ConnectDialog relies on update
	 * having just run it.
	 */
	public boolean isDataValid()
	{
		return dataValid;
	}
	
	public boolean isRtu()
	{
		return rbModbusRtu.isSelected();
	}
	
	public boolean isTcp()
	{
		return rbModbusTcp.isSelected();
	}
	
	public boolean isRtuOverTcp()
	{
		return rbMbRtuOverTcp.isSelected();
	}
	
	public int getDeviceId()
	{
		return deviceId;
	}
	
	/**
	 * Like the other getters, returns what the last validData cached; a failed numeric field holds
	 * BAD_VALUE.
	 */
	public String getPortName()
	{
		return portName;
	}
	
	public int getBaudRate()
	{
		return baudRate;
	}
	
	public int getStopBits()
	{
		return stopBits;
	}
	
	public int getParity()
	{
		return parity;
	}
	
	public String getTcpHost()
	{
		return hostName;
	}
	
	public int getTcpPort()
	{
		return tcpPort;
	}
}
