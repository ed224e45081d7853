/*
 * Forwards an Enter typed in a text field to an action listener.
 */
package certa.spider.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Обработчик нажатий на ENTER в поле ввода.
 *  
 */
class EnterHandler extends KeyAdapter
{
	private final ActionListener write;
	private final JTextField tf;
	
	public EnterHandler(ActionListener write, JTextField tf)
	{
		this.write = write;
		this.tf = tf;
	}
	
	@Override
	public void keyTyped(KeyEvent ev)
	{
		if (ev.getKeyChar() == '\n')
		{
			// The field becomes the event source so the listener can tell which field fired;
			// without a field the event is null.
			write.actionPerformed(tf != null ? new ActionEvent(tf, 0, "") : null);
		}
	}
}
