/*
 * Builds a read-only HTML welcome panel: a centred image loaded from the classpath above a fixed
 * instruction paragraph, shown in a scroll pane that fills the panel. The constructor styles the
 * pane's editor kit before setting the text.
 */
package certa.spider.tool;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class IntroPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JEditorPane htmlPane = new JEditorPane("text/html", "");

	public IntroPanel() {
		super(new BorderLayout());
		htmlPane.setEditable(false);

		
		// The cast holds because the pane was created with text/html content, which gives it an
		// HTMLEditorKit.
		HTMLEditorKit kit = (HTMLEditorKit) htmlPane.getEditorKit();
		initCSS(kit);
		String imgpath = Utils.getResource("spider.jpg").toString();	
		
		this.htmlPane.setText("<html>" +
				"<p style = 'text-align:center; margin: 0'><img src='" + imgpath + "'>" +
				"<p>Установите на контроллере перемычку Init, подключите преобразователь RS485/USB к клеммам \"A\" и \"В\" контроллера и нажмите кнопку \"Подключить...\"" + 
				"</html>");
		
		add(new JScrollPane(htmlPane), BorderLayout.CENTER);
	}

	/**
	 * Rules are added to the kit's style sheet, which the pane uses to render the text set
	 * afterwards.
	 */
	private void initCSS(HTMLEditorKit kit) {
		StyleSheet s = kit.getStyleSheet();

		s.addRule("body { color:#000; font-family:times; font-size: 14pt; margin: 10px; }");
		s.addRule("h1 { color: blue; }");
		s.addRule("h2 { color: #ff0000; }");
		s.addRule("pre { font : 10px monaco; color : black; background-color : #fafafa; }");


	}	
}
