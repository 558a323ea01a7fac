/*
 * A canvas that passes all painting to its WindowFrame and converts percentages to pixels. It
 * holds the double buffer that WindowFrame creates and draws into.
 */
package recording;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferStrategy;

@SuppressWarnings("serial")
class DrawRegion extends Canvas {

	WindowFrame frame;
	BufferStrategy strategy;
		
	public DrawRegion(WindowFrame frame) {
		this.frame = frame;
		setBounds(0, 0, 650, 600); 
	}
	
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		frame.drawCanvas();
	}
	
	/**
	 * Scales a percentage of the current width to pixels, truncating; for example, 25 on a
	 * 650-pixel canvas gives 162.
	 */
	public int pWidth(double w) {
		return (int)(w*getWidth()/100.0);
	}

	public int pHeight(double h) {
		return (int)(h*getHeight()/100.0);
	}

	public void drawPLine(Graphics g, double x1, double y1, double x2, double y2) {
		g.drawLine(pWidth(x1), pHeight(y1), pWidth(x2), pHeight(y2));
	}
	
}
