/*
 * A Swing label that shows the given message text in red.
 */
package certa.spider.tool;

import java.awt.Color;

import javax.swing.JLabel;

class ErrorLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public ErrorLabel(String message) {
		super(message);
		this.setForeground(Color.RED);
	}
}
