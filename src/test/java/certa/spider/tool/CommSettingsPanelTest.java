/*
 * Tests the connection settings panel without showing it. Each test starts from RTU values a user
 * typed, with the init checkbox cleared. The tests check validation together with its error
 * labels, the fixed values that init imposes and then gives back, the description strings, and
 * that a new panel loads the saved settings.
 */
package certa.spider.tool;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommSettingsPanelTest {
	CommSettingsPanel p = new CommSettingsPanel();

	/**
	 * The combo boxes are editable, so typed text lives in the editor component rather than in the
	 * selected item.
	 */
	static JTextComponent editor(JComboBox<String> combo) {
		return (JTextComponent) combo.getEditor().getEditorComponent();
	}

	@BeforeEach
	void userValues() {
		p.initControls();
		p.rbModbusRtu.doClick();
		// doClick toggles, so it runs only when the box is ticked, which leaves init cleared
		// whatever initControls loaded.
		if (p.chkInit.isSelected())
			p.chkInit.doClick();
		editor(p.cmbxComPort).setText("/dev/ttyUSB0");
		editor(p.cmbxSpeed).setText("9600");
		p.cmbxStopBits.setSelectedItem("1");
		p.cmbxParity.setSelectedItem("EVEN");
		p.tfDevId.setText("5");
	}

	/**
	 * Sets a bad value and expects validation to fail with the label shown, then restores the good
	 * value and expects both to clear.
	 */
	void assertRefused(JTextComponent field, String bad, JLabel error) {
		String good = field.getText();
		field.setText(bad);
		assertFalse(p.isDataValid(), bad);
		assertTrue(error.isVisible(), bad);
		field.setText(good);
		assertTrue(p.isDataValid());
		assertFalse(error.isVisible());
	}

	@Test
	void badValuesAreRefusedWithTheirErrorLabels() {
		assertTrue(p.isDataValid());
		assertRefused(editor(p.cmbxComPort), "", p.lblComPortError);
		assertRefused(editor(p.cmbxSpeed), "abc", p.lblSpeedError);
		// A number, yet refused: 50 fails just as text does.
		assertRefused(editor(p.cmbxSpeed), "50", p.lblSpeedError);
		// Device ids 0 and 256 fail, as do ports 0 and 65536, while 65535 passes.
		assertRefused(p.tfDevId, "0", p.lblDevIdError);
		assertRefused(p.tfDevId, "256", p.lblDevIdError);
		p.rbModbusTcp.doClick();
		p.tfHost.setText("localhost");
		p.tfTcpPort.setText("65535");
		assertRefused(p.tfHost, "", p.lblHostError);
		assertRefused(p.tfTcpPort, "0", p.lblPortError);
		assertRefused(p.tfTcpPort, "65536", p.lblPortError);
	}

	@Test
	void initPutsFixedValuesAndGivesTheUsersBack() {
		// Init forces 38400 baud, 2 stop bits, no parity and id 1, and disables speed and id.
		p.chkInit.doClick();
		assertEquals("38400", editor(p.cmbxSpeed).getText());
		assertEquals("2", p.cmbxStopBits.getSelectedItem());
		assertEquals("NO", p.cmbxParity.getSelectedItem());
		assertEquals("1", p.tfDevId.getText());
		assertFalse(p.cmbxSpeed.isEnabled() || p.tfDevId.isEnabled());
		// Clearing init brings back exactly what the user had typed.
		p.chkInit.doClick();
		assertEquals("9600", editor(p.cmbxSpeed).getText());
		assertEquals("1", p.cmbxStopBits.getSelectedItem());
		assertEquals("EVEN", p.cmbxParity.getSelectedItem());
		assertEquals("5", p.tfDevId.getText());
		// Description format: port (speed-8-parity-stopbits).
		assertEquals("/dev/ttyUSB0 (9600-8-EVEN-1)", p.getDescr());
	}

	@Test
	void stopBitsAndParityAloneReachTheConnection() {
		p.cmbxStopBits.setSelectedItem("2");
		p.cmbxParity.setSelectedItem("ODD");
		assertEquals(2, p.getStopBits());
		assertEquals("/dev/ttyUSB0 (9600-8-ODD-2)", p.getDescr());
	}

	@Test
	void savedSettingsAreShownAgain() {
		p.rbMbRtuOverTcp.doClick();
		p.tfHost.setText("controller.local");
		p.tfTcpPort.setText("1502");
		// A fresh panel's initControls reads back what saveParams stored.
		p.saveParams();
		CommSettingsPanel next = new CommSettingsPanel();
		next.initControls();
		assertTrue(next.isRtuOverTcp());
		assertEquals("controller.local:1502 (RTU over TCP)", next.getDescr());
		assertEquals(5, next.getDeviceId());
		// The RTU fields from userValues are kept along with the TCP ones.
		assertFalse(next.chkInit.isSelected());
		assertEquals("/dev/ttyUSB0", editor(next.cmbxComPort).getText());
		assertEquals("9600", editor(next.cmbxSpeed).getText());
	}
}
