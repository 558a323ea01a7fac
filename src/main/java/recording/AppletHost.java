package recording;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

// Stands in for the browser's applet host (the Java Plug-in or appletviewer), which no JDK
// here has: it runs AppletInterface in a window, as the host would.
public class AppletHost {

	/**
	 * Disposing instead of hiding makes windowClosed fire, so stop and destroy end the applet once
	 * the window is closed.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(() -> {
			AppletInterface applet = new AppletInterface();
			JFrame frame = new JFrame("Recording and Playback");
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(applet);
			// init runs before pack, so the window is sized to the controls init lays out.
			applet.init();
			frame.pack();
			frame.setVisible(true);
			applet.start();
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					applet.stop();
					applet.destroy();
				}
			});
		});
	}
}
