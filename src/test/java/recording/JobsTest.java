/*
 * Checks the applet end to end by building it in a shown JFrame on the event thread, fetching its
 * WindowFrame, and asserting on that frame's fields and on screen pixels. Each test either lets
 * the Clock thread run or calls drive() first and then advances steps itself with tick(). Controls
 * are changed through click() and slide() on the event thread, and shown() reads back screen
 * colours. show() must run before every test and close() after it, and all tests share the frame,
 * applet, ui and stylus fields.
 */
package recording;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs of ../shared/JOBS.md, run as the host runs the applet: in a shown window, through its controls.
public class JobsTest {

	/**
	 * getRGB returns ARGB, so masking with this drops alpha and lets colours compare as plain
	 * 24-bit RGB.
	 */
	static final int WHITE = 0xFFFFFF;

	JFrame frame;
	AppletInterface applet;
	WindowFrame ui;
	/**
	 * Index into ui.map at half of maplen by integer division, so a maplen of 101 gives 50.
	 */
	int stylus;

	@Before
	public void show() throws Exception {
		// invokeAndWait makes init and the first show finish on the event thread before ui is read
		// below.
		SwingUtilities.invokeAndWait(() -> {
			applet = new AppletInterface();
			frame = new JFrame();
			frame.add(applet);
			applet.init();
			frame.pack();
			frame.setVisible(true);
		});
		// Relies on the WindowFrame being the first component of the applet's content pane.
		ui = (WindowFrame) applet.getContentPane().getComponent(0);
		stylus = ui.maplen / 2;
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			applet.destroy();
			frame.dispose();
		});
	}

	// stops the Clock, so that the test drives the ticks itself, from phase 0
	void drive() {
		ui.stop();
		ui.phase = 0;
	}

	void tick(int n) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// All n steps run inside one event-thread task, so the call returns only after every
			// step is done.
			for (int i = 0; i < n; i++) ui.updateCanvas(1);
		});
	}

	void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	void slide(JSlider slider, int value) throws Exception {
		SwingUtilities.invokeAndWait(() -> slider.setValue(value));
		// Waits until events triggered by the new slider value have been processed before the test
		// asserts.
		new Robot().waitForIdle();
	}

	// the colours shown in the canvas's column x, from y down h pixels
	Set<Integer> shown(int x, int y, int h) throws Exception {
		Robot robot = new Robot();
		// Lets pending paints finish so the capture shows the latest state.
		robot.waitForIdle();
		Point p = ui.drawRegion.getLocationOnScreen();
		BufferedImage image = robot.createScreenCapture(new Rectangle(p.x + x, p.y + y, 1, h));
		Set<Integer> colours = new HashSet<>();
		// The capture is one pixel wide, so column 0 holds every pixel, and the set keeps only the
		// distinct colours.
		for (int i = 0; i < h; i++) colours.add(image.getRGB(0, i) & WHITE);
		return colours;
	}

	// the shade of the horn's sound waves for an amplitude a
	static int wave(double a) {
		// For a = 0.5, c = 205 and blue = 245, giving 0xCDCDF5, while a = 0 gives plain white
		// 0xFFFFFF.
		int c = 255 - (int)(100 * a);
		return (c << 16) | (c << 8) | (255 - (int)(20 * a));
	}

	static Thread clock() {
		// Looks the thread up by its name "Clock" among all live threads and yields null when none
		// is found.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Clock") && t.isAlive()) return t;
		}
		return null;
	}

	@Test
	public void startLaysOutTheControlsAndRunsTheClock() throws Exception {
		assertEquals(new Dimension(650, 600), ui.drawRegion.getSize());
		assertEquals("UCB Physics and Music: Recording and Playback  (QZ 4/5/06)",
				((JLabel) ((BorderLayout) ui.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText());
		assertTrue(ui.signalCheck.isSelected() && ui.recordRadio.isSelected());
		assertFalse(ui.cutCheck.isSelected() || ui.freezeCheck.isSelected() || ui.playRadio.isSelected());
		assertEquals(50, ui.ampSlider.getValue());
		assertEquals(40, ui.stylusSlider.getValue());
		assertNotNull(clock());
		int count = ui.count;
		// The count must rise during this second with no tick() call, which shows the Clock thread
		// is advancing it.
		Thread.sleep(1000);
		assertTrue(ui.count > count);
	}

	@Test
	public void recordCutsTheSignalAndTurnsItAway() throws Exception {
		drive();
		tick(20);
		int cut = ui.map[stylus];
		double amp = ui.ampmap[0];
		assertTrue(cut > 10);
		// The cut made at stylus is expected one index further on after a single step.
		tick(1);
		assertEquals(cut, ui.map[stylus + 1]);
		assertEquals(0, ui.map[0]);
		assertEquals(amp, ui.ampmap[1], 0);
		assertEquals(0.5, ui.ampmap[0], 0);
		assertTrue(shown(164, 0, 25).contains(wave(0.5)));
	}

	@Test
	public void recordClampsTheGrooveWhenTheStylusIsAboveTheWax() throws Exception {
		drive();
		slide(ui.stylusSlider, 100);
		tick(20);
		assertEquals(0, ui.map[stylus]);
	}

	@Test
	public void playRidesTheGrooveAndSoundsWhatWasRecorded() throws Exception {
		drive();
		click(ui.playRadio);
		slide(ui.stylusSlider, 0);
		tick(60);
		int groove = ui.map[stylus - 1];
		assertTrue(groove > 0);
		tick(1);
		assertEquals(groove, ui.map[stylus]);
		assertEquals(Set.of(0xFF0000), shown(287, 352 + groove, 1));
		assertTrue(shown(314, 0, 25).contains(wave(ui.ampmap[stylus])));
	}

	@Test
	public void playWavesFadeAsTheStylusLiftsAndVanishAboveTheWax() throws Exception {
		drive();
		tick(60);
		click(ui.playRadio);
		slide(ui.stylusSlider, 45);
		tick(1);
		assertTrue(shown(314, 0, 25).contains(wave(ui.ampmap[stylus] / 2)));
		slide(ui.stylusSlider, 60);
		tick(1);
		assertEquals(Set.of(WHITE), shown(314, 0, 25));
	}

	@Test
	public void signalRisesToOneAndFallsToNothing() throws Exception {
		drive();
		tick(20);
		assertEquals(1.0, ui.samp, 0);
		click(ui.signalCheck);
		tick(1);
		// One step after the signal is switched off, samp has fallen from 1 to 15/16.
		assertEquals(15 / 16.0, ui.samp, 0);
		tick(20);
		assertEquals(0.0, ui.samp, 0);
		assertEquals(10, ui.map[stylus]);
		assertEquals(0.0, ui.ampmap[0], 0);
	}

	@Test
	public void freezeStopsTheCylinder() throws Exception {
		drive();
		tick(20);
		click(ui.freezeCheck);
		int count = ui.count;
		int[] map = ui.map.clone();
		tick(5);
		assertEquals(count, ui.count);
		// Phase still reads 20 after 20 steps from 0, so steps taken while frozen must leave it
		// unchanged.
		assertEquals(20.0, ui.phase, 0);
		assertArrayEquals(map, ui.map);
		click(ui.freezeCheck);
		tick(1);
		assertEquals(count + 1, ui.count);
	}

	@Test
	public void cutawayOpensTheCylinder() throws Exception {
		drive();
		tick(1);
		assertEquals(Set.of(0xC0C0C0), shown(20, 480, 1));
		click(ui.cutCheck);
		tick(1);
		assertEquals(Set.of(WHITE), shown(20, 480, 1));
	}

	@Test
	public void amplitudeScalesTheCutAndTheWavesAtOnce() throws Exception {
		drive();
		tick(20);
		assertTrue(ui.map[stylus] > 10);
		slide(ui.ampSlider, 0);
		// No tick is run here, so the slider change alone must rewrite the cut.
		assertEquals(10, ui.map[stylus]);
		slide(ui.ampSlider, 100);
		tick(1);
		assertEquals(1.0, ui.ampmap[0], 0);
		assertTrue(shown(164, 0, 25).contains(wave(1.0)));
	}

	@Test
	public void lowerStylusSetsTheHeightAtOnce() throws Exception {
		drive();
		click(ui.signalCheck);
		tick(20);
		assertEquals(10, ui.map[stylus]);
		slide(ui.stylusSlider, 30);
		assertEquals(20, ui.map[stylus]);
	}

	@Test
	public void closeStopsTheClock() throws Exception {
		Thread clock = clock();
		assertNotNull(clock);
		SwingUtilities.invokeAndWait(() -> {
			applet.stop();
			applet.destroy();
		});
		// Waits up to two seconds for the thread to end, so a Clock that keeps running fails the
		// test instead of hanging it.
		clock.join(2000);
		assertFalse(clock.isAlive());
	}
}
