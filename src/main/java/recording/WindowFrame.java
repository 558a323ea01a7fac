/*
 * Animates a recording cylinder: 50 groove-depth samples scroll past a stylus, which cuts the
 * groove in Record mode and rides it in Play mode, with a microphone and sound-wave bands drawn
 * above it. A clock thread started by init calls updateCanvas about threadRate times a second.
 * Each call shifts the groove and amplitude arrays one step, ramps the signal level, and requests
 * a repaint. Each repaint runs drawCanvas, which stamps or reads the groove at the stylus and
 * draws into the canvas's double buffer. stop ends the thread and waits for it to exit.
 */
package recording;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
class WindowFrame extends JPanel implements ActionListener, Runnable, ChangeListener {

	/**
	 * This field is the stop signal: run keeps looping only while it still names the running
	 * thread.
	 */
	private volatile Thread runThread = null;
	/**
	 * run clears this as it exits, which lets stop wait until the clock thread has really
	 * finished.
	 */
	private volatile Thread currentThread = null;
	Timer timer;
	/**
	 * Ticks per second for the clock thread; 10 gives a 100 ms sleep, and values below 2 make run
	 * idle.
	 */
	int threadRate = 10;
	/**
	 * Any nonzero value makes run idle without advancing the animation.
	 */
	int paused = 0;

	DrawRegion drawRegion;

	Random random;

	Color bkColor = Color.WHITE;
	Color fgColor = Color.BLACK;
	Color mapColor = Color.GREEN;
	
	int count = 0;
	/**
	 * A tick counter, stepped by 1.0, that drives the signal sinusoids, the ridge-line pattern and
	 * the wave-band offset.
	 */
	double phase = 0;
	double pstep = 0.3;
	/**
	 * The signal level, from 0 to 1; it moves 1/16 per tick, so a full swing takes 16 ticks.
	 */
	double samp = 0;

	int maplen = 50;
	/**
	 * Groove depth in pixels below the drum surface for each sample; new samples enter at index 0
	 * and move one index toward the end per tick.
	 */
	int[] map = new int[maplen];
	/**
	 * The amplitude recorded with each groove sample; it shifts in step with map and is read at
	 * the stylus index during playback.
	 */
	double[] ampmap = new double[maplen];

	JSlider ampSlider;
	JSlider stylusSlider;
	JCheckBox cutCheck;
	JCheckBox signalCheck;
	JCheckBox freezeCheck;
	JRadioButton recordRadio,playRadio;
	MediaTracker mediaTracker;

	public void init() {
		
		random = new Random();

		setLayout(new BorderLayout());

		// Instantiate our drawRegion for drawing.
		add(drawRegion = new DrawRegion(this), BorderLayout.CENTER); 
		drawRegion.setBackground(bkColor);
		drawRegion.setForeground(fgColor);
		
		// THE SOUTH PANEL AND COMPONENTS
		Border gap = BorderFactory.createEmptyBorder(0, 10, 10, 10);
		Border blackline = BorderFactory.createLineBorder(Color.BLACK);
		BorderFactory.createTitledBorder(blackline, "");

		add(new JLabel("UCB Physics and Music: Recording and Playback  (QZ 4/5/06)"), BorderLayout.SOUTH);
		
		// THE EAST PANEL AND COMPONENTS
		JPanel eastbox = new JPanel();
		add(eastbox, BorderLayout.EAST);
		eastbox.setLayout(new BoxLayout(eastbox, BoxLayout.Y_AXIS));
		eastbox.setBorder(gap);

		eastbox.add(cutCheck = new JCheckBox("Cutaway", false));
		eastbox.add(signalCheck = new JCheckBox("Signal", true));
		eastbox.add(freezeCheck = new JCheckBox("Freeze", false));

		JPanel hpanel;
		
		eastbox.add(hpanel = new JPanel());
		hpanel.setLayout(new BoxLayout(hpanel, BoxLayout.PAGE_AXIS));
		hpanel.setBorder(BorderFactory.createTitledBorder(blackline, "Mode"));
		hpanel.add(playRadio = new JRadioButton("Play"));
		hpanel.add(recordRadio = new JRadioButton("Record"));
		recordRadio.setSelected(true);
		ButtonGroup group = new ButtonGroup();
		group.add(playRadio);
		group.add(recordRadio);

		eastbox.add(hpanel = new JPanel());
		hpanel.setLayout(new BoxLayout(hpanel, BoxLayout.PAGE_AXIS));
		hpanel.setBorder(BorderFactory.createTitledBorder(blackline, "Amplitude"));
		hpanel.add(ampSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50));
		ampSlider.setMajorTickSpacing(20);
		ampSlider.setMinorTickSpacing(5);
		ampSlider.setPaintTicks(true);
		ampSlider.setPaintLabels(true);
		ampSlider.addChangeListener(this);

		eastbox.add(hpanel = new JPanel());
		hpanel.setLayout(new BoxLayout(hpanel, BoxLayout.PAGE_AXIS));
		hpanel.setBorder(BorderFactory.createTitledBorder(blackline, "Lower stylus"));
		// drawCanvas uses 50 minus this value, so the default 40 sets the stylus 10 pixels deep,
		// and values above 50 lift it above the surface.
		hpanel.add(stylusSlider = new JSlider(JSlider.VERTICAL, 0, 100, 40));
		stylusSlider.setMajorTickSpacing(20);
		stylusSlider.setMinorTickSpacing(5);
		stylusSlider.setPaintTicks(true);
		stylusSlider.setPaintLabels(true);
		stylusSlider.addChangeListener(this);

		for (int i = 0; i < maplen; i++) {
			map[i] = (int)(20*Math.sin((2*Math.PI)*i/10.0));
			ampmap[i] = 0;
		}
		// The drum therefore starts with a flat groove and zero recorded amplitude everywhere.
		for (int i = 0; i < maplen; i++) map[i] = 0;
		
		start(0);
		
		setVisible(true);
	}

	/**
	 * Each image found is registered with the shared tracker under ID 0 so that imageWait can
	 * block on all of them. Returns null and logs a message when getResource finds nothing.
	 */
	public Image imageLoad(String name) {
		if (mediaTracker == null) {
			mediaTracker = new MediaTracker(this);
		}
		Image im;
		URL url = getClass().getResource(name);
		if (url != null) {
			im = Toolkit.getDefaultToolkit().getImage(url);
			mediaTracker.addImage(im, 0);
		}
		else {
			System.out.println("*** Unable to find image: " + name);
			im = null;
		}
		return im;
	}

	/**
	 * Blocks until every image registered through imageLoad has loaded, returning true only if
	 * interrupted. The tracker is created in imageLoad, so that must run first.
	 */
	public boolean imageWait() {
		try { 
			mediaTracker.waitForID(0);
			return false;
		}
		catch(InterruptedException e) { 
			System.out.println(e);
			return true;
		}
	}

	public void updateCanvas(int mode) {
		// While frozen, the groove, phase and signal level all stay unchanged.
		if (freezeCheck.isSelected()) return;
		count++;

		double amp = ampSlider.getValue()/100.0;

		// increment phase
		phase += 1.0;

		// The loop walks backward so each slot copies its neighbour before that neighbour is
		// overwritten; the last sample drops off.
		for (int i = maplen-1; i > 0; i--) {
			map[i] = map[i-1];
			ampmap[i] = ampmap[i-1];
		}
		map[0] = 0;
		ampmap[0] = amp*samp;

		if (signalCheck.isSelected()) {
			// Because 1/16 is exact in binary, samp lands exactly on 1.0 and 0, and these tests
			// stop the ramp there.
			if (samp < 1.0) samp += 1/16.0;
		}
		else {
			if (samp > 0) samp -= 1/16.0;
		}

		// Mode 0 comes from the clock thread, so it only schedules a repaint and the drawing then
		// happens on the event thread; any other mode draws at once.
		if (mode == 0) drawRegion.repaint();
		else drawCanvas();		
	}


	// MUST BE INVOKED ONLY ON EVENT DISPATCHING THREAD

	public void drawCanvas() {
		
		// The signal sums two truncated sinusoids with periods of 7 and 6 ticks, spanning 0 to 36
		// pixels at full amp and level; with amp 0.5 it spans 0 to 18. The default slider value of
		// 40 gives a stylusheight of 10.
		double amp = ampSlider.getValue()/100.0;

		// index of playback stylus
		int stylus = maplen / 2;
		// signal strength
		int signal = (int)(amp*samp*10*(1+Math.sin((2*Math.PI)*phase / 7)))
						+ (int)(amp*samp*8*(1+Math.sin((2*Math.PI)*phase / 6)));
		// vertical position of recording stylus
		int stylusheight = 50-stylusSlider.getValue();
		// position of playback stylus
		int styluspos;
		
		// In Record mode the stylus cuts its groove sample to its own depth plus the signal,
		// clamped at 0 so the groove never rises above the surface. The drawn stylus keeps the
		// unclamped value.
		if (recordRadio.isSelected()) {	
			map[stylus] = signal+stylusheight;
			styluspos = signal+stylusheight;
			if (styluspos >= 0) map[stylus] = styluspos;
			else map[stylus] = 0;
		}
		else {
			// In Play mode the entering sample takes the live signal. The stylus rests on the
			// groove under it, but no deeper than the slider allows; for example, a groove of 25
			// with a stylusheight of 10 gives 10.
			map[0] = signal;
			styluspos = Math.min(map[stylus], stylusheight);
		}

		// skip drawing while the canvas has no size
		if (drawRegion.getWidth() <= 0 || drawRegion.getHeight() <= 0) return;

		// double-buffered drawing for smooth animation
		if (drawRegion.strategy == null) {
			// The buffer is built on the first draw that has a size, since createBufferStrategy
			// needs a displayable canvas. It is then kept on the canvas and reused.
			drawRegion.createBufferStrategy(2);
			drawRegion.strategy = drawRegion.getBufferStrategy();
		}
		// Each frame paints into the back buffer, which is shown at the end.
		Graphics g = drawRegion.strategy.getDrawGraphics();

		int width = drawRegion.getWidth();
		int height = drawRegion.getHeight();
		
		// fill background
		g.setColor(bkColor);
		g.fillRect(0, 0, width, height);
		g.setColor(drawRegion.getForeground());

		int px[] = new int[9], py[] = new int[9];

		// draw the screen
   		int x0 = 60, y0 = 400, x1 = x0+450, y1 = 500;
   		// The drum front spans x 60 to 510 and y 400 to 500. mapdx is about 9.18, so sample 49
   		// lands exactly on x1.
   		int mapxpix = x1 - x0;
   		double mapdx = mapxpix / (maplen-1.0);
		boolean cut = cutCheck.isSelected();

   		// draw top panel
		g.setColor(Color.LIGHT_GRAY);
   		// Every depth face is offset by +50 in x and −30 in y to suggest perspective; these steps
   		// draw the back panel and the drum's top face.
   		g.fillRect(x0+50, y0-30, mapxpix, y1-y0);
   		px[0] = x0+50; py[0] = y0-30;
   		px[1] = px[0] + mapxpix; py[1] = py[0];
   		px[2] = px[1] + 50; py[2] = py[1] - 30;
   		px[3] = px[0] + 50; py[3] = py[0] - 30;
		g.setColor(mapColor);
		g.fillPolygon(px, py, 4);
		g.setColor(fgColor);
		g.drawPolygon(px, py, 4);
   		
   		int xb = 0;
   		int yb = 0;
   		
   		int nstep = 3;
   		// p is phase modulo 3, kept non-negative. Ridge lines go where i % 3 == p; for example,
   		// phase 7 gives p 1 and lines at 1, 4, 7 and so on, shifting one index each tick so the
   		// drum seems to turn.
   		int p = (int)(phase - nstep*Math.floor(phase/nstep));

   		// Each segment joins samples i−1 and i into a face that runs back along the depth offset.
   		for (int i = 1; i < maplen; i++) {
   			int ya = y0+map[i-1];
   			int xa = x0+(int)((i-1)*mapdx);
   			yb = y0+map[i];
   			xb = x0+(int)(i*mapdx);
   			px[0] = xa; py[0] = ya;
   			px[1] = xb; py[1] = yb;
   			px[2] = xb + 50; py[2] = yb - 30;
   			px[3] = xa + 50; py[3] = ya - 30;
			g.setColor(mapColor);
   			g.fillPolygon(px, py, 4);
			g.setColor(fgColor);
			// lines on top
   			if (i % nstep == p) {
   				g.drawLine(xa, ya, xa+50, ya-30);
   				g.drawLine(xa+50, y0-30, xa+100, y0-60);
   			}

		   	// Cutaway fills grey from the segment down to y1, exposing the groove's cross-section.
		   	if (cut) {
		   		// cut transition
		  		px[0] = xa; py[0] = ya;
		   		px[1] = xa; py[1] = Math.max(ya, yb);
		   		px[2] = xb; py[2] = py[1];
		   		px[3] = xb; py[3] = yb;
		   		g.setColor(Color.LIGHT_GRAY);
		   		g.fillPolygon(px, py, 4);
		   		g.fillRect(xa, Math.max(ya, yb), xb - xa, y1 - Math.max(ya, yb));
		   	}
			// curve on front
   			g.setColor(fgColor);
   			g.drawLine(xa, ya, xb, yb);
   			// The back edge is drawn only where the groove is cut, so the uncut surface shows no
   			// seam.
   			if (map[i] != 0) {
   				g.drawLine(xa+50, ya-30, xb+50, yb-30);
   			}
			// recording stylus
   			if (i == stylus) {
   				// arm above stylus
   				px[0] = xb; py[0] = y0+styluspos;
   				// The stylus tip sits at xb, y0+styluspos, with its base 50 pixels higher; the arm
   				// and the white top reuse these points, shifted by the depth offset.
   				px[1] = xb; py[1] = py[0]-50;
   				px[2] = xb-10; py[2] = py[1];
   		   		g.setColor(Color.RED);
   				g.fillPolygon(px, py, 3);
   				g.setColor(fgColor);
   				g.drawPolygon(px, py, 3);
   		   		// stylus arm
   		   		px[2] = px[1] + 50; py[2] = py[1] - 30;
   		   		px[3] = px[0] + 50; py[3] = py[0] - 30;
   		   		g.setColor(new Color(150,0,0));
   				g.fillPolygon(px, py, 4);
   				g.setColor(fgColor);
   				g.drawPolygon(px, py, 4);
   				// white top
   				px[0] = xb - 10; py[0] = y0+styluspos - 50;
   				px[3] = px[0] + 50; py[3] = py[0] - 30;
   		   		g.setColor(Color.white);
   				g.fillPolygon(px, py, 4);
   				g.setColor(fgColor);
   				g.drawPolygon(px, py, 4);
   			}
   		}
   		// top of cylinder
   		px[0] = xb; py[0] = yb;
   		px[1] = xb + 50; py[1] = yb - 30;
   		px[2] = px[1]; py[2] = y0-30;
   		px[3] = xb + 100; py[3] = y0 - 60;
   		px[4] = px[3]; py[4] = y1 - 60;
   		px[5] = xb; py[5] = y1;
   		px[6] = xb - 50; py[6] = y1 + 30;
   		px[7] = px[6]; py[7] = y0 + 30;
   		px[8] = xb; py[8] = y0;
   		// With Cutaway on, only the first six points are drawn, leaving the lower front of the end
   		// cap open to match the missing front panel.
   		int ns = cut ? 6 : 9;
   		g.setColor(Color.DARK_GRAY);
   		g.fillPolygon(px, py, ns);
   		g.setColor(fgColor);
   		g.drawPolygon(px, py, ns);

   		// front panel
   		if (!cut) {
   	   		px[0] = x0; py[0] = y0;
   	   		px[1] = px[0] + mapxpix; py[1] = py[0];
   	   		px[2] = px[1] - 50; py[2] = py[1] + 30;
   	   		px[3] = px[0] - 50; py[3] = py[0] + 30;
   			g.setColor(mapColor);
   			g.fillPolygon(px, py, 4);
   			g.setColor(fgColor);

   			g.setColor(Color.LIGHT_GRAY);
   			g.fillRect(x0-50, y0+30, mapxpix, y1-y0);
   			g.setColor(fgColor);
   			g.drawRect(x0-50, y0+30, mapxpix, y1-y0);

   			for (int i = 1; i < maplen; i++) {
   	   			int xa = x0+(int)((i-1)*mapdx);

   				// Front-edge marks show where the groove is cut, and the ridge ticks follow the
   				// same i % 3 == p pattern as the top.
   				if (map[i] != 0) g.drawLine(xa, y0, xa+(int)mapdx, y0);
   	   			if (i % nstep == p)  g.drawLine(xa, y0, xa-50, y0+30);
   			}
   		}

   		// microphone
   		int micy0 = 135;
   		// The microphone is centred above the stylus, at 60 + 229 + 25 = 314. Its lower surface
   		// follows styluspos, so the microphone rises and falls with the stylus.
   		int micx0 = x0+(int)(stylus*mapdx)+25;
   		int micy1 = micy0+50+styluspos;
   		g.setColor(fgColor);
   		// microphone base
   		g.fillRect(micx0-200, micy0-10, 100, 10);
   		g.fillRect(micx0+100, micy0-10, 100, 10);
   		// lower surface
   		g.fillRect(micx0-20, micy1, 40, 10);

   		// side surfaces
   		int micdiv = 10;
   		// Ten stepped segments taper each side from 100 to 20 pixels out from micx0, drawn as
   		// mirror images.
   		for (int i = 0; i < micdiv; i++) {
   			int mx1 = (int)(-80.0*i/micdiv) + 100;
   			int mx2 = (int)(-80.0*(i+1)/micdiv) + 100;
   			int my1 = micy0 + (int)((micy1-micy0)*i / (double)micdiv);
   			int my2 = micy0 + (int)((micy1-micy0)*(i+1) / (double)micdiv);
   			g.setColor(fgColor);
   	   		g.drawLine(micx0+mx1, my1, micx0+mx1, my2);
   	   		g.drawLine(micx0+mx1, my2, micx0+mx2, my2);
   	   		g.drawLine(micx0-mx1, my1, micx0-mx1, my2);
   	   		g.drawLine(micx0-mx1, my2, micx0-mx2, my2);
   	   		// The last colour set here paints the stand, which runs from micy1+10 to
   	   		// y0+styluspos−65; that is always 140 pixels, whatever styluspos is.
   	   		g.setColor(Color.LIGHT_GRAY);
   		}
   		// stand
   		g.fillRect(micx0-5,micy1+10, 10, y0+styluspos-50 - 15 - (micy1+10));

		// sound waves
   		if (recordRadio.isSelected()) {
   			// The shade moves from white toward blue as amp times level grows, reaching (155, 155,
   			// 235) at 1.
   			g.setColor(new Color(255-(int)(100*samp*amp),255-(int)(100*samp*amp),255-(int)(20*samp*amp)));
   			// mp cycles through 0, 4, 8, 12 and 16, sliding the bands, spaced 20 pixels apart,
   			// down toward the microphone each tick.
   			int mp = 20*((int)phase % 5)/5;
   			for (int i = micy0-10-20; i > 0; i -= 20) {
   				g.drawLine(micx0-200, i+mp, micx0+200, i+mp);
   			}
   			 for (int i = micy0-10-20; i < micy1-20; i += 20) {
   				 // Inside the microphone the bands narrow with depth, roughly following the
   				 // tapered sides.
   				 int mx1 = 95 + (int)(-80.0 * (i - (micy0-10)) / (micy1 - (micy0-10)));
   				 g.drawLine(micx0-mx1, i+mp, micx0+mx1, i+mp);
   			 }
   		}
   		else {
   			// Playback shading uses the amplitude recorded under the stylus. Below a stylusheight
   			// of 10 it scales down linearly; for example, 5 halves it, and 0 or less removes it.
   			double namp = ampmap[stylus];
   			if (stylusheight < 10) namp *= Math.max(0, stylusheight/10.0);
   			g.setColor(new Color(255-(int)(100*namp),255-(int)(100*namp),255-(int)(20*namp)));
   			// These bands use i − mp, so they move upward, away from the microphone, and are drawn
   			// only where the half-width exceeds 10.
   			int mp = 20*((int)phase % 5)/5;
   			for (int i = 0; i < 500; i += 20) {
   				 int mx1 = 95 + (int)(-80.0 * (i - (micy0-10)) / (micy1 - (micy0-10)));
   				 if (mx1 > 10) g.drawLine(micx0-mx1, i-mp, micx0+mx1, i-mp);
   			}
   		}

		// dispose releases this frame's Graphics before show flips the back buffer onto the
		// screen.
		g.dispose();
		drawRegion.strategy.show();
	}

	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Mode 1 runs a Swing timer that draws on the event thread every 50 ms; mode 0 starts the
	 * clock thread. Neither starts twice, and other modes do nothing.
	 */
	public void start(int mode) {
		if (mode == 1) {
			if (timer == null) {
				timer = new Timer(50, new ActionListener() {
						public void actionPerformed(final ActionEvent e) {
							updateCanvas(1);
						}
					});
				timer.setInitialDelay(0);
				// Coalescing drops queued ticks when drawing falls behind, instead of running them
				// back to back.
				timer.setCoalesce(true);
				timer.start();
			}
		}
		else if (mode == 0){
			if (runThread == null) {
				runThread = new Thread(this, "Clock");
				currentThread = runThread;
				runThread.start();
			}
		}
	}

	public void run() {
		Thread myThread = Thread.currentThread();
		// Comparing against the thread captured at entry lets stop end this loop just by clearing
		// runThread; an interrupt only cuts a sleep short.
		while (runThread == myThread) {
			int rate = threadRate;
			// A rate under 2 or a pause polls every 10 ms without advancing.
			if (rate < 2 || paused != 0) {
				try { Thread.sleep(10); } catch (InterruptedException ie) {  }
			}
			else {
				updateCanvas(0);
				try {
					// Integer division: rate 10 sleeps 100 ms, and rate 3 sleeps 333 ms.
					Thread.sleep(1000 / rate);
				}
				catch (InterruptedException ie) {
				}
			}
		}
		currentThread = null;
	}

	public void stop() {
		if (runThread != null) {
			// runThread is cleared before the interrupt so the loop test fails when the thread
			// wakes. The caller then polls until run has cleared currentThread.
			Thread temp = runThread;
			runThread = null;
			temp.interrupt();
			// double-check that thread has finished
			while (currentThread != null) {
				try { Thread.sleep(10); } catch (InterruptedException ie) {  }
			}
		}
		if (timer != null) timer.stop();
	}

	public void setRate(int rate) {
		threadRate = rate;
		// The clamp keeps 1000/threadRate defined; for example, 0 becomes 2, a 500 ms period.
		if (threadRate < 2) threadRate = 2;
		if (timer != null) timer.setDelay(1000/threadRate);
	}

	public void pause(int state) {
		paused = state;
	}

	public void stateChanged(ChangeEvent e) {
		// Slider moves only repaint, and drawCanvas reads the new values, so the scene updates
		// even while frozen.
		drawRegion.repaint();
	}
}
