/*
 * Holds the application's shared state as public static fields: fonts, number formats, colours,
 * option lists for the combo boxes, executors and the Swing components of the main window. main
 * installs the Nimbus look and feel when it is present and queues a Launcher on the event dispatch
 * thread. The constructor loads the logo and fonts, creates the CalibrationRegistry and the
 * reference statistics, loads StartupConfig, sizes the buffer limit from the heap and builds the
 * window. It then starts the registry and schedules a deferred task and a 250 ms status timer. The
 * window's buttons read their option boxes at click time and pass the values to the job classes.
 * The table and the add, remove, analyse and star colour actions share
 * CalibrationRegistry.frameListSource, whose column 1 holds the frame type label and column 2 the
 * File.
 */
package talbeVik;

import com.jogamp.opengl.GLProfile;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import unnamed.CalibrationRegistry;
import com.sun.management.OperatingSystemMXBean;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import org.jfree.chart.ChartPanel;
import unnamed.StartupConfig;

/**
 * Shared state, user interface components and option lists of the
 * TalbeVik application.
 */
public class TalbeVik {

    /** UTF-8 character set. */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static boolean processingActive = false;
    public static GLProfile glProfile;
    /**
     * Assigned at the end of buildMainWindow from mainFrame, once every panel exists; mainPanel is
     * the only child added to it there.
     */
    public static Container contentPane;
    /**
     * Base font, created by loadFonts from the bundled TrueType file at 1 point, as
     * Font.createFont returns it; the nine fonts below are derived from it in plain style at 8, 9,
     * 10, 11, 12, 13, 14, 16 and 18 points, in declaration order.
     */
    public static Font titleFont;
    public static Font labelFont;
    /**
     * smallFont (9 pt) is the frame table's font, and configureLookAndFeel picks headerFont (12
     * pt) or tooltipFont (14 pt) as the tooltip font depending on the screen size.
     */
    public static Font smallFont;
    public static Font boldFont;
    public static Font monoFont;
    public static Font headerFont;
    public static Font buttonFont;
    public static Font tooltipFont;
    public static Font tableFont;
    public static Font menuFont;
    /** Number format with seven integer digits and no decimals (zero-padded). */
    public static final NumberFormat sevenDigitFormat = new DecimalFormat("0000000");
    /** Number format with six integer digits and no decimals (zero-padded). */
    public static final NumberFormat sixDigitFormat = new DecimalFormat("000000");
    /** Number format with five integer digits and no decimals (zero-padded). */
    public static final NumberFormat fiveDigitFormat = new DecimalFormat("00000");
    /** Number format with four integer digits and no decimals (zero-padded). */
    public static final NumberFormat fourDigitFormat = new DecimalFormat("0000");
    /** Number format with three integer digits and no decimals (zero-padded). */
    public static final NumberFormat threeDigitFormat = new DecimalFormat("000");
    /** Number format with two integer digits and no decimals (zero-padded). */
    public static final NumberFormat twoDigitFormat = new DecimalFormat("00");
    /** Number format with one integer digit and no decimals. */
    public static final NumberFormat oneDigitFormat = new DecimalFormat("0");
    /** Number format with two integer digits and one decimal place (zero-padded). */
    public static final NumberFormat oneDecimalPadFormat = new DecimalFormat("00.0");
    /** Number format with three integer digits and one decimal place (zero-padded). */
    public static final NumberFormat threeIntOneDecimalFormat = new DecimalFormat("000.0");
    /** Number format with one integer digit and no decimals. */
    public static final NumberFormat integerFormat = new DecimalFormat("0");
    /** Number format with one integer digit and one decimal place. */
    public static final NumberFormat oneDecimalFormat = new DecimalFormat("0.0");
    /** Number format with one integer digit and two decimal places. */
    public static final NumberFormat twoDecimalFormat = new DecimalFormat("0.00");
    /** Number format with one integer digit and three decimal places. */
    public static final NumberFormat threeDecimalFormat = new DecimalFormat("0.000");
    /** Number format with one integer digit and four decimal places. */
    public static final NumberFormat fourDecimalFormat = new DecimalFormat("0.0000");
    /** Number format with one integer digit and five decimal places. */
    public static final NumberFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    /** Number format with one integer digit and six decimal places. */
    public static final NumberFormat sixDecimalFormat = new DecimalFormat("0.000000");
    /** System-dependent file separator. */
    public static final String fileSeparator = System.getProperty("file.separator");
    /** Red colour constant. */
    public static final Color redColor = new Color(0xFF, 0, 0);
    /** Orange colour constant. */
    public static final Color orangeColor = new Color(0xFF, 0x99, 0);
    /** Green colour constant. */
    public static final Color greenColor = new Color(0, 0xFF, 0x99);
    /**
     * The main window; static like the components, so every class reads it as TalbeVik.mainFrame.
     */
    public static JFrame mainFrame;
    /**
     * Created first in buildMainWindow because logPane wraps its area; messages are written
     * through the static StatusLog.log, prefixed with the step number of the action that wrote
     * them.
     */
    public static StatusLog statusLog;
    public static int maxHistoryEntries = 5000;
    public static long refreshPeriodMs = 1000;
    public static JScrollBar horizontalScrollBar;
    public static JScrollBar verticalScrollBar;
    public static int selectedIndex;
    public static int frameCount;
    public static double gainValue;
    public static double thresholdValue;
    public String infoTabTitles[]
            = {
                "image info"
            };
    /** Column names for the statistics table. */
    public static final String statisticsColumnNames[]
            = {
                "select", "frame",
                "file name", "ISO/gain",
                "exposure (s)",
                "time shot",
                "#stars & star density",
                "background & dispersion",
                "SNR & noise",
                "FWHM min, max (abs & rel)",
                "quality score",
                "Registration RMS - #stars",
                "Instrument",
                "color space",
                "dimensions",
                "CFA",
                "type",
                "size(MB)",};
    /** Interpolation method display labels. */
    public static final String interpolationLabels[]
            = {
                "no interpolation",
                "Bilinear",
                "Adaptive Edge",
                "Adaptive Airy Disc",
                "Super Pixel",
                "Hydrogen Alpha (Ha)",
                "Hydrogen Beta (Hb)",
                "Sulfur II (SII)",
                "Oxygen III (OIII)",
                "Nitrogen II (NII)",
                "Ha-OIII color",
                "Ha-OIII mono",
                "Ha-OIII extract Ha",
                "Ha-OIII extract OIII",};
    /** Interpolation method short codes. */
    public static final String interpolationCodes[]
            = {
                "NI", "BIL", "AE", "AAD", "SP", "Ha", "Hb", "SII", "OIII",
                "NII", "HaOIIIco", "HaOIIImo",
                "HaOIII-Ha", "HaOIII-OIII"};
    /** CFA pattern display labels. */
    public static final String[] cfaPatternOptions
            = {
                "supported", "RGGB", "GBRG", "BGGR", "GRBG"
            };
    /** Bayer CFA pattern names. */
    public static final String bayerPatterns[]
            = {
                "RGGB", "GBRG", "BGGR", "GRBG"
            };
    /** Image type display labels. */
    public static final String imageTypeLabels[]
            = {
                "image", "linear(l)",
                "l-calibrated",
                "l-c-registered",
                "l-c-r-normalised",
                "star map"
            };
    /** Frame type display labels. */
    public static final String frameTypeLabels[]
            = {
                "light", "flat",
                "dark", "bias",
                "processed",
                "correction model",
                "bad pixel map",
                "master flat",
                "master dark",
                "master bias",
                "integration",
                "dark flats",
                "master dark flat",
                "rejection map",
                "normalization map",
                "weight map"};
    /** Frame type short codes. */
    public static final String frameTypeCodes[]
            = {"Light", "Flat", "Dark", "Bias",
                "Other/Processed",
                "CorrectionModel", "BadPixelMap", "MasterFlat",
                "MasterDark", "MasterBias", "Integration",
                "DarkFlat", "MasterDarkFlat", "RejectionMap",
                "NormalizationMap", "WeightMap"};
    /** Statistics column key names. */
    public static final String statisticsColumnKeys[]
            = {
                "file name", "ISO/gain", "exposure", "time shot",
                "star density", "background", "dispersion",
                "SNR", "noise", "star shape",
                "quality", "registration RMS"
            };
    /** Average/median display labels. */
    public static final String[] averageMedianLabels
            = {
                "average", "median"
            };
    /** Average/median short codes. */
    public static final String[] averageMedianCodes
            = {
                "avg",
                "med"
            };
    /** Integer options from 1 to 5. */
    public static final Integer[] integerOptions1To5
            = {
                1, 2, 3, 4, 5
            };
    /** Options from 1.0 to 5.0 in steps of 0.1. */
    public static final Double[] sigmaValues
            = {
                1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9,
                2.0, 2.1, 2.2, 2.3, 2.4, 2.5, 2.6, 2.7, 2.8, 2.9,
                3.0, 3.1, 3.2, 3.3, 3.4, 3.5, 3.6, 3.7, 3.8, 3.9,
                4.0, 4.1, 4.2, 4.3, 4.4, 4.5, 4.6, 4.7, 4.8, 4.9,
                5.0
            };
    /** Integer options from 0 to 25. */
    public static final Integer[] integerOptions0To25
            = {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                22, 23, 24, 25
            };
    /** Resampling filter display labels. */
    public static final String[] resamplingFilterLabels
            = {
                "nearest neighbour",
                "bilinear",
                "Cubic B-spline",
                "Mitchell-Netravali",
                "Catmull-Rom spline",
                "lanczos-3", "lanczos-4",
                "lanczos-5"
            };
    /** Resampling filter short codes. */
    public static final String[] resamplingFilterCodes
            = {
                "NN", "BIL", "CBS",
                "MNC", "CRS",
                "LZ3", "LZ4", "LZ5"
            };
    /** Resampling filter display labels with "-NUOS" suffix. */
    public static final String[] resamplingFilterNuosLabels
            = {
                resamplingFilterLabels[0],
                resamplingFilterLabels[1],
                resamplingFilterLabels[2] + "-NUOS",
                resamplingFilterLabels[3] + "-NUOS",
                resamplingFilterLabels[4] + "-NUOS",
                resamplingFilterLabels[5] + "-NUOS",
                resamplingFilterLabels[6] + "-NUOS",
                resamplingFilterLabels[7] + "-NUOS"
            };
    /** Resampling filter short codes with "-NS" suffix. */
    public static final String[] resamplingFilterNsCodes
            = {
                resamplingFilterCodes[0],
                resamplingFilterCodes[1],
                resamplingFilterCodes[2] + "-NS",
                resamplingFilterCodes[3] + "-NS",
                resamplingFilterCodes[4] + "-NS",
                resamplingFilterCodes[5] + "-NS",
                resamplingFilterCodes[6] + "-NS",
                resamplingFilterCodes[7] + "-NS"
            };
    /** Background mode display labels. */
    public static final String[] backgroundModeLabels
            = {
                "none", "add", "multiply", "add-scale", "multiply-scale"
            };
    /** Background mode short codes. */
    public static final String[] backgroundModeCodes
            = {
                "none", "add", "mult", "add-sc", "mult-sc"
            };
    /** Dispersion method display labels. */
    public static final String[] dispersionModeLabels
            = {
                "MAD", "BWMV"
            };
    /** Blur mode display labels. */
    public static final String[] blurLabels
            = {
                "no blur", "1x 3x3 median", "2x 3x3 median",
                "3x 3x3 median", "4x 3x3 median", "5x 3x3 median",
                "smooth model"
            };
    /** Blur mode short codes. */
    public static final String[] blurCodes
            = {
                "noBl", "1xbl", "2xbl", "3xbl", "4xbl", "5xbl", "smBl"
            };
    public static Double[] doubleOptions;
    public static Integer[] integerOptions;
    /** Frame selection mode display labels. */
    public static final String[] frameSelectionLabels
            = {
                "full", "reference", "crop"
            };
    /** Frame selection mode short codes. */
    public static final String[] frameSelectionCodes
            = {
                "full", "ref", "crop"
            };
    /** Rejection algorithm display labels. */
    public static final String[] rejectionLabels
            = {
                "no rejection",
                "sigma clip",
                "winsor clip",
                "LN sigma clip",
                "LN winsor clip",
                "MAD sigma clip",
                "MAD winsor clip",
                "LN MAD sigma clip",
                "LN MAD winsor clip"
            };
    /**
     * Rejection algorithm short codes.
     */
    public static final String[] rejectionCodes
            = {
                "NR", "SC", "WC", "LNSC", "LNWC", "MSC", "MWC",
                "LNMSC", "LNMWC"
            };
    /** Rejection algorithm display labels without the LN variants. */
    public static final String[] rejectionSimpleLabels
            = {
                "no rejection",
                "sigma clip",
                "winsor clip",
                "MAD sigma clip",
                "MAD winsor clip"
            };
    /** Rejection algorithm short codes without the LN variants. */
    public static final String[] rejectionSimpleCodes
            = {
                "NR", "SC", "WC", "MSC", "MWC"
            };
    /** Drizzle mode display labels. */
    public static final String drizzleLabels[]
            = {
                "no drizzle", "drizzle",
                "bayer drizzle"
            };
    /** Weight display labels. */
    public static final String[] weightLabels
            = {
                "equal",
                "exposure",
                "quality",
                "SNR",
                "noise",
                "star density",
                "star shape"
            };
    /** Weight short codes. */
    public static final String[] weightCodes
            = {"eq", "exp", "qua", "SNR", "N", "StDe", "StSh"};
    /** Kernel type display labels. */
    public static final String[] kernelLabels
            = {"pointKernel", "squareKernel", "topHatKernel",
                "gaussKernel"};
    /** Kernel type short codes. */
    public static final String[] kernelCodes
            = {"pnt", "sqr", "hat", "gss"};
    /** Projection mode display labels. */
    public static final String[] projectionLabels
            = {
                "projective",
                "calibrated projective"
            };
    /** Shape type display names. */
    public static final String shapeLabels[]
            = {"triangles", "quadrilaterals", "pentagons"};
    /** Registration mode display names. */
    public static final String registrationLabels[]
            = {
                "normal", "mosaic", "no registration"
            };
    /** Map projection display labels. */
    public static final String[] mapProjectionLabels
            = {
                "rectilinearProjection", "equirectangularProjection"
            };
    /** Map projection short codes. */
    public static final String[] mapProjectionCodes
            = {
                "RL",
                "ER"
            };
    /** Integer options from 1 to 10. */
    public static final Integer[] integerOptions1To10
            = {
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10
            };
    /** Mode display labels. */
    public static final String[] modeLabels
            = {"regular", "advanced"};
    /** Output bit depth display labels. */
    public static final String[] bitDepthLabels
            = {
                "8bits integers",
                "16bits integers",
                "32bits floats"
            };
    /** Channel integration mode display labels. */
    public static final String[] integrationLabels
            = {
                "integrate per channel",
                "integrate all",
                "integrate per channel & all"
            };
    /** Session integration mode display labels. */
    public static final String[] integrationSessionLabels
            = {
                "integrate per session",
                "integrate all",
                "integrate per session & all"
            };
    /** Value steps from 0.01 to 64. */
    public static final double[] exposureValues
            = {
                0.01, 0.0125, 0.016, 0.02, 0.026, 0.034, 0.045,
                0.06, 0.08, 0.1, 0.125, 0.16, 0.2,
                0.26, 0.34, 0.45, 0.6, 0.8, 1.0,
                1.33, 1.75, 2.25, 3.0, 4.0,
                5.0, 6.25, 8.0, 10.0, 12.5, 16.0,
                20.0, 25.0, 32.0, 40.0, 50.0, 64.0
            };
    public static ImageStatistics activeSettings;
	/**
	 * Created and initialised by the constructor before buildMainWindow runs.
	 */
	public static ImageStatistics	referenceFrame;
    /**
     * Allocated by the constructor with four entries, each set to 4.
     */
    public static int[] selectedFrameIndices;
    public String histogramTitle
            = "Histogram";
    public String statusText
            = "";
    public String errorText
            = "";
    /**
     * Reset to false by the constructor just after StartupConfig.load().
     */
    public static boolean busyFlag;
    /**
     * Created near the start of the constructor, but started only after buildMainWindow has placed
     * the registry's static frame list, result text and chart container in the window.
     */
    public static CalibrationRegistry pipeline;
    /**
     * Holds frameTable; because the table's auto-resize is off, the 18 columns keep their own
     * widths and this pane scrolls sideways when they are wider than the pane.
     */
    public static JScrollPane tablePane;
    /** The frame table of the main window, on CalibrationRegistry.frameListSource. */
    public static JTable frameTable;
    /**
     * Holds statusLog.area and forms the lower half of mainSplitPane.
     */
    public static JScrollPane logPane;
    /**
     * Runs from 0 to 100 and paints its value as text; it stands first in statusPanel at the
     * bottom of the window.
     */
    public static JProgressBar mainProgressBar;
    public static JButton openButton;
    public static JCheckBox saveCheckBox;
    public static JCheckBox autoSaveCheckBox;
    public static JButton runButton;
    public static JButton stopButton;
    public static JButton resetButton;
    public static JButton exportButton;
    public static JButton importButton;
    public static JButton browseButton;
    /**
     * Opens a multi-selection file chooser in StartupConfig.workingFolder and, on approval, passes
     * the chosen files and the frame type shown in fileTypeCombo to addFrames.
     */
    public static JButton addFileButton;
    /**
     * Removes every selected row of frameTable from the shared frame list, starting with the last
     * selected row.
     */
    public static JButton removeFileButton;
    public static JButton clearListButton;
    public static boolean dragEnabled;
    public static boolean previewEnabled;
    public static boolean debugEnabled;
    public static JButton helpButton;
    public static boolean firstRun
            = true;
    public static JCheckBox orientationCheckBox;
    private JLabel titleLabel;
    public static JComboBox cfaCombo
            = new JComboBox();
    private JPanel mainPanel;
    public static JProgressBar stepProgressBar;
    public static JButton cancelButton;
    public static JComboBox bayerPatternCombo
            = new JComboBox();
    public static JComboBox sortMethodCombo
            = new JComboBox();
    public static JComboBox imageViewerModeCombo
            = new JComboBox();
    public static JComboBox diffractionProtectionCombo
            = new JComboBox();
    public static JLabel bayerPatternLabel;
    public static JLabel algorithmLabel;
    public static JLabel bayerCfaLabel;
    public static JCheckBox cameraWhiteBalanceCheckBox;
    public static JButton saveAsButton;
    public static JProgressBar stackProgressBar;
    public static JToggleButton allLightsToggle;
    public static JButton abortButton;
    public static JToggleButton allDarksToggle;
    public static JToggleButton allFlatsToggle;
    public static JToggleButton allBiasToggle;
    public static JToggleButton allMasterBiasToggle;
    public static JToggleButton allMasterDarkToggle;
    public static JToggleButton allMasterDarkFlatToggle;
    public static JToggleButton allMasterFlatToggle;
    public static JToggleButton allBadPixelMapsToggle;
    public static JToggleButton allOtherProcessedToggle;
    public static JButton cleanLightsButton;
    public static JButton cleanDarksButton;
    public static JButton cleanFlatsButton;
    public static JButton cleanBiasButton;
    public static JButton cleanMasterBiasButton;
    public static JButton cleanMasterDarkButton;
    public static JButton cleanMasterDarkFlatButton;
    public static JButton cleanMasterFlatButton;
    public static JButton cleanBadPixelMapsButton;
    public static JButton cleanOtherButton;
    /**
     * Vertical split with the frame table on top and the log below; it fills the centre of
     * mainPanel.
     */
    public static JSplitPane mainSplitPane;
    public static boolean dirtyFlag
            = false;
    /**
     * First control row: frame type, add, remove and the calibration controls, placed above
     * controlPanel.
     */
    public static JPanel toolPanel;
    /*
     * analyse stars: the executors of the star workers, the icon of the task's warnings,
     * the savers' choice for star maps (the high-precision saver only when all three are set),
     * the fit methods of PolynomialFitter (one least-squares fit, or refits that reject outliers)
     * and the start controls
     */
    public static java.util.concurrent.ExecutorService executor, starMapExecutor;
    /**
     * Taken from the look and feel's OptionPane.warningIcon in buildMainWindow, so it follows
     * whichever look and feel main installed.
     */
    public static javax.swing.Icon warningIcon;
    public static boolean saveHighPrecision, saveSeparately, saveLinear;
    public static final String[] fitOptions = {"least squares", "sigma rejection"};
    public static JButton analyseStarsButton;
    /**
     * Created selected; analyseStarsButton passes its state to StarAnalysisTask.start when it is
     * pressed.
     */
    public static JCheckBox autoKappaCheckBox;
    /**
     * kappaSpinner shows CalibrationRegistry.kappaControls.kappaModel, so any change to that model
     * appears in it; starCountSpinner starts at 100 and moves in steps of 10 between 10 and
     * 100000.
     */
    public static javax.swing.JSpinner kappaSpinner, starCountSpinner;
    public static JScrollPane previewPane;
    public static JPanel sidePanel;
    public static JButton applyButton;
    public static JToggleButton lockToggle;
    public static JButton resizeButton;
    public static JLabel messageLabel;
    public static JComboBox filterCombo
            = new JComboBox();
    public static JComboBox modeCombo
            = new JComboBox();
    public static JComboBox sortCombo
            = new JComboBox();
    public static JComboBox targetCombo
            = new JComboBox();
    public static JComboBox formatCombo
            = new JComboBox();
    public static JComboBox channelCombo
            = new JComboBox();
    public static JProgressBar overallProgressBar;
    public static JLabel minValueLabel;
    public static JLabel maxValueLabel;
    public static JLabel meanLabel;
    public static JLabel medianLabel;
    public static JButton setWorkDirButton;
    public static JComboBox alignCombo
            = new JComboBox();
    /**
     * Placeholder replaced in buildMainWindow by a box over integerOptions1To5, with 1 selected,
     * which integrateButton reads as the output scale.
     */
    public static JComboBox scaleCombo
            = new JComboBox();
    public static JComboBox rotationCombo
            = new JComboBox();
    public static JComboBox projectionCombo
            = new JComboBox();
    public static JComboBox sigmaCombo
            = new JComboBox();
    /**
     * Placeholder replaced in buildMainWindow by a box over kernelLabels; integrateButton passes
     * its selected index, from 0 for pointKernel to 3 for gaussKernel.
     */
    public static JComboBox kernelCombo
            = new JComboBox();
    public static JComboBox rejectionCombo
            = new JComboBox();
    /**
     * Placeholder replaced in buildMainWindow by a box over drizzleLabels with index 1, drizzle,
     * selected; integrateButton passes the index, where 0 is no drizzle and 2 is bayer drizzle.
     */
    public static JComboBox drizzleCombo
            = new JComboBox();
    public static JComboBox gainCombo
            = new JComboBox();
    public static JButton createMastersButton;
    public static JComboBox dimensionCombo
            = new JComboBox();
    private JLabel statusLabel;
    public static JComboBox registrationCombo
            = new JComboBox();
    public static JLabel methodLabel = new JLabel("method");

	public static JComboBox	blurCombo	= new JComboBox();
	/**
	 * Stands before scaleCombo in the second control row.
	 */
	public static JLabel scaleLabel	= new JLabel("scale");
	public static JCheckBox	shouldCheckBox;
	public static JToggleButton pauseToggle;
	public static JLabel infoLabel1;
	public static JLabel infoLabel2;
	public static JLabel infoLabel3;
	public static JLabel infoLabel4;
	public static JLabel infoLabel5;
	public static JComboBox	sessionCombo	= new JComboBox();
	public static JComboBox	stretchCombo	= new JComboBox();
	public static JComboBox	colorCombo	= new JComboBox();

	/**
	 * Cast to the com.sun.management extension because the java.lang.management interface has no
	 * physical memory or swap sizes; the static fields below read it, and static initialisers run
	 * in textual order, so it must stay declared above them.
	 */
	public static final OperatingSystemMXBean	osMXBean =
		(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Number of processors available to the JVM when the class is loaded.
	 */
	public static final int cpuCount =
		osMXBean.getAvailableProcessors();
	/**
	 * Starts equal to cpuCount but is not final, so it can be changed after loading.
	 */
	public static int threadCount =
		cpuCount;

	/**
	 * Maximum heap in mebibytes, for example 8589934592 bytes / 1024 / 1024 = 8192.0; the
	 * constructor compares it with 4100 to choose the buffer limit.
	 */
	public static final double maxMemoryMb	= Runtime.getRuntime().maxMemory() / 1024.0D / 1024.0D;
	/**
	 * The same heap limit in bytes, kept as a double.
	 */
	public static final double maxMemoryBytes = Runtime.getRuntime().maxMemory();
	/**
	 * Physical memory of the machine in mebibytes, divided down from bytes like maxMemoryMb.
	 */
	public static final double physicalMemoryMb =
		osMXBean.getTotalPhysicalMemorySize() / 1024.0D / 1024.0D;

	/**
	 * Swap space in mebibytes, computed the same way as physicalMemoryMb.
	 */
	public static final double swapSpaceMb	=
		osMXBean.getTotalSwapSpaceSize() / 1024.0D / 1024.0D;
	public static double scaleFactor;
	public JLabel pixelLabel, fileLabel, timeLabel;
	/**
	 * Instance fields rather than static ones, reachable from the same package only through this
	 * instance; buildMainWindow creates them with the texts memory: and CPU: beside the progress
	 * bar.
	 */
	JLabel memoryLabel, cpuLabel;
	public static boolean		tooltipsEnabled;
	public static boolean		autoUpdate				= true;
	public static boolean		autoRefresh				= true;
	public static JCheckBox		smoothCheckBox;

	public static JSlider thresholdSlider;
	public static JLabel thresholdLabel, valueLabel, kappaLabel	= new JLabel("hot pixels kappa");
	public static JComboBox hotPixelCombo  = new JComboBox();
	public static JComboBox	iterCombo		= new JComboBox();

	public static JComboBox	maskCombo		= new JComboBox();
	public static JComboBox	borderCombo	= new JComboBox();
	public static JCheckBox		cropCheckBox, flipCheckBox;
	public static JComboBox	rotateCombo	= new JComboBox();
	/**
	 * Placeholder replaced in buildMainWindow by a box of drop sizes from 0.5 to 1.0 with 1.0
	 * selected; integrateButton casts its item to Double, which matches the values the box was
	 * built with.
	 */
	public static JComboBox	dropCombo		= new JComboBox();
	public static JComboBox	weightCombo	= new JComboBox();

	public static JPanel controlPanel;
	public static JButton saveButton, loadButton;
	public static JCheckBox		debayerCheckBox, biasCheckBox;
	public static JComboBox darkCombo, flatCombo;

	public static JCheckBox option1CheckBox, option2CheckBox, option3CheckBox, option4CheckBox, option5CheckBox, option6CheckBox, option7CheckBox;
	public static JComboBox	stackCombo		= new JComboBox();
	private JLabel levelLabel;

	public static JComboBox outputCombo = new JComboBox();
	public static JCheckBox		dryRunCheckBox;
	public static JSlider gainSlider;

	public static JCheckBox		reportCheckBox;
	public static JLabel countValueLabel = new JLabel("5");
	JLabel				hintLabel;

	public static JCheckBox		normalizeCheckBox, centerCheckBox;
	public static JButton clearButton;
	public static JComboBox	presetCombo		= new JComboBox();
	public static JCheckBox		reuseCheckBox, tileCheckBox;
	public static JCheckBox toolTipCheckBox;
	public static ThreadPoolExecutor ioExecutor, backgroundExecutor, calcExecutor, blurExecutor, fitExecutor, saveExecutor;
	public static ThreadPoolExecutor taskExecutor;
	public static JComboBox	binCombo;
	public static File  selectedFile = null;
	public static Object[] selectedItems = null;
	public static JCheckBox autoOpenCheckBox;
	public static JCheckBox		debugCheckBox, shadowCheckBox, gridCheckBox;
	/**
	 * Keeps this instance, but buildMainWindow gives it bayerPatterns as its model, so it offers
	 * RGGB, GBRG, BGGR and GRBG with RGGB first; addFrames writes its selection into the CFA
	 * column when linearCheckBox is ticked.
	 */
	public static JComboBox methodCombo = new JComboBox();
	public static JSlider zoomSlider;
	static JLabel axisLabel, unitLabel;
	public static ChartPanel	chartPanel;
	public static JCheckBox		histogramCheckBox;
	public static JComboBox scaleModeCombo = new JComboBox();
	public static JComboBox	rangeCombo		= new JComboBox();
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

	public static JComboBox	edgeCombo		= new JComboBox();
	public static JCheckBox		invertCheckBox;
	public static JCheckBox quietCheckBox;
	JPanel bottomPanel;
	private JPanel headerPanel, filterPanel;
	private JPanel rowPanel, gridPanel;
	private JScrollPane listScroll;
	private JPanel infoPanel;
	public static JButton nextButton;
	public static JButton skipButton, prevButton;
	private JScrollPane tableScroll;
	private JPanel barPanel;
	private JLabel ratioLabel, minLabel, maxLabel, sigmaLabel;
	private JLabel offsetLabel, gainLabel, darkLabel, flatLabel;
	private JLabel biasLabel, exposureLabel;

	public static JButton printButton;
	/** Starts the integration of the registered lights. */
	public static JButton integrateButton;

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
    /**
     * Placeholder replaced in buildMainWindow by a box over frameTypeLabels, so the frame type
     * that addFrames stores is a display label such as light or master dark.
     */
    public static JComboBox	fileTypeCombo	= new JComboBox();
    public static JComboBox	compressCombo	= new JComboBox();
    public static JCheckBox		sigmaClipCheckBox;
    /**
     * linearCheckBox is created in buildMainWindow with the text CFA; addFrames reads it to choose
     * between methodCombo's pattern and the text no for the CFA column.
     */
    public static JCheckBox linearCheckBox, logStretchCheckBox;
	public static JCheckBox		zeroCheckBox;
	public static JLabel progressLabel;
	public static Image logoImage;

	public static ImageIcon logoIcon;
	public static JPanel statusPanel;
	/*
	 * calibrate star colours: the number format of the calibration report and the start
	 * control
	 */
	public static final NumberFormat numberFormat = new DecimalFormat("0.0000");
	/**
	 * Opens StarColorCalibrationTool on the selected row's file and frame type, or logs a prompt
	 * when no row is selected.
	 */
	public static JButton starColorButton;

	/* calibrate lights: the executor of the calibration strips and the start controls */
	public static java.util.concurrent.ExecutorService executorService;
	/**
	 * Passes the states of the two checkboxes below to CalibrateLightsTask.start, read when the
	 * button is pressed.
	 */
	public static JButton calibrateButton;
	/**
	 * Created with the texts scale dark frames and adaptive data pedestal; both start unselected.
	 */
	public static JCheckBox scaleDarkCheckBox, adaptivePedestalCheckBox;

	/* register lights: the start control and its choice of star shapes */
	public static JButton registerButton;
	/**
	 * Offers the three shapeLabels plus auto, with auto selected; registerButton passes the
	 * selected text, not its index, to RegistrationJob.
	 */
	public static JComboBox shapeCombo;

	/**
	 * Installs the look and feel before any component exists, then queues a Launcher on the event
	 * dispatch thread and returns.
	 */
	public static void main(String[] args)
	{
		try
		{
			// Searches the installed look and feels for one named Nimbus; if none has that name
			// the loop ends without a change and the default look and feel stays.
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
			// Reached only when installing Nimbus threw; the cross-platform look and feel is tried
			// instead, and its own failures are ignored, which leaves the current look and feel in
			// place.
			try {
				UIManager.setLookAndFeel(
UIManager.getCrossPlatformLookAndFeelClassName());
			}
			catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException er)
			{}
		}

		// Component work is deferred to the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Launcher());
	}

	/**
	 * The steps run in a fixed order: logo and fonts first, since the window and tooltips use
	 * them; then the shared state and StartupConfig; then the buffer limit and the window; only
	 * then the registry start, the deferred task and the status timer.
	 */
	public TalbeVik()
	{
		try
		{
			// Reads the logo from the classpath; an IOException is ignored and leaves logoImage at
			// its previous value.
			InputStream is = getClass().getResourceAsStream("/resources/TalbeVikLogo.png");
			logoImage = ImageIO.read(is);
			is.close();
		}
		catch (IOException ex) {}
		// The icon wraps the same image that buildMainWindow later sets as the frame icon.
		logoIcon = new ImageIcon(logoImage);

		// Must precede buildMainWindow and configureLookAndFeel, which read smallFont, monoFont,
		// headerFont and tooltipFont.
		loadFonts();

		pipeline = new CalibrationRegistry();
		referenceFrame = new ImageStatistics();
		referenceFrame.initialize();
		selectedFrameIndices = new int[4];
		selectedFrameIndices[0] = 4;
		selectedFrameIndices[1] = 4;
		selectedFrameIndices[2] = 4;
		selectedFrameIndices[3] = 4;
		// Loads the startup settings before the window is built; the add button later opens its
		// chooser in StartupConfig.workingFolder.
		StartupConfig.load();
		busyFlag = false;

		// larger buffer limit when the JVM has at least ~4 GB of heap
		unnamed.BufferLimits.maxElements = 134217727L;
		// Chooses the element limit from the heap size: a 2048 MB heap keeps 134217727 and an 8192
		// MB heap gets 536870911; the two branches together cover every value of maxMemoryMb.
		if (maxMemoryMb < 4100.0D)
		{ unnamed.BufferLimits.maxElements = 134217727L; }
		else if (4100.0D <= maxMemoryMb)
		{ unnamed.BufferLimits.maxElements = 536870911L; }

		// Creates and lays out every component of the window and attaches the button listeners.
		buildMainWindow();
		pipeline.start();
		// Queued on the event dispatch thread with this instance and run after the events already
		// queued; the java.util.Timer scheduled next instead runs StatusUpdateTask on its own
		// background thread, first after 250 ms and then every 250 ms.
		SwingUtilities.invokeLater(new DeferredInitTask(this));

		(new Timer()).schedule(new StatusUpdateTask(this), 250L, 250L);

		// Runs after the window is built; it sets the UIManager defaults for tooltips and the
		// nimbusOrange colour, and the delays of the shared ToolTipManager.
		configureLookAndFeel();
	}

	/**
	 * Loads the base font through the context class loader and derives the sized fonts from it; a
	 * FontFormatException or IOException while loading is printed with its stack trace.
	 */
	private void loadFonts()
	{
		try {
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
		// deriveFont(0, size) uses style 0, Font.PLAIN, and sets only the point size.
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

	/**
	 * Customises tooltips: cyan text, painters built with dark gray and cyan, a font chosen by
	 * screen size, a one-second delay before showing and a one-minute display time.
	 */
	private void configureLookAndFeel()
	{
		Color darkGray = Color.DARK_GRAY, cyan = new Color(204, 255, 255);
		// Replaces the Nimbus colour key nimbusOrange with a dark blue (51, 98, 140).
		UIManager.put("nimbusOrange", new Color(51, 98, 140));
		UIManager.put("ToolTip.textForeground", cyan);

		// smaller tooltip font on small screens
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Either dimension at or below its bound picks the 12-point headerFont: a 1920x1080 screen
		// has height 1080 ≤ 1280 and gets it, while a 2560x1440 screen exceeds both bounds and
		// gets the 14-point tooltipFont. The single | evaluates both comparisons, which have no
		// side effects here.
		if ((screenSize.getWidth() <= 1366.0D) | (screenSize.getHeight() <= 1280.0D))
		{ UIManager.put("ToolTip.font", headerFont); }
		else
		{ UIManager.put("ToolTip.font", tooltipFont); }
		// Both painters receive this instance and the two colours; Nimbus looks these keys up to
		// paint the background of enabled and disabled tooltips.
		UIManager.put("ToolTip[Enabled].backgroundPainter", new ToolTipEnabledPainter(this, darkGray, cyan));

		UIManager.put("ToolTip[Disabled].backgroundPainter", new ToolTipDisabledPainter(this, darkGray, cyan));

		// Tooltips stay visible for 60000 ms and appear after 1000 ms of hovering.
		ToolTipManager.sharedInstance().setDismissDelay(60000);
		ToolTipManager.sharedInstance().setInitialDelay(1000);
		tooltipsEnabled = true;
		ToolTipManager.sharedInstance().setEnabled(tooltipsEnabled);
	}

	/**
	 * Builds the main window: the frame table with the frame type, add and remove controls above
	 * it, the log below it, and the progress bar and status labels at the bottom. Each job adds
	 * its own control to the tool panel.
	 */
	private void buildMainWindow()
	{
		// Must come before logPane, which wraps statusLog.area.
		statusLog = new StatusLog();
		mainFrame = new JFrame("TalbeVik");
		mainFrame.setIconImage(logoImage);
		// Closing the window exits the JVM, which also ends the status Timer's thread; a Timer
		// made with new Timer() is not a daemon thread.
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The table and the add, remove, analyse and star colour actions all use the static
		// CalibrationRegistry.frameListSource model, so rows that addFrames adds appear in this
		// table.
		frameTable = new JTable(CalibrationRegistry.frameListSource);
		frameTable.setFont(smallFont);
		// With auto-resize off, the columns keep their widths and tablePane scrolls sideways
		// instead of squeezing all 18 columns into view.
		frameTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		tablePane = new JScrollPane(frameTable);
		logPane = new JScrollPane(statusLog.area);
		mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tablePane, logPane);

		fileTypeCombo = new JComboBox(frameTypeLabels);
		addFileButton = new JButton("add");
		// Runs on the event dispatch thread; cancelling the chooser adds nothing.
		addFileButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(unnamed.StartupConfig.workingFolder);
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
			{ addFrames(chooser.getSelectedFiles(), (String) fileTypeCombo.getSelectedItem()); }
		});
		removeFileButton = new JButton("remove");
		removeFileButton.addActionListener(e -> {
			// getSelectedRows gives view indexes in ascending order, so removing from the last to
			// the first keeps the indexes still waiting valid: with rows 1 and 3 selected,
			// removing 1 first would move the old row 3 to 2. Each index is converted to the model
			// index in case the table is sorted.
			int[] rows = frameTable.getSelectedRows();
			for (int i = rows.length - 1; i >= 0; i--)
			{ CalibrationRegistry.frameListSource.removeRow(frameTable.convertRowIndexToModel(rows[i])); }
		});
		// FlowLayout.LEFT lines the controls up from the left and wraps them onto a new line when
		// the window is too narrow.
		toolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolPanel.add(new JLabel("frame type"));
		toolPanel.add(fileTypeCombo);
		toolPanel.add(addFileButton);
		toolPanel.add(removeFileButton);
		// the star analysis, registration, integration and star colour controls stand in a second row below the frame and calibration controls
		controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// calibrate lights: every selected light against the masters of the table; the
		// CFA box and pattern make the masters' analyses equalize the CFA colours
		scaleDarkCheckBox = new JCheckBox("scale dark frames");
		adaptivePedestalCheckBox = new JCheckBox("adaptive data pedestal");
		linearCheckBox = new JCheckBox("CFA");
		// Replaces the empty default model, so the box offers the four bayerPatterns with RGGB
		// selected.
		methodCombo.setModel(new javax.swing.DefaultComboBoxModel(bayerPatterns));
		calibrateButton = new JButton("calibrate");
		// The checkboxes are read when the button is pressed, not when the listener is created.
		calibrateButton.addActionListener(e -> unnamed.CalibrateLightsTask.start(scaleDarkCheckBox.isSelected(), adaptivePedestalCheckBox.isSelected()));
		toolPanel.add(calibrateButton);
		toolPanel.add(scaleDarkCheckBox);
		toolPanel.add(adaptivePedestalCheckBox);
		toolPanel.add(linearCheckBox);
		toolPanel.add(methodCombo);
		// integrate: drizzles the registered lights with the kernel, drop size and output scale set here
		kernelCombo = new JComboBox(kernelLabels);
		drizzleCombo = new JComboBox(drizzleLabels);
		// Index 1 makes drizzle the default.
		drizzleCombo.setSelectedIndex(1);
		dropCombo = new JComboBox(new Double[] {0.5, 0.6, 0.7, 0.8, 0.9, 1.0});
		// The literal 1.0 is boxed to a Double equal to the last item of the list, so that item is
		// selected.
		dropCombo.setSelectedItem(1.0);
		scaleCombo = new JComboBox(integerOptions1To5);
		integrateButton = new JButton("integrate");
		// The casts match the Double and Integer items the boxes were built with; the kernel and
		// drizzle choices are passed as indexes into kernelLabels and drizzleLabels.
		integrateButton.addActionListener(e -> unnamed.FrameStackContext.integrate(kernelCombo.getSelectedIndex(),
				drizzleCombo.getSelectedIndex(), (Double) dropCombo.getSelectedItem(), (Integer) scaleCombo.getSelectedItem()));
		// analyse stars: the frame selected in the table, at the kappa of the kappa control
		// (auto kappa lets the analysis change it) for about the expected number of stars; the
		// options stand above the charts container
		kappaSpinner = new javax.swing.JSpinner(CalibrationRegistry.kappaControls.kappaModel);
		autoKappaCheckBox = new JCheckBox("auto kappa", true);
		starCountSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(100, 10, 100000, 10));
		analyseStarsButton = new JButton("analyse stars");
		analyseStarsButton.addActionListener(e -> {
			int row = frameTable.getSelectedRow();
			// Without a selected row the step logs a prompt and starts nothing.
			if (row < 0)
			{ StatusLog.log("3) ANALYSE STARS: select the frame to analyse in the table"); return; }
			// Column 2 of the model holds the File that addFrames stored; the view row is
			// converted first, because with sorting the view row would point at another frame.
			unnamed.StarAnalysisTask.start((File) CalibrationRegistry.frameListSource.getValueAt(frameTable.convertRowIndexToModel(row), 2),
				autoKappaCheckBox.isSelected(), ((Number) starCountSpinner.getValue()).intValue());
		});
		controlPanel.add(analyseStarsButton);
		warningIcon = UIManager.getIcon("OptionPane.warningIcon");
		// register lights: the shape of the star patterns, or auto for the best of them
		shapeCombo = new JComboBox(new String[] {shapeLabels[0], shapeLabels[1], shapeLabels[2], "auto"});
		shapeCombo.setSelectedItem("auto");
		registerButton = new JButton("register");
		// A new RegistrationJob is created for each press, with the chosen shape text.
		registerButton.addActionListener(e -> new unnamed.RegistrationJob((String) shapeCombo.getSelectedItem()).execute());
		controlPanel.add(registerButton);
		controlPanel.add(shapeCombo);
		controlPanel.add(kernelCombo);
		controlPanel.add(drizzleCombo);
		controlPanel.add(new JLabel("drop"));
		controlPanel.add(dropCombo);
		controlPanel.add(scaleLabel);
		controlPanel.add(scaleCombo);
		controlPanel.add(integrateButton);
		starColorButton = new JButton("star color calibration");
		starColorButton.addActionListener(e -> {
			int row = frameTable.getSelectedRow();
			if (row < 0)
			{ StatusLog.log("6) STAR COLORS: select a color frame in the table first"); return; }
			// Converted once and reused for both cells: column 2 for the File and column 1 for the
			// frame type label.
			row = frameTable.convertRowIndexToModel(row);
			unnamed.StarColorCalibrationTool.open((File) CalibrationRegistry.frameListSource.getValueAt(row, 2), (String) CalibrationRegistry.frameListSource.getValueAt(row, 1));
		});
		controlPanel.add(starColorButton);

		mainProgressBar = new JProgressBar(0, 100);
		mainProgressBar.setStringPainted(true);
		memoryLabel = new JLabel("memory:");
		cpuLabel = new JLabel("CPU:");
		statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statusPanel.add(mainProgressBar);
		statusPanel.add(memoryLabel);
		statusPanel.add(cpuLabel);

		mainPanel = new JPanel(new BorderLayout());
		// controlRows stacks toolPanel above controlPanel so that the two rows keep this order at
		// the top of mainPanel.
		JPanel controlRows = new JPanel(new BorderLayout());
		controlRows.add(toolPanel, BorderLayout.NORTH);
		controlRows.add(controlPanel, BorderLayout.SOUTH);
		mainPanel.add(controlRows, BorderLayout.NORTH);
		mainPanel.add(mainSplitPane, BorderLayout.CENTER);
		mainPanel.add(statusPanel, BorderLayout.SOUTH);
		// beside the table: the options of the star analysis above its report and charts
		JPanel starOptions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		starOptions.add(new JLabel("kappa"));
		starOptions.add(kappaSpinner);
		starOptions.add(autoKappaCheckBox);
		starOptions.add(new JLabel("stars"));
		starOptions.add(starCountSpinner);
		// resultText, resultsPanel and chartsContainer are shared static components of
		// CalibrationRegistry; this method only styles and places them.
		CalibrationRegistry.resultText.setFont(monoFont);
		CalibrationRegistry.resultText.setEditable(false);
		CalibrationRegistry.resultsPanel.add(CalibrationRegistry.resultText);
		CalibrationRegistry.chartsContainer.add(CalibrationRegistry.resultsPanel);
		// Fixes the container's preferred size at 440 by 1100; the scroll pane below scrolls only
		// vertically, so the height scrolls while the width stays at 440.
		CalibrationRegistry.chartsContainer.setPreferredSize(new Dimension(440, 1100));
		JPanel starPanel = new JPanel(new BorderLayout());
		starPanel.add(starOptions, BorderLayout.NORTH);
		starPanel.add(new JScrollPane(CalibrationRegistry.chartsContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		mainPanel.add(starPanel, BorderLayout.EAST);
		contentPane = mainFrame.getContentPane();
		contentPane.add(mainPanel);
		// The frame starts at 1200 by 800 pixels.
		mainFrame.setSize(1200, 800);
	}

	/** Puts the files into the frame table, each a row of the given frame type. */
	public static void addFrames(File[] files, String frameType)
	{
		// An empty array adds no rows but still logs added 0 frame(s).
		for (File file : files)
		{
			// One cell per column of statisticsColumnNames, 18 in all; only columns 0, 1, 2, 15
			// and 17 are filled and the rest stay null.
			Object[] row = new Object[statisticsColumnNames.length];
			// Column 0, select, starts ticked.
			row[0] = Boolean.TRUE;
			row[1] = frameType;
			// The File object itself is stored, and the analyse stars and star colour actions cast
			// it back from column 2.
			row[2] = file;
			// Column 15, CFA, gets the chosen Bayer pattern when the CFA box is ticked, otherwise
			// the text no.
			row[15] = linearCheckBox.isSelected() ? (String) methodCombo.getSelectedItem() : "no";
			// Column 17, size in MB: a file of 25165824 bytes gives 25165824 / 1024 / 1024 = 24.0,
			// formatted as 24.0; File.length returns 0 for a missing file, which is shown as 0.0.
			row[17] = oneDecimalFormat.format(file.length() / 1024.0D / 1024.0D);
			CalibrationRegistry.frameListSource.addRow(row);
		}
		// Logs once per call, with the number of files and the display label of their frame type.
		StatusLog.log("1) FRAMES: added " + files.length + " frame(s) of type " + frameType);
	}

}
