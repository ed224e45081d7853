/*
 * A string combo box whose choices are fixed by the array passed in.
 */
package certa.spider.tool;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

class RegComboBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public RegComboBox(String[] items) {
		super(new DefaultComboBoxModel<String>(items));
	}
}
