package talbeVik;
import com.sun.management.OperatingSystemMXBean;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import org.jfree.chart.ChartPanel;

import unnamed.StartupConfig;
import unnamed.CalibrationRegistry;

public class TalbeVik
{
	/**
	 * UTF-8 is a charset every Java platform must support, so this lookup cannot fail.
	 */
	public static final Charset	UTF8	= Charset.forName("UTF-8");

	public static Font titleFont, labelFont, smallFont, boldFont, monoFont, headerFont, buttonFont, tooltipFont, tableFont, menuFont;

	/**
	 * DecimalFormat is not thread-safe. These shared instances must not be used from several
	 * threads at once without synchronization.
	 */
	public static final NumberFormat	fourDecimalFormat	= new DecimalFormat("0.0000");
	public static final NumberFormat	fiveDecimalFormat	= new DecimalFormat("0.00000");

	/**
	 * blurLabels and blurCodes are parallel arrays of seven entries. Index i in one must match
	 * index i in the other, so add, remove or reorder entries in both together.
	 */
	public static final String[] blurLabels = {"no blur", "1x 3x3 median", "2x 3x3 median", "3x 3x3 median", "4x 3x3 median", "5x 3x3 median", "smooth model"};
	public static final String[] blurCodes = {"noBl", "1xbl", "2xbl", "3xbl", "4xbl", "5xbl", "smBl"};
	public static final String[] integrationSessionLabels = {"integrate per session", "integrate all", "integrate per session & all"};

	public static CalibrationRegistry	pipeline;
	public static ImageStatistics	referenceFrame;
	public static int[] selectedFrameIndices;
	public static boolean busyFlag;

	public static JComboBox	blurCombo	= new JComboBox();
	public static JLabel scaleLabel	= new JLabel("scale");
	public static JCheckBox	shouldCheckBox;
	public static JToggleButton pauseToggle;
	public static JLabel infoLabel1;
	public static JLabel infoLabel2;
	public static JLabel infoLabel3;
	public static JLabel infoLabel4;
	public static JLabel infoLabel5;
	public static JComboBox	sessionCombo	= new JComboBox();
	public static JComboBox	targetCombo	= new JComboBox();
	public static JComboBox	filterCombo	= new JComboBox();
	public static JComboBox	stretchCombo	= new JComboBox();
	public static JComboBox	colorCombo	= new JComboBox();
	public static JComboBox	formatCombo	= new JComboBox();
	public static JComboBox	modeCombo	= new JComboBox();

	public static final OperatingSystemMXBean	osMXBean =
		(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	public static final int cpuCount =
		osMXBean.getAvailableProcessors();
	/**
	 * Starts equal to the processor count reported at class load, but it is mutable, unlike
	 * cpuCount.
	 */
	public static int threadCount =
		cpuCount;

	/**
	 * Converts bytes to MB as a double without rounding, for example 4294967296 / 1024 / 1024 =
	 * 4096.0. The buffer-limit choice in the constructor compares against this value.
	 */
	public static final double maxMemoryMb	= Runtime.getRuntime().maxMemory() / 1024.0D / 1024.0D;
	public static final double maxMemoryBytes = Runtime.getRuntime().maxMemory();
	public static final double physicalMemoryMb =
		osMXBean.getTotalPhysicalMemorySize() / 1024.0D / 1024.0D;

	public static final double swapSpaceMb	=
		osMXBean.getTotalSwapSpaceSize() / 1024.0D / 1024.0D;
	public static double scaleFactor;
	public JLabel pixelLabel, fileLabel, timeLabel;
	JLabel osMemoryLabel, countLabel;
	public static JPanel mainPanel;
	public static boolean		tooltipsEnabled;
	public static boolean		autoUpdate				= true;
	public static boolean		autoRefresh				= true;
	public static JCheckBox		smoothCheckBox;

	public static JSlider thresholdSlider;
	public static JLabel thresholdLabel, valueLabel, kappaLabel	= new JLabel("hot pixels kappa");
	public static JComboBox hotPixelCombo  = new JComboBox();
	public static JButton browseButton;
	public static JComboBox	sigmaCombo		= new JComboBox();
	public static JComboBox	iterCombo		= new JComboBox();

	public static JComboBox	maskCombo		= new JComboBox();
	public static JComboBox	borderCombo	= new JComboBox();
	public static JCheckBox		cropCheckBox, flipCheckBox;
	public static JComboBox	alignCombo		= new JComboBox();
	public static JComboBox	rotateCombo	= new JComboBox();
	public static JComboBox	dropCombo		= new JComboBox();
	public static JComboBox	weightCombo	= new JComboBox();

	public static JPanel controlPanel;
	public static JButton saveButton, loadButton;
	public static JCheckBox		debayerCheckBox, biasCheckBox;
	public static JComboBox darkCombo, flatCombo;

	public static JCheckBox option1CheckBox, option2CheckBox, option3CheckBox, option4CheckBox, option5CheckBox, option6CheckBox, option7CheckBox;
	public static JButton runButton;
	public static JComboBox	stackCombo		= new JComboBox();
	private JLabel levelLabel;

	public static JComboBox outputCombo = new JComboBox();
	public static JButton	stopButton;
	public static JCheckBox		dryRunCheckBox;
	public static JSlider gainSlider;

	public static JCheckBox		reportCheckBox;
	public static JLabel countValueLabel = new JLabel("5");
	public static JButton resetButton;
	JLabel				hintLabel;

	public static JButton	openButton, exportButton, helpButton;
	public static JCheckBox		normalizeCheckBox, centerCheckBox;
	public static JButton clearButton;
	public static JComboBox	presetCombo		= new JComboBox();
	public static JCheckBox		reuseCheckBox, tileCheckBox;
	public static JButton	applyButton;
	public static JCheckBox toolTipCheckBox;
	public static ThreadPoolExecutor ioExecutor, backgroundExecutor, calcExecutor, blurExecutor, fitExecutor, saveExecutor;
	public static ThreadPoolExecutor taskExecutor;
	public static JComboBox	binCombo;
	public static File  selectedFile = null;
	public static Object[] selectedItems = null;
	public static JCheckBox autoOpenCheckBox;
	public static JComboBox channelCombo;
	public static JButton	cancelButton;
	public boolean previewEnabled = true;
	public static JCheckBox		debugCheckBox, shadowCheckBox, gridCheckBox;
	public static JComboBox methodCombo = new JComboBox();
	private JLabel titleLabel;
	public static JSlider zoomSlider;
	static JLabel axisLabel, unitLabel;
	public static ChartPanel	chartPanel;
	public static JCheckBox		histogramCheckBox;
	public static JComboBox scaleModeCombo = new JComboBox();
	public static JComboBox	rangeCombo		= new JComboBox();
	public static JComboBox	sortCombo		= new JComboBox();
	private JLabel footerLabel;
	public static JComboBox	paletteCombo	= new JComboBox();
	public static JCheckBox		fitCheckBox;
	public static JComboBox	sourceCombo	= new JComboBox();
	public static JComboBox	destCombo		= new JComboBox();
	public static JComboBox	widthCombo		= new JComboBox();
	public static JComboBox	heightCombo	= new JComboBox();
	public static JComboBox	depthCombo		= new JComboBox();
	public static JSlider opacitySlider;
	public static JPanel	leftPanel;
	public static JScrollPane	leftScroll;
	public static JPanel	rightPanel;
	public static JSplitPane		splitPane;
	public static JComboBox	pixelTypeCombo	= new JComboBox();
	public static JComboBox	bitCombo		= new JComboBox();
	public static JCheckBox		keepCheckBox;

	public static JComboBox	kernelCombo	= new JComboBox();
	public static JComboBox	edgeCombo		= new JComboBox();
	public static JCheckBox		invertCheckBox;
	public static JCheckBox quietCheckBox;
	JPanel bottomPanel;
	static JPanel sidePanel;
	private JPanel headerPanel, toolPanel, filterPanel;
	private JPanel rowPanel, gridPanel;
	private JScrollPane listScroll;
	private JPanel infoPanel;
	public static JButton nextButton;
	public static JButton skipButton, prevButton;
	private JScrollPane tableScroll;
	private JPanel barPanel;
	private JLabel ratioLabel, meanLabel, medianLabel, minLabel, maxLabel, sigmaLabel;
	private JLabel offsetLabel, gainLabel, darkLabel, flatLabel;
	private JLabel biasLabel, exposureLabel;

	public static JButton printButton;

	private JLabel temperatureLabel, filterLabel, airmassLabel, raLabel, decLabel;
	public static JCheckBox profileCheckBox;
	private JLabel azLabel;
	private JSeparator dividerSeparator;
	private JScrollPane logScroll;
	JLabel dateLabel;
	private JScrollPane infoScroll;

	private JPanel listPanel;
	private JLabel timeStampLabel, altLabel;
	private JLabel focusLabel, seeingLabel;
	private JLabel pixelScaleLabel, gaugeLabel;
	private JLabel binningLabel;
    private JScrollPane notesScroll;
    private JPanel checkPanel;
    private JScrollPane historyScroll;
    public static JPanel previewHolder;
    private JLabel objectLabel;
    public static JLabel statusLabel;
    private JLabel observerLabel, telescopeLabel;
    private JLabel cameraLabel,centerLabel;
    private JLabel readoutLabel, coordLabel;

    private JLabel moonLabel, skyLabel, weatherLabel;
    private JLabel humidityLabel, pressureLabel, windLabel;

    private JLabel frameLabel;
    private JLabel exposeLabel, delayLabel, elapsedLabel, remainLabel;
    private JLabel warnLabel, noteLabel;
    public static JTabbedPane mainTabs;

    private JLabel legendLabel, captionLabel;
    public static JComboBox	fileTypeCombo	= new JComboBox();
    public static JComboBox	compressCombo	= new JComboBox();
    public static JCheckBox		sigmaClipCheckBox;
    public static JCheckBox linearCheckBox, logStretchCheckBox;
	public static JCheckBox		zeroCheckBox;
	public static JLabel progressLabel;
	public static Image logoImage;

	public static ImageIcon logoIcon;
	public static JPanel statusPanel;

	public static void main(String[] args)
	{
		try
		{
			// Nimbus is chosen only if it is installed. If it is absent, the loop ends and the
			// default look and feel stays. The cross-platform fallback below runs only when
			// setting Nimbus throws, and a failure there is ignored.
			for (UIManager.LookAndFeelInfo	info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (Exception e)
		{
			try {
				UIManager.setLookAndFeel(
UIManager.getCrossPlatformLookAndFeelClassName());
			}
			catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException er)
			{}
		}

		// Builds the GUI on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Launcher());
	}

	public TalbeVik()
	{
		try
		{
			InputStream is = getClass().getResourceAsStream("/resources/TalbeVikLogo.png");
			logoImage = ImageIO.read(is);
			is.close();
		}
		catch (IOException ex) {}
		logoIcon = new ImageIcon(logoImage);

		loadFonts();

		pipeline = new CalibrationRegistry();
		referenceFrame = new ImageStatistics();
		referenceFrame.initialize();
		// All four slots start at 4.
		selectedFrameIndices = new int[4];
		selectedFrameIndices[0] = 4;
		selectedFrameIndices[1] = 4;
		selectedFrameIndices[2] = 4;
		selectedFrameIndices[3] = 4;
		StartupConfig.load();
		busyFlag = false;

		// larger buffer limit when the JVM has at least ~4 GB of heap
		unnamed.BufferLimits.maxElements = 134217727L;
		// The cutoff is 4100 MB, not 4096. So a heap that reports exactly 4096 MB (4294967296
		// bytes) keeps the smaller limit of 2^27-1 = 134217727 elements. At 4100 MB or more the
		// limit becomes 2^29-1 = 536870911. If the JVM has no heap limit, Runtime.maxMemory
		// reports Long.MAX_VALUE and the larger limit applies.
		if (maxMemoryMb < 4100.0D)
		{ unnamed.BufferLimits.maxElements = 134217727L; }
		else if (4100.0D <= maxMemoryMb)
		{ unnamed.BufferLimits.maxElements = 536870911L; }

		// The window is built before the pipeline starts and before the tooltip defaults are set.
		buildMainWindow();
		pipeline.start();
		// Queued behind the current event, so it runs after this constructor has finished building
		// the window and starting the pipeline. The status timer scheduled next uses a
		// java.util.Timer thread, first firing after 250 ms and then every 250 ms. Its task is not
		// on the event thread, so any Swing changes it makes must be handed to the event thread.
		SwingUtilities.invokeLater(new DeferredInitTask(this));

		(new Timer()).schedule(new StatusUpdateTask(this), 250L, 250L);

		// These UIManager entries are set after the window is built. They affect tooltips created
		// or painted from here on.
		configureLookAndFeel();
	}

	private void loadFonts()
	{
		try {
			// ClassLoader resource names take no leading '/'. This differs from the Class-relative
			// lookup of the logo, which needs '/' to resolve from the classpath root.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("fonts/UbuntuMono-R.ttf");
			titleFont = Font.createFont(Font.TRUETYPE_FONT, is);
			is.close();
		}
		catch (FontFormatException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Every size is derived from the one TrueType face loaded above. Style 0 is Font.PLAIN, so
		// only the point size differs, from 8 to 18.
		labelFont = titleFont.deriveFont(0, 8.0F);
		smallFont = titleFont.deriveFont(0, 9.0F);
		boldFont = titleFont.deriveFont(0, 10.0F);
		monoFont = titleFont.deriveFont(0, 11.0F);
		headerFont = titleFont.deriveFont(0, 12.0F);
		buttonFont = titleFont.deriveFont(0, 13.0F);
		tooltipFont = titleFont.deriveFont(0, 14.0F);
		tableFont = titleFont.deriveFont(0, 16.0F);
		menuFont = titleFont.deriveFont(0, 18.0F);
	}

	private void configureLookAndFeel()
	{
		// The same dark gray and light cyan pair is used for the tooltip text and passed to both
		// the enabled and disabled background painters, so both states look alike.
		Color darkGray = Color.DARK_GRAY, cyan = new Color(204, 255, 255);
		// A Nimbus palette key, set before any Nimbus-painted tooltip is drawn.
		UIManager.put("nimbusOrange", new Color(51, 98, 140));
		UIManager.put("ToolTip.textForeground", cyan);

		// smaller tooltip font on small screens
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The single | evaluates both comparisons, but the result is the same as ||. A small width
		// or a small height alone selects the 12 pt font instead of 14 pt, so a 1920x1080 screen
		// gets the smaller tooltips.
		if ((screenSize.getWidth() <= 1366.0D) | (screenSize.getHeight() <= 1280.0D))
		{ UIManager.put("ToolTip.font", headerFont); }
		else
		{ UIManager.put("ToolTip.font", tooltipFont); }
		UIManager.put("ToolTip[Enabled].backgroundPainter", new ToolTipEnabledPainter(this, darkGray, cyan));

		UIManager.put("ToolTip[Disabled].backgroundPainter", new ToolTipDisabledPainter(this, darkGray, cyan));

		// Tooltips stay up for 60 s and appear after a 1 s hover.
		ToolTipManager.sharedInstance().setDismissDelay(60000);
		ToolTipManager.sharedInstance().setInitialDelay(1000);
		tooltipsEnabled = true;
		ToolTipManager.sharedInstance().setEnabled(tooltipsEnabled);
	}

}
