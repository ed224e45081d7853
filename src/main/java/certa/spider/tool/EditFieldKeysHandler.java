package certa.spider.tool;

import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Обработчик нажатий на клавиши в полях редактирования.
 *  
 */
class EditFieldKeysHandler extends KeyAdapter
{
	private final ActionListener write;
	private final JComponent previous;
	private final JComponent next;
	
	public EditFieldKeysHandler(ActionListener write, JComponent previous, JComponent next)
	{
		this.write = write;
		this.previous = previous;
		this.next = next;
	}
	
	@Override
	public void keyTyped(KeyEvent ev)
	{
		// нажатие ENTER для записи введенного значения
		if (ev.getKeyChar() == '\n')
		{
			// The event passed is null, so the listener must not rely on it.
			write.actionPerformed(null);
		}
	}
	
	@Override
	public void keyPressed(KeyEvent ev)
	{
		// нажатие вверх-вниз для перехода между полями
		if ((ev.getKeyCode() == KeyEvent.VK_UP) && (previous != null))
		{
			previous.grabFocus();
		}
		if ((ev.getKeyCode() == KeyEvent.VK_DOWN) && (next != null))
		{
			this.next.grabFocus();
		}
	}
}
