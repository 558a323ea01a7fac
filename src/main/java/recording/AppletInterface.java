/*
 * An applet that adds a WindowFrame and starts it in init, then stops it in destroy.
 */
package recording;

import javax.swing.JApplet;

public class AppletInterface extends JApplet {

	private WindowFrame _ui;

	public void init() {
		_ui = new WindowFrame();
		add(_ui);
		_ui.init();
	}

	public void destroy() {
		if (_ui != null) _ui.stop();
		_ui = null;
	}

}
