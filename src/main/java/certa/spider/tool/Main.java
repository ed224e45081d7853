/*
 * Starts the application: main stores the command-line arguments and schedules run on the Swing
 * event thread, which sets the system look and feel, shows the main frame and loads a
 * configuration file named by the first argument.
 */
package certa.spider.tool;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main implements Runnable {
	public final static PropertiesFile props;
	private static MainFrame mainFrame;

	static {
		props = new PropertiesFile("spidertool.properties");
	}
	 
	static public MainFrame frameInstance() {
		return mainFrame;
	}
	
	static String[] params;

	@Override
	public void run() {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
			mainFrame = new MainFrame();
			mainFrame.setVisible(true);

			if (params.length > 0) {
				mainFrame.loadConfig(new File(params[0]));
			}

		} catch (Throwable e) {
			// Any failure during start-up is fatal and halts the process.
			Utils.ProcessException(e, true);
		}
	}

	public static void main(String[] args) {
		
		Main.params = args;

		SwingUtilities.invokeLater(new Main());
	}
}
