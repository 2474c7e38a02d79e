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
import unnamed.CalibrationRegistry;

/**
 * Shared state, user interface components and option lists of the
 * TalbeVik application.
 */
public class TalbeVik {

    /** UTF-8 character set. */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Starts false. It is public and static, so any class can read or set it directly.
     */
    public static boolean processingActive = false;
    /**
     * Null until assigned; this class never sets it.
     */
    public static GLProfile glProfile;
    public static Container contentPane;
    /**
     * This and all the fonts below start null, and this class never assigns them.
     */
    public static Font titleFont;
    public static Font labelFont;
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
     * An instance field, unlike almost everything else here. Each TalbeVik object holds
     * its own frame, while the static components are shared by all instances.
     */
    public JFrame mainFrame;
    /**
     * Static, so one log is shared by every instance; null until assigned.
     */
    public static StatusLog sessionState;
    /**
     * A mutable default of 5000, not a constant, so any code can change it while running.
     */
    public static int maxHistoryEntries = 5000;
    /**
     * A mutable default of 1000 and not final, so it can be changed while running.
     */
    public static long refreshPeriodMs = 1000;
    public static JScrollBar horizontalScrollBar;
    public static JScrollBar verticalScrollBar;
    /**
     * A primitive, so it starts at 0 rather than at an unset marker. The initial 0 cannot be told
     * apart from a real selection of index 0.
     */
    public static int selectedIndex;
    /**
     * Starts at 0 until assigned.
     */
    public static int frameCount;
    /**
     * Starts at 0.0 until assigned, as does thresholdValue.
     */
    public static double gainValue;
    public static double thresholdValue;
    /**
     * An instance array with one entry. It is neither static nor final, so each object can replace
     * its own tab titles.
     */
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
    public static final String[] resamplingFilterNsLabels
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
    /**
     * Not final and left null by this class, unlike the fixed option arrays around it. Anything
     * reading it must handle null or assign it first.
     */
    public static Double[] doubleOptions;
    /**
     * Like doubleOptions, this is mutable and null until assigned.
     */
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
    public static final String[] blendModeCodes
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
    /**
     * Null until assigned, and shared by every instance.
     */
    public static ImageStatistics activeSettings;
    /**
     * Null until assigned, not an empty array, so code must check for null before reading its
     * length or elements.
     */
    public static int[] selectedFrameIndices;
    public String histogramTitle
            = "Histogram";
    /**
     * Starts as the empty string, not null, as does errorText, so both can be concatenated or
     * displayed without a null check.
     */
    public String statusText
            = "";
    public String errorText
            = "";
    public static boolean busyFlag;
    /**
     * Shared by every instance; null until assigned.
     */
    public static CalibrationRegistry pipeline;
    /**
     * The scroll panes, bars, buttons, check boxes, toggles and labels from here on start null. Of
     * the components, only the combo boxes and methodLabel are created by this class.
     */
    public static JScrollPane tablePane;
    public static JScrollPane logPane;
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
    public static JButton addFileButton;
    public static JButton removeFileButton;
    public static JButton clearListButton;
    public static boolean dragEnabled;
    public static boolean previewEnabled;
    public static boolean debugEnabled;
    public static JButton helpButton;
    /**
     * Starts true, the only boolean flag here with a true default. processingActive, busyFlag,
     * dirtyFlag and the other flags start false.
     */
    public static boolean firstRun
            = true;
    public static JCheckBox orientationCheckBox;
    /**
     * Private and per instance, unlike the public static components. It starts null.
     */
    private JLabel titleLabel;
    /**
     * Created empty when the class loads, so unlike the buttons and labels it is never null. The
     * raw JComboBox type makes getSelectedItem return Object, so callers must cast the result.
     */
    public static JComboBox cfaCombo
            = new JComboBox();
    /**
     * Private and per instance, unlike the shared static panels; null until assigned.
     */
    private JPanel mainPanel;
    public static JProgressBar stepProgressBar;
    public static JButton cancelButton;
    /**
     * Like cfaCombo, created empty at class load and never null.
     */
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
    /**
     * All the toggle buttons start null until assigned.
     */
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
    /**
     * All the clean buttons start null until assigned.
     */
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
    public static JSplitPane mainSplitPane;
    /**
     * Explicitly false, which is also the default value of a boolean field.
     */
    public static boolean dirtyFlag
            = false;
    public static JPanel toolPanel;
    public static JScrollPane previewPane;
    public static JPanel sidePanel;
    public static JButton applyButton;
    public static JToggleButton lockToggle;
    public static JButton resizeButton;
    public static JLabel messageLabel;
    /**
     * Created empty at class load, like every combo box here, so it is never null.
     */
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
    /**
     * Created empty at class load, so it is never null.
     */
    public static JComboBox alignCombo
            = new JComboBox();
    public static JComboBox scaleCombo
            = new JComboBox();
    public static JComboBox rotationCombo
            = new JComboBox();
    public static JComboBox projectionCombo
            = new JComboBox();
    public static JComboBox sigmaCombo
            = new JComboBox();
    public static JComboBox kernelCombo
            = new JComboBox();
    public static JComboBox rejectionCombo
            = new JComboBox();
    public static JComboBox drizzleCombo
            = new JComboBox();
    public static JComboBox gainCombo
            = new JComboBox();
    public static JButton createMastersButton;
    public static JComboBox dimensionCombo
            = new JComboBox();
    /**
     * Private and per instance, like titleLabel; null until assigned.
     */
    private JLabel statusLabel;
    /**
     * Created empty at class load, so it is never null.
     */
    public static JComboBox registrationCombo
            = new JComboBox();
    /**
     * Created when the class loads with the text "method", so unlike the other labels it is never
     * null.
     */
    public static JLabel methodLabel = new JLabel("method");

}
