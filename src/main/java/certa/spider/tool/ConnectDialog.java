/*
 * Shows a modal dialog around a CommSettingsPanel, creating it once and reusing it, and returns
 * that panel from showDialog only when the user confirms valid settings. Changes in the panel call
 * update, which reads the panel's cached validity, enables or disables the connect button and
 * repacks the window as sections appear or hide. OK saves the settings to Main.props, records a
 * Ctrl press as a calibration request and hides the dialog. Cancel, Escape and the window close
 * box all go through cancel. Errors while preparing the dialog are reported, and showDialog then
 * returns null.
 */
package certa.spider.tool;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Окно выбора параметров соединения (порт, адрес модбаса, скорость, порт modbus, ...).
 */
public class ConnectDialog extends JDialog implements WindowListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Single shared instance; because the panel is reused, showDialog reloads it through
	 * initControls on every call.
	 */
	private static ConnectDialog dialog;
	
	CommSettingsPanel pnlComm;
	boolean okPressed;
	JButton btnOk;
	JButton btnCancel;
	JPanel pnlError;
		JTextPane lblError;
	
	ActionListener cancel = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			okPressed = false;
			setVisible(false);
		}
	};

	ActionListener update = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			validData();
			pack();
		}
	};
	
	ActionListener ok = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Cleared first so that a failed validation leaves the dialog unconfirmed.
			okPressed = false;
			if (validData())
			{
				saveParams();
				setVisible(false);
				okPressed = true;
				
				// нажатие с Ctrl заказывает вход в режим калибровки
				pnlComm.calibration = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
			}
			else
			{
				setErrorMessage("Неправильно заданы параметры");
			}
			pack();
		}
	};
	
	/**
	 * Показ диалога для соединения. Если диалог завершился нажатием в нем кнопки ОК, то вернется
	 * контрол с набором настроечек для связи, в противном случае <b>null</b>.
	 * 
	 * @return Панель <b>CommSettingsPanel</b> с параметрами или <b>null</b>, если диалог закрыт с помощью
	 * кнопки Отмена или ошибки при подготовке сетевых параметров.
	 */
	public static CommSettingsPanel showDialog()
	{
		// создаем нужное окно, если его еще нет
		if (dialog == null)
		{
			dialog = new ConnectDialog(Main.frameInstance());
		}
		
		// Reset before each showing, so an earlier confirmation cannot carry over into this call
		// or its error path.
		dialog.okPressed = false;
		try
		{
			dialog.initControls();
			dialog.setLocationRelativeTo(dialog.getParent());
			Main.frameInstance().startWait();
			try
			{
				// Port enumeration can take time, so the main frame shows its wait state; endWait
				// in finally restores it even if enumeration throws.
				dialog.pnlComm.updatePortsList();
			}
			finally
			{
				Main.frameInstance().endWait();
			}
			// The dialog is modal, so this call blocks until ok or cancel hides it.
			dialog.setVisible(true);
		}
		catch (Throwable e)
		{
			// After an error okPressed is still false, so the method returns null.
			Utils.ProcessException(e, false);
			JOptionPane.showMessageDialog(Main.frameInstance(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		if (dialog.okPressed)
		{
			return dialog.pnlComm;
		}
		else
		{
			return null;
		}
	}		
	
	static String errorMessage(Throwable t)
	{
		String msg = t.getMessage();
		// For an exception whose message Utils.strEmpty reports as empty, the simple class name is
		// shown instead.
		return Utils.strEmpty(msg) ? t.getClass().getSimpleName() : msg;
	}
	
	public ConnectDialog(JFrame frame)
	{
		super(frame, "Подключение", true);
		// Closing from the title bar is caught in windowClosing and sent to cancel, so it clears
		// okPressed just like the Cancel button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		Container c = getContentPane();
		c.setLayout(new MigLayout("", "", ""));

		pnlComm = new CommSettingsPanel();
		pnlComm.setListener(update);
			
		btnOk = new JButton("Подключить");
		btnOk.addActionListener(ok);
		getRootPane().setDefaultButton(btnOk);

		btnCancel = new JButton("Отмена");
		btnCancel.addActionListener(cancel);
			
		pnlError = new JPanel(new MigLayout("", "[]", "[]"));
		pnlError.setBorder(BorderFactory.createTitledBorder("Ошибка!"));
		lblError = new JTextPane();
		lblError.setForeground(Color.RED);
		lblError.setEditable(false);
		pnlError.add(lblError, "");
			
		c.add(pnlComm, "grow, span, wrap");
		c.add(pnlError, "grow, span, hidemode 3, wrap");
		c.add(btnOk, "tag ok");
		c.add(btnCancel, "tag cancel");

		// Escape anywhere in the window acts as Cancel.
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
	}
	
	public void setErrorMessage(String msg)
	{
		if (!Utils.strEmpty(msg))
		{
			lblError.setText(msg);
			pnlError.setVisible(true);
		}
		else
		{
			pnlError.setVisible(false);
		}
		// Repacks so that the error box appears, or collapses to no space under hidemode 3.
		pack();
	}
	
	JLabel setupError(JLabel lbl)
	{
		lbl.setForeground(Color.RED);
		return lbl;
	}
	
	void initControls()
	{
		pnlComm.initControls();
		setErrorMessage(null);
		validData();
	}
	
	void saveParams()
	{
		pnlComm.saveParams();
	}
	
	// возвращает true, если введенные данные корректны, и разрешает кнопку подключения
	boolean validData()
	{
		pack();
		// Uses the panel's cached result; the panel's update computes it before calling this
		// dialog's update.
		boolean valid = pnlComm.isDataValid();
		btnOk.setEnabled(valid);
		return valid;
	}
	
	@Override
	public void windowOpened(WindowEvent e)
	{}

	@Override
	public void windowClosing(WindowEvent e)
	{
		cancel.actionPerformed(null);
	}

	@Override
	public void windowClosed(WindowEvent e)
	{}

	@Override
	public void windowIconified(WindowEvent e)
	{}

	@Override
	public void windowDeiconified(WindowEvent e)
	{}

	@Override
	public void windowActivated(WindowEvent e)
	{}

	@Override
	public void windowDeactivated(WindowEvent e)
	{}

}
