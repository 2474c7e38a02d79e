/*
 * Tests star analysis in two ways. Some tests drive the main window's controls end to end on
 * synthetic frames. Others call the background sampler, the detail worker, close-star removal, the
 * profile fits and outlier removal directly on hand-built state. Each test swaps a fresh temporary
 * folder into StartupConfig.workingFolder and puts the old one back afterwards. It also trims the
 * frame list back to its starting row count, so added frames don't carry over between tests. The
 * analyse helper sets up and starts a run on the event thread, then polls busyFlag from the test
 * thread and closes any failure dialog it sees.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import talbeVik.AppFixture;
import talbeVik.TalbeVik;

class StarAnalysisTest {

	/**
	 * before keeps the working folder that was set when the test started, so cleanUp can restore
	 * it.
	 */
	File folder, before;
	int rows;
	boolean failureShown;

	@BeforeEach
	void start() throws Exception {
		AppFixture.start();
		folder = Files.createTempDirectory("stars").toFile();
		before = StartupConfig.workingFolder;
		StartupConfig.workingFolder = folder;
		// A frame added in a test lands at index rows, which the column check in the first test
		// relies on.
		rows = CalibrationRegistry.frameListSource.getRowCount();
	}

	@AfterEach
	void cleanUp() throws Exception {
		StartupConfig.workingFolder = before;
		// The table model is changed on the event thread, like every other Swing change here.
		EventQueue.invokeAndWait(() -> CalibrationRegistry.frameListSource.setRowCount(rows));
	}

	/**
	 * Runs the "analyse stars" control on a synthetic frame and waits for its end, closing a "Star
	 * detection failed" message (failureShown); gives the star map file, null when none was saved.
	 */
	File analyse(double[][] field, int kappa, boolean autoKappa, int expected) throws Exception {
		File frame = SyntheticFrames.writeTiff(new File(folder, "field.tif"), field);
		EventQueue.invokeAndWait(() -> {
			TalbeVik.addFrames(new File[] {frame}, "light");
			// The frame just added is the last row, so selecting that row aims the analysis at it.
			int row = CalibrationRegistry.frameListSource.getRowCount() - 1;
			TalbeVik.frameTable.setRowSelectionInterval(row, row);
			TalbeVik.kappaSpinner.setValue(kappa);
			TalbeVik.autoKappaCheckBox.setSelected(autoKappa);
			TalbeVik.starCountSpinner.setValue(expected);
			// The report is cleared first, so assertions read only this run's output, and an empty
			// report means nothing was written.
			CalibrationRegistry.resultText.setText("");
			TalbeVik.analyseStarsButton.doClick();
		});
		// Polls every 100 ms for at most 900 rounds, about 90 seconds, and stops as soon as
		// busyFlag is false. Any visible failure dialog is disposed when seen, and failureShown
		// records that it appeared.
		for (int i = 0; i < 900 && TalbeVik.busyFlag; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible() && "Star detection failed".equals(((JDialog) w).getTitle())) {
					failureShown = true;
					EventQueue.invokeAndWait(w::dispose);
				}
			}
		}
		AppFixture.flush();
		// The map is looked for as "starmap-" plus the frame's base name in the working folder; no
		// such file gives null.
		File map = new File(folder, "starmap-field.tif");
		return map.isFile() ? map : null;
	}

	@Test
	void analyseStarsFindsTheDrawnStarsAndTheirWidth() throws Exception {
		// 40 stars of sigma 1.5 on a 192 by 192 field with background 1000 and noise 20.
		double[][] stars = SyntheticFrames.stars(40, 192, 192, 1.5, 7);
		File map = analyse(SyntheticFrames.field(192, 192, 1000, 20, stars, 3), 20, true, 40);

		assertNotNull(map);
		String report = CalibrationRegistry.resultText.getText();
		Matcher count = Pattern.compile("stars +: (\\d+) of").matcher(report);
		Matcher fwhm = Pattern.compile("median FWHM +: ([0-9.]+) pixels").matcher(report);
		assertTrue(count.find() && fwhm.find(), report);
		int found = Integer.parseInt(count.group(1));
		assertTrue(found >= 30 && found <= 40, report);
		// A Gaussian's FWHM is 2·sqrt(2·ln 2)·sigma ≈ 2.35482·sigma, so sigma 1.5 should report
		// about 3.53 pixels, give or take 0.1.
		assertEquals(2.35482 * 1.5, Double.parseDouble(fwhm.group(1)), 0.1);
		// Column 6 of the added row must begin with the same star count followed by ", ".
		assertTrue(((String) CalibrationRegistry.frameListSource.getValueAt(rows, 6)).startsWith(found + ", "));
		assertEquals(3, CalibrationRegistry.chartsContainer.getComponentCount());
		assertNotNull(CalibrationRegistry.profileChart.getChart());
		assertNotNull(CalibrationRegistry.histogramChart.getChart());

		// every star of the map lies on a drawn star, and the drawn stars away from others are on the map
		Raster mask = ImageIO.read(map).getRaster();
		// Each non-zero mask pixel must be within 5 pixels of some drawn centre.
		for (int y = 0; y < 192; y++) {
			for (int x = 0; x < 192; x++) {
				if (mask.getSample(x, y, 0) != 0) {
					double nearest = 1e9;
					for (double[] s : stars) {
						nearest = Math.min(nearest, Math.hypot(x - s[0], y - s[1]));
					}
					assertTrue(nearest < 5, "star map pixel " + x + "," + y + " off the drawn stars");
				}
			}
		}
		// A star counts as alone when every other star is more than 10 pixels away. At most one
		// such star may be missing from the mask at its rounded centre.
		int alone = 0, marked = 0;
		for (double[] s : stars) {
			double nearest = 1e9;
			for (double[] t : stars) {
				// t == s compares references, so a star is skipped against itself only.
				nearest = t == s ? nearest : Math.min(nearest, Math.hypot(t[0] - s[0], t[1] - s[1]));
			}
			if (nearest > 10) {
				alone++;
				marked += mask.getSample((int) Math.round(s[0]), (int) Math.round(s[1]), 0) != 0 ? 1 : 0;
			}
		}
		assertTrue(marked >= alone - 1, marked + " of " + alone + " single stars on the map");
	}

	@Test
	void autoKappaLowersKappaForFaintStarsAndRaisesItForTooMany() throws Exception {
		double[][] faint = SyntheticFrames.stars(40, 160, 160, 1.5, 11);
		for (double[] s : faint) {
			// Peaks of 3000 to 23000 become 675 to 1175 over the 1000 background, far fainter than
			// the first test's stars.
			s[2] = 600 + s[2] / 40;
		}
		// Starts kappa high at 80 with 40 stars expected, so auto kappa has to go down.
		assertNotNull(analyse(SyntheticFrames.field(160, 160, 1000, 20, faint, 5), 80, true, 40));
		assertTrue(AppFixture.log().contains("lowering detect above noise level kappa to find more stars"));
		assertTrue(CalibrationRegistry.kappaSettings.kappa < 80);

		double[][] many = SyntheticFrames.stars(40, 160, 160, 1.5, 13);
		// Only 4 stars are expected among 40 drawn, starting from kappa 10, so auto kappa has to
		// go up.
		assertNotNull(analyse(SyntheticFrames.field(160, 160, 1000, 20, many, 5), 10, true, 4));
		assertTrue(AppFixture.log().contains("increasing detect above noise level kappa to find less stars"));
		assertTrue(CalibrationRegistry.kappaSettings.kappa > 10);
	}

	@Test
	void aFrameWithoutStarsEndsInTheFailureMessage() throws Exception {
		// the message is built and shown on the event thread
		boolean[] offEventThread = {false};
		// Container events fire when components are added or removed. The flag ORs in every such
		// event that arrives off the event dispatch thread.
		AWTEventListener additions = e -> offEventThread[0] |= !EventQueue.isDispatchThread();
		Toolkit.getDefaultToolkit().addAWTEventListener(additions, AWTEvent.CONTAINER_EVENT_MASK);
		try {
			for (boolean autoKappa : new boolean[] {false, true}) {
				failureShown = false;
				// An empty star array leaves pure noise, and each kappa mode must end in the
				// dialog with no map and no report.
				assertNull(analyse(SyntheticFrames.field(128, 128, 1000, 20, new double[0][], 9), 20, autoKappa, 50));
				assertTrue(failureShown);
				assertEquals("", CalibrationRegistry.resultText.getText());
			}
		} finally {
			Toolkit.getDefaultToolkit().removeAWTEventListener(additions);
		}
		assertFalse(offEventThread[0]);
	}

	@Test
	void aStarWiderThanTheProfileWindowOnOneSideEndsAtTheWindowsEdge() {
		AnalysisState m = new AnalysisState();
		m.width = 160;
		m.height = 160;
		m.imageData = new double[160 * 160];
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 160; x++) {
				// For x from 57 to 79, dx is 0, so the profile stays at peak height for 23 pixels
				// left of the centre. Elsewhere it falls off as exp(-r²/8), a sigma of 2.
				double dx = x >= 57 && x < 80 ? 0 : x - 80, dy = y - 80;
				m.imageData[x + 160 * y] = 1000 + 10000 * Math.exp(-(dx * dx + dy * dy) / 8);
			}
		}
		m.starTable = new double[1][29];
		System.arraycopy(new double[] {1, 80, 80, 11000}, 0, m.starTable[0], 0, 4);
		new StarBackgroundSampler(m, 0, 0).sampleBackground();
		// left of the centre the profile stays above half maximum through the 24 pixels of the window
		double half = m.starTable[0][7], p2 = 10000 * Math.exp(-0.5), p3 = 10000 * Math.exp(-9 / 8.0);
		// With the background of 1000 taken off, half of the 10000 peak is 5000.
		assertEquals(5000, half, 1);
		// Linear interpolation between 2 and 3 pixels: p2 ≈ 6065 and p3 ≈ 3247 give 2 + 1065/2818
		// ≈ 2.378. Column 16 adds the 24-pixel window, ≈ 26.38, and column 17 doubles the
		// interpolated value, ≈ 4.76.
		assertEquals(2 + (half - p2) / (p3 - p2) + 24, m.starTable[0][16], 0.01);
		assertEquals(2 * (2 + (half - p2) / (p3 - p2)), m.starTable[0][17], 0.01);
	}

	@Test
	void anInterruptedProfileFitEndsWithoutStars() throws Exception {
		AppFixture.start();
		AnalysisState m = grid(1000);
		m.imageData = new double[256 * 256];
		m.scale = 32;
		m.candidateCount = 1001;
		StarDetailsWorker details = new StarDetailsWorker(m, false);
		// The interrupt flag is set on the test thread before run, and the worker must then return
		// false.
		Thread.currentThread().interrupt();
		details.run();
		assertEquals(false, details.get());
	}

	/** A state of single-pixel stars on a grid, star i brightness i + 1, plus a faint one beside star 0. */
	static AnalysisState grid(int count) {
		AnalysisState m = new AnalysisState();
		m.width = 256;
		m.height = 256;
		m.border = 8;
		m.radius = 3;
		m.label = "grid";
		m.labels = new int[256 * 256];
		m.starMask = new int[256 * 256];
		m.starTable = new double[count + 1][29];
		for (int i = 0; i <= count; i++) {
			// 48 stars per row, 5 pixels apart from (10, 10); for example i = 49 gives (15, 15).
			// The extra star sits at (12, 10), 2 pixels from star 0.
			int x = i < count ? 10 + 5 * (i % 48) : 12, y = i < count ? 10 + 5 * (i / 48) : 10;
			m.labels[x + 256 * y] = i + 1;
			m.starMask[x + 256 * y] = 255;
			m.starTable[i][0] = i + 1;
			m.starTable[i][5] = i < count ? i + 1 : 0.5;
		}
		// The count includes the faint extra star, so grid(1000) holds 1001 stars.
		m.starCount = count + 1;
		return m;
	}

	@Test
	void closeStarsAreRemovedOnlyFromAThousandStarsOn() throws Exception {
		AppFixture.start();
		// With 1001 stars, the 0.5-brightness neighbour is zeroed and every grid star keeps its
		// label.
		AnalysisState many = grid(1000);
		RemoveStarsThatAreTooCloseWorker removal = new RemoveStarsThatAreTooCloseWorker(many);
		removal.run();
		removal.get();
		assertEquals(0, many.starTable[1000][0]);	// the faint star 2 pixels from star 0
		assertEquals(1, many.starTable[0][0]);
		for (int i = 1; i < 1000; i++) {
			assertEquals(i + 1, many.starTable[i][0]);
		}

		// With 901 stars, the same close pair survives and the extra star keeps label 901.
		AnalysisState few = grid(900);
		removal = new RemoveStarsThatAreTooCloseWorker(few);
		removal.run();
		removal.get();
		assertEquals(901, few.starTable[900][0]);
	}

	/** The points of a gaussian amplitude 1000, centre (0.3, -0.2), sigmas a and b, above 1 % of its peak. */
	static double[][] gaussian(double sigmaA, double sigmaB, int... xy) {
		double[][] points = new double[xy.length / 2][];
		for (int i = 0; i < points.length; i++) {
			// The centre offset is applied as x − 0.3 and y + 0.2, giving the centre (0.3, −0.2).
			double dx = xy[2 * i] - 0.3, dy = xy[2 * i + 1] + 0.2;
			points[i] = new double[] {xy[2 * i], xy[2 * i + 1],
				1000 * Math.exp(-dx * dx / (2 * sigmaA * sigmaA) - dy * dy / (2 * sigmaB * sigmaB))};
		}
		return points;
	}

	@Test
	void profileFitsOnSixFiveAndFourPoints() {
		// Columns 16, 17 and 8 are the only inputs the fits get besides the points; all other
		// columns stay zero.
		double[] star = new double[29];
		star[16] = 3;
		star[17] = 3;
		star[8] = 10;
		// Nine points, the centre and its neighbours within distance 2. Fit rows hold amplitude,
		// centre x and y, then squared sigmas in rows 4 and 5.
		double[][] six = gaussian(1.2, 1.8, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 1, 1, -1, -1, 2, 0, 0, 2);
		double[][] fit = (double[][]) ImageProcessor.fitSixOrMore(six, star)[0];
		assertEquals(1000, fit[0][0], 1e-3);
		assertEquals(0.3, fit[1][0], 1e-6);
		assertEquals(-0.2, fit[2][0], 1e-6);
		assertEquals(1.2 * 1.2, fit[4][0], 1e-6);
		assertEquals(1.8 * 1.8, fit[5][0], 1e-6);
		// Row 3 is expected to be 1.4826 × column 8 / amplitude, that is 1.4826 × 10 / 1000 ≈
		// 0.0148.
		assertEquals(1.4826 * 10 / 1000, fit[3][0], 1e-6);

		fit = (double[][]) ImageProcessor.fitFive(gaussian(1.2, 1.8, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1), star)[0];
		assertEquals(1.2 * 1.2, fit[4][0], 1e-6);
		assertEquals(1.8 * 1.8, fit[5][0], 1e-6);

		// Four points with equal sigmas; the fit must give one shared squared width in rows 4 and
		// 5, and 0.0 as its second result.
		Object[] four = ImageProcessor.fitFour(gaussian(1.5, 1.5, 0, 0, 1, 0, -1, 0, 0, 1), star);
		fit = (double[][]) four[0];
		assertEquals(0.3, fit[1][0], 1e-6);
		assertEquals(-0.2, fit[2][0], 1e-6);
		assertEquals(1.5 * 1.5, fit[4][0], 1e-6);
		assertEquals(fit[4][0], fit[5][0]);
		assertEquals(0.0, (Double) four[1]);
	}

	@Test
	void outlierRemovalDropsFitsWithAnOutlyingBackgroundOrWidth() throws Exception {
		// Each row is {fit, background, 7}. Backgrounds vary from 10 to 10.8 and widths from 2 to
		// 2.06, while rows 100 and 101 are left null.
		Object[][] rows = new Object[102][];
		for (int i = 0; i < 100; i++) {
			rows[i] = new Object[] {new double[][] {{1}, {0}, {0}, {0}, {2 + 0.01 * (i % 7)}, {2 + 0.01 * (i % 5)}},
				Double.valueOf(10 + 0.1 * (i % 9)), Integer.valueOf(7)};
		}
		// Row 40 gets a background of 500 and row 41 a second width of 40; both must be dropped,
		// and every other row kept as the same object.
		rows[40] = new Object[] {rows[0][0], Double.valueOf(500), Integer.valueOf(7)};
		rows[41] = new Object[] {new double[][] {{1}, {0}, {0}, {0}, {2}, {40}}, rows[0][1], Integer.valueOf(7)};
		OutlierRemovalWorker removal = new OutlierRemovalWorker(null, rows);
		removal.run();
		Object[][] kept = (Object[][]) removal.get();
		assertNull(kept[40]);
		assertNull(kept[41]);
		assertNull(kept[100]);
		for (int i = 0; i < 100; i++) {
			assertTrue(i == 40 || i == 41 || kept[i] == rows[i]);
		}
	}
}
