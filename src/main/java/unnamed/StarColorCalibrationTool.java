package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import talbeVik.StatusLog;
import talbeVik.TalbeVik;

/**
 * The star color calibration tool: a window on one color frame, on which the user draws area
 * select boxes with the mouse. The calibrate button calibrates the star colors from the stars in
 * the boxes (CalibrateStarColorsTask) and sends the calibrated image to the image viewer.
 */
public class StarColorCalibrationTool {

	/**
	 * The status area of the tool: what the calibrations report.
	 */
	static final JTextArea outputArea = new JTextArea (14, 36);
	
	/**
	 * The text a calibration task puts into the status area next.
	 */
	static String summaryText = "";
	
	/**
	 * The progress dialog of the running calibration, null when none runs.
	 */
	static ProgressDialog progressDialog;
	
	/**
	 * The frame object of the tool: [1] BufferedImage with three bands, [30] average star color.
	 */
	final Object[] frame;
	
	/**
	 * True until a calibration found enough stars in the area select boxes; then false until the
	 * boxes change, and the next calibration uses the stars found before.
	 */
	boolean fewStars = true;
	
	/**
	 * The unique star colors of the last analysis, each {red, green, blue} relative to the average
	 * star color.
	 */
	ArrayList<double[]> stars = new ArrayList<double[]> ();
	
	/**
	 * The smallest SNR of a star whose color counts (AnalysisState.getStarColors).
	 */
	double threshold = 10d;
	
	/**
	 * The message and its color that the status label shows once a calibration is done.
	 */
	String statusMessage;
	
	Color statusColor;
	
	final JFrame window;
	
	final JButton calibrateButton = new JButton ("calibrate");
	
	final JLabel statusLabel = new JLabel ();
	
	/**
	 * The settings of the calibration, with their defaults.
	 */
	final JTextField gammaRefField = new JTextField ("1.0", 8);
	
	final JTextField[] scaleFields = {new JTextField ("1.0", 8), new JTextField ("1.0", 8), new JTextField ("1.0", 8)};
	
	final JTextField[] offsetFields = {new JTextField ("0.0", 8), new JTextField ("0.0", 8), new JTextField ("0.0", 8)};
	
	final JTextField titleField;
	
	final JTextField toleranceField = new JTextField ("3.0", 8);
	
	final JTextField thresholdField = new JTextField ("10", 8);
	
	/**
	 * The area select boxes {x0, x1, y0, y1} in pixels of the image.
	 */
	private final List<int[]> boxes = new ArrayList<int[]> ();
	
	/**
	 * The picture of the image that the boxes are drawn on, every step-th pixel.
	 */
	private final BufferedImage picture;
	
	private final int step;
	
	/**
	 * The corners of the box being drawn, in pixels of the picture, null when none is drawn.
	 */
	private int[] drawn;
	
	/**
	 * Shows the image on which the boxes are drawn.
	 */
	final JPanel imagePanel = new JPanel () {
		
		@Override
		protected void paintComponent (final Graphics g) {
			
			super.paintComponent (g);
			
			g.drawImage (picture, 0, 0, null);
			
			g.setColor (Color.GREEN);
			
			for (final int[] box : selectBoxes ()) {
				
				g.drawRect (box[0] / step, box[2] / step, (box[1] - box[0]) / step, (box[3] - box[2]) / step);
				
			} // for box
			
			if (drawn != null) {
				
				g.setColor (Color.ORANGE);
				
				g.drawRect (Math.min (drawn[0], drawn[2]), Math.min (drawn[1], drawn[3]), Math.abs (drawn[2] - drawn[0]), Math.abs (drawn[3] - drawn[1]));
				
			} // if
			
		} // paintComponent
		
	};
	
	/**
	 * Opens the tool on a color frame, on the event thread.
	 * 
	 * @param frame the frame object, [1] BufferedImage with three bands, [16] File
	 */
	StarColorCalibrationTool (final Object[] frame) {
		
		this.frame = frame;
		
		final BufferedImage image = (BufferedImage) frame[1];
		
		// the average star color is the reference of the star colors
		frame[30] = averageStarColor (image);
		
		step = Math.max (1, (Math.max (image.getWidth (), image.getHeight ()) + 799) / 800);
		
		picture = ImageViewerDispatcher.display (image, step, null);
		
		final String name = frame[16] instanceof File ? ((File) frame[16]).getName () : "image";
		
		titleField = new JTextField (name, 8);
		
		imagePanel.setPreferredSize (new Dimension (picture.getWidth (), picture.getHeight ()));
		
		final MouseAdapter mouse = new MouseAdapter () {
			
			@Override
			public void mousePressed (final MouseEvent e) {
				
				drawn = new int[]{e.getX (), e.getY (), e.getX (), e.getY ()};
				
			} // mousePressed
			
			@Override
			public void mouseDragged (final MouseEvent e) {
				
				if (drawn != null) {
					
					drawn[2] = e.getX ();
					drawn[3] = e.getY ();
					imagePanel.repaint ();
					
				} // if
				
			} // mouseDragged
			
			@Override
			public void mouseReleased (final MouseEvent e) {
				
				if (drawn != null) {
					
					drawn[2] = e.getX ();
					drawn[3] = e.getY ();
					addBox (drawn);
					drawn = null;
					imagePanel.repaint ();
					
				} // if
				
			} // mouseReleased
			
		};
		
		imagePanel.addMouseListener (mouse);
		imagePanel.addMouseMotionListener (mouse);
		
		calibrateButton.addActionListener (e -> calibrate ());
		
		final JButton clearButton = new JButton ("clear boxes");
		
		clearButton.addActionListener (e -> {
			
			synchronized (boxes) {
				
				boxes.clear ();
				
			} // synchronized
			
			fewStars = true;
			showStatus ("draw area select boxes around stars on the image", Color.ORANGE);
			imagePanel.repaint ();
			
		});
		
		final JPanel settings = new JPanel (new GridLayout (0, 2, 4, 2));
		
		final String[] names = {"gamma reference", "red scale", "green scale", "blue scale", "red offset", "green offset", "blue offset", "plot title", "tolerance (sigma)", "star SNR threshold"};
		final JTextField[] fields = {gammaRefField, scaleFields[0], scaleFields[1], scaleFields[2], offsetFields[0], offsetFields[1], offsetFields[2], titleField, toleranceField, thresholdField};
		
		for (int i = 0; i < names.length; i++) {
			
			settings.add (new JLabel (names[i]));
			settings.add (fields[i]);
			
		} // for i
		
		settings.add (clearButton);
		settings.add (calibrateButton);
		
		final JPanel east = new JPanel (new BorderLayout ());
		east.add (settings, BorderLayout.NORTH);
		
		outputArea.setEditable (false);
		outputArea.setFont (TalbeVik.monoFont);
		east.add (new JScrollPane (outputArea), BorderLayout.CENTER);
		
		window = new JFrame ("star color calibration - " + name);
		window.add (new JScrollPane (imagePanel), BorderLayout.CENTER);
		window.add (east, BorderLayout.EAST);
		window.add (statusLabel, BorderLayout.SOUTH);
		
		showStatus ("draw area select boxes around stars on the image", Color.ORANGE);
		
		window.pack ();
		window.setSize (Math.min (window.getWidth (), 1400), Math.min (window.getHeight (), 900));
		window.setLocationRelativeTo (TalbeVik.mainFrame);
		window.setVisible (true);
		
	} // StarColorCalibrationTool
	
	/**
	 * The area select boxes as {x0, x1, y0, y1} rows, in pixels of the image, bounds included.
	 */
	int[][] selectBoxes () {
		
		synchronized (boxes) {
			
			return boxes.toArray (new int[boxes.size ()][]);
			
		} // synchronized
		
	} // selectBoxes
	
	/**
	 * Adds the box between two corners in pixels of the picture, unless it is a line or a point.
	 */
	private void addBox (final int[] corners) {
		
		final BufferedImage image = (BufferedImage) frame[1];
		
		final int x0 = Math.max (0, Math.min (corners[0], corners[2]) * step);
		final int x1 = Math.min (image.getWidth () - 1, Math.max (corners[0], corners[2]) * step + step - 1);
		final int y0 = Math.max (0, Math.min (corners[1], corners[3]) * step);
		final int y1 = Math.min (image.getHeight () - 1, Math.max (corners[1], corners[3]) * step + step - 1);
		
		if (x1 - x0 < 2 * step || y1 - y0 < 2 * step) {
			
			return;
			
		} // if
		
		synchronized (boxes) {
			
			boxes.add (new int[]{x0, x1, y0, y1});
			
		} // synchronized
		
		// changed boxes are analysed again
		fewStars = true;
		
		showStatus (selectBoxes ().length + " area select boxes, press calibrate", Color.GREEN.darker ());
		
	} // addBox
	
	/**
	 * Starts a calibration with the settings of the tool.
	 */
	private void calibrate () {
		
		final double[] values = new double[9];
		final JTextField[] fields = {gammaRefField, scaleFields[0], scaleFields[1], scaleFields[2], offsetFields[0], offsetFields[1], offsetFields[2], toleranceField, thresholdField};
		
		for (int i = 0; i < fields.length; i++) {
			
			try {
				
				values[i] = Double.parseDouble (fields[i].getText ().trim ());
				
			} catch (NumberFormatException e) {
				
				showStatus ("not a number: " + fields[i].getText (), Color.RED);
				
				return;
				
			} // try
			
		} // for i
		
		// another threshold selects other stars, so the boxes are analysed again
		if (values[8] != threshold) {
			
			threshold = values[8];
			fewStars = true;
			
		} // if
		
		final CalibrateStarColorsTask task = new CalibrateStarColorsTask (this, frame, values[0], values[1], values[2], values[3], values[4], values[5], values[6], titleField.getText (), values[7]);
		
		task.addPropertyChangeListener (event -> {
			
			if ("progress".equals (event.getPropertyName ())) {
				
				final int progress = (Integer) event.getNewValue ();
				
				TalbeVik.mainProgressBar.setValue (progress);
				
				statusLabel.setText ("calibrating star colors... " + progress + " %");
				
				// the message shown when the task is done
				if (progress == 100) {
					
					statusMessage = fewStars ? "too few stars for a calibration, place more area select boxes" : "star colors calibrated, the image is in the image viewer";
					statusColor = fewStars ? Color.RED : Color.GREEN.darker ();
					
				} // if
				
			} // if
			
		});
		
		StatusLog.log ("6) STAR COLORS: " + titleField.getText () + ": " + selectBoxes ().length + " area select boxes");
		
		CalibrationRegistry.executor.submit (task);
		
	} // calibrate
	
	/**
	 * Shows a message in the status label; it stays once a calibration is done.
	 */
	private void showStatus (final String message, final Color color) {
		
		statusMessage = message;
		statusColor = color;
		statusLabel.setText (message);
		statusLabel.setForeground (color);
		
	} // showStatus
	
	/**
	 * The average color of the stars of an image in ADU of 16-bit data: the mean red, green and
	 * blue of the brightest 0.5 % of the pixels by luminosity, of at most about a million pixels
	 * taken at even distances.
	 */
	static double[] averageStarColor (final BufferedImage image) {
		
		final Raster raster = image.getRaster ();
		
		final double adu = 65535d / ImageNormalizer.whiteLevel (raster, raster.getDataBuffer ().getDataType ());
		
		final int distance = Math.max (1, (int) Math.ceil (Math.sqrt (raster.getWidth () * (double) raster.getHeight () / 1e6)));
		
		final ArrayList<double[]> pixels = new ArrayList<double[]> ();
		
		for (int y = 0; y < raster.getHeight (); y += distance) {
			
			for (int x = 0; x < raster.getWidth (); x += distance) {
				
				pixels.add (raster.getPixel (x, y, new double[3]));
				
			} // for x
			
		} // for y
		
		// brightest first
		pixels.sort ((a, b) -> Double.compare (b[0] + b[1] + b[2], a[0] + a[1] + a[2]));
		
		final int count = Math.max (1, pixels.size () / 200);
		
		final double[] color = new double[3];
		
		for (int i = 0; i < count; i++) {
			
			for (int ch = 0; ch < 3; ch++) {
				
				color[ch] += adu * pixels.get (i)[ch] / count;
				
			} // for ch
			
		} // for i
		
		return color;
		
	} // averageStarColor
	
	/**
	 * Opens the tool on a frame file of the main window: loads it with RawImageLoader and opens the
	 * tool when the frame has three bands.
	 * 
	 * @param file the frame file
	 * @param frameType the frame type label of the file
	 */
	public static void open (final File file, final String frameType) {
		
		final RawImageLoader loader = RawImageLoader.of (file, frameType);
		
		loader.addPropertyChangeListener (event -> {
			
			if ("state".equals (event.getPropertyName ()) && event.getNewValue () == SwingWorker.StateValue.DONE) {
				
				try {
					
					final Object[] frame = (Object[]) loader.get ();
					
					if (((BufferedImage) frame[1]).getRaster ().getNumBands () == 3) {
						
						new StarColorCalibrationTool (frame);
						
					} else {
						
						StatusLog.log ("6) STAR COLORS: " + file.getName () + " is not a color frame, star colors cannot be calibrated");
						
					} // if
					
				} catch (InterruptedException | CancellationException ignore) {
					
				} catch (ExecutionException e) {
					
					ErrorReporter.report (e, new String ("RawImageLoader"));
					
				} // try
				
			} // if
			
		});
		
		loader.execute ();
		
	} // open
	
} // class StarColorCalibrationTool
